/*
 * Static helpers that check whether a device or group may be opened and then start the matching
 * screen with intent extras such as DID, name, username and password. The guard isValidate checks
 * online state, too many clients and password validity. The guard isWeak checks for a weak
 * password and, when it finds one, starts DeviceSimplePwdActivity. Each guard returns true to
 * block, and the operate methods call them before navigating. The usedFraffic overloads show the
 * used_fraffic toast, clear Constants.isDialog4G and dispatch on a TYPE constant to an operate
 * method. The constants overlap: TYPE_IPC and TYPE_SINGLE are both 0, and TYPE_NVR and TYPE_MORE
 * are both 1, so the overload (GroupVO or DeviceVO) decides what a value means.
 */
package com.welteren.gcd10000.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceDemoInfoActivity;
import com.welteren.gcd10000.activity.DeviceDemoMoreActivity;
import com.welteren.gcd10000.activity.DeviceInfo3DActivity;
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.activity.DeviceSimplePwdActivity;
import com.welteren.gcd10000.activity.DeviceWifiActivity;
import com.welteren.gcd10000.activity.GroupMoreActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

public class  AdapterUtil {
    /**
     * IPC, NVR and 3D types go to usedFraffic with a DeviceVO, SINGLE and MORE go to the GroupVO
     * overload, and the DEMO types go to usedFrafficDemo.
     */
    public static final int TYPE_IPC = 0;
    public static final int TYPE_NVR = 1;
    public static final int TYPE_MORE = 1;
    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_3D = 2;
    public static final int TYPE_DEMO_IPC = 3;
    public static final int TYPE_DEMO_NVR = 4;
    public static final int TYPE_DEMO_3D = 5;
    public static final int TYPE_DEMO_OTHER = 6;
   
    static AlertDialog dialog;
    
    /**
     * 操作ipc设备，跳转至视频播放界面
     * @param activity 父界面
     * @param vo 设备VO
     */
    public static void operateIPC(Activity activity, DeviceVO vo){
    	// flag is true only when devType is exactly "K100"; any other value, empty included,
    	// leaves it false.
    	boolean flag = false;
    	if(Tools.isEmpty(vo.getDevType())){
    		flag = false;
    	}else{
    		if("K100".equals(vo.getDevType())){
    			flag = true;
    		}
    	}
    	// The && short-circuits, so isWeak runs only for "K100" devices. Other types open
    	// DeviceInfoActivity with no weak-password check and no isValidate check.
    	if(!(flag && isWeak(activity, vo, TYPE_IPC))){
    		String did=vo.getDid();
            Intent intent = new Intent(activity,DeviceInfoActivity.class);
            String username=vo.getUsername();
            String password=vo.getPassword();
            intent.putExtra("DID", did);
            intent.putExtra("name", vo.getName());
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            // Uses request code 2, the same code as operateNVR and operate3D.
            activity.startActivityForResult(intent, 2);
    	}
    }
    
    /**
     * 操作nvr设备，跳转至多窗口播放界面
     * @param activity 父界面
     * @param vo 设备VO
     */
    public static void operateNVR(Activity activity, DeviceVO vo){
            // Opens DeviceMoreActivity with no online or password check.
            String did=vo.getDid();
            Intent intent = new Intent(activity,DeviceMoreActivity.class);
            String username=vo.getUsername();
            String password=vo.getPassword();
            intent.putExtra("DID", did);
            intent.putExtra("name", vo.getName());
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            activity.startActivityForResult(intent, 2);
    }
    
    /**
     * 操作演示ipc设备
     * @param context 父界面
     * @param vo 设备VO
     */
    public static void operateDemoIPC(Context context, DeviceVO vo){
    	// Demo IPC devices skip isValidate and are started without a result code.
    	if(!isWeak(context, vo, TYPE_DEMO_IPC)){
    		String did=vo.getDid();
    		Intent intent = new Intent(context, DeviceDemoInfoActivity.class);
    		String username=vo.getUsername();
    		String password=vo.getPassword();
    		intent.putExtra("DID", did);
    		intent.putExtra("name", vo.getName());
    		intent.putExtra("username", username);
    		intent.putExtra("password", password);
    		context.startActivity(intent);
    	}
    }
    
    /**
     * 操作演示nvr设备
     * @param context 父界面
     * @param vo 设备VO
     */
    public static void operateDemoNVR(Context context, DeviceVO vo){
    	if(!isWeak(context, vo, TYPE_DEMO_NVR)){
    		String did=vo.getDid();
    		Intent intent = new Intent(context, DeviceDemoMoreActivity.class);
    		String username=vo.getUsername();
    		String password=vo.getPassword();
    		intent.putExtra("DID", did);
    		intent.putExtra("name", vo.getName());
    		intent.putExtra("username", username);
    		intent.putExtra("password", password);
    		// Unlike the other demo launches, this one also passes the whole DeviceVO as
    		// "deviceVO".
    		intent.putExtra("deviceVO", vo);
    		context.startActivity(intent);
    	}
    }
    
