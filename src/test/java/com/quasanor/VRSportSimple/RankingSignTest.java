/*
 * Drives the main activity under Robolectric against the test server to check the weekly and
 * all-time step ranking, the check-in screen with its message dialog, the monthly check-in
 * calendar and the check-in ranking. Each test registers accounts and seeds steps or check-ins
 * through the server API, then logs in by writing the login flags and building the activity. The
 * view helpers read from whichever fragment is current, so they only work once the fragment they
 * target is shown. Results that depend on a server answer go through await, while plain clicks are
 * followed by idling the main looper so posted work runs first.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.activity.MainActivity;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.SignCalendarShareFragment;
import com.quasanor.VRSportSimple.fragment.SignDetailShareFragment;
import com.quasanor.VRSportSimple.fragment.SignFragment;
import com.quasanor.VRSportSimple.fragment.SignRankingFragment;
import com.quasanor.VRSportSimple.support.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;

import cn.sharesdk.onekeyshare.OnekeyShare;

public class RankingSignTest extends ServerTest {

    /**
     * Set by login; every helper below dereferences it, so login must run before them.
     */
    private MainActivity activity;

    private void login(String userId) {
        // The user id goes both into preferences and onto the application object, and commit
        // writes synchronously so the activity built next already sees the logged-in state.
        prefs().edit().putBoolean("isLogin", true).putString("userId", userId).putString("nickname", "me").commit();
        ((BaseApplication) context()).setUserId(userId);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during setup before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Class<?> fragment) {
        activity.openFragment(fragment);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // Throws NullPointerException if the current fragment has no view with this id, and
        // ClassCastException if that view is not a TextView.
        return ((TextView) activity.getCurrentFragment().getView().findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return activity.getCurrentFragment().getView().findViewById(id);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recyclerView);
    }

    /** Flings the list to its end; the app pages when the scroll settles. */
    private void scrollToEnd() {
        RecyclerView rv = list();
        // The target is the last adapter position, count minus one; on an empty adapter this is
        // -1.
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        // Fifty steps of 50 ms give the smooth scroll 2.5 s of looper time to finish and settle,
        // which is when the next page is requested.
        for (int i = 0; i < 50; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void steps(String userId, LocalDate day, int steps) {
        // LocalDate.toString gives the ISO year-month-day form sent as runDate; the count goes as
        // a decimal string.
        api("runSensor!saveAllData", "userId", userId, "runDate", day.toString(), "runStepCount", String.valueOf(steps));
    }

    private String row(int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows on screen can be read this way.
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The end of a pull on the list: the layout calls its refresh listener (its spinner animation does not run here). */
    private void pull() throws Exception {
        // Reads the layout's private listener field by reflection and calls it directly, skipping
        // the drag gesture; a different field name makes this throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.ly_swipe))).onRefresh();
    }

    // J32: the week's step ranking, no own rank without records, paging, the selected tab, pull to refresh, all time
    @Test
    public void stepRanking() throws Exception {
        LocalDate today = LocalDate.now();
        // Eleven users with 1000 to 1010 steps today, one more than a page of ten, so the first
        // page ends one short and its top row is 1010.
        for (int i = 0; i < 11; i++)
            steps(register("1380000010" + i), today, 1000 + i);
        // 50000 steps forty days ago fall outside the week, so this user is missing from the
        // weekly list but leads the all-time list as 50000 / 10000 = 5.00.
        steps(register("13800000200"), today.minusDays(40), 50000);
        String me = register("13900000001");
        login(me);
        ((BaseApplication) context()).getTabHost().setCurrentTab(0);
        await(() -> list() != null && list().getAdapter().getItemCount() == 10);
        // The logged-in user has no records yet, so the own row shows "--" for rank and 0 steps.
        assertEquals("--", text(R.id.tv_ranking));
        assertEquals("0", text(R.id.tv_step_count));
        assertEquals("1010", row(0, R.id.tv_step_count));
        scrollToEnd();
        await(() -> list().getAdapter().getItemCount() == 11);
        // Tapping the tab that is already selected must keep the eleven loaded rows rather than
        // reload the first page.
        view(R.id.tv_ranking_week).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, list().getAdapter().getItemCount());
        steps(me, today, 12345);
        pull();
        // 12345 steps are shown in units of ten thousand with two decimals: 12345 / 10000 =
        // 1.2345, shown as 1.23.
        await(() -> text(R.id.tv_step_count).equals("1.23"));
        assertEquals("×10k steps", text(R.id.tv_step_unit));
        // The crown shows because 12345 now beats every other weekly count, the highest being
        // 1010.
        assertEquals(View.VISIBLE, view(R.id.img_crown).getVisibility());
        view(R.id.tv_ranking_total).performClick();
        // The all-time tab reloads from the first page, ten rows, led by the 50000-step user.
        await(() -> list().getAdapter().getItemCount() == 10 && row(0, R.id.tv_step_count).equals("5.00"));
        assertEquals("13800000200", row(0, R.id.tv_nickname));
    }

    // J33: check in with a message, then the signed icon and the day's record
    @Test
    public void checkInWithMessage() {
        login(register("13900000002"));
        open(SignFragment.class);
        // A new account starts with zero check-ins; waiting for it also ensures the first load has
        // finished.
        await(() -> text(R.id.tv_total_sign).equals("0"));
        // The not-yet-signed icon opens the message dialog, fetched next as the latest dialog.
        view(R.id.img_sign_wqd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_sign_context)).setText("ran to work");
        dialog.findViewById(R.id.img_qd_sign).performClick();
        await(() -> text(R.id.tv_total_sign).equals("1"));
        assertEquals(View.VISIBLE, view(R.id.img_sign_yqd).getVisibility());
        assertEquals(View.GONE, view(R.id.img_sign_wqd).getVisibility());
        assertEquals("ran to work", text(R.id.tv_sgin_context));
        // The message must sit below the time row: the time row has a real height, and the message
        // starts at or under its bottom edge.
        assertTrue(view(R.id.ll_time).getBottom() > 0 && view(R.id.tv_sgin_context).getTop() >= view(R.id.ll_time).getBottom());
        // One check-in today gives a streak of 1.
        assertEquals("1", text(R.id.tv_constant));
    }

    // J33 mistake: an empty message sends the default text; "sign and share" opens the card (J35)
    @Test
    public void emptyMessageSignsWithDefaultTextAndShares() {
        login(register("13900000003"));
        open(SignFragment.class);
        await(() -> text(R.id.tv_total_sign).equals("0"));
        view(R.id.img_sign_wqd).performClick();
        // The dialog's share button checks in with the empty message and opens the calendar share
        // card.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_sign_shared).performClick();
        await(() -> activity.getCurrentFragment() instanceof SignCalendarShareFragment);
        // With nothing typed, the app's default sign_context text is stored as the message.
        assertEquals(activity.getString(R.string.sign_context), text(R.id.tv_sgin_context));
        assertEquals("1", text(R.id.tv_accumulate_sign));
        // J35: share the card
        view(R.id.img_sign_shared).performClick();
        String shared = OnekeyShare.takeLastShare();
        // takeLastShare gives a file path; the shared image must exist with non-zero length.
        assertTrue(new File(shared).length() > 0);
    }

    /** Taps a day of the current month on the calendar, whose weeks start on Sunday. */
    private void tapDay(int day) {
        View calendar = view(R.id.calendarView);
        // DayOfWeek runs Monday 1 to Sunday 7, and % 7 turns Sunday into column 0; adding day - 1
        // gives the cell. Example: a month starting on Wednesday (3) puts day 10 in cell 12, row
        // 1, column 5.
        int cell = LocalDate.now().withDayOfMonth(1).getDayOfWeek().getValue() % 7 + day - 1;
        // Aims at the middle of the cell, splitting the calendar into 7 columns and 6 rows.
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7, y = (cell / 7 + 0.5f) * calendar.getHeight() / 6;
        // A down and an up at the same point make a tap.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // J34: totals and streak, a tapped day, months back and forward, a month without records, the card of a day with one
    @Test
    public void monthlyCalendar() {
        String me = register("13900000004");
        LocalDate now = LocalDate.now(), before = now.minusMonths(1), twoBefore = now.minusMonths(2);
        // One check-in a month ago, one yesterday and one today through the API give a total of 3
        // and a streak of 2.
        server.addSign(me, before, "last month");
        server.addSign(me, now.minusDays(1), "yesterday");
        api("check!checkIn", "userId", me, "msg", "first");
        login(me);
        open(SignFragment.class);
        await(() -> text(R.id.tv_sgin_context).equals("first"));
        assertEquals("3", text(R.id.tv_total_sign));
        assertEquals("2", text(R.id.tv_constant));
        assertTrue(view(R.id.calendarView).getHeight() > 0);
        // Picks a day with no check-in: the 1st, unless today is the 1st or 2nd, when the 1st
        // holds today's or yesterday's record; then it takes the day after today, e.g. the 3rd on
        // the 2nd.
        tapDay(now.getDayOfMonth() <= 2 ? now.getDayOfMonth() + 1 : 1);
        // A day without a record shows the sign_context_defult text.
        assertEquals(activity.getString(R.string.sign_context_defult), text(R.id.tv_sgin_context));
        tapDay(now.getDayOfMonth());
        assertEquals("first", text(R.id.tv_sgin_context));
        // The left arrow moves one month back and loads that month's records.
        view(R.id.ll_left).performClick();
        await(() -> text(R.id.tv_sgin_context).equals("last month"));
        // The header is year, slash, month number without zero padding.
        assertEquals(before.getYear() + "/" + before.getMonthValue(), text(R.id.tv_yearandmonth));
        view(R.id.ll_left).performClick();
        // Two months back has no check-ins, so the default text is shown.
        await(() -> text(R.id.tv_sgin_context).equals(activity.getString(R.string.sign_context_defult)));
        assertEquals(twoBefore.getYear() + "/" + twoBefore.getMonthValue(), text(R.id.tv_yearandmonth));
        assertEquals(View.VISIBLE, view(R.id.img_sign_state).getVisibility());
        // With no record on the shown day, tapping the card stays on the calendar.
        view(R.id.rl_ydk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof SignFragment);
        view(R.id.ll_right).performClick();
        await(() -> text(R.id.tv_sgin_context).equals("last month"));
        view(R.id.ll_right).performClick();
        await(() -> text(R.id.tv_sgin_context).equals("first"));
        assertEquals(now.getYear() + "/" + now.getMonthValue(), text(R.id.tv_yearandmonth));
        // J35 from a day's card; back returns without sharing
        view(R.id.rl_ydk).performClick();
        await(() -> activity.getCurrentFragment() instanceof SignDetailShareFragment);
        assertEquals("first", text(R.id.tv_sgin_context));
        assertEquals(String.valueOf(now.getDayOfMonth()), text(R.id.tv_day));
        assertEquals("3", text(R.id.tv_accumulate_sign));
        view(R.id.img_back).performClick();
        await(() -> activity.getCurrentFragment() instanceof SignFragment);
        // Going back without tapping share leaves no share recorded.
        assertNull(OnekeyShare.takeLastShare());
    }

    // J36: the check-in ranking with the own row, paging
    @Test
    public void checkInRanking() {
        // Eleven users check in once today, filling a page of ten and one more.
        for (int i = 0; i < 11; i++)
            api("check!checkIn", "userId", register("1370000010" + i), "msg", "x");
        String me = register("13900000005");
        // Five check-ins on the five previous days put this user ahead of everyone with one.
        for (int i = 1; i <= 5; i++)
            server.addSign(me, LocalDate.now().minusDays(i), "x");
        login(me);
        open(SignRankingFragment.class);
        await(() -> list().getAdapter().getItemCount() == 10);
        // The own total is the count with the day suffix.
        assertEquals("5天", text(R.id.tv_sign_total));
        assertEquals("1", text(R.id.tv_ranking_number));
        assertEquals("13900000005", row(0, R.id.tv_name));
        scrollToEnd();
        // Scrolling to the end loads a second page beyond the first ten.
        await(() -> list().getAdapter().getItemCount() > 10);
    }
}
