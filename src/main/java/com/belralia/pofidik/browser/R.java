package com.belralia.pofidik.browser;

public final class R {
    public static final class drawable {
        public static final int pofidik_icon = 0x7f020000;
        public static final int tv_banner = 0x7f020001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }
    public static final class xml {
        public static final int data_extraction_rules = 0x7f040000;
    }
}