    /**
     * 操作演示3D设备，跳转至视频播放界面
     * @param context 父界面
     * @param vo 设备VO
     */
    public static void operateDemo3D(Context context, DeviceVO vo){
		// isValidate runs first and short-circuits, so isWeak runs only for usable devices and at
		// most one guard can act.
		if(!isValidate(context, vo) && !isWeak(context, vo, TYPE_DEMO_3D)){
    		String did=vo.getDid();
    		Intent intent = new Intent(context, DeviceInfo3DActivity.class);
    		String username=vo.getUsername();
    		String password=vo.getPassword();
    		intent.putExtra("DID", did);
    		intent.putExtra("name", vo.getName());
    		intent.putExtra("username", username);
    		intent.putExtra("password", password);
    		context.startActivity(intent);
    	}
    }
    
    /**
     * 操作3D设备，跳转至视频播放界面
     * @param activity 父界面
     * @param vo 设备VO
     */
    public static void operate3D(Activity activity, DeviceVO vo){
    	if(!isValidate(activity, vo) && !isWeak(activity, vo, TYPE_3D)){
    		String did=vo.getDid();
    		Intent intent = new Intent(activity,DeviceInfo3DActivity.class);
    		String username=vo.getUsername();
    		String password=vo.getPassword();
    		intent.putExtra("DID", did);
    		intent.putExtra("name", vo.getName());
    		intent.putExtra("username", username);
    		intent.putExtra("password", password);
    		activity.startActivityForResult(intent, 2);
    	}
    }
    
    /**
     * 操作单通道设备，跳转至视频界面
     * @param context 父界面或上下文
     * @param vo 组VO
     */
    public static void operateSingle(Context context, GroupVO vo){
    	// Opens the first device of the group only; the group needs at least one device, or get(0)
    	// fails.
    	GroupDeviceVO deviceVO=vo.getDevices().get(0);
        Intent intent = new Intent(context, DeviceInfoActivity.class);
        intent.putExtra("DID", deviceVO.getDid());
        intent.putExtra("channel", deviceVO.getChannel());
        intent.putExtra("name", deviceVO.getAlias());
        // gid is sent as a String, not as a number.
        intent.putExtra("gid", String.valueOf(deviceVO.getGid()));
        intent.putExtra("username", deviceVO.getUsername());
        // Group devices supply their password through getPwd.
        intent.putExtra("password", deviceVO.getPwd());
        context.startActivity(intent); 
    }
    
    /**
     * 操作多通道设备，跳转至组内设备列表
     * @param context 上下文
     * @param vo 组VO 
     */
    public static void operateMore(Context context, GroupVO vo){
        Intent monitor = new Intent(context, GroupMoreActivity.class);
        // Passes the whole group so the next screen can list its devices.
        monitor.putExtra("group", vo);
        context.startActivity(monitor); 
    }
    
    /**
     * 跳转至设备的设置界面
     * @param activity 上下文
     * @param vo 设备信息VO
     */
    public static void operateSet(Activity activity, DeviceVO vo){
    	// Only the availability check applies here; a weak password does not block settings.
    	// Request code 3.
    	if(!isValidate(activity, vo)){
            Intent it = new Intent(activity,DeviceSetActivity.class);
            it.putExtra("DID", vo.getDid());
            it.putExtra("name", vo.getName());
            it.putExtra("deviceVO", vo);
            activity.startActivityForResult(it, 3);
    	}
    }
    
