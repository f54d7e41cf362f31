/*
 * Shows a full-screen calendar dialog and keeps the shown year, month (1-based) and selected day
 * in three fields. setData may preset them before showDialog, which inflates the layout, wires the
 * navigation buttons, opens the dialog and initialises the WelteRenCalendar with that date. The
 * calendar then reports month changes and day picks back here; they are stored and forwarded to
 * the listener from setSoftCalendarEvent. The header text is rewritten only in showDialog and
 * updateCalendarData, from the stored year and month. Every method that touches the dialog or its
 * views needs showDialog to have run first, because those fields are only assigned there.
 */
package com.welteren.gcd10000.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Full-screen dialog around an WelteRenCalendar. It keeps the shown year and month (month 1-based)
 * and passes month changes and day selections on to the listener given to setSoftCalendarEvent.
 */
public class SelectCalendarDialog implements View.OnClickListener, WelteRenCalendar.IWelteRenCalendarEvent {

	private AdapterView.OnItemClickListener onItemClickListener;

	Context context;
	String list_data[] = new String[] {};
	String title_str;
	String content_str;
	String btn1_str;
	String btn2_str;
	AlertDialog dialog;

	private OnButtonOkListener onButtonOkListener;
	private OnButtonCancelListener onButtonCancelListener;
	private DialogInterface.OnCancelListener onCancelListener;

	private WelteRenCalendar ll_calendar;
	private RelativeLayout rl_top;
	private ImageView iv_mydate_prev, iv_mydate_today, iv_mydate_next;
	private TextView mydate_yearandmonth;
	private int iCurrentYear, iCurrentMonth, iCurrentDay;
	private WelteRenCalendar.IWelteRenCalendarEvent mSoftCalendarEvent;
	
	/**
	 * The all-zero triple is kept as a marker: showDialog replaces it with today's date, so
	 * setData(0, 0, 0) means "open on today".
	 */
	public void setData(int iCurrentYear, int iCurrentMonth, int iCurrentDay) {
		this.iCurrentYear = iCurrentYear;
		this.iCurrentMonth = iCurrentMonth;
		this.iCurrentDay = iCurrentDay;
	}

	public static final int DIALOG_STYLE_NORMAL = 0X01;
	public static final int DIALOG_STYLE_LOADING = 0X02;
	public static final int DIALOG_STYLE_UPDATE = 0X03;
	public static final int DIALOG_STYLE_DOWNLOAD = 0X04;
	public static final int DIALOG_STYLE_PROMPT = 0X05;

	private int style = 999;

	public SelectCalendarDialog(Context context) {
		this.context = context;
		this.title_str = "";
		this.content_str = "";
		this.btn1_str = "";
		this.btn2_str = "";
	}

	public SelectCalendarDialog(Context context, String title, String content, String btn1, String btn2) {
		this.context = context;
		this.title_str = title;
		this.content_str = content;
		this.btn1_str = btn1;
		this.btn2_str = btn2;
	}

