/*
 * Builds the home screen's group list, one row per group, in two layouts chosen by how many
 * devices the group holds: a single large camera image, or a panel of up to four camera slots.
 * Each device's online state comes from the FList singleton and is shown as a label and a gray
 * darken filter. The group as a whole is marked online if any device is online, and that mark is
 * stored back onto the GroupVO. Click listeners read the mark later to decide whether to open
 * playback. A long press hands the group and its position to the HomeFragment for deletion.
 */
package com.welteren.gcd10000.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.HeaderView;
import com.lingdian.common.tools.util.Tools;

import java.util.List;

/**
 * 类说明：分组视图展示列表Adapter
 */
public class GroupAdapter extends BaseAdapter {
    private Context context;
    /**
     * Receives group deletion requests from long presses on a row.
     */
    private HomeFragment homeFragment;
    /**
     * Backing data for the rows; replaced as a whole by update rather than edited in place.
     */
    private List<GroupVO> list;

    public GroupAdapter(Context context, HomeFragment homeFragment, List<GroupVO> list) {
        this.context = context;
        this.homeFragment = homeFragment;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just row positions, so they are not stable when the list is replaced or
        // reordered.
        return position;
    }

    /**
     * Swaps in the new list reference and redraws every visible row from it.
     */
    public void update(List<GroupVO> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated only when there is no recycled view; the holder then caches the child
        // lookups so rebinds skip findViewById.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_group_list, parent, false);

            //1.获取基本控件
            holder.tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
            holder.iv_device_modify = (ImageView) view.findViewById(R.id.iv_device_modify);
            holder.tv_isline_text = (TextView) view.findViewById(R.id.tv_isline_text);
            holder.tv_isline_text0 = (TextView) view.findViewById(R.id.tv_isline_text0);
            holder.tv_isline_text1 = (TextView) view.findViewById(R.id.tv_isline_text1);
            holder.tv_isline_text2 = (TextView) view.findViewById(R.id.tv_isline_text2);
            holder.tv_isline_text3 = (TextView) view.findViewById(R.id.tv_isline_text3);

            holder.tv_channel_name = (TextView) view.findViewById(R.id.tv_channel_name);
            holder.tv_channel_name0 = (TextView) view.findViewById(R.id.tv_channel_name0);
            holder.tv_channel_name1 = (TextView) view.findViewById(R.id.tv_channel_name1);
            holder.tv_channel_name2 = (TextView) view.findViewById(R.id.tv_channel_name2);
            holder.tv_channel_name3 = (TextView) view.findViewById(R.id.tv_channel_name3);

            holder.ll_more_camera = (LinearLayout) view.findViewById(R.id.ll_more_camera);
            holder.rl_device_content = (RelativeLayout) view.findViewById(R.id.rl_device_content);

            //3.获取监控视频图片控件
            holder.iv_device_img = (HeaderView) view.findViewById(R.id.iv_device_img);
            holder.iv_device_img0 = (HeaderView) view.findViewById(R.id.iv_device_img0);
            holder.iv_device_img1 = (HeaderView) view.findViewById(R.id.iv_device_img1);
            holder.iv_device_img2 = (HeaderView) view.findViewById(R.id.iv_device_img2);
            holder.iv_device_img3 = (HeaderView) view.findViewById(R.id.iv_device_img3);
            // The holder is stored on the view so the else branch can get it back when this view
            // is recycled.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        //获取分组数据展示
        GroupVO vo = list.get(position);
        List<GroupDeviceVO> devices = vo.getDevices();
        String name = vo.getName();
        int flag = 0;
        // A null device list counts as zero devices; neither branch below then fills any slot, and
        // the group is marked offline.
        int size = devices != null ? devices.size() : 0;
        // Two or more devices show the multi-camera panel, while zero or one shows the single
        // layout; flag records which layout was chosen.
        if (devices != null && size > 1) {//判断后台组数据长度
            holder.ll_more_camera.setVisibility(View.VISIBLE);
            holder.rl_device_content.setVisibility(View.GONE);
            flag = 1;
        } else {
            holder.ll_more_camera.setVisibility(View.GONE);
            holder.rl_device_content.setVisibility(View.VISIBLE);
        }
        // A recycled row may still carry the darken filter from an earlier offline device, so all
        // five images are cleared before any filter is applied again.
        holder.iv_device_img.clearColorFilter();
        holder.iv_device_img0.clearColorFilter();
        holder.iv_device_img1.clearColorFilter();
        holder.iv_device_img2.clearColorFilter();
        holder.iv_device_img3.clearColorFilter();

        holder.tv_device_name.setText(name);
        // Becomes true as soon as any one device in the group reports online.
        boolean onlineFlag = false;
        FList fList = FList.getInstance();
        if (flag > 0) {//多个摄像头
            // Slots beyond the group's device count are hidden so a recycled row shows no stale camera.
            int vis2 = size > 2 ? View.VISIBLE : View.INVISIBLE;
            int vis3 = size > 3 ? View.VISIBLE : View.INVISIBLE;
            holder.iv_device_img2.setVisibility(vis2);
            holder.tv_isline_text2.setVisibility(vis2);
            holder.tv_channel_name2.setVisibility(vis2);
            holder.iv_device_img3.setVisibility(vis3);
            holder.tv_isline_text3.setVisibility(vis3);
            holder.tv_channel_name3.setVisibility(vis3);
            // Fills one slot per device in list order; the switch below ignores a fifth device and
            // beyond, so a six-device group shows only its first four.
            for (int i = 0; i < size; i++) {
                GroupDeviceVO gdvo = devices.get(i);
                String did = gdvo.getDid();
                String channel = gdvo.getChannel();
                String alias = gdvo.getAlias();
                // The multi-camera path reads the state from the full DeviceVO, whereas the single
                // path below asks FList.getState directly.
                DeviceVO device = fList.getDeviceVOById(did);
                int isOnline;
                // An unset state is treated as 0, which keeps the loading text.
                if (Tools.isEmpty(device.getIsOnline())) {//若在线未被赋值则置位0
                    isOnline = 0;
                } else {
                    isOnline = device.getIsOnline();
                }
                // A color of 0 means no filter is applied, so online and loading slots keep their
                // natural colors.
                int color = 0;
                // Loading is the default text; it stays for any state other than 1 or 2.
                String text = context.getString(R.string.loading);
                if (isOnline == 1) {//在线
                    onlineFlag = true;
                    text = context.getString(R.string.online);
                } else if (isOnline == 2) {//不在线
                    color = context.getResources().getColor(R.color.grayest);
                    text = context.getString(R.string.offline);
                }
                switch (i) {
                    case 0:
                        if (color != 0) {
                            holder.iv_device_img0.setColorFilter(color, PorterDuff.Mode.DARKEN);
                        }
                        holder.tv_isline_text0.setText(text);
                        holder.tv_channel_name0.setText(alias);
                        holder.iv_device_img0.updateImage(did, channel);
                        break;
                    case 1:
                        if (color != 0) {
                            holder.iv_device_img1.setColorFilter(color, PorterDuff.Mode.DARKEN);
                        }
                        holder.tv_isline_text1.setText(text);
                        holder.tv_channel_name1.setText(alias);
                        holder.iv_device_img1.updateImage(did, channel);
                        break;
                    case 2:
                        if (color != 0) {
                            holder.iv_device_img2.setColorFilter(color, PorterDuff.Mode.DARKEN);
                        }
                        holder.tv_isline_text2.setText(text);
                        holder.tv_channel_name2.setText(alias);
                        holder.iv_device_img2.updateImage(did, channel);
                        break;
                    case 3:
                        if (color != 0) {
                            holder.iv_device_img3.setColorFilter(color, PorterDuff.Mode.DARKEN);
                        }
                        holder.tv_isline_text3.setText(text);
                        holder.tv_channel_name3.setText(alias);
                        holder.iv_device_img3.updateImage(did, channel);
                        break;
                    default:
                        break;
                }
            }
        } else if (size > 0) {//单个摄像头
            // Exactly one device: only the large image and its two labels are filled.
            GroupDeviceVO gvo = devices.get(0);
            String did = gvo.getDid();
            String channel = gvo.getChannel();
            String alias = gvo.getAlias();
            int isOnline = fList.getState(did);
            String text = context.getString(R.string.loading);
            if (isOnline == 1) {//在线
                onlineFlag = true;
                text = context.getString(R.string.online);
            } else if (isOnline == 2) {//不在线
                text = context.getString(R.string.offline);
                int color = context.getResources().getColor(R.color.grayest);
                // Only the offline state darkens the image; loading and online leave it cleared.
                holder.iv_device_img.setColorFilter(color, PorterDuff.Mode.DARKEN);
            }
            holder.tv_isline_text.setText(text);
            holder.tv_channel_name.setText(alias);
            holder.iv_device_img.updateImage(did, channel);
        }
        // The group mark is 1 if any device is online and 2 otherwise. For example, a group whose
        // devices are loading (0) and offline (2) is marked 2, so a tap later shows the offline
        // toast rather than the loading one.
        if (onlineFlag) {
            vo.setIsOnline(1);
        } else {
            vo.setIsOnline(2);
        }
        // New listeners are made on every bind so they hold this row's current group and position,
        // not those of the row the view last showed.
        MyOnClickListener myOnClickListener = new MyOnClickListener(vo);
        DeleteOnLongClickListener deleteOnLongClick = new DeleteOnLongClickListener(vo, position);
        // The long press for deletion is set only on the single image and the multi panel; the
        // edit icon takes a plain click only.
        holder.iv_device_img.setOnLongClickListener(deleteOnLongClick);
        holder.iv_device_img.setOnClickListener(myOnClickListener);
        holder.ll_more_camera.setOnClickListener(myOnClickListener);
        holder.ll_more_camera.setOnLongClickListener(deleteOnLongClick);
        holder.iv_device_modify.setOnClickListener(myOnClickListener);

        return view;
    }

