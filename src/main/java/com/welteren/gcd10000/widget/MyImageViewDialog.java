/*
 * Full-screen dialog that pages through image files and lets the user delete the one on screen.
 * The constructor copies each file path into list, in the same order as imageList, then builds the
 * pager adapter from list; the adapter's item-change callback keeps currentItem in step with the
 * visible page. Confirming a delete removes the file, its database record and both list entries at
 * currentItem, refreshes the pager and the position label, and reports the index to the delete
 * listener.
 */
package com.welteren.gcd10000.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.FileInfoVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyImageViewDialog extends Dialog implements View.OnClickListener{
	ImageView ivBack, ivDeleteOne;
	Intent mIntent;
	private Context mContext;
	private GalleryViewPager mViewPager;
	AlertDialog dialog;
	FilePagerAdapter pagerAdapter;
	RelativeLayout rlTitle, rlDelete;

	/**
	 * Page count, refreshed from list.size() on each progress update.
	 */
	int toatal;
	private int currentItem;
	private String DID;
	/**
	 * Paths parallel to imageList; the two must stay the same length and order, since deletion
	 * removes the same index from both.
	 */
	List<String> list = new ArrayList<>();
	List<FileInfoVO> imageList = new ArrayList<>();
	File[] files;
	private onDeleteListener deleteListener;
	boolean isFullScreen = true;

	public MyImageViewDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public MyImageViewDialog(Context context, int currenItem,List<FileInfoVO> imageinfoList,String did) {
		super(context, R.style.dialog_fullscreen);
		currentItem = currenItem;
		mContext = context;
		DID = did;
		imageList = imageinfoList;
		for (FileInfoVO fileInfoVO : imageList)
			list.add(fileInfoVO.getPath());
		View view = LayoutInflater.from(mContext).inflate(R.layout.activity_imagegallay, null);
		setContentView(view);
		Window dialogWindow = getWindow();  
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setWindowAnimations(R.style.dialog_normal);
		// Must run after setContentView, since initUI looks views up in the inflated layout and in
		// the dialog.
		initUI(currentItem,view);
	}

	public MyImageViewDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private void initUI(int position,View v) {
		rlTitle = (RelativeLayout) v.findViewById(R.id.rl_title_screen);
		rlDelete = (RelativeLayout) findViewById(R.id.rl_delete);
		ivDeleteOne = (ImageView) findViewById(R.id.iv_delete_one);
		ivDeleteOne.setOnClickListener(MyImageViewDialog.this);
		ivBack = (ImageView) rlTitle.findViewById(R.id.iv_title_back);
		pagerAdapter = new FilePagerAdapter(mContext, list);
		pagerAdapter.setOnImageClickListeneer(mOnImageClikListiner);
		pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
			
			@Override
			public void onItemChange(int currentPosition) {
				currentItem = currentPosition;
				updateProgress();
			}
		});
		Log.i("dxsdxs",DID+"---"+position);
		mViewPager = (GalleryViewPager) v.findViewById(R.id.viewer);
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(position);
		ivBack.setOnClickListener(MyImageViewDialog.this);
	}


	@Override
	public void onClick(View v) {
		// Ignores taps that come too quickly after the previous one.
		if (Utils.isFastDoubleClick()) {
			return;
		}
		int iViewId = v.getId();
		if (R.id.iv_title_back == iViewId) {
			finishActivity();

		} else if (R.id.iv_delete_one == iViewId) {
			final Resources resources = mContext.getResources();
			dialog = Utils.dialog(mContext, resources.getString(R.string.alert_info), resources.getString(R.string.delete_device_ok), false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.isFastDoubleClick()) {
						return;
					}
					if (v.getId() == R.id.btn_ok) {
								String path=list.get(currentItem);
								File fl = new File(path);
								if (fl.exists()) {
									fl.delete();
								}
								// Requires the device for DID to be in FList, as its type is read
								// without a null check.
								DeviceVO deviceVO = FList.getInstance()
										.getDeviceVOById(DID);
								DBManager.deleteFileInfo(mContext,new FileVO(DID, path,deviceVO.getDevType()));
								// Removing the same index from both lists keeps them aligned;
								// currentItem is still the removed item's index when passed to the
								// listener.
								list.remove(currentItem);
								imageList.remove(currentItem);
								pagerAdapter.notifyDataSetChanged();
								updateProgress();
								// setOnDeleteListener must have been called before a delete is
								// confirmed, since the listener is used without a null check.
								deleteListener.delete(currentItem);
					}
					dialog.dismiss();
				}
			});
		}
	}

	private OnImageClikListiner mOnImageClikListiner = new OnImageClikListiner(){

		@Override
		public void onPhotoClicked() {
	        isFullScreen = !isFullScreen;

		}

		@Override
		public void onPagerDestroy() {
			finishActivity();
		}
	};

	public void setOnDeleteListener(onDeleteListener listener) {
		deleteListener = listener;
	}

	public interface onDeleteListener {
		void delete(int currentItem);
	}

	void updateProgress() {
		toatal = list.size();
		// With currentItem 2 and five paths the label reads (3/5).
		String str = "(" + (currentItem + 1) + "/" + toatal + ")";
		TextView txProgress = (TextView) rlTitle.findViewById(R.id.tx_progress);
		txProgress.setText(str);
	}

	void finishActivity() {
		// Dismisses only while visible, so a repeated close or the pager's destroy callback does
		// nothing extra.
		if(isShowing()) dismiss();
	}
}
