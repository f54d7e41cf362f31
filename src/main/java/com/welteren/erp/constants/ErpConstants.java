/*
 * Holds the server endpoints, each built by adding an API path to one root, and mutable static
 * settings for the app key, credentials, device id, version and download pages.
 */
package com.welteren.erp.constants;

public class ErpConstants {
	/**
	 * Every endpoint below is a compile-time constant built on this root. Classes that use them
	 * copy the value in, so a changed root needs those classes recompiled.
	 */
	public static final String ERP_ROOT = "http://erp.vendor.example:8080/p6s";
	/**
	 * 运营平台连接路径
	 */
	public static final String CHECK_CODE = ERP_ROOT + "/api/mgr/terminal/vcode";
	/**
	 * Terminal endpoints cover codes, password change and recovery, login, register and message
	 * sending.
	 */
	public static final String QUERY_CODE = ERP_ROOT + "/api/mgr/terminal/code";
	public static final String MODIFY_PWD_CODE = ERP_ROOT
			+ "/api/mgr/terminal/rcode";
	public static final String FORGET_PWD_CODE = ERP_ROOT
			+ "/api/mgr/terminal/fcode";
	public static final String MODIFY_PASSWORD = ERP_ROOT
			+ "/api/mgr/terminal/modifyPwd";
	public static final String TERMINAL_LOGIN = ERP_ROOT
			+ "/api/mgr/terminal/loginVerify";
	public static final String TERMINAL_REGISTER = ERP_ROOT
			+ "/api/mgr/terminal/register";
	public static final String EMAIL_GET_PWD = ERP_ROOT
			+ "/api/mgr/terminal/sendmsg";
	/**
	 * Status updates have one endpoint for local devices and one for user devices.
	 */
	public static final String STATISTICS_STATUS_LOCAL = ERP_ROOT
			+ "/api/mgr/localDevice/modifyStatus";
	public static final String STATISTICS_STATUS_NET = ERP_ROOT
			+ "/api/mgr/userDevice/modifyStatus";
	public static final String ADD_NEW_DEVICE = ERP_ROOT
			+ "/api/mgr/userDevice/addNewDevice";
	public static final String ADD_DEVICE = ERP_ROOT
			+ "/api/mgr/userDevice/addDevice";
	public static final String REMOVE_DEVICE = ERP_ROOT
			+ "/api/mgr/userDevice/remove";
	public static final String MODIFY_DEVICE = ERP_ROOT
			+ "/api/mgr/userDevice/modify";
	/**
	 * User-device endpoints cover add, remove, modify and lookup by account.
	 */
	public static final String FIND_DEVICE_BY_ACCOUNT = ERP_ROOT
			+ "/api/mgr/userDevice/findByAccount";
	public static final String ADD_LOCAL_DEVICE = ERP_ROOT
			+ "/api/mgr/localDevice/addDevice";
	public static final String FIND_DEMO_CENTER = ERP_ROOT
			+ "/api/mgr/demo/findDemo";
	public static final String MODIFY_DEMO_CENTER = ERP_ROOT
			+ "/api/mgr/demo/modifyDemo";
	/**
	 * Group endpoints cover find, add, modify and remove.
	 */
	public static final String FIND_GROUP = ERP_ROOT + "/api/mgr/group/findGroup";
	public static final String ADD_GROUP = ERP_ROOT + "/api/mgr/group/addGroup";
	public static final String MODIFY_GROUP = ERP_ROOT + "/api/mgr/group/modifyGroup";
	public static final String REMOVE_GROUP = ERP_ROOT + "/api/mgr/group/removeGroup";
	/**
	 * Enterprise endpoints return info and version and verify a key.
	 */
	public static final String ENTERPRISE_INFO = ERP_ROOT
			+ "/api/mgr/enterprise/info";
	public static final String ENTERPRISE_VERSION_NO = ERP_ROOT
			+ "/api/mgr/enterprise/version";
	public static final String ENTERPRISE_VERIFYKEY = ERP_ROOT
			+ "/api/mgr/enterprise/verifyKey";
	/**
	 * 初始化上传软件版本信息
	 */
	public static String WELTEREN_APPKEY;
	/** Base URL (scheme, host, port) that replaces the hosts of every request; null keeps them. */
	public static String WELTEREN_ERP_BASE;
	public static String WELTEREN_USERNAME = "YOUR_USERNAME";
	public static String WELTEREN_PASSWORD = "YOUR_PASSWORD";
	/**
	 * This is computed once when the class loads. Math.random() gives a value in [0, 1), so the
	 * suffix runs from 0 to 9999; for example, 0.12345 × 10000 = 1234.5, which the cast cuts to
	 * "android1234".
	 */
	public static String WELTEREN_MID = "android"
			+ (int) (Math.random() * 10000);
	public static String WELTEREN_VERSION_NO = "V1.0.1";
	/**
	 * The download pages are not built from ERP_ROOT, so changing the root does not move them.
	 */
	public static String DOWNLOAD_VERSION_P6S = "http://www.vendor.example:8088/p6s/appstore/p6s/download.html";
	public static String DOWNLOAD_VERSION_C365 = "http://www.vendor.example:8088/p6s/appstore/c365/download.html";
	public static String DOWNLOAD_VERSION_ANSHICLOUD = "http://www.vendor.example:8088/p6s/appstore/anshicloud/download.html";
}
