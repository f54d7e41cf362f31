/*
 * Lets the user pick camera channels from the saved devices and submit them as a new channel
 * group, or edit the group passed in the "group" extra. onCreate indexes that group's channels by
 * a "did_channel" key. setUpView registers a broadcast receiver and asks DevicesManage to verify
 * every device in FList. Each successful auth broadcast triggers getDeviceInfo, and each
 * device-info broadcast appends one GroupDeviceVO per channel to the shared list shown in the
 * grid. Submitting posts the selected entries as JSON through HttpOperate, and mhandler finishes
 * the screen when the server accepts them.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.GroupAddAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加一个自定义频道组
 * 
 */
public class GroupAddActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = GroupAddActivity.class.getSimpleName();
	/**
	 * Backing list for the grid adapter; the receiver appends to it, updateList replaces items in
	 * it, and operateSubmit reads the selection from it.
	 */
	private List<GroupDeviceVO> list=new ArrayList<GroupDeviceVO>();
	private Context mcontext;
	private SharedPreferences session;
	private Handler mhandler;
	private FList flist;
	private GroupAddAdapter groupAddAdapter;
	private GridView gv_list_grid;
	private EditText et_group_name;
	/**
	 * 操作类型：0=添加；1=修改
	 */
	private int operateType=0;
	private ProgressDialog pd;
	/**
	 * Non-null means edit mode; operateSubmit then updates this same object instead of a new one.
	 */
	private GroupVO groupVO;
	/**
	 * 是否添加了广播操作
	 */
	private boolean isRegFilter=false;
	/**
	 * 如果是修改频道组，则此对象存储频道信息
	 */
	private Map<String, GroupDeviceVO> didChannelMap=new HashMap<String, GroupDeviceVO>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_add);
		mcontext=GroupAddActivity.this;
		//绘制头部视图
		initTitleView();
		tv_page_title.setText(getString(R.string.add_group));
		String width=String.valueOf(PublicFunction.dip2px(mcontext, 60));
		String height=String.valueOf(PublicFunction.dip2px(mcontext, 35));
		modifyRightImage(R.drawable.set_device_info, getString(R.string.submit), width, height);		
		//设置右侧功能按钮可见
		showRightOperate();
		session = PreferenceManager.getDefaultSharedPreferences(this);
		//如果存在频道组对象，则进行初始化赋值
		Intent intent=getIntent();
		if(intent!=null)
		{
			groupVO=(GroupVO)intent.getSerializableExtra("group");
			if(groupVO!=null)
			{
				List<GroupDeviceVO>  devices=groupVO.getDevices();
				if(devices!=null&&devices.size()>0)
				{
					for (GroupDeviceVO gd : devices) {
						// Key format matches the one the receiver builds, e.g. did "A1" with
						// channel "0" gives "A1_0"; a duplicate did and channel keeps the later
						// entry.
						didChannelMap.put(gd.getDid()+"_"+gd.getChannel(), gd);
					}
				}
			}
		}
		//初始化视图控件
		initView();
		//初始化Handler
		initHandler();
		//设置视图
		setUpView();
	}
	
	@SuppressLint("DefaultLocale")
	private void setUpView() {
		//注册广播事件
		regFilter();
		//初始化GroupAdapter
		groupAddAdapter=new GroupAddAdapter(this, list);
		gv_list_grid.setAdapter(groupAddAdapter);
		if(groupVO!=null)
		{
			et_group_name.setText(groupVO.getName());
		}
		//获取设备列表
		flist = FList.getInstance();
		//初始化设备
		List<DeviceVO> list = flist.list();
		for (DeviceVO deviceVO : list) {
			// A null password is sent as an empty string.
			DevicesManage.getInstance().verification(deviceVO.getDid(), deviceVO.getUsername(), deviceVO.getPassword()==null?"":deviceVO.getPassword());
		}
		
	}
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// what == -1 means the request failed; otherwise obj holds JSON with "code" and "data".
		// Success needs code "0" and data other than "0", so {"code":"0","data":"0"} still shows
		// the error toast. Missing keys throw and land in the catch.
		mhandler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(isProgressShow){
					// The dialog is dismissed only when isProgressShow was set by addGroup.
					pd.dismiss();
				}
				if(msg.what==-1){
					//数据返回失败
					Toast.makeShort(mcontext, getString(R.string.server_data_exception));
				}else{
					String obj=msg.obj.toString();
					try {
						JSONObject json=new JSONObject(obj);
						String code=json.getString("code");
						String data=json.getString("data");
						if("0".equals(code)&&!"0".equals(data)){
							if(operateType==0)
								Toast.makeShort(mcontext, getString(R.string.add_group_success));
							else 
								Toast.makeShort(mcontext, getString(R.string.modify_group_success));
							finish();
						}else{
							Toast.makeShort(mcontext, getString(R.string.server_data_exception));
						}
					} catch (Exception e) {
						Log.e(TAG,e.toString(),e);
						Toast.makeShort(mcontext, getString(R.string.server_data_exception));
					}
				}
			}
			
		};
	}
	
	private void initView() {
		et_group_name=(EditText)findViewById(R.id.et_group_name);
		gv_list_grid=(GridView)findViewById(R.id.gv_list_grid);
		right_operate.setOnClickListener(this);
	}
	
	/**
	 * 注册广播操作
	 */
	public void regFilter(){
		isRegFilter=true;
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_AUTH");
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		registerReceiver(receiver, filter);
	}
	
	BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.welteren.gcd10000.RET_AUTH"))
			{
				//根据did,来查询
				String strAuthResult = intent.getStringExtra("result");
				if("ok".equals(strAuthResult)){
					String did = intent.getStringExtra("DID");
					DevicesManage.getInstance().getDeviceInfo(did);
				}
			}else if(intent.getAction().equals("com.welteren.gcd10000.RET_DEVICEINFO")){
				String channel = intent.getStringExtra("channel");
				String did = intent.getStringExtra("DID");
				// Once any entry for this DID is listed, later device-info broadcasts for it are
				// ignored, so channels are never added twice.
				for (GroupDeviceVO listed : list) {
					if (listed.getDid().equals(did)) {
						return;// 该设备的通道已列出 (its channels are listed already)
					}
				}
				//定义通道
				int channeTotal=Integer.parseInt(channel);
				DeviceVO deviceVO=flist.getDeviceVOById(did);
				for (int i = 0; i < channeTotal; i++) {
					GroupDeviceVO vo=new GroupDeviceVO();
					vo.setAlias(deviceVO.getName()+"-Cam"+(i+1));
					vo.setDid(did);
					vo.setChannel(String.valueOf(i));
					Set<String> keySet = didChannelMap.keySet();
					// A channel already in the edited group keeps its saved alias and starts
					// selected.
					if(keySet.contains(did+"_"+i)){
						GroupDeviceVO gd = didChannelMap.get(did+"_"+i);
						String alias = gd.getAlias();
						vo.setAlias(alias);
						vo.setSelected(true);
					}
					vo.setUsername(deviceVO.getUsername());
					vo.setPwd(deviceVO.getPassword());
					list.add(vo);
				}
				groupAddAdapter.update(list);
			}
		}
	};
	
	/**
	 * Replaces the entry at position, which must be within the list's range, and refreshes the
	 * grid.
	 */
	public void updateList(int position,GroupDeviceVO vo){
		list.set(position, vo);
		groupAddAdapter.update(list);
	}

	@Override
	public void onClick(View v) {
		if (!Utils.isFastDoubleClick()) {
			if(v.getId()==R.id.right_operate){
				//提交
				operateSubmit();
			}
		}
	}

	
	/**
	 * Validates in order: an empty name, then no selected channel. Either case shows a toast and
	 * sends nothing.
	 */
	private void operateSubmit() {
		boolean flag=false;
		GroupVO vo=new GroupVO();
		try {
			if(groupVO!=null){
				flag=true;
				vo=groupVO;
			}
			String name=et_group_name.getText().toString();
			if(Tools.isEmpty(name)){
				Toast.makeShort(this, getString(R.string.group_name_isnull));
				return ;
			}
			vo.setName(name);
			List<GroupDeviceVO> gdList=new ArrayList<GroupDeviceVO>();
			for (GroupDeviceVO gd : list) {
				if(gd.isSelected()){
					gdList.add(gd);
				}
			}
			if(gdList.size()<=0){
				Toast.makeShort(this, getString(R.string.device_channel_isnull));
				return;
			}
			//有效信息
			vo.setDevices(gdList);
			if(flag){
				modifyGroup(vo);
			}else{
				// addGroup rebuilds sn and account from the same sources rather than from vo.
				vo.setSn(ErpConstants.WELTEREN_APPKEY);
				vo.setAccount(session.getString("account", ""));
				addGroup(vo);
			}
		} catch (Exception e) {
			Log.e(TAG,e.toString(),e);
		}
		
	}

	private boolean isProgressShow=false;
	/**
	 * Shows a progress dialog, sets operateType so the handler picks the add-success text, then
	 * posts the name and each device's did, channel and alias.
	 */
	private void addGroup(GroupVO vo) {
		isProgressShow=true;
		pd=Utils.loading(mcontext, getString(R.string.loading));
		Log.i(TAG, "add group info");
		operateType=0;
		StringBuffer url=new StringBuffer();
		url.append("http://server.example:8080/p6s/api/mgr/group/addGroup");
		JSONObject json=new JSONObject();
		try {
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account", session.getString("account", ""));
			json.accumulate("name", vo.getName());
			List<GroupDeviceVO> devices =vo.getDevices();
			JSONArray array=new JSONArray();
			for (GroupDeviceVO gd : devices) {
				JSONObject obj=new JSONObject();
				obj.accumulate("did", gd.getDid());
				obj.accumulate("channel", gd.getChannel());
				obj.accumulate("alias", gd.getAlias());
				array.put(obj);
			}
			json.put("devices", array);
		} catch (Exception e) {
			Log.e(TAG,e.toString(),e);
		}
		HttpOperate.request(mhandler, url.toString(), 2,json.toString());
	}
	
	/**
	 * Same body as addGroup plus the group id, repeated as "gid" in each device entry; no progress
	 * dialog is shown here.
	 */
	private void modifyGroup(GroupVO vo) {
		Log.i(TAG, "modify group info");
		operateType=1;
		StringBuffer url=new StringBuffer();
		url.append("http://server.example:8080/p6s/api/mgr/group/modifyGroup");
		JSONObject json=new JSONObject();
		try {
			json.accumulate("id", String.valueOf(vo.getId()));
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account", session.getString("account", ""));
			json.accumulate("name", vo.getName());
			List<GroupDeviceVO> devices =vo.getDevices();
			JSONArray array=new JSONArray();
			for (GroupDeviceVO gd : devices) {
				JSONObject obj=new JSONObject();
				obj.accumulate("did", gd.getDid());
				obj.accumulate("gid", String.valueOf(vo.getId()));
				obj.accumulate("channel", gd.getChannel());
				obj.accumulate("alias", gd.getAlias());
				array.put(obj);
			}
			json.put("devices", array);
		} catch (Exception e) {
			Log.e(TAG,e.toString(),e);
		}
		HttpOperate.request(mhandler, url.toString(), 2,json.toString());
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only if regFilter ran.
		if(isRegFilter)
			unregisterReceiver(receiver);
	}
	
}
