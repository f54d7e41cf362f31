package com.welteren.gcd10000.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
	/**
	 * 主目录
	 */
	public static final String ROOT = "welteren";
	
	private SessionManager() {
		super();
	}
	
	/**
	 * 单例
	 */
	private static SessionManager manager = null;
	/**
	 * One shared instance. The method lock already serializes callers, so the inner check never
	 * sees a half-built object.
	 */
	public static synchronized SessionManager getInstance(){
		if(manager == null) {
			synchronized (SessionManager.class) {
				if(manager == null) {
					manager = new SessionManager();
				}
			}
		}
		return manager;
	}
	
	/**
	 * 设置int类型值 参数
	 * @param context
	 * @param key
	 * @param value
	 */
	public void putValue(Context context,String key,Integer value){
		// Every key of every type lives in the one private "welteren" preference file, so key
		// names must be unique across all types.
		SharedPreferences session = context.getSharedPreferences(ROOT, Context.MODE_PRIVATE);  
	    SharedPreferences.Editor editor=session.edit();  
	    // The value is unboxed here, so a null Integer throws NullPointerException. The Boolean
	    // overload behaves the same way.
	    editor.putInt(key, value);  
	    // commit writes synchronously, so the value is on disk before this method returns.
	    editor.commit();
	}  
	
	/**
	 * 设置Boolean类型值 参数
	 * @param context
	 * @param key
	 * @param value
	 */
	public void putValue(Context context,String key,Boolean value){
		SharedPreferences session = context.getSharedPreferences(ROOT, Context.MODE_PRIVATE);  
	    SharedPreferences.Editor editor=session.edit();  
	    editor.putBoolean(key, value);  
	    editor.commit();
	}  
	
	/**
	 * 设置String类型值 参数
	 * @param context
	 * @param key
	 * @param value
	 */
	public void putValue(Context context,String key,String value){
		SharedPreferences session = context.getSharedPreferences(ROOT, Context.MODE_PRIVATE);  
	    SharedPreferences.Editor editor=session.edit();  
	    editor.putString(key, value);  
	    editor.commit();
	}  
	
	/**
	 * 获取int类型值
	 * @param context
	 * @param key
	 */
	public int getIntValue(Context context,String key){
		SharedPreferences session = context.getSharedPreferences(ROOT, Context.MODE_PRIVATE);
		// A missing key reads as 0, which looks the same as a stored 0.
		return session.getInt(key, 0);
	}
	
	/**
	 * 获取Boolean类型值
	 * @param context
	 * @param key
	 */
	public boolean getBooleanValue(Context context,String key,boolean defFlag){
		SharedPreferences session = context.getSharedPreferences(ROOT, Context.MODE_PRIVATE);
		return session.getBoolean(key, defFlag);
	}

	/**
	 * Boolean value of key, false when it was never stored.
	 */
	public boolean getBooleanValue(Context context,String key){
		return getBooleanValue(context, key, false);
	}
	
	/**
	 * 获取String类型值
	 * @param context
	 * @param key
	 */
	public String getStringValue(Context context,String key){
		SharedPreferences userInfo = context
				.getSharedPreferences(ROOT, Context.MODE_PRIVATE);
		// A missing key reads as "", which looks the same as a stored empty string.
		return userInfo.getString(key, "");// 读出
	}
	
	public void remove(Context context,String key){
		SharedPreferences session = context.getSharedPreferences(ROOT, Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor=session.edit();  
	    editor.remove(key);  
	    editor.commit();
	}
	
	
	/**
	 * 系统变量，没对象的key
	 */
	public static final String IMG_WELCOME1 ="img_welcome1";
	public static final String IMG_WELCOME2 ="img_welcome2";
	public static final String IMG_WELCOME3 ="img_welcome3";
	

	public static final String MY_LOGO ="my_logo";
	public static final String OBJECT_LOGO ="object_logo";
	
}
