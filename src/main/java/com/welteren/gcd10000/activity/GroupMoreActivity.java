/*
 * Shows up to four channels of a camera group in a two-by-two grid, one Monitor per cell, with
 * per-window state kept in arrays indexed by location 0 to 3. onCreate builds the grid, registers
 * the stream-reply receiver, then for each device creates a ChannelVO, a Monitor and AV listeners
 * and opens its stream. Tapping a monitor selects its window. The public methods act on
 * locationCurSelected. Streams are keyed "did_channel" in channelMap and openStreamMap, the same
 * key the receiver builds from reply extras. onDestroy stops recordings, closes the streams and
 * unregisters everything.
 */
package com.welteren.gcd10000.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.ChannelVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.fragment.device.GroupOperateMoreFragment;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Live view of a camera group: up to four device channels side by side, one Monitor each (the
 * location is the window). The hosted GroupOperateMoreFragment acts on the selected location.
 */
public class GroupMoreActivity extends BaseActivity {
	private static final int MAX_LOCATION = 4;
	public List<ChannelVO> channelList = new ArrayList<ChannelVO>();
	/** did_channel -> channel */
	public Map<String, ChannelVO> channelMap = new HashMap<String, ChannelVO>();
	/** did_channel -> stream confirmed open */
	public Map<String, Boolean> openStreamMap = new HashMap<String, Boolean>();
	/**
	 * Index of the selected window, set by selectLocation and used to pick from channelList,
	 * monitors, quality and isOpenVideo.
	 */
	public int locationCurSelected = 0;
	/**
	 * Stream quality per window, sent as a string to openVideoStream. Each device's entry starts
	 * at 1.
	 */
	public int[] quality = new int[MAX_LOCATION];
	/**
	 * Recording flag per window. recordListener's slot() returns -1 for a window whose flag is
	 * false.
	 */
	public boolean[] isOpenVideo = new boolean[MAX_LOCATION];
	private final List<Monitor> monitors = new ArrayList<Monitor>();
	/**
	 * Handed with monitors to the RecordListener, one entry per location.
	 */
	private final String[] recordPaths = new String[MAX_LOCATION];
	private FrameLayout[] cells = new FrameLayout[MAX_LOCATION];
	private TextView btn_monitor_quality, tv_current_channel;
	private GroupOperateMoreFragment operateFragment;
	private boolean isRegFilter = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_more);
		initTitleView();
		GroupVO group = (GroupVO) getIntent().getSerializableExtra("group");
		tv_page_title.setText(group.getName());
		btn_monitor_quality = (TextView) findViewById(R.id.btn_monitor_quality);
		tv_current_channel = (TextView) findViewById(R.id.tv_current_channel);
		LinearLayout content = (LinearLayout) findViewById(R.id.ll_monitor_content);
		// All four cells are built even for smaller groups, because selectLocation colours every
		// cell. The index row * 2 + col gives 0 top-left, 1 top-right, 2 bottom-left and 3
		// bottom-right.
		for (int row = 0; row < 2; row++) {
			LinearLayout line = new LinearLayout(this);
			content.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			for (int col = 0; col < 2; col++) {
				FrameLayout cell = new FrameLayout(this);
				cell.setPadding(2, 2, 2, 2);
				line.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
				cells[row * 2 + col] = cell;
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
		filter.addAction("com.welteren.gcd10000.RET_CLOSESTREAM");
		// Registered before the loop below opens any stream, so replies to those opens can reach
		// the receiver.
		registerReceiver(receiver, filter);
		isRegFilter = true;
		List<GroupDeviceVO> devices = group.getDevices();
		// Devices past the fourth are ignored. A null list leaves every cell empty.
		for (int i = 0; devices != null && i < devices.size() && i < MAX_LOCATION; i++) {
			GroupDeviceVO d = devices.get(i);
			// A channel that does not parse becomes 0. For example, did "ABC" with channel "2"
			// gives the key "ABC_2".
			ChannelVO vo = new ChannelVO(d.getDid(), parseChannel(d.getChannel()), i, d.getAlias());
			String key = vo.getDid() + "_" + vo.getChannel();
			channelList.add(vo);
			channelMap.put(key, vo);
			openStreamMap.put(key, false);
			quality[i] = 1;
			// The captured index makes a tap on this monitor select its own window.
			final int location = i;
			Monitor monitor = DeviceMoreActivity.newMonitor(this, vo.getDid(), vo.getChannel(), d.getPwd(), new Runnable() {
				public void run() {
					selectLocation(location);
				}
			});
			monitors.add(monitor);
			cells[i].addView(monitor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			DevicesManage.getInstance().regAVListener(vo.getDid(), vo.getChannel(), monitor);
			// The same recordListener is registered on DEFAULT_CHANNEL_ONE for every device. Its
			// slot() maps each frame's did and channel back to a window.
			DevicesManage.getInstance().regAVListener(vo.getDid(), IAVListener.DEFAULT_CHANNEL_ONE, recordListener);
			openStream(i);
		}
		operateFragment = new GroupOperateMoreFragment();
		Utils.removeFragments(getSupportFragmentManager(), R.id.rl_frag_container);
		getSupportFragmentManager().beginTransaction().add(R.id.rl_frag_container, operateFragment).commit();
		selectLocation(0);
	}

	/**
	 * Integer.parseInt throws on null or non-numeric text, and both cases give 0.
	 */
	private static int parseChannel(String channel) {
		try {
			return Integer.parseInt(channel);
		} catch (Exception e) {
			return 0;
		}
	}

	private void openStream(int location) {
		ChannelVO vo = channelList.get(location);
		DevicesManage.getInstance().openVideoStream(vo.getDid(), String.valueOf(vo.getChannel()),
				String.valueOf(quality[location]));
	}

	private void selectLocation(int location) {
		locationCurSelected = location;
		for (int i = 0; i < MAX_LOCATION; i++) {
			// The 2-pixel cell padding lets this background show as a blue frame around the
			// selected monitor.
			cells[i].setBackgroundColor(i == location ? 0xFF1E88E5 : 0xFF000000);
		}
		// Selecting an empty cell keeps the previous channel name.
		if (location < channelList.size()) {
			tv_current_channel.setText(channelList.get(location).getName());
		}
		updateVideoModeText();
		// The fragment transaction commits asynchronously, so on the first call from onCreate the
		// fragment may have no view yet.
		if (operateFragment.getView() != null) {
			operateFragment.updateQuality();
		}
	}

	/** Reopens the selected window's stream with its quality. */
	public void restartVideo() {
		if (locationCurSelected < channelList.size()) {
			ChannelVO vo = channelList.get(locationCurSelected);
			// Closing before reopening lets a changed quality for this window take effect.
			// openStreamMap is left to the receiver's replies.
			DevicesManage.getInstance().closeVideoStream(vo.getDid(), String.valueOf(vo.getChannel()));
			openStream(locationCurSelected);
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies whose did and channel extras match no window of this group are dropped.
			String key = intent.getStringExtra("DID") + "_" + intent.getStringExtra("channel");
			if (!channelMap.containsKey(key)) {
				return;
			}
			boolean ok = "ok".equals(intent.getStringExtra("result"));
			if ("com.welteren.gcd10000.RET_OPENSTREAM".equals(intent.getAction())) {
				openStreamMap.put(key, ok);
				if (!ok) {
					Toast.makeShort(GroupMoreActivity.this, R.string.video_notopened);
				}
			} else {
				// The only other registered action is the close reply, which marks the stream
				// closed whatever its result.
				openStreamMap.put(key, false);
			}
		}
	};

	private final DeviceMoreActivity.RecordListener recordListener = new DeviceMoreActivity.RecordListener(monitors, recordPaths) {
		int slot(String did, int ch) {
			ChannelVO vo = channelMap.get(did + "_" + ch);
			// For example, if "ABC_2" is at location 1 and isOpenVideo[1] is false, slot() returns
			// -1.
			return vo == null || !isOpenVideo[vo.getLocation()] ? -1 : vo.getLocation();
		}
	};

	public void updateVideoModeText() {
		int q = quality[locationCurSelected];
		// 6 shows HD and 5 shows LD. Any other value, including the initial 1, shows SD.
		btn_monitor_quality.setText(q == 6 ? R.string.quality_hd : q == 5 ? R.string.quality_ld : R.string.quality_sd);
	}

	public void cutPhoto() {
		String did = channelList.get(locationCurSelected).getDid();
		String fileName = LiveViewActivity.newSnapshotName();
		// The snapshot comes from the selected window's monitor and is listed in that device's
		// album.
		LiveViewActivity.listSnapshot(this, did, fileName, monitors.get(locationCurSelected).saveCutPicture(this, fileName));
	}

	public void startVideoImage() {
		isOpenVideo[locationCurSelected] = true;
		Toast.makeShort(this, R.string.recording);
	}

	public void stopVideoImage() {
		isOpenVideo[locationCurSelected] = false;
		recordListener.stop(this, locationCurSelected, channelList.get(locationCurSelected).getDid());
	}

	@Override
	protected void onDestroy() {
		// Each recording window is selected first, because stopVideoImage acts only on
		// locationCurSelected.
		for (int l = 0; l < channelList.size(); l++) {
			if (isOpenVideo[l]) {
				locationCurSelected = l;
				stopVideoImage();
			}
			ChannelVO vo = channelList.get(l);
			DevicesManage.getInstance().closeVideoStream(vo.getDid(), String.valueOf(vo.getChannel()));
			DevicesManage.getInstance().unregAVListener(vo.getDid(), vo.getChannel(), monitors.get(l));
			DevicesManage.getInstance().unregAVListener(vo.getDid(), IAVListener.DEFAULT_CHANNEL_ONE, recordListener);
		}
		// The flag prevents a second unregisterReceiver call, which would throw
		// IllegalArgumentException.
		if (isRegFilter) {
			isRegFilter = false;
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
