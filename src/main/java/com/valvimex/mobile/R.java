package com.valvimex.mobile;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f05001b;
        public static int ic_notification = 0x7f05001c;
        public static int ic_voice = 0x7f05001d;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0001;
        private xml() {}
    }
}
