/*
 * Shows a device list handed over in the deviceList intent extra and lets the user pick one to add
 * through DeviceAddActivity. When that screen returns with data, the matching DID is removed from
 * the list, the adapter is refreshed and this screen finishes.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.LanScanAdapter;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DeviceListDIDActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = DeviceListDIDActivity.class.getSimpleName();
	private List<DeviceVO> deviceList = new ArrayList<DeviceVO>();
	private ListView lv_device_list;
	private LanScanAdapter lanScanAdapter;
	private Context mcontext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list_did);
		mcontext = this;
		initTitleView();
		// The cast only checks that the extra is a List; each element's type is checked only when
		// it is read as a DeviceVO.
		deviceList = (List<DeviceVO>)getIntent().getSerializableExtra("deviceList");//注意强制转化警告
		initView();
		setUpView();
	}

	private void initView() {
		tv_page_title.setText(getString(R.string.device_lan_list));
		lv_device_list = (ListView) findViewById(R.id.lv_device_list);
		lv_device_list.setOnItemClickListener(this);
	}

	private void setUpView() {
		lanScanAdapter = new LanScanAdapter(mcontext,deviceList);
		lv_device_list.setAdapter(lanScanAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(Utils.isFastDoubleClick())
			return;
		
		DeviceVO deviceVO = deviceList.get(position);
		// Same hand-off as the LAN scan screen: DID, name and lan 1 go to DeviceAddActivity under
		// request code 1.
		Intent it = new Intent(this,DeviceAddActivity.class);
		it.putExtra("DID", deviceVO.getDid());
		it.putExtra("name", deviceVO.getName());
		it.putExtra("lan", 1);
		startActivityForResult(it,1);
		Log.i(TAG, "itemClick");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Needs a result intent. The loop keeps the indexOf position of the last entry whose DID
		// matches ignoring case, and at most that one entry is removed before finishing.
		if((requestCode == 1 || resultCode == 1)&& data !=null){
			String DID = data.getStringExtra("DID");
			int index=-1;
			for(DeviceVO device:deviceList){
				if(device.getDid().equalsIgnoreCase(DID))
					index=deviceList.indexOf(device);
			}
			if(index>-1)
				deviceList.remove(index);
			if(lanScanAdapter != null)
				lanScanAdapter.update(deviceList);
			finish();
		}
	}
}
