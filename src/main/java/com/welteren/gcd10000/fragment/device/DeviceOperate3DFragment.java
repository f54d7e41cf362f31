/*
 * Provides the device screen's controls: a picture-quality popup menu, an audio monitor toggle, a
 * screenshot button, local recording, and a press-and-hold talk button. Each control sends a
 * request for the current device ID through the DevicesManage singleton. The device's answers
 * arrive later as broadcasts, and the receiver sends each one to a matching result handler, which
 * updates icons, labels and toasts. The fragment shares state with its host DeviceInfo3DActivity:
 * stream and recording flags, the selected quality, the talk flag and the audio flags. The
 * receiver is registered while the fragment is set up and unregistered in onDestroy.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceInfo3DActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.entity.PopupMenuVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.PopupMenuOperate;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备操作
 * Fragment
 */
@SuppressLint("ShowToast")
public class DeviceOperate3DFragment extends Fragment implements View.OnClickListener,View.OnTouchListener {
    /**
     * View references are bound once in initView and used by the click, touch and broadcast
     * handlers.
     */
    private LinearLayout ll_cut_photo, ll_album_video,ll_talk;
    private TextView tv_image_quality,tv_talk;
    private ImageView iv_cut_photo,iv_album_video, iv_monitor,iv_image_quality,iv_talk;
    /**
     * The host activity, which holds the shared stream, recording, quality and talk state that
     * this fragment reads and writes.
     */
    private DeviceInfo3DActivity activity;
    /**
     * ID of the device every request is sent to; it is read from the fragment arguments under the
     * key "DID".
     */
    private String DID;

