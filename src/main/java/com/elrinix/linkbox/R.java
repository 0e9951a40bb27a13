package com.elrinix.linkbox;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }


        public static int ic_stat_name = 2131231444;
    }


    public static final class string {
        private string() {
        }


        public static int cancel = 2132017283;

        public static int error_application_not_prepared = 2132017652;

        public static int error_connection_owner_not_found = 2132017653;

        public static int error_miss_vpn_permission = 2132017655;

        public static int error_vpn_channel = 2132017656;

        public static int notification_permission_required_description = 2132018005;

        public static int notification_permission_title = 2132018006;

        public static int notify_content_limit = 2132018009;

        public static int notify_content_time = 2132018010;

        public static int notify_content_unknown = 2132018011;

        public static int ok = 2132018013;

        public static int service_error_deprecated_warning_documentation = 2132018064;

        public static int service_error_empty_configuration = 2132018065;

        public static int service_error_missing_notification_permission = 2132018066;

        public static int service_error_missing_permission = 2132018067;

        public static int service_error_title_create_service = 2132018068;

        public static int service_error_title_deprecated_warning = 2132018069;

        public static int service_error_title_start_command_server = 2132018070;

        public static int service_error_title_start_service = 2132018071;

        public static int tips_time_limit = 2132018121;

        public static int tips_traffic_limit = 2132018122;

        public static int tips_unknown_disconnect = 2132018123;

        public static int vpn_status_started = 2132018296;

        public static int vpn_status_starting = 2132018297;

        public static int vpn_stop = 2132018298;
    }


    public static final class style {
        private style() {
        }


        public static int MechaAlertDialogTheme = 2132083076;

        public static int MechaDialogButtonStyle = 2132083077;

        public static int MechaDialogTitleStyle = 2132083078;
    }
}
