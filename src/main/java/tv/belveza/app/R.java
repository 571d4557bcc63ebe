package tv.belveza.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050051;
        public static int ic_launcher_foreground_image = 0x7f050052;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f03000a;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;
        private style() {}
    }
}