    public PopupMenuOperate popupMenuOperate;//画质菜单
    /**
     * Time in milliseconds of the last accepted request to start recording, used to reject new
     * starts within 5000 ms.
     */
    private long timeLastOperate = 0;
    //画质
    private static final int QUALITY_SD = 1;
    /**
     * Quality codes that are sent in set requests, compared with the quality read from the device,
     * and used as menu item tags.
     */
    private static final int QUALITY_LD = 5;
    private static final int QUALITY_HD = 6;
    /**
     * True means the next monitor click will open audio; it is flipped before the request is sent
     * and restored by the result handler if the request fails.
     */
    private boolean isOpenAudio = true; //开启/关闭声音
    /**
     * Quality that was active before the latest menu choice, kept so a refused or failed change
     * can be rolled back.
     */
    private int lastQuality;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_operate, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast ties this fragment to DeviceInfo3DActivity; it fails if the fragment is hosted
        // by any other activity.
        activity = (DeviceInfo3DActivity) getActivity();
        mGestureDetector = new GestureDetector(activity, gesturedetector);
        // Views must be bound before setUpView registers the receiver, because every result
        // handler writes to these views.
        initView();
        setUpView();
    }

    protected GestureDetector mGestureDetector;

    private GestureDetector.SimpleOnGestureListener gesturedetector = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // A show-press gesture sends the start-speaking signal to the current device.
            speak("start");
            Log.e("gesturedetector", "gesturedetector,onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.e("gesturedetector", "gesturedetector,onLongPress");

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                float velocityY) {
            return false;
        }
    };

    protected void initView() {
        ll_cut_photo = (LinearLayout) getView().findViewById(R.id.ll_cut_photo);
        ll_album_video = (LinearLayout) getView().findViewById(R.id.ll_album_video);
        iv_cut_photo = (ImageView) getView().findViewById(R.id.iv_cut_photo);
        iv_album_video = (ImageView) getView().findViewById(R.id.iv_album_video);
        iv_monitor = (ImageView) getView().findViewById(R.id.iv_monitor);
        // Starts with the closed icon, which matches isOpenAudio being true (audio not yet
        // opened).
        iv_monitor.setImageDrawable(getResources().getDrawable(R.drawable.monitor_close));
        iv_image_quality= (ImageView) getView().findViewById(R.id.iv_image_quality);
        tv_image_quality= (TextView) getView().findViewById(R.id.tv_image_quality);

        iv_talk= (ImageView) getView().findViewById(R.id.iv_talk);
        ll_talk= (LinearLayout) getView().findViewById(R.id.ll_talk);
        tv_talk= (TextView) getView().findViewById(R.id.tv_talk);
        iv_image_quality.setOnClickListener(this);
        iv_monitor.setOnClickListener(this);
        ll_cut_photo.setOnClickListener(this);
        ll_album_video.setOnClickListener(this);
        // The talk area uses a touch listener instead of a click listener, so talking lasts from
        // press to release.
        ll_talk.setOnTouchListener(this);
    }

    private void setUpView() {
        regFilter();
        // DID must be set before initQualityDefault, because choosing a menu item sends requests
        // that use it.
        DID = getArguments().getString("DID");
        initQualityDefault();

    }

    private boolean isRegFilter = false;

    @Override
    public void onClick(View v) {
        // Clicks that Utils.isFastDoubleClick reports as rapid repeats are dropped, and no control
        // works until the activity reports an open stream.
        if(!Utils.isFastDoubleClick()){
            if(!activity.bOpenStream){
                Toast.makeShort(getActivity(), R.string.no_video);
                return;
            }
            int i = v.getId();
            if (i == R.id.iv_image_quality) {    //画质
                popupMenuOperate.showLocation(iv_image_quality, -190);
            } else if (i == R.id.iv_monitor) {   //打开/关闭监视
                audioOperate();

            } else if (i == R.id.ll_cut_photo) {   //截图
                activity.cutPhoto();

            } else if (i == R.id.ll_album_video) {
                //录像（本地影像）
                if(!activity.isOpenVideo){
                    // Only starting a recording is throttled, and stopping is not. Example: if a
                    // start is accepted at t and recording is stopped at t+2000, a new start at
                    // t+4000 is ignored because only 4000 ms have passed.
                    if(System.currentTimeMillis() - timeLastOperate >= 5000){
                        timeLastOperate = System.currentTimeMillis();
                        activity.startVideoImage();
                    }
                }else{
                    activity.stopVideoImage();
                }
            }
        }

    }

    /**
     * 打开/关闭声音
     */
    private void audioOperate(){
        // The audio icon changes only in openAudioResult or closeAudioResult, after the device
        // answers, not here.
        if (isOpenAudio) {
            isOpenAudio = false;
            DevicesManage.getInstance().openAudioStream(DID,"0");

        } else {
            isOpenAudio = true;
            DevicesManage.getInstance().closeAudioStream(DID,"0");

        }
    }

    /**
     * 设置画质
     */
    private void setImageQuality(){
        // While recording, a quality change is refused and activity.quality, already set by the
        // menu, is put back to lastQuality. Otherwise the code is sent as a decimal string, for
        // example 5 becomes "5".
        if(activity.isOpenVideo){
            Toast.makeShort(activity, getString(R.string.videoing_no_quality));
            activity.quality = lastQuality;
        }else{
            String json = String.valueOf(activity.quality);
            DevicesManage.getInstance().setDeviceImageQuality(DID, 0, json);
        }
    }

    public void regFilter() {
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_START_TALK");// 开启对讲
        intentFilter.addAction("com.welteren.gcd10000.RET_SPEAK");     // 开始说话
        intentFilter.addAction("com.welteren.gcd10000.RET_STOP_TALK");  //关闭对讲
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        intentFilter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        intentFilter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        // Registered on the host activity, so it must be unregistered on the same activity, which
        // onDestroy does.
        getActivity().registerReceiver(receiver, intentFilter);

    }

    //发送开启语音
    protected void startTalk() {
        DevicesManage.getInstance().startTalk(DID);
    }

    //发送说话信号
    protected void speak(String bool) {
        DevicesManage.getInstance().speak(DID, bool);
    }

    //发送关闭语音信号
    protected void stopTalk() {
        DevicesManage.getInstance().stopTalk(DID);
    }

    //开启语音结果
    protected void startTalkResult(Intent intent) {
        String result = intent.getStringExtra("result");
        // Any result other than "ok", including a missing extra, ends the talk session. The
        // speaking signal is sent only once the device has accepted the talk request.
        if (!"ok".equals(result)) {
            endTalk();
        }else{
            speak("start");  //发送开始说话信号
        }
        Log.e("DeviceOperateFragment", "startTalkResult,result=" + result);
    }

    //说话信号结果
    protected void speakResult(Intent intent) {
        String result = intent.getStringExtra("result");
        Log.e("DeviceOperateFragment", "speakResult,result=" + result);
    }

    //关闭语音结果
    protected void stopTalkResult(Intent intent) {
        String result = intent.getStringExtra("result");
        Log.e("DeviceOperateFragment", "stopTalkResult,result=" + result);
    }

    private void openAudioResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            // isAudioOperate tells onDestroy that an audio stream was opened and must be closed.
            activity.isAudioOperate = true;
            Toast.makeShort(getActivity(), getString(R.string.open_audio_success));
            iv_monitor.setImageDrawable(getResources().getDrawable(R.drawable.monitor));
        } else {
            // On failure the flag goes back to true, so the next click tries to open audio again.
            isOpenAudio = true;
            Toast.makeShort(getActivity(), getString(R.string.open_audio_fail));
        }
    }

    private void closeAudioResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if ("ok".equals(result)) {
            Toast.makeShort(getActivity(), getString(R.string.close_audio_success));
            iv_monitor.setImageDrawable(getResources().getDrawable(R.drawable.monitor_close));
        } else {
            // On failure the flag goes back to false, so the next click tries to close audio
            // again.
            isOpenAudio = false;
            Toast.makeShort(getActivity(), getString(R.string.close_audio_fail));

        }
    }

    private void getImageQualityResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if("ok".equals(result)){
            String qualityStr = intent.getStringExtra("quality");
            // Only codes 1 (SD) and 5 (LD) get their own icon. Any other number, such as 6 or 3,
            // is shown as HD, and the parsed value is stored in the activity either way.
            if(!Tools.isEmpty(qualityStr)){
                int quality = Integer.parseInt(qualityStr);
                if(!Tools.isEmpty(quality)&&quality==QUALITY_SD) {
                    iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.sd_gray));
                    tv_image_quality.setText(getString(R.string.quality_sd));
                }else if(!Tools.isEmpty(quality)&&quality==QUALITY_LD){
                    iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.ld_gray));
                    tv_image_quality.setText(getString(R.string.quality_ld));
                }else{//高清
                    iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.hd_gray));
                    tv_image_quality.setText(getString(R.string.quality_hd));
                }
                activity.setQuality(quality);
            }
        }
    }

    private void setImageQualityResult(Intent intent) {
        String imgQua = getString(R.string.quality_sd);
        String result = intent.getStringExtra("result");
        if("ok".equals(result)){
            // On success the icon follows activity.getQuality(), which the menu set before the
            // request was sent, so the device's answer does not need to carry the new value.
            int quality = activity.getQuality();
            if(!Tools.isEmpty(quality)&&quality==QUALITY_SD) {
                iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.sd_gray));
                imgQua =getString(R.string.quality_sd);
                tv_image_quality.setText(imgQua);
            }else if(!Tools.isEmpty(quality)&&quality==QUALITY_LD){
                iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.ld_gray));
                imgQua =getString(R.string.quality_ld);
                tv_image_quality.setText(imgQua);
            }else{//高清
                iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.hd_gray));
                imgQua =getString(R.string.quality_hd);
                tv_image_quality.setText(imgQua);
            }
            activity.updateVideoModeText();
            popupMenuOperate.updateData(initPopupMenu());
            // The video is restarted so the stream uses the new quality.
            restartVideo();
            Toast.makeShort(getActivity(),getString(R.string.imagequality_success, imgQua));

        }else{
            // On failure the toast names the quality that was requested, and only then is
            // activity.quality rolled back to lastQuality and the menu rebuilt from it.
            int requested = activity.getQuality();
            imgQua = getString(requested == QUALITY_SD ? R.string.quality_sd
                    : requested == QUALITY_LD ? R.string.quality_ld : R.string.quality_hd);
            activity.quality = lastQuality;
            popupMenuOperate.updateData(initPopupMenu());
            Toast.makeShort(getActivity(), getString(R.string.imagequality_fail, imgQua));
        }
    }

    private void restartVideo(){
        // activity.startVideo runs on a new background thread, not on the UI thread that delivers
        // the broadcast.
        new Thread(activity.startVideo).start();
    }
    /**
     * Sends each device-result action registered in regFilter to its handler; any other action is
     * ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)){
                getImageQualityResult(intent);
            }else if("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)){
                setImageQualityResult(intent);
            }else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {  //开启监视
                openAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {  //关闭监视
                closeAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_START_TALK".equals(action)) {  //开启对讲
                startTalkResult(intent);
            } else if ("com.welteren.gcd10000.RET_SPEAK".equals(action)) {  //说话信号
                speakResult(intent);
            } else if ("com.welteren.gcd10000.RET_STOP_TALK".equals(action)) {  //关闭对讲
                stopTalkResult(intent);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isRegFilter check keeps cleanup to a single run, and cleanup only happens if
        // regFilter was called.
        if (isRegFilter) {
            isRegFilter = false;
            // The audio stream is closed only if the activity reports both audio permission and an
            // audio stream opened earlier.
            if (activity.isAudioAuth && activity.isAudioOperate)
                DevicesManage.getInstance().closeAudioStream(DID, "0");
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Builds the three menu entries in the order HD, SD, LD. The entry whose tag equals
     * activity.quality gets the selected flag 1, and if no code matches, none is selected.
     */
    public List<PopupMenuVO> initPopupMenu() {
        int isSelectHD =0;
        int isSelectSD =0;
        int isSelectLD =0;
        if(activity.quality == QUALITY_HD){
            isSelectHD =1;
        }else if(activity.quality == QUALITY_SD){
            isSelectSD =1;
        }else if(activity.quality == QUALITY_LD){
            isSelectLD =1;
        }
        List<PopupMenuVO> menuList = new ArrayList<>();
        menuList.add(new PopupMenuVO(QUALITY_HD, getString(R.string.quality_hd), null,isSelectHD));
        menuList.add(new PopupMenuVO(QUALITY_SD, getString(R.string.quality_sd), null,isSelectSD));
        menuList.add(new PopupMenuVO(QUALITY_LD,getString(R.string.quality_ld),null,isSelectLD));
        return menuList;
    }

    private void initQualityDefault() {
        final List<PopupMenuVO> menuList = initPopupMenu();
        // menuList is captured by the listener, so position indexes that same list, whose order is
        // HD, SD, LD.
        popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, 80, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!Utils.isFastDoubleClick()) {
                    PopupMenuVO menuVO = menuList.get(position);
                    List<PopupMenuVO> list = new ArrayList<PopupMenuVO>();
                    for (PopupMenuVO vo : menuList) {
                        vo.setType(0);
                        list.add(vo);
                    }
                    menuVO.setType(1);
                    list.set(position, menuVO);
                    Integer tag = menuVO.getTag();
                    // The current quality is saved before it changes, so setImageQuality and
                    // setImageQualityResult can roll it back.
                    lastQuality = activity.quality;
                    switch (tag){
                        case QUALITY_SD:
                            activity.quality =QUALITY_SD;
                            break;
                        case QUALITY_LD:
                            activity.quality =QUALITY_LD;
                            break;
                        case QUALITY_HD:
                            activity.quality =QUALITY_HD;
                            break;
                        default:break;

                    }
                    // The request is sent before the menu is rebuilt, so the rebuilt menu shows
                    // any rollback that setImageQuality made while recording.
                    setImageQuality();
                    popupMenuOperate.hideLocation();
                    popupMenuOperate.updateData(initPopupMenu());
                }
            }
        });
    }

    private float moveX = 0,moveY = 0;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking with 0xFF removes the pointer index bits, so multi-touch down and up variants
        // compare as their plain actions.
        switch (event.getAction() & 0xFF) {
            case MotionEvent.ACTION_DOWN:
                if(!activity.bOpenStream){
                    Toast.makeShort(activity, R.string.no_video);
                    // Returning true even when the request is refused keeps the gesture, so the
                    // matching ACTION_UP still arrives and calls endTalk.
                    return true;
                }

                moveX = event.getX();
                moveY = event.getY();
                beginTalk();
                return true;
            case MotionEvent.ACTION_MOVE:

                float x = Math.abs(event.getX()-moveX);
                float y = Math.abs(event.getY()-moveY);
                // Moving more than 100 pixels on either axis ends talk. Example: a press at
                // (50,50) that moves to (50,170) gives y=120, so talk ends.
                if(activity.isTalk&&(x>100||y>100)){
                    endTalk();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTalk();
                break;
        }
        return false;
    }

    private AnimationDrawable animationVoice;
    /**开始语音*/
    public void beginTalk() {
        if(!activity.bOpenStream){
            Toast.makeShort(getActivity(), R.string.no_video);
            return;
        }
        // Only the start-talk request is sent here; the speaking signal follows in startTalkResult
        // when the device answers "ok".
        activity.isTalk = true;
        startTalk();
        tv_talk.setSelected(true);
        activity.startVoice();
        activity.iv_full_talk.setSelected(true);
        // The animation resource is set first, and then its drawable is read back as an
        // AnimationDrawable and kept so endTalk can stop it.
        iv_talk.setImageResource(R.anim.talk_state);
        animationVoice = (AnimationDrawable) iv_talk.getDrawable();
        animationVoice.start();
    }
    /**结束语音*/
    public void endTalk() {
        // The stop-speaking signal is sent before the talk session is closed.
        speak("stop");  //发送关闭说话信号
        activity.isTalk = false;
        tv_talk.setSelected(false);
        activity.iv_full_talk.setSelected(false);
        activity.stopVoice();
        stopTalk();
        iv_talk.setImageResource(R.drawable.talk);
        // endTalk also runs without a prior beginTalk, for example on ACTION_UP after a refused
        // press or when startTalkResult fails, so the animation may be null.
        if(animationVoice!=null){
            animationVoice.stop();
            animationVoice = null;
        }

    }

}
