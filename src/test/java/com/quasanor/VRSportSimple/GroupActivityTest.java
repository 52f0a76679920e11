/*
 * Robolectric tests for a group's placards, activities, group dynamics and step or distance
 * ranking, run against the test server inherited from ServerTest. Each test creates users, a group
 * and its content through the server API, logs in as one user, and opens a group screen directly
 * with a bundle holding "from" and the group. The screen is then driven through taps, typed text,
 * dialogs, popups and answered result intents. The view helpers read from whatever fragment is
 * current, so they follow navigation automatically. Waits use await with the expected screen type
 * or row count, and final checks often query the server again.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quasanor.VRSportSimple.activity.MainActivity;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.AddDynamicFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupAddressFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupDynamicFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupIntroduceAddFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupPartyFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupPartyIntroduceFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupPartyReleaseFragment;
import com.quasanor.VRSportSimple.fragment.group.PartyDetailFragment;
import com.quasanor.VRSportSimple.fragment.group.PartyListFragment;
import com.quasanor.VRSportSimple.fragment.group.PlacardDetailFragment;
import com.quasanor.VRSportSimple.fragment.group.PlacardEditFragment;
import com.quasanor.VRSportSimple.fragment.group.PlacardListFragment;
import com.quasanor.VRSportSimple.fragment.group.RankingFragment;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.support.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;

/** Group jobs J62-J72: placards, activities, group dynamics and the group ranking. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupActivityTest extends ServerTest {

    /**
     * Set by start; every view helper reads its current fragment.
     */
    private MainActivity activity;

    private static String user(String name) {
        // Registers through the third-party login with name as both the weixin value and nickname,
        // and returns the new user id.
        return api("app!thirdRegister", "mode", "1", "weixin", name, "nickName", name).getAsJsonObject("msg").get("userId").getAsString();
    }

    /** An open running group created on the server by owner, as he sees it. */
    private static GroupInfo group(String owner) {
        // Group type "1" gets the distance ranking and type "0" the step ranking, as the two
        // ranking tests show.
        String id = api("group!createGroup", "groupCreater", owner, "groupName", "Runners", "groupType", "1", "groupStatus", "1")
                .getAsJsonObject("msg").get("groupId").getAsString();
        return groupAs(id, owner);
    }

    private static GroupInfo groupAs(String groupId, String viewer) {
        // Reads the group back from the list call so the GroupInfo carries this viewer's own
        // fields. Row 0 is taken, so the id filter must match.
        JsonArray list = api("group!getGroupList", "userId", viewer, "groupId", groupId, "mode", "1", "pageNum", "1", "pageSize", "10")
                .getAsJsonArray("msg");
        return new Gson().fromJson(list.get(0), GroupInfo.class);
    }

    private void start(String userId) {
        prefs().edit().putBoolean("isLogin", true).putString("userId", userId).commit();
        ((BaseApplication) context()).setUserId(userId);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An await whose condition is already true, used only as a settling step after the
        // activity is built.
        await(() -> true);
    }

    private void open(Class<?> screen, String from, GroupInfo group) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        // Screens read the group from the "groupInfo" parcelable and their origin from "from". The
        // method returns only once the requested screen is current.
        bundle.putParcelable("groupInfo", group);
        activity.openFragment(screen, bundle);
        await(() -> screen.isInstance(activity.getCurrentFragment()));
    }

    private View view(int id) {
        return activity.getCurrentFragment().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recyclerView);
    }

    /** The row at position, laid out. */
    private View row(int position) {
        // Lays out 1500 pixels first so the holder exists. There is no null check, so a row that
        // is not laid out throws.
        layOut(1500);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void layOut(int height) {
        list().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 1080, height);
    }

    /** Drags the list up by a finger, as a user reading on would. */
    private void scrollDown() {
        layOut(400);
        // Four touch events 1000 ms apart drag a finger from y=390 up to y=100 in a 400-pixel-high
        // list. This scrolls the content up by 290 pixels, as a reader moving on would, and lets
        // the list reach its load-more point.
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 390}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}};
        for (int[] m : moves) {
            list().dispatchTouchEvent(MotionEvent.obtain(t, t += 1000, m[0], 500, m[1], 0));
        }
    }

    private int rows() {
        return list().getAdapter().getItemCount();
    }

    /** Taps an item of the current screen's title popup. */
    private void popupItem(int id) throws Exception {
        view(R.id.rl_title_setting).performClick();
        // The popup is held in a private field named settingPopup. getDeclaredField searches only
        // the fragment's own class, so the field must be declared there and not in a superclass.
        Field field = activity.getCurrentFragment().getClass().getDeclaredField("settingPopup");
        field.setAccessible(true);
        ((PopupWindow) field.get(activity.getCurrentFragment())).getContentView().findViewById(id).performClick();
        // The popup item's click opens the next screen or changes the mode; the empty await
        // settles before the caller asserts.
        await(() -> true);
    }

    private void titleRight() {
        ((View) view(com.solrolin.framework.R.id.right).getParent()).performClick();
    }

    private void titleLeft() {
        // The title bar is taken as the first child of the fragment's root view, so the left
        // element found is that bar's own back action.
        View title = ((android.view.ViewGroup) activity.getCurrentFragment().getView()).getChildAt(0);
        ((View) title.findViewById(com.solrolin.framework.R.id.left).getParent()).performClick();
    }

    private void type(String text) {
        ((EditText) view(R.id.edit_text_content)).setText(text);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------------------------------------------------------------- placards

    private String placard(GroupInfo g, String owner, String text) {
        // Mode "0" with an empty id adds a placard; the server returns its id in "msg".
        return api("group!addOrDelPlacard", "mode", "0", "userId", owner, "groupId", g.getGroupId(), "placardContent", text, "id", "")
                .get("msg").getAsString();
    }

    @Test
    public void readsPlacardsAndTheirComments() {
        String owner = user("ann"), bob = user("bob");
        GroupInfo g = group(owner);
        api("group!joinGroup", "userId", bob, "groupId", g.getGroupId(), "key", "");
        // Eleven notices plus "Bring water" make twelve placards, two more than one page of ten.
        for (int i = 1; i <= 11; i++) {
            placard(g, owner, "Notice " + i);
        }
        String second = placard(g, owner, "Bring water");
        api("group!addOrDelComment", "id", "", "mode", "0", "userId", bob, "comment", "I will", "placardId", second, "groupId", g.getGroupId());
        start(owner);
        open(PlacardListFragment.class, "groupDetail", g);
        await(() -> rows() == 10);
        scrollDown();
        await(() -> rows() == 12);
        // Placards are listed newest first, so after both pages load the last one created, "Bring
        // water", is at row 0.
        assertEquals("Bring water", ((TextView) row(0).findViewById(R.id.tv_content)).getText().toString());

        row(0).performClick();
        // Opening the placard shows its text, its reply count and Bob's single comment as the only
        // row.
        await(() -> activity.getCurrentFragment() instanceof PlacardDetailFragment && rows() == 1);
        assertEquals("Bring water", text(R.id.tv_content));
        assertEquals(activity.getString(R.string.reply_count_with_number, 1), text(R.id.tv_reply_count));
        assertEquals("I will", ((TextView) row(0).findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void managerPublishesAPlacard() throws Exception {
        String owner = user("ann");
        GroupInfo g = group(owner);
        start(owner);
        open(PlacardListFragment.class, "groupDetail", g);
        await(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) view(R.id.ly_swipe)).isRefreshing());
        // Popup item tv_one opens the editor. tv_two (used below) switches the list into delete
        // mode.
        popupItem(R.id.tv_one);
        await(() -> activity.getCurrentFragment() instanceof PlacardEditFragment);

        titleRight();
        // An empty submit is refused with content_empty, and the editor stays open.
        assertEquals(activity.getString(R.string.content_empty), toast());
        type("Meet at the gate");
        titleRight();
        // A saved placard returns to the list, which reloads with it.
        await(() -> activity.getCurrentFragment() instanceof PlacardListFragment && rows() == 1);
        assertEquals("Meet at the gate", ((TextView) row(0).findViewById(R.id.tv_content)).getText().toString());
        assertEquals(1, api("group!placardList", "groupId", g.getGroupId(), "pageNum", "1", "pageSize", "10").getAsJsonArray("msg").size());
    }

    @Test
    public void managerDeletesAPlacardAfterConfirming() throws Exception {
        String owner = user("ann");
        GroupInfo g = group(owner);
        placard(g, owner, "Old news");
        placard(g, owner, "New news");
        start(owner);
        open(PlacardListFragment.class, "groupDetail", g);
        await(() -> rows() == 2);
        popupItem(R.id.tv_two);
        // Delete mode shows the title's complete button.
        assertEquals(View.VISIBLE, view(R.id.rl_title_complete).getVisibility());

        // Row 1 is the older "Old news". Cancelling the dialog keeps both placards, and confirming
        // removes it.
        row(1).findViewById(R.id.ly_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sure_to_delete_placard), ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        dialog.findViewById(R.id.ly_cancel).performClick();
        await(() -> true);
        assertEquals(2, rows());

        row(1).findViewById(R.id.ly_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_confirm).performClick();
        await(() -> rows() == 1);
        assertEquals("New news", ((TextView) row(0).findViewById(R.id.tv_content)).getText().toString());
        // Leaving delete mode brings the settings button back and hides the delete buttons again.
        view(R.id.rl_title_complete).performClick();
        assertEquals(View.VISIBLE, view(R.id.rl_title_setting).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.ly_delete).getVisibility());
        JsonArray left = api("group!placardList", "groupId", g.getGroupId(), "pageNum", "1", "pageSize", "10").getAsJsonArray("msg");
        assertEquals("New news", left.get(0).getAsJsonObject().get("placardContent").getAsString());
        assertEquals(1, left.size());
    }

    @Test
    public void memberRepliesToAPlacard() {
        String owner = user("ann"), bob = user("bob");
        GroupInfo g = group(owner);
        api("group!joinGroup", "userId", bob, "groupId", g.getGroupId(), "key", "");
        placard(g, owner, "Run on Sunday");
        start(bob);
        open(PlacardListFragment.class, "groupDetail", groupAs(g.getGroupId(), bob));
        await(() -> rows() == 1);
        row(0).performClick();
        await(() -> activity.getCurrentFragment() instanceof PlacardDetailFragment);
        // The reply action opens the same editor screen. Saving returns to the placard detail with
        // the new reply.
        view(R.id.img_reply).performClick();
        await(() -> activity.getCurrentFragment() instanceof PlacardEditFragment);

        type("Count me in");
        titleRight();
        await(() -> activity.getCurrentFragment() instanceof PlacardDetailFragment && rows() == 1);
        assertEquals(activity.getString(R.string.reply_count_with_number, 1), text(R.id.tv_reply_count));
        assertEquals("Count me in", ((TextView) row(0).findViewById(R.id.tv_content)).getText().toString());
        titleLeft();
        await(() -> activity.getCurrentFragment() instanceof PlacardListFragment);
        // Going back to the list shows the placard's reply count there too.
        assertEquals(activity.getString(R.string.reply_count_with_number, 1), ((TextView) row(0).findViewById(R.id.tv_reply)).getText().toString());
    }

    // ---------------------------------------------------------------- activities

    /** An activity of the group by its manager on the server, from one hour to three hours ahead. */
    private static String party(GroupInfo g, String owner, String name) {
        // Times are epoch milliseconds: start one hour (3600000 ms) ahead, end three hours ahead.
        // The activity has two pictures and the given label, logo and summary.
        long now = System.currentTimeMillis();
        return api("group!operateGroupActivity", "activityId", "", "groupId", g.getGroupId(), "userId", owner, "activityLogo", "/upload/logo.png",
                "activityName", name, "activityLabel", "体育运动", "activityStartDate", String.valueOf(now + 3600000),
                "activityEndDate", String.valueOf(now + 3 * 3600000), "activityLocation", "Park", "activitySummary", "A run around the park",
                "activityImage", "/upload/a.png,/upload/b.png", "mode", "1").get("msg").getAsString();
    }

    private static JsonArray parties(GroupInfo g, String viewer) {
        return api("group!getGroupActivityList", "groupId", g.getGroupId(), "userId", viewer, "pageNum", "1", "pageSize", "10").getAsJsonArray("msg");
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void browsesActivitiesAndOpensMineFromTheManagerPopup() throws Exception {
        String owner = user("ann");
        GroupInfo g = group(owner);
        party(g, owner, "Night run");
        start(owner);
        open(GroupPartyFragment.class, "groupDetail", g);
        await(() -> rows() == 1);
        assertEquals("Night run", rowText(0, R.id.tv_party_name));
        // The "my activities" title button is hidden, and the manager reaches that list through
        // popup item tv_two instead.
        assertEquals(View.GONE, view(R.id.rl_title_my_party).getVisibility());

        popupItem(R.id.tv_two);
        await(() -> activity.getCurrentFragment() instanceof PartyListFragment && rows() == 1);
        assertEquals("Night run", rowText(0, R.id.tv_party_name));
    }

    private void pickTime(int row, int year, int month, int day, int hour) {
        view(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(hour);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(0);
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    /** Answers the picture the screen asked the system for (gallery, then the crop for a logo). */
    private void answerPicker(Intent data) {
        // Answers the most recent request for a result with RESULT_OK and the given data, then
        // settles.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
        await(() -> true);
    }

    private static String picture() throws Exception {
        File file = File.createTempFile("party", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A small 40x20 PNG in a temporary file, which the gallery answer points to.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void managerPublishesAnActivityCheckingEachField() throws Exception {
        String owner = user("ann");
        GroupInfo g = group(owner);
        BDLocation fix = new BDLocation(31.2, 121.5, 10, BDLocation.TypeGpsLocation);
        fix.setAddress("Lake road 1", "Province", "City", "District");
        LocationClient.setFix(fix);
        start(owner);
        open(GroupPartyFragment.class, "groupDetail", g);
        popupItem(R.id.tv_one);
        await(() -> activity.getCurrentFragment() instanceof GroupPartyReleaseFragment);

        // Each submit below checks one more field, in this order: logo, name, start time, end
        // time, address and introduction. Each failure shows its own toast.
        titleRight();
        assertEquals(activity.getString(R.string.please_input_add_party_img), toast());
        view(R.id.img_party_logo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_two).performClick();
        // The logo goes through two requests: the gallery pick answered with a file URI, then the
        // crop answered with a 400x200 bitmap in "data".
        answerPicker(new Intent().setData(Uri.fromFile(new File(picture()))));
        answerPicker(new Intent().putExtra("data", Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        titleRight();
        assertEquals(activity.getString(R.string.party_name_can_not_be_empty), toast());
        ((EditText) view(R.id.et_party_name)).setText("Lake walk");
        // Both type labels are chosen, and the saved activity must carry both.
        view(R.id.tv_type_sport).performClick();
        view(R.id.tv_type_outdoor).performClick();
        titleRight();
        assertEquals(activity.getString(R.string.please_choose_start_time), toast());
        pickTime(R.id.cl_start_time, 2030, 5, 1, 9);
        titleRight();
        assertEquals(activity.getString(R.string.please_choose_end_time), toast());
        // An 8:00 end before the 9:00 start is refused at once with a toast. The test cancels the
        // still-open picker and then picks 11:00.
        pickTime(R.id.cl_end_time, 2030, 5, 1, 8);
        assertEquals(activity.getString(R.string.end_time_can_not_before_start_time), toast());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        pickTime(R.id.cl_end_time, 2030, 5, 1, 11);
        assertEquals("2030-05-01 11:00:00", text(R.id.tv_end_time));
        titleRight();
        assertEquals(activity.getString(R.string.party_address_can_not_be_empty), toast());

        view(R.id.cl_location).performClick();
        await(() -> activity.getCurrentFragment() instanceof GroupAddressFragment);
        ((EditText) view(R.id.edit_text_address)).setText("North gate");
        titleRight();
        await(() -> activity.getCurrentFragment() instanceof GroupPartyReleaseFragment);
        assertEquals("North gate", text(R.id.tv_location));
        titleRight();
        assertEquals(activity.getString(R.string.please_input_party_introduce), toast());

        // The introduction screen expects text and pictures together: "Short" with no picture is
        // refused with content_empty.
        view(R.id.cl_introduce).performClick();
        await(() -> activity.getCurrentFragment() instanceof GroupIntroduceAddFragment);
        ((EditText) view(R.id.et_introduce)).setText("Short");
        titleRight();
        assertEquals(activity.getString(R.string.content_empty), toast());
        view(R.id.ll_add_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_two).performClick();
        ArrayList<String> picked = new ArrayList<>(java.util.Arrays.asList(picture()));
        // The multi-picture selector answers with a "select_result" list of paths, and the screen
        // counts one added picture.
        answerPicker(new Intent().putStringArrayListExtra("select_result", picked));
        await(() -> text(R.id.tv_add_image).equals(activity.getString(R.string.add_image_with_number, 1)));
        ((EditText) view(R.id.et_introduce)).setText("Twice around the lake, then tea");
        titleRight();
        await(() -> activity.getCurrentFragment() instanceof GroupPartyReleaseFragment);

        // The final submit publishes the activity and returns to the group's activity list with
        // release_party_success.
        titleRight();
        await(() -> activity.getCurrentFragment() instanceof GroupPartyFragment && rows() == 1);
        assertEquals(activity.getString(R.string.release_party_success), toast());
        assertEquals("Lake walk", rowText(0, R.id.tv_party_name));
        JsonObject saved = parties(g, owner).get(0).getAsJsonObject();
        assertEquals("North gate", saved.get("partyLocation").getAsString());
        assertEquals("Twice around the lake, then tea", saved.get("partyIntroduce").getAsString());
        // The labels are stored in the order they were chosen, and the uploaded logo is stored
        // under /upload/group/.
        assertEquals("[\"体育运动\",\"户外活动\"]", saved.getAsJsonArray("labelList").toString());
        assertEquals(1, saved.getAsJsonArray("imgList").size());
        assertTrue(saved.get("partyLogo").getAsString().startsWith("/upload/group/"));
    }

    @Test
    public void managerEditsAndDeletesHisActivities() throws Exception {
        String owner = user("ann");
        GroupInfo g = group(owner);
        party(g, owner, "Night run");
        start(owner);
        open(PartyListFragment.class, "partyList", g);
        await(() -> rows() == 1);

        // tv_revise opens the release screen filled with the activity. Renaming and saving updates
        // both the list row and the server.
        row(0).findViewById(R.id.tv_revise).performClick();
        await(() -> activity.getCurrentFragment() instanceof GroupPartyReleaseFragment);
        assertEquals("Night run", ((EditText) view(R.id.et_party_name)).getText().toString());
        ((EditText) view(R.id.et_party_name)).setText("Night walk");
        titleRight();
        await(() -> activity.getCurrentFragment() instanceof PartyListFragment && rows() == 1 && rowText(0, R.id.tv_party_name).equals("Night walk"));
        assertEquals("Night walk", parties(g, owner).get(0).getAsJsonObject().get("partyName").getAsString());

        row(0).findViewById(R.id.tv_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete dialog names the activity. Closing it with img_close deletes nothing, and
        // tv_confirm removes it.
        assertEquals(activity.getString(R.string.is_delete_party_with_string, "Night walk"), ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        dialog.findViewById(R.id.img_close).performClick();
        await(() -> true);
        assertEquals(1, parties(g, owner).size());
        row(0).findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        await(() -> rows() == 0);
        assertEquals(0, parties(g, owner).size());
    }

    /** Opens the first activity of the group list as viewer sees it. */
    private void openFirstParty(GroupInfo g, String viewer) {
        start(viewer);
        open(GroupPartyFragment.class, "groupDetail", groupAs(g.getGroupId(), viewer));
        await(() -> rows() == 1);
        row(0).performClick();
        // At least one row (the activity header) must be shown. Member rows may follow.
        await(() -> activity.getCurrentFragment() instanceof PartyDetailFragment && rows() >= 1);
    }

    @Test
    public void memberJoinsAndQuitsAnActivity() {
        String owner = user("ann"), bob = user("bob");
        GroupInfo g = group(owner);
        api("group!joinGroup", "userId", bob, "groupId", g.getGroupId(), "key", "");
        party(g, owner, "Night run");
        openFirstParty(g, bob);
        assertEquals(activity.getString(R.string.i_want_join), text(R.id.tv_join_or_quit));

        view(R.id.ly_join_or_quit).performClick();
        // Joining adds the member's row under the header, so there are 2 rows, and the button text
        // switches to exit_party.
        await(() -> rows() == 2);
        assertEquals("you joined Night run", toast());
        assertEquals(activity.getString(R.string.exit_party), text(R.id.tv_join_or_quit));
        assertEquals(activity.getString(R.string.enroll_with_number, 1), rowText(0, R.id.tv_enroll_number));
        assertEquals("bob", rowText(1, R.id.tv_nickname));
        titleLeft();
        await(() -> activity.getCurrentFragment() instanceof GroupPartyFragment);
        // The list row shows the enrolled count followed by the person unit.
        assertEquals("1" + activity.getString(R.string.person), rowText(0, R.id.tv_people_num));

        row(0).performClick();
        await(() -> activity.getCurrentFragment() instanceof PartyDetailFragment && rows() == 2);
        view(R.id.ly_join_or_quit).performClick();
        // Quitting removes the member row again and resets the server's join count to 0.
        await(() -> "you left Night run".equals(toast()) && rows() == 1);
        assertEquals(activity.getString(R.string.i_want_join), text(R.id.tv_join_or_quit));
        assertEquals(0, parties(g, bob).get(0).getAsJsonObject().get("hasJoinNum").getAsInt());
    }

    @Test
    public void nonMemberIsToldToJoinTheGroupFirst() {
        String owner = user("ann"), carol = user("carol");
        GroupInfo g = group(owner);
        party(g, owner, "Night run");
        openFirstParty(g, carol);
        view(R.id.ly_join_or_quit).performClick();
        await(() -> true);
        // A user outside the group is refused with not_member_please_join, and no join is
        // recorded.
        assertEquals(activity.getString(R.string.not_member_please_join), toast());
        assertEquals(0, parties(g, carol).get(0).getAsJsonObject().get("hasJoinNum").getAsInt());
    }

    @Test
    public void readsAnActivityIntroduction() {
        String owner = user("ann");
        GroupInfo g = group(owner);
        party(g, owner, "Night run");
        openFirstParty(g, owner);
        // The manager sees no join button on his own activity.
        assertEquals(View.GONE, view(R.id.ly_join_or_quit).getVisibility());
        row(0).findViewById(R.id.cl_party_introduce).performClick();
        await(() -> activity.getCurrentFragment() instanceof GroupPartyIntroduceFragment);
        assertEquals("A run around the park", text(R.id.tv_introduce));
        // The activity was created with two pictures, so the second slot is shown and the third
        // hidden.
        assertEquals(View.VISIBLE, view(R.id.image_view2).getVisibility());
        assertEquals(View.GONE, view(R.id.image_view3).getVisibility());
    }

    // ---------------------------------------------------------------- group dynamics and ranking

    @Test
    public void seesGroupDynamicsLikesOneAndPostsIntoTheGroup() {
        String owner = user("ann"), bob = user("bob");
        GroupInfo g = group(owner);
        api("group!joinGroup", "userId", bob, "groupId", g.getGroupId(), "key", "");
        api("dynamic!releaseDynamicInfo", "userId", bob, "content", "Group run done", "dynamicLal", ",", "groupId", g.getGroupId());
        // This post has an empty groupId, so it stays out of the group's list, which shows only
        // "Group run done".
        api("dynamic!releaseDynamicInfo", "userId", bob, "content", "Alone today", "dynamicLal", ",", "groupId", "");
        start(owner);
        open(GroupDynamicFragment.class, "", g);
        await(() -> rows() == 1);
        assertEquals("Group run done", rowText(0, R.id.tv_content));

        row(0).findViewById(R.id.ly_like).performClick();
        await(() -> rowText(0, R.id.tv_like).equals("1"));
        row(0).findViewById(R.id.ly_like).performClick();
        await(() -> rowText(0, R.id.tv_like).equals("0"));

        // The title action opens AddDynamicFragment for this group. Releasing returns to the group
        // list with the new post on top, and the server then holds two group posts.
        titleRight();
        await(() -> activity.getCurrentFragment() instanceof AddDynamicFragment);
        ((EditText) view(R.id.edit_input)).setText("See you all on Sunday");
        view(R.id.img_release).performClick();
        await(() -> activity.getCurrentFragment() instanceof GroupDynamicFragment && rows() == 2);
        assertEquals("See you all on Sunday", rowText(0, R.id.tv_content));
        assertEquals(2, api("dynamic!dynamicInfoList", "userId", owner, "groupId", g.getGroupId(), "pageNum", "1", "pageSize", "10")
                .getAsJsonArray("msg").size());
    }

    private static void steps(String userId, LocalDate day, int steps, int metres) {
        // The distance is passed to runKm as a metre count; the rankings below show it in
        // kilometres.
        api("runSensor!saveAllData", "userId", userId, "runDate", day.toString(), "runStepCount", String.valueOf(steps), "runKm", String.valueOf(metres));
    }

    @Test
    public void groupRankingBySteps() {
        String owner = user("ann"), bob = user("bob");
        String id = api("group!createGroup", "groupCreater", owner, "groupName", "Walkers", "groupType", "0", "groupStatus", "1")
                .getAsJsonObject("msg").get("groupId").getAsString();
        api("group!joinGroup", "userId", bob, "groupId", id, "key", "");
        LocalDate today = LocalDate.now();
        steps(owner, today, 5000, 4000);
        steps(bob, today, 3000, 2000);
        // Bob's 60-day-old record counts only toward the total, not today's ranking.
        steps(bob, today.minusDays(60), 20000, 15000);
        start(owner);
        open(RankingFragment.class, "", groupAs(id, owner));
        // The ranking list is one row that holds the top entries in slots 1, 2 and so on. Today
        // Ann leads with 5000 steps against Bob's 3000.
        await(() -> rows() == 1);
        assertEquals("ann", ((TextView) row(0).findViewById(R.id.tv_nickname1)).getText().toString());
        assertEquals("5000", ((TextView) row(0).findViewById(R.id.tv_ranking_step1)).getText().toString());

        view(R.id.tv_ranking_total).performClick();
        // The total ranking puts Bob first with 3000 + 20000 = 23000 steps.
        await(() -> "bob".equals(((TextView) row(0).findViewById(R.id.tv_nickname1)).getText().toString()));
        view(R.id.tv_ranking_total).performClick();
        assertEquals(1, rows());
        assertEquals(View.INVISIBLE, view(R.id.view_tag_day).getVisibility());
        // Large totals are shown divided by 10000 with two decimals, so 23000 becomes 2.30
        // followed by the step_unit_big unit. The day tab's marker is hidden while the total is
        // selected.
        assertEquals(String.format(java.util.Locale.getDefault(), "%.2f", 2.3f), ((TextView) row(0).findViewById(R.id.tv_ranking_step1)).getText().toString());
        assertEquals(activity.getString(R.string.step_unit_big), ((TextView) row(0).findViewById(R.id.tv_ranking_step_unit1)).getText().toString());
    }

    @Test
    public void groupRankingByDistance() {
        String owner = user("ann"), bob = user("bob");
        GroupInfo g = group(owner);
        api("group!joinGroup", "userId", bob, "groupId", g.getGroupId(), "key", "");
        steps(owner, LocalDate.now(), 9000, 2500);
        steps(bob, LocalDate.now(), 4000, 6000);
        start(owner);
        open(RankingFragment.class, "", g);
        await(() -> rows() == 1);
        // A type-1 group ranks by distance: Bob's 6000 m shows as "6.0" km ahead of Ann's 2500 m
        // as "2.5", even though Ann walked more steps.
        assertEquals("bob", ((TextView) row(0).findViewById(R.id.tv_nickname1)).getText().toString());
        assertEquals("6.0", ((TextView) row(0).findViewById(R.id.tv_ranking_step1)).getText().toString());
        assertEquals(activity.getString(R.string.km_en), ((TextView) row(0).findViewById(R.id.tv_ranking_step_unit1)).getText().toString());
        assertEquals("2.5", ((TextView) row(0).findViewById(R.id.tv_ranking_step2)).getText().toString());
    }
}
