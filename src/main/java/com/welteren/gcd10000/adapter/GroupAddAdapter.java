/*
 * Lists the devices that can go into a group on the group edit screen, each with an image, a name
 * and a selection checkbox. Tapping the image or the checkbox flips the device's selected flag and
 * reports the changed item and its position to GroupAddActivity.updateList. The name link opens a
 * rename dialog, but only for a selected device; confirming it writes the new alias and reports it
 * the same way. Selection and alias live on the GroupDeviceVO objects themselves, so the activity
 * reads the user's choices from the same items.
 */
package com.welteren.gcd10000.adapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.CustomDialog;
import com.welteren.gcd10000.widget.HeaderView;

import java.util.List;

/**
 * 类说明: 设备源加载适配器
 */
public class GroupAddAdapter extends BaseAdapter {

    private GroupAddActivity activity;
    /**
     * Items are changed in place by the listeners below; update replaces the whole reference.
     */
    private List<GroupDeviceVO> list;

    public GroupAddAdapter(GroupAddActivity activity, List<GroupDeviceVO> list) {
        this.activity = activity;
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
        return position;
    }

    public void update(List<GroupDeviceVO> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Row views are recycled through the holder, so every bind must set the checkbox state and
        // listeners again.
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.item_group_add_list, parent, false);

            //1.获取基本控件
            holder.iv_device_img = (HeaderView) view.findViewById(R.id.iv_device_img);
            holder.iv_option_check = (ImageView) view.findViewById(R.id.iv_option_check);
            holder.tv_channel_name = (TextView) view.findViewById(R.id.tv_channel_name);
            holder.tv_modify_name = (TextView) view.findViewById(R.id.tv_modify_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        GroupDeviceVO vo = list.get(position);
        String did = vo.getDid();
        String channel = vo.getChannel();
        String alias = vo.getAlias();
        holder.tv_channel_name.setText(alias);
        holder.iv_device_img.updateImage(did, channel);
        MyOnClickListener myOnClickListener = new MyOnClickListener(vo, position);
        // The checkbox's selected state mirrors the item's flag on each bind; this also overwrites
        // whatever a recycled view showed before.
        holder.iv_option_check.setSelected(vo.isSelected());
        holder.tv_modify_name.setOnClickListener(myOnClickListener);
        holder.iv_device_img.setOnClickListener(myOnClickListener);
        holder.iv_option_check.setOnClickListener(myOnClickListener);
        return view;
    }

    class ViewHolder {
        TextView tv_channel_name, tv_modify_name;
        HeaderView iv_device_img;
        ImageView iv_option_check;
    }

    /**
     * 名称修改框
     *
     * @param position 项目角标
     * @param vo       当前设备数据
     */
    private void modifyGroupName(final int position, final GroupDeviceVO vo) {
        // The builder is kept final so the OK handler can find the dialog's name field through it
        // after the dialog is shown.
        final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        // The current alias is passed as the dialog message.
        builder.setMessage(vo.getAlias());
        builder.setTitle(activity.getString(R.string.modify_channel_name));
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A repeated fast tap on OK is ignored and leaves the dialog open.
                if (!Utils.isFastDoubleClick()) {
                    EditText et = (EditText) builder.findById(R.id.et_channel_name);
                    // The text is taken as typed, so an empty field sets an empty alias.
                    String text = et.getText().toString();
                    vo.setAlias(text);
                    activity.updateList(position, vo);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * 类说明: 设备选择及名称修改点击监听
     */
    @SuppressLint("NewApi")
    public class MyOnClickListener implements android.view.View.OnClickListener {
        GroupDeviceVO gdvo = new GroupDeviceVO();
        /**
         * The position recorded at bind time is what updateList receives.
         */
        int position;

        public MyOnClickListener(GroupDeviceVO gdvo, int position) {
            this.gdvo = gdvo;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (!Utils.isFastDoubleClick()) {
                int id = view.getId();
                // The image and the checkbox do the same thing: each flips the selected flag and
                // sends the item back to the activity.
                if (id == R.id.iv_device_img) {
                    gdvo.setSelected(!gdvo.isSelected());
                    activity.updateList(position, gdvo);
                } else if (id == R.id.iv_option_check) {
                    gdvo.setSelected(!gdvo.isSelected());
                    activity.updateList(position, gdvo);
                } else if (id == R.id.tv_modify_name) {
                    boolean selected = gdvo.isSelected();
                    // Renaming needs the device to be selected first; otherwise only a toast is
                    // shown.
                    if (!selected) {
                        Toast.makeShort(activity, activity.getString(R.string.un_selected_input));
                    } else {
                        modifyGroupName(position, gdvo);
                    }
                }
            }
        }
    }
}
