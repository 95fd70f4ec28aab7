package in.aldefen.starbonding;

public final class R {
    public static final class color {
        public static final int brand_maroon = 0x7f010000;
        public static final int brand_teal = 0x7f010001;
        public static final int launcher_icon_background = 0x7f010002;
        public static final int page_background = 0x7f010003;
        public static final int ui_muted = 0x7f010004;
        public static final int ui_text = 0x7f010005;
    }

    public static final class drawable {
        public static final int maroon_star = 0x7f020000;
        public static final int nav_diagnostics = 0x7f020001;
        public static final int nav_home = 0x7f020002;
        public static final int nav_logout = 0x7f020003;
        public static final int nav_restream = 0x7f020004;
        public static final int starbonding_ad = 0x7f020005;
        public static final int starbonding_logo = 0x7f020006;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_foreground = 0x7f030001;
        public static final int ic_launcher_round = 0x7f030002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }

    public static final class xml {
        public static final int software_update_paths = 0x7f050000;
    }
}
