/*
 * Reuses the picture tab's loading and tap handling for album rows of type 1, but swaps in a grid
 * adapter that draws a frame from each video.
 */
package com.welteren.gcd10000.fragment.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.VideoRecodeAdapter;
import com.welteren.gcd10000.widget.file.VideoFrameImageLoader;

/**
 * Album tab of all saved recordings (album rows of type 1) with a frame of each; a tap plays the
 * video.
 */
public class VideoRecodeFragment extends ImageScreenFragment {
	@Override
	protected int getFileType() {
		return 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_album_video, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The superclass fills list and sets the tap listener; its picture adapter is replaced
		// below, but the listener stays.
		super.onActivityCreated(savedInstanceState);
		GridView grid = (GridView) getView().findViewById(R.id.gv_list_grid);
		// urls[i] holds the path of list item i, so loader indexes match grid positions.
		String[] urls = new String[list.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = list.get(i).getPath();
		}
		grid.setAdapter(new VideoRecodeAdapter(getActivity(), list, false, new VideoFrameImageLoader(getActivity(), grid, urls)));
	}
}
