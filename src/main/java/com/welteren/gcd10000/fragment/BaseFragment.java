/*
 * Base class for screens that share a page header. Once the host activity is created, it binds the
 * header views, sets the default title and makes the left button finish the activity. It then
 * calls initView and setUpView in that order, so subclasses can use the header fields in both. The
 * show, hide and modify helpers skip any header view that was not found in the layout.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;

public abstract class BaseFragment extends Fragment {
	protected LinearLayout ll_page_header;
	/** 标题 */
	protected LinearLayout ll_page_title;
	protected TextView tv_page_title;
	protected TextView tv_page_device;
	protected TextView tv_page_group;
	/** 操作按钮 */
	protected LinearLayout left_operate;
	protected ImageView left_operate_img;
	protected ImageView left_operate_refresh;
	protected TextView right_operate;
	protected TextView right_cut_operate;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The lookups run on the view returned by the subclass's onCreateView; any id missing from
		// that layout leaves its field null.
		ll_page_header = (LinearLayout) getView().findViewById(R.id.ll_page_header);
		ll_page_title = (LinearLayout) getView().findViewById(R.id.ll_page_title);
		tv_page_title = (TextView) getView().findViewById(R.id.tv_page_title);
		tv_page_device = (TextView) getView().findViewById(R.id.tv_page_device);
		tv_page_group = (TextView) getView().findViewById(R.id.tv_page_group);
		left_operate = (LinearLayout) getView().findViewById(R.id.left_operate);
		left_operate_refresh = (ImageView) getView().findViewById(R.id.left_operate_refresh);
		left_operate_img = (ImageView) getView().findViewById(R.id.left_operate_img);
		right_operate = (TextView) getView().findViewById(R.id.right_operate);
		right_cut_operate = (TextView) getView().findViewById(R.id.right_cut_operate);

		tv_page_title.setText(getString(R.string.title));
		left_operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		// initView runs before setUpView, so subclasses bind their views first and attach data
		// afterwards.
		initView();
		setUpView();
	}
	
	/**
	 * 初始化视图
	 */
	protected abstract void initView();

	/**
	 * Called right after initView, once the header fields and the subclass's own views are bound.
	 */
	protected abstract void setUpView();
	
	public void showTitle(){
		if (ll_page_header != null) ll_page_header.setVisibility(View.VISIBLE);
	}
	
	public void hideTitle(){
		if (ll_page_header != null) ll_page_header.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("static-access")
	public void showLeftOperate(){
		if (left_operate != null) left_operate.setVisibility(left_operate.VISIBLE);
	}
	
	public void hideLeftOperate(){
		if (left_operate != null) left_operate.setVisibility(left_operate.GONE);
	}
	
	@SuppressWarnings("static-access")
	public void showRightOperate(){
		if (right_operate != null) right_operate.setVisibility(right_operate.VISIBLE);
	}
	
	public void hideRightOperate(){
		if (right_operate != null) right_operate.setVisibility(right_operate.GONE);
	}
	
	/**
	 * num is a drawable resource id.
	 */
	public void modifyLeftImage(int num){
		if (left_operate_img != null) {
			Drawable drawable = getResources().getDrawable(num);
			left_operate_img.setImageDrawable(drawable);
		}
	}
	
	public void modifyLeftReflush(int num){
		if (left_operate_refresh != null) {
			Drawable drawable = getResources().getDrawable(num);
			left_operate_refresh.setImageDrawable(drawable);
		}
	}
	
	@SuppressLint("NewApi") 
	public void modifyRightImage(int num,String...value) {
		// A num of zero or below keeps the current background. value[0] sets the text. When more
		// than two values are given, value[1] and value[2] are parsed as width and height in
		// pixels, so modifyRightImage(0, "Save", "120", "60") sets the text Save, width 120 and
		// height 60. With exactly two values only the text is set, and sizes that are not numbers
		// throw NumberFormatException.
		if (right_operate != null) {
			if(num > 0){
				Drawable drawable = getResources().getDrawable(num);
				right_operate.setBackground(drawable);
			}
			if (value!=null && value.length>0) {
				right_operate.setText(value[0]);
			}
			if (value!=null && value.length>2) {
				// The cast expects the button to sit in a LinearLayout, and its params object is
				// changed in place.
				LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) right_operate.getLayoutParams();
				layout.width = Integer.parseInt(value[1]);
				layout.height = Integer.parseInt(value[2]);
			}
		}
	}

	@SuppressLint("NewApi") 
	public void modifyRightCutImage(int num) {
		if (right_cut_operate != null) {
			Drawable drawable = getResources().getDrawable(num);
			right_cut_operate.setBackground(drawable);
		}
	}

	public void showRightCutOperate(){
		if (right_cut_operate != null) right_cut_operate.setVisibility(right_cut_operate.VISIBLE);
	}
	
	public void hideRightCutOperate(){
		if (right_cut_operate != null) right_cut_operate.setVisibility(right_cut_operate.GONE);
	}
}
