/*
 * Lists the local recordings saved for one device, given by the DID extra, in a grid and lets the
 * user play or delete them. initData loads records of file type 1 from DBManager into list, which
 * the adapter reads through each update call. setUpView builds the adapter and a frame-thumbnail
 * loader over the paths, and onResume reloads the list. The delete button turns on selection mode
 * (isRemove), where taps toggle items and the bottom bar offers select all, cancel and delete.
 * Outside that mode, a tap plays the file and a long press deletes one item. Each deletion removes
 * both the database record and the file, and an emptied list closes the screen.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.VideoRecodeAdapter;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileInfoVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.file.VideoFrameImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地录像界面
 */
public class VideoActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener , AdapterView.OnItemLongClickListener{

	private GridView gv_list_grid; // 列表

	private Context mcontext;

	private RelativeLayout rl_screen_alldelete;

	private VideoRecodeAdapter videoRecodeAdapter;

	private List<FileInfoVO> list = new ArrayList<FileInfoVO>();
	
	/**
	 * Holds the paths handed to the thumbnail loader when the adapter is built.
	 */
	private List<String > urls = new ArrayList<>();

	AlertDialog dialog;

	private String DID;

	/**
	 * True while selection mode is on. It changes what a tap does and is passed to the adapter on
	 * each update.
	 */
	private boolean isRemove = false;

	private Button btn_cancel;

	private Button btn_selectall;

	private ImageView iv_delete_one;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		mcontext = this;
		DID = getIntent().getStringExtra("DID");

		initTitleView();
		initView();
		setUpView();
	}

	protected void initView() {
		super.showLeftOpreate();
		tv_page_title.setText(getString(R.string.my_video));
		modifyRightImage(R.drawable.btn_delete_operate, null, "65", "65");
		right_operate.setOnClickListener(this);

		gv_list_grid = (GridView) findViewById(R.id.gv_list_grid);
		gv_list_grid.setOnItemClickListener(this);
		gv_list_grid.setOnItemLongClickListener(this);

		rl_screen_alldelete = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);

		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_selectall = (Button) findViewById(R.id.btn_selectall);
		iv_delete_one = (ImageView) findViewById(R.id.iv_delete_one);

		btn_selectall.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		iv_delete_one.setOnClickListener(this);
	}

	protected void setUpView() {
		initData();
		
		// Takes an array of the paths loaded just above, so the loader must be built after
		// initData.
		VideoFrameImageLoader videoImageLoader = new VideoFrameImageLoader(this, gv_list_grid, urls.toArray(new String[0]));
		videoRecodeAdapter = new VideoRecodeAdapter(VideoActivity.this, list,
				isRemove, videoImageLoader);
		gv_list_grid.setAdapter(videoRecodeAdapter);
	}

	private void initData() {
		List<FileVO> infos;
		list.clear();
		// 文件类型 1 为录像
		infos = DBManager.findBatchFileInfo(this, new FileVO(DID, 1), 0, Integer.MAX_VALUE);
		for (FileVO file : infos) {
			String path = file.getPath();
			FileInfoVO vo = new FileInfoVO();
			vo.setPath(path);
			vo.setIsSelected(false);
			list.add(vo);
			urls.add(path);
		}
		
		// Null on the first call from setUpView, before the adapter exists; later calls refresh
		// the grid.
		if(videoRecodeAdapter != null) {
			videoRecodeAdapter.update(list, isRemove);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	// 定义长按事件
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The dialog is kept in a field so the click listener can dismiss it. Any button other
		// than btn_ok just closes it.
		dialog = Utils.dialog(VideoActivity.this,
				getString(R.string.alert_info),
				getString(R.string.delete_device_ok), false,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {// 防止快速点击操作
							return;
						}
						if (v.getId() == R.id.btn_ok) {
							// 确认删除
							FileInfoVO vo = list.get(position);
							deleteVideo(vo);
							list.remove(position);
							videoRecodeAdapter.update(list, isRemove);
							if(list.isEmpty()) {
								allDelete();
							}
						}
						dialog.dismiss();
					}
				});
		return true;
	}

	@SuppressLint("ShowToast")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (Utils.isFastDoubleClick()) { // 防止快速点击操作
			return;
		}
		
		FileInfoVO vo = list.get(position);
		
		String path = vo.getPath();
		
		Boolean isSelected = vo.getIsSelected();
		// In selection mode a tap flips the item's mark and redraws the grid; otherwise it plays
		// the file.
		if (isRemove) {
			if (isSelected) {
				vo.setIsSelected(false);
			} else {
				vo.setIsSelected(true);
			}
			list.set(position, vo);
			videoRecodeAdapter.update(list, isRemove);
		} else {
			play(path);
		}
	}

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {// 防止快速点击操作
			return;
		}
		switch (v.getId()) {
		case R.id.right_operate:
			isRemove = true;
			rl_screen_alldelete.setVisibility(View.VISIBLE);
			videoRecodeAdapter.update(list, isRemove);
			break;
		case R.id.btn_cancel:
			isRemove = false;
			rl_screen_alldelete.setVisibility(View.GONE);
			// Cancel clears every mark, so a later selection starts empty.
			for (FileInfoVO vo : list) {
				vo.setIsSelected(false);
			}
			videoRecodeAdapter.update(list, isRemove);
			break;
		case R.id.btn_selectall:
			for (FileInfoVO vo : list) {
				vo.setIsSelected(true);
			}
			videoRecodeAdapter.update(list, isRemove);
			break;
		case R.id.iv_delete_one:
			deleteFileInfo();
			break;
		}
	}

	private void deleteFileInfo() {
		// Collects the marked items before the dialog opens, so removeAll can use them after
		// confirmation.
		final List<FileInfoVO> videoList = new ArrayList<FileInfoVO>();
		for (FileInfoVO vo : list) {
			if (vo.getIsSelected()) {
				videoList.add(vo);
			}
		}
		// With nothing marked, a toast is shown and no dialog opens.
		if (videoList.size() <= 0) {
			Toast.makeShort(this, getString(R.string.un_selected_video));
			return;
		}
		dialog = Utils.dialog(this, getString(R.string.alert_info),
				getString(R.string.delete_device_ok), false,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) {// 防止快速点击操作
							return;
						}
						if (v.getId() == R.id.btn_ok) {
							// 确认删除
							for (FileInfoVO vo : videoList) {
								deleteVideo(vo);
							}
							list.removeAll(videoList);
							videoRecodeAdapter.update(list, isRemove);
							if(list.isEmpty()) {
								allDelete();
							}
						}
						dialog.dismiss();
					}
				});
	}

	private void allDelete() {
		// Runs 500 ms later on the main thread, after the dialog has been dismissed, then shows a
		// toast and closes the screen.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeShort(mcontext,
						getString(R.string.record_all_delete));
				VideoActivity.this.finish();
			}
		}, 500);
	}

	private void deleteVideo(FileInfoVO vo) {
		// The record is matched by device, path and file type 1. The file is deleted only if it
		// still exists, and the result of delete is not checked.
		DBManager.deleteFileInfo(this, new FileVO(DID, vo.getPath(), Integer.valueOf(1)));
		File file = new File(vo.getPath());
		if(file.exists()) {
			file.delete();
		}
	}

	void play(String path) {
		String fileUrl = "file://" + path;
		Intent it = new Intent();
		it.setAction(Intent.ACTION_VIEW);
		Uri data = Uri.parse(fileUrl);
		it.setDataAndType(data, "video/*");
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 在独立的任务栈中打开播放器
		startActivity(it);
	}
}
