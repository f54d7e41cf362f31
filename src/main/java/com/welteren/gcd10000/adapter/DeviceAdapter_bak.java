/*
 * Renders each device in the list from FList.getInstance() as one row of item_device_list and
 * routes taps on that row to device actions. getView picks the layout from the sixth character of
 * the device id: N for an NVR with four channel thumbnails, Q for a 3D image, and anything else
 * for a single camera image. It then shows the online state or a password-error mark and greys out
 * the thumbnails of offline devices. Each bind creates fresh listeners that capture the row's
 * DeviceVO and position. A long press then asks HomeFragment to delete that device, and a tap
 * starts viewing, editing or settings through AdapterUtil or DeviceAddActivity. Callers must call
 * update() after the list changes so the rows are rebuilt.
 */
package com.welteren.gcd10000.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceAddActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.HeaderView;
import com.lingdian.common.tools.util.Tools;

/**
 * 摄像机列表适配器
 *
 */
public class DeviceAdapter_bak extends BaseAdapter {

    private Context context;
    private HomeFragment homeFragment;
    /**
     * Held by reference, not copied, so getCount, getItem and getView read the list's current
     * contents; any change to it must be followed by update().
     */
    private FList flist;

    public DeviceAdapter_bak(Context context, HomeFragment homeFragment) {
        this.context = context;
        this.homeFragment = homeFragment;
        this.flist = FList.getInstance();
    }

    @Override
    public int getCount() {
        return this.flist.size();
    }

    @Override
    public Object getItem(int position) {
        return flist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id no longer names the same device once items are
        // added or removed.
        return position;
    }

