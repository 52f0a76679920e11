/*
 * Drives the app's group screens end to end under Robolectric, against a test server that is
 * restarted before each test, and checks both what the screens show and what the server stores.
 * Users and groups are created directly through api() calls. openGroups then logs a user in and
 * opens the groups tab of a fresh MainActivity. From there the tests tap views, dialogs and list
 * rows, idling the main looper after each tap so posted work runs. They read the resulting screen
 * through the activity's current fragment, and read the server's state back through groupOf or api
 * to confirm each action.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.JsonObject;
import com.quasanor.VRSportSimple.activity.MainActivity;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.HomeFragment;
import com.quasanor.VRSportSimple.fragment.group.AuthHelpFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupAddressFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupCreateFinishFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupCreateFirstFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupCreateLastFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupDetailFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupIntroFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupListFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupMemberFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupQrCodeFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupSearchFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupSearchFragment2;
import com.quasanor.VRSportSimple.fragment.group.GroupSettingFragment;
import com.quasanor.VRSportSimple.support.ServerTest;
import com.solrolin.framework.BaseFragmentImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * Every test starts from freshServer's cleared static flags and restarted server; the activity
 * field is set by openGroups and is what current(), the picture helpers and the back-key steps act
 * on.
 */
public class GroupTest extends ServerTest {

    /**
     * Set by openGroups each time it builds an activity, so current(), pickPicture and the
     * back-key steps are only valid after openGroups has run.
     */
    private MainActivity activity;
    /**
     * Counter for unique phone numbers; being static it keeps counting across tests, so no number
     * repeats within one run even though the server is restarted.
     */
    private static int phones;

    @Before
    public void freshServer() throws Exception {
        // These static fields outlive a test in the same JVM, so they are reset before each one; a
        // value left over from an earlier test would otherwise carry into the next test's screens.
        GroupListFragment.needReload = false;
        GroupDetailFragment.forceRefresh = GroupDetailFragment.reloadMembers = GroupDetailFragment.reloadJoinRequests = false;
        HomeFragment.pendingTab = -1;
        restartServer();
    }

    private String user(String nick) {
        // The phone is the fixed prefix plus the counter padded to four digits, so the first user
        // gets 13900000001 and the twelfth 13900000012; the id returned by register then gets its
        // nickname through app!modify.
        String id = register("1390000" + String.format("%04d", ++phones));
        api("app!modify", "userId", id, "mode", "1", "userNickName", nick);
        return id;
    }

    /** A group made by another app: name, leader, sport type, join type (1 open, 2 audit, 3 key). */
    private String group(String name, String leader, int type, int join) {
        // Creates the group on the server and returns the new id from msg.groupId. Only join type
        // 3 gets a key, always 1234. The member limit is fixed at 100, which is why a group with
        // two members shows 2/100 in the list, and the summary is the name after "about", as the
        // QR test checks.
        return api("group!createGroup", "groupName", name, "groupCreater", leader, "groupType", String.valueOf(type),
                "groupStatus", String.valueOf(join), "groupKey", join == 3 ? "1234" : "", "groupMeas", "100",
                "groupLocation", "Park", "groupSummary", "about " + name).getAsJsonObject("msg").get("groupId").getAsString();
    }

    private JsonObject groupOf(String groupId, String viewer) {
        // Reads one group as a given viewer sees it, taking the first entry of msg; fields such as
        // identityType and reviewNum are read per user, so each test passes the user whose
        // relation it checks.
        return api("group!getGroupList", "userId", viewer, "groupId", groupId).getAsJsonArray("msg").get(0).getAsJsonObject();
    }

    /** Logged in as userId, the home screen on tab 3 (groups). */
    private GroupListFragment openGroups(String userId) {
        // The login state is committed synchronously before the activity is built, so MainActivity
        // starts as this user; the application object is given the same id.
        prefs().edit().putBoolean("isLogin", true).putString("userId", userId).commit();
        ((BaseApplication) context()).setUserId(userId);
        // A new activity on each call; setup() takes it through create, start and resume before
        // the tab is tapped.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        ((TabHost) home.getView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (GroupListFragment) home.getChildFragmentManager().findFragmentByTag("团");
    }

    private BaseFragmentImpl current() {
        return activity.getCurrentFragment();
    }

    private static View view(BaseFragmentImpl f, int id) {
        return f.getView().findViewById(id);
    }

