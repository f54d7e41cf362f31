/*
 * Shows the files stored for one device, identified by the DID extra, in a grid and lets the user
 * view or delete them. The list field is filled from DBManager in setUpView and is shared by the
 * adapter, the image dialog and the delete code, each of which calls imageScreenAdapter.update
 * after changing it. isDeleteOperate decides whether a tap opens a file or toggles its selection.
 * It is turned on by the right-hand button or a long press and off by cancel. When deletion leaves
 * the list empty, the screen closes.
 */
package com.welteren.gcd10000.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.ImageScreenAdapter;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileInfoVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyImageViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册
 */
public class AlbumActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	// 全选,取消全选
	private Button btn_cancel, btn_selectall;
	// 删除所选图片
	private ImageView iv_delete_one;
	// 长按图片执行删除操作栏
	private RelativeLayout rl_screen_alldelete;
	private GridView gv_list_grid;
	private Context mcontext;
	private ImageScreenAdapter imageScreenAdapter;
	// 删除提示框
	AlertDialog dialog;
	/** 振动器 */
	private Vibrator vibrator;
	/** 震动的模式 */
	private long[] pattern = { 0, 100 };
	private List<FileInfoVO> list = new ArrayList<FileInfoVO>();
	private int start = 0;
	private int limit = 100;
	/** 是否删除操作状态 */
	private boolean isDeleteOperate = false;
	private String DID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		mcontext = this;
		Intent intent = getIntent();
		if(intent!=null){
			// DID keys the database query, each deletion and the channel check in onItemClick.
			DID=intent.getStringExtra("DID");
		}
		initTitleView();
		initView();
		setUpView();
	}

	protected void initView() {
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.album_title));
		modifyRightImage(R.drawable.btn_delete_operate, null, "65", "65");
		showRightOperate();
		right_operate.setOnClickListener(this);

		gv_list_grid = (GridView) findViewById(R.id.gv_list_grid);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_selectall = (Button) findViewById(R.id.btn_selectall);
		iv_delete_one = (ImageView) findViewById(R.id.iv_delete_one);
		rl_screen_alldelete = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
		btn_cancel.setOnClickListener(this);
		btn_selectall.setOnClickListener(this);
		iv_delete_one.setOnClickListener(this);
		gv_list_grid.setOnItemLongClickListener(this);
		gv_list_grid.setOnItemClickListener(this);
	}

	protected void setUpView() {
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		list.clear();
		loadData(start,limit);
		imageScreenAdapter = new ImageScreenAdapter(this, list);
		gv_list_grid.setAdapter(imageScreenAdapter);
	}

	private void loadData(int start, int limit) {
		// Reads every record for this device starting at offset 0 and copies its path, device id
		// and image type into FileInfoVO items.
		List<FileVO> infos = DBManager.findBatchFileInfo(this, new FileVO(DID, 0), 0, Integer.MAX_VALUE);
		for (FileVO fileVO : infos) {
			list.add(new FileInfoVO(fileVO.getPath(),fileVO.getDid(),fileVO.getImgType()));
		}
	}

	@Override
	public void onClick(View view) {
		if(Utils.isFastDoubleClick()){
			return;
		}
		switch (view.getId()) {
		case R.id.right_operate:
			// This button only enters delete mode. Cancel leaves it and clears every selection.
			if (!isDeleteOperate) {
				isDeleteOperate = true;
				rl_screen_alldelete.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_cancel:
			isDeleteOperate = false;
			rl_screen_alldelete.setVisibility(View.GONE);
			for (FileInfoVO img : list) {
				img.setIsSelected(false);
			}
			imageScreenAdapter.update(list);
			break;

		case R.id.btn_selectall:
			// If any item is unselected, all items become selected; only when all are already
			// selected are all cleared. An empty list stays unchanged.
			boolean flag = false;
			for (FileInfoVO img : list) {
				if (!img.getIsSelected()) {
					flag = true;
					break;
				}
			}
			for (FileInfoVO img : list) {
				if (flag) {
					img.setIsSelected(true);
				} else {
					img.setIsSelected(false);
				}
			}
			imageScreenAdapter.update(list);
			break;
		// 删除所选文件
		case R.id.iv_delete_one:
			deleteFileInfo();
			break;
		}
	}

	// 执行删除操做
	private void deleteFileInfo() {
		// The selection is captured here, before the dialog opens, so confirming deletes exactly
		// the items that were selected when delete was tapped.
		final List<FileInfoVO> imgList = new ArrayList<FileInfoVO>();
		for (FileInfoVO img : list) {
			if (img.getIsSelected()) {
				imgList.add(img);
			}
		}
		// With nothing selected, a toast is shown and no dialog opens.
		if (imgList.size() <= 0) {
			Toast.makeShort(this, getString(R.string.un_selected_img));
		} else {
			dialog = Utils.dialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!Utils.isFastDoubleClick()) {
								if (v.getId() == R.id.btn_ok) {
									// Each item's database row and file are removed first; then
									// the items leave the list and the grid is refreshed.
									for (FileInfoVO img : imgList) {
										deleteImageScreen(img);
									}
									list.removeAll(imgList);
									imageScreenAdapter.update(list);
									if(list.isEmpty()){
										allDelete();
									}
								}
								dialog.dismiss();
							}
						}
					});
		}
	}

	private void allDelete() {
		// The 500 ms delay lets the toast appear before finish closes the screen.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeShort(mcontext, getString(R.string.pic_all_delete));
				finish();
			}
		}, 500);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the first long press vibrates and enters delete mode; later long presses change
		// nothing.
		if (!isDeleteOperate) {
			// 让手机震动一段时间 -1代表不循环
			vibrator.vibrate(pattern, -1);
			isDeleteOperate = true;
			rl_screen_alldelete.setVisibility(View.VISIBLE);
		}
		return false;
	}

	/**
	 * 停止震动
	 */
	@Override
	protected void onStop() {
		super.onStop();
		vibrator.cancel();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(Utils.isFastDoubleClick()){
			return;
		}
		FileInfoVO img = list.get(position);
		// In delete mode a tap flips the item's selection. Otherwise .mp4 files open in an
		// external player. Files of a device whose channel type matches "Q" open
		// DeviceBmp3DActivity with the name after the last slash. All other files open in
		// MyImageViewDialog.
		if (isDeleteOperate) {
			Boolean isSelected = img.getIsSelected();
			if (isSelected) {
				img.setIsSelected(false);
			} else {
				img.setIsSelected(true);
			}
			list.set(position, img);
			imageScreenAdapter.update(list);
		} else {
			String path = img.getPath();
			if (path.endsWith(".mp4")) {
				play(path);
			} else if (Utils.isChannelType(DID, "Q")) {
				String name = path.substring(path.lastIndexOf("/") + 1, path.length());
				Intent intent = new Intent(mcontext, DeviceBmp3DActivity.class);
				intent.putExtra("DID", DID);
				intent.putExtra("name", name);
				intent.putExtra("path", path);
				intent.putExtra("devType", img.getImgType());
				startActivity(intent);
			} else {
				imageViewDialog(position);
			}
		}
	}

	private void play(String path) {
		String myUri = "file://" + path;
		Intent it = new Intent();
		it.setAction(android.content.Intent.ACTION_VIEW);
		Uri data = Uri.parse(myUri);
		// The file URI with a video MIME type lets any installed player accept the intent.
		it.setDataAndType(data, "video/*");
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}

	private void imageViewDialog(int position) {
		MyImageViewDialog imageDialog = new MyImageViewDialog(this, position, list, DID);
		imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		// The delete callback refreshes the grid from the shared list and closes the screen
		// through allDelete once the list is empty.
		imageDialog.setOnDeleteListener(new MyImageViewDialog.onDeleteListener() {

			@Override
			public void delete(int position) {
				imageScreenAdapter.update(list);
				if(list.isEmpty()){
					allDelete();
				}
			}
		});
		imageDialog.show();
	}

	/**
	 * 删除文件
	 */
	private void deleteImageScreen(FileInfoVO img) {
		// The database row is matched by device id and path. The file on disk is then deleted only
		// if it exists.
		DBManager.deleteFileInfo(this, new FileVO(DID, img.getPath(), 0));
		// 删除以后文件
		File file = new File(img.getPath());
		if (file.exists()) {
			file.delete();
		}
	}
}
