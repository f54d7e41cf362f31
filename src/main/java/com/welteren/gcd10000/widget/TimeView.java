/*
 * Draws a horizontally draggable 24-hour timeline. It shows a baseline, hour ticks labelled
 * "HH:00" and filled rectangles for recorded intervals, all shifted by iPosX from the view's
 * horizontal centre. Drags change iPosX, clamped to [-2400, 0], and report the time under the
 * centre through ITimeViewInterface: on every move, and as the chosen position on release.
 * updateTimeLineData replaces the intervals and setStartTime jumps to a second of the day, and
 * both redraw. Drawing reads width and height, which are set in onSizeChanged.
 */
package com.welteren.gcd10000.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.entity.TimeIntervalVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TimeView extends View {
    private int iOneDayHours = 24;
    /**
     * Pixels per hour, so the full day spans 24 * 100 = 2400 px.
     */
    private int iOneHourLength = 100;
    int iScaleHeight = 20;
    int iTimeIntervalHeight = 100;

    /**
     * Computed once from the initializers above, so later changes to hours or hour length do not
     * update it.
     */
    int iTotalLength = iOneDayHours * iOneHourLength;
    //时间轴偏移量
    int iPosX; //沿x轴的偏移量

    int iPosY;

    /**
     * Anchor for drags: each move adds the offset since the previous event, then the anchor is
     * reset to the current point.
     */
    int x0;//上次触摸点的x坐标
    int y0;
    /**
     * Optional values; when present, params[0] is the colour for the baseline, ticks and labels,
     * and otherwise black is used.
     */
    int[] params;
    ITimeViewInterface mTimeViewInterface = null;
    /**
     * Start and end are read as seconds from the start of the day, since drawing divides them by
     * 3600 to get hours.
     */
    private ArrayList<TimeIntervalVO> recordList = new ArrayList<>();
    int width;
    int height;

    public TimeView(Context context) {
        super(context, null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置接口
     *
     * @param timeViewInterface
     * @param params
     */
    public void setTimeViewInterface(ITimeViewInterface timeViewInterface, int... params) {
        this.mTimeViewInterface = timeViewInterface;
        this.params = params;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        int color = Color.BLACK;
        if (params != null && params.length > 0) {
            color = params[0];
        }
        paint.setColor(color);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2);
        // Baseline sits 50 px above the bottom edge, and the hour labels are drawn 30 px below it.
        int iHorizontalPosY = height - 50;//水平线刻度起始位置纵坐标
        if (canvas != null) {
            //画水平线
            canvas.drawLine(iPosX + width / 2, iHorizontalPosY, iPosX + width / 2 + iTotalLength, iHorizontalPosY, paint);
            //画滑块
            for (int k = 0; k < recordList.size(); k++) {
                // 00:00 is drawn at width / 2 + iPosX, so the time at the centre is -iPosX / 100
                // hours. A start of 5400 s lands 5400 / 3600 * 100 = 150 px right of 00:00.
                float fStartPos = iPosX + width / 2;
                float fEndPos = iPosX + width / 2;
                fStartPos += recordList.get(k).getStartTime() / 3600f * iOneHourLength;
                fEndPos += recordList.get(k).getEndTime() / 3600f * iOneHourLength;
                paint.setStyle(Style.FILL);
                paint.setAntiAlias(true);
                paint.setAlpha(0);
                paint.setColor(getResources().getColor(R.color.time_area));
                //画时间点位置
                canvas.drawRect(fStartPos, iHorizontalPosY - iTimeIntervalHeight, fEndPos, iHorizontalPosY - 2, paint);
            }
            //画小时刻度线
            for (int i = 0; i < iOneDayHours; i++) {
                canvas.drawLine(iPosX + width / 2 + iOneHourLength * i, iHorizontalPosY, iPosX + width / 2 + iOneHourLength * i, iHorizontalPosY - iScaleHeight, paint);
                // New paint for the text: default fill style, the line colour and size 30.
                paint = new Paint();
                paint.setColor(color);
                paint.setTextSize(30);
                // Zero-pads single digits, so 7 becomes "07" and then "07:00".
                String str = i > 9 ? String.valueOf(i) : "0" + i;
                str = String.valueOf(str).concat(":00");
                float strLength = paint.measureText(str);//获取字的长度
                // Subtracting half the measured text width centres each label under its tick.
                canvas.drawText(str, iPosX + width / 2 + iOneHourLength * i - strLength / 2, iHorizontalPosY + 30, paint);
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    private long handler(long curTime) {
        // Returns curTime unchanged when it lies inside any interval or there are no records.
        // Otherwise it moves curTime to the start of the interval whose start is nearest, on
        // either side. With starts 3600 and 9000 and curTime 5000, the offsets are -1400 and 4000,
        // so the result is 3600.
        boolean flag = false;
        final ArrayList<Long> list = new ArrayList<>();
        if (!recordList.isEmpty()) {
            for (TimeIntervalVO remote : recordList) {
                long startT = remote.getStartTime();
                long endT = remote.getEndTime();
                if (startT <= curTime && endT >= curTime) {
                    flag = true;
                }
                long start = startT - curTime;
                list.add(start);
            }

            if (flag) {
                return curTime;
            }

            if (list.isEmpty()) {
                return curTime;
            }

            // Sorts by absolute value, so element 0 is the smallest distance whatever its sign.
            Collections.sort(list, new Comparator<Long>() {

                @Override
                public int compare(Long lhs, Long rhs) {
                    long s, e;
                    s = Math.abs(lhs);
                    e = Math.abs(rhs);
                    return s > e ? 1 : s < e ? -1 : 0;
                }
            });

            curTime += list.get(0);

        }
        return curTime;

    }

    private void drawTriangle(Canvas canvas, Point p1, Point p2, Point p3) {
        Path path = new Path();
        // Closing the path joins p3 back to p1 before the solid black fill.
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.close();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Style.FILL);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A press only records the anchor; nothing scrolls until a move.
                x0 = x;
                y0 = y;
                Log.i("down", "(" + x0 + "," + y0 + ")");
                break;
            case MotionEvent.ACTION_MOVE:
                iPosX += x - x0;
                iPosY += y - y0;
                // Clamping keeps the centre between 00:00 (offset 0) and 24:00 (offset -2400).
                if (iPosX <= -iOneDayHours * iOneHourLength) {//如果拖动超边界就反弹回去
                    iPosX = -iOneDayHours * iOneHourLength;
                }
                if (iPosX >= 0) {
                    iPosX = 0;
                }
                // Java's / and % truncate toward zero, so all three parts are negative or zero and
                // are negated for the callback. With iPosX -123: hour -1, minute -23 * 60 / 100 =
                // -13, second (-1380 % 100) * 60 / 100 = -48, giving 1:13:48.
                int hour = iPosX / iOneHourLength;
                int minute = (iPosX % iOneHourLength) * 60 / iOneHourLength;
                int second = ((iPosX % iOneHourLength) * 60 % iOneHourLength) * 60 / iOneHourLength;
                if (mTimeViewInterface != null) {
                    mTimeViewInterface.onScrollTimeView(-hour, -minute, -second);
                }
                x0 = x;
                y0 = y;
                Log.i("move", "(" + iPosX + "," + iPosX + ")");
                // Requests a redraw so the ticks and intervals follow the new offset.
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                iPosX += x - x0;
                iPosY += y - y0;
                if (iPosX <= -iOneDayHours * iOneHourLength) {//如果拖动超边界就反弹回去
                    iPosX = -iOneDayHours * iOneHourLength;
                }
                if (iPosX >= 0) {
                    iPosX = 0;
                }
                int hour2 = iPosX / iOneHourLength;
                int minute2 = (iPosX % iOneHourLength) * 60 / iOneHourLength;
                int second2 = ((iPosX % iOneHourLength) * 60 % iOneHourLength) * 60 / iOneHourLength;
                if (mTimeViewInterface != null) {
                    // Recombines the negated parts into seconds and splits them again, so 1:13:48
                    // becomes 4428 and then 1, 13, 48.
                    long curtime = -hour2 * 3600 + -minute2 * 60 + -second2;
                    int h = (int) curtime / 3600;
                    int m = (int) ((curtime - h * 3600) / 60);
                    int s = (int) (curtime - m * 60 - h * 3600);
                    mTimeViewInterface.onPositionTimeView(h, m, s);

                }
                x0 = x;
                y0 = y;
                Log.i("up", "(" + iPosX + "," + iPosX + ")");
                invalidate();
                break;
        }
        // Consuming every event, including the press, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    /**
     * 时间记录数据更新
     *
     * @param recordList
     */
    public void updateTimeLineData(ArrayList<RecordListVO> recordList) {
        // Old intervals are cleared first; a null list then throws while iterating, leaving the
        // timeline empty.
        this.recordList.clear();
        for (RecordListVO recordListVO : recordList
                ) {
            this.recordList.add(new TimeIntervalVO(recordListVO));
        }
        invalidate();
    }

    /**
     * 当天进来滚动到指定时间
     * @param iCurrentDay
     * @param iStartTime
     */
    public void setStartTime(int iCurrentDay, int iStartTime) {
        // A negative day starts the offset at +2400, any other day at 0. The start time's pixel
        // position is then subtracted, without the clamp used for drags. Day 0 with 7200 s gives
        // -200, centring 02:00.
        if (iCurrentDay < 0) {
            iPosX = 24*iOneHourLength;
        } else {
            iPosX = 0;
        }
        iPosX += -(int) (iStartTime / 3600f * iOneHourLength);
        invalidate();
    }

    /**
     * Both methods get the time under the centre: the scroll method on each move, the position
     * method on release.
     */
    public interface ITimeViewInterface {
        /**
         * 获取滚动时间
         * @param hour
         * @param min
         * @param second
         */
        void onScrollTimeView(int hour, int min, int second);

        /**
         * 获取选中时间
         * @param hour
         * @param min
         * @param second
         */
        void onPositionTimeView(int hour, int min, int second);
    }
}
