package com.dravinor.michaudplayer.v2;

public final class R {
    private R() {
    }

    public static final class color {
        public static int activityBackground = 2131099675;
        public static int colorPrimary = 2131099695;
        public static int colorPrimaryDark = 2131099696;
        public static int ic_launcher_background = 2131099714;
        public static int splashscreen_background = 2131099747;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230898;
        public static int ic_launcher_foreground_m = 2131230899;
        public static int rn_edit_text_material = 2131230995;
        public static int splashscreen_logo = 2131230996;
        public static int tv_banner = 2131231000;

        private drawable() {
        }
    }

    public static final class font {
        public static int onest = 2131296256;
        public static int onest_bold = 2131296257;
        public static int onest_medium = 2131296258;
        public static int onest_regular = 2131296259;
        public static int onest_semibold = 2131296260;

        private font() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427335;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        public static int ic_launcher_tv = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int ____node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131755008;
        public static int keep = 2131755009;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820573;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886087;
        public static int Theme_App_SplashScreen = 2131886380;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int updater_file_paths = 2132017156;

        private xml() {
        }
    }
}
