/*
 * Shows one run's detail screen: a summary row, a sensor-data block and a list of segments, all
 * drawn by one RecyclerView adapter backed by detailList. For a past record, updateTitle reads the
 * SportRecordItem argument, fills the summary and the share texts, and sends request 307. Its
 * success handler then sends 308 for the segment list. For today, updateTitle instead sends
 * messages to the sensor service, and RunDetailHandler fills the same fields, summary, sensor data
 * and list from the replies. updateTitle relies on dateView, detailAdapter, serviceConnector and
 * replyMessenger, which initViews creates.
 */
package com.quasanor.VRSportSimple.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.RecordDetailAdapter;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.bean.BandSummary;
import com.quasanor.VRSportSimple.bean.CounterData;
import com.quasanor.VRSportSimple.bean.DailySummary;
import com.quasanor.VRSportSimple.bean.SleepRecord;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.Sensor288data;
import com.quasanor.VRSportSimple.httpbean.SensorDetailedData;
import com.quasanor.VRSportSimple.httpbean.SportRecordItem;
import com.quasanor.VRSportSimple.util.ByteUtil2;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.quasanor.VRSportSimple.util.SensorServiceManager;
import com.quasanor.VRSportSimple.view.SpaceItemDecoration;
import com.solrolin.framework.BaseFragment;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RunningDetailFragment extends BaseFragment {
    private TextView dateView;
    private SensorServiceManager serviceConnector;
    private BaseApplication app;
    private RecordDetailAdapter detailAdapter;
    /**
     * The adapter is built around this same list object, so it is cleared and refilled in place,
     * never reassigned, and each change is followed by a notify call.
     */
    private List<SensorDetailedData> detailList = new ArrayList<>();
    /**
     * These four strings and dateText are what the share icon passes on; updateTitle writes them
     * for a past record and handler case 3 writes them for today, and they stay null until then.
     */
    String stepCountText;
    String distanceText;
    String durationText;
    String consumeText;
    String dateText;
    /**
     * Read from the "isToday" argument in updateTitle; RunDetailHandler drops every reply while it
     * is false.
     */
    boolean today;
    private Messenger replyMessenger;
    /**
     * Set only on the past-record path, and case 307 in onSuccess reads its run date, so a 307
     * reply depends on that path having run first.
     */
    private SportRecordItem recordItem;

    @SuppressWarnings("unchecked")
    @Override
    protected void onSuccess(Message msg) {
        switch (msg.what) {
            case 307:
                // 308 is sent only after 307 succeeds, with the same user and date; if 307 fails,
                // onFailure just refreshes and the segment list is never requested.
                ApiResponse response0 = (ApiResponse) msg.obj;
                detailAdapter.setSensorData((Sensor288data) response0.getMessage());
                List<Object> param = new ArrayList<>();
                param.add(app.getCurrentUserId());
                param.add(recordItem.getRunDate());
                requestData(308, param);
                break;
            case 308:
                ApiResponse response = (ApiResponse) msg.obj;
                List<SensorDetailedData> detail = (List<SensorDetailedData>) response.getMessage();
                // A null or empty reply keeps the current list, but the refresh still runs.
                if (null != detail && detail.size() > 0) {
                    detailList.clear();
                    detailList.addAll(detail);
                }
                detailAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void updateTitle() {
        today = getFragmentArguments().getBoolean("isToday");
        if (today) {
            dateView.setText(DateUtil.formatCurrentTime("yyyy-MM-dd"));
            // When the service is not connected, only the date changes; the list and summary keep
            // their earlier contents.
            if (serviceConnector.isConnected()) {
                try {
                    detailList.clear(); // 查询前，先清空以前的旧数据
                    detailAdapter.setSportSummary(null);
                    detailAdapter.notifyDataSetChanged();

                    // Only this first message carries replyTo; the two after it are sent without
                    // one, and RunDetailHandler handles reply codes 3, 6 and 8.
                    Message msg0 = Message.obtain();
                    msg0.what = -1;
                    msg0.replyTo = replyMessenger;
                    serviceConnector.getMessenger().send(msg0);

                    Message msg1 = Message.obtain();
                    msg1.what = 6;
                    serviceConnector.getMessenger().send(msg1);

                    Message msg2 = Message.obtain();
                    msg2.what = 8;
                    serviceConnector.getMessenger().send(msg2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            recordItem = (SportRecordItem) getFragmentArguments().getParcelable("SportRecordItem");
            if (null == recordItem) {
                // Without a record argument nothing is requested, and the date view keeps its
                // previous text.
                return;
            }

            dateText = recordItem.getRunDate();
            dateView.setText(recordItem.getRunDate());

            stepCountText = String.valueOf(recordItem.getRunStepCount());

            // Example: getRunKm 1234 gives 1.234 and then "1.23"; 1500 gives "1.50", because
            // setScale keeps two decimal places.
            double km = recordItem.getRunKm() / 1000.0;
            BigDecimal bigDecimal = new BigDecimal(km);
            bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
            distanceText = bigDecimal.toString();

            // runTime is divided by 1000 here; the today path passes summary.getDistance()
            // unscaled, so formatDuration gets the same scale on both paths.
            durationText = DateUtil.formatDuration(recordItem.getRunTime() / 1000, "00:00:00");
            consumeText = String.valueOf(recordItem.getRunCal());

            // The adapter reads this CounterData as the summary, with its setters used as slots:
            // step frequency in calories, step width in distance, speed in floors, calories in
            // heart rate, run time in sleep minutes and metres in deep sleep minutes. Handler case
            // 3 fills the same slots for today.
            CounterData data4Report = new CounterData();
            data4Report.setSteps(recordItem.getRunStepCount());
            data4Report.setCalories(recordItem.getRunStepfreq());
            data4Report.setDistance(recordItem.getRunStepwidth());
            data4Report.setFloors(recordItem.getRunSpeed());
            data4Report.setHeartRate(recordItem.getRunCal());
            data4Report.setSleepMinutes(recordItem.getRunTime());
            // The cast drops any fractional part of runKm.
            data4Report.setDeepSleepMinutes((int) recordItem.getRunKm());
            detailAdapter.setSportSummary(data4Report);

            List<Object> param = new ArrayList<>();
            param.add(app.getCurrentUserId());
            param.add(recordItem.getRunDate());
            requestData(307, param);
        }
    }

    @Override
    protected void onFailure(Message msg) {
        switch (msg.what) {
            case 307:
            case 308:
                detailAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);
        setRightIcon(R.drawable.group_shared, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("stepCount", stepCountText);
                bundle.putString("distance", distanceText);
                bundle.putString("duration", durationText);
                bundle.putString("consume", consumeText);
                if (today) {
                    // The today path never sets dateText, so the current date is formatted at
                    // click time instead.
                    dateText = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis()));
                }
                bundle.putString("date", dateText);

                activity.openFragment(SportRecordShareFragment.class, bundle);
            }
        });

        serviceConnector = SensorServiceManager.getInstance();
        app = (BaseApplication) getApplicationInstance();
        // The Handler binds to the Looper of the thread running initViews, so service replies are
        // handled on that thread.
        replyMessenger = new Messenger(new RunDetailHandler(this));

        dateView = (TextView) findViewById2(R.id.tv_date);

        detailAdapter = new RecordDetailAdapter(detailList);
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(detailAdapter);

        SpaceItemDecoration dividerDecoration = new SpaceItemDecoration(20, 0);
        recyclerView.addItemDecoration(dividerDecoration);
    }

    /**
     * Holds the fragment through a WeakReference so the handler does not keep it reachable; once
     * the fragment is collected, replies are dropped.
     */
    private static class RunDetailHandler extends Handler {
        private WeakReference<RunningDetailFragment> activityRef;

        private RunDetailHandler(RunningDetailFragment runningDetailFragment) {
            activityRef = new WeakReference<>(runningDetailFragment);
        }

        /**
         * Created on the first case 3 reply and reused for later ones, so the adapter keeps the
         * same summary object.
         */
        private CounterData stats;

        @Override
        public void handleMessage(Message msg) {
            RunningDetailFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }

            // Replies that arrive while a past record is shown are ignored, so they cannot
            // overwrite that record's screen.
            if (!fragment.today) {
                return;
            }

            switch (msg.what) {
                case 3:
                    BandSummary summary = (BandSummary) msg.obj;

                    fragment.stepCountText = String.valueOf(summary.getSteps());

                    // The heart-rate field is read as metres, so 2468 becomes 2.468 and then
                    // "2.47".
                    double km = summary.getHeartRate() / 1000.0F;
                    BigDecimal bigDecimal = new BigDecimal(km);
                    bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
                    fragment.distanceText = bigDecimal.toString();

                    fragment.durationText = DateUtil.formatDuration(summary.getDistance(), "00:00:00");
                    fragment.consumeText = String.valueOf(summary.getCalories());

                    if (null == stats) {
                        stats = new CounterData();
                    }
                    stats.setSteps(summary.getSteps());
                    stats.setCalories(summary.getType());
                    stats.setDistance(summary.getBattery());
                    stats.setFloors(summary.getDeepSleep());
                    stats.setHeartRate(summary.getCalories());
                    // Multiplied by 1000 to match the past path, which stores raw runTime in this
                    // slot.
                    stats.setSleepMinutes(summary.getDistance() * 1000);
                    stats.setDeepSleepMinutes(summary.getHeartRate());
                    fragment.detailAdapter.setSportSummary(stats);
                    // Only adapter position 1 is redrawn, which is where the summary is expected
                    // to sit.
                    fragment.detailAdapter.notifyItemChanged(1);
                    break;
                case 6:
                    SleepRecord sleepRecord = (SleepRecord) msg.obj;
                    if (null == sleepRecord) {
                        break;
                    }
                    Sensor288data data = new Sensor288data();
                    // The samples are packed into a new Sensor288data, the same type the 307 reply
                    // supplies, so the adapter draws both paths alike.
                    data.setByteCode(ByteUtil2.toByteCode(sleepRecord.getSamples()));
                    fragment.detailAdapter.setSensorData(data);
                    fragment.detailAdapter.notifyDataSetChanged();
                    break;
                case 8:
                    DailySummary sportDetails = (DailySummary) msg.obj;
                    // On a null or invalid summary the list stays as updateTitle cleared it, and
                    // only a warning is logged.
                    if (null == sportDetails || !sportDetails.isValid()) {
                        Log.w("TAG", "查询当天运动详情失败！");
                        break;
                    }

                    // Segments are appended, not replaced; only the clear in updateTitle before
                    // each query keeps repeated queries from stacking.
                    for (DailySummary.SportSegment segment : sportDetails.getSegments()) {
                        SensorDetailedData sensorDetailedData = new SensorDetailedData();
                        sensorDetailedData.setStartTime(segment.getName());
                        sensorDetailedData.setEndTime(segment.getNote());
                        sensorDetailedData.setRunStepCount(segment.getSteps());
                        sensorDetailedData.setRunKm(segment.getCalories());
                        sensorDetailedData.setRunCal(segment.getDistance());
                        sensorDetailedData.setTotalTime(segment.getDuration());
                        sensorDetailedData.setType((int) segment.getKind() + "");

                        fragment.detailList.add(sensorDetailedData);
                    }
                    fragment.detailAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    protected int getBackgroundColor() {
        return 0xFFEBEBEB;
    }

    @Override
    public String getTitle() {
        return "运动详情";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_running_detail;
    }
}