	public void showDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_calendar, null);

		ll_calendar = (WelteRenCalendar) view.findViewById(R.id.ll_calendar);
		iv_mydate_prev = (ImageView) view.findViewById(R.id.iv_mydate_prev);
		iv_mydate_today = (ImageView) view.findViewById(R.id.iv_mydate_today);
		iv_mydate_next = (ImageView) view.findViewById(R.id.iv_mydate_next);
		mydate_yearandmonth = (TextView) view.findViewById(R.id.mydate_yearandmonth);
		rl_top = (RelativeLayout) view.findViewById(R.id.rl_top);
		// Only the all-zero case falls back to today; a partly zero value such as year 0, month 5
		// is kept as given. Calendar.MONTH is 0-based, so 1 is added to match the 1-based month
		// used everywhere else here.
		if (iCurrentYear == 0 && iCurrentMonth == 0 && iCurrentDay == 0) {
			Calendar selDate = Calendar.getInstance();
			iCurrentYear = selDate.get(Calendar.YEAR);
			iCurrentMonth = selDate.get(Calendar.MONTH ) + 1;
			iCurrentDay = selDate.get(Calendar.DATE);
		}
		// The header is zero-padded to "yyyy-MM" width, e.g. year 987 and month 4 give "0987-04".
		mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear, iCurrentMonth));

		ll_calendar.setSoftCalendarEvent(this);
		iv_mydate_prev.setOnClickListener(this);
		iv_mydate_today.setOnClickListener(this);
		iv_mydate_next.setOnClickListener(this);
		rl_top.setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		dialog = builder.create();
		dialog.show();
		// The view is set after show() because AlertDialog builds its own content when it is first
		// shown, and that would replace a view set earlier.
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		WindowManager m = window.getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Setting the window to the display's full width and height makes the dialog cover the
		// whole screen.
		lp.width = d.getWidth();
		lp.height = d.getHeight();
		window.setAttributes(lp);
		if (ll_calendar != null) {
			// isFlag records that the calendar view was found and initialised, and it is never
			// cleared. Because of that, the initial month is pushed to the listener below only
			// when ll_calendar is null and no earlier call set the flag.
			isFlag = true;
			ll_calendar.setAnchorView(null);
			// The calendar is initialised from a "yyyy-MM-dd" string, e.g. year 987, month 4, day
			// 9 give "0987-04-09".
			String checkDate = String.format("%04d-%02d-%02d", iCurrentYear, iCurrentMonth, iCurrentDay);
			ll_calendar.initData(checkDate);
		}
		if (mSoftCalendarEvent != null) {
			if (!isFlag) {
				isFlag = false;
				mSoftCalendarEvent.onChangeCurrentMonth(iCurrentYear, iCurrentMonth);
			}
		}
	}

	public void setTitle(String title) {
		this.title_str = title;
	}

	public void setTitle(int resourse) {
		this.title_str = context.getResources().getString(resourse);
	}

	public void setListData(String[] data) {
		this.list_data = data;
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		// dialog is created only in showDialog, so this and the other dialog wrappers below throw
		// NullPointerException if called before it.
		dialog.setCanceledOnTouchOutside(cancel);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void setCancelable(boolean flag) {
		dialog.setCancelable(flag);
	}

	public void cancel() {
		dialog.cancel();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void setBtnListener(TextView tv_content, TextView btnListener) {
	}

	public void setStyle(int s) {
		style = s;
	}

	public void setOnButtonOkListener(OnButtonOkListener buttonOkListener) {
		this.onButtonOkListener = buttonOkListener;
	}

	public void setOnButtonCancelListener(OnButtonCancelListener buttonCancellListen) {
		this.onButtonCancelListener = buttonCancellListen;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
		this.onCancelListener = cancelListener;
	}

	public interface OnButtonOkListener {
		void onClick();
	}

	public interface OnButtonCancelListener {
		void onClick();
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped whenever Utils.isFastDoubleClick() reports true, so rapid taps do not
		// move the calendar several months at once.
		if (!Utils.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.iv_mydate_prev: {
					ll_calendar.toLastMonth();
				}
				break;
				case R.id.iv_mydate_today: {
					ll_calendar.toToday();
				}
				break;
				case R.id.iv_mydate_next: {

					ll_calendar.toNextMonth();
				}
				break;
				// Tapping the top area closes the dialog.
				case R.id.rl_top: {
					dismiss();
				}
				break;
			}
		}
	}

    @Override
    public void onChangeCurrentMonth(int iYear, int iMonth) {
	    iCurrentYear = iYear;
	    iCurrentMonth = iMonth;
		if (mSoftCalendarEvent != null) {
			mSoftCalendarEvent.onChangeCurrentMonth(iYear, iMonth);
		}
    }

	@Override
	public void onSelectDay(int iYear, int iMonth, int iDay) {
		iCurrentYear = iYear;
		iCurrentMonth = iMonth;
		iCurrentDay = iDay;
		if (mSoftCalendarEvent != null) {
			mSoftCalendarEvent.onSelectDay(iYear, iMonth, iDay);
		}
	}

	private boolean isFlag = false;

	/**
	 * Redraws the header from the stored year and month, then passes the data list and jmonth
	 * unchanged to the calendar. ll_calendar and the header view must exist, so showDialog must
	 * have run.
	 */
	public void updateCalendarData(ArrayList<String> dataArry, int jmonth) {
		mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear, iCurrentMonth));
		ll_calendar.updateCalendarData(dataArry, jmonth);
	}

	public void updateCalendarData(ArrayList<String> dataArry) {
		mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear, iCurrentMonth));
		ll_calendar.updateCalendarData(dataArry);
	}


	/**
	 * The listener receives every month change and day selection after this dialog has stored it.
	 * It may be set before or after showDialog.
	 */
	public void setSoftCalendarEvent(WelteRenCalendar.IWelteRenCalendarEvent softCalendarEvent) {
	    mSoftCalendarEvent = softCalendarEvent;
    }

}
