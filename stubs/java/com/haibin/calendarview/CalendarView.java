// Stand-in for the calendar widget's CalendarView (obfuscated method names kept): keeps the selected
// day (its month is the one shown) and the marked days, tells the listener at once when the
// selection changes or a day is tapped, and draws the shown month in six rows of seven days, the
// marked days filled and the selected day ringed.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CalendarView extends View {

    public interface OnDateSelectedListener {
        void onDateSelected(Calendar calendar, boolean isClick);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final java.util.Calendar selected = java.util.Calendar.getInstance();
    private List<Calendar> schemeDates = new ArrayList<>();
    private OnDateSelectedListener listener;

    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public int getCurYear() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
    }

    /** The days to mark. */
    public void setSchemeDate(List<Calendar> dates) {
        schemeDates = new ArrayList<>(dates);
        invalidate();
    }

    /** Shows the current month and selects today. */
    public void a() {
        selected.setTimeInMillis(System.currentTimeMillis());
        selectionChanged(false);
    }

    /** Clears the marks. */
    public void b() {
        schemeDates.clear();
        invalidate();
    }

    /** Shows the next month, selecting the same day of it (or its last day). */
    public void c() {
        selected.add(java.util.Calendar.MONTH, 1);
        selectionChanged(false);
    }

    /** Shows the previous month, selecting the same day of it (or its last day). */
    public void d() {
        selected.add(java.util.Calendar.MONTH, -1);
        selectionChanged(false);
    }

    private void selectionChanged(boolean isClick) {
        invalidate();
        if (listener != null) {
            Calendar day = new Calendar();
            day.setYear(selected.get(java.util.Calendar.YEAR));
            day.setMonth(selected.get(java.util.Calendar.MONTH) + 1);
            day.setDay(selected.get(java.util.Calendar.DAY_OF_MONTH));
            listener.onDateSelected(day, isClick);
        }
    }

    /** The cell of the shown month's first day: Sunday is the first column. */
    private int firstCell() {
        java.util.Calendar first = (java.util.Calendar) selected.clone();
        first.set(java.util.Calendar.DAY_OF_MONTH, 1);
        return first.get(java.util.Calendar.DAY_OF_WEEK) - 1;
    }

    private boolean isMarked(int day) {
        for (Calendar c : schemeDates)
            if (c.getYear() == selected.get(java.util.Calendar.YEAR)
                    && c.getMonth() == selected.get(java.util.Calendar.MONTH) + 1 && c.getDay() == day)
                return true;
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width * 6 / 7, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int day = (int) (event.getY() * 6 / getHeight()) * 7 + (int) (event.getX() * 7 / getWidth()) - firstCell() + 1;
            if (day >= 1 && day <= selected.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)) {
                selected.set(java.util.Calendar.DAY_OF_MONTH, day);
                selectionChanged(true);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int offset = firstCell();
        int days = selected.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        float cellWidth = getWidth() / 7f, cellHeight = getHeight() / 6f;
        float radius = Math.min(cellWidth, cellHeight) * 0.4f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(cellHeight / 3);
        paint.setStrokeWidth(radius / 6);
        for (int day = 1; day <= days; day++) {
            int cell = offset + day - 1;
            float x = (cell % 7 + 0.5f) * cellWidth, y = (cell / 7 + 0.5f) * cellHeight;
            boolean marked = isMarked(day);
            if (marked) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff2e7d32);
                canvas.drawCircle(x, y, radius, paint);
            }
            if (day == selected.get(java.util.Calendar.DAY_OF_MONTH)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff1565c0);
                canvas.drawCircle(x, y, radius, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(marked ? 0xffffffff : 0xff333333);
            canvas.drawText(String.valueOf(day), x, y + cellHeight / 9, paint);
        }
    }
}
