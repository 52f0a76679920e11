/*
 * Lists single sport records in a RecyclerView, all with one row layout. The constructor reads a
 * saved avatar path once from the app's private preferences, so every row shows the same avatar.
 * Each bound row shows steps, distance, calories, speed, duration, end time and end date. The date
 * is shown only when it differs from the previous record's date. Row clicks go to the listener set
 * through setOnItemClickListener, together with the clicked adapter position.
 */
package com.quasanor.VRSportSimple.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.SportRecordSingle;
import com.quasanor.VRSportSimple.util.ByteUtil2;
import com.solrolin.framework.BaseActivity;

import java.util.List;
import java.util.Locale;

/**
 * 跑步记录
 */
public class SportRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener listener;
    private BaseActivity activity;
    private List<SportRecordSingle> records;
    private String headUrl;

    public SportRecordAdapter(BaseActivity activity, List<SportRecordSingle> records) {
        this.activity = activity;
        this.records = records;
        SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // The avatar path is read only here, so a later change to the stored "headUrl" value is
        // not seen by this adapter instance. A missing key falls back to the empty default,
        // leaving just the server prefix.
        headUrl = "http://www.sportapp.example/vrbicycle" + sp.getString("headUrl", "");
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Only one view type exists, so every holder can be reused for any row.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        itemView = inflater.inflate(R.layout.item_running_record, parent, false);
        return new SportRecordViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SportRecordViewHolder viewHolder;

        viewHolder = (SportRecordViewHolder) holder;

        //获取item数据get(position)
        SportRecordSingle record = records.get(position);

        // A null record skips all binding, leaving the holder with the previous row's content.
        if (record != null) {
            viewHolder.stepText.setText(String.valueOf(record.getStepCount()));
            // The distance is divided by 1000 and shown with two decimals. For example, 5234
            // becomes "5.23km".
            viewHolder.kmText.setText(String.format(Locale.getDefault(), "%.2fkm", record.getDistance() / 1000f));  //公里
            viewHolder.calorieText.setText(record.getConsume() + "cal"); //消耗
            viewHolder.speedText.setText(ByteUtil2.formatSpeed(record.getSpeed()));  //速度
            viewHolder.runningTimeText.setText(ByteUtil2.formatDuration(record.getSportTime()));  //运动时长

            //设置时间日期
            viewHolder.timeText.setText(ByteUtil2.formatTime(record.getEndDate().getTimeMillis()));
            viewHolder.dateText.setText(ByteUtil2.formatDate(record.getEndDate().getTimeMillis()));

            // Records are grouped by day. The previous date is recomputed from the previous record
            // rather than read from its holder, which may not be bound. A null previous record
            // gives a null date2, so equals is false and the date is shown.
            if (position != 0) {
                String date1 = viewHolder.dateText.getText().toString();
                String date2 = records.get(position - 1) == null ? null
                        : ByteUtil2.formatDate(records.get(position - 1).getEndDate().getTimeMillis());

                if (date1.equals(date2)) {
                    viewHolder.dateText.setVisibility(View.GONE);
                } else {
                    viewHolder.dateText.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.dateText.setVisibility(View.VISIBLE);
            }

            // Indoor records hide the outdoor icon. Both branches set it, because holders are
            // recycled.
            if (record.isIndoor()) {
                viewHolder.outdoorIcon.setVisibility(View.GONE);
            } else {
                viewHolder.outdoorIcon.setVisibility(View.VISIBLE);
            }
            activity.loadImage(headUrl, viewHolder.headImage);
        }


    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private class SportRecordViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText;//日
        private TextView timeText;//时分
        private TextView runningTimeText;//时间
        private TextView kmText;//公里
        private TextView calorieText;//热量
        private TextView stepText;//步数
        private TextView speedText;//速度
        private ImageView headImage;//头像
        private ImageView outdoorIcon;//图标

        private SportRecordViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            runningTimeText = (TextView) itemView.findViewById(R.id.tv_running_time);
            kmText = (TextView) itemView.findViewById(R.id.tv_km);
            calorieText = (TextView) itemView.findViewById(R.id.tv_calorie);
            stepText = (TextView) itemView.findViewById(R.id.tv_step);
            speedText = (TextView) itemView.findViewById(R.id.tv_running_speed);
            headImage = (ImageView) itemView.findViewById(R.id.img_headview);
            outdoorIcon = (ImageView) itemView.findViewById(R.id.img_outdoor);

            //设置item点击事件
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener field is read at click time, so it may be set after holders
                    // exist, but it must be set before the first click.
                    listener.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }
}
