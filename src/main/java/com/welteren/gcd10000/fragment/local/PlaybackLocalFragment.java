/*
 * Lists the devices held by FList for remote playback and opens PlaybackActivity for a tapped row.
 * initView finds the ListView and sets this fragment as its item listener, and setUpView then
 * attaches a VideoAdapter over the shared list field. loadVideoInfo rebuilds that list from FList,
 * but only once the adapter exists, so onResume fills the rows rather than setUpView's own call.
 * onItemClick reads the same list by position, so it must match what the adapter shows.
 */
package com.welteren.gcd10000.fragment.local;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.PlaybackActivity;
import com.welteren.gcd10000.adapter.VideoAdapter;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.core.utils.HttpOperate;

import java.util.ArrayList;
import java.util.List;

/**
 * ****************************************
 * 回放
 * ****************************************
 */
public class PlaybackLocalFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    // 设备列表
    private ListView             lv_playback_device;

    // 列表适配器
    private VideoAdapter         videoAdapter;
    // 数据对象
    private List<DevListVO>      list  = new ArrayList<DevListVO>();
    // 数据起始位置
    private Integer              start = 0;
    // 数据长度
    private Integer              limit = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    protected void initView() {
        hideLeftOperate();
        tv_page_title.setText(getString(R.string.remote_playback));
        hideRightOperate();
        // getView() returns the layout inflated in onCreateView, so this must run after that call.
        lv_playback_device = (ListView) getView().findViewById(R.id.lv_playback_device);
        lv_playback_device.setOnItemClickListener(this);
    }

    @Override
    protected void setUpView() {
        // videoAdapter is still null here, so loadVideoInfo returns without loading; the adapter
        // then gets this same list object, so later refills show up through update.
        list.clear();
        loadVideoInfo(start, limit);
        videoAdapter = new VideoAdapter(getActivity(), list);
        lv_playback_device.setAdapter(videoAdapter);
    }

    /**
     * 延迟两秒后刷新列表
     */
    public  void initTask(String  REFRESH) {
        // The no-argument Handler uses the calling thread's Looper, and the Runnable runs there
        // after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // With the default limit of 10, start becomes 11.
                start = limit + 1;
                videoAdapter.update(list);
            }
        }, 2000);
    }

    @SuppressLint("DefaultLocale")
    public void loadVideoInfo(int start, int limit) {

        if (videoAdapter != null) {
            list.clear();
            // 获取本地设备列表
            List<DeviceVO> fList = FList.getInstance().list();
            for (DeviceVO device : fList) {
                String did = device.getDid();
                int type = 0;
                // 设备ID第6位为"N"时类型为1
                if (did.substring(5, 6).toUpperCase().equals("N")) {
                    type = 1;
                }
                DevListVO deviceVO = new DevListVO();
                deviceVO.setValidPwd(device.isValidPwd());
                deviceVO.setId(device.getDid());
                deviceVO.setDid(device.getDid());
                deviceVO.setName(device.getName());
                deviceVO.setType(type);
                // The line flag is true whenever getIsOnline is anything but 1; for example, 0
                // gives true.
                deviceVO.setLine(1 != device.getIsOnline());
                list.add(deviceVO);
            }
            videoAdapter.update(list);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When getAPNType returns -1 the tap only shows a toast and nothing opens.
        if (HttpOperate.getAPNType(getActivity()) == -1) {
            Toast.makeShort(getActivity(), R.string.server_data_exception);
        } else {
            DevListVO devListVO = list.get(position);
            boolean isLine = devListVO.isLine();
            //判断，如果设备不在线，不可以点击部分功能
            if (isLine) {
                Toast.makeShort(getActivity(), getString(R.string.device_offline));
            } else if (devListVO.isValidPwd()) {// 密码错误
                Toast.makeShort(getActivity(), getString(R.string.pwd_error));
            } else {
                String DID = devListVO.getId();
                String name = devListVO.getName();
                Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                // PlaybackActivity receives the device id and name under the keys "DID" and
                // "name".
                intent.putExtra("DID", DID);
                intent.putExtra("name", name);
                getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoAdapter != null) {
            // Reloads each time the fragment resumes once setUpView has created the adapter, so
            // changes to FList made elsewhere appear here.
            loadVideoInfo(0, 10);
        }
    }
}
