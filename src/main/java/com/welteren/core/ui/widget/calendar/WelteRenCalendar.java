/*
 * Month-grid calendar view whose content is built only when setAnchorView inflates the layout. The
 * month shown is an offset jumpMonth from today, and every grid refresh builds a new
 * CalendarAdapter from that offset, the selected date checkDate and the shared set of marked
 * dates. A horizontal swipe of more than 60 px, or a tap on a cell of another month, changes
 * jumpMonth and reports the new year and month to the listener. The grid itself is rebuilt only by
 * initData or updateCalendarData, so the host is expected to call one of them after a month
 * change. Methods that use mGridView need setAnchorView to have run first.
 */
package com.welteren.core.ui.widget.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.ui.R;
import com.welteren.gcd10000.utils.DateConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class WelteRenCalendar extends LinearLayout
{
	private Context mContext;
	/**
	 * X position of the last touch down, compared with the touch-up X to detect a swipe.
	 */
	private float mDownX;
	private IWelteRenCalendarEvent mSoftCalendarEvent;
	
	// 月、年的跳转偏移
	private int jumpMonth = 0;
	private int jumpYear = 0;
	
	// 日历控件
	private CalendarAdapter mAdapterCalendar;
	/**
	 * The same set object is given to every adapter and is cleared and refilled in place.
	 */
	private Set<String> dataSet = new HashSet<String>();
	/**
	 * The selected date as "yyyy-MM-dd".
	 */
	private String checkDate;
	private GridView mGridView;
	private View mRoot;
	private View mAnchor;
	
	// 当前的年月日
	private int cur_year = 0;
	private int cur_month = 0;
	private int cur_day = 0;
	
	public WelteRenCalendar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		
		Calendar c = Calendar.getInstance();
		cur_year = c.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added to store 1 to 12.
		cur_month = c.get(Calendar.MONTH) + 1;
		cur_day = c.get(Calendar.DAY_OF_MONTH);
		
		this.removeAllViews();
	}
	
	protected View makeControllerView()
	{
		Log.e("View", "makeControllerView");
		LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = inflate.inflate(R.layout.layout_welteren_calendar, null);
		initControllerView(mRoot);
		return mRoot;
	}
	
	public void setAnchorView(View view)
	{
		mAnchor = view;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Clearing first keeps repeated calls from stacking several calendar layouts.
		removeAllViews();
		View v = makeControllerView();
		addView(v, frameParams);
	}
	
	private void initControllerView(View v)
	{
		mGridView = (GridView) v.findViewById(R.id.gridview);
		
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// The selection is reset to today whenever the layout is inflated.
		checkDate = DateConvertUtils.convertDate(c.getTime(), "yyyy-MM-dd");
		
		mAdapterCalendar = new CalendarAdapter(mContext, mContext.getResources(), jumpMonth, jumpYear, cur_year, cur_month, cur_day, checkDate, dataSet);
		mGridView.setAdapter(mAdapterCalendar);
		mGridView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					// 左右滑动切换上个月 下个月
					case MotionEvent.ACTION_DOWN:
					{
						mDownX = event.getX();
						break;
					}
					
					case MotionEvent.ACTION_UP:
					{
						float lastX = event.getX();
						
						// 向右滑动
						if ( lastX - mDownX > 60 )
						{
							toLastMonth();
						}
						// 向左滑动
						else if ( lastX - mDownX  < -60 )
						{
							toNextMonth();
						}
						
						mDownX = event.getX();
						break;
					}
				}
				// Returns false so the GridView still handles the event, which keeps taps reaching
				// onItemClick.
				return false;
			}
		});
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int startPosition = mAdapterCalendar.getStartPositon();
				int endPosition = mAdapterCalendar.getEndPosition();
				String scheYear = mAdapterCalendar.getShowYear();
				String scheMonth = mAdapterCalendar.getShowMonth();
				// 当前月
				if ( ( startPosition <= position + 7 )
						&& ( position <= endPosition - 7 ) )
				{
					// 清除所有日期的选中背景
					ArrayList<View> touchables = parent.getTouchables();
					for (View item : touchables)
					{
						TextView tv = (TextView) item.findViewById(R.id.tvtext);
						tv.setBackground(null);
					}
					
					// The text before the first '.' in the cell's date string is the day of the
					// month.
					String scheDay = mAdapterCalendar.getDateByClickItem(position).split("\\.")[0]; // 这一天的阳历
					Calendar calendar = Calendar.getInstance();
					// The month is passed zero-based; set leaves the time of day from getInstance
					// unchanged.
					calendar.set(Integer.parseInt(scheYear), Integer.parseInt(scheMonth) - 1, Integer.parseInt(scheDay));
					checkDate = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd");
					// 选中显示的背景
					Drawable drawable = getResources().getDrawable(R.drawable.click_day_bgc);
					TextView tv = (TextView) view.findViewById(R.id.tvtext);
					tv.setBackground(drawable);
					tv.setTextColor(Color.BLACK);
					if ( mSoftCalendarEvent != null )
					{
						mSoftCalendarEvent.onSelectDay(Integer.valueOf(scheYear), Integer.valueOf(scheMonth), Integer.valueOf(scheDay));
					}
				}
				// 上个月 或 下个月
				else if ( position < startPosition - 7 )
				{
					String scheDay = mAdapterCalendar.getDateByClickItem(position).split("\\.")[0]; // 这一天的阳历
					Calendar calendar = Calendar.getInstance();
					// scheMonth - 2 is the zero-based index of the previous month; for January it
					// is -1, which the lenient Calendar rolls to December of the year before.
					calendar.set(Integer.parseInt(scheYear), Integer.parseInt(scheMonth) - 2, Integer.parseInt(scheDay));
					checkDate = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd");
					// This only moves the offset and notifies the listener; the grid is not
					// rebuilt here.
					toLastMonth();
				}
				else if ( position > endPosition - 7 )
				{
					String scheDay = mAdapterCalendar.getDateByClickItem(position).split("\\.")[0]; // 这一天的阳历
					Calendar calendar = Calendar.getInstance();
					// scheMonth used as a zero-based index is the next month; for December, 12
					// rolls over to January of the next year.
					calendar.set(Integer.parseInt(scheYear), Integer.parseInt(scheMonth), Integer.parseInt(scheDay));
					checkDate = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd");
					toNextMonth();
				}
			}
		});
	}
	
	// 跳到今天
	public void toToday()
	{
		// Resets the offset and the selection, but an existing adapter is kept, so the grid shows
		// today again only after a later rebuild.
		jumpMonth = 0;
		
		Calendar calendar = Calendar.getInstance();
		checkDate = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd");
		
		if ( mAdapterCalendar == null )
		{
			mAdapterCalendar = new CalendarAdapter(mContext, getResources(), jumpMonth, jumpYear
					, cur_year, cur_month, cur_day, checkDate, dataSet);
			mGridView.setAdapter(mAdapterCalendar);
		}
		
		// 更新显示年月
		if ( mSoftCalendarEvent != null )
		{
			// The year and month reported here come from the adapter that is in use, not from
			// jumpMonth.
			mSoftCalendarEvent.onChangeCurrentMonth(Integer.valueOf(mAdapterCalendar.getCurrentYear())
													, Integer.valueOf(mAdapterCalendar.getCurrentMonth()));
		}
	}
	
	// 下一月
	public void toNextMonth()
	{
		jumpMonth++;
		// 更新显示年月
		if ( mSoftCalendarEvent != null )
		{
			int[] arryYearMonth = new int[2];
			// Converts the new offset into an absolute year and month for the listener; without a
			// listener the offset still changes.
			changeYear(jumpMonth, jumpYear, cur_year, cur_month, cur_day, arryYearMonth);
			mSoftCalendarEvent.onChangeCurrentMonth(Integer.valueOf(arryYearMonth[0])
					, Integer.valueOf(arryYearMonth[1]));
		}
	}
	
	// 上一月
	public void toLastMonth()
	{
		jumpMonth--;
		// 更新显示年月
		if ( mSoftCalendarEvent != null )
		{
			int[] arryYearMonth = new int[2];
			changeYear(jumpMonth, jumpYear, cur_year, cur_month, cur_day, arryYearMonth);
			mSoftCalendarEvent.onChangeCurrentMonth(Integer.valueOf(arryYearMonth[0])
					, Integer.valueOf(arryYearMonth[1]));
		}
	}
	
	public void initData(String checkDate)
	{
		// Replaces the selection and rebuilds the grid at the current month (offset 0).
		this.checkDate = checkDate;
		jumpMonth = 0;
		mAdapterCalendar = new CalendarAdapter(mContext, getResources(), jumpMonth, jumpYear, cur_year, cur_month, cur_day, checkDate, dataSet);
		mGridView.setAdapter(mAdapterCalendar);
		if ( mSoftCalendarEvent != null )
		{
			mSoftCalendarEvent.onChangeCurrentMonth(Integer.valueOf(mAdapterCalendar.getCurrentYear())
					, Integer.valueOf(mAdapterCalendar.getCurrentMonth()));
		}
	}
	
	// 根据改变的日期更新日历
	// 填充日历控件用
	public void updateCalendarData(ArrayList<String> dataArry, int jmonth)
	{
		// Replaces the marked dates, then rebuilds the grid at the offset given by the caller.
		dataSet.clear();
		for (int i = 0; i < dataArry.size(); i++)
		{
			dataSet.add(dataArry.get(i));
		}
		jumpMonth = jmonth;
		mAdapterCalendar = new CalendarAdapter(mContext, getResources(), jumpMonth, jumpYear, cur_year, cur_month, cur_day, checkDate, dataSet);
		mGridView.setAdapter(mAdapterCalendar);
	}
	// 根据改变的日期更新日历
	// 填充日历控件用
	public void updateCalendarData(ArrayList<String> dataArry)
	{
		dataSet.clear();
		for (int i = 0; i < dataArry.size(); i++)
		{
			dataSet.add(dataArry.get(i));
		}
		
		// Keeps the current jumpMonth, so calling this after a swipe rebuilds the grid at the
		// month already reported to the listener.
		mAdapterCalendar = new CalendarAdapter(mContext, getResources(), jumpMonth, jumpYear, cur_year, cur_month, cur_day, checkDate, dataSet);
		mGridView.setAdapter(mAdapterCalendar);
	}
	
	
	/**
	 * <p>改变 年份, 月份 用来更新 年份, 月份</p>
	 * 
	 * @param month_jump - 月跳跃的记录
	 * @param year_jump - 年跳跃的记录
	 * @param year_c - 年
	 * @param month_c - 月
	 * @param day_c - 日
	 * @param arryYearMonth - 跳跃后得到的年月
	 */
	public void changeYear(int month_jump, int year_jump, int year_c, int month_c, int day_c, int[] arryYearMonth)
	{
		// 显示的年 = 系统的年 + 跳过的月中的年
		int stepYear = year_c + year_jump;
		// The month counted from January of year_c; the branches below split it back into a year
		// and a month from 1 to 12.
		int stepMonth = month_c + month_jump;
		
		if ( stepMonth > 0 )
		{
			// 往下一个月滑动超过12为新的一年
			if ( stepMonth % 12 == 0 )
			{
				stepYear = year_c + stepMonth / 12 - 1;
				stepMonth = 12;
			}
			else
			{
				stepYear = year_c + stepMonth / 12;
				stepMonth = stepMonth % 12;
			}
		}
		else
		{
			// Covers results of 0 or less; month_c 1 with a jump of -1 gives 0, so year_c - 1 and
			// month 12, and a jump of -13 gives -12, so year_c - 2 and month 12.
			stepYear = year_c - 1 + stepMonth / 12;
			stepMonth = stepMonth % 12 + 12;
		}
		// The result is written only into an array with at least two slots; otherwise the call has
		// no effect.
		if ( arryYearMonth != null && arryYearMonth.length > 1 )
		{
			arryYearMonth[0] = stepYear;
			arryYearMonth[1] = stepMonth;
		}
	}
	
	public void setSoftCalendarEvent(IWelteRenCalendarEvent softCalendarEvent)
	{
		// May be null; every notification checks for null first.
		this.mSoftCalendarEvent = softCalendarEvent;
	}
	
	/**
	 * Callbacks for a change of the shown month and for a day tapped in the current month, all
	 * values as plain year, month 1 to 12 and day.
	 */
	public static interface IWelteRenCalendarEvent
	{
		// 月改变方法
		public void onChangeCurrentMonth(int yearChoose, int monthChoose);
		
		// 日期选择
		public void onSelectDay(int yearChoose, int monthChoose, int dayChoose);
	}
}