    /**
     * Makes the ListView query getCount again and rebind the visible rows after flist has changed.
     */
    public void update() {
        this.notifyDataSetChanged();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled, so only a new row inflates the layout and looks up its views once
        // into a ViewHolder kept as the tag. A recycled row reuses those views, so every
        // visibility, filter and listener below must be set again for the new device.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(homeFragment.getActivity()).inflate(R.layout.item_device_list, parent, false);

            holder.tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
            holder.pb_device_online = (ProgressBar) view.findViewById(R.id.pb_device_online);
            holder.tv_device_online = (TextView) view.findViewById(R.id.tv_device_online);
            holder.iv_device_modify = (ImageView) view.findViewById(R.id.iv_device_modify);
            holder.iv_device_set = (ImageView) view.findViewById(R.id.iv_device_set);
            holder.ll_offline_content = (LinearLayout) view.findViewById(R.id.ll_offline_content);
            holder.iv_offline_img = (ImageView) view.findViewById(R.id.iv_offline_img);
            holder.tv_offline_text = (TextView) view.findViewById(R.id.tv_offline_text);
            holder.ll_more_camera = (LinearLayout) view.findViewById(R.id.ll_more_camera);
            holder.iv_device_img_3d = (HeaderView) view.findViewById(R.id.iv_device_img_3d);
            holder.iv_device_img = (HeaderView) view.findViewById(R.id.iv_device_img);
            holder.iv_device_img0 = (HeaderView) view.findViewById(R.id.iv_device_img0);
            holder.iv_device_img1 = (HeaderView) view.findViewById(R.id.iv_device_img1);
            holder.iv_device_img2 = (HeaderView) view.findViewById(R.id.iv_device_img2);
            holder.iv_device_img3 = (HeaderView) view.findViewById(R.id.iv_device_img3);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DeviceVO vo = flist.get(position);

        // The device type is the sixth character (index 5) of the id, so did must have at least
        // six characters or substring throws; case is ignored, so n and N both mean NVR.
        String did = vo.getDid();
        int isNVR = 0;
        // For an NVR the four-channel block replaces both single images, and isNVR selects the
        // four-thumbnail branch further down.
        if (did.substring(5, 6).toUpperCase().equals("N")) {
            holder.ll_more_camera.setVisibility(View.VISIBLE);
            holder.iv_device_img.setVisibility(View.GONE);
            holder.iv_device_img_3d.setVisibility(View.GONE);
            isNVR = 1;
        } else if (did.substring(5, 6).toUpperCase().equals("Q")) {
            holder.ll_more_camera.setVisibility(View.GONE);
            holder.iv_device_img.setVisibility(View.GONE);
            holder.iv_device_img_3d.setVisibility(View.VISIBLE);
        } else {
            holder.ll_more_camera.setVisibility(View.GONE);
            holder.iv_device_img.setVisibility(View.VISIBLE);
            holder.iv_device_img_3d.setVisibility(View.GONE);
        }

        // Hidden by default and shown again only for status 2, since a recycled row may still
        // carry the previous device's offline overlay.
        holder.ll_offline_content.setVisibility(View.GONE);
        int isOnline = 0;
        // A status that Tools.isEmpty treats as empty counts as 0. That matches neither 1 nor 2,
        // so the row shows the loading spinner.
        if (Tools.isEmpty(vo.getIsOnline())) {
            isOnline = 0;
        } else {
            isOnline = vo.getIsOnline();
        }
        int online = 0;
        int onlinetext = 0;
        // Filters left from a recycled offline row are cleared first; they are applied again
        // further down only when this device is offline.
        holder.iv_device_img.clearColorFilter();
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();
        // Status 1 maps to the online icon and text, and status 2 to the offline icon, text and
        // overlay. Any other value, for example 0, leaves online at 0 and keeps the spinner
        // showing.
        if (1 == isOnline) {
            online = R.drawable.online_icon;
            onlinetext = R.string.online;
        } else if (2 == isOnline) {
            online = R.drawable.no_online_icon;
            onlinetext = R.string.offline;
            holder.ll_offline_content.setVisibility(View.VISIBLE);
        }
        // A nonzero drawable id means the status was 1 or 2, so the text replaces the spinner.
        if (online > 0) {
            holder.pb_device_online.setVisibility(View.GONE);
            holder.tv_device_online.setVisibility(View.VISIBLE);
            Drawable drawable = context.getResources().getDrawable(online);
            holder.iv_offline_img.setImageDrawable(drawable);
            String text = context.getResources().getString(onlinetext);
            // 所要连接设备密码错误
            Integer validPwd = vo.getValidPwd();
            // A password error (validPwd equal to 1) overrides both the text and the icon, whether
            // the device is online or offline. An empty flag is skipped before it is compared.
            if (!Tools.isEmpty(validPwd) && validPwd == 1) {
                text = context.getResources().getString(R.string.pwd_error);
                drawable = context.getResources().getDrawable(R.drawable.locked);
            }
            holder.iv_offline_img.setImageDrawable(drawable);
            holder.tv_device_online.setText(text);
            holder.tv_offline_text.setText(text);
        } else {
            holder.pb_device_online.setVisibility(View.VISIBLE);
            holder.tv_device_online.setVisibility(View.GONE);
        }
        holder.tv_device_name.setText(vo.getName());

        // 为事件绑定监听
        MyOnClickListener myOnClickListener = new MyOnClickListener(vo);
        // New listeners on every bind capture this row's DeviceVO and position, so a recycled view
        // never acts on the device it showed before.
        DeleteOnLongClickListener deleteOnLongClick = new DeleteOnLongClickListener(vo, position);
        // An NVR loads channels 0 to 3 into its four thumbnails. Any other device loads channel 0
        // into both the 3D image and the single image, and only one of them is visible.
        if (isNVR > 0) {// NVR
            holder.iv_device_img0.updateImage(did, "0");
            holder.iv_device_img1.updateImage(did, "1");
            holder.iv_device_img2.updateImage(did, "2");
            holder.iv_device_img3.updateImage(did, "3");
        } else {
            holder.iv_device_img_3d.updateImage(did, "0");
            holder.iv_device_img_3d.setOnLongClickListener(deleteOnLongClick);
            holder.iv_device_img_3d.setOnClickListener(myOnClickListener);
            holder.iv_device_img.updateImage(did, "0");
            holder.iv_device_img.setOnLongClickListener(deleteOnLongClick);
            holder.iv_device_img.setOnClickListener(myOnClickListener);
        }
        // DARKEN with the grey colour keeps the darker of each pixel and the grey, so offline
        // thumbnails appear greyed out.
        if (2 == isOnline) {
            int color = context.getResources().getColor(R.color.grayest);
            holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
            holder.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
        }
        holder.ll_more_camera.setOnClickListener(myOnClickListener);
        holder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);
        holder.iv_device_modify.setOnClickListener(myOnClickListener);
        holder.iv_device_set.setOnClickListener(myOnClickListener);
        holder.iv_device_img_3d.setOnClickListener(myOnClickListener);
        return view;
    }

    class ViewHolder {
        TextView tv_device_name;
        ProgressBar pb_device_online;
        TextView tv_device_online;
        TextView tv_offline_text;
        ImageView iv_device_modify;
        ImageView iv_device_set;
        ImageView iv_offline_img;
        LinearLayout ll_offline_content;
        LinearLayout ll_more_camera;
        HeaderView iv_device_img_3d;
        HeaderView iv_device_img;
        HeaderView iv_device_img0;
        HeaderView iv_device_img1;
        HeaderView iv_device_img2;
        HeaderView iv_device_img3;
    }

    /**
     * A long press on a camera image or the NVR block hands the captured device and its row
     * position to HomeFragment.deleteDevice. Returning true consumes the event, so no click fires
     * after it.
     */
    public class DeleteOnLongClickListener implements View.OnLongClickListener {
        DeviceVO mDeviceVO = new DeviceVO();
        int position;

        public DeleteOnLongClickListener(DeviceVO deviceVO, int position) {
            mDeviceVO = deviceVO;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            homeFragment.deleteDevice(mDeviceVO, position);
            return true;
        }
    }

    @SuppressLint("NewApi")
    public class MyOnClickListener implements View.OnClickListener {
        DeviceVO mDeviceVO = new DeviceVO();

        public MyOnClickListener(DeviceVO deviceVO) {
            mDeviceVO = deviceVO;
        }

        @Override
        public void onClick(View view) {
            // 防止重复点击
            if (Utils.isFastDoubleClick()) {
                return;
            }
            // When getAPNType reports -1, only a short toast is shown and no device action starts.
            if (HttpOperate.getAPNType(context) == -1) {
                Toast.makeShort(context, R.string.server_data_exception);
            } else {
                int id = view.getId();
                if (id == R.id.iv_device_img) {
                    // Viewing starts only when isValidate returns false. Off Wi-Fi, usedFraffic is
                    // called first with 0 for a single camera; on Wi-Fi, operateIPC is called
                    // directly.
                    if (!AdapterUtil.isValidate(context, mDeviceVO)) {
                        if (!Utils.isWifi(context)) {// 流量
                            AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
                        } else {
                            AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
                        }
                    }
                } else if (id == R.id.iv_device_img_3d) {
                    AdapterUtil.operate3D(homeFragment.getActivity(), mDeviceVO);
                } else if (id == R.id.iv_device_modify) {
                    // 修改
                    Intent intent = new Intent(context, DeviceAddActivity.class);

                    // The device id goes under the DID key, and isModify is set to true so
                    // DeviceAddActivity gets the edit flag for this device.
                    intent.putExtra("DID", mDeviceVO.getDid());
                    intent.putExtra("isModify", true);
                    context.startActivity(intent);
                } else if (id == R.id.iv_device_set) {
                    AdapterUtil.operateSet(homeFragment.getActivity(), mDeviceVO);

                } else if (id == R.id.ll_more_camera) {
                    // Same checks as the single image, but the mobile-data path passes 1 to
                    // usedFraffic and the Wi-Fi path calls operateNVR.
                    if (!AdapterUtil.isValidate(context, mDeviceVO)) {
                        if (!Utils.isWifi(context)) {// 流量
                            AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
                        } else {
                            AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
                        }
                    }
                }
            }
        }
    }

}
