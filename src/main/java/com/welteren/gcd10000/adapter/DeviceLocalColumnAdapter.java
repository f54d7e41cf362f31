/*
 * Binds each device in the shared FList singleton to a row of the device list. Each row gets a
 * single-image or four-image layout chosen from the device id, an online, offline, loading or
 * password-error status, and greyed thumbnails when the device is offline. getView builds fresh
 * click and long-click listeners tied to the row's DeviceVO and position. Those listeners route
 * taps to AdapterUtil helpers, to DeviceAddActivity, or to the owning HomeLocalFragment for
 * deletion. The adapter reads FList directly on every call, so callers change FList first and then
 * call update() to redraw.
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
import com.welteren.gcd10000.fragment.local.HomeLocalFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.HeaderView;
import com.lingdian.common.tools.util.Tools;

public class DeviceLocalColumnAdapter extends BaseAdapter {

    private Context context;

    /**
     * Owning fragment; it supplies the Activity passed to AdapterUtil and handles deleteDevice for
     * both the delete icon and long presses.
     */
    private HomeLocalFragment homeFragment;

    public DeviceLocalColumnAdapter(Context context, HomeLocalFragment homeFragment) {
        this.context = context;
        this.homeFragment = homeFragment;
    }

    @Override
    public int getCount() {
        // Count and items come straight from the FList singleton with no local copy, so the list
        // view only reflects changes to FList after update() or another notify call.
        return FList.getInstance().size();
    }

    @Override
    public Object getItem(int position) {
        return FList.getInstance().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a device if FList is reordered.
        return position;
    }

    public void update() {
        notifyDataSetChanged();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Holder pattern: inflate and look up child views once, then cache them in the tag.
        // Because recycled rows reuse the same views, every visibility, filter, bitmap and
        // listener below is reset on each bind.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_column_list, parent, false);

            holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.pb_device_online = (ProgressBar) convertView.findViewById(R.id.pb_device_online);

            holder.iv_device_delete = (ImageView) convertView.findViewById(R.id.iv_device_delete);
            holder.iv_device_modify = (ImageView) convertView.findViewById(R.id.iv_device_modify);
            holder.iv_device_set = (ImageView) convertView.findViewById(R.id.iv_device_set);
            holder.iv_offline_img = (ImageView) convertView.findViewById(R.id.iv_offline_img);
            holder.tv_offline_text = (TextView) convertView.findViewById(R.id.tv_offline_text);

            holder.ll_more_camera = (LinearLayout) convertView.findViewById(R.id.ll_more_camera);

            holder.iv_device_img = (HeaderView) convertView.findViewById(R.id.iv_device_img);
            holder.iv_device_img0 = (HeaderView) convertView.findViewById(R.id.iv_device_img0);
            holder.iv_device_img1 = (HeaderView) convertView.findViewById(R.id.iv_device_img1);
            holder.iv_device_img2 = (HeaderView) convertView.findViewById(R.id.iv_device_img2);
            holder.iv_device_img3 = (HeaderView) convertView.findViewById(R.id.iv_device_img3);
            holder.iv_device_ap = (ImageView) convertView.findViewById(R.id.iv_device_ap);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceVO item = FList.getInstance().get(position);
        String did=item.getDid();

        boolean flag = false;

        // substring(5, 6) needs a did of at least six characters or it throws
        // StringIndexOutOfBoundsException. The uppercase makes 'n' match as well, so a sixth
        // character of 'n' or 'N' gives the four-tile layout and sets flag.
        if(did.substring(5, 6).toUpperCase().equals("N")){
            holder.ll_more_camera.setVisibility(View.VISIBLE);
            holder.iv_device_img.setVisibility(View.GONE);
            flag = true;
        }
        else{
            holder.ll_more_camera.setVisibility(View.GONE);
            holder.iv_device_img.setVisibility(View.VISIBLE);
        }

        int isOnline;
        // A missing status becomes 0, which matches neither 1 nor 2, so such a row falls through
        // to the loading spinner below.
        if (Tools.isEmpty(item.getIsOnline())) {
            isOnline = 0;

        } else {
            isOnline = item.getIsOnline();
        }

        int online = 0;
        int onlinetext = 0;

        // A recycled row may still carry the grey filter from an earlier offline device, and the
        // filter is only reapplied further down when the status is 2.
        holder.iv_device_img.clearColorFilter();
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();


        //设备在线：1；设备离线：2
        if (1 == isOnline) {
            online = R.drawable.online_icon;
            onlinetext = R.string.online;
        } else if (2 == isOnline) {
            online = R.drawable.no_online_icon;
            onlinetext = R.string.offline;
        }

        // online stays 0 unless the status is 1 or 2, since drawable ids are positive; any other
        // value shows the spinner and loading text.
        if (online > 0) {
            holder.pb_device_online.setVisibility(View.GONE);
            holder.iv_offline_img.setVisibility(View.VISIBLE);

            Drawable d = context.getResources().getDrawable(online);
            holder.iv_offline_img.setImageDrawable(d);

            holder.tv_offline_text.setText(context.getResources().getString(onlinetext));
            Integer validPwd = item.getValidPwd();
            // A password error overrides the status text and icon, but only when the status is
            // known. The isEmpty check keeps a null validPwd from being unboxed in the comparison.
            if (!Tools.isEmpty(validPwd) && validPwd == 1) {
                holder.tv_offline_text.setText(context.getResources().getString(R.string.pwd_error));
                holder.iv_offline_img.setImageDrawable(context.getResources().getDrawable(R.drawable.locked));
            }
        } else {
            holder.pb_device_online.setVisibility(View.VISIBLE);
            holder.tv_offline_text.setText(context.getResources().getString(R.string.loading));
            holder.iv_offline_img.setVisibility(View.GONE);
        }

        // AP模式设备显示AP图标
        boolean ap=item.isAP();
        if(ap){
            holder.iv_device_ap.setVisibility(View.VISIBLE);
        }else{
            holder.iv_device_ap.setVisibility(View.GONE);
        }

        holder.tv_device_name.setText(item.getName());

        // New listeners are built on each bind so they capture this row's current item and
        // position rather than those of a recycled row.
        MyOnClickListener myOnClickListener = new MyOnClickListener(item, position);
        DeleteOnLongClickListener deleteOnLongClick = new DeleteOnLongClickListener(item, position, convertView);

        // Clearing the bitmaps stops a recycled row from showing the previous device's picture
        // while updateImage loads. The second argument is the tile index, "0" to "3".
        holder.iv_device_img.setImageBitmap(null);
        holder.iv_device_img0.setImageBitmap(null);
        holder.iv_device_img1.setImageBitmap(null);
        holder.iv_device_img2.setImageBitmap(null);
        holder.iv_device_img3.setImageBitmap(null);


        if (flag){
            holder.iv_device_img0.updateImage(did, "0");
            holder.iv_device_img1.updateImage(did, "1");
            holder.iv_device_img2.updateImage(did, "2");
            holder.iv_device_img3.updateImage(did, "3");
        }
        else{
            holder.iv_device_img.updateImage(did, "0");

            // Single-image rows take taps and long presses on iv_device_img. Four-tile rows take
            // them on ll_more_camera, set below.
            holder.iv_device_img.setOnLongClickListener(deleteOnLongClick);

            holder.iv_device_img.setOnClickListener(myOnClickListener);

        }

        if (2 == isOnline) {
            int blackColor = context.getResources().getColor(R.color.grayest);
            // DARKEN with a grey colour dims every image view of an offline device, including the
            // hidden ones, so the next layout shown is already dimmed.
            holder.iv_device_img.setColorFilter(blackColor, PorterDuff.Mode.DARKEN);
            holder.iv_device_img0.setColorFilter(blackColor, PorterDuff.Mode.DARKEN);
            holder.iv_device_img1.setColorFilter(blackColor, PorterDuff.Mode.DARKEN);
            holder.iv_device_img2.setColorFilter(blackColor, PorterDuff.Mode.DARKEN);
            holder.iv_device_img3.setColorFilter(blackColor, PorterDuff.Mode.DARKEN);
        }

        holder.tv_device_name.setOnClickListener(myOnClickListener);

        holder.ll_more_camera.setOnClickListener(myOnClickListener);

        holder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);

        holder.iv_device_modify.setOnClickListener(myOnClickListener);

        holder.iv_device_set.setOnClickListener(myOnClickListener);

        holder.iv_device_delete.setOnClickListener(myOnClickListener);

       holder.iv_device_ap.setOnClickListener(myOnClickListener);


        return convertView;
    }


    /**
     * Caches the row's child views; stored in the row's tag and reused whenever the row is
     * recycled.
     */
    class ViewHolder {
        TextView tv_device_name;
        ProgressBar pb_device_online;

        ImageView iv_device_delete;
        ImageView iv_device_modify;
        ImageView iv_device_set;
        ImageView iv_offline_img;
        TextView tv_offline_text;

        LinearLayout ll_more_camera;

        HeaderView iv_device_img;
        HeaderView iv_device_img0;
        HeaderView iv_device_img1;
        HeaderView iv_device_img2;
        HeaderView iv_device_img3;

        ImageView iv_device_ap;

    }

    /* 长按 */
    public class DeleteOnLongClickListener implements View.OnLongClickListener {

        DeviceVO mDeviceVO = new DeviceVO();
        int position;
        View view;

        public DeleteOnLongClickListener(DeviceVO deviceVO, int position, View view) {
            this.mDeviceVO = deviceVO;
            this.position = position;
            this.view = view;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the click listener on the same view does
            // not also fire.
            homeFragment.deleteDevice(mDeviceVO, position);
            return true;
        }

    }

    @SuppressLint("NewApi")
    public class MyOnClickListener implements View.OnClickListener {

        DeviceVO mDeviceVO = new DeviceVO();
        int position;

        public MyOnClickListener(DeviceVO deviceVO, int position) {
            this.mDeviceVO = deviceVO;
            this.position = position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onClick(View view) {
            //屏蔽快速点击
            if (Utils.isFastDoubleClick()) {
                return;
            }

            //无网络时提示
            if (HttpOperate.getAPNType(context) == -1) {
                Toast.makeShort(context, R.string.server_data_exception);
                return;
            }

            int id = view.getId();

            // 设备画面
            if (id == R.id.iv_device_img) {
                // When isValidate returns true, the tap is abandoned.
                if (AdapterUtil.isValidate(context, mDeviceVO))
                    return;
                // When not on Wi-Fi and Constants.isDialog4G is set, the tap goes through
                // usedFraffic, with mode 0 for a single camera and 1 for the multi-camera path;
                // otherwise the device opens directly.
                if (!Utils.isWifi(context) && Constants.isDialog4G) {
                    AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
                } else {
                    AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
                }
            }
            // 设备名称
            else if (id == R.id.tv_device_name) {

                if (AdapterUtil.isValidate(context, mDeviceVO)) return;

                // Tapping the name repeats the sixth-character test from getView to choose between
                // operateNVR and operateIPC.
                if(((DeviceVO)mDeviceVO).getDid().substring(5, 6).toUpperCase().equals("N")){
                    if (!Utils.isWifi(context) && Constants.isDialog4G) {
                        AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
                    } else {
                        AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
                    }
                }
                else{
                    if (!Utils.isWifi(context) && Constants.isDialog4G) {
                        AdapterUtil.usedFraffic(homeFragment.getActivity(), 0, mDeviceVO);
                    } else {
                        AdapterUtil.operateIPC(homeFragment.getActivity(), mDeviceVO);
                    }
                }
            }
            // 设备修改
            else if (id == R.id.iv_device_modify) {
                // Opens the add screen in modify mode for this device, keyed by its DID.
                Intent intent = new Intent(context, DeviceAddActivity.class);
                intent.putExtra("DID", mDeviceVO.getDid());
                intent.putExtra("isModify", true);
                context.startActivity(intent);
            }
            // 设备设置
            else if (id == R.id.iv_device_set) {
                AdapterUtil.operateSet(homeFragment.getActivity(), mDeviceVO);
            }
            // 多摄像头图片
            else if (id == R.id.ll_more_camera) {

                if (AdapterUtil.isValidate(context, mDeviceVO)) return;
                if (!Utils.isWifi(context) && Constants.isDialog4G) {
                    AdapterUtil.usedFraffic(homeFragment.getActivity(), 1, mDeviceVO);
                } else {
                    AdapterUtil.operateNVR(homeFragment.getActivity(), mDeviceVO);
                }
            }
            // 设备删除
            else if (id == R.id.iv_device_delete) {
                // Same effect as a long press on the device image.
                homeFragment.deleteDevice(mDeviceVO, position);
            }
            // 设备配置热点
            else if(id==R.id.iv_device_ap){
                AdapterUtil.operateAP(homeFragment.getActivity(), mDeviceVO);
            }
            // 3D图标
            else if(id==R.id.iv_device_img_3d){
                AdapterUtil.operate3D(homeFragment.getActivity(), mDeviceVO);
            }


        }
    }

}
