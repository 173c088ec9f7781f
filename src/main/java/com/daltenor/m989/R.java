package com.daltenor.m989;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int icon_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f020000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;
    }
}
