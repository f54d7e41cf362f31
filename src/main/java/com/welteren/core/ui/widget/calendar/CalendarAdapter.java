package com.welteren.core.ui.widget.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.core.ui.R;

import java.util.Calendar;
import java.util.Set;

/**
 * Six weeks of one month (Sunday first) for the calendar grid. The month shown is the current one
 * moved by jumpMonth/jumpYear. Days of the month before and after are grey; the checked day gets
 * the selection background; days in dataSet ("yyyy-MM-dd") are bold blue.
 */
public class CalendarAdapter extends BaseAdapter {
	private static final int CELLS = 42;

	private final Context mContext;
	private final Resources resources;
	private final String[] dayNumber = new String[CELLS];
	private final String checkDate;
	private final Set<String> dataSet;
	private final int showYear;
	private final int showMonth;
	private final int dayOfWeek;
	private final int daysOfMonth;

	public CalendarAdapter(Context mContext, Resources resources, int jumpMonth, int jumpYear, int year_c, int month_c,
			int day_c, String checkDate, Set<String> dataSet) {
		this.mContext = mContext;
		this.resources = resources;
		this.checkDate = checkDate;
		this.dataSet = dataSet;
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year_c + jumpYear, month_c - 1, 1);
		c.add(Calendar.MONTH, jumpMonth);
		showYear = c.get(Calendar.YEAR);
		showMonth = c.get(Calendar.MONTH) + 1;
		dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		daysOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		c.add(Calendar.MONTH, -1);
		int lastDaysOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < CELLS; i++) {
			int day;
			if (i < dayOfWeek) {
				day = lastDaysOfMonth - dayOfWeek + 1 + i;
			} else if (i < dayOfWeek + daysOfMonth) {
				day = i - dayOfWeek + 1;
			} else {
				day = i - dayOfWeek - daysOfMonth + 1;
			}
			dayNumber[i] = String.valueOf(day);
		}
	}

	@Override
	public int getCount() {
		return CELLS;
	}

	@Override
	public Object getItem(int position) {
		return dayNumber[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_calendar, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvtext);
		tv.setText(dayNumber[position]);
		tv.setBackground(null);
		tv.setTypeface(Typeface.DEFAULT);
		boolean inMonth = position >= dayOfWeek && position < dayOfWeek + daysOfMonth;
		tv.setTextColor(inMonth ? Color.DKGRAY : Color.LTGRAY);
		if (inMonth) {
			String date = String.format("%04d-%02d-%02d", showYear, showMonth, Integer.parseInt(dayNumber[position]));
			if (dataSet != null && dataSet.contains(date)) {
				tv.setTextColor(Color.rgb(30, 120, 220));
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			}
			if (date.equals(checkDate)) {
				tv.setBackground(resources.getDrawable(R.drawable.click_day_bgc));
				tv.setTextColor(Color.BLACK);
			}
		}
		return convertView;
	}

	/** The day number of the cell, as the calendar shows it. */
	public String getDateByClickItem(int position) {
		return dayNumber[position];
	}

	/** First cell of the month shown, counted with the seven week titles before the grid. */
	public int getStartPositon() {
		return dayOfWeek + 7;
	}

	/** Last cell of the month shown, counted like getStartPositon. */
	public int getEndPosition() {
		return dayOfWeek + daysOfMonth + 7 - 1;
	}

	public String getShowYear() {
		return String.valueOf(showYear);
	}

	public String getShowMonth() {
		return String.valueOf(showMonth);
	}

	public String getCurrentYear() {
		return getShowYear();
	}

	public String getCurrentMonth() {
		return getShowMonth();
	}
}
