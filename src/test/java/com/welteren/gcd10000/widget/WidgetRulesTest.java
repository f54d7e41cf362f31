package com.welteren.gcd10000.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.welteren.core.ui.widget.calendar.CalendarAdapter;
import com.welteren.gcd10000.adapter.DateNumericAdapter;
import com.welteren.gcd10000.scan.radar.SearchDevicesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Rules of the widgets that the settings, calendar and sound-wave screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void dayWheelStaysInsideShorterMonth() {
		// TimeSetFragment: day 31 chosen, then February of a common year.
		WheelView day = new WheelView(context);
		day.setViewAdapter(new DateNumericAdapter(context, 1, 31));
		day.setCyclic(true);
		day.setCurrentItem(30);
		day.scroll(30, 2000);
		DateNumericAdapter february = new DateNumericAdapter(context, 1, 28);
		day.setViewAdapter(february);
		assertTrue(day.getCurrentItem() <= 27);
		// cyclic wheels wrap both ways
		day.setCurrentItem(-1);
		assertEquals("28", february.getItem(day.getCurrentItem()));
		assertEquals("-11", new DateNumericAdapter(context, -11, 12).getItem(0));
	}

	@Test
	public void calendarPositionsMatchMonth() {
		// February 2024 starts on a Thursday and has 29 days.
		CalendarAdapter feb = new CalendarAdapter(context, context.getResources(), 0, 0, 2024, 2, 10, "2024-02-10",
				new HashSet<String>());
		assertEquals(4 + 7, feb.getStartPositon());
		assertEquals(4 + 29 + 7 - 1, feb.getEndPosition());
		assertEquals("31", feb.getDateByClickItem(3));
		assertEquals("1", feb.getDateByClickItem(4));
		assertEquals("1", feb.getDateByClickItem(4 + 29));
		CalendarAdapter back = new CalendarAdapter(context, context.getResources(), -2, 0, 2024, 2, 10, null, null);
		assertEquals("2023", back.getShowYear());
		assertEquals("12", back.getShowMonth());
	}

	@Test
	public void passwordStrengthLevels() {
		assertEquals(0, MyPassView.strength(""));
		assertEquals(1, MyPassView.strength("a1!"));
		assertEquals(1, MyPassView.strength("abcdefgh"));
		assertEquals(2, MyPassView.strength("abc123"));
		assertEquals(3, MyPassView.strength("abc12!"));
	}

	@Test
	public void countDownFinishesOnceUnlessStopped() {
		final List<View> finished = new ArrayList<View>();
		RoundProgressBar.OnProgressFinishListener listener = new RoundProgressBar.OnProgressFinishListener() {
			@Override
			public void progressFinished(View view) {
				finished.add(view);
			}
		};
		RoundProgressBar bar = new RoundProgressBar(context);
		bar.startCountDownTime(listener, 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(finished.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, finished.size());
		RoundProgressBar stopped = new RoundProgressBar(context);
		stopped.startCountDownTime(listener, 2);
		stopped.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, finished.size());
	}

	@Test
	public void radarTapAsksToToggleSearch() {
		final List<Boolean> asked = new ArrayList<Boolean>();
		SearchDevicesView radar = new SearchDevicesView(context);
		radar.setSearchListener(new SearchDevicesView.ISearchListener() {
			@Override
			public void onOperate(boolean isSearch) {
				asked.add(isSearch);
			}
		});
		radar.layout(0, 0, 300, 300);
		radar.setSearching(true);
		radar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0));
		radar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 150, 0));
		radar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(1, asked.size());
		assertEquals(Boolean.FALSE, asked.get(0));
	}
}
