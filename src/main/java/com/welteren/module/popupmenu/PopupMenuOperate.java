package com.welteren.module.popupmenu;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welteren.module.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * 描  述：气泡菜单
 * </p>
 *
 */
public class PopupMenuOperate {

	private Context context = null;
	/** 气泡 菜单 List **/
	private List<PopupMenuVO> menuList = new ArrayList<>();
	/** 气泡菜单 **/
	private ListView popupMenu = null;
	/** 气泡 **/
	private PopupWindow popupWindow = null;
	/** 气泡菜单 点击触发事件 **/
	private AdapterView.OnItemClickListener itemClick = null;
	/** 气泡菜单 适配器 **/
	private PopupMenuAdapter adapter = null;
	/** 气泡菜单 宽度，根据 目前具体情况，需要 调节 宽度值 **/
	private int width = 150;

	/**
	 * Width is in dp; the popup is built here, so showLocation can be called at once.
	 */
	public PopupMenuOperate(Context context, List<PopupMenuVO> menuList, int width, AdapterView.OnItemClickListener itemClick) {
		this.context = context;
		this.menuList = menuList;
		this.itemClick = itemClick;
		this.width = width;
		initOperate();
	}

	@SuppressLint({ "NewApi", "ResourceAsColor" })
	private void initOperate() {
		// 初始化
		popupWindow = new PopupWindow(context);
		// 初始化气泡菜单属性信息
		setPopupMenuFeild(popupWindow);
		// 实例化 气泡菜单
		popupMenu = new ListView(context);
		// 设置菜单内容分割线
		popupMenu.setDivider(new ColorDrawable(context.getResources().getColor(R.color.gray_middle)));
		// 设置分割线高度
		popupMenu.setDividerHeight(3);
		// 设置菜单背景
		popupMenu.setBackground(context.getResources().getDrawable(R.drawable.icon_popup_menu_bg));
		// 设置适配器
		adapter = new PopupMenuAdapter(context, menuList);
		popupMenu.setAdapter(adapter);
		// 设置菜单列表点击事件
		popupMenu.setOnItemClickListener(itemClick);
		// 设置菜单
		popupWindow.setContentView(popupMenu);
	}

	/**
	 * 
	 * <p>
	 * 描  述：设置气泡菜单的 属性信息
	 * </p>
	 * 参  数：@param popView
	 * 返回值：void
	 */
	private void setPopupMenuFeild(PopupWindow popView) {
		// 设置 气泡菜单的 属性值
		popView.setWidth(dip2px(context, width));
		popView.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
		popView.setFocusable(true);
		popView.setTouchable(true);
		popView.setOutsideTouchable(true);
		// A background drawable, here transparent, lets outside touches dismiss the window on
		// older Android versions.
		ColorDrawable dw = new ColorDrawable(0x00);
		popView.setBackgroundDrawable(dw);
	}

	/**
	 * 
	 * <p>
	 * 描  述：显示气泡菜单
	 * </p>
	 * 参  数：@param view 当前点击控件
	 * 返回值：void
	 */
	public void showLocation(View view) {
		// Drops the menu 5 dp below the anchor view, with left edges aligned.
		popupWindow.showAsDropDown(view, dip2px(context, 0), dip2px(context, 5));
	}

	/**
	 * 
	 * <p>
	 * 描  述：隐藏气泡
	 * </p>
	 * 返回值：void
	 */
	public void hideLocation() {
		// Skips dismiss when already hidden, so repeated calls do nothing.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 to round to nearest: 150 dp at density 1.5 gives 225 px, and 5 dp gives 8 px.
		return (int) (dipValue * scale + 0.5f);
	}
}
