package com.elrinix.linkapi;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int base_asset_text_color = 0x7f06003d;

        public static int ic_ad_background = 0x7f0600d4;

        public static int ic_ae_background = 0x7f0600d5;

        public static int ic_launcher_background = 0x7f0600d6;

        public static int native_ads_background = 0x7f06048f;

        public static int text_color = 0x7f0604ae;

        public static int transparent = 0x7f0604b1;

        public static int warning = 0x7f0604c4;

        public static int warning_background = 0x7f0604c5;

        public static int white = 0x7f0604c6;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int action_bar_height = 0x7f070051;

        public static int actionbar_text_size = 0x7f070052;

        public static int app_bar_height = 0x7f070065;

        public static int def_height = 0x7f070097;

        public static int default_handle_padding = 0x7f070098;

        public static int default_handle_size = 0x7f070099;

        public static int default_popup_padding = 0x7f07009d;

        public static int dp_0 = 0x7f0700d0;

        public static int dp_0_5 = 0x7f0700d1;

        public static int dp_1 = 0x7f0700d2;

        public static int dp_10 = 0x7f0700d3;

        public static int dp_100 = 0x7f0700d4;

        public static int dp_12 = 0x7f0700d5;

        public static int dp_120 = 0x7f0700d6;

        public static int dp_14 = 0x7f0700d7;

        public static int dp_15 = 0x7f0700d8;

        public static int dp_150 = 0x7f0700d9;

        public static int dp_16 = 0x7f0700da;

        public static int dp_18 = 0x7f0700db;

        public static int dp_2 = 0x7f0700dc;

        public static int dp_20 = 0x7f0700dd;

        public static int dp_200 = 0x7f0700de;

        public static int dp_22 = 0x7f0700df;

        public static int dp_24 = 0x7f0700e0;

        public static int dp_25 = 0x7f0700e1;

        public static int dp_250 = 0x7f0700e2;

        public static int dp_280 = 0x7f0700e3;

        public static int dp_30 = 0x7f0700e4;

        public static int dp_300 = 0x7f0700e5;

        public static int dp_32 = 0x7f0700e6;

        public static int dp_34 = 0x7f0700e7;

        public static int dp_4 = 0x7f0700e8;

        public static int dp_40 = 0x7f0700e9;

        public static int dp_42 = 0x7f0700ea;

        public static int dp_44 = 0x7f0700eb;

        public static int dp_45 = 0x7f0700ec;

        public static int dp_5 = 0x7f0700ed;

        public static int dp_50 = 0x7f0700ee;

        public static int dp_55 = 0x7f0700ef;

        public static int dp_56 = 0x7f0700f0;

        public static int dp_58 = 0x7f0700f1;

        public static int dp_6 = 0x7f0700f2;

        public static int dp_60 = 0x7f0700f3;

        public static int dp_7 = 0x7f0700f4;

        public static int dp_70 = 0x7f0700f5;

        public static int dp_72 = 0x7f0700f6;

        public static int dp_8 = 0x7f0700f7;

        public static int dp_80 = 0x7f0700f8;

        public static int dp_main_padding = 0x7f0700f9;

        public static int dp_radius_10 = 0x7f0700fa;

        public static int dp_radius_15 = 0x7f0700fb;

        public static int dp_radius_5 = 0x7f0700fc;

        public static int main_bottom_height = 0x7f070419;

        public static int native_asset_text_size_large = 0x7f0705f1;

        public static int native_asset_text_size_medium = 0x7f0705f2;

        public static int native_asset_text_size_small = 0x7f0705f3;

        public static int native_favicon_height = 0x7f0705f4;

        public static int native_favicon_width = 0x7f0705f5;

        public static int native_image_height = 0x7f0705f6;

        public static int native_image_width = 0x7f0705f7;

        public static int native_offset_large = 0x7f0705f8;

        public static int native_offset_medium = 0x7f0705f9;

        public static int native_offset_small = 0x7f0705fa;

        public static int navigation_item_text_size = 0x7f0705fb;

        public static int sp_11 = 0x7f070614;

        public static int sp_12 = 0x7f070615;

        public static int sp_13 = 0x7f070616;

        public static int sp_14 = 0x7f070617;

        public static int sp_15 = 0x7f070618;

        public static int sp_16 = 0x7f070619;

        public static int sp_18 = 0x7f07061a;

        public static int sp_25 = 0x7f07061b;

        public static int sp_8 = 0x7f07061c;

        public static int tab_layout_height = 0x7f07061e;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ad = 0x7f080083;

        public static int ae = 0x7f08008a;

        public static int af = 0x7f08008b;

        public static int ag = 0x7f08008c;

        public static int ai = 0x7f08008d;

        public static int al = 0x7f08008e;

        public static int am = 0x7f08008f;

        public static int an = 0x7f080090;

        public static int ao = 0x7f080091;

        public static int aq = 0x7f0800e4;

        public static int ar = 0x7f0800e5;

        public static int as = 0x7f0800e6;

        public static int at = 0x7f0800e7;

        public static int au = 0x7f0800e8;

        public static int aw = 0x7f0800eb;

        public static int ax = 0x7f0800ec;

        public static int az = 0x7f0800ed;

        public static int ba = 0x7f0800ee;

        public static int bb = 0x7f0800f0;

        public static int bd = 0x7f0800f1;

        public static int be = 0x7f0800f2;

        public static int bf = 0x7f0800f3;

        public static int bg = 0x7f0800f4;

        public static int bg_ad_normal = 0x7f0800f6;

        public static int bg_install_normal = 0x7f0800f9;

        public static int bg_native = 0x7f0800fe;

        public static int bh = 0x7f08010c;

        public static int bi = 0x7f08010d;

        public static int bitcoin = 0x7f08019e;

        public static int bj = 0x7f08019f;

        public static int bl = 0x7f0801a0;

        public static int bm = 0x7f0801a1;

        public static int bn = 0x7f0801a8;

        public static int bo = 0x7f0801a9;

        public static int bq = 0x7f0801aa;

        public static int br = 0x7f0801ab;

        public static int bs = 0x7f0801ac;

        public static int bt = 0x7f0801ad;

        public static int bv = 0x7f0801b6;

        public static int bw = 0x7f0801b7;

        public static int by = 0x7f0801b8;

        public static int bz = 0x7f0801b9;

        public static int ca = 0x7f0801ba;

        public static int cc = 0x7f0801c0;

        public static int cd = 0x7f0801c1;

        public static int cf = 0x7f0801c2;

        public static int cg = 0x7f0801c3;

        public static int ch = 0x7f0801c4;

        public static int ci = 0x7f0801c7;

        public static int ck = 0x7f0801c8;

        public static int cl = 0x7f0801c9;

        public static int cm = 0x7f0801ca;

        public static int cn = 0x7f0801cb;

        public static int co = 0x7f0801cc;

        public static int cr = 0x7f0801e0;

        public static int cs = 0x7f0801e1;

        public static int cu = 0x7f0801e2;

        public static int cv = 0x7f0801e3;

        public static int cw = 0x7f0801e4;

        public static int cx = 0x7f0801e5;

        public static int cy = 0x7f0801e6;

        public static int cz = 0x7f0801e7;

        public static int de = 0x7f0801e8;

        public static int dj = 0x7f0801fb;

        public static int dk = 0x7f0801fc;

        public static int dm = 0x7f0801fd;

        public static int dominican = 0x7f0801fe;

        public static int dz = 0x7f080200;

        public static int ec = 0x7f080201;

        public static int ee = 0x7f080202;

        public static int eg = 0x7f080203;

        public static int eh = 0x7f080204;

        public static int er = 0x7f080205;

        public static int es = 0x7f080206;

        public static int et = 0x7f080207;

        public static int eu = 0x7f080208;

        public static int fi = 0x7f08025a;

        public static int fj = 0x7f08025b;

        public static int fk = 0x7f08025c;

        public static int fm = 0x7f08025d;

        public static int fo = 0x7f08025e;

        public static int fr = 0x7f08025f;

        public static int ga = 0x7f080260;

        public static int gb = 0x7f080261;

        public static int gd = 0x7f080262;

        public static int ge = 0x7f080263;

        public static int gf = 0x7f080264;

        public static int gg = 0x7f080265;

        public static int gh = 0x7f080266;

        public static int gi = 0x7f080267;

        public static int gl = 0x7f080268;

        public static int globe = 0x7f080269;

        public static int gm = 0x7f08026a;

        public static int gn = 0x7f08026b;

        public static int gp = 0x7f08026e;

        public static int gq = 0x7f08026f;

        public static int gr = 0x7f080270;

        public static int gs = 0x7f080271;

        public static int gt = 0x7f080272;

        public static int gu = 0x7f080273;

        public static int gw = 0x7f080274;

        public static int gy = 0x7f080275;

        public static int hk = 0x7f080276;

        public static int hm = 0x7f080277;

        public static int hn = 0x7f080278;

        public static int hr = 0x7f080279;

        public static int ht = 0x7f08027a;

        public static int hu = 0x7f08027b;

        public static int ic_add = 0x7f080297;

        public static int ic_close = 0x7f0802a6;

        public static int id = 0x7f0802d5;

        public static int ie = 0x7f0802d6;

        public static int il = 0x7f0802d7;

        public static int im = 0x7f0802d8;

        public static int in = 0x7f0802e2;

        public static int io = 0x7f0802e4;

        public static int iq = 0x7f0802e6;

        public static int ir = 0x7f0802e7;

        public static int is = 0x7f0802e8;

        public static int it = 0x7f0802e9;

        public static int je = 0x7f0802ea;

        public static int jm = 0x7f0802eb;

        public static int jo = 0x7f0802ec;

        public static int jp = 0x7f0802ed;

        public static int ke = 0x7f0802ee;

        public static int kg = 0x7f0802ef;

        public static int kh = 0x7f0802f0;

        public static int ki = 0x7f0802f1;

        public static int km = 0x7f0802f2;

        public static int kn = 0x7f0802f3;

        public static int kp = 0x7f0802f4;

        public static int kr = 0x7f0802f5;

        public static int kw = 0x7f0802f6;

        public static int ky = 0x7f0802f7;

        public static int kz = 0x7f0802f8;

        public static int la = 0x7f0802f9;

        public static int lb = 0x7f0802fa;

        public static int lc = 0x7f0802fb;

        public static int li = 0x7f0802fc;

        public static int lk = 0x7f0802ff;

        public static int lr = 0x7f080302;

        public static int ls = 0x7f080303;

        public static int lt = 0x7f080304;

        public static int lu = 0x7f080305;

        public static int lv = 0x7f080306;

        public static int ly = 0x7f080307;

        public static int ma = 0x7f08032b;

        public static int mc = 0x7f0803f4;

        public static int md = 0x7f0803f5;

        public static int me = 0x7f0803f6;

        public static int mf = 0x7f0803f7;

        public static int mg = 0x7f0803f8;

        public static int mh = 0x7f0803f9;

        public static int mk = 0x7f0803fa;

        public static int ml = 0x7f0803fb;

        public static int mm = 0x7f0803fc;

        public static int mn = 0x7f0803fd;

        public static int mo = 0x7f0803fe;

        public static int mp = 0x7f080469;

        public static int mq = 0x7f08046a;

        public static int mr = 0x7f08046b;

        public static int ms = 0x7f08046c;

        public static int mt = 0x7f08046d;

        public static int mu = 0x7f080494;

        public static int mv = 0x7f080495;

        public static int mw = 0x7f080496;

        public static int mx = 0x7f080497;

        public static int my = 0x7f080498;

        public static int mz = 0x7f080499;

        public static int na = 0x7f08049a;

        public static int nc = 0x7f08049d;

        public static int ne = 0x7f08049e;

        public static int nf = 0x7f08049f;

        public static int ng = 0x7f0804a0;

        public static int ni = 0x7f0804a1;

        public static int nl = 0x7f0804a2;

        public static int no = 0x7f0804a3;

        public static int np = 0x7f0804b1;

        public static int nr = 0x7f0804b2;

        public static int nu = 0x7f0804b3;

        public static int nz = 0x7f0804b4;

        public static int om = 0x7f0804b5;

        public static int pa = 0x7f0804b6;

        public static int pe = 0x7f0804b7;

        public static int pf = 0x7f0804b8;

        public static int pg = 0x7f0804b9;

        public static int ph = 0x7f0804ba;

        public static int pk = 0x7f0804bb;

        public static int pl = 0x7f0804bc;

        public static int pm = 0x7f0804bd;

        public static int pn = 0x7f0804be;

        public static int pr = 0x7f0804bf;

        public static int ps = 0x7f0804c1;

        public static int pt = 0x7f0804c2;

        public static int pw = 0x7f0804c3;

        public static int py = 0x7f0804c4;

        public static int qa = 0x7f0804c5;

        public static int re = 0x7f0804c6;

        public static int ro = 0x7f0804c7;

        public static int rs = 0x7f0804c8;

        public static int ru = 0x7f0804c9;

        public static int rw = 0x7f0804ca;

        public static int sa = 0x7f0804cb;

        public static int sb = 0x7f0804cc;

        public static int sc = 0x7f0804cd;

        public static int sd = 0x7f0804ce;

        public static int se = 0x7f0804cf;

        public static int sg = 0x7f0804d0;

        public static int sh = 0x7f0804d1;

        public static int shape_time = 0x7f0804d2;

        public static int shape_time_add = 0x7f0804d3;

        public static int si = 0x7f0804d4;

        public static int sj = 0x7f0804d5;

        public static int sk = 0x7f0804d6;

        public static int sl = 0x7f0804d7;

        public static int sm = 0x7f0804d8;

        public static int sn = 0x7f0804d9;

        public static int so = 0x7f0804da;

        public static int sr = 0x7f0804db;

        public static int ss = 0x7f0804dc;

        public static int st = 0x7f0804dd;

        public static int sv = 0x7f0804de;

        public static int sx = 0x7f0804df;

        public static int sy = 0x7f0804e0;

        public static int sz = 0x7f0804e1;

        public static int tc = 0x7f0804e2;

        public static int td = 0x7f0804e3;

        public static int tf = 0x7f0804e5;

        public static int tg = 0x7f0804e6;

        public static int th = 0x7f0804e7;

        public static int tj = 0x7f0804e8;

        public static int tk = 0x7f0804e9;

        public static int tl = 0x7f0804ea;

        public static int tm = 0x7f0804eb;

        public static int tn = 0x7f0804ec;

        public static int to = 0x7f0804ed;

        public static int tr = 0x7f0804f0;

        public static int tt = 0x7f0804f1;

        public static int tv = 0x7f08055a;

        public static int tw = 0x7f08055b;

        public static int tz = 0x7f08055c;

        public static int ua = 0x7f08055d;

        public static int ug = 0x7f08055e;

        public static int um = 0x7f08055f;

        public static int us = 0x7f080560;

        public static int uy = 0x7f080561;

        public static int uz = 0x7f080562;

        public static int va = 0x7f080563;

        public static int vc = 0x7f080564;

        public static int ve = 0x7f080565;

        public static int vg = 0x7f080566;

        public static int vi = 0x7f080567;

        public static int vn = 0x7f080568;

        public static int vu = 0x7f080569;

        public static int wf = 0x7f08056a;

        public static int ws = 0x7f08056b;

        public static int xk = 0x7f08056c;

        public static int ye = 0x7f08056d;

        public static int yt = 0x7f08056e;

        public static int za = 0x7f08056f;

        public static int zm = 0x7f080570;

        public static int zw = 0x7f08057b;
    }

    public static final class id {

        private id() {
        }

        public static int age = 0x7f0a0061;

        public static int body = 0x7f0a00e7;

        public static int call_to_action = 0x7f0a00fd;

        public static int domain = 0x7f0a0158;

        public static int favicon = 0x7f0a01af;

        public static int feedback = 0x7f0a01b2;

        public static int gox_click_node = 0x7f0a01d3;

        public static int icon = 0x7f0a0212;

        public static int media = 0x7f0a0454;

        public static int price = 0x7f0a052b;

        public static int rating = 0x7f0a053a;

        public static int review_count = 0x7f0a0547;

        public static int sponsored = 0x7f0a0597;

        public static int tag_native_ad_loader = 0x7f0a05bc;

        public static int title = 0x7f0a05dc;

        public static int warning = 0x7f0a0655;
    }

    public static final class integer {

        private integer() {
        }

        public static int asset_body_max_lines = 0x7f0b0003;

        public static int asset_call_to_action_max_lines = 0x7f0b0004;

        public static int asset_domain_max_lines = 0x7f0b0005;

        public static int asset_review_count_max_lines = 0x7f0b0006;

        public static int asset_title_max_lines = 0x7f0b0007;

        public static int google_play_services_version = 0x7f0b0018;
    }

    public static final class layout {

        private layout() {
        }

        public static int view_source_native = 0x7f0d01f5;

        public static int view_source_native_h = 0x7f0d01f6;
    }

    public static final class raw {

        private raw() {
        }

        public static int com_blongho_country_data_countries = 0x7f130003;

        public static int com_blongho_country_data_currencies = 0x7f130004;

        public static int keep = 0x7f130008;
    }

    public static final class string {

        private string() {
        }

        public static int ad_attribution = 0x7f14001e;

        public static int ip_info_check = 0x7f140254;

        public static int ip_info_location = 0x7f140255;

        public static int load_page_content = 0x7f14025d;

        public static int main_remain_time = 0x7f14027d;

        public static int main_reward_time_min = 0x7f14027e;

        public static int main_reward_time_sec = 0x7f14027f;

        public static int main_time_add = 0x7f140281;

        public static int page_ip = 0x7f140360;

        public static int tag_add_time = 0x7f1403af;

        public static int tag_choose_location = 0x7f1403b0;

        public static int tag_connectivity_test = 0x7f1403b1;

        public static int tag_drawer = 0x7f1403b2;

        public static int tag_guide = 0x7f1403b3;

        public static int tag_home_bottom = 0x7f1403b4;

        public static int tag_ip_check = 0x7f1403b5;

        public static int tag_nodes1 = 0x7f1403b6;

        public static int tag_nodes2 = 0x7f1403b7;

        public static int tag_set_about = 0x7f1403b8;

        public static int tag_set_language = 0x7f1403b9;

        public static int tag_set_per_app = 0x7f1403ba;

        public static int tag_set_policy = 0x7f1403bb;

        public static int tag_set_share = 0x7f1403bc;

        public static int tag_set_terms = 0x7f1403bd;

        public static int tag_share = 0x7f1403be;

        public static int tag_video_node = 0x7f1403bf;

        public static int tag_vpn_click = 0x7f1403c0;

        public static int tips_add_time_error = 0x7f1403c4;

        public static int video_node_test = 0x7f140474;

        public static int video_node_txt = 0x7f140475;

        public static int widgets_loading = 0x7f14047b;
    }

    public static final class style {

        private style() {
        }

        public static int AdAttribution = 0x7f150000;

        public static int DialogStyle = 0x7f150143;

        public static int GoxApiWidgets_LoadingTheme = 0x7f150167;

        public static int StyleWidgetsContainer = 0x7f150272;
    }

    public static final class xml {

        private xml() {
        }

        public static int network_security_config = 0x7f17000c;
    }
}
