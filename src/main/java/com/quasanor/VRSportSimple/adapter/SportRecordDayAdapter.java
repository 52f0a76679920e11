/*
 * Shows daily sport records with a summary header. Position 0 is a header built from TotalStep;
 * every later position is one SportRecordItem, shifted by one. getItemViewType picks header or
 * row, onCreateViewHolder inflates the matching layout, and onBindViewHolder branches on position.
 * The header stays as inflated until setTotalStep supplies totals and the header is bound again.
 * Rows are grouped by year-month: a month heading appears only where it changes from the previous
 * record.
 */
package com.quasanor.VRSportSimple.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.SportRecordItem;
import com.quasanor.VRSportSimple.httpbean.TotalStep;
import com.quasanor.VRSportSimple.util.ByteUtil2;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * 运动记录  日
 */
public class SportRecordDayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener listener;
    private BaseActivity activity;
    private List<SportRecordItem> records;  //跑步记录
    private TotalStep totalStep;   //总步数

    public SportRecordDayAdapter(BaseActivity activity, List<SportRecordItem> sportRecordItems) {
        this.activity = activity;
        this.records = sportRecordItems;
    }

    @Override
    public int getItemCount() {

        // One extra slot for the header. A null list still yields one item, so the header is
        // always present.
        return records != null ? (records.size() + 1) : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 a record row. onBindViewHolder relies on the same
        // position-0 rule when it casts the holder.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 0) {
            View headView = inflater.inflate(R.layout.item_sport_record_day_head, parent, false);
            return new DayHeadViewHolder(headView);
        }

        View itemView = inflater.inflate(R.layout.item_record, parent, false);
        return new SportRecordItemViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            DayHeadViewHolder headViewHolder = (DayHeadViewHolder) holder;
            // With no totals yet, the header is left as inflated or as last bound.
            if (totalStep == null) return;
            // The comparison is strict: exactly 10000 shows "10000" with step_unit. 12345 gives
            // 1.2345, and BigDecimal with scale 2 and HALF_UP renders "1.23" with step_unit_big.
            if (totalStep.getTotalStepCount() > 10000) {
                BigDecimal bg = new BigDecimal(totalStep.getTotalStepCount() / 10000F).setScale(2, RoundingMode.HALF_UP);
                String s = bg.toString();
                headViewHolder.totalStepText.setText(s);
                headViewHolder.totalStepUnitText.setText(activity.getString(R.string.step_unit_big));
            } else {
                headViewHolder.totalStepText.setText(String.valueOf(totalStep.getTotalStepCount()));    //总步数

                headViewHolder.totalStepUnitText.setText(activity.getString(R.string.step_unit));    //总步数单位
            }
            headViewHolder.totalDistanceText.setText(totalStep.getDistanceWithUnit()); //距离
            headViewHolder.totalCalorieText.setText(String.valueOf(totalStep.getConsumeWithUnit()));   //卡路里
            // The total time is divided by 1000 and cast to int before DateUtil.formatDuration,
            // with "00:00:--" passed as its second argument.
            headViewHolder.totalTimeText.setText(DateUtil.formatDuration((int) (totalStep.getTotalTime() / 1000), "00:00:--"));   //运动时长

            return;
        }

        SportRecordItemViewHolder recordItemViewHolder;
        recordItemViewHolder = (SportRecordItemViewHolder) holder;

        // Guards the row branch so it never indexes an empty or null list.
        if (records == null || records.size() <= 0) {
            return;
        }

        // Subtract one because the header occupies position 0.
        SportRecordItem item = records.get(position - 1);

        //设置日期时间
        if (!TextUtils.isEmpty(item.getRunDate())) {
            recordItemViewHolder.dateText.setText(item.getRunDate().substring(0, 7));
            recordItemViewHolder.dayText.setText(item.getRunDate().substring(8) + "日");
        }

        // The first record row always shows its month heading. Later rows compare their own
        // year-month text with the previous record's (position - 2), hiding the heading when they
        // match.
        if (position == 1) {
            recordItemViewHolder.dateLayout.setVisibility(View.VISIBLE);
        } else {
            CharSequence date1 = recordItemViewHolder.dateText.getText();
            String date2 = records.get(position - 2).getRunDate().substring(0, 7);
            if (date1.equals(date2)) {
                recordItemViewHolder.dateLayout.setVisibility(View.GONE);
            } else {
                recordItemViewHolder.dateLayout.setVisibility(View.VISIBLE);
            }
        }

        recordItemViewHolder.runningStepText.setText(String.valueOf(item.getRunStepCount()));
        recordItemViewHolder.runningCalorieText.setText(item.getRunCal() + "cal");
        recordItemViewHolder.runningTimeText.setText(ByteUtil2.formatDuration(item.getRunTime()));

        // The distance is cast to int, and the whole part is m / 1000 with one truncated decimal.
        // For example, 5678 becomes "5.6km" and 5050 becomes "5.0km".
        int m = (int) item.getRunKm();
        recordItemViewHolder.runningKmText.setText((m / 1000) + "." + (m % 1000) / 100 + "km");

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private class SportRecordItemViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText;//年月
        private TextView dayText;//日
        private TextView runningStepText;//步数
        private TextView runningTimeText;//时间
        private TextView runningKmText;//公里
        private TextView runningCalorieText;//热量
        private RelativeLayout dateLayout;

        private SportRecordItemViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            dayText = (TextView) itemView.findViewById(R.id.tv_day);
            runningStepText = (TextView) itemView.findViewById(R.id.tv_running_step);
            runningKmText = (TextView) itemView.findViewById(R.id.tv_running_km);
            runningTimeText = (TextView) itemView.findViewById(R.id.tv_running_time);
            runningCalorieText = (TextView) itemView.findViewById(R.id.tv_running_calorie);
            dateLayout = (RelativeLayout) itemView.findViewById(R.id.rl_date);

            //设置item点击事件
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The reported position includes the header offset, so the first record is
                    // reported as 1, and its list index is one less.
                    listener.onItemClick(v, getAdapterPosition());
                }
            });

        }
    }

    private class DayHeadViewHolder extends RecyclerView.ViewHolder {

        private TextView totalStepText;
        private TextView totalStepUnitText;
        private TextView totalDistanceText;
        private TextView totalTimeText;
        private TextView totalCalorieText;

        private DayHeadViewHolder(View itemView) {
            super(itemView);

            totalStepText = (TextView) itemView.findViewById(R.id.tv_total_step);  //总步数
            totalStepUnitText = (TextView) itemView.findViewById(R.id.tv_total_step_unit);  //总步数单位
            totalDistanceText = (TextView) itemView.findViewById(R.id.tv_total_distance);  //总距离
            totalTimeText = (TextView) itemView.findViewById(R.id.tv_total_time);   //运动时长
            totalCalorieText = (TextView) itemView.findViewById(R.id.tv_total_calorie);  //卡路里
        }
    }

    /**
     * Only stores the totals. The header reads them on its next bind at position 0.
     */
    public void setTotalStep(TotalStep totalStep) {
        this.totalStep = totalStep;
    }
}
