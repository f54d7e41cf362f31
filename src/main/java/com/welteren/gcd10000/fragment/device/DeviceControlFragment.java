/*
 * Drives a camera's pan-tilt-zoom head from a fragment. Button presses become DevicesManage calls
 * keyed by the device id and channel read from the fragment arguments, and replies come back as
 * broadcasts that the inner receiver logs or turns into toasts. Direction buttons send start on
 * touch down and stop on release, while zoom, focus and auto send one start per tap through
 * onClick. Preset, cruise and the cruise-editing dialog share the same onClick, and the dialog's
 * buttons write rows into a layout field held by the fragment. The receiver is registered in
 * onActivityCreated and unregistered in onDestroy.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.ListviewAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.PTZInfoVO;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;

public class DeviceControlFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = DeviceControlFragment.class.getSimpleName();
    /**
     * Device id from the "DID" argument. It is passed unchanged as the first argument of every
     * DevicesManage call, so it stays null when no arguments were given.
     */
    private String DID;
    /**
     * Channel sent with every command. It is "0" until initView reads the "channel" argument, or
     * until setCurrentChannel replaces it. Bundle.getString gives null if the bundle lacks that
     * key.
     */
    private String channel = "0";
    /**
     * Last cruise command sent, "start" or "clear". ptzOperate also passes it as the direction for
     * the auto button, so before any cruise button is pressed that direction is the empty string.
     */
    private String cmd = "";
    /**
     * Speed string sent by ptzNormal and ptzControl; nothing in this class changes it.
     */
    private String speed = "5";
    /**
     * Which preset request was sent last: 1 after set, 2 after goto, 0 before either. The
     * RET_PTZ_PRESET branch of the receiver picks its toast from it.
     */
    private int presetOpt = 0;
    /**
     * True between a touch down and its up or cancel, so a second down on any direction button
     * sends no extra start.
     */
    private boolean isHoldDown = false;
    int viewId = 0;
    /** 上键 */
    private ImageView iv_ptz_up;
    /** 下键 */
    private ImageView iv_ptz_down;
    /** 左键 */
    private ImageView iv_ptz_left;
    /** 右键 */
    private ImageView iv_ptz_right;
    /** 自动键 */
    private ImageView iv_ptz_auto;
    /** 变倍- */
    private ImageView iv_zoom_reduce;
    /** 变倍+ */
    private ImageView iv_zoom_plus;
    /** 聚焦- */
    private ImageView iv_focus_reduce;
    /** 聚焦+ */
    private ImageView iv_focus_plus;
    /** 预设修改点 **/
    private ImageView iv_preset_modify;
    /** 预设运行点 **/
    private ImageView iv_preset_play;
    /** 巡航修改 **/
    private ImageView iv_cruise_modify;
    /** 巡航运行 **/
    private ImageView iv_cruise_play;
    /** 巡航删除 **/
    private ImageView iv_cruise_delete;
    
    /** 轨迹巡航修改 **/
    private ImageView iv_track_modify;
    /** 轨迹巡航运行 **/
    private ImageView iv_track_play;
    /** 轨迹巡航删除 **/
    private ImageView iv_track_delete;
    
    /** 巡航预置旋转框 **/
    private Spinner sp_preset;
    /** 巡航旋转框 **/
    private Spinner sp_cruise;
    /**轨迹巡航旋转框**/
    private Spinner sp_track;
    // 巡航设置界面
    private Spinner sp_preset_point, sp_residence_time, sp_cruise_speed;
    /**
     * Dialog from the last dialogCruise call; btn_close dismisses it and sets it back to null.
     */
    private AlertDialog dialogCruise;
    /**
     * Row container inside the latest cruise dialog. addIndex appends to it and clearIndex empties
     * it, and both do nothing while it is still null.
     */
    private LinearLayout ll_all_content;
    
    /**
     * 注册广播标识
     */
    private boolean isRegFilter = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_control, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run before initData, because initData sets adapters on spinners that
        // initView looks up.
        initView();
        regFilter();
        initData();
    }

    protected void initView() {
        // getView() returns the layout inflated in onCreateView, which has already run by the time
        // onActivityCreated is called.
        iv_ptz_up = (ImageView) getView().findViewById(R.id.iv_ptz_up);
        iv_ptz_left = (ImageView) getView().findViewById(R.id.iv_ptz_left);
        iv_ptz_auto = (ImageView) getView().findViewById(R.id.iv_ptz_auto);
        iv_ptz_right = (ImageView) getView().findViewById(R.id.iv_ptz_right);
        iv_ptz_down = (ImageView) getView().findViewById(R.id.iv_ptz_down);
        iv_zoom_reduce = (ImageView) getView().findViewById(R.id.iv_zoom_reduce);
        iv_zoom_plus = (ImageView) getView().findViewById(R.id.iv_zoom_plus);
        iv_focus_reduce = (ImageView) getView().findViewById(R.id.iv_focus_reduce);
        iv_focus_plus = (ImageView) getView().findViewById(R.id.iv_focus_plus);
        sp_preset = (Spinner) getView().findViewById(R.id.sp_preset);
        sp_cruise = (Spinner) getView().findViewById(R.id.sp_cruise);
        sp_track = (Spinner) getView().findViewById(R.id.sp_track);
        iv_preset_modify = (ImageView) getView().findViewById(R.id.iv_preset_modify);
        iv_preset_play = (ImageView) getView().findViewById(R.id.iv_preset_play);
        iv_cruise_modify = (ImageView) getView().findViewById(R.id.iv_cruise_modify);
        iv_cruise_play = (ImageView) getView().findViewById(R.id.iv_cruise_play);
        iv_cruise_delete = (ImageView) getView().findViewById(R.id.iv_cruise_delete);
        iv_track_modify = (ImageView) getView().findViewById(R.id.iv_track_modify);
        iv_track_play = (ImageView) getView().findViewById(R.id.iv_track_play);
        iv_track_delete = (ImageView) getView().findViewById(R.id.iv_track_delete);

        // The four direction buttons get a click listener here and a touch listener below. onTouch
        // sends their commands, and onClick has no branch for their ids.
        loadBtn(iv_ptz_up, iv_ptz_left, iv_ptz_auto, iv_ptz_right, iv_ptz_down,
                iv_focus_plus, iv_focus_reduce, iv_zoom_plus, iv_zoom_reduce);
        loadTouch(iv_ptz_up, iv_ptz_left, iv_ptz_right, iv_ptz_down);
        // These eight buttons are click-only; the three track buttons reach an empty branch in
        // onClick.
        loadClickBtn(iv_preset_modify, iv_preset_play, iv_cruise_modify, iv_cruise_play, iv_cruise_delete, iv_track_modify, iv_track_play, iv_track_delete);

        Bundle arguments = getArguments();
        if (arguments != null) {
            DID = arguments.getString("DID");
            channel = arguments.getString("channel");
        }
    }

    private void initData() {
        // The preset spinner holds "1" to "256", and onClick sends the selected text itself, so
        // picking the first entry sends preset "1".
        ArrayList<String> lists = new ArrayList<String>();
        for (int i = 1; i <= 256; i++) {
            lists.add(String.valueOf(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lists);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_preset.setAdapter(adapter);

        ArrayList<String> ctlist = new ArrayList<String>();
        for (int i = 1; i <= 16; i++) {
            ctlist.add(String.valueOf(i));
        }
        // One adapter holding "1" to "16" is shared by the cruise and track spinners. Cruise
        // commands send the selected position, so the entry "1" sends cruise "0".
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ctlist);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_cruise.setAdapter(adapter1);
        sp_track.setAdapter(adapter1);
    }

    /**
     * Touch listener only, used for the direction buttons so that a start goes out on press and a
     * stop on release.
     */
    private void loadTouch(ImageView... btns) {
        for (ImageView iv : btns) {
            iv.setOnTouchListener(this);
        }
    }

    private void loadClickBtn(ImageView... btns) {
        for (ImageView iv : btns) {
            iv.setOnClickListener(this);
        }
    }

    /**
     * Registers the same click listener as loadClickBtn; initView uses it for the movement, zoom,
     * focus and auto buttons.
     */
    private void loadBtn(ImageView... btns) {
        for (ImageView iv : btns) {
            iv.setOnClickListener(this);
        }
    }

    @SuppressLint("ClickableViewAccessibility") 
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only down, up and cancel are handled; moves and other actions send nothing.
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // The flag blocks a second start while a press is already held.
            if (!isHoldDown) {
                isHoldDown = true;
                ptzOperate(v.getId(), "start");
            }
            break;
        case MotionEvent.ACTION_UP:
            if (isHoldDown) {
                isHoldDown = false;
            }
            // Stop goes out on each up whether or not the flag was set.
            ptzOperate(v.getId(), "stop");
            break;
        case MotionEvent.ACTION_CANCEL:
            if (isHoldDown) {
                isHoldDown = false;
            }
            // A cancel ends the move the same way as an up, so the head gets a stop even when the
            // gesture is taken away from the button.
            ptzOperate(v.getId(), "stop");
            break;
        }
        
        // Returning false leaves the event to the view, so its pressed state and click handling
        // still run. onClick sends the zoom, focus and auto commands, one a tap, and none for the
        // direction ids.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Utils.isFastDoubleClick gates every button here, including the dialog's add, clear and
        // close buttons; a tap it rejects does nothing.
        if (!Utils.isFastDoubleClick()) {
            int id = v.getId();
            if (id == R.id.iv_preset_modify) {
                // presetOpt is set before the request so the RET_PTZ_PRESET reply shows the
                // matching toast.
                presetOpt = 1;
                String presetId = sp_preset.getSelectedItem().toString();
                DevicesManage.getInstance().ptzPreset(DID, channel, "set", presetId);
            } else if (id == R.id.iv_preset_play) {
                presetOpt = 2;
                String presetId = sp_preset.getSelectedItem().toString();
                DevicesManage.getInstance().ptzPreset(DID, channel, "goto", presetId);
            } else if (id == R.id.iv_cruise_modify) {
                if (dialogCruise != null) {
                    dialogCruise = null;
                }
                // A fresh dialog is built and shown on each press, and the dialog spinner and row
                // fields then point at the new dialog's views.
                dialogCruise = dialogCruise();
            } else if (id == R.id.iv_cruise_play) {
                cmd = "start";
                // The position is zero-based, so the spinner entry "3" sends cruise "2".
                int cruise = sp_cruise.getSelectedItemPosition();
                DevicesManage.getInstance().ptzCruise(DID, channel, cmd, String.valueOf(cruise), null, null, null);
            } else if (id == R.id.iv_cruise_delete) {
                cmd = "clear";
                int cruise = sp_cruise.getSelectedItemPosition();
                DevicesManage.getInstance().ptzCruise(DID, channel, cmd, String.valueOf(cruise), null, null, null);
            } else if (id == R.id.iv_zoom_plus || id == R.id.iv_zoom_reduce || id == R.id.iv_focus_plus
                    || id == R.id.iv_focus_reduce || id == R.id.iv_ptz_auto) {
                // Zoom, focus and auto send only a start per tap. ptzNormal takes no start or stop
                // word, and auto goes through ptzControl with the field cmd as its direction.
                ptzOperate(id, "start");
            } else if (id == R.id.iv_track_modify || id == R.id.iv_track_play || id == R.id.iv_track_delete) {
                // track buttons trigger no action
            } else if (id == R.id.btn_add) {
                // Adds one display row built from the three dialog spinners; addIndex itself sends
                // nothing to the device.
                addIndex();
            } else if (id == R.id.btn_clear) {
                // Clears on the device the cruise selected in the fragment's sp_cruise spinner,
                // not a value from the dialog, then empties the rows in the dialog.
                cmd = "clear";
                int cruise = sp_cruise.getSelectedItemPosition();
                DevicesManage.getInstance().ptzCruise(DID, channel, cmd, String.valueOf(cruise), null, null, null);
                clearIndex();
            } else if (id == R.id.btn_close) {
                // Dismiss, then drop the reference; a later tap on the cruise modify button builds
                // a new dialog.
                dialogCruise.dismiss();
                dialogCruise = null;
            }
        }
    }
    
    @SuppressLint("InflateParams") 
    private AlertDialog dialogCruise() {
        // The dialog is created and shown before its content is set. requestWindowFeature must
        // come before show, and setContentView below replaces the EditText set here as the view.
        AlertDialog cruiseDialog = new AlertDialog.Builder(getActivity()).create();
        cruiseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cruiseDialog.setView(new EditText(getActivity()));
        cruiseDialog.show();

        LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
        View view = mLayoutInflater.inflate(R.layout.layout_ptz_cruise_dialog, null, false);
        // These fields are overwritten on each call, so addIndex reads the spinners of the latest
        // dialog.
        sp_preset_point = (Spinner) view.findViewById(R.id.sp_preset_point);
        sp_residence_time = (Spinner) view.findViewById(R.id.sp_residence_time);
        sp_cruise_speed = (Spinner) view.findViewById(R.id.sp_cruise_speed);
        ll_all_content = (LinearLayout) view.findViewById(R.id.ll_all_content);
        // 巡航预置点
        ArrayList<String> list = new ArrayList<String>();
        // Preset point choices run from 1 to 256, residence time from 1 to 20 and speed from 1 to
        // 10. addIndex turns a position back into its value by adding one.
        for (int i = 1; i <= 256; i++) {
            list.add(String.valueOf(i));
        }
        ListviewAdapter adapter = new ListviewAdapter(getActivity(), list);
        sp_preset_point.setAdapter(adapter);
        // 停留时间
        ArrayList<String> times = new ArrayList<String>();
        for (int i = 1; i <= 20; i++) {
            times.add(String.valueOf(i));
        }
        ListviewAdapter adapter1 = new ListviewAdapter(getActivity(), times);
        sp_residence_time.setAdapter(adapter1);
        // 巡航速度
        ArrayList<String> speeds = new ArrayList<String>();
        for (int i = 1; i <= 10; i++) {
            speeds.add(String.valueOf(i));
        }
        ListviewAdapter adapter2 = new ListviewAdapter(getActivity(), speeds);
        sp_cruise_speed.setAdapter(adapter2);
        // 添加点
        Button btn_add = (Button) view.findViewById(R.id.btn_add);
        // The three dialog buttons use this fragment's onClick, which tells them apart by id.
        btn_add.setOnClickListener(this);
        // 清空点
        Button btn_clear = (Button) view.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(this);
        // 关闭
        Button btn_close = (Button) view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);
        // Setting the content after show puts the inflated layout into the visible dialog window.
        cruiseDialog.setContentView(view);
        return cruiseDialog;
    }

    private void addIndex() {
        // Does nothing until a cruise dialog has been built, since ll_all_content is set only in
        // dialogCruise.
        if (ll_all_content != null) {
            LinearLayout m_ll = new LinearLayout(getActivity());
            LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT 
                                                   , PublicFunction.dip2px(getActivity(), 35.0f));
            m_ll.setLayoutParams(mParam);
            m_ll.setGravity(Gravity.CENTER_VERTICAL);
            m_ll.setOrientation(LinearLayout.HORIZONTAL);
            
            // Positions are zero-based, so adding one gives the shown value. For example, position
            // 4 of the preset spinner gives 5, and position 2 of the time spinner gives 3, shown
            // as "3 s".
            int[] x = new int[] {sp_preset_point.getSelectedItemPosition() + 1, sp_residence_time.getSelectedItemPosition() + 1, sp_cruise_speed.getSelectedItemPosition() + 1};
            // Each pass adds one weighted cell. The vertical separators go after cells 0 and 1
            // only, so a row reads cell, line, cell, line, cell.
            for (int i = 0; i < 3; i++) {
                String str = "";
                switch (i) {
                case 0:
                    str = String.valueOf(x[0]);
                    break;
                case 1:
                    str = x[1] + " s";
                    break;
                case 2:
                    str = String.valueOf(x[2]);
                    break;
                default:
                    break;
                }
                TextView m_name = new TextView(getActivity());
                LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Equal weights give the three cells equal widths across the row.
                lParam.weight = 1f;
                m_name.setGravity(Gravity.CENTER);
                m_name.setLayoutParams(lParam);
                m_name.setText(str);
                
                TextView vline = new TextView(getActivity()); // 竖分割线
                LinearLayout.LayoutParams line_param = new LinearLayout.LayoutParams(PublicFunction.dip2px(getActivity(), 0.3f), LinearLayout.LayoutParams.MATCH_PARENT);
                vline.setBackgroundColor(getResources().getColor(R.color.gray));
                vline.setLayoutParams(line_param);
                m_ll.addView(m_name);
                if (i < 2) {
                    m_ll.addView(vline);
                }
            }
            // A horizontal line goes under every row, so emptying the list means removing lines as
            // well as rows.
            TextView hline = new TextView(getActivity()); // 横分割线
            LinearLayout.LayoutParams line_param_hor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PublicFunction.dip2px(getActivity(), 0.4f));
            hline.setBackgroundColor(getResources().getColor(R.color.gray));
            hline.setLayoutParams(line_param_hor);
            ll_all_content.addView(m_ll);    
            ll_all_content.addView(hline);
        }
    }

    private void clearIndex() {
        if (ll_all_content != null) {
            // Removes every row and separator in one call; the clear on the device side is sent
            // separately by onClick.
            ll_all_content.removeAllViews();
        }
    }
    
    /**
     * Later commands use the new channel, and so does the record built from a RET_PTZ_CAP reply;
     * DID stays the same.
     */
    public void setCurrentChannel(String channel) {
        this.channel = channel;
    }

    /**
     * The cmd parameter here is the start or stop word and shadows the field, which is why the
     * auto branch reads this.cmd. Ids not listed send nothing.
     */
    private void ptzOperate(int id, String cmd) {
        if (id == R.id.iv_ptz_up) {
            ptzControl(channel, "up", cmd);
        } else if (id == R.id.iv_ptz_left) {
            ptzControl(channel, "left", cmd);
        } else if (id == R.id.iv_ptz_auto) {
            ptzControl(channel, this.cmd, cmd);
        } else if (id == R.id.iv_ptz_right) {
            ptzControl(channel, "right", cmd);
        } else if (id == R.id.iv_ptz_down) {
            ptzControl(channel, "down", cmd);
        } else if (id == R.id.iv_zoom_reduce) {
            // Zoom and focus go through ptzNormal, which takes no start or stop word.
            ptzNormal(channel, "zoomout");
        } else if (id == R.id.iv_zoom_plus) {
            ptzNormal(channel, "zoomin");
        } else if (id == R.id.iv_focus_reduce) {
            ptzNormal(channel, "focus_near");
        } else if (id == R.id.iv_focus_plus) {
            ptzNormal(channel, "focus_far");
        }
    }
    
    private void ptzTrack(String cmd) {
        DevicesManage.getInstance().ptzTrack(DID, channel, cmd, "0");
    }
    
    private void ptzNormal(String channel, String cmd) {
        // Fills in DID and the shared speed; the last argument is a fixed string passed as is.
        DevicesManage.getInstance().ptzNormal(DID, channel, cmd, speed, "30");
    }
    
    private void ptzControl(String channel, String cmd, String action) {
        // cmd is the direction (up, down, left, right or the auto value) and action is start or
        // stop.
        DevicesManage.getInstance().ptzControl(DID, channel, cmd, speed, "0", action);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the actions added in regFilter reach this receiver. Normal, track and cruise
            // replies are only logged.
            if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_NORMAL")) {
                String result = intent.getStringExtra("result");
                Log.e(TAG, "RET_PTZ_NORMAL result:" + result);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_TRACK")) {
                String result = intent.getStringExtra("result");
                Log.e(TAG, "RET_PTZ_TRACK result:" + result);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_CAP")) {
                String result = intent.getStringExtra("result");
                // Only an ok reply is parsed; other results are ignored in this branch.
                if ("ok".equals(result)) {
                    String ptzSupport = intent.getStringExtra("ptzSupport");
                    String homeSupport = intent.getStringExtra("homeSupport");
                    String maxPresetCnt = intent.getStringExtra("maxPresetCnt");
                    String maxTrackCnt = intent.getStringExtra("maxTrackCnt");
                    String maxCruiseCnt = intent.getStringExtra("maxCruiseCnt");

                    try {
                        // Boolean.parseBoolean yields false for null or any text other than
                        // "true", ignoring case. Integer.parseInt throws NumberFormatException on
                        // a null or non-numeric count, which the catch logs. The built record is
                        // only logged.
                        PTZInfoVO ptzInfoVO = new PTZInfoVO(
                                DID,
                                channel,
                                Boolean.valueOf(Boolean.parseBoolean(ptzSupport)),
                                Boolean.valueOf(Boolean.parseBoolean(homeSupport)),
                                Integer.valueOf(Integer.parseInt(maxPresetCnt)),
                                Integer.valueOf(Integer.parseInt(maxTrackCnt)),
                                Integer.valueOf(Integer.parseInt(maxCruiseCnt)));
                        Log.e(TAG, "ptzInfoVO:" + ptzInfoVO.toString());
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "RET_PTZ_CAP invalid count: " + e.getMessage());
                    }
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_PRESET")) {
                String result = intent.getStringExtra("result");
                // The toast follows the last preset button pressed: 1 gives the update text, 2 the
                // run text, and 0 none.
                if ("ok".equals(result)) {
                    if (presetOpt == 1) {
                        Toast.makeShort(getActivity(), getString(R.string.ptz_preset_update));
                    } else if (presetOpt == 2) {
                        Toast.makeShort(getActivity(), getString(R.string.ptz_preset_run));
                    }
                }
                Log.e(TAG, "ptz_preset result:" + result);
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_CRUISE")) {
                String result = intent.getStringExtra("result");
                Log.e(TAG, "RET_PTZ_CRUISE result:" + result);
            }
        }

    };

    public void regFilter() {
        // The flag is set here so onDestroy knows a receiver was registered.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_PTZ_CAP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_CRUISE");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_TRACK");

        // Registered on the host activity, so onDestroy must unregister it from that same
        // activity.
        getActivity().registerReceiver(receiver, filter);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment is still attached to its activity during onDestroy, so getActivity returns
        // the context used for registering.
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiver);
        }
    }
}
