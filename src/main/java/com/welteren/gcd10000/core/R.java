package com.welteren.gcd10000.core;

public final class R {

    public static final class anim {
        public static final int push_left_in = 2130968586;
    }

    public static final class drawable {
        public static final int bg_pan_bowl = 2130837538;
        public static final int bg_pan_normal = 2130837539;
        public static final int ic_launcher = 2130837678;
        public static final int moniter_pan_bowl = 2130837732;
        public static final int moniter_pan_bowl_s = 2130837733;
        public static final int moniter_pan_normal = 2130837734;
        public static final int moniter_pan_normal_s = 2130837735;
    }

    public static final class id {
        public static final int btn_bowl_model = 2131165491;
        public static final int btn_degree_180_model = 2131165490;
        public static final int btn_normal_model = 2131165492;
        public static final int gl_view = 2131165489;
    }

    public static final class layout {
        public static final int activity_monitor = 2130903079;
    }

    public static final class raw {
        public static final int earth = 2131034115;
        public static final int eyes = 2131034116;
        public static final int eyes1 = 2131034117;
        public static final int eyes2 = 2131034118;
        public static final int pano_bmp = 2131034119;
    }

    public static final class string {
        public static final int app_name = 2131230720;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }
}
