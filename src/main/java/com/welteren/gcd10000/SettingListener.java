/*
 * Turns replies from remote devices into broadcast Intents that only receivers inside this app's
 * package get, one action string per kind of reply; most replies come as JSON text, a few as
 * status codes or snapshot bytes. Each handler parses the reply, picks the fields it knows, often
 * renames them, and puts them as extras, usually beside the device id, then sends through
 * MyApplication.app. Some handlers first build value objects, a Calendar or a HashMap from the
 * reply, and those that forward a reply unchanged share sendReply. Malformed JSON or a missing
 * required key raises JSONException, which is caught and logged, so that reply produces no
 * broadcast. A single shared instance comes from getInstance.
 */
package com.welteren.gcd10000;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welteren.core.utils.FieldUtils;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.entity.EmailVO;
import com.welteren.gcd10000.entity.ImageQualityVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.utils.DateConvertUtils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each ISettingListener callback ends in at most one broadcast. Receivers tell replies apart by
 * the action string, and by the "DID" extra where a handler adds it. Fields copied from JSON
 * travel as String extras; the exceptions are the int status, the Calendar, the HashMap and the
 * value-object extras.
 */
public class SettingListener implements ISettingListener{

	/**
	 * Log tag shared by all handlers, so their parse errors and stream results can be filtered
	 * together in logcat.
	 */
	static final String		TAG = "SettingListener";
	/**
	 * Holds the object built by getInstance; it stays null until the first call and is then
	 * returned on every later call.
	 */
	private static SettingListener manager = null;
	/** Context given by the subclass ReceiveSettingListener. */
	protected static Context mcontext;
	/**
	 * Protected, so code outside this package that is not a subclass cannot construct one and goes
	 * through getInstance.
	 */
	protected SettingListener(){
		
	}
	/**
	 * Builds the object on the first call and returns that same object afterwards. The method is
	 * static synchronized, so the class lock keeps two simultaneous first calls from each creating
	 * one. The object it creates is a plain SettingListener, not a subclass.
	 */
	public static synchronized SettingListener getInstance(){
		if (manager == null) {
			synchronized (DevicesManage.class) {
				manager = new SettingListener();
			}
		}
		return manager;
	}
	
