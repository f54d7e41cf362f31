/*
 * Builds a dropdown popup whose content is a list of menu items, once, in the constructor; clicks
 * go straight to the caller's item listener. Sizes are given in dp and converted to pixels with
 * the screen density. The popup's height is fixed at construction from the item count.
 */
package com.welteren.gcd10000.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.PopupMenuAdapter;
import com.welteren.gcd10000.entity.PopupMenuVO;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuOperate {
	private Context context;
	private PopupWindow popupWindow;
	private ListView popupMenu;
	private PopupMenuAdapter adapter;
	private List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
	private AdapterView.OnItemClickListener itemClick;
	/**
	 * Width in dp, replaced by the constructor argument.
	 */
	private int width = 150;

	public PopupMenuOperate(Context context, List<PopupMenuVO> menuList, int width,
			AdapterView.OnItemClickListener itemClick) {
		super();
		this.context = context;
		this.menuList = menuList;
		this.itemClick = itemClick;
		this.width = width;
		initOperate();
	}

	@SuppressLint({ "NewApi", "ResourceAsColor" })
	private void initOperate() {
		popupMenu = new ListView(context);
		popupMenu.setDivider(new ColorDrawable(context.getResources().getColor(
				R.color.gray_middle)));
		popupMenu.setDividerHeight(4);
		popupMenu.setBackground(context.getResources().getDrawable(R.drawable.icon_popup_menu_bg));
		adapter = new PopupMenuAdapter(context, menuList);
		popupMenu.setAdapter(adapter);
		popupMenu.setOnItemClickListener(itemClick);
		popupWindow = new PopupWindow(popupMenu);
		setPopupMenuFeild(popupWindow);
	}

	/**
	 * Swaps the adapter's data but leaves the popup height as sized for the original list.
	 */
	public void updateData(List<PopupMenuVO> list) {
		this.menuList = list;
		if (adapter != null) {
			adapter.updateData(menuList);
		}
	}

	private void setPopupMenuFeild(PopupWindow popView) {
		// 设置弹出窗体的宽高
		popView.setWidth(dip2px(context, width));
		// Height is 45 dp per item, so three items give 135 dp.
		popView.setHeight(dip2px(context, 45) * menuList.size());
		// 设置弹出窗体可点击
		popView.setFocusable(true);
		// 设置弹出框外可点击
		popView.setTouchable(true);
		popView.setOutsideTouchable(true);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0);
		// 点back键或者空白处时，隐藏掉pw窗口
		popView.setBackgroundDrawable(dw);
	}
	/**
	 * 显示弹窗位置，X，Y左上角
	 */
	public void showLocation(View view,int...params){
		// With an argument, x shifts by -10 dp and y by params[0] dp; without one, x shifts by -20
		// dp and y stays 0.
		if(params!=null&&params.length>0){
			popupWindow.showAsDropDown(view, dip2px(context, -10), dip2px(context, params[0]));
		}else{
			popupWindow.showAsDropDown(view, dip2px(context, -20), 0);
		}	
	}
	
	public void hideLocation(){
		boolean showing = popupWindow.isShowing();
        if (showing) {
        	popupWindow.dismiss();
        }
	}
	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px
	 */
	private int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 45 dp at density 1.5 is 67.5, plus 0.5 gives 68.
		return (int) (dipValue * scale + 0.5f);
	}

}
