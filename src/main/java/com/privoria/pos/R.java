package com.privoria.pos;

public final class R {
    private R() {}

    public static final class color {
        public static int activityBackground = 0x7f05001b;
        public static int colorPrimary = 0x7f050032;
        public static int iconBackground = 0x7f050063;
        public static int splashscreen_background = 0x7f0503ad;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070093;
        public static int rn_edit_text_material = 0x7f0700ec;
        public static int splashscreen_logo = 0x7f0700ed;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f090045;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001d;
        public static int react_native_dev_server_ip = 0x7f0f00d6;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000d;
        public static int Theme_App_SplashScreen = 0x7f10025a;

        private style() {}
    }
}
