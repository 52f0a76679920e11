/*
 * Runs as a single Robolectric test at 360 by 640 dp and extra-high density, with native graphics
 * so views really draw into bitmaps. Each activity is built from the intent the previous one
 * started, and the main looper is idled after every step so posted work is done before a screen is
 * saved. The finally block stops the server and clears the address property, so neither outlasts
 * the test.
 */
package com.quasanor.VRSportSimple;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.solrolin.framework.RequestDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.BackendServer;

/**
 * The start: runs the stub server, points the app at it, launches the manifest's launcher
 * activity and follows each activity that it starts, saving each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * A relative path, resolved against the directory the tests run in.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        // Points the app's requests at the stub server's base address before any activity is
        // launched.
        System.setProperty(RequestDispatcher.SERVER_PROPERTY, server.base());
        try {
            screens.mkdirs();
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = launch(launcher);
            save("1-splash", splash.getWindow().getDecorView());
            // The agreement dialog comes up with the splash screen; agreeing to it starts the
            // guide.
            Dialog agreement = ShadowDialog.getLatestDialog();
            save("2-agreement", agreement.getWindow().getDecorView());
            agreement.findViewById(R.id.tv_agree).performClick();
            idle();

            Activity guide = launch(shadowOf(splash).getNextStartedActivity());
            // Storage permission is granted and its result delivered by hand with request code
            // 100, since no permission dialog runs here.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            guide.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            ViewPager pager = guide.findViewById(R.id.viewPager);
            // The guide's three pages, switched without animation and saved one by one.
            for (int page = 0; page < 3; page++) {
                pager.setCurrentItem(page, false);
                idle();
                save("3-guide-" + (page + 1), guide.getWindow().getDecorView());
            }
            // The click is taken by the start view's page: the loop climbs from ly_start to the
            // pager's direct child and clicks that.
            View page = guide.findViewById(R.id.ly_start);
            while (page.getParent() != pager) {
                page = (View) page.getParent();
            }
            page.performClick();
            idle();

            Activity main = launch(shadowOf(guide).getNextStartedActivity());
            save("4-main-login", main.getWindow().getDecorView());
        } finally {
            server.stop();
            System.clearProperty(RequestDispatcher.SERVER_PROPERTY);
        }
    }

    private Activity launch(Intent intent) throws Exception {
        // The activity class comes from the intent's component and is built with that intent, so
        // its extras reach the activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(String name, View view) throws Exception {
        // Draws the view at its laid-out size into an ARGB_8888 bitmap and writes it as a PNG
        // named for the step.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + name + " " + view.getWidth() + "x" + view.getHeight());
    }
}
