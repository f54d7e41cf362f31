package com.welteren.gcd10000.activity;

import com.welteren.gcd10000.R;

/**
 * Multi-window live view of a vendor demo recorder: the same job as DeviceMoreActivity on the
 * demo list's own layout.
 */
public class DeviceDemoMoreActivity extends DeviceMoreActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.activity_device_demo_more;
	}
}
