package com.dorbedor.mvp;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060048;

        private color() {}
    }

    public static final class drawable {
        public static int godot_boot_logo = 0x7f08006f;
        public static int godot_boot_splash = 0x7f080070;
        public static int ic_launcher_background = 0x7f08007e;
        public static int ic_launcher_foreground = 0x7f08007f;
        public static int ic_launcher_foreground_inset = 0x7f080080;
        public static int ic_launcher_foreground_legacy = 0x7f080081;
        public static int splash = 0x7f080095;

        private drawable() {}
    }

    public static final class id {
        public static int godot_native_splash_layer = 0x7f090076;

        private id() {}
    }

    public static final class integer {
        public static int local_ai_context_equilibrada = 0x7f0a0006;
        public static int local_ai_context_ligera = 0x7f0a0007;

        private integer() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int godot_app_layout_with_splash = 0x7f0c0024;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class raw {
        public static int splash_spatial = 0x7f0e0001;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;
        public static int custom_url_scheme = 0x7f0f003b;
        public static int default_web_client_id = 0x7f0f003d;
        public static int gcm_defaultSenderId = 0x7f0f0051;
        public static int google_api_key = 0x7f0f0056;
        public static int google_app_id = 0x7f0f0057;
        public static int google_crash_reporting_api_key = 0x7f0f0058;
        public static int google_storage_bucket = 0x7f0f0059;
        public static int package_name = 0x7f0f005c;
        public static int project_id = 0x7f0f005e;
        public static int title_activity_main = 0x7f0f0063;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_Godot = 0x7f100006;
        public static int AppTheme_NoActionBar = 0x7f100007;
        public static int AppTheme_NoActionBarLaunch = 0x7f100008;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int config = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;
        public static int file_paths = 0x7f120003;

        private xml() {}
    }
}
