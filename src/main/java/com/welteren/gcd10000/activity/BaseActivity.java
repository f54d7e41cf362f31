/*
 * Supplies a shared title bar for the activities that extend it. initTitleView looks up the header
 * views in the current content layout, sets a default title and makes the left button close the
 * activity. The show, hide and modify methods then toggle or restyle those views; each checks a
 * field for null first, so calls made before initTitleView do nothing. initTitleView itself must
 * run after setContentView with a layout holding all these ids, because tv_page_title and
 * left_operate are used without checks.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;

public abstract class BaseActivity extends FragmentActivity {
	protected LinearLayout ll_page_header;
	protected RelativeLayout rl_page_header;
	protected TextView tv_title_line;
	protected LinearLayout ll_page_title;
	protected TextView tv_page_title;
	protected LinearLayout left_operate;
	protected ImageView left_operate_img;
	protected TextView tv_page_device;
	protected TextView tv_page_group;
	protected TextView right_operate;
	protected TextView right_cut_operate;
	protected void initTitleView(){
		ll_page_header = (LinearLayout)findViewById(R.id.in_title);
		rl_page_header = (RelativeLayout)findViewById(R.id.rl_page_header);
		tv_title_line = (TextView)findViewById(R.id.tv_title_line);
		ll_page_title = (LinearLayout)findViewById(R.id.ll_page_title);
		tv_page_title = (TextView)findViewById(R.id.tv_page_title);
		left_operate = (LinearLayout)findViewById(R.id.left_operate);
		left_operate_img = (ImageView)findViewById(R.id.left_operate_img);
		tv_page_device = (TextView)findViewById(R.id.tv_page_device);
		tv_page_group = (TextView)findViewById(R.id.tv_page_group);
		right_operate = (TextView)findViewById(R.id.right_operate);
		right_cut_operate = (TextView)findViewById(R.id.right_cut_operate);
		// Default title, which subclasses overwrite afterwards, as AlbumActivity_History does in
		// initView.
		tv_page_title.setText(getString(R.string.title));
		left_operate.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View arg0) {
				// The left header button closes the current activity.
				finish();
			}
		});
	}
	public void showTitle(){
		// Only ll_page_header is checked; rl_page_header and tv_title_line are assumed to have
		// been found along with it.
		if(ll_page_header != null){
			ll_page_header.setVisibility(View.VISIBLE);
			rl_page_header.setVisibility(View.VISIBLE);
			tv_title_line.setVisibility(View.VISIBLE);
		}
	}
	public void hideTitle(){
		if(ll_page_header != null){
			ll_page_header.setVisibility(View.GONE);
			rl_page_header.setVisibility(View.GONE);
			tv_title_line .setVisibility(View.GONE);
		}
	}
	
	public void showGroupTitle(){
		if(ll_page_title != null){
			ll_page_title.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideGroupTitle(){
		if(ll_page_title != null){
			ll_page_title.setVisibility(View.GONE);
		}
	}
	
	public void showLeftOpreate(){
		if(left_operate != null){
			left_operate.setVisibility(View.VISIBLE);
		}
	}
	public void hideLeftOpreate(){
		if(left_operate != null){
			left_operate.setVisibility(View.GONE);
		}
	}
	public void showRightOperate(){
		if(right_operate != null){
			right_operate.setVisibility(View.VISIBLE);
		}
	}
	public void hideRightOperate(){
		if(right_operate != null){
			right_operate.setVisibility(View.GONE);
		}
	}
	public void modifyLeftImage(int resId){
		if(left_operate_img != null){
			Drawable image = getResources().getDrawable(resId);
			left_operate_img.setImageDrawable(image);
		}
	}
	@SuppressLint("NewApi")
	public void modifyRightImage(int resId,String ... values){
		if(right_operate != null){
			// A resId of 0 or less leaves the background unchanged, so callers can change only the
			// text or size.
			if(resId>0){
				Drawable image = getResources().getDrawable(resId);
				right_operate.setBackground(image);
			}
			// values[0] is the button text; a call with no extra arguments passes a zero-length
			// array, so nothing is set.
			if(values != null&&values.length>0){
				right_operate.setText(values[0]);
			}
			// width and height need both values[1] and values[2]
			if(values != null&&values.length>2){
				// The cast requires right_operate's parent to be a LinearLayout, and a non-numeric
				// size string makes Integer.parseInt throw NumberFormatException. Example:
				// modifyRightImage(0, "Edit", "120", "60") keeps the background, sets the text to
				// "Edit", the width to 120 and the height to 60.
				LinearLayout.LayoutParams layout=(android.widget.LinearLayout.LayoutParams) right_operate.getLayoutParams();
				layout.width = Integer.parseInt(values[1]);
				layout.height = Integer.parseInt(values[2]);
			}
		}
	}
	@SuppressLint("NewApi")
	public void modifyRightCutImage(int resId){
		if(right_cut_operate != null){
			Drawable image = getResources().getDrawable(resId);
			right_cut_operate.setBackground(image);
		}
	}
	public void showRightCutOperate(){
		if(right_cut_operate != null){
			right_cut_operate.setVisibility(View.VISIBLE);
		}
	}
	public void hideRightCutOperate(){
		if(right_cut_operate != null){
			right_cut_operate.setVisibility(View.GONE);
		}
	}

}
