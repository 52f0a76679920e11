/*
 * Lays out one recorded session as a RecyclerView list: position 0 is a bar chart, position 1 is a
 * summary card, and every later position shows one entry of the details list. Bar values come from
 * a comma-separated string in the sensor data; zero and negative values are dropped and the rest
 * are placed on a slot axis with time-slot labels. The chart data and summary data are held in
 * fields filled by the setters and read only when positions 0 and 1 are bound. Detail rows are
 * offset by the two header positions.
 */
package com.quasanor.VRSportSimple.adapter;

import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.bean.CounterData;
import com.quasanor.VRSportSimple.httpbean.Sensor288data;
import com.quasanor.VRSportSimple.httpbean.SensorDetailedData;
import com.quasanor.VRSportSimple.util.ByteUtil2;
import com.quasanor.VRSportSimple.util.TimeSlotUtil;
import com.quasanor.VRSportSimple.view.CustomBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes for the two header rows. getItemViewType returns 2 for every other position,
     * and onCreateViewHolder's default branch turns that into a RecordViewHolder.
     */
    private final int typeChartHead = 0;
    private final int typeSummaryHead = 1;

    private CounterData sportSummary;
    private Sensor288data sensorData;

    private List<SensorDetailedData> details;

    public RecordDetailAdapter(List<SensorDetailedData> details) {
        this.details = details;
    }

    @Override
    public int getItemCount() {
        // Both header rows are always counted, so with null or empty details the list still shows
        // the chart and summary slots.
        return details != null ? 2 + details.size() : 2;
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return typeChartHead;
            case 1:
                return typeSummaryHead;
            default:
                return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case typeChartHead:
                return new ChartViewHolder(layoutInflater.inflate(R.layout.item_record_detial_head1, viewGroup, false));
            case typeSummaryHead:
                return new SummaryViewHolder(layoutInflater.inflate(R.layout.item_record_detial_head2, viewGroup, false));
            default:
                return new RecordViewHolder(layoutInflater.inflate(R.layout.item_record_detial, viewGroup, false));
        }
    }

    /**
     * The chart always spans at least this many bar slots. It is also the divisor of the
     * horizontal zoom, so this many bars fit in one screen width.
     */
    private final int minChartBars = 10;
    private final float barWidth = 0.8f;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (position) {
            case 0:
                ChartViewHolder chartViewHolder = (ChartViewHolder) viewHolder;
                // With no sensor data or an empty string, the chart is cleared so it shows its
                // no-data text instead of an earlier record's bars.
                if (sensorData == null || TextUtils.isEmpty(sensorData.getByteCode())) {
                    chartViewHolder.chart.clear();
                    return;
                }
                List<BarEntry> entries = new ArrayList<>();

                // Integer.valueOf throws NumberFormatException on any token that is not an
                // integer, including blanks between commas.
                String[] bytecodes = sensorData.getByteCode().split(",");
                final Map<String, String> labels = new HashMap<>();

                // maxValue is seeded with the first token even when that token is skipped below.
                // minValue starts at MAX_VALUE, so the first kept value replaces it.
                int maxValue = Integer.valueOf(bytecodes[0]);
                int minValue = Integer.MAX_VALUE;

                int i = 0;
                // bytecode is the original slot index, which picks the label, while i counts only
                // kept bars, so x positions run 1..n with no gaps. Example: "0,5,0,7" gives x=1
                // with value 5 and slot 1's label, and x=2 with value 7 and slot 3's label.
                for (int bytecode = 0; bytecode < bytecodes.length; bytecode++) {
                    int value = Integer.valueOf(bytecodes[bytecode]);
                    if (value <= 0) continue;
                    if (value > maxValue)
                        maxValue = value;
                    if (value < minValue)
                        minValue = value;
                    entries.add(new BarEntry(i + 1, value, TimeSlotUtil.formatSlot(bytecode)));
                    // Keys are String.valueOf of a float, such as "1.0", to match the
                    // String.valueOf(value) lookup in the axis formatter.
                    labels.put(String.valueOf(i + 1f), TimeSlotUtil.formatSlot(bytecode));
                    i++;
                }
                // Every value was zero or negative, so there is nothing to draw.
                if (entries.size() == 0) {
                    chartViewHolder.chart.clear();
                    return;
                }

                if (entries.size() < minChartBars) {
                    // fewer bars than slots: move them to the middle of the axis
                    labels.clear();
                    int count = entries.size();
                    // offset = 5.5 - count/2 (integer division) + 0.5 for an even count or -0.5
                    // for an odd one. For count 4, offset is 4.0 and the bars sit at 4..7, centred
                    // on 5.5. For count 3, offset is 4.0 and the bars sit at 4..6, centred on 5.
                    // Offsets are always whole numbers, so the keys rebuilt from each entry's
                    // stored label still match whole axis values.
                    float offset = 5.5f - count / 2 + (count % 2 == 0 ? 0.5f : -0.5f);
                    for (int index = 0; index < count; index++) {
                        entries.get(index).setX(index + offset);
                        labels.put(String.valueOf(index + offset), (String) entries.get(index).getData());
                    }
                }

                YAxis leftAxis = chartViewHolder.chart.getAxisLeft();
                // Pads the value range by one on each side. The left axis is disabled, but its
                // range still sets the bar heights.
                leftAxis.setAxisMinimum(minValue - 1);
                leftAxis.setAxisMaximum(maxValue + 1);

                XAxis xAxis = chartViewHolder.chart.getXAxis();
                // Bars are 0.8 wide and centred on whole numbers, so 0.6 and the last slot plus
                // 0.4 are exactly the outer bar edges. For 3 bars the range is 0.6..10.4, and for
                // 25 bars it is 0.6..25.4.
                xAxis.setAxisMinimum(0.6f);
                xAxis.setAxisMaximum((entries.size() < minChartBars ? minChartBars : entries.size()) + 0.4f);

                // Only positions that carry a bar get a label; every other axis value prints an
                // empty string.
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        String key = String.valueOf(value);
                        if (labels.containsKey(key))
                            return labels.get(key);
                        return "";
                    }
                });
                // The first bind creates and styles the single dataset. Later binds keep that
                // styling and only replace the entries of dataset 0.
                if (chartViewHolder.chart.getData() == null) {
                    BarDataSet barDataSet = new BarDataSet(entries, "");
                    barDataSet.setColor(Color.parseColor("#9ed58d"));
                    List<IBarDataSet> list = new ArrayList<>();
                    list.add(barDataSet);
                    BarData barData = new BarData(list);
                    barData.setHighlightEnabled(false);
                    barData.setValueTextSize(10);
                    barData.setValueTextColor(Color.parseColor("#666666"));
                    barData.setBarWidth(barWidth);
                    barData.setValueFormatter(new IValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                            // Value labels drop any fraction, so the numbers print as whole
                            // counts.
                            return String.valueOf((int) value);
                        }
                    });
                    chartViewHolder.chart.setData(barData);
                } else {
                    BarData data = (BarData) chartViewHolder.chart.getData();
                    BarDataSet barDataSet = (BarDataSet) data.getDataSetByIndex(0);
                    barDataSet.setValues(entries);
                }
                // Recalculates the chart after its data changed, before the viewport is set up
                // again below.
                chartViewHolder.chart.notifyDataSetChangedAndClearScroll();

                Matrix matrix = new Matrix();
                // Zooms x by max(n, 10) / 10. For example, 25 bars gives 2.5, showing ten slots
                // per screen that can be dragged. Fewer than ten bars gives 1, with no zoom.
                matrix.postScale((entries.size() < minChartBars ? minChartBars : entries.size()) / (float) minChartBars, 1f);
                chartViewHolder.chart.getViewPortHandler().refresh(matrix, chartViewHolder.chart, false);
                return;
            case 1:
                SummaryViewHolder summaryViewHolder = (SummaryViewHolder) viewHolder;
                // When no summary has been set, the summary texts are left untouched.
                if (sportSummary != null) {
                    summaryViewHolder.stepText.setText(String.valueOf(sportSummary.getSteps()));
                    summaryViewHolder.caloriesText.setText(String.valueOf(sportSummary.getHeartRate()));
                    summaryViewHolder.elapsedText.setText(ByteUtil2.formatDuration(sportSummary.getSleepMinutes()));
                    DecimalFormat df = new DecimalFormat("######0.00");
                    // The value is divided by 100 and shown with two decimals and at least one
                    // integer digit. For example, 1234 shows as "12.34" and 5 shows as "0.05".
                    summaryViewHolder.stepWidthText.setText(df.format(sportSummary.getDistance() / 100d));
                    summaryViewHolder.stepFrequencyText.setText(String.valueOf(sportSummary.getCalories()));
                    summaryViewHolder.speedText.setText(ByteUtil2.formatSpeed(sportSummary.getFloors()));
                    // The value is divided by 1000 and rounded half-up to two places. For example,
                    // 2500 shows as "2.50".
                    summaryViewHolder.distanceText.setText(new BigDecimal(sportSummary.getDeepSleepMinutes() / 1000f).setScale(2, RoundingMode.HALF_UP).toString());
                }
                return;
            default:
                RecordViewHolder recordViewHolder = (RecordViewHolder) viewHolder;
                // Guards the detail rows if the list has been emptied or set to null.
                if (details == null || details.size() <= 0)
                    return;
                // Positions 0 and 1 are headers, so list index = position - 2.
                SensorDetailedData detailedData = details.get(position - 2);
                if (detailedData != null) {
                    // Type codes "1", "2" and "3" each select an icon. Any other code clears the
                    // icon, so a recycled row does not keep a stale one.
                    if (detailedData.getType().equals("1"))
                        recordViewHolder.typeIcon.setImageResource(R.drawable.mz);
                    else if (detailedData.getType().equals("2"))
                        recordViewHolder.typeIcon.setImageResource(R.drawable.kz);
                    else if (detailedData.getType().equals("3"))
                        recordViewHolder.typeIcon.setImageResource(R.drawable.pb);
                    else
                        recordViewHolder.typeIcon.setImageDrawable(null);
                    recordViewHolder.stepCountText.setText(String.valueOf(detailedData.getRunStepCount()));
                    recordViewHolder.kmText.setText(String.valueOf(detailedData.getRunKm()));
                    recordViewHolder.calorieText.setText(String.valueOf(detailedData.getRunCal()));
                    // Shown as total time divided by 1000 and then by 60. For example, 150000
                    // gives 2.
                    recordViewHolder.durationText.setText(String.valueOf(detailedData.getTotalTime() / 1000 / 60));
                    recordViewHolder.startEndTimeText.setText(detailedData.getStartTime() + "~" + detailedData.getEndTime());
                }
                return;
        }
    }

    /**
     * Only stores the value. It appears when position 1 is next bound.
     */
    public void setSportSummary(CounterData sportSummary) {
        this.sportSummary = sportSummary;
    }

    /**
     * Only stores the value. The chart is rebuilt from it when position 0 is next bound.
     */
    public void setSensorData(Sensor288data sensorData) {
        this.sensorData = sensorData;
    }

    /**
     * Holds the views of one detail row, looked up once per inflated layout.
     */
    private class RecordViewHolder extends RecyclerView.ViewHolder {

        private ImageView typeIcon;
        private TextView startEndTimeText;
        private TextView stepCountText;
        private TextView kmText;
        private TextView durationText;
        private TextView calorieText;

        private RecordViewHolder(View itemView) {
            super(itemView);
            typeIcon = (ImageView) itemView.findViewById(R.id.img_type);
            startEndTimeText = (TextView) itemView.findViewById(R.id.tv_startend_time);
            stepCountText = (TextView) itemView.findViewById(R.id.tv_running_step);
            kmText = (TextView) itemView.findViewById(R.id.tv_running_km);
            durationText = (TextView) itemView.findViewById(R.id.tv_running_time);
            calorieText = (TextView) itemView.findViewById(R.id.tv_running_calorie);
        }
    }

    /**
     * Holds the seven summary text views of the second header row.
     */
    private class SummaryViewHolder extends RecyclerView.ViewHolder {

        private TextView stepFrequencyText;
        private TextView stepWidthText;
        private TextView stepText;
        private TextView speedText;
        private TextView elapsedText;
        private TextView distanceText;
        private TextView caloriesText;

        private SummaryViewHolder(View itemView) {
            super(itemView);
            stepFrequencyText = (TextView) itemView.findViewById(R.id.tv_step_frequency);
            stepWidthText = (TextView) itemView.findViewById(R.id.tv_step_width);
            stepText = (TextView) itemView.findViewById(R.id.tv_step);
            speedText = (TextView) itemView.findViewById(R.id.tv_speed);
            elapsedText = (TextView) itemView.findViewById(R.id.tv_time);
            distanceText = (TextView) itemView.findViewById(R.id.tv_distance);
            caloriesText = (TextView) itemView.findViewById(R.id.tv_calorie);
        }
    }

    /**
     * Configures the chart once per inflated view. onBindViewHolder then only sets data, axis
     * ranges and zoom.
     */
    private class ChartViewHolder extends RecyclerView.ViewHolder {

        private CustomBarChart chart;

        private ChartViewHolder(View itemView) {
            super(itemView);
            // The empty description stops the chart from drawing any description label.
            Description description = new Description();
            description.setText("");
            chart = (CustomBarChart) itemView.findViewById(R.id.barChart);
            chart.setNoDataText("没有数据");
            // Both value axes and the legend are hidden, leaving only the bars, their value labels
            // and the bottom time labels.
            chart.getAxisLeft().setEnabled(false);
            chart.getAxisRight().setEnabled(false);
            chart.getLegend().setEnabled(false);
            chart.setDoubleTapToZoomEnabled(false);
            // User pinch and double-tap zoom are off, so the only zoom is the matrix applied on
            // bind. Dragging stays on so a zoomed chart can scroll.
            chart.setScaleEnabled(false);
            chart.setDragEnabled(true);
            chart.setViewPortOffsetLeft(0);
            chart.setViewPortOffsetRight(0);
            chart.setDescription(description);
            XAxis xAxis = chart.getXAxis();
            // Asks for about ten labels without forcing the count. The formatter then blanks every
            // position without a bar.
            xAxis.setLabelCount(10, false);
            xAxis.setAxisMinimum(0.6f);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawGridLines(false);
            xAxis.setTextColor(Color.parseColor("#dedede"));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        }
    }
}
