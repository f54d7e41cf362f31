/*
 * A settings screen with two switches. Arming is stored per user in the session database, and
 * multi-stream is held in the static ConstantsCore.isStartMcodec flag. setUpView copies both
 * values into the selected state of their image buttons. onClick flips one switch, shows an on or
 * off toast and writes the new value back. The arming row is hidden when the isLocal preference is
 * true.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

public class SetActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = SetActivity.class.getSimpleName();


	private ImageView iv_alarm_set;

	private ImageView iv_mcodec_set;

	private Context mcontext;

	private SharedPreferences session;

	private LinearLayout ll_alarm_set;

	private LinearLayout ll_mcodec_set;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		
		Log.i(TAG, "on create");
		
		mcontext = this;

		// These default shared preferences are the source of the isLocal flag read in setUpView.
		session = PreferenceManager.getDefaultSharedPreferences(mcontext);

		initTitleView();
		
		initView();
		setUpView();
	}

	private void initView() {
		tv_page_title.setText(getString(R.string.set));
		
		ll_alarm_set = (LinearLayout) this.findViewById(R.id.ll_alarm_set);
		iv_alarm_set = (ImageView) this.findViewById(R.id.iv_alarm_set);
		ll_mcodec_set = (LinearLayout) this.findViewById(R.id.ll_mcodec_set);
		iv_mcodec_set = (ImageView) this.findViewById(R.id.iv_mcodec_set);
		ll_alarm_set.setVisibility(View.VISIBLE);
		ll_mcodec_set.setVisibility(View.VISIBLE);
	}

	private void setUpView() {
		// 开始设防按钮设置
		iv_alarm_set.setOnClickListener(this);
		// Defaults to armed when no session row exists.
		boolean isAlarm = true;
		SessionVO vo = DBManager.findSession(mcontext, new SessionVO());
		if(!Tools.isEmpty(vo)) {
			isAlarm = vo.getIsAlarm();
		}
		iv_alarm_set.setSelected(isAlarm);
		// 多码流设置
		iv_mcodec_set.setOnClickListener(this);
		iv_mcodec_set.setSelected(ConstantsCore.isStartMcodec);
		
		
		// Read from the default shared preferences; false when the key is missing.
		boolean isLocal = session.getBoolean("isLocal", false);
		
		if(isLocal) {
			ll_alarm_set.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {// 防止快速点击操作
			return;
		}
		int onoff;
		switch (v.getId()) {
		
		
		case R.id.iv_alarm_set: // 开始设防按钮设置
			// The new value is the inverse of the stored one. A missing row and a stored null both
			// give armed (true).
			boolean isAlarm = true;
			SessionVO vo = DBManager.findSession(mcontext, new SessionVO());
			if(!Tools.isEmpty(vo)) { // 根据从数据库中查询的数据
				if(Tools.isEmpty(vo.getIsAlarm())) { // 如果从数据库中查询到的数据为空，则默认设置为设防
					isAlarm = true;
				} else { // 如果有数据，则按其相反的状态设置
					if(vo.getIsAlarm()) {
						isAlarm = false;
					} else {
						isAlarm = true;
					}
				}
			}
			// The same on or off decision drives the button state and the toast, so the two always
			// agree.
			onoff = isAlarm ? R.string.on : R.string.off;
			iv_alarm_set.setSelected(isAlarm);
			Toast.makeShort(mcontext, getString(onoff));
			// Saved only when a session row exists. Without one, the switch shows on but nothing
			// is written, so reopening the screen shows the default again.
			if(!Tools.isEmpty(vo)) {
				DBManager.updateSession(mcontext, new SessionVO(vo.getUserId(), Boolean.valueOf(isAlarm)));
			}
			break;
			
			
		case R.id.iv_mcodec_set: // 多码流设置
			// The static flag is the only storage here, so the value lasts only as long as the
			// process and is seen by any code that reads ConstantsCore.
			boolean sta = ConstantsCore.isStartMcodec;
			onoff = (!sta) ? R.string.on : R.string.off;
			Toast.makeShort(mcontext, getString(onoff));
			iv_mcodec_set.setSelected(!sta);
			ConstantsCore.isStartMcodec = !sta;
			break;
			
		}
	}
}
