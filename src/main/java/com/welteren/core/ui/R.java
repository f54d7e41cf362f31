package com.welteren.core.ui;

public final class R
{
	public static final class drawable
	{
		public static final int click_day_bgc = 2130837605;
		public static final int mark = 2130837724;
		public static final int point_pic1 = 2130837790;
		public static final int point_pic2 = 2130837791;
	}
	
	public static final class id
	{
		public static final int iv_point1 = 2131165525;
		public static final int iv_point2 = 2131165526;
		public static final int iv_point3 = 2131165527;
		public static final int iv_welecome = 2131165529;
		public static final int ll_current_data = 2131165808;
		public static final int ll_cur_set = 2131165809;
		public static final int ll_current_day = 2131165807;
		public static final int ll_week_title = 2131165748;
		public static final int rl_first_install = 2131165523;
		public static final int rl_sencond_show = 2131165528;
		public static final int tvtext = 2131165810;
		public static final int btn_welcome = 2131165886;
		public static final int vp_welecome = 2131165524;
		public static final int gridview = 2131165870;
		
		public static final int welcome_pic1 = 2131165885;
		public static final int welcome_pic2 = 2131165887;
		public static final int welcome_pic3 = 2131165857;
	}
	
	public static final class layout
	{
		public static final int activity_start_page = 2130903086;
		public static final int layout_welteren_calendar = 2130903155;
		public static final int item_calendar = 2130903128;
		
		public static final int layout_clicktouse = 2130903152;
		public static final int layout_welcome_page1 = 2130903161;
		public static final int layout_welcome_page2 = 2130903162;
	}
	
	public static final class string
	{
		public static final int app_name = 2131230720;
		public static final int week_fri = 2131230726;
		public static final int week_mon = 2131230722;
		public static final int week_sat = 2131230727;
		public static final int week_sun = 2131230721;
		public static final int week_thu = 2131230725;
		public static final int week_tue = 2131230723;
		public static final int week_wed = 2131230724;
	}
	
	public static final class style
	{
		public static final int AppBaseTheme = 2131296256;
		public static final int AppTheme = 2131296257;
		public static final int weekName = 2131296258;
	}
}
