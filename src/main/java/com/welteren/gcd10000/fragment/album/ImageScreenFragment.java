/*
 * Lists the album's saved files of one type in a grid and opens the tapped file with whatever app
 * handles its MIME type. The file list is loaded from the database into a shared list before the
 * grid's adapter is built, so subclasses that set their own adapter can read the filled list.
 * Subclasses change the row type and the layout by overriding getFileType and onCreateView.
 */
package com.welteren.gcd10000.fragment.album;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.ImageScreenAdapter;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileInfoVO;
import com.welteren.gcd10000.entity.FileVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Album tab of all saved snapshots (album rows of type 0) in a grid; a tap opens the picture.
 */
public class ImageScreenFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Filled by loadFiles and shared with the adapter and with subclasses; a grid position indexes
	 * straight into it.
	 */
	protected final List<FileInfoVO> list = new ArrayList<FileInfoVO>();

	/** Album row type shown: 0 pictures, 1 videos. */
	protected int getFileType() {
		// The same value picks the database rows in loadFiles and the MIME type in onItemClick.
		return 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_album_image, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GridView grid = (GridView) getView().findViewById(R.id.gv_list_grid);
		// Must run before the adapter is created so that the grid starts with the loaded rows.
		loadFiles();
		grid.setAdapter(new ImageScreenAdapter(getActivity(), list));
		grid.setOnItemClickListener(this);
	}

	protected void loadFiles() {
		// Clearing first keeps a repeated call from adding the same rows twice.
		list.clear();
		// Offset 0 and a count of Integer.MAX_VALUE ask for every matching row in a single batch.
		for (FileVO vo : DBManager.findBatchFileInfo(getActivity(), new FileVO(null, getFileType()), 0, Integer.MAX_VALUE)) {
			list.add(new FileInfoVO(vo.getPath(), vo.getDid(), vo.getImgType()));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + list.get(position).getPath()), getFileType() == 0 ? "image/*" : "video/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
