/*
 * Robolectric tests for the social feed ("dynamics") screens of MainActivity, each run against a
 * server that is restarted before every test. Every test first seeds users, posts, likes and
 * comments through the server's API, then opens the screens as a logged-in user and drives them
 * through clicks, typed text, result intents and reflected listeners. Afterwards it checks both
 * the views and the server's own answers. The static view helpers take the fragment that owns the
 * view, and each click runs the main looper idle so that posted work has finished before the next
 * assertion. Rows are read after forcing a layout, because a RecyclerView binds only the rows it
 * has laid out.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.JsonObject;
import com.quasanor.VRSportSimple.activity.MainActivity;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.AddDynamicFragment;
import com.quasanor.VRSportSimple.fragment.CheckImgFragment;
import com.quasanor.VRSportSimple.fragment.ClickLikeListFragment;
import com.quasanor.VRSportSimple.fragment.CommentDetailFragment;
import com.quasanor.VRSportSimple.fragment.DynamicDetailFragment;
import com.quasanor.VRSportSimple.fragment.DynamicFragment;
import com.quasanor.VRSportSimple.fragment.DynamicListFragment;
import com.quasanor.VRSportSimple.fragment.HomeFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupAddressFragment;
import com.quasanor.VRSportSimple.support.ServerTest;
import com.solrolin.framework.BaseFragmentImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;


@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DynamicTest extends ServerTest {

    /**
     * The activity built by start; the helpers that read the current fragment use it.
     */
    private MainActivity activity;
    /**
     * Static so the counter keeps growing across the fresh test instances JUnit creates for each
     * test, which gives every registered user a new phone number.
     */
    private static int phones;

    @Before
    public void freshServer() throws Exception {
        restartServer();
    }

    /**
     * Registers a user whose phone number ends in the next four-digit counter value, so the first
     * call gives "13800000001". The user's nickname is then set with mode "1", and the new id is
     * returned.
     */
    private String user(String nick) {
        String id = register("1380000" + String.format("%04d", ++phones));
        api("app!modify", "userId", id, "mode", "1", "userNickName", nick);
        return id;
    }

    /** A post made by another user's app, with n uploaded pictures; returns its id. */
    private String post(String userId, String text, int pictures) {
        // Comma-joined ids of the uploaded pictures, with no leading comma: the first is appended
        // after an empty separator.
        StringBuilder images = new StringBuilder();
        for (int i = 0; i < pictures; i++) {
            // Each picture is one pixel wider than the one before (40, 41, ... by 30), so the
            // uploads are not identical.
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40 + i, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(img, "png", png);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            String base64 = java.util.Base64.getEncoder().encodeToString(png.toByteArray());
            // The upload's "msg" is taken as the stored picture's reference, and it is later
            // passed as dynamicImg.
            images.append(i == 0 ? "" : ",").append(api("dynamic!dynamicUploadImg", "base64Img", base64).get("msg").getAsString());
        }
        return api("dynamic!releaseDynamicInfo", "userId", userId, "content", text, "dynamicLal", ",", "dynamicVideo", "",
                "dynamicImg", images.toString(), "groupId", "", "clubId", "").get("msg").getAsString();
    }

    /**
     * Reads the first page of ten feed rows as viewer sees them. An index past the returned rows
     * throws.
     */
    private JsonObject feedRow(String viewer, int index) {
        return api("dynamic!dynamicInfoList", "userId", viewer, "pageNum", "1", "pageSize", "10", "groupId", "", "clubId", "")
                .getAsJsonArray("msg").get(index).getAsJsonObject();
    }

    /**
     * Stores the login flag and user id before the activity is built, so MainActivity starts with
     * them already in place.
     */
    private void start(String userId) {
        prefs().edit().putBoolean("isLogin", true).putString("userId", userId).commit();
        ((BaseApplication) context()).setUserId(userId);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Logged in as userId, the home screen on the dynamics tab, page 1 loaded. */
    private DynamicFragment openFeed(String userId) {
        start(userId);
        // MainActivity is expected to open on HomeFragment. Tab index 1 is the dynamics tab, and
        // its fragment is then found by the tag the home screen gives it.
        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        ((TabHost) home.getView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        idle();
        DynamicFragment feed = (DynamicFragment) home.getChildFragmentManager().findFragmentByTag("动态");
        // The first page loads asynchronously, so the method waits until the refresh indicator
        // stops.
        await(() -> !swipe(feed).isRefreshing());
        return feed;
    }

    /**
     * Runs all queued main-looper tasks, so clicks and posted callbacks have finished before the
     * caller asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BaseFragmentImpl current() {
        return activity.getCurrentFragment();
    }

    private static View view(androidx.fragment.app.Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static void click(androidx.fragment.app.Fragment f, int id) {
        view(f, id).performClick();
        idle();
    }

    private static String text(androidx.fragment.app.Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    private static void type(androidx.fragment.app.Fragment f, int id, String text) {
        ((EditText) view(f, id)).setText(text);
    }

    private static RecyclerView list(androidx.fragment.app.Fragment f) {
        return (RecyclerView) view(f, R.id.recyclerView);
    }

    private static SwipeRefreshLayout swipe(androidx.fragment.app.Fragment f) {
        return (SwipeRefreshLayout) view(f, R.id.ly_swipe);
    }

    private static int rows(androidx.fragment.app.Fragment f) {
        return list(f).getAdapter().getItemCount();
    }

    /** A view in a list row (id 0: the row itself), the rows laid out first; null while the row is missing. */
    private static View rowView(RecyclerView list, int position, int id) {
        // A 40000-pixel height lays out every row of a short list, because
        // findViewHolderForAdapterPosition returns null for rows that were never laid out. The
        // caller gets null in that case too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Id 0 selects the row's own view instead of a child, which is how tests tap a whole row.
        return holder == null ? null : id == 0 ? holder.itemView : holder.itemView.findViewById(id);
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) rowView(list, position, id)).getText().toString();
    }

    private static void rowClick(RecyclerView list, int position, int id) {
        rowView(list, position, id).performClick();
        idle();
    }

    /** A user's downward scroll to the last row. */
    private static void scrollToEnd(RecyclerView list) {
        // Only 600 pixels high, so the list really has to scroll to reach its last row and the
        // load-more trigger fires.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Advances the clock one 16 ms frame at a time until the smooth scroll settles, for at
        // most 300 frames (4.8 simulated seconds).
        for (int i = 0; i < 300 && list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A pull on the list: the refresh layout's listener, as its gesture ends. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The private mListener is read by reflection because a real drag gesture is not
        // simulated. setRefreshing(true) alone does not notify the listener, so onRefresh is
        // called directly after the indicator is shown.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    private static String toast() {
        // Idles first, so a toast posted by the last action has been shown before its text is
        // read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id, Object... args) {
        return context().getString(id, args);
    }

    /** A picture file of the given size, as a gallery would hand it over. */
    private static File pictureFile(String name, int width, int height) throws Exception {
        // Filled blue, written as lossless PNG into the cache directory, so the screen decodes a
        // real image of exactly width by height.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // J37
    @Test
    public void feedShowsRowsByPictureCountPagesAndRefreshes() throws Exception {
        // Twelve posts in all, newest last. The picture counts 9, 4, 2 and 1 exercise the row
        // layouts for different numbers of pictures.
        String me = user("Me");
        String other = user("Other");
        for (int i = 0; i < 8; i++)
            post(other, "old " + i, 0);
        post(other, "nine", 9);
        post(other, "four", 4);
        post(other, "two", 2);
        post(other, "one", 1);
        DynamicFragment feed = openFeed(me);
        RecyclerView list = list(feed);
        // The page size is 10, so the first page holds "one", "two", "four", "nine" and six of the
        // old posts.
        assertEquals(10, rows(feed));
        assertEquals("one", rowText(list, 0, R.id.tv_content));
        assertEquals("Other", rowText(list, 0, R.id.tv_nickname));
        // Row 0 has one picture, row 1 two (so no third slot), row 2 four and row 3 nine. Row 4 is
        // "old 7" with none, so even the first slot is hidden.
        assertEquals(View.VISIBLE, rowView(list, 0, R.id.image_view1).getVisibility());
        assertEquals(View.GONE, rowView(list, 1, R.id.image_view3).getVisibility());
        assertEquals(View.VISIBLE, rowView(list, 2, R.id.image_view4).getVisibility());
        assertEquals(View.VISIBLE, rowView(list, 3, R.id.image_view9).getVisibility());
        assertEquals(View.GONE, rowView(list, 4, R.id.image_view1).getVisibility());

        scrollToEnd(list);
        // Scrolling to the end loads page 2, which holds the remaining "old 1" and "old 0": 10 + 2
        // = 12 rows.
        await(() -> rows(feed) == 12);
        assertEquals("old 0", rowText(list, 11, R.id.tv_content));

        post(other, "new", 0);
        pull(swipe(feed));
        await(() -> !swipe(feed).isRefreshing());
        // A pull reloads from page 1, so the list drops back to 10 rows with the newest post,
        // "new", on top.
        assertEquals(10, rows(feed));
        assertEquals("new", rowText(list, 0, R.id.tv_content));
    }

    /** Taps the title bar's right-hand action. */
    private static void clickRight(androidx.fragment.app.Fragment f) {
        ((View) view(f, R.id.right).getParent()).performClick();
        idle();
    }

    private static void clickInDialog(int id) {
        // Clicks inside the most recently shown dialog, such as the picture-source chooser.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    // J38, J44 (a picture of the draft)
    @Test
    public void postWithPicturesAndPlaceReloadsTheFeed() throws Exception {
        String me = user("Me");
        DynamicFragment feed = openFeed(me);
        // The feed's title-bar action opens AddDynamicFragment as the current fragment.
        clickRight(feed);
        AddDynamicFragment add = (AddDynamicFragment) current();
        type(add, R.id.edit_input, "my run");
        ShadowActivity shadow = shadowOf(activity);

        // Tapping row 0 of the picture grid opens the source chooser. tv_two is the gallery path,
        // and its pick intent is answered with a 320x200 file, which adds a second grid row.
        rowClick(list(add), 0, 0);
        clickInDialog(R.id.tv_two);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile("a.png", 320, 200))));
        await(() -> rows(add) == 2);

        // The camera path needs the CAMERA permission. The test writes a 200x300 photo where
        // EXTRA_OUTPUT points and then answers RESULT_OK with no data.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        rowClick(list(add), 1, 0);
        clickInDialog(R.id.tv_one);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        File photo = new File(com.quasanor.VRSportSimple.util.FileUtil.getPhotoDirPath(activity), output.getLastPathSegment());
        pictureFile("b.png", 200, 300).renameTo(photo);
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        await(() -> rows(add) == 3);
        // The screen is expected to move or remove the captured file once it has taken the
        // picture.
        assertTrue(!photo.exists());

        // Tapping the picture in grid row 1 opens the full-screen pager at index 1. The Back key
        // must then return to the same draft with its text and three grid rows intact.
        rowClick(list(add), 1, R.id.image_view);
        CheckImgFragment check = (CheckImgFragment) current();
        assertEquals(1, ((ViewPager) view(check, R.id.viewPager)).getCurrentItem());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(add, current());
        assertEquals("my run", text(add, R.id.edit_input));
        assertEquals(3, rows(add));

        // The location client is handed this fix, and the address screen is expected to fill in
        // its street before the user overwrites it.
        BDLocation fix = new BDLocation(31.2304, 121.4737, 10, BDLocation.TypeGpsLocation);
        fix.setAddress("Fix street", "P", "C", "D");
        LocationClient.setFix(fix);
        click(add, R.id.ly_address);
        GroupAddressFragment address = (GroupAddressFragment) current();
        await(() -> text(address, R.id.edit_text_address).equals("Fix street"));
        type(address, R.id.edit_text_address, "River bank");
        clickRight(address);
        // Returning from the address screen shows the typed place in the draft's address line,
        // formatted by location_with_address, and keeps the typed text.
        assertEquals(string(R.string.location_with_address, "River bank"), text(add, R.id.tv_address));
        assertEquals("my run", text(add, R.id.edit_input));

        // A successful release shows release_success, returns to HomeFragment and refreshes the
        // feed, which then holds only this post.
        click(add, R.id.img_release);
        await(() -> string(R.string.release_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current() instanceof HomeFragment);
        await(() -> !swipe(feed).isRefreshing() && rows(feed) == 1);
        assertEquals("my run", rowText(list(feed), 0, R.id.tv_content));
        // Two pictures, so the third picture slot is hidden.
        assertEquals(View.GONE, rowView(list(feed), 0, R.id.image_view3).getVisibility());
        JsonObject row = feedRow(me, 0);
        // imgSizeList keeps the order the pictures were added: the gallery picture first (width
        // 320), then the camera photo (height 300).
        assertEquals(320, row.getAsJsonArray("imgSizeList").get(0).getAsJsonObject().get("width").getAsInt());
        assertEquals(300, row.getAsJsonArray("imgSizeList").get(1).getAsJsonObject().get("height").getAsInt());
        // The post was placed at the fix's coordinates, so a query from those same coordinates
        // reports a distance under 0.01.
        String distance = api("dynamic!dynamicInfoList", "userId", me, "longitude", "121.4737", "latitude", "31.2304", "pageNum", "1",
                "pageSize", "10").getAsJsonArray("msg").get(0).getAsJsonObject().get("distance").getAsString();
        assertTrue(Double.parseDouble(distance) < 0.01);
    }

    @Test
    public void postWithoutTextIsRefused() {
        String me = user("Me");
        clickRight(openFeed(me));
        // Release with empty text must show content_empty and create nothing on the server.
        click(current(), R.id.img_release);
        assertEquals(string(R.string.content_empty), toast());
        assertEquals(0, api("dynamic!myDynamicInfo", "userId", me, "pageNum", "1", "pageSize", "10").getAsJsonArray("msg").size());
    }

    // J39
    @Test
    public void likeAndUnlikeInTheFeedChangeTheirRow() {
        String me = user("Me");
        String other = user("Other");
        post(other, "first", 0);
        post(other, "second", 0);
        DynamicFragment feed = openFeed(me);
        RecyclerView list = list(feed);
        // Row 1 is "first", the older post. Liking it changes only that row: its count becomes "1"
        // in the theme colour, while row 0 stays at "0".
        rowClick(list, 1, R.id.ly_like);
        await(() -> rowText(list, 1, R.id.tv_like).equals("1"));
        assertEquals("0", rowText(list, 0, R.id.tv_like));
        assertEquals(context().getColor(R.color.theme_color), ((TextView) rowView(list, 1, R.id.tv_like)).getCurrentTextColor());
        assertEquals(1, feedRow(me, 1).get("clickLikeNum").getAsInt());
        // A second tap unlikes, and both the row and the server's count go back to 0.
        rowClick(list, 1, R.id.ly_like);
        await(() -> rowText(list, 1, R.id.tv_like).equals("0"));
        assertEquals(0, feedRow(me, 1).get("clickLikeNum").getAsInt());
    }

    private void comment(String userId, String dynamicId, String text) {
        // Mode "1" posts a top-level comment. A reply instead passes reviewIdLevelOne with mode
        // "2".
        api("dynamic!dynamicReview", "dynamicId", dynamicId, "content", text, "userId", userId, "mode", "1");
    }

    private void like(String userId, String dynamicId) {
        api("dynamic!dynamicUpvote", "userId", userId, "dynamicId", dynamicId);
    }

    /** The feed's first row opened, its likes and first comments loaded. */
    private DynamicDetailFragment openDetail(String me) {
        // Tapping the whole first feed row (id 0) opens DynamicDetailFragment, which loads its
        // likes and first comments while the refresh indicator shows.
        rowClick(list(openFeed(me)), 0, 0);
        DynamicDetailFragment detail = (DynamicDetailFragment) current();
        await(() -> !swipe(detail).isRefreshing());
        return detail;
    }

    /** The rows the list shows after the next frames are drawn. */
    private static int shown(RecyclerView list) {
        // Lets 100 ms of frames run, then counts the views the list has attached, which are the
        // rows actually shown and not just the adapter's count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildCount();
    }

    private static void offline() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network info the app is expected to see itself as offline and refuse
        // network actions with a toast.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    // J40
    @Test
    public void detailShowsLikesAndPagedCommentsAndReloads() throws Exception {
        String me = user("Me");
        String other = user("Other");
        String id = post(other, "trip", 2);
        like(other, id);
        for (int i = 0; i < 12; i++)
            comment(other, id, "c " + i);
        DynamicDetailFragment detail = openDetail(me);
        RecyclerView list = list(detail);
        assertEquals("Other", text(detail, R.id.tv_nickname));
        // The detail list holds the post header (row 0), the likes row (row 1) and then comments,
        // newest first. The first page of ten comments gives 2 + 10 = 12 rows.
        assertEquals(12, rows(detail));
        assertEquals("12", rowText(list, 0, R.id.tv_comment));
        assertEquals(string(R.string.num_person_like, 1), rowText(list, 1, R.id.tv_click_like_num));
        assertEquals("c 11", rowText(list, 2, R.id.tv_content));
        scrollToEnd(list);
        // Page 2 adds the last two comments, so 14 rows with the oldest, "c 0", at row 13.
        await(() -> rows(detail) == 14);
        assertEquals("c 0", rowText(list, 13, R.id.tv_content));
        pull(swipe(detail));
        await(() -> !swipe(detail).isRefreshing());
        // A pull reloads both the likes row and the first comment page, back to 12 rows.
        assertEquals(12, rows(detail));
        assertEquals(string(R.string.num_person_like, 1), rowText(list, 1, R.id.tv_click_like_num));
    }

    // J41
    @Test
    public void commentReloadsTheCommentsAndCountsOne() {
        String me = user("Me");
        String other = user("Other");
        String id = post(other, "trip", 0);
        comment(other, id, "first");
        DynamicDetailFragment detail = openDetail(me);
        type(detail, R.id.et_comment, "nice");
        click(detail, R.id.img_send);
        // With no likes the test expects no likes row, so one old comment, the new one and the
        // header make 3 rows, with the new comment on top at row 1.
        await(() -> !swipe(detail).isRefreshing() && rows(detail) == 3);
        RecyclerView list = list(detail);
        assertEquals("nice", rowText(list, 1, R.id.tv_content));
        assertEquals("Me", rowText(list, 1, R.id.tv_nickname));
        assertEquals("2", rowText(list, 0, R.id.tv_comment));
        // The input is cleared after sending.
        assertEquals("", text(detail, R.id.et_comment));
        click(detail, R.id.rl_title_back);
        HomeFragment home = (HomeFragment) current();
        // Going back, the feed row shows the updated comment count too, without a manual refresh.
        assertEquals("2", rowText(list(home.getChildFragmentManager().findFragmentByTag("动态")), 0, R.id.tv_comment));
    }

    // J39 in the detail: an unlike reloads the likes, and the comments still page afterwards
    @Test
    public void likeAndUnlikeInTheDetailKeepCommentPaging() {
        String me = user("Me");
        String other = user("Other");
        String id = post(other, "trip", 0);
        like(other, id);
        for (int i = 0; i < 12; i++)
            comment(other, id, "c " + i);
        DynamicDetailFragment detail = openDetail(me);
        RecyclerView list = list(detail);
        // Row 0 is the header here, and it carries the like control. Other's like plus this one
        // gives "2", and the likes row shows two people.
        rowClick(list, 0, R.id.ly_like);
        await(() -> rowText(list, 0, R.id.tv_like).equals("2"));
        assertEquals(string(R.string.num_person_like, 2), rowText(list, 1, R.id.tv_click_like_num));
        rowClick(list, 0, R.id.ly_like);
        // The unlike reloads the likes, so the test waits for the refresh to end before reading
        // "1".
        await(() -> !swipe(detail).isRefreshing() && rowText(list, 0, R.id.tv_like).equals("1"));
        assertEquals(string(R.string.num_person_like, 1), rowText(list, 1, R.id.tv_click_like_num));
        assertEquals(1, feedRow(me, 0).get("clickLikeNum").getAsInt());
        // After that reload, paging must still work: 12 comments give 2 + 12 = 14 rows once page 2
        // is loaded.
        scrollToEnd(list);
        await(() -> rows(detail) == 14);
    }

    // J42
    @Test
    public void repliesShowAndReplyAndReplyToAReply() {
        String me = user("Me");
        String other = user("Other");
        String id = post(other, "trip", 0);
        comment(other, id, "first");
        // The first comment's id is needed to attach replies to it.
        String first = api("dynamic!dynamicReviewList", "dynamicId", id, "pageNum", "1", "pageSize", "10")
                .getAsJsonArray("msg").get(0).getAsJsonObject().get("commentId").getAsString();
        api("dynamic!dynamicReview", "dynamicId", id, "content", "r1", "userId", other, "reviewIdLevelOne", first, "mode", "2");
        DynamicDetailFragment detail = openDetail(me);
        assertEquals(string(R.string.reply_count_with_number, 1), rowText(list(detail), 1, R.id.tv_reply_count));
        // The reply link of comment row 1 opens CommentDetailFragment for that comment, with the
        // comment text as its header.
        rowClick(list(detail), 1, R.id.ll_reply);
        CommentDetailFragment replies = (CommentDetailFragment) current();
        RecyclerView list = list(replies);
        assertEquals("first", text(replies, R.id.tv_comment));
        await(() -> !swipe(replies).isRefreshing());
        assertEquals(1, shown(list));
        assertEquals("r1", ((TextView) list.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());

        type(replies, R.id.et_comment, "r2");
        click(replies, R.id.img_send);
        // A reply typed in the screen's own input is added on top: 2 replies.
        await(() -> rows(replies) == 2);
        assertEquals("r2", rowText(list, 0, R.id.tv_content));
        // Tapping the whole row of r1, now at row 1, opens a reply dialog. Its confirm adds r3 on
        // top.
        rowClick(list, 1, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).setText("r3");
        clickInDialog(R.id.tv_confirm);
        await(() -> rows(replies) == 3);
        assertEquals("r3", rowText(list, 0, R.id.tv_content));
        JsonObject r3 = api("dynamic!dynamicReviewLowList", "dynamicId", id, "reviewId", first, "pageNum", "1", "pageSize", "10")
                .getAsJsonArray("msg").get(0).getAsJsonObject();
        // r3 answered Other's reply, so the server records Other as the replied-to nickname.
        assertEquals("Other", r3.get("replyNickName").getAsString());

        click(replies, R.id.rl_title_back);
        assertEquals(detail, current());
        // Back in the detail, the comment shows 3 replies, and the post's count is 1 comment + 3
        // replies = "4".
        assertEquals(string(R.string.reply_count_with_number, 3), rowText(list(detail), 1, R.id.tv_reply_count));
        assertEquals("4", rowText(list(detail), 0, R.id.tv_comment));
    }

    @Test
    public void emptyCommentsAndOfflineLikesAreRefused() throws Exception {
        String me = user("Me");
        String other = user("Other");
        String id = post(other, "trip", 0);
        comment(other, id, "first");
        DynamicDetailFragment detail = openDetail(me);
        // An empty send must be refused with please_input_comment in the detail, in the reply
        // screen and in the reply dialog.
        click(detail, R.id.img_send);
        assertEquals(string(R.string.please_input_comment), toast());
        rowClick(list(detail), 1, R.id.ll_reply);
        CommentDetailFragment replies = (CommentDetailFragment) current();
        await(() -> !swipe(replies).isRefreshing());
        click(replies, R.id.img_send);
        assertEquals(string(R.string.please_input_comment), toast());
        // A reply is added on the server, and the pull makes the reply screen show it so that its
        // row can be tapped.
        api("dynamic!dynamicReview", "dynamicId", id, "content", "r1", "userId", other, "reviewIdLevelOne",
                api("dynamic!dynamicReviewList", "dynamicId", id).getAsJsonArray("msg").get(0).getAsJsonObject().get("commentId").getAsString(), "mode", "2");
        pull(swipe(replies));
        await(() -> !swipe(replies).isRefreshing());
        rowClick(list(replies), 0, 0);
        clickInDialog(R.id.tv_confirm);
        assertEquals(string(R.string.please_input_comment), toast());
        // The empty dialog confirm added nothing: the comment still has one reply.
        assertEquals(1, api("dynamic!dynamicReviewList", "dynamicId", id).getAsJsonArray("msg").get(0).getAsJsonObject().get("replayNum").getAsInt());

        click(replies, R.id.rl_title_back);
        // The network goes away only after the server calls above, because api is used again below
        // for the check.
        offline();
        rowClick(list(detail), 0, R.id.ly_like);
        assertEquals(string(R.string.please_connect_network), toast());
        assertEquals(0, feedRow(me, 0).get("clickLikeNum").getAsInt());
    }

    // J43
    @Test
    public void likersListShowsEveryLiker() {
        String me = user("Me");
        String id = post(user("Other"), "trip", 0);
        for (int i = 0; i < 3; i++)
            like(user("Fan " + i), id);
        DynamicDetailFragment detail = openDetail(me);
        assertEquals(string(R.string.num_person_like, 3), rowText(list(detail), 1, R.id.tv_click_like_num));
        rowClick(list(detail), 1, 0);
        ClickLikeListFragment likers = (ClickLikeListFragment) current();
        // The likers screen's title is the count followed by the click_lick_company unit, and
        // every liker is both in the adapter and shown.
        assertEquals("3" + string(R.string.click_lick_company), likers.getTitle());
        assertEquals(3, rows(likers));
        assertEquals(3, shown(list(likers)));
    }

    // J44
    @Test
    public void picturesOpenFullScreenAtTheTappedOneAndReturn() {
        String me = user("Me");
        post(user("Other"), "trip", 4);
        DynamicDetailFragment detail = openDetail(me);
        // image_view3 is the third picture, so the pager opens at index 2 of the 4 pictures.
        rowClick(list(detail), 0, R.id.image_view3);
        CheckImgFragment check = (CheckImgFragment) current();
        ViewPager pager = (ViewPager) view(check, R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // Tapping the shown page closes the viewer and returns to the detail, which is then given
        // "from" = "checkImg" in its arguments.
        pager.getChildAt(0).performClick();
        idle();
        assertEquals(detail, current());
        assertEquals("checkImg", detail.getArguments().getString("from"));
    }

    // J45
    @Test
    public void myDynamicsListMinePagedWithLikesAndPictures() {
        String me = user("Me");
        post(user("Other"), "not mine", 0);
        post(me, "mine", 3);
        start(me);
        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        ((TabHost) home.getView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
        idle();
        click(home.getChildFragmentManager().findFragmentByTag("更多"), R.id.ly_my_dynamic);
        DynamicListFragment mine = (DynamicListFragment) current();
        // Two rows: a header with the user's nickname at row 0, then the one own post at row 1.
        await(() -> rows(mine) == 2);
        RecyclerView list = list(mine);
        assertEquals("Me", rowText(list, 0, R.id.tv_nickname));
        assertEquals("mine", rowText(list, 1, R.id.tv_content));
        rowClick(list, 1, R.id.ly_like);
        await(() -> rowText(list, 1, R.id.tv_like).equals("1"));
        assertEquals(1, feedRow(me, 0).get("clickLikeNum").getAsInt());
        // img_two is the post's second picture, so the pager opens at index 1.
        rowClick(list, 1, R.id.img_two);
        CheckImgFragment check = (CheckImgFragment) current();
        assertEquals(1, ((ViewPager) view(check, R.id.viewPager)).getCurrentItem());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(() -> rowView(list, 1, R.id.ly_content) != null); // my list reloads on its return
        rowClick(list, 1, R.id.ly_content);
        DynamicDetailFragment detail = (DynamicDetailFragment) current();
        await(() -> !swipe(detail).isRefreshing());
        assertEquals("mine", rowText(list(detail), 0, R.id.tv_content));

        click(detail, R.id.rl_title_back);
        // The list reloads again on return from the detail, so the like control is awaited before
        // it is tapped offline.
        await(() -> rowView(list, 1, R.id.ly_like) != null);
        offline();
        rowClick(list, 1, R.id.ly_like);
        assertEquals(string(R.string.please_connect_network), toast());
    }
}
