package com.galvenor.appgratis_core;

public final class R {
    public static final class anim {
        public static final int slide_in_bottom = 2130968576;
        public static final int slide_in_left = 2130968577;
        public static final int slide_in_top = 2130968578;
        public static final int slide_out_bottom = 2130968579;
        public static final int slide_out_left = 2130968580;
        public static final int slide_out_top = 2130968581;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837673;
    }
    public static final class string {
        public static final int app_name = 2131296314;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131361887;
        public static final int AppTheme = 2131361888;
    }
}
