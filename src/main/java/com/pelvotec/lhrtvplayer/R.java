package com.pelvotec.lhrtvplayer;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130771968;
        public static int lhr_player_launcher_512 = 2130771972;
        public static int lhr_industry_panel = 2130771969;
        public static int lhr_launcher_foreground = 2130771970;
        public static int lhr_logo_white = 2130771971;
        public static int lhr_visit_qr = 2130771973;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2130903040;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_foreground = 2130837505;
        public static int ic_launcher_round = 2130837506;

        private mipmap() {}
    }
}
