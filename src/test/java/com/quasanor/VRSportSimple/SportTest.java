/*
 * Covers the run chooser's indoor, outdoor, target and challenge pages, the target picker, the run
 * history with its share cards, and the daily records with their detail and share screens. Before
 * each test a new account is registered and logged in; tests then seed runs or day totals through
 * the server API or store preferences, and only afterwards call start, so the activity loads with
 * that state. No sensor is connected, so startRun stops at the run screen's not-connected toast
 * and returns the arguments the run screen was opened with, which tests check for run type and
 * target. Sharing is checked through the last path OnekeyShare recorded.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.quasanor.VRSportSimple.activity.MainActivity;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.RunChallengeFragment;
import com.quasanor.VRSportSimple.fragment.RunFreeIndoorFragment;
import com.quasanor.VRSportSimple.fragment.RunFreeOutdoorFragment;
import com.quasanor.VRSportSimple.fragment.RunningDetailFragment;
import com.quasanor.VRSportSimple.fragment.RunningFragment;
import com.quasanor.VRSportSimple.fragment.RunningRecordFragment;
import com.quasanor.VRSportSimple.fragment.ShareOutdoorFragment;
import com.quasanor.VRSportSimple.fragment.ShareRecordFragment;
import com.quasanor.VRSportSimple.fragment.SportRecordDayFragment;
import com.quasanor.VRSportSimple.fragment.SportRecordShareFragment;
import com.quasanor.VRSportSimple.fragment.TargetFragment;
import com.quasanor.VRSportSimple.fragment.TargetSettingFragment;
import com.quasanor.VRSportSimple.support.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.onekeyshare.OnekeyShare;

public class SportTest extends ServerTest {

    /**
     * Incremented before each test so each registers a new number; the first gives 13800000001.
     */
    private static int accounts;

    private MainActivity activity;
    /**
     * Kept so tests can seed records for the logged-in account through the API.
     */
    private String userId;

    @Before
    public void login() {
        // The activity is not built here, so a test can store preferences or records first and
        // then call start.
        userId = register(String.format("1380000%04d", ++accounts));
        prefs().edit().putBoolean("isLogin", true).putString("userId", userId).commit();
        ((BaseApplication) context()).setUserId(userId);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void saveRun() {
        // One indoor run of 3200 distance and 4000 steps; the challenge page later shows the
        // distance as 3200.0m.
        api("runSensor!saveRunSensorRecord", "userId", userId, "runKm", "3200", "runStepCount", "4000", "runCal", "250",
                "runTime", "600000", "recordType", "indoor");
    }

    /** Opens the run history from the run chooser and taps its first run. */
    private void openFirstRun() {
        // The start icon opens the run chooser and the record count opens the run history.
        click(R.id.img_start_running);
        click(R.id.rl_record_count);
        assertTrue(activity.getCurrentFragment() instanceof RunningRecordFragment);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() > 0);
        // Manual measure and layout so the list creates its child views and row 0 can be read and
        // tapped.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("4000", ((TextView) list.getChildAt(0).findViewById(R.id.tv_step)).getText().toString());
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the run type chooser, taps the tab (0: stay on the first page) and returns the view of that page. */
    private View runPage(int tab, Class<?> page) {
        click(R.id.img_start_running);
        // Tab 0 skips the click and keeps the chooser's first page.
        if (tab != 0)
            click(tab);
        // The chooser keeps its pages as child fragments; the first added one of the wanted class
        // is used, so pages not yet attached are skipped.
        for (Fragment f : activity.getCurrentFragment().getChildFragmentManager().getFragments())
            if (page.isInstance(f) && f.isAdded())
                return f.getView();
        // Fails the test with the page name when the tab did not attach that page.
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private View challengePage() {
        return runPage(R.id.tv_type_challenge, RunChallengeFragment.class);
    }

    /** Taps start on a run page, then start in the run screen; returns the run's arguments. */
    private Bundle startRun(View page) {
        // The page's start icon opens the run screen; its start button then refuses with the
        // not-connected toast.
        page.findViewById(R.id.img_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof RunningFragment);
        click(R.id.cl_start_pause);
        assertEquals("未连接传感器！", ShadowToast.getTextOfLatestToast());
        // The arguments are read from the run screen, which stays current after the refusal.
        return activity.getCurrentFragment().getArguments();
    }

    // J22: an indoor free run opens the run screen, which does not start without a connected sensor.
    @Test
    public void indoorRunNeedsTheSensor() {
        start();
        Bundle run = startRun(runPage(R.id.tv_indoor_run, RunFreeIndoorFragment.class));
        assertTrue(run.getBoolean("isIndoor"));
        // An indoor free run has run type 1.
        assertEquals(1, run.getInt("runType"));
    }

    // J23: before an outdoor run the GPS badge follows the fix's radius; the run needs the sensor.
    @Test
    public void outdoorRunShowsTheGpsSignal() {
        // Permission and a location fix are set before the activity is built, so the outdoor page
        // gets the fix its badge level is taken from.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationClient.setFix(new BDLocation(23.09, 113.32, 8, 61));
        start();
        View page = runPage(0, RunFreeOutdoorFragment.class);
        TextView badge = page.findViewById(R.id.tv_gps_signal);
        await(() -> badge.getText().toString().equals(activity.getString(R.string.gps_signal_describe_3)));
        Bundle run = startRun(page);
        assertFalse(run.getBoolean("isIndoor"));
    }

    // J24: a target run takes the stored target.
    @Test
    public void targetRunTakesTheStoredTarget() {
        // Target type 3 with 45 stored becomes 45 × 60 = 2700 in the run's arguments, while the
        // label still shows 45 minutes.
        prefs().edit().putInt("targetType", 3).putInt("targetNum", 45).commit();
        start();
        Bundle run = startRun(runPage(R.id.tv_type_target, TargetFragment.class));
        assertEquals(2, run.getInt("runType"));
        assertEquals(3, run.getInt("targetType"));
        assertEquals(2700, run.getInt("targetNum"));
        assertEquals(activity.getString(R.string.target) + "：45" + activity.getString(R.string.minute),
                ((TextView) activity.getCurrentFragment().getView().findViewById(R.id.tv_target)).getText().toString());
    }

    // J20: without a connected sensor the Sport tab offers to connect, and the ring opens nothing.
    @Test
    public void sportTabWithoutSensorOffersToConnect() {
        start();
        Fragment home = activity.getCurrentFragment();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_not_connect).getVisibility());
        // Without a sensor, tapping the ring leaves the home fragment current.
        click(R.id.circle_progress);
        assertTrue(activity.getCurrentFragment() == home);
    }

    // J21: the picked step target is stored and shown; cancel stores nothing.
    @Test
    public void targetPickerStoresTheTargetAndCancelKeepsIt() {
        start();
        click(R.id.tv_target);
        assertTrue(activity.getCurrentFragment() instanceof TargetSettingFragment);
        click(R.id.rl_step);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.num_picker)).setValue(9);
        picker.findViewById(R.id.tv_confirm).performClick();
        // Type 1 is the step target.
        assertEquals(1, prefs().getInt("targetType", 0));
        assertEquals(10000, prefs().getInt("targetNum", 0));
        assertEquals("(10000" + activity.getString(R.string.step_unit) + ")", text(R.id.tv_step_number));

        click(R.id.rl_consume);
        // Cancel in the calorie picker must leave the step target as it was.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals(1, prefs().getInt("targetType", 0));
        assertEquals(10000, prefs().getInt("targetNum", 0));

        click(R.id.rl_distance);
        picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.num_picker_int)).setValue(5);
        ((NumberPicker) picker.findViewById(R.id.num_picker_decimal)).setValue(25);
        picker.findViewById(R.id.tv_confirm).performClick();
        assertEquals(5250, prefs().getInt("targetNum", 0));
    }

    // J25: the challenge shows my best run (311) and starts a run toward it.
    @Test
    public void challengeStartsTowardMyBestRun() {
        saveRun();
        start();
        View page = challengePage();
        TextView distance = page.findViewById(R.id.tv_best_distance);
        // The best distance comes from the seeded run, 3200 shown with one decimal and a metre
        // suffix.
        await(() -> distance.getText().toString().equals("3200.0m"));
        assertEquals("4000" + activity.getString(R.string.step_unit),
                ((TextView) page.findViewById(R.id.tv_best_step)).getText().toString());
        // Tapping the distance tile selects it, so the run gets run type 3, target type 2 and the
        // best distance 3200.
        page.findViewById(R.id.img_bg_best_distance).performClick();
        Bundle args = startRun(page);
        assertEquals(3, args.getInt("runType"));
        assertEquals(2, args.getInt("targetType"));
        assertEquals(3200, args.getInt("targetNum"));
    }

    // J25 without a best run: the tapped tile's shown default is the target.
    @Test
    public void challengeWithoutABestRunStartsTowardTheShownDefault() {
        start();
        View page = challengePage();
        TextView steps = page.findViewById(R.id.tv_best_step);
        // Without a best run the step tile shows 5000, and that shown value becomes the target.
        await(() -> steps.getText().toString().equals("5000" + activity.getString(R.string.step_unit)));
        page.findViewById(R.id.img_bg_best_step).performClick();
        assertEquals(5000, startRun(page).getInt("targetNum"));
    }

    // J25 offline: 311 is not sent; a tile still gives a target (the default).
    @Test
    public void challengeOfflineStartsWithTheDefaultTarget() {
        start();
        // A null active network makes the app treat itself as offline, so the page only shows the
        // connect-network toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View page = challengePage();
        assertEquals(activity.getString(R.string.please_connect_network), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.img_bg_best_distance).performClick();
        // The start button is tapped directly because the run screen is reached without startRun;
        // the distance tile then gives the default 1000.
        page.findViewById(R.id.img_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, activity.getCurrentFragment().getArguments().getInt("targetNum"));
    }

    // J27, J26: the run history (310) lists my run; tapping it opens its share card, shared as an image.
    @Test
    public void runHistoryOpensTheRunToShare() {
        saveRun();
        start();
        openFirstRun();
        assertTrue(activity.getCurrentFragment() instanceof ShareRecordFragment);
        // The history share card shows the seeded run's 4000 steps.
        assertEquals("4000", text(R.id.tv_running_step));
        click(R.id.img_shared);
        assertNotNull(OnekeyShare.takeLastShare());
    }

    // J26 outdoor: a run with a track opens the map card; the map snapshot and the card are shared as one image.
    @Test
    public void outdoorRunIsSharedWithItsMap() {
        // An outdoor run with a start point and a track of three points, each longitude then
        // latitude, joined by @.
        api("runSensor!saveRunSensorRecord", "userId", userId, "runKm", "3200", "runStepCount", "4000", "runCal", "250",
                "runTime", "600000", "recordType", "outdoor", "longitudeLatitude", "113.32,23.09",
                "runLongitudeLatitude", "113.32,23.09@113.325,23.095@113.33,23.10");
        start();
        openFirstRun();
        assertTrue(activity.getCurrentFragment() instanceof ShareOutdoorFragment);
        click(R.id.img_share);
        String[] shared = {null};
        // The assignment inside the condition keeps the path once the share arrives, since the map
        // snapshot makes the share happen later.
        await(() -> (shared[0] = OnekeyShare.takeLastShare()) != null);
        assertTrue(new java.io.File(shared[0]).length() > 0);
    }

    private static void layout(RecyclerView list) {
        list.measure(0, 0);
        // A 4000-pixel height lays out more rows than the 1920 used elsewhere, so every item of
        // these lists gets a child view.
        list.layout(0, 0, 1080, 4000);
    }

    // J28, J29, J30: the daily records (301, 302) show the total and the day; the day opens its
    // detail (307 chart, 308 segments), whose card is shared as an image.
    @Test
    public void dailyRecordsOpenTheDayToShare() {
        // One day's totals with a single segment of 900 steps, 40 calories and distance 600, which
        // the detail shows as 0.6.
        api("runSensor!saveAllData", "userId", userId, "runDate", "2026-12-10", "runStepCount", "6000", "runKm", "4200",
                "runCal", "300", "runTime", "3600000", "byteCode", "0,5,10",
                "detailedData", "{\"segments\":[{\"kind\":1,\"steps\":900,\"calories\":40,\"distance\":600,\"duration\":600000,\"name\":\"08:00\",\"note\":\"08:10\"}]}");
        start();
        activity.openFragment(SportRecordDayFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView days = activity.getCurrentFragment().getView().findViewById(R.id.recyclerView);
        // Two items: row 0 with the total and row 1 with the day, both showing 6000 steps.
        await(() -> days.getAdapter().getItemCount() == 2);
        layout(days);
        assertEquals("6000", ((TextView) days.getChildAt(0).findViewById(R.id.tv_total_step)).getText().toString());
        assertEquals("6000", ((TextView) days.getChildAt(1).findViewById(R.id.tv_running_step)).getText().toString());

        days.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof RunningDetailFragment);
        View detail = activity.getCurrentFragment().getView();
        RecyclerView parts = detail.findViewById(R.id.recyclerView);
        // More than two items means the segments have loaded after the chart and header rows.
        await(() -> parts.getAdapter().getItemCount() > 2);
        layout(parts);
        View segment = null;
        // Only a segment row has the start and end time view; the last such row is kept.
        for (int i = 0; i < parts.getChildCount(); i++)
            if (parts.getChildAt(i).findViewById(R.id.tv_startend_time) != null)
                segment = parts.getChildAt(i);
        assertEquals("900", ((TextView) segment.findViewById(R.id.tv_running_step)).getText().toString());
        assertEquals("0.6", ((TextView) segment.findViewById(R.id.tv_running_km)).getText().toString());
        assertEquals("40", ((TextView) segment.findViewById(R.id.tv_running_calorie)).getText().toString());

        ((View) detail.findViewById(R.id.right).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof SportRecordShareFragment);
        // The share screen shows the day's 6000 steps before sharing.
        assertEquals("6000", text(R.id.tv_step));
        click(R.id.img_share);
        assertNotNull(OnekeyShare.takeLastShare());
    }
}
