package com.wt.jp_cashier_store;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int logo = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int launch_background = 0x7f0700b3;

        private drawable() {}
    }

    public static final class xml {
        public static int filepaths = 0x7f130000;
        public static int network_security_config = 0x7f130002;

        private xml() {}
    }

    public static final class bool {
        public static int autoShowSubScreenWhenInit = 0x7f040002;

        private bool() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f110123;
        public static int NormalTheme = 0x7f110138;

        private style() {}
    }
}
