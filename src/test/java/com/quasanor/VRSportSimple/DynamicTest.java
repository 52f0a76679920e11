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
import com.solrolin.framework.RequestDispatcher;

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

import stubserver.BackendServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DynamicTest extends ServerTest {

    private MainActivity activity;
    private static int phones;

    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = BackendServer.start(0);
        System.setProperty(RequestDispatcher.SERVER_PROPERTY, server.base());
    }

    private String register(String nick) {
        String phone = "1380000" + String.format("%04d", ++phones);
        api("app!smsVerification", "userPhone", phone);
        String id = api("app!register", "userPhone", phone, "userPassword", "secret1").getAsJsonObject("msg").get("userId").getAsString();
        api("app!modify", "userId", id, "mode", "1", "userNickName", nick);
        return id;
    }

    /** A post made by another user's app, with n uploaded pictures; returns its id. */
    private String post(String userId, String text, int pictures) {
        StringBuilder images = new StringBuilder();
        for (int i = 0; i < pictures; i++) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40 + i, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(img, "png", png);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            String base64 = java.util.Base64.getEncoder().encodeToString(png.toByteArray());
            images.append(i == 0 ? "" : ",").append(api("dynamic!dynamicUploadImg", "base64Img", base64).get("msg").getAsString());
        }
        return api("dynamic!releaseDynamicInfo", "userId", userId, "content", text, "dynamicLal", ",", "dynamicVideo", "",
                "dynamicImg", images.toString(), "groupId", "", "clubId", "").get("msg").getAsString();
    }

    private JsonObject feedRow(String viewer, int index) {
        return api("dynamic!dynamicInfoList", "userId", viewer, "pageNum", "1", "pageSize", "10", "groupId", "", "clubId", "")
                .getAsJsonArray("msg").get(index).getAsJsonObject();
    }

    private void start(String userId) {
        prefs().edit().putBoolean("isLogin", true).putString("userId", userId).commit();
        ((BaseApplication) context()).setUserId(userId);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Logged in as userId, the home screen on the dynamics tab, page 1 loaded. */
    private DynamicFragment openFeed(String userId) {
        start(userId);
        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        ((TabHost) home.getView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        idle();
        DynamicFragment feed = (DynamicFragment) home.getChildFragmentManager().findFragmentByTag("动态");
        await(() -> !swipe(feed).isRefreshing());
        return feed;
    }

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
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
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
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        for (int i = 0; i < 300 && list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A pull on the list: the refresh layout's listener, as its gesture ends. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    private static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id, Object... args) {
        return context().getString(id, args);
    }

    /** A picture file of the given size, as a gallery would hand it over. */
    private static File pictureFile(String name, int width, int height) throws Exception {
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
        String me = register("Me");
        String other = register("Other");
        for (int i = 0; i < 8; i++)
            post(other, "old " + i, 0);
        post(other, "nine", 9);
        post(other, "four", 4);
        post(other, "two", 2);
        post(other, "one", 1);
        DynamicFragment feed = openFeed(me);
        RecyclerView list = list(feed);
        assertEquals(10, rows(feed));
        assertEquals("one", rowText(list, 0, R.id.tv_content));
        assertEquals("Other", rowText(list, 0, R.id.tv_nickname));
        assertEquals(View.VISIBLE, rowView(list, 0, R.id.image_view1).getVisibility());
        assertEquals(View.GONE, rowView(list, 1, R.id.image_view3).getVisibility());
        assertEquals(View.VISIBLE, rowView(list, 2, R.id.image_view4).getVisibility());
        assertEquals(View.VISIBLE, rowView(list, 3, R.id.image_view9).getVisibility());
        assertEquals(View.GONE, rowView(list, 4, R.id.image_view1).getVisibility());

        scrollToEnd(list);
        await(() -> rows(feed) == 12);
        assertEquals("old 0", rowText(list, 11, R.id.tv_content));

        post(other, "new", 0);
        pull(swipe(feed));
        await(() -> !swipe(feed).isRefreshing());
        assertEquals(10, rows(feed));
        assertEquals("new", rowText(list, 0, R.id.tv_content));
    }

    /** Taps the title bar's right-hand action. */
    private static void clickRight(androidx.fragment.app.Fragment f) {
        ((View) view(f, R.id.right).getParent()).performClick();
        idle();
    }

    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    // J38, J44 (a picture of the draft)
    @Test
    public void postWithPicturesAndPlaceReloadsTheFeed() throws Exception {
        String me = register("Me");
        DynamicFragment feed = openFeed(me);
        clickRight(feed);
        AddDynamicFragment add = (AddDynamicFragment) current();
        type(add, R.id.edit_input, "my run");
        ShadowActivity shadow = shadowOf(activity);

        rowClick(list(add), 0, 0);
        clickInDialog(R.id.tv_two);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile("a.png", 320, 200))));
        await(() -> rows(add) == 2);

        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        rowClick(list(add), 1, 0);
        clickInDialog(R.id.tv_one);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        File photo = new File(com.quasanor.VRSportSimple.util.FileUtil.getPhotoDirPath(activity), output.getLastPathSegment());
        pictureFile("b.png", 200, 300).renameTo(photo);
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        await(() -> rows(add) == 3);
        assertTrue(!photo.exists());

        rowClick(list(add), 1, R.id.image_view);
        CheckImgFragment check = (CheckImgFragment) current();
        assertEquals(1, ((ViewPager) view(check, R.id.viewPager)).getCurrentItem());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(add, current());
        assertEquals("my run", text(add, R.id.edit_input));
        assertEquals(3, rows(add));

        BDLocation fix = new BDLocation(31.2304, 121.4737, 10, BDLocation.TypeGpsLocation);
        fix.setAddress("Fix street", "P", "C", "D");
        LocationClient.setFix(fix);
        click(add, R.id.ly_address);
        GroupAddressFragment address = (GroupAddressFragment) current();
        await(() -> text(address, R.id.edit_text_address).equals("Fix street"));
        type(address, R.id.edit_text_address, "River bank");
        clickRight(address);
        assertEquals(string(R.string.location_with_address, "River bank"), text(add, R.id.tv_address));
        assertEquals("my run", text(add, R.id.edit_input));

        click(add, R.id.img_release);
        await(() -> string(R.string.release_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current() instanceof HomeFragment);
        await(() -> !swipe(feed).isRefreshing() && rows(feed) == 1);
        assertEquals("my run", rowText(list(feed), 0, R.id.tv_content));
        assertEquals(View.GONE, rowView(list(feed), 0, R.id.image_view3).getVisibility());
        JsonObject row = feedRow(me, 0);
        assertEquals(320, row.getAsJsonArray("imgSizeList").get(0).getAsJsonObject().get("width").getAsInt());
        assertEquals(300, row.getAsJsonArray("imgSizeList").get(1).getAsJsonObject().get("height").getAsInt());
        String distance = api("dynamic!dynamicInfoList", "userId", me, "longitude", "121.4737", "latitude", "31.2304", "pageNum", "1",
                "pageSize", "10").getAsJsonArray("msg").get(0).getAsJsonObject().get("distance").getAsString();
        assertTrue(Double.parseDouble(distance) < 0.01);
    }

    @Test
    public void postWithoutTextIsRefused() {
        String me = register("Me");
        clickRight(openFeed(me));
        click(current(), R.id.img_release);
        assertEquals(string(R.string.content_empty), toast());
        assertEquals(0, api("dynamic!myDynamicInfo", "userId", me, "pageNum", "1", "pageSize", "10").getAsJsonArray("msg").size());
    }

    // J39
    @Test
    public void likeAndUnlikeInTheFeedChangeTheirRow() {
        String me = register("Me");
        String other = register("Other");
        post(other, "first", 0);
        post(other, "second", 0);
        DynamicFragment feed = openFeed(me);
        RecyclerView list = list(feed);
        rowClick(list, 1, R.id.ly_like);
        await(() -> rowText(list, 1, R.id.tv_like).equals("1"));
        assertEquals("0", rowText(list, 0, R.id.tv_like));
        assertEquals(context().getColor(R.color.theme_color), ((TextView) rowView(list, 1, R.id.tv_like)).getCurrentTextColor());
        assertEquals(1, feedRow(me, 1).get("clickLikeNum").getAsInt());
        rowClick(list, 1, R.id.ly_like);
        await(() -> rowText(list, 1, R.id.tv_like).equals("0"));
        assertEquals(0, feedRow(me, 1).get("clickLikeNum").getAsInt());
    }
}