    /**
     * 加载时禁止用户操作
     *
     * @param isOnline 0正在加载，1在线，2不在线
     * @return true 表示正在加载或不在线，需禁止操作；false 表示在线
     */
    private boolean loadingWait(int isOnline) {
        // States other than 0, 1 and 2 also block the action, but without a toast.
        boolean isWait = true;
        if (isOnline == 0) {
            Toast.makeShort(context, context.getString(R.string.loading_wait));
        } else if (2 == isOnline) {
            Toast.makeShort(context, context.getString(R.string.device_offline));
        } else if (1 == isOnline) {
            isWait = false;
        }
        return isWait;
    }

    /**
     * 类说明: 摄像头视频播放按钮监听
     */
    @SuppressLint("NewApi")
    public class MyOnClickListener implements android.view.View.OnClickListener {
        GroupVO mGroupVO = new GroupVO();

        public MyOnClickListener(GroupVO groupVO) {
            mGroupVO = groupVO;
        }

        @Override
        public void onClick(View view) {
            //防止快速点击
            if (!Utils.isFastDoubleClick()) {
                // The state is the group mark that getView last stored, not a fresh device query.
                int isOnline = mGroupVO.getIsOnline();
                int id = view.getId();
                if (id == R.id.iv_device_img) {
                    if (!loadingWait(isOnline)) {//非加载中或不在线进行跳转
                        // Off Wi-Fi, the mobile-data path is taken instead; it gets 0 from the
                        // single image and 1 from the multi panel, along with the group.
                        if (!Utils.isWifi(context)) {
                            AdapterUtil.usedFraffic(context, 0, mGroupVO);
                        } else {
                            AdapterUtil.operateSingle(context, mGroupVO);
                        }
                    }
                } else if (id == R.id.iv_device_modify) {
                    // The edit screen receives the whole group under the "group" key; unlike the
                    // camera taps, this is not gated by online state.
                    Intent itMonitor = new Intent(context, GroupAddActivity.class);
                    itMonitor.putExtra("group", mGroupVO);
                    context.startActivity(itMonitor);
                } else if (id == R.id.ll_more_camera) {
                    if (!loadingWait(isOnline)) {//非加载中或不在线进行跳转
                        if (!Utils.isWifi(context)) {//判断是否使用移动网络
                            AdapterUtil.usedFraffic(context, 1, mGroupVO);
                        } else {
                            AdapterUtil.operateMore(context, mGroupVO);
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除分组
     */
    public class DeleteOnLongClickListener implements View.OnLongClickListener {

        GroupVO mGroupVO = new GroupVO();
        int position;

        public DeleteOnLongClickListener(GroupVO groupVO, int position) {
            mGroupVO = groupVO;
            // The position is fixed when the row is bound and is passed on to the fragment as is.
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            homeFragment.deleteGroup(mGroupVO, position);
            // Returning true consumes the long press, so the view's click listener does not also
            // fire for the same touch.
            return true;
        }
    }

    /**
     * Caches the row's child views: one set for the single layout and slots 0 to 3 for the multi
     * panel.
     */
    class ViewHolder {
        TextView tv_device_name, tv_isline_text, tv_isline_text0, tv_isline_text1, tv_isline_text2, tv_isline_text3,
                tv_channel_name, tv_channel_name0, tv_channel_name1, tv_channel_name2, tv_channel_name3;
        ImageView iv_device_modify;
        LinearLayout ll_more_camera;
        RelativeLayout rl_device_content;
        //3.获取监控视频图片控件
        HeaderView iv_device_img, iv_device_img0, iv_device_img1, iv_device_img2, iv_device_img3;
    }
}
