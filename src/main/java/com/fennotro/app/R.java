package com.fennotro.app;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7F050019;
        public static int background = 0x7F05001E;
        public static int muted = 0x7F0502FA;
        public static int white = 0x7F050313;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7F0700A5;

        private drawable() {}
    }

    public static final class id {
        public static int fullscreenContainer = 0x7F0800B2;
        public static int offlineView = 0x7F080125;
        public static int retryButton = 0x7F08014C;
        public static int splashView = 0x7F080178;
        public static int swipeRefresh = 0x7F08018C;
        public static int webView = 0x7F0801CA;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7F0B001C;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7F0F001C;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7F0F002F;
        public static int downloading = 0x7F0F0042;
        public static int exit_message = 0x7F0F0045;
        public static int exit_no = 0x7F0F0046;
        public static int exit_title = 0x7F0F0047;
        public static int exit_yes = 0x7F0F0048;
        public static int gcm_defaultSenderId = 0x7F0F004D;
        public static int google_api_key = 0x7F0F004E;
        public static int google_app_id = 0x7F0F004F;
        public static int google_crash_reporting_api_key = 0x7F0F0050;
        public static int google_storage_bucket = 0x7F0F0051;
        public static int install_error = 0x7F0F0054;
        public static int later = 0x7F0F0056;
        public static int offline_message = 0x7F0F00BB;
        public static int offline_title = 0x7F0F00BC;
        public static int project_id = 0x7F0F00C2;
        public static int retry = 0x7F0F00C3;
        public static int update = 0x7F0F00CB;
        public static int update_available = 0x7F0F00CC;
        public static int update_available_message = 0x7F0F00CD;
        public static int update_failed = 0x7F0F00CE;
        public static int update_failed_message = 0x7F0F00CF;
        public static int update_required = 0x7F0F00D0;
        public static int update_required_message = 0x7F0F00D1;

        private string() {}
    }

    public static final class style {
        public static int Theme_FHD = 0x7F100227;
        public static int Theme_FHD_Splash = 0x7F100228;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7F120000;

        private xml() {}
    }
}
