/*
 * First step of adding a device by sound wave: the screen shows an explanation toast on open, and
 * Next opens DeviceSoundWiFiActivity with request code 300. When that screen returns 302, this one
 * passes the same code to its caller and closes.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.Utils;

/**
* <p>描述：声波添加设备</p>
*/
public class DeviceSoundAddActivity extends BaseActivity implements View.OnClickListener  {
	private static final String TAG = DeviceSoundAddActivity.class.getSimpleName();

	private Button btn_next;

	private Context mcontext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_sound_add);
				
		mcontext = this;

		initTitleView();
		initView();
		setUpView();

		Log.e(TAG, "onCreate");
	}
	
	private void initView(){
		tv_page_title.setText(getString(R.string.add_device));

		btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(this);
	}

	private void setUpView(){
		Toast.makeShort(mcontext, getString(R.string.sound_add_explain));
	}

	@Override
	public void onClick(View v) {
		// Drops taps that come too soon after the previous one, so a double tap cannot open the
		// next screen twice.
		if(Utils.isFastDoubleClick())
			return;

		if(v.getId() == R.id.btn_next){
			Intent intent = new Intent(mcontext, DeviceSoundWiFiActivity.class);
			startActivityForResult(intent, 300);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// 302: 设备已通过声波配置添加
		if(requestCode == 300 && resultCode == 302){
			// Passes 302 on unchanged, so the caller can close its own flow too; other result
			// codes leave this screen open.
			setResult(resultCode);
			finish();
		}

	}
	
}
