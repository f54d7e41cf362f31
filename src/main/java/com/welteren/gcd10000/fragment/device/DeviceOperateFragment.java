/*
 * Runs the device-operation controls under a live video view: quality choice, audio monitoring,
 * snapshot, recording and push-to-talk, all acting through the hosting DeviceInfoActivity and its
 * monitor object. Clicks and touches send requests at once and often change local state before any
 * reply; results come back as broadcasts that a receiver registered in setUpView routes to one
 * handler per action. The quality handlers use qualityBeforeSet to restore the previous value when
 * a change is refused. The shared state lives mostly on the activity (quality, isTalk,
 * isOpenVideo, bOpenStream), so this fragment only works inside that activity and after
 * onActivityCreated has set the activity field.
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
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.entity.PopupMenuVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.PopupMenuOperate;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ShowToast")
public class DeviceOperateFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Device id read from the "DID" argument in setUpView; the DevicesManage talk calls below pass
     * it on, so they are only meaningful after setUpView has run.
     */
    private String DID;
    private final static int QUALITY_SD = 1;    //标清
    private final static int QUALITY_LD = 5;    //流畅
    private final static int QUALITY_HD = 6;    //高清

    private DeviceInfoActivity activity;
    private ImageView iv_cut_photo,iv_album_video,iv_monitor;
    private LinearLayout ll_cut_photo,ll_album_video,ll_talk;
    private ImageView iv_image_quality;
    private ImageView iv_talk;
    private TextView tv_image_quality;
    private TextView tv_talk;
    private AnimationDrawable animationVoice;
    /**
     * Time in milliseconds of the last accepted recording start; it starts at 0, so the first
     * start is never held back by the five-second limit.
     */
    private long timeLastOperate;

    /**
     * Guards onDestroy so the receiver is unregistered only if regFilter ran, and only once.
     */
    private boolean isRegFilter = false;
    /**
     * Flipped as soon as a monitor request is sent, before the device answers; the audio result
     * handlers flip it back when the request fails.
     */
    private boolean isOpenAudio = true;

    protected GestureDetector mGestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_device_operate, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored once here; every handler below reads and writes state on this activity, so none
        // of them may run before this line.
        activity=(DeviceInfoActivity)getActivity();
        mGestureDetector = new GestureDetector(activity, gestureListener);
        initView();
        setUpView();
    }

    protected void initView() {
        ll_cut_photo=(LinearLayout)getView().findViewById(R.id.ll_cut_photo);
        ll_album_video=(LinearLayout)getView().findViewById(R.id.ll_album_video);
        ll_talk=(LinearLayout)getView().findViewById(R.id.ll_talk);
        iv_cut_photo=(ImageView)getView().findViewById(R.id.iv_cut_photo);
        iv_album_video=(ImageView)getView().findViewById(R.id.iv_album_video);
        iv_monitor=(ImageView)getView().findViewById(R.id.iv_monitor);
        // The monitor icon starts in its closed form; openAudioResult switches it only on an "ok"
        // reply.
        iv_monitor.setImageDrawable(getResources().getDrawable(R.drawable.monitor_close));
        iv_image_quality=(ImageView)getView().findViewById(R.id.iv_image_quality);
        tv_image_quality=(TextView)getView().findViewById(R.id.tv_image_quality);
        iv_talk=(ImageView)getView().findViewById(R.id.iv_talk);
        tv_talk=(TextView)getView().findViewById(R.id.tv_talk);

        iv_image_quality.setOnClickListener(this);
        iv_monitor.setOnClickListener(this);
        ll_cut_photo.setOnClickListener(this);
        ll_album_video.setOnClickListener(this);
        // The talk area gets a touch listener, not a click listener, so that holding it down can
        // start talk and lifting the finger can end it.
        ll_talk.setOnTouchListener(this);
    }

    private void setUpView() {
        regFilter();
        DID=getArguments().getString("DID");
        initQualityDefault();
    }

    @Override
    public void onClick(View v) {
        // Drops taps that come too quickly after the previous one, before any stream check, so a
        // double tap sends a single request.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        // Every button needs an open stream; without one the user only sees a message and nothing
        // is sent.
        if(!activity.bOpenStream){
            Toast.makeShort(getActivity(),R.string.no_video);
        }else{
            int id = v.getId();
            if (id == R.id.iv_image_quality) {
                // The quality menu is built in initQualityDefault, which setUpView calls from
                // onActivityCreated, so it exists by the time a click can arrive.
                popupMenuOperate.showLocation(iv_image_quality,-190);
            } else if (id == R.id.iv_monitor) {
                audioOperate();
            } else if (id == R.id.ll_cut_photo) {
                activity.cutPhoto();
            } else if (id == R.id.ll_album_video) {
                if(!activity.isOpenVideo){
                    // Starting is limited to once per 5000 ms while stopping is not: after a start
                    // at 10000 ms, a tap at 13000 ms is ignored (3000 < 5000) and one at 15000 ms
                    // is accepted.
                    if(System.currentTimeMillis()-timeLastOperate>=5000L){//限制回放录像操作时间
                        timeLastOperate=System.currentTimeMillis();
                        activity.startVideoImage();
                    }
                }else{
                    activity.stopVideoImage();
                }
            }
        }
    }

    private void audioOperate(){
        // The flag is toggled before the command goes out; the two player codes stand for the two
        // directions and are passed on unchanged with the current channel set on the shared
        // entity.
        if (isOpenAudio){
            isOpenAudio=false;
            activity.entity.setChannel(activity.channel);
            activity.m_monitor.player(102, activity.entity);
        }else{
            isOpenAudio=true;
            activity.entity.setChannel(activity.channel);
            activity.m_monitor.player(103, activity.entity);
        }
    }

    private void setImageQuality(){
        // While recording, the new quality is not sent; the value the menu listener already wrote
        // to the activity is rolled back to qualityBeforeSet.
        if(activity.isOpenVideo){
            Toast.makeShort(activity, getString(R.string.videoing_no_quality));
            activity.setQuality(qualityBeforeSet);
        }else{
            // The chosen quality travels as a decimal string alongside the channel, for example
            // "5" for the LD choice.
            activity.entity.setData(activity.channel,String.valueOf(activity.quality));
            activity.m_monitor.player(205, activity.entity);
        }
    }

    /**
     * Registered on the activity rather than the fragment, so onDestroy must unregister it through
     * getActivity() to avoid a leaked receiver.
     */
    public void regFilter() {
        isRegFilter=true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_START_TALK");
        filter.addAction("com.welteren.gcd10000.RET_SPEAK");
        filter.addAction("com.welteren.gcd10000.RET_STOP_TALK");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
        filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        getActivity().registerReceiver(receiver, filter);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {
                getImageQualityResult(intent);
            } else if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
                setImageQualityResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
                openAudioResult(intent);
            } else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
                closeAudioResult(intent);
            } else if("com.welteren.gcd10000.RET_START_TALK".equals(action)){
                startTalkResult(intent);
            } else if("com.welteren.gcd10000.RET_SPEAK".equals(action)){
                speakResult(intent);
            } else if("com.welteren.gcd10000.RET_STOP_TALK".equals(action)){
                stopTalkResult(intent);
            }
        }
    };

    protected void startTalk() {
        DevicesManage.getInstance().startTalk(DID);
    }

    protected void speak(String action) {
        DevicesManage.getInstance().speak(DID, action);
    }

    protected void stopTalk() {
        DevicesManage.getInstance().stopTalk(DID);
    }

    /**
     * The three talk handlers only log the reply; talk state is driven from the touch handlers,
     * not from these results.
     */
    protected void startTalkResult(Intent intent) {
        String result = intent.getStringExtra("result");
        Log.e("DeviceOperateFragment", "startTalkResult,result="+result);
    }

    protected void speakResult(Intent intent) {
        String result = intent.getStringExtra("result");
        Log.e("DeviceOperateFragment", "speakResult,result="+result);
    }

    protected void stopTalkResult(Intent intent) {
        String result = intent.getStringExtra("result");
        Log.e("DeviceOperateFragment", "stopTalkResult,result="+result);
    }

    private void openAudioResult(Intent intent) {
        String result = intent.getStringExtra("result");
        // Only the exact string "ok" counts as success; a missing extra or any other text is
        // treated as failure.
        if("ok".equals(result)){
            activity.isAudioOperate=true;
            Toast.makeShort(getActivity(), getString(R.string.open_audio_success));
            iv_monitor.setImageDrawable(getResources().getDrawable(R.drawable.monitor));
        }else{
            // Restores the flag so the next tap asks to open audio again.
            isOpenAudio=true;
            Toast.makeShort(getActivity(), getString(R.string.open_audio_fail));
        }
    }

    private void closeAudioResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if("ok".equals(result)){
            Toast.makeShort(getActivity(), getString(R.string.close_audio_success));
            iv_monitor.setImageDrawable(getResources().getDrawable(R.drawable.monitor_close));
        }else{
            // Restores the flag so the next tap asks to close audio again.
            isOpenAudio=false;
            Toast.makeShort(getActivity(), getString(R.string.close_audio_fail));
        }
    }

    private void getImageQualityResult(Intent intent) {
        String result = intent.getStringExtra("result");
        if("ok".equals(result)){
            String qualityStr = intent.getStringExtra("quality");
            // An empty or absent quality value leaves both the activity and the display unchanged;
            // a non-numeric value would make parseInt throw.
            if (qualityStr == null || "".equals(qualityStr)){
                return;
            }
            int quality=Integer.parseInt(qualityStr);
            activity.setQuality(quality);
            if (!Tools.isEmpty(quality) && quality == QUALITY_SD) { // 标清
                iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.sd_gray));
                tv_image_quality.setText(getString(R.string.quality_sd));
            } else if (!Tools.isEmpty(quality) && quality == QUALITY_LD) { // 流畅
                iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.ld_gray));
                tv_image_quality.setText(getString(R.string.quality_ld));
            } else {    // 其它按高清处理
                iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.hd_gray));
                tv_image_quality.setText(getString(R.string.quality_hd));
            }
        }
    }

    private void setImageQualityResult(Intent intent) {
        // The SD label is the default.
        String imgQua=getString(R.string.quality_sd);
        String result = intent.getStringExtra("result");
        if("ok".equals(result)){
            // The quality read here is the one the menu listener set before sending, so success
            // simply confirms it.
            int quality=activity.getQuality();
            if (!Tools.isEmpty(quality) && quality == QUALITY_SD) { // 标清
                iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.sd_gray));
                imgQua=getString(R.string.quality_sd);
                tv_image_quality.setText(imgQua);
            } else if (!Tools.isEmpty(quality) && quality == QUALITY_LD) { // 流畅
                iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.ld_gray));
                imgQua=getString(R.string.quality_ld);
                tv_image_quality.setText(imgQua);
            } else {    // 其它按高清处理
                iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.hd_gray));
                imgQua=getString(R.string.quality_hd);
                tv_image_quality.setText(imgQua);
            }
            activity.updateVideoModeText();
            popupMenuOperate.updateData(initPopupMenu());
            // The stream is restarted on a background thread so the new quality applies without
            // blocking the UI thread.
            restartVideo();
            Toast.makeShort(getActivity(), getString(R.string.imagequality_success,imgQua));
        }else{
            // The label is worked out from the attempted value before rolling back, so the failure
            // message names the quality that was refused: from HD (6), choosing LD (5) and failing
            // shows the LD label and then sets the activity back to 6.
            int quality=activity.getQuality();
            if (quality == QUALITY_LD) {
                imgQua=getString(R.string.quality_ld);
            } else if (quality != QUALITY_SD) {
                imgQua=getString(R.string.quality_hd);
            }
            activity.setQuality(qualityBeforeSet);
            // The popup is rebuilt after the rollback so its checked entry matches the restored
            // quality.
            popupMenuOperate.updateData(initPopupMenu());
            Toast.makeShort(getActivity(), getString(R.string.imagequality_fail,imgQua));
        }
    }

    private void restartVideo(){
        // activity.startVideo is run as a Runnable on a new thread on each call; nothing here
        // waits for it.
        new Thread(activity.startVideo).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(isRegFilter){
            isRegFilter=false;
            // Monitor audio is told to stop only if it was both authorised and actually opened,
            // and this is done before the receiver goes away.
            if (activity.isAudioAuth && activity.isAudioOperate){
                activity.entity.setChannel(activity.channel);
                activity.m_monitor.player(101, activity.entity);
            }
            getActivity().unregisterReceiver(receiver);
        }
        // Talk is ended on destroy as well, so the microphone and voice mode are not left running
        // after the screen closes.
        if(activity.isTalk){
            activity.isTalk=false;
            endTalk();
        }
    }

    public PopupMenuOperate popupMenuOperate;
    /**
     * Quality in effect before the latest menu choice, kept so a refused or blocked change can be
     * undone.
     */
    private int qualityBeforeSet;

    // 选择视频质量
    public List<PopupMenuVO> initPopupMenu() {
        // At most one of these flags becomes 1; a quality outside 1, 5 and 6 leaves all three at 0
        // and the menu shows no entry as chosen.
        int hd = 0;
        int sd = 0;
        int ld = 0;
        if(activity.quality== QUALITY_HD){//6
            hd = 1;
        }else if(activity.quality== QUALITY_SD){//1
            sd = 1;
        }else if(activity.quality== QUALITY_LD){//5
            ld = 1;
        }

        // The order HD, SD, LD is fixed; the item listener looks up entries by position in the
        // first list built, so this order must not change.
        List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
        menuList.add(new PopupMenuVO(Integer.valueOf(QUALITY_HD), getString(R.string.quality_hd), null, Integer.valueOf(hd)));
        menuList.add(new PopupMenuVO(Integer.valueOf(QUALITY_SD), getString(R.string.quality_sd), null, Integer.valueOf(sd)));
        menuList.add(new PopupMenuVO(Integer.valueOf(QUALITY_LD), getString(R.string.quality_ld), null, Integer.valueOf(ld)));
        return menuList;
    }

    private void initQualityDefault() {
        final List<PopupMenuVO> menuList=initPopupMenu();
        popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, 80,new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // The lookup uses the list captured at setup, not the data later passed to
                // updateData; it stays correct only because each rebuilt list has the same tag at
                // each position.
                PopupMenuVO menuVO=menuList.get(position);
                List<PopupMenuVO> list=new ArrayList<PopupMenuVO>();
                for(PopupMenuVO vo:menuList){
                    vo.setType(0);
                    list.add(vo);
                }
                menuVO.setType(1);
                list.set(position,menuVO);
                Integer tag=menuVO.getTag();
                // Saved before overwriting so the failure path in setImageQualityResult and the
                // recording check in setImageQuality can restore it.
                qualityBeforeSet=activity.quality;
                // The tag is unboxed here; a tag that matches no case leaves the activity quality
                // as it was, and the request is still sent with that value.
                switch (tag) {
                    case QUALITY_HD:   //高清
                        activity.quality = QUALITY_HD;
                        break;
                    case QUALITY_LD:
                        activity.quality = QUALITY_LD; //流畅
                        break;
                    case QUALITY_SD:
                        activity.quality = QUALITY_SD; //标清
                        break;
                }
                // The popup shows the choice before the device confirms it. setImageQualityResult
                // rebuilds it from activity.quality once the device replies.
                setImageQuality();
                popupMenuOperate.hideLocation();
                popupMenuOperate.updateData(initPopupMenu());
            }
        });
    }

    // 设置双向语音的手势监听器
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Starting talk on any touch-down mirrors the press-and-hold behaviour of onTouch.
        public boolean onDown(MotionEvent e) {
            beginTalk();
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.e("Operate", "distanceX=" + distanceX + ",distanceY=" + distanceY);
            if (activity.isTalk) {
                // Any non-zero scroll while talking ends it, which is stricter than the 100-pixel
                // limit used in onTouch.
                if (Math.abs(distanceX) > 0 || Math.abs(distanceY) > 0) {
                    endTalk();
                }
            }

            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            endTalk();

            return true;
        }
    };

    private float moveX=0;
    private float moveY=0;
    /**
     * Records where the press began so movement is measured against that point rather than between
     * events.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN returns true even when no stream is open, so the view keeps sending
                // MOVE and UP events and endTalk still runs on release.
                if(!activity.bOpenStream){
                    Toast.makeShort(activity,R.string.no_video);
                }else{
                    moveX=event.getX();
                    moveY=event.getY();
                    beginTalk();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float x=Math.abs(event.getX()-moveX);
                float y=Math.abs(event.getY()-moveY);
                if (activity.isTalk) {
                    // Sliding more than 100 pixels on either axis cancels talk: a press at (50,
                    // 50) moved to (170, 60) gives x = 120 and ends it, while (120, 130) gives 70
                    // and 80 and keeps it.
                    if (x>100||y>100) {
                        endTalk();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting the finger or losing the gesture always ends talk, even if it never started,
            // so endTalk must cope with that case.
            case MotionEvent.ACTION_CANCEL:
                endTalk();
                break;
        }
        return false;
    }

    /**
     * 结束对讲
     */
    public void endTalk() {
        // Clears the shared talk flag first so the gesture and move checks stop calling endTalk
        // again.
        activity.isTalk = false;
        activity.m_monitor.setMode(false);
        activity.stopVoice();
        activity.iv_full_talk.setSelected(false);
        tv_talk.setSelected(false);
        iv_talk.setImageResource(R.drawable.talk);
        // The null check lets this run safely when beginTalk never ran, for example after a press
        // with no stream open.
        if(animationVoice!=null){
            animationVoice.stop();
            animationVoice=null;
        }
    }

    /**
     * 开始对讲
     */
    public void beginTalk() {
        // Sets the shared flag that the move and scroll handlers read before deciding to end talk.
        activity.isTalk = true;
        activity.m_monitor.setMode(true);
        activity.startVoice();
        activity.iv_full_talk.setSelected(true);
        tv_talk.setSelected(true);
        iv_talk.setImageResource(R.anim.talk_state);
        // The talk icon resource is an animation list, so its drawable can be cast and started; it
        // is stored so endTalk can stop it later.
        animationVoice = (AnimationDrawable) iv_talk.getDrawable();
        animationVoice.start();
    }

}
