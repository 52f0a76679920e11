// Stand-in for the calendar widget's CalendarView (obfuscated method names kept): keeps the selected
// day (its month is the one shown) and the marked days, tells the listener at once when the
// selection changes, and draws the shown month's day numbers.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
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
        selectionChanged();
    }

    /** Clears the marks. */
    public void b() {
        schemeDates.clear();
        invalidate();
    }

    /** Shows the next month, selecting the same day of it (or its last day). */
    public void c() {
        selected.add(java.util.Calendar.MONTH, 1);
        selectionChanged();
    }

    /** Shows the previous month, selecting the same day of it (or its last day). */
    public void d() {
        selected.add(java.util.Calendar.MONTH, -1);
        selectionChanged();
    }

    private void selectionChanged() {
        invalidate();
        if (listener != null) {
            Calendar day = new Calendar();
            day.setYear(selected.get(java.util.Calendar.YEAR));
            day.setMonth(selected.get(java.util.Calendar.MONTH) + 1);
            day.setDay(selected.get(java.util.Calendar.DAY_OF_MONTH));
            listener.onDateSelected(day, false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        java.util.Calendar first = (java.util.Calendar) selected.clone();
        first.set(java.util.Calendar.DAY_OF_MONTH, 1);
        int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        float cellWidth = getWidth() / 7f, cellHeight = getHeight() / 6f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(cellHeight / 3);
        for (int day = 1; day <= days; day++) {
            int cell = offset + day - 1;
            canvas.drawText(String.valueOf(day), (cell % 7 + 0.5f) * cellWidth,
                    (cell / 7 + 0.6f) * cellHeight, paint);
        }
    }
}
