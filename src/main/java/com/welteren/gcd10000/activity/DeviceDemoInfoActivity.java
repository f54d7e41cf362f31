package com.welteren.gcd10000.activity;

import com.welteren.gcd10000.R;

/**
 * Live view of a vendor demo camera (single channel): the same job as DeviceInfoActivity on the
 * demo list's own layout.
 */
public class DeviceDemoInfoActivity extends DeviceInfoActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.activity_device_demo_info;
	}
}
