/*
 * Drives the personal centre of the home screen and the screens it opens, as a logged-in user
 * against the test server, checking both what is shown and what the server ends up storing.
 * openPersonal logs a user in through preferences and the application, builds MainActivity and
 * selects the fifth tab. open clicks a row there and checks which fragment came up. Tests call
 * register and api first to seed server data, then openPersonal, then open or direct clicks. The
 * remaining helpers read views, dialogs and toasts, and make JPEG bytes.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crrepa.ble.BleClient;
import com.crrepa.ble.conn.b_2;
import com.google.gson.JsonObject;
import com.quasanor.VRSportSimple.activity.MainActivity;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.AboutFragment;
import com.quasanor.VRSportSimple.fragment.FeedbackFragment;
import com.quasanor.VRSportSimple.fragment.HomeFragment;
import com.quasanor.VRSportSimple.fragment.HonorLevelFragment;
import com.quasanor.VRSportSimple.fragment.PersonInfoFragment;
import com.quasanor.VRSportSimple.fragment.PersonalFragment;
import com.quasanor.VRSportSimple.service.BandConnectService;
import com.quasanor.VRSportSimple.support.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Native graphics mode makes Bitmap.compress emit real JPEG bytes and gives drawables their
 * resource ids, which jpeg() and drawableOf rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalTest extends ServerTest {

    /**
     * Set by each test from register before openPersonal, which writes it into preferences and the
     * application.
     */
    private String userId;
    /**
     * Assigned only by openPersonal, so open(), permission results and started-intent checks need
     * openPersonal to have run first.
     */
    private MainActivity activity;

    /** Logged in as userId, the home screen's tab 4 (its userMsg answered when online). */
    private View openPersonal() {
        // commit rather than apply, so the login flags are on disk before the activity reads them
        // during setup.
        prefs().edit().putBoolean("isLogin", true).putString("userId", userId).commit();
        ((BaseApplication) context()).setUserId(userId);
        // setup runs create, start and resume, so the home fragment and its tabs exist when the
        // next line reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        ((TabHost) home.getView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
        // Idling the main looper runs the queued fragment transaction so the child fragment has a
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        // The child fragment is looked up by the tag it was added under.
        View root = home.getChildFragmentManager().findFragmentByTag("更多").getView();
        // Waits for the server's user message only when no nickname is cached; the offline test
        // caches one, so it never waits on a request that cannot be made.
        if (prefs().getString("nickname", "").isEmpty())
            await(() -> !text(root, R.id.tv_nickname).isEmpty() && !prefs().getString("nickname", "").isEmpty());
        return root;
    }

    /** Clicks a row of the personal centre and gives the screen it opened. */
    private View open(View personal, int rowId, Class<?> screen) {
        // The row's click replaces the current fragment; idling runs that transaction before the
        // type check.
        personal.findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails early if the row opened another screen, rather than failing later on a missing
        // view id.
        assertTrue(screen.isInstance(activity.getCurrentFragment()));
        return activity.getCurrentFragment().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View dialogView(int id) {
        // Reads from the most recently shown dialog, so it must be called after the click that
        // opens that dialog.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void confirmDialog() {
        dialogView(R.id.tv_confirm).performClick();
    }

    private static void awaitToast(int stringId) {
        // Polls until the latest toast's text equals the string resource, since toasts raised
        // after server replies come asynchronously.
        await(() -> context().getString(stringId).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 320 by 240 bitmap compressed at quality 90 gives a small but valid JPEG.
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static int drawableOf(View root, int id) {
        // getCreatedFromResId returns the resource id the drawable was loaded from, letting tests
        // compare against R.drawable constants.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void goOffline() {
        // With no active network info the app sees itself as offline.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // J12
    @Test
    public void personalCentreShowsProfileFiguresAndBatteries() {
        userId = register("13800000001");
        api("app!modify", "userId", userId, "mode", "1", "userNickName", "Rider", "userSex", "2", "userBirthDay", "1990-06-15");
        // runKm is sent without a date here and with an older date on the next call, so only 2500
        // counts as today.
        api("runSensor!saveAllData", "userId", userId, "runKm", "2500");
        api("runSensor!saveAllData", "userId", userId, "runKm", "1000", "runDate", "20200101");
        View root = openPersonal();
        assertEquals("Rider", text(root, R.id.tv_nickname));
        // Today shows 2500 as 2.50, and the total adds the older 1000: 3500 shows as 3.50.
        assertEquals("2.50", text(root, R.id.tv_today_riding));
        assertEquals("3.50", text(root, R.id.tv_total_riding));
        assertEquals("(0/100)", text(root, R.id.tv_growth));
        assertEquals("Rider", prefs().getString("nickname", ""));
        // The growth ceiling from the server's answer is cached as countGrowth.
        assertEquals(100, prefs().getInt("countGrowth", 0));

        Intent sensor = new Intent("com.quasanor.VRSportSimple.action.SensorConnect");
        sensor.putExtra("isConnect", true).putExtra("battery", 55).putExtra("btName", "Sensor-1");
        // The sensor state arrives by local broadcast with isConnect, battery and btName extras;
        // idling delivers it.
        LocalBroadcastManager.getInstance(context()).sendBroadcast(sensor);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.ly_sensor).getVisibility());
        assertEquals("Sensor-1", text(root, R.id.tv_sensor_name));
        assertEquals("55%", text(root, R.id.tv_sensor_percent));

        b_2 band = new b_2("AA:BB:CC:DD:EE:01");
        band.battery = 15;
        // The band is registered with BleClient and its address stored under BTBandAddress, so
        // BandConnectService can find it when created.
        BleClient.addBand(band);
        prefs().edit().putString("BTBandName", "Band").putString("BTBandAddress", band.address).commit();
        Robolectric.buildService(BandConnectService.class).create();
        // The band percentage is filled asynchronously after the service starts, hence the wait.
        await(() -> text(root, R.id.tv_band_percent).equals("15%"));
        // A 15 percent band shows the battery20 image.
        assertEquals(R.drawable.battery20, drawableOf(root, R.id.img_band_battery));
    }

    // J12 offline and J14 offline: the cached level is shown and handed on, nothing is asked
    @Test
    public void offlineShowsTheCachedLevelAndHandsItToHonorLevel() {
        userId = register("13800000002");
        // The cached level, current growth and growth ceiling are what an offline personal centre
        // must show.
        prefs().edit().putString("nickname", "Cached").putInt("levelId", 12).putInt("currentGrowth", 30).putInt("countGrowth", 200).commit();
        goOffline();
        View root = openPersonal();
        // Growth text is built from the cached values as (current/ceiling): 30 and 200 give
        // (30/200).
        assertEquals("(30/200)", text(root, R.id.tv_growth));
        assertEquals(R.drawable.personal_crown_gold, drawableOf(root, R.id.img_crown));
        assertEquals("Cached", text(root, R.id.tv_nickname));
        assertEquals("Cached", prefs().getString("nickname", ""));

        // The honour level screen receives the same cached figures and a level image picked from
        // levelId 12.
        View honor = open(root, R.id.ly_honor_level, HonorLevelFragment.class);
        assertEquals("(30/200)", text(honor, R.id.tv_growth));
        assertEquals(R.drawable.personal_btn_gold, drawableOf(honor, R.id.img_level));
    }

    // J13
    @Test
    public void editInfoUploadsTheCroppedPhotoAndSavesEveryField() throws Exception {
        userId = register("13800000003");
        View info = open(openPersonal(), R.id.ly_personal_info, PersonInfoFragment.class);
        // The info screen's background must be the white colour resource.
        assertEquals(ContextCompat.getColor(context(), R.color.white), ((ColorDrawable) info.getBackground()).getColor());

        info.findViewById(R.id.tv_revise_head).performClick();
        dialogView(R.id.tv_one).performClick();
        // Choosing the first option asks for the camera permission with request code 300.
        assertEquals(300, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not call back on its own, so the grant result is handed to the activity
        // directly.
        activity.onRequestPermissionsResult(300, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a real JPEG into the photo folder under the file name the capture intent's output
        // URI names, so the crop step finds a file.
        try (OutputStream out = new FileOutputStream(new File(context().getExternalFilesDir(null), "photo/" + photo.getLastPathSegment()))) {
            out.write(jpeg());
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request asks for a 200 pixel wide output, matching the 200 by 200 bitmap
        // returned next.
        assertEquals(200, crop.getIntExtra("outputX", 0));
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // Waits for the latest dialog to close after the crop result, before any field is edited.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        info.findViewById(R.id.ly_nickname).performClick();
        ((EditText) dialogView(R.id.edit_input)).setText("Rider");
        confirmDialog();
        info.findViewById(R.id.ly_sex).performClick();
        ((RadioGroup) dialogView(R.id.radio_group)).check(R.id.rb_female);
        confirmDialog();
        info.findViewById(R.id.ly_birthday).performClick();
        ((DatePicker) dialogView(R.id.date_picker)).updateDate(1990, 5, 15);
        confirmDialog();
        info.findViewById(R.id.ly_height).performClick();
        ((NumberPicker) dialogView(R.id.num_picker_int)).setValue(175);
        ((NumberPicker) dialogView(R.id.num_picker_decimal)).setValue(4);
        confirmDialog();
        info.findViewById(R.id.ly_weight).performClick();
        // The weight picker opens at 50; only the integer part is changed to 65.
        assertEquals(50, ((NumberPicker) dialogView(R.id.num_picker_int)).getValue());
        ((NumberPicker) dialogView(R.id.num_picker_int)).setValue(65);
        confirmDialog();
        info.findViewById(R.id.ly_autograph).performClick();
        ((EditText) dialogView(R.id.edit_input)).setText("Ride on");
        confirmDialog();
        assertEquals("Rider", text(info, R.id.tv_nickname));
        assertEquals(context().getString(R.string.female), text(info, R.id.tv_sex));

        ((View) info.findViewById(R.id.right).getParent()).performClick();
        awaitToast(R.string.revise_info_success);
        JsonObject user = api("app!userMsg", "userId", userId).getAsJsonObject("msg");
        assertEquals("Rider", user.get("userNickName").getAsString());
        assertEquals("2", user.get("userSex").getAsString());
        assertEquals("1990-06-15", user.get("userBirthDay").getAsString());
        // Every edited field must reach the server in one save, and height is also cached as
        // heightFloat.
        assertEquals(175.4f, user.get("userHeight").getAsFloat(), 0.01);
        assertEquals(175.4f, prefs().getFloat("heightFloat", 0), 0.01);
        // The saved weight is 65.5 although only the integer picker was set to 65.
        assertEquals(65.5f, user.get("userWeight").getAsFloat(), 0.01);
        assertEquals("Ride on", user.get("userSignature").getAsString());
        // The uploaded head image gets a server path under /upload/img/, which is also cached as
        // headUrl.
        assertTrue(user.get("userLogo").getAsString().startsWith("/upload/img/"));
        assertEquals(user.get("userLogo").getAsString(), prefs().getString("headUrl", ""));
        // The photo folder must be empty again once the upload is done.
        assertEquals(0, new File(context().getExternalFilesDir(null), "photo").list().length);

        // back on the personal centre, the growth reward is told once
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        // Saving returns to the home screen, whose dialog shows a growth reward of 20.
        assertEquals("20", ((TextView) dialogView(R.id.tv_number)).getText().toString());
        // The static flag is cleared once the reward has been shown, so it is not shown again.
        assertFalse(PersonalFragment.hasPendingGrowthMessage);
    }

    // J13: an empty nickname is refused and the dialog closes unchanged
    @Test
    public void emptyNicknameIsRefused() {
        userId = register("13800000004");
        View info = open(openPersonal(), R.id.ly_personal_info, PersonInfoFragment.class);
        String before = text(info, R.id.tv_nickname);
        info.findViewById(R.id.ly_nickname).performClick();
        ((EditText) dialogView(R.id.edit_input)).setText("");
        confirmDialog();
        // The empty nickname raises the prompt toast and the dialog closes with the shown nickname
        // unchanged.
        assertEquals(context().getString(R.string.please_input_nickname), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, text(info, R.id.tv_nickname));
    }

    // J14
    @Test
    public void honorLevelShowsTheTierAndGrowthOfTheServer() {
        userId = register("13800000005");
        api("app!modify", "userId", userId, "mode", "1", "userNickName", "Rider", "userLogo", "/upload/img/1.jpg",
                "userSex", "1", "userBirthDay", "1990-06-15", "userHeight", "175", "userWeight", "65");
        View honor = open(openPersonal(), R.id.ly_honor_level, HonorLevelFragment.class);
        // After the profile is filled through app!modify, the server's growth of 20 out of 100
        // shows as text and as the progress bar's max and progress.
        assertEquals("(20/100)", text(honor, R.id.tv_growth));
        ProgressBar bar = honor.findViewById(R.id.progress_bar_level);
        assertEquals(100, bar.getMax());
        assertEquals(20, bar.getProgress());
        assertEquals(R.drawable.personal_crown_bronze, drawableOf(honor, R.id.img_crown));
        assertEquals("Rider", text(honor, R.id.tv_nickname));
    }

    // J15
    @Test
    public void shopOpensTheBrowser() {
        userId = register("13800000006");
        openPersonal().findViewById(R.id.ly_shopping).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the query of the opened address is checked.
        assertEquals("shop_id=000000000", browser.getData().getQuery());
    }

    // J16
    @Test
    public void feedbackWithFivePicturesIsStored() throws Exception {
        userId = register("13800000007");
        View feedback = open(openPersonal(), R.id.ly_feedback, FeedbackFragment.class);
        ((EditText) feedback.findViewById(R.id.edit_text_input)).setText("Great app");
        // The counter reads length over the 500 limit: Great app has 9 characters.
        assertEquals("9/500", text(feedback, R.id.tv_input_size));
        File picture = new File(context().getCacheDir(), "pick.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            out.write(jpeg());
        }
        ViewGroup images = feedback.findViewById(R.id.ly_img);
        // Each pass opens the picture dialog, takes its second option and answers the content
        // request with the same file.
        for (int i = 1; i <= 5; i++) {
            feedback.findViewById(R.id.img_add).performClick();
            dialogView(R.id.tv_two).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            // After i pictures the container holds i + 2 children, for example 3 after the first.
            int shown = i + 2;
            await(() -> images.getChildCount() == shown);
        }
        // The add button is hidden once the fifth picture is in.
        assertEquals(View.GONE, feedback.findViewById(R.id.img_add).getVisibility());
        // Picking does not delete the source file.
        assertTrue(picture.exists());

        feedback.findViewById(R.id.btn_submit).performClick();
        awaitToast(R.string.thanks_for_feedback);
        // lastFeedback gives what the server stored for the latest feedback request: user, text
        // and all five pictures.
        Map<String, Object> stored = server.lastFeedback();
        assertEquals(userId, stored.get("userId"));
        assertEquals("Great app", stored.get("content"));
        assertEquals(5, ((List<?>) stored.get("picList")).size());
        // A successful submit leaves the feedback screen for the home screen.
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
    }

    // J16: empty and too long texts are refused before any request
    @Test
    public void feedbackRefusesEmptyAndTooLongTexts() {
        userId = register("13800000008");
        View feedback = open(openPersonal(), R.id.ly_feedback, FeedbackFragment.class);
        // Captured first so the end of the test can show no feedback request was stored.
        Map<String, Object> before = server.lastFeedback();
        feedback.findViewById(R.id.btn_submit).performClick();
        // Submitting with no text shows the freeback string as a toast.
        assertEquals(context().getString(R.string.freeback), ShadowToast.getTextOfLatestToast());

        EditText input = feedback.findViewById(R.id.edit_text_input);
        // A 501-character string of the letter a, made by replacing the NUL characters of a new
        // array.
        input.setText(new String(new char[501]).replace('\0', 'a'));
        assertEquals("501/500", text(feedback, R.id.tv_input_size));
        // One character over the limit shows 501/500 in red.
        assertEquals(ContextCompat.getColor(context(), R.color.red), ((TextView) feedback.findViewById(R.id.tv_input_size)).getCurrentTextColor());
        feedback.findViewById(R.id.btn_submit).performClick();
        assertEquals(context().getString(R.string.input_length_too_long), ShadowToast.getTextOfLatestToast());
        // Idling runs anything posted by the refused submit before the server is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, server.lastFeedback());
        assertTrue(activity.getCurrentFragment() instanceof FeedbackFragment);
    }

    // J17
    @Test
    public void aboutShowsTheVersionAndOpensBothLinks() {
        userId = register("13800000009");
        View about = open(openPersonal(), R.id.ly_about, AboutFragment.class);
        // The version line is the fixed text VRSportSimpleV1.0.
        assertEquals("VRSportSimpleV1.0", text(about, R.id.tv_version));
        TextView links = about.findViewById(R.id.tv_agreement);
        Spanned spanned = (Spanned) links.getText();
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // The agreement text carries exactly two clickable spans; order matters, as each is
        // checked against its own address.
        assertEquals(2, spans.length);
        spans[0].onClick(links);
        // Each span shows a dialog whose web view has loaded that span's address.
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        assertEquals("http://www.service-agreement.example/index2.htm", shadowOf(web).getLastLoadedUrl());
        spans[1].onClick(links);
        web = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        assertEquals("http://www.company-profile.example/about/", shadowOf(web).getLastLoadedUrl());
    }
}
