/*
 * Holds app-wide constant values, grouped into nested static classes by topic, such as device
 * types, device states, timeouts, screen splits and server result codes. The two top-level
 * booleans are mutable flags rather than constants. Int values are distinct only within their own
 * group, so a number means something only together with its group, for example 1 is both
 * DeviceState.ONLINE and LoginType.PHONE.
 */
package com.welteren.gcd10000.global;

/**
 * 全局常量值
 */
public class Constants {

	/* 开发模式 */
	public static boolean isDebug = true;

	/**
	 * Not final, so any code can change it at runtime and every reader then sees the new value.
	 */
	public static boolean isDialog4G = true;

	public static final String ISALARM = "isAlarm";
	// 判断是否本地设备
	public static final String ISLOCAL = "isLocal";
	/** The Constant USER_ID. */
	public static final String USER_ID = "USER_ID";
	// 徽标数
	public static final String BADGE_COUNT = "badgeCount";

	/**
	 * 设备类型大小写不匹配会有影响
	 */
	public static class DeviceType {
		/* 设备类型 */
		// NVR
		public static final String NVR = "NVR";
		// DVR
		public static final String DVR = "DVR";
		// Y100
		public static final String Y100 = "Y100";
		// IPC
		public static final String IPC = "IPC";
		// HVR
		public static final String HVR = "HVR";
		// IPD
		public static final String IPD = "IPD";
		// K100
		public static final String K100 = "K100";
		// F180
		public static final String F180 = "F180";
		// F360
		public static final String F360 = "F360";
		// F720
		public static final String F720 ="F720";
	}

	/** 设备wifi名称前缀 */
	public static class DeviceWifi {
		// ZWAP设备wifi
		public static final String ZWAP_ = "ZWAP_";
		// ECAP设备wifi
		public static final String ECAP_ = "ECAP_";
	}

	/** 设备状态常量 */
	public static class DeviceState {
		// 读取中
		public static final int ONLINING = 0;
		// 在线
		public static final int ONLINE = 1;
		// 不在线
		public static final int OFFLINE = 2;
	}

	/** 时间，秒为单位 */
	public static class TimeOut {
		// 1
		public static final int ONE = 1;
		// 3
		public static final int THREE = 3;
		// 5
		public static final int FIVE = 5;
		// 8
		public static final int EIGHT = 8;
		// 10
		public static final int TEN = 10;
		// 15
		public static final int FIFTEEN = 15;
		// 20
		public static final int TWENTY = 20;
		// 60
		public static final int SIXTY = 60;

	}

	/** 屏幕分割方式 */
	public static class ScreenType {
		// 单屏(全屏)
		public static final int SINGE = 1;
		// 四分屏
		public static final int FOUR = 4;
		// 九分屏
		public static final int NINE = 9;
	}

	/** 通道类型 */
	public static class ChannelType {
		// 单个
		public static final String SINGLE = "P";
		// 单个3D
		public static final String SINGLE_3D = "Q";
		// 多个
		public static final String MORE = "N";
		// 16路DVR
		public static final String MORE_DVR = "D";
	}

	/** 报警类型 */
	public static class AlarmType {
		// 移动侦测
		public static final String DETECTION_TYPE = "1";
		// 红外侦测
		public static final String INFRARED_TYPE = "2";
	}

	/** 统计参数 */
	public static class Statistics {
		// 显示网络时间
		public static final String STATUS_NET_TIME = "statusNetTime";
		// 显示本地使用的时间
		public static final String STATUS_LOCAL_TIME = "statusLocalTime";
	}

	/** 设备时间 */
	public static class DeviceTime {
		// 时间1970-01-01
		public static final String TIME_ONE = "1970-01-01";
		// 时间2016-01-01
		public static final String TIME_TWO = "2016-01-01";
	}

	/** 登录类型 */
	public static class LoginType {
		// PHONE
		public static final int PHONE = 1;
		// EMAIL
		public static final int EMAIL = 2;
	}

	/**
	 * Mixes an int code with yes/no strings; RESULT_OK here is 1, which differs from Android's
	 * Activity.RESULT_OK, so the two cannot stand in for each other.
	 */
	public static class Result {
		public static final int RESULT_OK = 1;
		public static final String YES = "yes";
		public static final String NO = "no";
	}
	
	/**
	 * Result codes are held as strings, so a received value must be compared with equals against,
	 * for example, "-1" as text, not as a number.
	 */
	public static class ErpData{
		public static final String SUCCESS ="1";//成功
		public static final String FAILURE ="0";//失败
		public static final String DATA_EXP ="-1";//数据异常
		public static final String SERVER_EXP ="-2";//服务器异常
	}
	
	/**
	 * Three password states numbered 0 to 2, with LOAD as 0.
	 */
	public static class DevicePwd {
		public static final int LOAD = 0;
		public static final int FALSE = 1;
		public static final int TURE = 2;
	}
	
	/**
	 * Zero-based channel positions: FIRST is 0, so channel n uses the value n minus 1, up to NINTH
	 * at 8.
	 */
	public static class Channel {
		public static final int FIRST = 0;
		public static final int SECOUND = 1;
		public static final int THIRD = 2;
		public static final int FOURTH = 3;
		public static final int FRITH = 4;
		public static final int SEXTH = 5;
		public static final int SEVENTH = 6;
		public static final int EIGHTH= 7;
		public static final int NINTH = 8;
	}

}
