/*
 * List adapter that shows one row per DevListVO, with a date, a time, an ID, a name and one of
 * three image layouts chosen by type. Type 1 shows channels 0 to 3 of one device. Type 2 shows up
 * to four thumbnails from the entry's sub-list, each with its own DID and channel, and hides the
 * ID. Type 3 shows one circular image, and any other type shows one rounded image. Rows are
 * recycled through a ViewHolder stored in each view's tag. update swaps in a new list and redraws.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.widget.image.CircleImageView;
import com.welteren.gcd10000.widget.image.RoundImageView;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {
    private Context context;
    private List<DevListVO> list;
    
    public AlbumAdapter(Context context, List<DevListVO> list){
        // The list reference is kept as given, so later changes to it show up after the next
        // refresh.
        this.list = list;
        this.context = context;
    }
    
    public void update(List<DevListVO> list){
    	// Replaces the list reference and tells the list view to rebuild its rows.
    	this.list = list;
    	this.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        // The list must not be null.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        if(convertView==null){
        	holder = new ViewHolder();
        	// Passing the parent with false gives the row the parent's layout params without
        	// attaching it, because the list view attaches it.
        	convertView=LayoutInflater.from(context).inflate(R.layout.item_album_list, parent, false);
        	holder.tv_last_date = (TextView)convertView.findViewById(R.id.tv_last_date);
        	holder.tv_last_time = (TextView)convertView.findViewById(R.id.tv_last_time);
        	holder.iv_image = (RoundImageView)convertView.findViewById(R.id.iv_image);
        	holder.iv_device_img_3d = (CircleImageView)convertView.findViewById(R.id.iv_device_img_3d);
        	holder.ll_more_camera = (LinearLayout)convertView.findViewById(R.id.ll_more_camera);
        	holder.iv_device_img0 = (RoundImageView)convertView.findViewById(R.id.iv_device_img0);
        	holder.iv_device_img1 = (RoundImageView)convertView.findViewById(R.id.iv_device_img1);
        	holder.iv_device_img2 = (RoundImageView)convertView.findViewById(R.id.iv_device_img2);
        	holder.iv_device_img3 = (RoundImageView)convertView.findViewById(R.id.iv_device_img3);
        	holder.tv_id = (TextView)convertView.findViewById(R.id.tv_id);
        	holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
        	convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder)convertView.getTag();
        }
        DevListVO vo = list.get(position);
		String did = vo.getDid();
		String name = vo.getName();
		Integer type = vo.getType();
		String lastTime = vo.getLastTime();
		String textId = context.getResources().getString(R.string.device_id_info, did);
		String textName = context.getResources().getString(R.string.device_name_info, name);
		// 复用的视图可能隐藏了ID，先恢复显示
		holder.tv_id.setVisibility(View.VISIBLE);
		// type is unboxed by the switch, so it must not be null.
		switch(type){
			case 1://多通道设备
				holder.iv_image.setVisibility(View.GONE);
				holder.iv_device_img_3d.setVisibility(View.GONE);
				holder.ll_more_camera.setVisibility(View.VISIBLE);
				holder.iv_device_img0.setVisibility(View.VISIBLE);
				holder.iv_device_img1.setVisibility(View.VISIBLE);
				holder.iv_device_img2.setVisibility(View.VISIBLE);
				holder.iv_device_img3.setVisibility(View.VISIBLE);
				holder.iv_device_img0.updateImage(did, "0");
				holder.iv_device_img1.updateImage(did, "1");
				holder.iv_device_img2.updateImage(did, "2");
				holder.iv_device_img3.updateImage(did, "3");
				break;
			case 2://多窗口设备
				holder.tv_id.setVisibility(View.GONE);
				holder.iv_image.setVisibility(View.GONE);
				holder.iv_device_img_3d.setVisibility(View.GONE);
				holder.ll_more_camera.setVisibility(View.VISIBLE);
				// A missing sub-list counts as zero devices.
				int count = vo.getList()==null?0:vo.getList().size();
				// Empty slots are INVISIBLE rather than GONE, so they keep their space. With two
				// sub-devices, images 0 and 1 show and images 2 and 3 stay blank.
				holder.iv_device_img0.setVisibility(count>0?View.VISIBLE:View.INVISIBLE);
				holder.iv_device_img1.setVisibility(count>1?View.VISIBLE:View.INVISIBLE);
				holder.iv_device_img2.setVisibility(count>2?View.VISIBLE:View.INVISIBLE);
				holder.iv_device_img3.setVisibility(count>3?View.VISIBLE:View.INVISIBLE);
				if(vo.getList()!=null&&vo.getList().size()>0){
					List<DevListVO> devs = vo.getList();
					// Sub-devices past the fourth match no branch and are not drawn.
					for(int i=0;i<devs.size();i++){
						DevListVO listVO = devs.get(i);
						String devDid = listVO.getDid();
						String channel = listVO.getChannel();
						if(i==0)
							holder.iv_device_img0.updateImage(devDid, channel);
						else if(i==1)
							holder.iv_device_img1.updateImage(devDid, channel);
						else if(i==2)
							holder.iv_device_img2.updateImage(devDid, channel);
						else if(i==3)
							holder.iv_device_img3.updateImage(devDid, channel);
					}
				}
				break;
			case 3://单球面设备
				holder.iv_device_img_3d.setVisibility(View.VISIBLE);
				holder.iv_image.setVisibility(View.GONE);
				holder.ll_more_camera.setVisibility(View.GONE);
				holder.iv_device_img_3d.updateImage(did, "0");
				break;
			default://单通道设备
				holder.iv_image.setVisibility(View.VISIBLE);
				holder.iv_device_img_3d.setVisibility(View.GONE);
				holder.ll_more_camera.setVisibility(View.GONE);
				holder.iv_image.updateImage(did, "0");
				break;
		}
		// lastTime must have at least 11 characters. In a "yyyy-MM-dd HH:mm:ss" value, characters
		// 0 to 9 are the date, index 10 is the separator that is skipped, and the time starts at
		// 11.
		holder.tv_last_date.setText(lastTime.substring(0, 10));
		holder.tv_last_time.setText(context.getString(R.string.last_time_img, lastTime.substring(11)));
		holder.tv_id.setText(textId);
		holder.tv_name.setText(textName);
        return convertView;
    }
    
    /**
     * Caches the row's view lookups so a recycled row needs no further findViewById calls.
     */
    class ViewHolder{
    	TextView tv_last_date;
    	TextView tv_last_time;
    	RoundImageView iv_image;
    	CircleImageView iv_device_img_3d;
    	LinearLayout ll_more_camera;
    	RoundImageView iv_device_img0;
    	RoundImageView iv_device_img1;
    	RoundImageView iv_device_img2;
    	RoundImageView iv_device_img3;
    	TextView tv_id;
    	TextView tv_name;
    }
}