    /**
     * 跳转至AP页
     * @param activity 上下文
     * @param vo 设备信息VO
     */
    public static void operateAP(Activity activity, DeviceVO vo){
    	if(!isValidate(activity, vo)){
            String did=vo.getDid();
            
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);  
            // The SSID of the Wi-Fi network the phone is on now is passed along as "searchResult".
            // Request code 1.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
            String searchResult=wifiInfo.getSSID();
            Intent intent = new Intent(activity,DeviceWifiActivity.class);
            intent.putExtra("DID", did);
            intent.putExtra("searchResult", searchResult);
            activity.startActivityForResult(intent, 1);
    	}
    }
    
    /**
     * 使用4G网络，切换后的操作
     * @param context 上下文
     * @param type 操作类型
     * @param vo 组VO
     */
    public static void usedFraffic(Context context, int type, GroupVO vo){
        Toast.makeShort(context, context.getString(R.string.used_fraffic));
        // The flag is false after this whatever its earlier value was.
        if(Constants.isDialog4G){
        	Constants.isDialog4G = false;
        }
        // 根据操作类型跳转至对应页面
        if(type == AdapterUtil.TYPE_SINGLE)
            AdapterUtil.operateSingle(context, vo);
        else if(type == AdapterUtil.TYPE_MORE)
            AdapterUtil.operateMore(context, vo);
    }
    
    /**
     * 使用4G网络，切换后的操作
     * @param activity 上下文
     * @param type 操作类型
     * @param vo 设备VO
     */
    public static void usedFraffic(Activity activity, int type, DeviceVO vo){
    	Toast.makeShort(activity, activity.getString(R.string.used_fraffic));
    	if(Constants.isDialog4G){
    		Constants.isDialog4G = false;
    	}
    	// 根据操作类型跳转至对应页面
    	if(type == AdapterUtil.TYPE_IPC)
    		AdapterUtil.operateIPC(activity, vo);
    	else if(type == AdapterUtil.TYPE_NVR)
    		AdapterUtil.operateNVR(activity, vo);
    	else if(type == AdapterUtil.TYPE_3D)
    		AdapterUtil.operate3D(activity, vo);
    }
    
    /**
     * 使用4G网络，切换后的操作，针对演示设备
     * @param context 上下文
     * @param type 操作类型
     * @param vo 设备VO
     */
    public static void usedFrafficDemo(Context context, int type, DeviceVO vo){
    	Toast.makeShort(context, context.getString(R.string.used_fraffic));
    	if(Constants.isDialog4G){
    		Constants.isDialog4G = false;
    	}
    	// 根据操作类型跳转至对应页面
    	if(type == AdapterUtil.TYPE_DEMO_IPC)
    		AdapterUtil.operateDemoIPC(context, vo);
    	else if(type == AdapterUtil.TYPE_DEMO_NVR)
    		AdapterUtil.operateDemoNVR(context, vo);
    	else if(type == AdapterUtil.TYPE_DEMO_3D)
    		AdapterUtil.operateDemo3D(context, vo);
    }
    
    /**
     * 跳转的等待，若设备状态为0或2，则toast
     * @param context 父界面
     * @param isOnline 设备在线状态
     * @return true：设备不在线，需等待；false：设备在线
     */
    private static boolean loadingWait(Context context, int isOnline){
    	// Status 0 shows the loading_wait toast and 2 the device_offline toast, and both return
    	// true. Only 1 returns false. Any other value, such as 3, blocks without a toast.
    	boolean flag = true;
        if (0 == isOnline) {
            Toast.makeShort(context, context.getString(R.string.loading_wait));
        } else if (2 == isOnline) {
            Toast.makeShort(context, context.getString(R.string.device_offline));
        } else if (1 == isOnline){
        	flag = false;
        }
        return flag;
    }
    
    /**
     * 判断密码是否是弱密码
     * @param activity
     * @param vo 设备VO
     * @return true：需要跳转至弱密码设置页面；false：无需跳转
     */
    public static boolean isWeak(final Context activity, final DeviceVO vo, int devType){
    	boolean flag = false;
        // Utils.isWeakPassword decides. When it returns true, the password screen is opened here,
        // so callers only need to stop their own navigation.
        if (Utils.isWeakPassword(vo.getPassword())) {
            String did=vo.getDid();
            Intent intent = new Intent(activity, DeviceSimplePwdActivity.class);
            String username=vo.getUsername();
            String password=vo.getPassword();
            intent.putExtra("DID", did);
            intent.putExtra("name", vo.getName());
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            // devType carries the caller's TYPE constant on to the password screen.
            intent.putExtra("devType", devType);
            activity.startActivity(intent);
            Toast.makeShort(activity, activity.getString(R.string.device_pwd_simple));
            flag = true;
        }
        return flag;
    }
    
    /**
     * 判断设备目前是否可用
     * @param context 上下文即界面
     * @param vo 设备VO
     * @return true:禁止跳转；false：无需限制
     */
    public static boolean isValidate(Context context, DeviceVO vo){
    	// Checks run in this order: online status, too many clients, missing validPwd, then
    	// validPwd equal to 1. For example, a device with status 1, tooMany false and validPwd 0
    	// passes every check, and the call returns false.
    	boolean flag = false;
    	// 在线状态为空时按0处理
    	int isOnline = Tools.isEmpty(vo.getIsOnline())?0:vo.getIsOnline();
    	boolean tooMany = vo.isTooMany();
    	Integer validPwd = vo.getValidPwd();
        if(loadingWait(context, isOnline)){
        	flag = true;
        } else {
        	if(tooMany){
        		Toast.makeShort(context, context.getString(R.string.too_many_client));
        		// did is copied into a final local so the background thread can read it.
        		final String did = vo.getDid();
        		// 打开线程，稍后允许再次设置
        		new Thread(new Runnable(){
        			public void run() {
        				Utils.sleepThread(10);
        				FList.getInstance().setTooMany(did, false);
        				DevicesManage.getInstance().disconnectDevice(did);
        				DevicesManage.getInstance().checkStatus(did);
        			}
        		}).start();
        		flag = true;
        	} else if(Tools.isEmpty(validPwd)){
        		// A missing validPwd blocks navigation without a toast.
        		flag = true;
        	} else {
        		// Only the value 1 counts as a wrong password; any other value lets navigation
        		// proceed.
        		if(validPwd==1){
        			Toast.makeShort(context, context.getString(R.string.pwd_error));
        			flag = true;
        		}
        	}
        }
    	return flag;
    }
}
