/*
 * Robolectric tests that walk the app's launch flow: the agreement dialog on the splash screen,
 * the guide's storage request and skip button, the back-key rules on the main screen, and the
 * splash's version check against the server that ServerTest starts and points RequestDispatcher
 * at. Each test builds real activities, presses views or dispatches key events, then inspects the
 * shadows for dialogs, started activities, toasts and service bindings, and reads the app's
 * preferences through prefs(). Work that finishes on other threads is waited for with await(),
 * which keeps idling the main looper until its condition holds.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quasanor.VRSportSimple.activity.GuideActivity;
import com.quasanor.VRSportSimple.activity.MainActivity;
import com.quasanor.VRSportSimple.activity.SplashActivity;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.dialog.WebViewDialog;
import com.quasanor.VRSportSimple.fragment.HomeFragment;
import com.quasanor.VRSportSimple.fragment.LoginFragment;
import com.quasanor.VRSportSimple.service.SensorConnectService;
import com.quasanor.VRSportSimple.support.ServerTest;
import com.quasanor.VRSportSimple.util.FileUtil;
import com.quasanor.VRSportSimple.util.SensorServiceManager;
import com.solrolin.framework.RequestDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

public class StartTest extends ServerTest {

    /**
     * The single permission the guide is expected to request; the same array serves as the
     * expected request, the grant and the permissions argument of the result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void agreeingOpensTheGuide() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // setup() only runs the lifecycle; idling the main looper runs anything the splash posted,
        // so the agreement dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView content = dialog.findViewById(R.id.tv_content);
        // The agreement text carries its links as ClickableSpans; exactly two are expected, and
        // the first must open the web dialog.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web instanceof WebViewDialog && web.isShowing());
        // Only the end of the URL is checked, so the test holds whatever base address the page is
        // loaded from.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/index2.htm"));
        web.findViewById(R.id.iv_close).performClick();
        assertFalse(web.isShowing());
        // The close click is processed before agreeing, so the agreement dialog is again the one
        // handling clicks.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.tv_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        assertTrue(prefs().getBoolean("HAS_AGREE_AGREEMENT", false));
    }

    @Test
    public void cancellingTheAgreementEndsTheAppAndTheNextLaunchAsksAgain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.tv_cancel).performClick();
        assertTrue(splash.isFinishing());
        // Cancelling finishes the splash without starting anything and without saving consent.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(prefs().getBoolean("HAS_AGREE_AGREEMENT", false));

        Robolectric.buildActivity(SplashActivity.class).setup();
        // With no consent stored, the next launch builds and shows a new agreement dialog rather
        // than reusing the old one.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theGuideAsksForStorageAndSkippingOpensLogin() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(guide).getLastRequestedPermission();
        // The guide asks on creation, with request code 100.
        assertEquals(100, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // The grant is recorded in the shadow application before the result is delivered, because
        // Robolectric does not call onRequestPermissionsResult itself; the activity's own later
        // checks then see storage as granted.
        shadowOf(guide.getApplication()).grantPermissions(STORAGE);
        guide.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});

        ViewPager pager = guide.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Skip is pressed from the middle of the three pages, not the last.
        pager.setCurrentItem(1);
        guide.findViewById(R.id.ly_skip).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // Skipping with storage granted writes is6First as false; the default of true in the read
        // makes a missing key fail.
        assertFalse(prefs().getBoolean("is6First", true));
        File dir = new File(FileUtil.getAppDirPath(context()));
        // The files are written off the main thread, so the test polls for configure.txt before
        // checking that aim.mp3 has content.
        await(() -> new File(dir, "configure.txt").exists());
        assertTrue(new File(dir, "music/aim.mp3").length() > 0);

        // Main is built from the intent the guide started; no login is stored, so it opens on
        // LoginFragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getCurrentFragment() instanceof LoginFragment);
    }

    @Test
    public void skippingWithoutStorageShowsThePermissionDialogAndStays() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(guide).clearNextStartedActivities();
        guide.findViewById(R.id.ly_skip).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(guide.getString(R.string.readandwrite), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertFalse(guide.isFinishing());
        // Without storage the skip leaves is6First unset or true, so the guide is shown again.
        assertTrue(prefs().getBoolean("is6First", true));

        dialog.findViewById(R.id.tv_gosetting).performClick();
        assertFalse(dialog.isShowing());
        // The settings button dismisses the dialog and opens this app's details page in system
        // settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
    }

    @Test
    public void backOnLoginLeavesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getCurrentFragment() instanceof LoginFragment);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press on login does not finish; only the second does.
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnHomeReturnsToSportThenStopsTheSensorServiceAndLeaves() {
        // A stored login makes Main open on HomeFragment.
        prefs().edit().putBoolean("isLogin", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getCurrentFragment() instanceof HomeFragment);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(0);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from the first tab moves to tab 2 instead of leaving.
        assertEquals(2, tabs.getCurrentTab());
        assertFalse(main.isFinishing());

        ((BaseApplication) main.getApplication()).setNickname("");
        ServiceController<SensorConnectService> service = Robolectric.buildService(SensorConnectService.class).create();
        SensorServiceManager sensor = SensorServiceManager.getInstance();
        try {
            // Handing the service's binder to the SensorServiceManager singleton marks it
            // connected without a real bind.
            sensor.setBinder(service.get().onBind(null));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // On tab 2 the first back press keeps the service connected and the activity open.
            assertTrue(sensor.isServiceConnected());
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The second press unbinds the manager's connection, stops SensorConnectService and
            // leaves the manager disconnected, still without finishing.
            assertTrue(shadowOf(main.getApplication()).getUnboundServiceConnections().contains(sensor.getServiceConnection()));
            assertEquals(SensorConnectService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
            assertFalse(sensor.isServiceConnected());
            assertFalse(main.isFinishing());
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The third press unbinds nothing more, and the activity finishes only after a delay
            // that 500 ms of looper time covers.
            assertEquals(1, shadowOf(main.getApplication()).getUnboundServiceConnections().size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(main.isFinishing());
        } finally {
            // The service is destroyed in finally, so a failed assertion does not leave it created
            // for later tests.
            service.destroy();
        }
    }

    /** The version check (request 7) through requestData and the dispatcher: a forced release shows the update dialog. */
    @Test
    public void theVersionCheckParsesTheReleaseAndForcesTheUpdate() {
        // A forced release with version 2 and a 1024-byte package.
        server.addRelease(2, "2.0", new byte[1024], "faster@fixes", true);
        SplashActivity splash = launchAgreed();
        // The reply arrives on another thread, so the test waits for any dialog to appear.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals(splash.getString(R.string.version_too_low), ((TextView) update.findViewById(R.id.tv_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of looper time later nothing has started: a forced update keeps the splash
        // from moving on.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** A server that cannot be reached: onFailure with the framework's toast, and the splash goes on to Main. */
    @Test
    public void aFailedVersionCheckToastsAndGoesOnToMain() throws Exception {
        int closedPort;
        // Binding to port 0 takes a free port; closing the socket leaves a port where connections
        // are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(RequestDispatcher.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
        try {
            SplashActivity splash = launchAgreed();
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            // After the failure toast, two seconds of looper time are enough for the splash to
            // start Main, with no dialog shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // The address is restored in finally so the other tests in the class reach the server
            // again.
            System.setProperty(RequestDispatcher.SERVER_PROPERTY, server.base());
        }
    }

    /** A launch after the agreement and the guide, with location granted, so the splash checks the version. */
    private SplashActivity launchAgreed() {
        // Both flags are set so the splash shows neither the agreement nor the guide.
        prefs().edit().putBoolean("HAS_AGREE_AGREEMENT", true).putBoolean("is6First", false).apply();
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }
}
