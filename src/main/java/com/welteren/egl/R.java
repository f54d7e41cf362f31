package com.welteren.egl;

public final class R {
    public static final class anim {
        public static final int push_left_in = 0x7f04000a;
    }
    public static final class drawable {
        public static final int bg_pan_bowl = 0x7f020022;
        public static final int bg_pan_normal = 0x7f020023;
        public static final int ic_launcher = 0x7f0200ae;
        public static final int moniter_pan_bowl = 0x7f0200e4;
        public static final int moniter_pan_bowl_s = 0x7f0200e5;
        public static final int moniter_pan_normal = 0x7f0200e6;
        public static final int moniter_pan_normal_s = 0x7f0200e7;
    }
    public static final class id {
        public static final int btn_bowl_model = 0x7f070133;
        public static final int btn_degree_180_model = 0x7f070132;
        public static final int btn_normal_model = 0x7f070134;
        public static final int gl_view = 0x7f070131;
    }
    public static final class layout {
        public static final int activity_monitor = 0x7f030027;
    }
    public static final class raw {
        public static final int earth = 0x7f050003;
        public static final int eyes = 0x7f050004;
        public static final int eyes1 = 0x7f050005;
        public static final int eyes2 = 0x7f050006;
        public static final int pano_bmp = 0x7f050007;
    }
    public static final class string {
        public static final int app_name = 0x7f080000;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
    }
}
