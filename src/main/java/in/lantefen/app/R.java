package in.lantefen.app;

public final class R {
    private R() {}
    public static final class id {
        public static int screen = 2131230840;
        public static int btnMenu = 2131230786;
        public static int btnAdmin = 2131230785;
        public static int scroll = 2131230841;
        public static int splashLogo = 2131230862;
        private id() {}
    }
    public static final class style {
        public static int Theme_Brevanto = 2131624202;
        public static int Theme_Brevanto_Splash = 2131624203;
        private style() {}
    }
    public static final class string {
        public static int app_name = 2131558428;
        public static int home = 2131558437;
        public static int go = 2131558436;
        public static int url_hint = 2131558440;
        private string() {}
    }
    public static final class color {
        public static int brand = 2131034145;
        public static int brand_dark = 2131034146;
        public static int field = 2131034163;
        public static int ink = 2131034168;
        public static int white = 2131034205;
        private color() {}
    }
    public static final class drawable {
        public static int field_bg = 2131165271;
        public static int ic_launcher_background = 2131165278;
        public static int ic_launcher_fg = 2131165279;
        public static int ic_menu_lines = 2131165280;
        public static int logo_chip = 2131165281;
        public static int logo_full = 2131165282;
        public static int logo_mark = 2131165283;
        public static int menu_btn_bg = 2131165284;
        private drawable() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 2131755008;
        public static int file_paths = 2131755009;
        private xml() {}
    }
}
