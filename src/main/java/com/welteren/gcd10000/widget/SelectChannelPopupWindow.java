/*
 * Shows a focusable popup that sizes itself to its content and lists the given strings through
 * ChannelListAdapter. Taps on list items go straight to the OnItemClickListener passed to the
 * constructor. A touch listener on the inflated root closes the popup when a finger is lifted
 * outside the rl_pop area.
 */
package com.welteren.gcd10000.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.ChannelListAdapter;

import java.util.List;

public class SelectChannelPopupWindow extends PopupWindow {

	private View mMenuView;
	private ListView lv_protection;
	private Context context;
	protected static final PopupWindow menuWindow = null;
	private ChannelListAdapter mAdapterDefenceList;

	public SelectChannelPopupWindow(Activity context, AdapterView.OnItemClickListener itemOnClick, List<String> defenceAreaItems) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popupwindow_select_channel, null);

		// initView has to run before the adapter is attached, because it is the only place
		// lv_protection is assigned.
		initView();

		mAdapterDefenceList = new ChannelListAdapter(context, defenceAreaItems);
		
		lv_protection.setAdapter(mAdapterDefenceList);
		lv_protection.setOnItemClickListener(itemOnClick);
		initTabsHanduler();

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_popup_menu_bg));
	}

	private void initView() {
		lv_protection = (ListView) mMenuView.findViewById(R.id.lv_protection);
	}

	

	private void initTabsHanduler() {

		// Dismiss when a touch is released outside the popup content
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// The touch point from getX/getY is checked against rl_pop's edges. For example,
				// with top 40 and bottom 300, a release at y 20 is above the top and dismisses the
				// popup. A point exactly on an edge counts as inside.
				int height = mMenuView.findViewById(R.id.rl_pop).getTop();
				int y = (int) event.getY();
				int bottom = mMenuView.findViewById(R.id.rl_pop).getBottom();
				int x = (int) event.getX();
				int left = mMenuView.findViewById(R.id.rl_pop).getLeft();
				int right = mMenuView.findViewById(R.id.rl_pop).getRight();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height || y > bottom || x < left || x > right) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the root view, including touches inside
				// rl_pop that no child handled.
				return true;
			}
		});
	}
}
