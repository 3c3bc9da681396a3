package org.synotia.baba;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2130837504;
        public static int colorPrimary = 2130837505;
        public static int colorPrimaryDark = 2130837506;
        public static int ic_launcher_background = 2130837518;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296256;
        public static int game_services_project_id = 2131296275;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }
}