	/**
	 * 服务器鉴权结果返回
	 * @param in_strDID 设备DID号
	 * @param in_strResult 字符串返回的JSON数据   保存的是鉴权结果
	 */
	public void retAuth(String in_strDID, String in_strResult){
		try {
			JSONObject jsonObject = new JSONObject(in_strResult);
			// The reply's "auth" value becomes the "result" extra, the name most other handlers
			// also use for the outcome; a reply without "auth" throws here and nothing is sent.
			String  strAuthResult = jsonObject.getString("auth");
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_AUTH");
			// setPackage restricts delivery to receivers registered by this app, so the device id
			// and outcome go to no other package.
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("DID", in_strDID);
			intent.putExtra("result", strAuthResult);
			// Sending on the application object means no Activity has to be alive when the reply
			// arrives.
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 通知修改设备admin密码的结果
	 * @param in_strDID
	 * @param in_strResult
	 */
	public void retModifyPwd(String in_strDID, String in_strResult){
		try {
			JSONObject jsonObject = new JSONObject(in_strResult);
			// Same shape as retAuth, except that the device's answer already sits under "result"
			// and keeps that name as the extra.
			String  strAuthResult = jsonObject.getString("result");
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_MODIFY_PWD");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("DID", in_strDID);
			intent.putExtra("result", strAuthResult);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取设备的常规信息
	 * @param in_strDID	传入的dev_uid
	 * @param in_strResult 传入的字符串返回的JSON数据
	 * { 
	 *	 model:model,
	 *	 verdor:verdor,
	 *	 serial_no:serial_no,
	 *	 channel:maxchannel,
	 *	 version:version,
	 *	 limit:maxuser, 
	 *	 dev_type:dev_type 
	 * }
	 */
	public void retDeviceInfo(String in_strDID, String in_strResult){
		try {
			JSONObject jsonObject = new JSONObject(in_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_DEVICEINFO");
			intent.setPackage(MyApplication.app.getPackageName());
			// Walks the keys actually present instead of reading fixed ones, so a reply that
			// lacks, say, "serial_no" still broadcasts the remaining fields; keys outside the
			// seven listed are dropped. getString turns numbers into text, so "channel":4 arrives
			// as the extra "4".
			Iterator<String> it = jsonObject.keys();
            while(it.hasNext()){
                String key = it.next();
                if("model".equals(key)){
                	intent.putExtra("model", jsonObject.getString("model"));
                }else if("verdor".equals(key)){
                	intent.putExtra("verdor", jsonObject.getString("verdor"));
                }else if("serial_no".equals(key)){
                	intent.putExtra("serial_no", jsonObject.getString("serial_no"));
                }else if("channel".equals(key)){
                	intent.putExtra("channel", jsonObject.getString("channel"));
                }else if("version".equals(key)){
                	intent.putExtra("version", jsonObject.getString("version"));
                }else if("limit".equals(key)){
                	intent.putExtra("limit", jsonObject.getString("limit"));
                }else if("dev_type".equals(key)){
                	intent.putExtra("dev_type", jsonObject.getString("dev_type"));
                }
            }
			// DID is added after the loop, whatever keys the reply had, so every device-info
			// broadcast names its device.
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取客户端兼容设备能力集的结果
	 * @param in_strDID		传入的dev_uid
	 * @param in_strResult 传入的字符串返回的JSON数据
	 * {
	 * sd:false,
	 * hdd:false,
	 * wifi:true,
	 * other:true,
	 * audio:true,
	 * two_way_audio:true,
	 * ptz:true,
	 * alarmin:1,
	 * alarmout:1 
	 * }
	 */
	public void retDeviceCap(String in_strDID, String in_strResult){
		try {
			JSONObject jsonObject = new JSONObject(in_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_DEVICECAP");
			intent.setPackage(MyApplication.app.getPackageName());
			// Only the known keys are copied, and values arrive as text: sd:false is sent as
			// "false" and alarmin:1 as "1". Absent keys give no extra.
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				if ("sd".equals(key)) {
					intent.putExtra("sd", jsonObject.getString("sd"));
				} else if ("hdd".equals(key)) {
					intent.putExtra("hdd", jsonObject.getString("hdd"));
				} else if ("wifi".equals(key)) {
					intent.putExtra("wifi", jsonObject.getString("wifi"));
				} else if ("other".equals(key)) {
					intent.putExtra("other", jsonObject.getString("other"));
				} else if ("audio".equals(key)) {
					intent.putExtra("audio", jsonObject.getString("audio"));
				} else if ("two_way_audio".equals(key)) {
					intent.putExtra("two_way_audio",
							jsonObject.getString("two_way_audio"));
				} else if ("ptz".equals(key)) {
					intent.putExtra("ptz", jsonObject.getString("ptz"));
				} else if ("alarmin".equals(key)) {
					intent.putExtra("alarmin", jsonObject.getString("alarmin"));
				} else if ("alarmout".equals(key)) {
					intent.putExtra("alarmout", jsonObject.getString("alarmout"));
				} else if ("push".equals(key) || "support_mask_for_realstream".equals(key)) {
					intent.putExtra(key, jsonObject.getString(key));
				}
			}
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 打开视频通知
	 * @param in_strDID	传入的dev_uid
	 * @param in_strResult 传入的字符串返回的JSON数据
	 * {
	 * 	result:“ok”,
	 * 	session:sessionid,
	 * 	channel:c 
	 *  }
	 */
	public void retOpenStream(String in_strDID, String in_strResult){
		try {
			JSONObject jsonObject = new JSONObject(in_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_OPENSTREAM");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("DID", in_strDID);
			// DID goes in before the key loop; none of the keys handled below is named DID, so the
			// reply cannot replace it.
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				if ("channel".equals(key)) {
					intent.putExtra("channel", jsonObject.getString("channel"));
				}
				// Both "result" and "open stream" fill the same "result" extra; if a reply carried
				// both, the one reached later in key order overwrites the other.
				if ("result".equals(key)) {
					intent.putExtra("result", jsonObject.getString("result"));
					Log.e(TAG, "mothed:retOpenStream,result:"
							+ jsonObject.getString("result"));
				}
				if ("open stream".equals(key)) {
					intent.putExtra("result",
							jsonObject.getString("open stream"));
					Log.e(TAG, "mothed:retOpenStream,result:"
							+ jsonObject.getString("open stream"));
				}
			}
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 关闭视频通知
	 * @param in_strDID	传入的dev_uid
	 * @param in_strResult 传入的字符串返回的JSON数据
	 * { 
	 * 	result:”ok”,
	 * 	channel:c 
	 * }
	 */
	public void retCloseStream(String in_strDID, String in_strResult){
		try {
			JSONObject jsonObject = new JSONObject(in_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_CLOSESTREAM");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("DID", in_strDID);
			// Same pattern as retOpenStream, with "close stream" as the alternative name for the
			// outcome; channel is copied only when the reply has it.
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				if ("channel".equals(key)) {
					intent.putExtra("channel", jsonObject.getString("channel"));
				}
				if ("close stream".equals(key)) {
					intent.putExtra("result",
							jsonObject.getString("close stream"));
					Log.e(TAG, "mothed:retCloseStream,result:"
							+ jsonObject.getString("close stream"));
				}
				if ("result".equals(key)) {
					intent.putExtra("result", jsonObject.getString("result"));
					Log.e(TAG, "mothed:retCloseStream,result:"
							+ jsonObject.getString("result"));
				}
			}
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 打开音频通知
	 * @param in_strDID	传入的dev_uid
	 * @param in_strResult 传入的字符串返回的JSON数据
	 * {
	 * result:”ok”,  
	 * channel:c 
	 * }
	 */
	public void retAudioStart(String in_strDID, String in_strResult){
		try {
			JSONObject jsonObject = new JSONObject(in_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_AUDIOSTART");
			intent.setPackage(MyApplication.app.getPackageName());
			// Same key handling as the stream handlers, with "open audio" as the alternative
			// outcome key. This intent carries no DID extra, only channel and result.
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				if ("channel".equals(key)) {
					intent.putExtra("channel", jsonObject.getString("channel"));
				}
				if ("open audio".equals(key)) {
					intent.putExtra("result",
							jsonObject.getString("open audio"));
					Log.e(TAG, "mothed:retAudioStart,result:"
							+ jsonObject.getString("open audio"));
				}
				if ("result".equals(key)) {
					intent.putExtra("result", jsonObject.getString("result"));
					Log.e(TAG, "mothed:retAudioStart,result:"
							+ jsonObject.getString("result"));
				}
			}
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭音频通知
	 * @param in_strDID	传入的dev_uid
	 * @param in_strResult 传入的字符串返回的JSON数据
	 *{
	 *	result:”ok”,  
	 *	channel:c
	 * }
	 */
	public void retAudioStop(String in_strDID, String in_strResult){

		try {
			JSONObject jsonObject = new JSONObject(in_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_AUDIOSTOP");
			intent.setPackage(MyApplication.app.getPackageName());
			// Mirrors retAudioStart with "close audio" as the alternative outcome key, and again
			// puts no DID extra.
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				if ("channel".equals(key)) {
					intent.putExtra("channel", jsonObject.getString("channel"));
				}
				if ("close audio".equals(key)) {
					intent.putExtra("result",
							jsonObject.getString("close audio"));
					Log.e(TAG, "mothed:retAudioStop,result:"
							+ jsonObject.getString("close audio"));
				}
				if ("result".equals(key)) {
					intent.putExtra("result", jsonObject.getString("result"));
					Log.e(TAG, "mothed:retAudioStop,result:"
							+ jsonObject.getString("result"));
				}
			}
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取Dev的时间
	 */
	public void retGetDeviceTime(String in_strDID, String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
			intent.setPackage(MyApplication.app.getPackageName());
			// result is required; without it the catch below logs the error and not even a failure
			// broadcast is sent.
			String result = jsonObject.getString("result");
	        intent.putExtra("deviceId", in_strDID);
	        // c stays null unless result is "ok", so a failed reply still broadcasts, with "time"
	        // holding null and "result" holding the device's text.
	        Calendar c = null;
	        if ("ok".equals(result)) {
	        	c = Calendar.getInstance();
	        	String year = jsonObject.getString("year");
	        	String month = jsonObject.getString("month");
	        	String day = jsonObject.getString("day");
	        	String hour = jsonObject.getString("hour");
	        	String minute = jsonObject.getString("minute");
	        	String second = jsonObject.getString("second");
	        	// tz_offset is taken as seconds and multiplied by 1000 below, because TimeZone raw
	        	// offsets are in milliseconds.
	        	String tz_offset = jsonObject.getString("tz_offset");
	        	//绝对月份，应该-1。否则就会显示当前月的下个月
	        	c.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));
	        	TimeZone timeZone = c.getTimeZone();
	        	// Example: tz_offset "28800" gives 28,800,000 ms, that is eight hours ahead of
	        	// UTC; a negative value such as "-18000" gives five hours behind.
	        	timeZone.setRawOffset(Integer.parseInt(tz_offset) * 1000);
	        	c.setTimeZone(timeZone);
			}
	        intent.putExtra("result", result);
	        // Calendar implements Serializable, so it travels as a Serializable extra and
	        // receivers read it back with getSerializableExtra("time").
	        intent.putExtra("time", c);
	        // The device id is put twice, under "deviceId" and "DID", so receivers that look for
	        // either name find it.
	        intent.putExtra("DID", in_strDID);
	        MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	public void retSetDeviceTime(String in_strDID, String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
			intent.setPackage(MyApplication.app.getPackageName());
			// Only result is read; any other fields in the reply are dropped from the broadcast.
			String result = jsonObject.getString("result");
        
	        intent.putExtra("result", result);
	        intent.putExtra("DID", in_strDID);
	        MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	public void retGetDeviceQuality(String in_strDID, String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
			intent.setPackage(MyApplication.app.getPackageName());
			// result must exist before anything else; a reply lacking it sends nothing, not even a
			// failure notice.
			String result = jsonObject.getString("result");
        
	        intent.putExtra("result", result);
	        intent.putExtra("DID", in_strDID);
			if ("ok".equals(result)) {
				// Only an "ok" reply is converted into ImageQualityVO, using the whole reply
				// including result. A failed reply carries just result and DID.
				ImageQualityVO imageQualityVO = (ImageQualityVO) FieldUtils.convertBeanByJson(ImageQualityVO.class, jsonObject.toString());
				intent.putExtra("imageQuality", imageQualityVO);
				// The screens read the video quality itself under "quality".
				JSONObject video = jsonObject.optJSONObject("video");
				if (video != null) {
					// optString returns an empty string when "video" has no "quality", so the
					// extra is then "" rather than absent; a reply without a "video" object gets
					// no "quality" extra at all.
					intent.putExtra("quality", video.optString("quality"));
				}
			}
	        MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	
	public void retSetDeviceQuality(String in_strDID, String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
	        intent.putExtra("result", result);
	        intent.putExtra("DID", in_strDID);
	        // channel is optional here: the loop copies it only when present, unlike result, whose
	        // absence aborts the whole broadcast.
	        Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				if ("channel".equals(key)) {
					intent.putExtra("channel", jsonObject.getString("channel"));
				}
			}
	        MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 从服务器获得到的设备实时状态
	 * @param DID	设备DID号
	 * @param status	获取到的设备状态
	 */
	public void vRetGetDeviceStatus(String DID, int status){
		int tmp_intStatus = 0;
    	// Device status codes are remapped before the broadcast: 0 becomes 1, -5000 becomes 2, and
    	// any other value passes through unchanged, for example -3 stays -3.
    	switch (status) {
		case 0:
			tmp_intStatus = 1;
			break;
		case -5000:
			tmp_intStatus = 2;
			break;
		default:
			tmp_intStatus = status;
			break;
		}
    	Intent friends=new Intent();
		// This action is GET_DEVICES_STATE; getDeviceStatus reports with the same mapping under
		// GET_DEVICES_STATE_NOW, so a receiver must register for the one it handles.
		friends.setAction("com.welteren.gcd10000.GET_DEVICES_STATE");
		friends.setPackage(MyApplication.app.getPackageName());
		// status is an int extra, read with getIntExtra, unlike the String extras of the JSON
		// handlers.
		friends.putExtra("status", tmp_intStatus);
		friends.putExtra("DID", DID);
		MyApplication.app.sendBroadcast(friends);
    }
	
	/**
	 * 返回PTZ能力
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retPTZCap(String in_strDID, String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PTZ_CAP");
			intent.setPackage(MyApplication.app.getPackageName());
			// All six keys are required; one missing key throws and suppresses the whole
			// broadcast, including the result.
			String result = jsonObject.getString("result");
			String ptz_support = jsonObject.getString("ptz_support");
			String home_support = jsonObject.getString("home_support");
			String max_preset_cnt = jsonObject.getString("max_preset_cnt");
			String max_track_cnt = jsonObject.getString("max_track_cnt");
			String max_cruise_cnt = jsonObject.getString("max_cruise_cnt");
			// The extras are renamed to camelCase, such as ptz_support to ptzSupport and
			// max_preset_cnt to maxPresetCnt, and no DID extra is added.
			intent.putExtra("result", result);
			intent.putExtra("ptzSupport", ptz_support);
			intent.putExtra("homeSupport", home_support);
			intent.putExtra("maxPresetCnt", max_preset_cnt);
			intent.putExtra("maxTrackCnt", max_track_cnt);
			intent.putExtra("maxCruiseCnt", max_cruise_cnt);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * PTZ方向控制的返回
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retPTZNormal(String in_strDID, String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
	        // channel is optional and copied only when present; result is required.
	        Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				if ("channel".equals(key)) {
					intent.putExtra("channel", jsonObject.getString("channel"));
				}
			}
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 预置点功能的返回
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retPTZPreset(String in_strDID, String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PTZ_PRESET");
			intent.setPackage(MyApplication.app.getPackageName());
			// Only result is forwarded; preset, track and cruise replies share this shape and
			// differ only in their action string.
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 轨迹巡航的返回
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retPTZTrack(String in_strDID, String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PTZ_TRACK");
			intent.setPackage(MyApplication.app.getPackageName());
			// As with presets, only result is sent, under RET_PTZ_TRACK.
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 巡航的返回
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retPTZCruise(String in_strDID, String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PTZ_CRUISE");
			intent.setPackage(MyApplication.app.getPackageName());
			// As with presets and tracks, only result is sent, under RET_PTZ_CRUISE.
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 获取该月份录像文件存存在的日期
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retGetRecordInfoByMonth(String in_strDID,String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			// query_result is forwarded as text under "queryResult" and is not split into days
			// here; both it and result are required.
			String query_result = jsonObject.getString("query_result");
			intent.putExtra("queryResult", query_result);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 获取录象文件列表
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retGetRecordinfoByDay(String in_strDID,String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
			intent.setPackage(MyApplication.app.getPackageName());
			// count is read as text and must be present even when no records exist.
			String count = jsonObject.getString("count");
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			intent.putExtra("count", count);
			
			ArrayList<RecordListVO> recordList = new ArrayList<RecordListVO>();
			// The list is parsed only when count is non-empty and above zero, so "0" gives an
			// empty list and record_list may then be absent from the reply.
			if (!Tools.isEmpty(count) && Integer.parseInt(count) > 0) {
				JSONArray jsonArray = jsonObject.getJSONArray("record_list");
				// The loop follows the array's length, not count: count "2" with three entries in
				// record_list yields three items.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject T = jsonArray.getJSONObject(i);
					// Each entry's JSON text is handed to FieldUtils.convertBeanByJson, which
					// builds one RecordListVO per entry in array order.
					RecordListVO mailInfoModel = (RecordListVO) FieldUtils.convertBeanByJson(RecordListVO.class, T.toString());
					recordList.add(mailInfoModel);
				}
			}
			// The list is put even when empty, so receivers get an empty list rather than a
			// missing extra.
			intent.putExtra("recordList", recordList);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 开始数据重放的返回
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retPlaybackStart(String in_strDID,String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_START");
			intent.setPackage(MyApplication.app.getPackageName());
			// Playback start replies forward result only, with no DID, under their own action.
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 设置回放速度的返回
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retPlaybackSpeed(String in_strDID,String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
			intent.setPackage(MyApplication.app.getPackageName());
			// Playback speed replies likewise forward just result.
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 管理音视频的返回
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retPlaybackManageChannel(String in_strDID,String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL");
			intent.setPackage(MyApplication.app.getPackageName());
			// Replies for playback channel management forward just result.
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 对播放的录像文件做拖动操作
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retPlaybackSeek(String in_strDID,String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
			intent.setPackage(MyApplication.app.getPackageName());
			// Seek replies forward just result; the seek position is not echoed.
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 关闭回放功能的结果返回
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retPlaybackClose(String in_strDID,String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
			intent.setPackage(MyApplication.app.getPackageName());
			// Playback close replies forward just result.
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 进行快照功能的返回
	 * @param in_strDID
	 * @param tmp_strResult
	 */
	public void retSnapshot(String in_strDID,String tmp_strResult){
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_SNAPSHOT");
			intent.setPackage(MyApplication.app.getPackageName());
			// This String reply shares RET_SNAPSHOT with the byte[] overload further down, whose
			// result extra is "0" or "-1".
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
    }
	
	/**
	 * 对已开始的重放进行暂停或取消暂停的操作
	 */
	public void retPlaybackPause(final String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_PAUSE");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			// Unlike the other playback handlers, this one adds DID, so receivers can tell which
			// device paused or resumed.
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	/**
	 * 
	 * 获取某通道某码流的录像计划
	 * @param in_strDID 设备的DID
	 * @param tmp_strResult 服务器返回的JSON数据
	 * {
            "result":"ok",
            "channel":1,
            "streamtype":2,
            "schedule":[
                {"time":"0-5","day":0},
                {"time":"0-1","day":1}
                ]
            }
	 */
	@SuppressLint("UseSparseArrays")
	public void retGetRecordSchedule(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			if ("ok".equals(result)) {
				String channel = jsonObject.getString("channel");
				String streamtype = jsonObject.getString("streamtype");
				
				intent.putExtra("channel", channel);
				intent.putExtra("streamtype", streamtype);
				// The schedule array is required on an "ok" reply; its absence throws and nothing
				// is sent.
				JSONArray jsonArray = jsonObject.getJSONArray("schedule");
				
				// Days become Integer keys mapping to their time strings; the example reply yields
				// {0="0-5", 1="0-1"}. A repeated day keeps its last entry, and HashMap is
				// Serializable, so the map travels as a Serializable extra.
				HashMap<Integer,String> map = new HashMap<Integer, String>();
				for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject o = jsonArray.getJSONObject(i);
                    String time = o.getString("time");
                    String day = o.getString("day");
                    // getString gives day as text whether the device sent 0 or "0", so parseInt
                    // works on either form.
                    map.put(Integer.parseInt(day), time);
                }
				intent.putExtra("schedule", map);
				// Plan switch and format are optional; screens read them as "switch" and "streamformat".
				if (jsonObject.has("switch")) {
					intent.putExtra("switch", jsonObject.getString("switch"));
				}
				if (jsonObject.has("streamformat")) {
					intent.putExtra("streamformat", jsonObject.getString("streamformat"));
				}
				// Both branches broadcast; a reply that is not "ok" carries only result and DID.
				MyApplication.app.sendBroadcast(intent);
			}else{
				MyApplication.app.sendBroadcast(intent);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * 
	 * 设置某通道某码流的录像计划
	 * @param in_strDID 设备的DID
	 * @param tmp_strResult 服务器返回的JSON数据
	 * {
            "result":"ok",
            "channel":1
            }
	 */
	public void retSetRecordSchedule(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			// channel is required even on a failed reply; without it nothing is broadcast.
			String channel = jsonObject.getString("channel");
			intent.putExtra("channel", channel);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * 
	 * 获取IRCUT设置
	 * @param in_strDID 设备的DID
	 * @param tmp_strResult 服务器返回的JSON数据
	 * {
	        "result":"ok",
	        "channel":c,
	        "mode":m,
	        "start_hour":sh,
	        "start_min":sm,
	        "start_sec":ss,
	        "stop_hour":eh,
	        "stop_min":em,
	        "stop_sec":es,
	    }
	 */
	public void retGetIRcutSetting(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_IRCUT_SETTING");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			// Only an "ok" reply is expanded; otherwise result and DID are sent as they are.
			if ("ok".equals(result)) {
				String channel = jsonObject.getString("channel");
				intent.putExtra("channel", channel);
				String mode = jsonObject.getString("mode");
				intent.putExtra("mode", mode);
				String start_hour = jsonObject.getString("start_hour");
				String start_min = jsonObject.getString("start_min");
				String start_sec = jsonObject.getString("start_sec");
				String stop_hour = jsonObject.getString("stop_hour");
				String stop_min = jsonObject.getString("stop_min");
				String stop_sec = jsonObject.getString("stop_sec");
		    	/**
		    	 * 开始时间   格式 H:m
		    	 */
		    	String startTime;
		    	/**
		    	 * 结束时间   格式 H:m
		    	 */
		    	String endTime;
		    	
				// The date fields are set to zero; only the time of day matters, because the "H:m"
				// pattern prints hour and minute alone. Seconds are set but do not appear, so
				// start_hour "22", start_min "30", start_sec "15" gives "22:30".
				Calendar calendar = Calendar.getInstance();
				calendar.set(0, 0, 0, Integer.parseInt(start_hour), Integer.parseInt(start_min), Integer.parseInt(start_sec));
				Date start = calendar.getTime();
				startTime = DateConvertUtils.convertDate(start, "H:m");
				// The same calendar is reused; this call overwrites all six fields, so nothing of
				// the start time carries into the end time.
				calendar.set(0, 0, 0, Integer.parseInt(stop_hour), Integer.parseInt(stop_min), Integer.parseInt(stop_sec));
				Date end = calendar.getTime();
				endTime = DateConvertUtils.convertDate(end, "H:m");
				
				// Only the formatted strings travel; the raw hour, minute and second values are
				// not put as extras.
				intent.putExtra("startTime", startTime);
				intent.putExtra("endTime", endTime);
				
				
				intent.putExtra("DID", in_strDID);
				MyApplication.app.sendBroadcast(intent);
			}else{
				MyApplication.app.sendBroadcast(intent);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * 
	 * 设置IRCUT设置
	 * @param in_strDID 设备的DID
	 * @param tmp_strResult 服务器返回的JSON数据
	 * {
            "result":"ok",
            "channel":c,
        }
	 */
	public void retSetIRcutSetting(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_SET_IRCUT_SETTING");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			// channel is required even when result reports a failure.
			String channel = jsonObject.getString("channel");
			intent.putExtra("channel", channel);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * 获取SD卡的信息
	 */
	public void retGetSDcardInfo(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			if ("ok".equals(result)) {
				// On "ok" all five card fields are required; one missing key drops the whole
				// broadcast, including the result. The values stay text, so total and available
				// arrive as strings.
				String sdcard_token = jsonObject.getString("sdcard_token");
				String sdcard_name = jsonObject.getString("sdcard_name");
				String total = jsonObject.getString("total");
				String available = jsonObject.getString("available");
				String status = jsonObject.getString("status");
				intent.putExtra("sdcard_token", sdcard_token);
				intent.putExtra("sdcard_name", sdcard_name);
				intent.putExtra("total", total);
				intent.putExtra("available", available);
				intent.putExtra("status", status);
				
				intent.putExtra("DID", in_strDID);
				MyApplication.app.sendBroadcast(intent);
			}else{
				// A reply that is not "ok" sends only result and DID.
				MyApplication.app.sendBroadcast(intent);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * 格式化SD卡的返回信息
	 */
	public void retFormatSDcard(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_FORMAT_SDCARD");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * 获得SD卡的格式化进程
	 */
	public void retGetSDcardFormattingProcess(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			// process is required in every reply, including failures, and is forwarded as text.
			String process = jsonObject.getString("process");
			intent.putExtra("process", process);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * 过多的客户端返回消息
	 */
	public void retTooManyClient(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
			intent.setPackage(MyApplication.app.getPackageName());
			// Too-many-clients replies hold their reason under "error"; it is sent as "result" so
			// receivers read it like any other outcome.
			String result = jsonObject.getString("error");
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	/**
	 * 获取固件升级描述
	 */
	public void retGetFirewareDescList(String in_strDID, String tmp_strResult) {
		
	}
	/**
	 * 开始固件升级
	 */
	public void startUpgrade(String in_strDID, String tmp_strResult) {
		
	}
	/**
	 * 取消固件升级
	 */
	public void stopUpgrade(String in_strDID, String tmp_strResult) {
		
	}
	/**
	 * 获取固件升级的状态和相关信息
	 */
	public void getUpgradeStatus(String in_strDID, String tmp_strResult) {
		
	}

	/**
	 * 恢复出厂设置
	 */
	public void resumeFactory(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
			intent.setPackage(MyApplication.app.getPackageName());
			// Only result and DID are forwarded for the factory reset reply.
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * 开始语音对讲
	 */
	public void startTalk(String in_strDID, String tmp_strResult) {
		// sendReply copies every key of the talk reply as a string extra, plus DID.
		sendReply("com.welteren.gcd10000.RET_START_TALK", in_strDID, tmp_strResult);
	}
	
	/**
	 * 通知开始/停止向设备发送音频流
	 */
	public void speak(String in_strDID, String tmp_strResult) {
		// Same forwarding as startTalk, under RET_SPEAK.
		sendReply("com.welteren.gcd10000.RET_SPEAK", in_strDID, tmp_strResult);
	}
	
	/**
	 * 停止语音对讲
	 */
	public void stopTalk(String in_strDID, String tmp_strResult) {
		// Same forwarding as startTalk, under RET_STOP_TALK.
		sendReply("com.welteren.gcd10000.RET_STOP_TALK", in_strDID, tmp_strResult);
	}
	/**
	 * 获取镜像模式
	 */
	public void getMirrorMode(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			// channel and mode are both required; either one missing drops the broadcast.
			String channel = jsonObject.getString("channel");
			intent.putExtra("channel", channel);
			String mode = jsonObject.getString("mode");
			intent.putExtra("mode", mode);
			intent.putExtra("DID", in_strDID);
			
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * 设置镜像模式
	 */
	public void setMirrorMode(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_SET_MIRROR_MODE");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			// channel is required here too; the mode itself is not echoed back.
			String channel = jsonObject.getString("channel");
			intent.putExtra("channel", channel);
			intent.putExtra("DID", in_strDID);
			
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * 获取远程邮件接收设定
	 */
	public void getEmailSetting(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_EMAIL_SETTING");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			// Any result other than "ok" ends here with only result and DID, before the nested
			// objects are read.
			if (!"ok".equals(result)) {
				intent.putExtra("DID", in_strDID);
				MyApplication.app.sendBroadcast(intent);
				return;
			}
			// On "ok" the reply must hold an "email" object with all ten keys and an "action"
			// object with attach_snapshot and interval; any missing key throws and nothing is
			// sent.
			JSONObject emailJsonObject = jsonObject.getJSONObject("email");
			String enable = emailJsonObject.getString("enable");
			String host = emailJsonObject.getString("host");
			String port = emailJsonObject.getString("port");
			String auth_enable = emailJsonObject.getString("auth_enable");
			String security = emailJsonObject.getString("security");
			String sender_addr = emailJsonObject.getString("sender_addr");
			String sender_psw = emailJsonObject.getString("sender_psw");
			String receiver_1 = emailJsonObject.getString("receiver_1");
			String receiver_2 = emailJsonObject.getString("receiver_2");
			String receiver_3 = emailJsonObject.getString("receiver_3");
			
			// The same variable is reused for the "action" object, so all email values have to be
			// read before this line.
			emailJsonObject = jsonObject.getJSONObject("action");
			String attach_snapshot = emailJsonObject.getString("attach_snapshot");
			String interval = emailJsonObject.getString("interval");
			
			// The constructor is positional: the ten email values come first in the order read,
			// then attach_snapshot and interval.
			EmailVO vo = new EmailVO(enable, host, port, auth_enable, security, sender_addr, sender_psw, receiver_1, receiver_2, receiver_3, attach_snapshot, interval);
			intent.putExtra("email", vo);
			intent.setAction("com.welteren.gcd10000.RET_GET_EMAIL_SETTING");
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	/**
	 * 设置远程邮件接收设定
	 */
	public void setEmailSetting(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			// result is read before the intent is built; a reply without it sends nothing.
			String result = jsonObject.getString("result");
			
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_SET_EMAIL_SETTING");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * Answers to enterAPMode are forwarded as result and DID only.
	 */
	@Override
	public void enterAPMode(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			String result = jsonObject.getString("result");
			
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	@Override
	public void getNetcfg(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_NETCFG");
			intent.setPackage(MyApplication.app.getPackageName());
			String result = jsonObject.getString("result");
			intent.putExtra("result", result);
			if ("ok".equals(result)) {
				// The netcard array is required on an "ok" reply, and each entry must carry all
				// eight keys or the whole broadcast is dropped.
				JSONArray jsonArray = jsonObject.getJSONArray("netcard");
				ArrayList<NetworkVO> networkList = new ArrayList<NetworkVO>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject T = jsonArray.getJSONObject(i);
					String type = T.getString("type");
					String dhcp = T.getString("dhcp");
					String ip = T.getString("ip");
					String netmask = T.getString("netmask");
					String gw = T.getString("gw");
					String mac = T.getString("mac");
					String dns1 = T.getString("dns1");
					String dns2 = T.getString("dns2");
					
					// Values go to the NetworkVO constructor positionally, in the order read
					// above.
					NetworkVO networkVO = new NetworkVO(type, dhcp, ip, netmask, gw, mac, dns1, dns2);
					networkList.add(networkVO);
				}
				// One NetworkVO per netcard entry, in array order; an empty array gives an empty
				// list.
				intent.putExtra("network", networkList);
				intent.putExtra("DID", in_strDID);
				MyApplication.app.sendBroadcast(intent);
			}else{
				// A reply that is not "ok" carries only result and DID.
				intent.putExtra("DID", in_strDID);
				MyApplication.app.sendBroadcast(intent);
			}
			
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	@Override
	public void setNetcfg(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			// Only result and DID are forwarded for a network change.
			String result = jsonObject.getString("result");
			
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_SET_NETCFG");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	@Override
	public void message(String in_strDID, String tmp_strResult) {
		
	}
	
	@Override
	public void getWifiInfo(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			String result = jsonObject.getString("result");
			// mac, ssid and random are required even when result reports a failure.
			String mac = jsonObject.getString("mac");
			String ssid = jsonObject.getString("ssid");
			String random = jsonObject.getString("random");
			
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("result", result);
			intent.putExtra("mac", mac);
			intent.putExtra("ssid", ssid);
			intent.putExtra("random", random);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	@Override
	public void setWifiInfo(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			String result = jsonObject.getString("result");
			// Same required keys as getWifiInfo, forwarded under RET_SET_WIFI_INFO.
			String mac = jsonObject.getString("mac");
			String ssid = jsonObject.getString("ssid");
			String random = jsonObject.getString("random");
			
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("result", result);
			intent.putExtra("mac", mac);
			intent.putExtra("ssid", ssid);
			intent.putExtra("random", random);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	@Override
	public void getAPList(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			String result = jsonObject.getString("result");
			// ap_list is required whatever result says; its absence sends nothing.
			JSONArray jsonArray = jsonObject.getJSONArray("ap_list");
			
			ArrayList<APListVO> apList = new ArrayList<APListVO>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject T = jsonArray.getJSONObject(i);
				
				String ssid = T.getString("ssid");
				String signal = T.getString("signal");
				// signal is read before this check, so an entry with an empty ssid still needs a
				// signal key; such entries are then skipped.
				if (Tools.isEmpty(ssid)) {
					continue;
				}
				APListVO vo = new APListVO(ssid, signal);
				apList.add(vo);
			}
			
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_AP_LIST");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			// apList may be empty when every entry had an empty ssid or the array was empty.
			intent.putExtra("apList", apList);
			
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	@Override
	public void remoteReboot(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			// Only result and DID are forwarded for a reboot.
			String result = jsonObject.getString("result");
			
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_REMOTE_REBOOT");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("result", result);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}
	
	@Override
	public void getNetcardInfo(String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			String result = jsonObject.getString("result");
			String netcard_type = jsonObject.getString("netcard_type");
			// The reply's "AP_mode" becomes the extra "apMode", and netcard_type becomes
			// "netcardType"; all three keys are required.
			String ap_mode = jsonObject.getString("AP_mode");
			
			Intent intent = new Intent();
			intent.setAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
			intent.setPackage(MyApplication.app.getPackageName());
			intent.putExtra("result", result);
			intent.putExtra("netcardType", netcard_type);
			intent.putExtra("apMode", ap_mode);
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * Broadcasts every key of the reply as a text extra under the same name, plus DID. A reply
	 * that is not JSON sends nothing.
	 */
	private void sendReply(String action, String in_strDID, String tmp_strResult) {
		try {
			JSONObject jsonObject = new JSONObject(tmp_strResult);
			Intent intent = new Intent();
			intent.setAction(action);
			intent.setPackage(MyApplication.app.getPackageName());
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				// getString gives text for numbers and booleans, so "sensitivity":3 becomes the
				// extra "3".
				intent.putExtra(key, jsonObject.getString(key));
			}
			// DID is put after the loop, so the device id replaces any "DID" key the reply itself
			// carried.
			intent.putExtra("DID", in_strDID);
			MyApplication.app.sendBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * 定时检查得到的设备状态, mapped like vRetGetDeviceStatus
	 */
	@Override
	public void getDeviceStatus(String DID, int status) {
		Intent intent = new Intent();
		intent.setAction("com.welteren.gcd10000.GET_DEVICES_STATE_NOW");
		intent.setPackage(MyApplication.app.getPackageName());
		// Same mapping as vRetGetDeviceStatus: 0 gives 1, -5000 gives 2, anything else is sent
		// unchanged, for example -1 stays -1.
		intent.putExtra("status", status == 0 ? 1 : (status == -5000 ? 2 : status));
		intent.putExtra("DID", DID);
		MyApplication.app.sendBroadcast(intent);
	}

	/**
	 * 设备快照; result "0" when image data came
	 */
	@Override
	public void retSnapshot(String in_strDID, byte[] data) {
		Intent intent = new Intent();
		intent.setAction("com.welteren.gcd10000.RET_SNAPSHOT");
		intent.setPackage(MyApplication.app.getPackageName());
		// The image bytes are not forwarded, only whether any arrived: null or zero length gives
		// "-1", anything else "0".
		intent.putExtra("result", data != null && data.length > 0 ? "0" : "-1");
		intent.putExtra("DID", in_strDID);
		MyApplication.app.sendBroadcast(intent);
	}

	/** 编码参数 {result, only_video, resolution, fps, bitrate_type, picture_quality_when_vbr, bitrate_when_cbr, which_stream} */
	@Override
	public void getCodecCfg(String in_strDID, String tmp_strResult) {
		// Every key of the codec reply is forwarded by name as text.
		sendReply("com.welteren.gcd10000.RET_GET_CODEC_CFG", in_strDID, tmp_strResult);
	}

	@Override
	public void setCodecCfg(String in_strDID, String tmp_strResult) {
		// The set reply is forwarded key by key, like the get reply.
		sendReply("com.welteren.gcd10000.RET_SET_CODEC_CFG", in_strDID, tmp_strResult);
	}

	/** 夏令时 {result, adjust_minutes, begin_month, begin_week, begin_week_day, begin_hour, begin_minute, end_*} */
	@Override
	public void getDST(String in_strDID, String tmp_strResult) {
		// Every key of the daylight-saving reply is forwarded by name as text.
		sendReply("com.welteren.gcd10000.RET_GET_DST", in_strDID, tmp_strResult);
	}

	@Override
	public void setDST(String in_strDID, String tmp_strResult) {
		sendReply("com.welteren.gcd10000.RET_SET_DST", in_strDID, tmp_strResult);
	}

	/** 移动侦测 {result, sensitivity} */
	@Override
	public void getMotion(String in_strDID, String tmp_strResult) {
		// Every key of the motion reply, such as sensitivity, is forwarded as text.
		sendReply("com.welteren.gcd10000.RET_GET_MOTION", in_strDID, tmp_strResult);
	}

	@Override
	public void setMotion(String in_strDID, String tmp_strResult) {
		sendReply("com.welteren.gcd10000.RET_SET_MOTION", in_strDID, tmp_strResult);
	}

	/** OSD {result, osd_name_show, osd_name_text, osd_name_x, osd_name_y, osd_time_show, osd_time_x, osd_time_y} */
	@Override
	public void getOSD(String in_strDID, String tmp_strResult) {
		// OSD positions such as osd_name_x arrive as text extras and need parsing by the receiver.
		sendReply("com.welteren.gcd10000.RET_GET_OSD", in_strDID, tmp_strResult);
	}

	@Override
	public void setOSD(String in_strDID, String tmp_strResult) {
		sendReply("com.welteren.gcd10000.RET_SET_OSD", in_strDID, tmp_strResult);
	}

	/** 指示灯 {result, switch} */
	@Override
	public void getLight(String in_strDID, String tmp_strResult) {
		// The action string has no RET_ prefix, so receivers must register exactly GET_LIGHT.
		sendReply("com.welteren.gcd10000.GET_LIGHT", in_strDID, tmp_strResult);
	}

	@Override
	public void setLight(String in_strDID, String tmp_strResult) {
		// Likewise SET_LIGHT has no RET_ prefix.
		sendReply("com.welteren.gcd10000.SET_LIGHT", in_strDID, tmp_strResult);
	}

	/** 报警提示音 {result, switch} */
	@Override
	public void getVencPrompt(String in_strDID, String tmp_strResult) {
		sendReply("com.welteren.gcd10000.RET_GET_VENC_PROMPT", in_strDID, tmp_strResult);
	}

	@Override
	public void setVencPrompt(String in_strDID, String tmp_strResult) {
		sendReply("com.welteren.gcd10000.RET_SET_VENC_PROMPT", in_strDID, tmp_strResult);
	}

	/** 固件版本 {isSTAmode, isUpdate, random, boardVersion, serverVersion} */
	@Override
	public void getDeviceVersion(String in_strDID, String tmp_strResult) {
		// The action has no RET_ prefix; every key of the version reply is forwarded as text.
		sendReply("com.welteren.gcd10000.GET_DEVICE_VERSION", in_strDID, tmp_strResult);
	}

	/** 开始升级 {result, isSTAmode, isUpdate} */
	@Override
	public void setDeviceUpdate(String in_strDID, String tmp_strResult) {
		// Forwarded key by key under SET_DEVICE_UPDATE, which has no RET_ prefix.
		sendReply("com.welteren.gcd10000.SET_DEVICE_UPDATE", in_strDID, tmp_strResult);
	}

	/** 升级进度 {result, TotalSize, CurrentSize} */
	@Override
	public void getDeviceUpdateStatus(String in_strDID, String tmp_strResult) {
		// TotalSize and CurrentSize arrive as text, for example 2048 and 512 become "2048" and
		// "512".
		sendReply("com.welteren.gcd10000.RET_GET_DEVICE_UPDATE_STATUS", in_strDID, tmp_strResult);
	}
}