    /**
     * Each tap is followed by idling the main looper, so handlers, fragment transactions and
     * toasts posted by the click have run before the test reads the screen.
     */
    private static void click(BaseFragmentImpl f, int id) {
        view(f, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(BaseFragmentImpl f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    private static RecyclerView list(BaseFragmentImpl f) {
        return (RecyclerView) view(f, R.id.recyclerView);
    }

    private static int rows(BaseFragmentImpl f) {
        // Counts the adapter's items rather than laid-out rows, so it reflects data that has
        // arrived even before any layout pass.
        return list(f).getAdapter().getItemCount();
    }

    /** A view in a list row, the rows laid out first; null while the row is missing. */
    private static View rowView(RecyclerView list, int position, int id) {
        // Measured and laid out at 1080 by 20000 pixels so that every row of these short lists
        // gets a bound view holder; without a layout pass findViewHolderForAdapterPosition finds
        // nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Returns null instead of throwing when the row is not bound yet, so callers can poll with
        // await until it appears.
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) rowView(list, position, id)).getText().toString();
    }

    /** A user's downward scroll to the last row. */
    private static void scrollToEnd(RecyclerView list) {
        // Unlike rowView's, this viewport is only 600 pixels high, so rows lie off screen and the
        // scroll really moves; the browse test relies on this to reach its second page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Advances the looper one 16 ms frame at a time until the scroll settles, capped at 200
        // frames, that is 3.2 seconds of looper time.
        for (int i = 0; i < 200 && list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Taps the title bar's right-hand action (text or icon). */
    private static void clickRight(BaseFragmentImpl f) {
        ((View) view(f, R.id.right).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickInDialog(int id) {
        // Always acts on the most recently shown dialog, so it must come right after the tap that
        // opened that dialog.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a picture from the gallery through the chooser that the tap on viewId opens, and crops it. */
    private void pickPicture(BaseFragmentImpl f, int viewId) {
        click(f, viewId);
        // tv_two is the gallery choice of the chooser dialog, which starts the pick request read
        // next.
        clickInDialog(R.id.tv_two);
        ShadowActivity shadow = shadowOf(activity);
        // The pick request is answered with a content uri, and only that answer leads to the crop
        // request taken next, so these two steps cannot be swapped.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is answered with a 220 by 220 red bitmap in the data extra, which is how this
        // test hands back the cropped picture.
        Bitmap bitmap = Bitmap.createBitmap(220, 220, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
    }

    /** Picks a place on the map: the location fix, an edited address, "complete". */
    private void pickPlace(BaseFragmentImpl from, int viewId, String address) {
        // A GPS fix at longitude 121.4737; the create test later expects exactly this longitude on
        // the server.
        BDLocation fix = new BDLocation(31.2304, 121.4737, 10, BDLocation.TypeGpsLocation);
        fix.setAddress("Fix street", "P", "C", "D");
        // Set before the tap, so the fix is already in place when the map screen opens.
        LocationClient.setFix(fix);
        click(from, viewId);
        GroupAddressFragment a = (GroupAddressFragment) current();
        // Waits until the fix's address has filled the edit box; only then is the address
        // replaced, so the typed text is what gets sent.
        await(() -> text(a, R.id.edit_text_address).equals("Fix street"));
        ((EditText) view(a, R.id.edit_text_address)).setText(address);
        // The right action completes the pick and returns to the calling screen, which then shows
        // the typed address.
        clickRight(a);
    }

    private static String toast() {
        // Idles first so a toast posted by the last step is shown before its text is read; the
        // result is null when no toast has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id) {
        return context().getString(id);
    }

    // J46
    @Test
    public void browseFiltersByTypeAndModeAndPages() {
        // Me joins one riding group made by Other, while the twelve running groups belong only to
        // Other.
        String me = user("Me");
        String other = user("Other");
        // Twelve running groups, more than the first page of ten, so the last two are only reached
        // by scrolling.
        for (int i = 0; i < 12; i++)
            group("Run " + i, other, 0, 1);
        String rider = group("Riders", other, 1, 1);
        api("group!joinGroup", "userId", me, "groupId", rider);
        GroupListFragment f = openGroups(me);
        // The first page holds ten rows; the remaining two arrive only after scrolling to the end.
        await(() -> rows(f) == 10);
        scrollToEnd(list(f));
        await(() -> rows(f) == 12);

        // Switching the sport to riding replaces the list with its one riding group.
        click(f, R.id.img_riding_group);
        await(() -> rows(f) == 1);
        assertEquals("Riders", rowText(list(f), 0, R.id.tv_group_name));
        // The leader plus Me against the fixed limit of 100 gives 2/100, and the role column marks
        // Me as a member.
        assertEquals("2/100", rowText(list(f), 0, R.id.tv_progress));
        assertEquals(string(R.string.member_of_group), rowText(list(f), 0, R.id.tv_role));

        // A second riding group is added on the server after the list has already loaded.
        group("Riders 2", other, 1, 1);
        click(f, R.id.tv_sport_group);   // the selected tab: nothing
        // Tapping the tab that is already selected fetches nothing, so the new group is not shown
        // yet.
        assertEquals(1, rows(f));
        // Switching to the other mode fetches again and picks up Riders 2, with Riders still in
        // the first row.
        click(f, R.id.tv_hot_group);
        await(() -> rows(f) == 2);
        assertEquals("Riders", rowText(list(f), 0, R.id.tv_group_name));
    }

    // J47
    @Test
    public void searchByName() {
        // Both groups belong to Me; only the name containing Rid should match.
        String me = user("Me");
        group("Blue Runners", me, 0, 1);
        group("Red Riders", me, 1, 1);
        GroupListFragment f = openGroups(me);
        click(f, R.id.img_search_group);
        GroupSearchFragment2 s = (GroupSearchFragment2) current();
        // An empty box is answered with a toast asking for a group name.
        click(s, R.id.img_search);
        assertEquals(string(R.string.please_input_search_group_name), toast());
        ((EditText) view(s, R.id.edit_text)).setText("Rid");
        click(s, R.id.img_search);
        await(() -> rows(s) == 1);
        assertEquals("Red Riders", rowText(list(s), 0, R.id.tv_group_name));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the loading dialog went with the answer
        ((EditText) view(s, R.id.edit_text)).setText("Green");
        click(s, R.id.img_search);
        // A name with no match brings the no-more-data toast and empties the list instead of
        // keeping the earlier result.
        await(() -> string(R.string.no_more_group_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(s));
    }

    // J48
    @Test
    public void joinedGroupsFilterByName() {
        // Me leads Mine A and joins Club B; Not mine must stay out of the joined list.
        String me = user("Me");
        String other = user("Other");
        group("Mine A", me, 0, 1);
        String b = group("Club B", other, 2, 1);
        group("Not mine", other, 0, 1);
        api("group!joinGroup", "userId", me, "groupId", b);
        GroupListFragment f = openGroups(me);
        // The joined-groups entry opens a screen that, before any search, lists the two groups Me
        // belongs to.
        click(f, R.id.ll_has_join_group);
        GroupSearchFragment s = (GroupSearchFragment) current();
        await(() -> rows(s) == 2);
        click(s, R.id.img_search);
        assertEquals(string(R.string.please_input_search_group_name), toast());
        EditText box = (EditText) view(s, R.id.edit_text);
        box.setText("Club");
        click(s, R.id.img_search);
        await(() -> rows(s) == 1);
        assertEquals("Club B", rowText(list(s), 0, R.id.tv_group_name));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Clearing the box restores the full joined list without another tap on search.
        box.setText("");
        await(() -> rows(s) == 2);
    }
    // J49, J73
    @Test
    public void createGroupInThreeSteps() {
        String me = user("Me");
        GroupListFragment list = openGroups(me);
        click(list, R.id.img_create_group);
        // A confirmation dialog comes before the first creation step.
        clickInDialog(R.id.img_confirm);
        GroupCreateFirstFragment first = (GroupCreateFirstFragment) current();
        // The first step checks the name before the logo, so the two toasts come in this order.
        clickRight(first);
        assertEquals(string(R.string.group_name_can_not_be_empty), toast());
        ((EditText) view(first, R.id.et_group_name)).setText("Dawn Club");
        ((EditText) view(first, R.id.et_group_introduce)).setText("We run at dawn");
        clickRight(first);
        assertEquals(string(R.string.group_logo_can_not_be_empty), toast());
        pickPicture(first, R.id.img_add_logo);
        // The right action is tapped inside the await condition, so it is repeated until the
        // second step becomes current instead of being assumed to work on the first tap.
        await(() -> { clickRight(first); return current() instanceof GroupCreateLastFragment; });

        GroupCreateLastFragment last = (GroupCreateLastFragment) current();
        // The second step checks member limit, then place, then key, and the toasts below follow
        // that order.
        clickRight(last);
        assertEquals(string(R.string.please_choose_member_max), toast());
        click(last, R.id.rl_member_limit);
        // tv2 in the member-limit dialog gives the limit of 200 checked on the server below.
        clickInDialog(R.id.tv2);
        clickRight(last);
        assertEquals(string(R.string.please_choose_group_location), toast());
        pickPlace(last, R.id.rl_location, "North gate");
        assertEquals("North gate", text(last, R.id.tv_location));
        click(last, R.id.rl_join_type);
        // tv2 in the join-type dialog picks the key type, stored as join type 3, and the key box
        // is filled next.
        clickInDialog(R.id.tv2);
        ((EditText) view(last, R.id.et_group_key)).setText("12");
        clickRight(last);
        assertEquals(string(R.string.key_is_not_four_number), toast());
        ((EditText) view(last, R.id.et_group_key)).setText("2468");
        clickRight(last);
        await(() -> current() instanceof GroupCreateFinishFragment);
        assertEquals("Dawn Club", text(current(), R.id.tv_group_name));

        // Read back from the server: the typed address replaced the fix's street, the fix's
        // longitude was kept, and the logo was uploaded under /upload/img/.
        JsonObject g = api("group!getMyGroups", "userId", me).getAsJsonArray("msg").get(0).getAsJsonObject();
        assertEquals("Dawn Club", g.get("groupName").getAsString());
        assertEquals("North gate", g.get("groupLocation").getAsString());
        assertEquals("2468", g.get("groupKey").getAsString());
        assertEquals(200, g.get("memberLimit").getAsInt());
        assertEquals(3, g.get("groupJoinType").getAsInt());
        assertTrue(g.get("groupLogo").getAsString().startsWith("/upload/img/"));
        assertEquals("121.4737", g.get("longitude").getAsString());

        // a second creation asks for the place again
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from the finish screen returns to the group list still held in list.
        shadowOf(Looper.getMainLooper()).idle();
        click(list, R.id.img_create_group);
        clickInDialog(R.id.img_confirm);
        ((EditText) view(first, R.id.et_group_name)).setText("Dusk Club");
        ((EditText) view(first, R.id.et_group_introduce)).setText("We run at dusk");
        pickPicture(first, R.id.img_add_logo);
        // The same first and last fragment instances come back, which is why first and last are
        // reused here and compared by identity.
        await(() -> { clickRight(first); return current() == last; });
        click(last, R.id.rl_member_limit);
        clickInDialog(R.id.tv1);
        clickRight(last);
        // The place is asked for again, so the second creation does not inherit the first one's
        // place.
        assertEquals(string(R.string.please_choose_group_location), toast());
    }

    // J50
    @Test
    public void qrCodeIsShared() {
        String me = user("Me");
        String id = group("Dawn Club", me, 0, 1);
        GroupListFragment list = openGroups(me);
        await(() -> rows(list) == 1);
        // Tapping the only row opens the group's home.
        list(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BaseFragmentImpl detail = current();
        // The QR entry sits in the first row of the home list, so the test waits until that row is
        // bound.
        await(() -> rowView(list(detail), 0, R.id.img_qr_code) != null);
        rowView(list(detail), 0, R.id.img_qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GroupQrCodeFragment qr = (GroupQrCodeFragment) current();
        assertEquals("Dawn Club", text(qr, R.id.tv_group_name));
        assertEquals("about Dawn Club", text(qr, R.id.tv_group_introduce));
        // The server has stored a PNG for the group's code.
        assertTrue(groupOf(id, me).get("groupCode").getAsString().endsWith(".png"));
        click(qr, R.id.rl_title_share);
        // The share call hands over a file path, and the file must be non-empty, so the shared
        // picture was really written.
        assertTrue(new File(OnekeyShare.takeLastShare()).length() > 0);
        // Back returns to the same home fragment instance.
        click(qr, R.id.rl_title_back);
        assertEquals(detail, current());
    }

    // J51
    @Test
    public void groupHomeShowsMembersPlacardAndRanking() {
        String me = user("Me");
        String leader = user("Lead");
        // An audit group, so joining needs the leader's approval.
        String id = group("Dawn Club", leader, 0, 2);
        api("group!addOrDelPlacard", "mode", "0", "userId", leader, "groupId", id, "placardContent", "Meet at six");
        api("group!joinGroup", "userId", me, "groupId", id);
        // The leader approves review 1, Me's application, which makes Me a member.
        api("group!operaGroupReview", "operaterId", leader, "groupId", id, "reviewId", "1", "review", "1");
        // Me's 9000 steps beat the leader's 3000, so Me heads the ranking.
        api("runSensor!saveAllData", "userId", me, "runStepCount", "9000");
        api("runSensor!saveAllData", "userId", leader, "runStepCount", "3000");
        String other = user("Other");
        api("group!joinGroup", "userId", other, "groupId", id);   // waits for review

        GroupListFragment list = openGroups(me);
        await(() -> rows(list) == 1);
        list(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BaseFragmentImpl detail = current();
        RecyclerView rows = list(detail);
        // The home has five rows, with the name in row 0, the count in row 1, the placard in row 2
        // and the ranking in row 4; the wait also needs the placard text itself, since it can fill
        // in after the rows exist.
        await(() -> rows(detail) == 5 && rowView(rows, 2, R.id.tv_group_placard) != null
                && ((TextView) rowView(rows, 2, R.id.tv_group_placard)).getText().length() > 0);
        assertEquals("Dawn Club", rowText(rows, 0, R.id.tv_group_name));
        // Two members, because Other's application is still waiting and is not counted.
        assertEquals("2" + string(R.string.person), rowText(rows, 1, R.id.tv_member_count));
        assertEquals("Meet at six", rowText(rows, 2, R.id.tv_group_placard));
        assertEquals("Me", rowText(rows, 4, R.id.tv_nickname1));
        // A plain member sees no settings action.
        assertEquals(View.GONE, ((View) view(detail, R.id.right).getParent()).getVisibility());

        activity = null;
        BaseFragmentImpl leaderList = openGroups(leader);
        await(() -> rows(leaderList) == 1);
        list(leaderList).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView settings = (ImageView) view(current(), R.id.right);
        assertEquals(View.VISIBLE, ((View) settings.getParent()).getVisibility());
        // The leader's settings icon takes its has-message form because Other's application is
        // still waiting.
        assertEquals(R.drawable.group_detail_tag_setting_has_msg, shadowOf(settings.getDrawable()).getCreatedFromResId());
    }

    /** Opens the home page of the first group of the list. */
    private BaseFragmentImpl openFirstGroup(GroupListFragment list) {
        // Waits for at least one row, taps row 0, and returns whatever screen is current after
        // idling.
        await(() -> rows(list) > 0);
        list(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    // J52
    @Test
    public void joinOpenKeyAndAuditGroups() {
        String me = user("Me");
        String leader = user("Lead");
        // An open group that Me does not belong to yet.
        String open = group("Open Club", leader, 0, 1);
        BaseFragmentImpl detail = openFirstGroup(openGroups(me));
        assertEquals(View.VISIBLE, view(detail, R.id.tv_apply_join).getVisibility());
        click(detail, R.id.tv_apply_join);
        // Joining an open group is immediate: the toast names the group, the button hides and the
        // count rises to two.
        await(() -> ("you joined Open Club").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(detail, R.id.tv_apply_join).getVisibility());
        await(() -> ("2" + string(R.string.person)).equals(rowText(list(detail), 1, R.id.tv_member_count)));
        // Me now has the identityType value that a joined member shows in the other tests.
        assertEquals(10, groupOf(open, me).get("identityType").getAsInt());

        // The leader turns the group into a key group with key 1234 and removes Me, so the same
        // group can be joined again with a key.
        api("group!operaGroup", "groupId", open, "operaterId", leader, "mode", "1", "groupStatus", "3", "groupKey", "1234");
        api("group!operaGroupUser", "operaterId", leader, "groupId", open, "userId", me, "mode", "1");
        // A fresh activity, so the list and the home load the changed group.
        activity = null;
        BaseFragmentImpl keyed = openFirstGroup(openGroups(me));
        click(keyed, R.id.tv_apply_join);
        Dialog keyDialog = ShadowDialog.getLatestDialog();
        EditText key = keyDialog.findViewById(R.id.et_group_key);
        key.setText("12");
        // A two-digit key is refused on the spot: a toast appears and the dialog stays open.
        clickInDialog(R.id.rl_confirm);
        assertEquals(string(R.string.key_is_not_four_number), toast());
        assertTrue(keyDialog.isShowing());
        key.setText("9999");
        clickInDialog(R.id.rl_confirm);
        // A four-digit key that does not match is refused by the server, leaving Me outside the
        // group.
        await(() -> "the group key is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, groupOf(open, me).get("identityType").getAsInt());
        click(keyed, R.id.tv_apply_join);
        key.setText("1234");
        clickInDialog(R.id.rl_confirm);
        await(() -> "you joined Open Club".equals(ShadowToast.getTextOfLatestToast()));
        // A successful join closes the key dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A riding group with audit join, and Me is removed from Open Club once more.
        String audit = group("Audit Club", leader, 1, 2);
        api("group!operaGroupUser", "operaterId", leader, "groupId", open, "userId", me, "mode", "1");
        activity = null;
        GroupListFragment list = openGroups(me);
        await(() -> rows(list) > 0); // the first page of runs, before the riding groups are asked for
        click(list, R.id.img_riding_group);
        BaseFragmentImpl audited = openFirstGroup(list);
        click(audited, R.id.tv_apply_join);
        // An audit group only records the application: Me stays outside and the leader sees one
        // review waiting.
        await(() -> "application sent, please wait for the review".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, groupOf(audit, me).get("identityType").getAsInt());
        assertEquals("1", groupOf(audit, leader).get("reviewNum").getAsString());
    }

    // J53
    @Test
    public void introShowsTheAlbum() {
        String me = user("Me");
        String id = group("Dawn Club", me, 0, 1);
        // Two album pictures are set on the group through the server.
        api("group!operaGroup", "groupId", id, "operaterId", me, "mode", "1", "groupImages", "/upload/group/1.jpg,/upload/group/2.jpg");
        BaseFragmentImpl detail = openFirstGroup(openGroups(me));
        await(() -> rowView(list(detail), 0, R.id.tv_group_name) != null);
        // The first row of the group home opens the introduction.
        list(detail).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GroupIntroFragment intro = (GroupIntroFragment) current();
        // Once the album is set, the introduction list holds more than one row.
        assertTrue(rows(intro) > 1);
    }
    /** The leader's settings screen of the first group of the list. */
    private GroupSettingFragment openSettings(String leader) {
        // Only the leader's home shows the right action, as the other tests check, so this helper
        // works only for a leader.
        clickRight(openFirstGroup(openGroups(leader)));
        return (GroupSettingFragment) current();
    }

    private String joined(String nick, String groupId) {
        String id = user(nick);
        // The join goes through with no approval step, so on an audit group the user stays an
        // applicant, as the applications test relies on.
        api("group!joinGroup", "userId", id, "groupId", groupId);
        return id;
    }

    private static void type(BaseFragmentImpl f, int id, String text) {
        ((EditText) view(f, id)).setText(text);
    }

    // J54
    @Test
    public void membersSearchedByNickname() {
        String lead = user("Lead");
        String id = group("Dawn Club", lead, 0, 1);
        // Three members in all: the leader, Ann and Bob.
        joined("Ann", id);
        joined("Bob", id);
        BaseFragmentImpl detail = openFirstGroup(openGroups(lead));
        await(() -> rowView(list(detail), 1, R.id.tv_member_count) != null);
        // Row 1, the member count, opens the member list.
        list(detail).findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GroupMemberFragment m = (GroupMemberFragment) current();
        await(() -> rows(m) == 3);
        click(m, R.id.img_search);
        assertEquals(string(R.string.please_input_search_nickname), toast());
        // Partial nicknames match: Bo finds only Bob.
        type(m, R.id.edit_text, "Bo");
        click(m, R.id.img_search);
        await(() -> rows(m) == 1);
        assertEquals("Bob", rowText(list(m), 0, R.id.tv_nickname));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(m, R.id.edit_text, "Zed");
        click(m, R.id.img_search);
        // A nickname with no match brings its own toast.
        await(() -> string(R.string.no_more_nickname_member).equals(ShadowToast.getTextOfLatestToast()));
    }

    // J55
    @Test
    public void managerChangesRolesAndRemoves() {
        String lead = user("Lead");
        String id = group("Dawn Club", lead, 0, 1);
        String ann = joined("Ann", id);
        String bob = joined("Bob", id);
        click(openSettings(lead), R.id.rl_member_manage);
        GroupMemberFragment m = (GroupMemberFragment) current();
        await(() -> rows(m) == 3);
        // Row 1 is Ann and row 2 is Bob, as the identity checks below confirm; cancelling the role
        // dialog first changes nothing.
        rowView(list(m), 1, R.id.img_change_role).performClick();
        clickInDialog(R.id.tv_cancle);
        rowView(list(m), 1, R.id.img_change_role).performClick();
        // The dialog's first choice is checked by its exact text before it is used.
        assertEquals("设为副团长", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_one)).getText().toString());
        clickInDialog(R.id.tv_one);
        // The list reloads with the same three rows and Ann shows the new role; on the server her
        // identityType becomes 1.
        await(() -> rows(m) == 3 && "副团长".equals(rowText(list(m), 1, R.id.tv_group_role)));
        assertEquals(1, groupOf(id, ann).get("identityType").getAsInt());
        rowView(list(m), 2, R.id.img_change_role).performClick();
        // tv_two removes Bob: the list drops to two rows and Bob is no longer a member.
        clickInDialog(R.id.tv_two);
        await(() -> rows(m) == 2);
        assertEquals(-1, groupOf(id, bob).get("identityType").getAsInt());
    }

    // J56
    @Test
    public void leaderHandsOver() {
        String lead = user("Lead");
        String id = group("Dawn Club", lead, 0, 1);
        String ann = joined("Ann", id);
        click(openSettings(lead), R.id.rl_give_leader);
        GroupMemberFragment m = (GroupMemberFragment) current();
        await(() -> rows(m) == 2);
        list(m).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Cancelling the confirmation leaves the leader in place.
        clickInDialog(R.id.ly_cancel);
        assertEquals(0, groupOf(id, lead).get("identityType").getAsInt());
        list(m).findViewHolderForAdapterPosition(1).itemView.performClick();
        clickInDialog(R.id.ly_confirm);
        // Confirming swaps the two: Ann takes the leader's value 0 and the former leader becomes a
        // plain member, who lands on the group home without the settings action.
        await(() -> current() instanceof GroupDetailFragment);
        assertEquals(0, groupOf(id, ann).get("identityType").getAsInt());
        assertEquals(10, groupOf(id, lead).get("identityType").getAsInt());
        assertEquals(View.GONE, ((View) view(current(), R.id.right).getParent()).getVisibility());
    }

    // J57, J73
    @Test
    public void settingsSaved() {
        String lead = user("Lead");
        String id = group("Dawn Club", lead, 0, 1);
        // The limit is raised to 200 and 100 members are added, so the group holds 101 members.
        api("group!operaGroup", "groupId", id, "operaterId", lead, "mode", "1", "groupMeas", "200");
        for (int i = 0; i < 100; i++)
            api("group!joinGroup", "userId", user("M" + i), "groupId", id);
        GroupSettingFragment set = openSettings(lead);
        click(set, R.id.rl_group_name);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.edit_text)).setText("");
        // An empty name is refused and the dialog stays open for another try.
        clickInDialog(R.id.tv_confirm);
        assertEquals(string(R.string.group_name_can_not_be_empty), toast());
        assertTrue(nameDialog.isShowing());
        ((EditText) nameDialog.findViewById(R.id.edit_text)).setText("Dusk Club");
        clickInDialog(R.id.tv_confirm);
        click(set, R.id.rl_member_limit);
        // tv1 in the member-limit dialog is refused while 101 members are in the group; tv3 then
        // sets the limit of 500 checked below.
        clickInDialog(R.id.tv1);
        assertEquals(string(R.string.group_member_limit_can_not_be_low), toast());
        clickInDialog(R.id.tv3);
        pickPlace(set, R.id.rl_group_address, "South gate");
        assertEquals("South gate", text(set, R.id.tv_group_address));
        click(set, R.id.rl_group_type);
        // tv2 picks the key join type, stored as 3, with the key typed next.
        clickInDialog(R.id.tv2);
        type(set, R.id.et_group_key, "4321");
        // Nothing is checked on the server until the right action has saved every change and
        // returned to the group home.
        clickRight(set);
        await(() -> current() instanceof GroupDetailFragment);
        assertEquals(string(R.string.revise_group_info_success), ShadowToast.getTextOfLatestToast());
        JsonObject g = groupOf(id, lead);
        assertEquals("Dusk Club", g.get("groupName").getAsString());
        assertEquals("South gate", g.get("groupLocation").getAsString());
        assertEquals(500, g.get("memberLimit").getAsInt());
        assertEquals(3, g.get("groupJoinType").getAsInt());

        clickRight(current());   // a key group's settings fetch its key
        // The same settings instance is shown again, with its key box filled from the server.
        await(() -> text(set, R.id.et_group_key).equals("4321"));
    }

    // J58
    @Test
    public void leaderDissolves() {
        String lead = user("Lead");
        String id = group("Dawn Club", lead, 0, 1);
        GroupSettingFragment set = openSettings(lead);
        click(set, R.id.rl_dissolve_group);
        // Cancelling keeps the group.
        clickInDialog(R.id.ly_cancel);
        assertEquals("Dawn Club", groupOf(id, lead).get("groupName").getAsString());
        click(set, R.id.rl_dissolve_group);
        clickInDialog(R.id.ly_confirm);
        // Dissolving returns to the home screen with the groups tab showing and an empty list, and
        // the server lists no group for the leader.
        await(() -> current() instanceof HomeFragment);
        assertEquals(string(R.string.group_has_dissolve), ShadowToast.getTextOfLatestToast());
        assertEquals(0, api("group!getGroupList", "userId", lead).getAsJsonArray("msg").size());
        HomeFragment home = (HomeFragment) current();
        GroupListFragment list = (GroupListFragment) home.getChildFragmentManager().findFragmentByTag("团");
        assertTrue(list.isVisible());
        await(() -> rows(list) == 0);
    }

    // J59
    @Test
    public void applicationsPassedAndRefused() {
        String lead = user("Lead");
        // An audit group, so both joins below are only applications.
        String id = group("Dawn Club", lead, 0, 2);
        String ann = joined("Ann", id);
        String bob = joined("Bob", id);
        GroupSettingFragment set = openSettings(lead);
        // The settings screen counts the two waiting applications.
        assertEquals("2", text(set, R.id.tv_msg_count));
        click(set, R.id.cl_apply_list);
        BaseFragmentImpl applies = current();
        await(() -> rows(applies) == 2);
        // Row 0 is passed and row 1 refused; the checks below show that row 0 is Bob's application
        // and row 1 Ann's.
        rowView(list(applies), 0, R.id.tv_pass).performClick();
        await(() -> string(R.string.has_pass).equals(rowText(list(applies), 0, R.id.tv_state)));
        rowView(list(applies), 1, R.id.tv_refuse).performClick();
        await(() -> string(R.string.has_refuse).equals(rowText(list(applies), 1, R.id.tv_state)));
        assertEquals(10, groupOf(id, bob).get("identityType").getAsInt());
        assertEquals(-1, groupOf(id, ann).get("identityType").getAsInt());
        // Back leads to the same settings screen, where the waiting count is hidden and the
        // members are the leader and Bob.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(set, current());
        assertEquals(View.INVISIBLE, view(set, R.id.tv_msg_count).getVisibility());
        assertEquals("2" + string(R.string.person), text(set, R.id.tv_member_num));
    }

    // J60
    @Test
    public void albumAddedAndSaved() throws Exception {
        String lead = user("Lead");
        String id = group("Dawn Club", lead, 0, 1);
        click(openSettings(lead), R.id.rl_group_album);
        BaseFragmentImpl album = current();
        click(album, R.id.rl_add);
        // tv_two picks from the gallery; the answer is the file uri of a real 40 by 40 JPEG
        // written to the cache directory, so the picture can be read from disk.
        clickInDialog(R.id.tv_two);
        File picture = new File(context().getCacheDir(), "pic.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await(() -> rows(album) == 1);
        // Tapping complete sends the album, and the server then lists one image.
        click(album, R.id.rl_complete);
        await(() -> groupOf(id, lead).getAsJsonArray("groupImageList").size() == 1);

        // Delete mode removes the row from the screen only.
        click(album, R.id.rl_delete);
        rowView(list(album), 0, R.id.img_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(album));
        click(album, R.id.rl_title_back);   // leaving without "complete" sends nothing
        assertEquals(1, groupOf(id, lead).getAsJsonArray("groupImageList").size());
    }

    // J61, J74
    @Test
    public void certificationSubmitted() {
        String lead = user("Lead");
        String id = group("Dawn Club", lead, 0, 1);
        GroupSettingFragment set = openSettings(lead);
        click(set, R.id.rl_apply_authentic);
        BaseFragmentImpl cert = current();
        // The right action opens the help screen, and going back returns to the same certification
        // screen.
        clickRight(cert);
        assertTrue(current() instanceof AuthHelpFragment);
        activity.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        // The checks run in order: company name, then phone, then licence picture; a five-digit
        // phone is refused and an eleven-digit one passes.
        click(cert, R.id.tv_complete);
        assertEquals("请输入公司名称", toast());
        type(cert, R.id.ed_company_name, "Dawn Ltd");
        type(cert, R.id.ed_name, "Ann");
        type(cert, R.id.ed_phone, "12345");
        type(cert, R.id.ed_QQ, "10001");
        click(cert, R.id.tv_complete);
        assertEquals("请正确输入电话号码", toast());
        type(cert, R.id.ed_phone, "13912345678");
        click(cert, R.id.tv_complete);
        assertEquals("请上传营业执照", toast());
        pickPicture(cert, R.id.img_add_logo);
        // The toast record is cleared before each tap, and the tap is repeated until it draws no
        // toast at all, that is, until every check passed and the form went out.
        await(() -> { ShadowToast.reset(); click(cert, R.id.tv_complete); return ShadowToast.getTextOfLatestToast() == null; });
        await(() -> current() == set);
        // Back on the same settings screen, with a toast saying the application awaits review.
        assertEquals("certification submitted, please wait for the review", ShadowToast.getTextOfLatestToast());
        // The server's approval is what sets the company flag read back below.
        server.approveLicense(id);
        assertTrue(groupOf(id, lead).get("company").getAsBoolean());
    }
}
