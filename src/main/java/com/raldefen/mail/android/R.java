package com.raldefen.mail.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_mail_notification = 2130968603;
        public static int ic_mark = 2130968604;
        public static int raldefen_mark = 2130968618;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361793;
        public static int choose_files = 2131361801;
        public static int close_draft_before_update = 2131361802;
        public static int export_failed = 2131361821;
        public static int gcm_defaultSenderId = 2131361823;
        public static int google_api_key = 2131361824;
        public static int google_app_id = 2131361825;
        public static int mail_notification_channel = 2131361826;
        public static int opening = 2131361827;
        public static int project_id = 2131361828;
        public static int retry = 2131361829;
        public static int saved = 2131361830;
        public static int unavailable = 2131361832;
        public static int update_webview = 2131361833;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131427328;
    }

    public static final class color {
        private color() {
        }

        public static int icon_background = 2130837519;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131558400;
        public static int network_security_config = 2131558401;
        public static int update_paths = 2131558402;
    }
}
