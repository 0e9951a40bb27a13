package com.elrinix.proxy.app;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int csv_state = 2130969009;
        public static int sv_emptyView = 2130970047;
        public static int sv_loadingView = 2130970048;
        public static int sv_viewState = 2130970049;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131099712;
        public static int colorAccent = 2131099741;
        public static int colorBlue = 2131099742;
        public static int colorBrown = 2131099743;
        public static int colorDark = 2131099744;
        public static int colorDelayOk = 2131099745;
        public static int colorGray = 2131099746;
        public static int colorGreen = 2131099747;
        public static int colorGrey = 2131099748;
        public static int colorPrimary = 2131099749;
        public static int colorPrimaryDark = 2131099750;
        public static int colorRate = 2131099751;
        public static int colorRed = 2131099752;
        public static int colorRewardButton = 2131099753;
        public static int colorYellow = 2131099754;
        public static int color_bg_item = 2131099755;
        public static int color_grey = 2131099756;
        public static int connection_page_bg = 2131099768;
        public static int ic_launcher_background = 2131099862;
        public static int location_tab_text = 2131099865;
        public static int per_app_switch_thumb = 2131100818;
        public static int per_app_switch_track = 2131100819;
        public static int purple_200 = 2131100829;
        public static int purple_500 = 2131100830;
        public static int purple_700 = 2131100831;
        public static int teal_200 = 2131100844;
        public static int teal_700 = 2131100845;
        public static int white = 2131100870;

        private color() {
        }
    }

    public static final class dimen {
        public static int fb_end_padding = 2131165475;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_accent_radius = 2131230965;
        public static int bg_add_time = 2131230967;
        public static int bg_border_radius = 2131230968;
        public static int bg_location_badge = 2131230970;
        public static int bg_location_row = 2131230971;
        public static int bg_location_tab = 2131230972;
        public static int bg_main_bottom = 2131230973;
        public static int bg_normal_radius = 2131230975;
        public static int bg_per_app_banner = 2131230976;
        public static int bg_per_app_card = 2131230977;
        public static int bg_per_app_check = 2131230978;
        public static int bg_per_app_list = 2131230979;
        public static int bg_per_app_row = 2131230980;
        public static int bg_per_app_search = 2131230981;
        public static int bg_per_app_status_direct = 2131230982;
        public static int bg_per_app_status_vpn = 2131230983;
        public static int bg_retry_connect = 2131230984;
        public static int bg_retry_icon = 2131230985;
        public static int bg_reward_time = 2131230986;
        public static int bg_tips_radius = 2131230987;
        public static int divider = 2131231225;
        public static int divider_h = 2131231226;
        public static int ic_add_circle_24 = 2131231384;
        public static int ic_arrow_back = 2131231385;
        public static int ic_arrow_right = 2131231388;
        public static int ic_check_white = 2131231395;
        public static int ic_connect_logo = 2131231399;
        public static int ic_connectivity_signal = 2131231400;
        public static int ic_connectivity_test = 2131231401;
        public static int ic_feedback = 2131231404;
        public static int ic_hourglass = 2131231405;
        public static int ic_language_check = 2131231407;
        public static int ic_launcher_background = 2131231409;
        public static int ic_launcher_foreground = 2131231410;
        public static int ic_location_chevron = 2131231411;
        public static int ic_location_star = 2131231412;
        public static int ic_location_status = 2131231413;
        public static int ic_lock_24 = 2131231414;
        public static int ic_main_home = 2131231418;
        public static int ic_main_menu = 2131231419;
        public static int ic_main_route = 2131231420;
        public static int ic_main_settings = 2131231421;
        public static int ic_reward_video = 2131231427;
        public static int ic_search = 2131231433;
        public static int ic_server_logo = 2131231435;
        public static int ic_set_about = 2131231436;
        public static int ic_set_apps = 2131231437;
        public static int ic_set_language = 2131231438;
        public static int ic_set_policy = 2131231439;
        public static int ic_set_share = 2131231440;
        public static int ic_set_terms = 2131231441;
        public static int ic_speed_download = 2131231442;
        public static int ic_speed_upload = 2131231443;
        public static int load_progressbar = 2131231488;
        public static int navigation_bottom_color = 2131231899;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_feedback = 2131361858;
        public static int btnAddTime = 2131362034;
        public static int btnCancel = 2131362035;
        public static int btnOk = 2131362036;
        public static int connectView = 2131362082;
        public static int connected = 2131362083;
        public static int connecting = 2131362084;
        public static int connectingStageView = 2131362085;
        public static int connectionStatusView = 2131362086;
        public static int content = 2131362091;
        public static int disconnected = 2131362133;
        public static int divider = 2131362135;
        public static int drawerLayout = 2131362147;
        public static int empty = 2131362159;
        public static int etSearch = 2131362167;
        public static int fragment_navigation = 2131362250;
        public static int ivArrow = 2131362615;
        public static int ivCheck = 2131362616;
        public static int ivConnectivityAction = 2131362617;
        public static int ivEnglish = 2131362618;
        public static int ivFavorite = 2131362619;
        public static int ivFlag = 2131362620;
        public static int ivIcon = 2131362621;
        public static int ivLogo = 2131362622;
        public static int ivNode = 2131362623;
        public static int ivNodeArrow = 2131362624;
        public static int ivPersian = 2131362625;
        public static int ivRussian = 2131362626;
        public static int ivServerArrow = 2131362627;
        public static int ivStatus = 2131362628;
        public static int layoutCheck = 2131362643;
        public static int layoutContainer = 2131362644;
        public static int layoutCurrentDelay = 2131362645;
        public static int layoutNodeText = 2131362646;
        public static int layoutSettings = 2131362647;
        public static int loading = 2131362680;
        public static int location_tabs = 2131362683;
        public static int mainPage = 2131362687;
        public static int navigation_index = 2131363047;
        public static int navigation_node = 2131363049;
        public static int navigation_set = 2131363050;
        public static int pager = 2131363089;
        public static int progress = 2131363122;
        public static int progressBar = 2131363123;
        public static int progressConnectivity = 2131363124;
        public static int progressCurrentDelay = 2131363125;
        public static int root = 2131363152;
        public static int rootPage = 2131363153;
        public static int rowConnectivityTest = 2131363156;
        public static int rowSelectServer = 2131363157;
        public static int rvApps = 2131363160;
        public static int rvRetryNodes = 2131363161;
        public static int scv_server = 2131363172;
        public static int sr_server = 2131363228;
        public static int tabNodes1 = 2131363252;
        public static int tabNodes2 = 2131363253;
        public static int toolbar = 2131363301;
        public static int tvAppName = 2131363320;
        public static int tvBadge = 2131363321;
        public static int tvConnect = 2131363322;
        public static int tvConnectResult = 2131363323;
        public static int tvConnectionHint = 2131363324;
        public static int tvConnectionState = 2131363325;
        public static int tvConnectivityTest = 2131363326;
        public static int tvContent = 2131363327;
        public static int tvCurrentDelay = 2131363328;
        public static int tvCurrentNode = 2131363329;
        public static int tvDelay = 2131363330;
        public static int tvDownloadSpeed = 2131363331;
        public static int tvEmpty = 2131363332;
        public static int tvEnglish = 2131363333;
        public static int tvFailReason = 2131363334;
        public static int tvFastest = 2131363335;
        public static int tvHint = 2131363336;
        public static int tvInfo = 2131363337;
        public static int tvLoading = 2131363338;
        public static int tvName = 2131363339;
        public static int tvNodeDelay = 2131363340;
        public static int tvNodeHost = 2131363341;
        public static int tvNodeIp = 2131363342;
        public static int tvNodeLocation = 2131363343;
        public static int tvNodeName = 2131363344;
        public static int tvNodePort = 2131363345;
        public static int tvNodeServerId = 2131363346;
        public static int tvNodeType = 2131363347;
        public static int tvPersian = 2131363348;
        public static int tvRussian = 2131363349;
        public static int tvServerId = 2131363350;
        public static int tvSubtitle = 2131363351;
        public static int tvTime = 2131363352;
        public static int tvTitle = 2131363353;
        public static int tvUploadSpeed = 2131363354;
        public static int tvVersion = 2131363355;
        public static int viewAbout = 2131363380;
        public static int viewBanner = 2131363381;
        public static int viewCenter = 2131363382;
        public static int viewContent = 2131363383;
        public static int viewEnglish = 2131363384;
        public static int viewLanguage = 2131363385;
        public static int viewMainBottom = 2131363386;
        public static int viewNative = 2131363387;
        public static int viewNode = 2131363388;
        public static int viewNodeBg = 2131363389;
        public static int viewNodeInfo = 2131363390;
        public static int viewNodeName = 2131363391;
        public static int viewPerApp = 2131363392;
        public static int viewPersian = 2131363393;
        public static int viewPolicy = 2131363394;
        public static int viewRetryNodes = 2131363395;
        public static int viewRussian = 2131363396;
        public static int viewSessionTime = 2131363397;
        public static int viewShare = 2131363398;
        public static int viewSpeed = 2131363399;
        public static int viewTerms = 2131363400;
        public static int viewTime = 2131363401;
        public static int webView = 2131363414;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131558428;
        public static int activity_connect_result = 2131558429;
        public static int activity_connecting = 2131558430;
        public static int activity_language = 2131558432;
        public static int activity_location = 2131558433;
        public static int activity_main = 2131558434;
        public static int activity_page_bar = 2131558435;
        public static int activity_per_app = 2131558436;
        public static int activity_start = 2131558437;
        public static int activity_web = 2131558438;
        public static int dialog_tips = 2131558686;
        public static int fragment_index = 2131558699;
        public static int fragment_node = 2131558700;
        public static int fragment_set = 2131558701;
        public static int item_location_country = 2131558720;
        public static int item_location_node = 2131558721;
        public static int item_location_section = 2131558722;
        public static int item_per_app = 2131558723;
        public static int item_retry_node = 2131558724;
        public static int layout_home = 2131558725;
        public static int layout_settings = 2131558726;
        public static int layout_use_time = 2131558727;
        public static int view_empty = 2131558900;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_connect_result = 2131689475;
        public static int menu_navigation = 2131689476;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int bg_main = 2131755009;
        public static int ic_launcher = 2131755010;
        public static int ic_launcher_foreground = 2131755011;
        public static int ic_launcher_round = 2131755012;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int navigation_main = 2131820544;

        private navigation() {
        }
    }

    public static final class string {
        public static int about = 2132017180;
        public static int active = 2132017181;
        public static int app_name = 2132017195;
        public static int app_title = 2132017196;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2132017292;
        public static int com_google_firebase_crashlytics_version_control_info = 2132017293;
        public static int connect_fail = 2132017314;
        public static int connect_result = 2132017315;
        public static int connect_suc = 2132017316;
        public static int connecting = 2132017317;
        public static int connecting_tips = 2132017318;
        public static int connecting_txt_1 = 2132017319;
        public static int connecting_txt_2 = 2132017320;
        public static int connecting_txt_3 = 2132017321;
        public static int connecting_txt_4 = 2132017322;
        public static int connection_state_connected = 2132017323;
        public static int connection_state_connecting = 2132017324;
        public static int connection_state_disconnected = 2132017325;
        public static int connection_state_hint = 2132017326;
        public static int connectivity_test = 2132017327;
        public static int country_name_ad = 2132017330;
        public static int country_name_ae = 2132017331;
        public static int country_name_af = 2132017332;
        public static int country_name_ag = 2132017333;
        public static int country_name_ai = 2132017334;
        public static int country_name_al = 2132017335;
        public static int country_name_am = 2132017336;
        public static int country_name_ao = 2132017337;
        public static int country_name_aq = 2132017338;
        public static int country_name_ar = 2132017339;
        public static int country_name_as = 2132017340;
        public static int country_name_at = 2132017341;
        public static int country_name_au = 2132017342;
        public static int country_name_aw = 2132017343;
        public static int country_name_ax = 2132017344;
        public static int country_name_az = 2132017345;
        public static int country_name_ba = 2132017346;
        public static int country_name_bb = 2132017347;
        public static int country_name_bd = 2132017348;
        public static int country_name_be = 2132017349;
        public static int country_name_bf = 2132017350;
        public static int country_name_bg = 2132017351;
        public static int country_name_bh = 2132017352;
        public static int country_name_bi = 2132017353;
        public static int country_name_bj = 2132017354;
        public static int country_name_bl = 2132017355;
        public static int country_name_bm = 2132017356;
        public static int country_name_bn = 2132017357;
        public static int country_name_bo = 2132017358;
        public static int country_name_bq = 2132017359;
        public static int country_name_br = 2132017360;
        public static int country_name_bs = 2132017361;
        public static int country_name_bt = 2132017362;
        public static int country_name_bv = 2132017363;
        public static int country_name_bw = 2132017364;
        public static int country_name_by = 2132017365;
        public static int country_name_bz = 2132017366;
        public static int country_name_ca = 2132017367;
        public static int country_name_cc = 2132017368;
        public static int country_name_cd = 2132017369;
        public static int country_name_cf = 2132017370;
        public static int country_name_cg = 2132017371;
        public static int country_name_ch = 2132017372;
        public static int country_name_ci = 2132017373;
        public static int country_name_ck = 2132017374;
        public static int country_name_cl = 2132017375;
        public static int country_name_cm = 2132017376;
        public static int country_name_cn = 2132017377;
        public static int country_name_co = 2132017378;
        public static int country_name_cr = 2132017379;
        public static int country_name_cu = 2132017380;
        public static int country_name_cv = 2132017381;
        public static int country_name_cw = 2132017382;
        public static int country_name_cx = 2132017383;
        public static int country_name_cy = 2132017384;
        public static int country_name_cz = 2132017385;
        public static int country_name_de = 2132017386;
        public static int country_name_dj = 2132017387;
        public static int country_name_dk = 2132017388;
        public static int country_name_dm = 2132017389;
        public static int country_name_do = 2132017390;
        public static int country_name_dz = 2132017391;
        public static int country_name_ec = 2132017392;
        public static int country_name_ee = 2132017393;
        public static int country_name_eg = 2132017394;
        public static int country_name_eh = 2132017395;
        public static int country_name_er = 2132017396;
        public static int country_name_es = 2132017397;
        public static int country_name_et = 2132017398;
        public static int country_name_fi = 2132017399;
        public static int country_name_fj = 2132017400;
        public static int country_name_fk = 2132017401;
        public static int country_name_fm = 2132017402;
        public static int country_name_fo = 2132017403;
        public static int country_name_fr = 2132017404;
        public static int country_name_ga = 2132017405;
        public static int country_name_gb = 2132017406;
        public static int country_name_gd = 2132017407;
        public static int country_name_ge = 2132017408;
        public static int country_name_gf = 2132017409;
        public static int country_name_gg = 2132017410;
        public static int country_name_gh = 2132017411;
        public static int country_name_gi = 2132017412;
        public static int country_name_gl = 2132017413;
        public static int country_name_gm = 2132017414;
        public static int country_name_gn = 2132017415;
        public static int country_name_gp = 2132017416;
        public static int country_name_gq = 2132017417;
        public static int country_name_gr = 2132017418;
        public static int country_name_gs = 2132017419;
        public static int country_name_gt = 2132017420;
        public static int country_name_gu = 2132017421;
        public static int country_name_gw = 2132017422;
        public static int country_name_gy = 2132017423;
        public static int country_name_hk = 2132017424;
        public static int country_name_hm = 2132017425;
        public static int country_name_hn = 2132017426;
        public static int country_name_hr = 2132017427;
        public static int country_name_ht = 2132017428;
        public static int country_name_hu = 2132017429;
        public static int country_name_id = 2132017430;
        public static int country_name_ie = 2132017431;
        public static int country_name_il = 2132017432;
        public static int country_name_im = 2132017433;
        public static int country_name_in = 2132017434;
        public static int country_name_io = 2132017435;
        public static int country_name_iq = 2132017436;
        public static int country_name_ir = 2132017437;
        public static int country_name_is = 2132017438;
        public static int country_name_it = 2132017439;
        public static int country_name_je = 2132017440;
        public static int country_name_jm = 2132017441;
        public static int country_name_jo = 2132017442;
        public static int country_name_jp = 2132017443;
        public static int country_name_ke = 2132017444;
        public static int country_name_kg = 2132017445;
        public static int country_name_kh = 2132017446;
        public static int country_name_ki = 2132017447;
        public static int country_name_km = 2132017448;
        public static int country_name_kn = 2132017449;
        public static int country_name_kp = 2132017450;
        public static int country_name_kr = 2132017451;
        public static int country_name_kw = 2132017452;
        public static int country_name_ky = 2132017453;
        public static int country_name_kz = 2132017454;
        public static int country_name_la = 2132017455;
        public static int country_name_lb = 2132017456;
        public static int country_name_lc = 2132017457;
        public static int country_name_li = 2132017458;
        public static int country_name_lk = 2132017459;
        public static int country_name_lr = 2132017460;
        public static int country_name_ls = 2132017461;
        public static int country_name_lt = 2132017462;
        public static int country_name_lu = 2132017463;
        public static int country_name_lv = 2132017464;
        public static int country_name_ly = 2132017465;
        public static int country_name_ma = 2132017466;
        public static int country_name_mc = 2132017467;
        public static int country_name_md = 2132017468;
        public static int country_name_me = 2132017469;
        public static int country_name_mf = 2132017470;
        public static int country_name_mg = 2132017471;
        public static int country_name_mh = 2132017472;
        public static int country_name_mk = 2132017473;
        public static int country_name_ml = 2132017474;
        public static int country_name_mm = 2132017475;
        public static int country_name_mn = 2132017476;
        public static int country_name_mo = 2132017477;
        public static int country_name_mp = 2132017478;
        public static int country_name_mq = 2132017479;
        public static int country_name_mr = 2132017480;
        public static int country_name_ms = 2132017481;
        public static int country_name_mt = 2132017482;
        public static int country_name_mu = 2132017483;
        public static int country_name_mv = 2132017484;
        public static int country_name_mw = 2132017485;
        public static int country_name_mx = 2132017486;
        public static int country_name_my = 2132017487;
        public static int country_name_mz = 2132017488;
        public static int country_name_na = 2132017489;
        public static int country_name_nc = 2132017490;
        public static int country_name_ne = 2132017491;
        public static int country_name_nf = 2132017492;
        public static int country_name_ng = 2132017493;
        public static int country_name_ni = 2132017494;
        public static int country_name_nl = 2132017495;
        public static int country_name_no = 2132017496;
        public static int country_name_np = 2132017497;
        public static int country_name_nr = 2132017498;
        public static int country_name_nu = 2132017499;
        public static int country_name_nz = 2132017500;
        public static int country_name_om = 2132017501;
        public static int country_name_pa = 2132017502;
        public static int country_name_pe = 2132017503;
        public static int country_name_pf = 2132017504;
        public static int country_name_pg = 2132017505;
        public static int country_name_ph = 2132017506;
        public static int country_name_pk = 2132017507;
        public static int country_name_pl = 2132017508;
        public static int country_name_pm = 2132017509;
        public static int country_name_pn = 2132017510;
        public static int country_name_pr = 2132017511;
        public static int country_name_ps = 2132017512;
        public static int country_name_pt = 2132017513;
        public static int country_name_pw = 2132017514;
        public static int country_name_py = 2132017515;
        public static int country_name_qa = 2132017516;
        public static int country_name_re = 2132017517;
        public static int country_name_ro = 2132017518;
        public static int country_name_rs = 2132017519;
        public static int country_name_ru = 2132017520;
        public static int country_name_rw = 2132017521;
        public static int country_name_sa = 2132017522;
        public static int country_name_sb = 2132017523;
        public static int country_name_sc = 2132017524;
        public static int country_name_sd = 2132017525;
        public static int country_name_se = 2132017526;
        public static int country_name_sg = 2132017527;
        public static int country_name_sh = 2132017528;
        public static int country_name_si = 2132017529;
        public static int country_name_sj = 2132017530;
        public static int country_name_sk = 2132017531;
        public static int country_name_sl = 2132017532;
        public static int country_name_sm = 2132017533;
        public static int country_name_sn = 2132017534;
        public static int country_name_so = 2132017535;
        public static int country_name_sr = 2132017536;
        public static int country_name_ss = 2132017537;
        public static int country_name_st = 2132017538;
        public static int country_name_sv = 2132017539;
        public static int country_name_sx = 2132017540;
        public static int country_name_sy = 2132017541;
        public static int country_name_sz = 2132017542;
        public static int country_name_tc = 2132017543;
        public static int country_name_td = 2132017544;
        public static int country_name_tf = 2132017545;
        public static int country_name_tg = 2132017546;
        public static int country_name_th = 2132017547;
        public static int country_name_tj = 2132017548;
        public static int country_name_tk = 2132017549;
        public static int country_name_tl = 2132017550;
        public static int country_name_tm = 2132017551;
        public static int country_name_tn = 2132017552;
        public static int country_name_to = 2132017553;
        public static int country_name_tr = 2132017554;
        public static int country_name_tt = 2132017555;
        public static int country_name_tv = 2132017556;
        public static int country_name_tw = 2132017557;
        public static int country_name_tz = 2132017558;
        public static int country_name_ua = 2132017559;
        public static int country_name_ug = 2132017560;
        public static int country_name_uk = 2132017561;
        public static int country_name_um = 2132017562;
        public static int country_name_us = 2132017563;
        public static int country_name_uy = 2132017564;
        public static int country_name_uz = 2132017565;
        public static int country_name_va = 2132017566;
        public static int country_name_vc = 2132017567;
        public static int country_name_ve = 2132017568;
        public static int country_name_vg = 2132017569;
        public static int country_name_vi = 2132017570;
        public static int country_name_vn = 2132017571;
        public static int country_name_vu = 2132017572;
        public static int country_name_wf = 2132017573;
        public static int country_name_ws = 2132017574;
        public static int country_name_xk = 2132017575;
        public static int country_name_ye = 2132017576;
        public static int country_name_yt = 2132017577;
        public static int country_name_za = 2132017578;
        public static int country_name_zm = 2132017579;
        public static int country_name_zw = 2132017580;
        public static int crypto_app = 2132017581;
        public static int defaults = 2132017624;
        public static int diagnose_fail_dns = 2132017626;
        public static int diagnose_fail_https = 2132017627;
        public static int diagnose_fail_tcp = 2132017628;
        public static int diagnose_fail_vpn_network = 2132017629;
        public static int diagnose_fail_vpn_route = 2132017630;
        public static int favorite = 2132017719;
        public static int feedback = 2132017720;
        public static int feedback_content = 2132017721;
        public static int feedback_no = 2132017722;
        public static int feedback_thanks = 2132017723;
        public static int feedback_yes = 2132017724;
        public static int free = 2132017725;
        public static int gcm_defaultSenderId = 2132017726;
        public static int google_api_key = 2132017728;
        public static int google_app_id = 2132017729;
        public static int google_crash_reporting_api_key = 2132017730;
        public static int google_storage_bucket = 2132017731;
        public static int language_english = 2132017754;
        public static int language_persian = 2132017755;
        public static int language_russian = 2132017756;
        public static int location_count = 2132017759;
        public static int locations = 2132017760;
        public static int main_item_home = 2132017786;
        public static int main_item_server = 2132017787;
        public static int main_item_set = 2132017788;
        public static int main_server_select = 2132017792;
        public static int navigation_drawer_close = 2132017996;
        public static int navigation_drawer_open = 2132017997;
        public static int node_no_selected = 2132018000;
        public static int nodes_1 = 2132018001;
        public static int nodes_2 = 2132018002;
        public static int notify_content = 2132018007;
        public static int notify_content_back = 2132018008;
        public static int notify_content_limit = 2132018009;
        public static int notify_content_time = 2132018010;
        public static int notify_title = 2132018012;
        public static int per_app_empty = 2132018022;
        public static int per_app_hint = 2132018023;
        public static int per_app_search = 2132018024;
        public static int project_id = 2132018030;
        public static int recent = 2132018036;
        public static int result_delay_ms = 2132018041;
        public static int result_delay_timeout = 2132018042;
        public static int result_delay_unknown = 2132018043;
        public static int result_node_delay = 2132018044;
        public static int result_node_host = 2132018045;
        public static int result_node_ip = 2132018046;
        public static int result_node_port = 2132018047;
        public static int result_node_server_id = 2132018048;
        public static int result_node_type = 2132018049;
        public static int retry_connect = 2132018050;
        public static int retry_fastest = 2132018051;
        public static int retry_other_nodes = 2132018052;
        public static int retry_other_nodes_hint = 2132018053;
        public static int server_auto = 2132018062;
        public static int server_empty = 2132018063;
        public static int set_language = 2132018072;
        public static int set_per_app = 2132018073;
        public static int set_privacy = 2132018074;
        public static int set_share = 2132018075;
        public static int set_terms = 2132018076;
        public static int share_content = 2132018078;
        public static int tips_add_time_error = 2132018116;
        public static int tips_back = 2132018117;
        public static int tips_content = 2132018118;
        public static int tips_exit = 2132018119;
        public static int tips_expired = 2132018120;
        public static int title_server_location = 2132018124;
        public static int version = 2132018291;

        private string() {
        }
    }

    public static final class style {
        public static int DialogNormalStyle = 2132083010;
        public static int ShapeAppearance_GoX_AppIcon = 2132083171;
        public static int StyleBarHorizontal = 2132083310;
        public static int StyleSetContainer = 2132083311;
        public static int StyleSetImg = 2132083312;
        public static int StyleSetText = 2132083313;
        public static int Theme_ElriNix = 2132083493;
        public static int Theme_ElriNix_Splash = 2132083494;

        private style() {
        }
    }

    public static final class styleable {
        public static int ConnectionStatusView_csv_state = 0;
        public static int ListStateContainerView_sv_emptyView = 0;
        public static int ListStateContainerView_sv_loadingView = 1;
        public static int ListStateContainerView_sv_viewState = 2;
        public static int[] ConnectionStatusView = new int[]{2130969009};
        public static int[] ListStateContainerView = new int[]{2130970047, 2130970048, 2130970049};

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132213762;
        public static int data_extraction_rules = 2132213764;

        private xml() {
        }
    }
}
