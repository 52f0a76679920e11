/*
 * Runs the app's launch screen: the user must accept an agreement once, and after that launch
 * either goes to a guide screen or waits before opening the main screen. On the wait path it sends
 * a version request if a network is available, asks for location permission and copies bundled
 * resources on a background thread, all at the same time. Handler runnables decide when to leave,
 * coordinated by the flags versionChecking, updateRequired, permissionGranted and timeoutReached.
 * A version reply can raise an update dialog that blocks entry and starts a download service. Each
 * reply also starts a thread that deletes stored APK files no newer than the installed version.
 */
package com.quasanor.VRSportSimple.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.dialog.AgreementDialog;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.AppVersionInfo;
import com.quasanor.VRSportSimple.service.UpdateAppService;
import com.quasanor.VRSportSimple.util.BitmapUtil;
import com.quasanor.VRSportSimple.util.FileUtil;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.solrolin.framework.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity
{
    private final String logTag = "SplashActivity";
    /**
     * Request code for every location permission request here; onRequestPermissionsResult reacts
     * only to this code.
     */
    private final int defaultRequestCode = 1;
    private SharedPreferences preferences;
    private Dialog updateDialog;
    /**
     * True from sending the version request until its success or failure callback;
     * enterMainRunnable checks it once per second and waits while it is set.
     */
    private boolean versionChecking;
    /**
     * Set when the installed versionCode is below the server's level; it stops enterMainRunnable
     * from opening the main screen and lets the back key close the activity.
     */
    private boolean updateRequired;
    /**
     * Created only in enterNextPage on the non-guide path, so requestLocationPermission and
     * onRequestPermissionsResult must not run before that.
     */
    private Handler handler;
    /**
     * Set together with permissionGranted in a race between the 4 s timeout and the permission
     * result: whichever comes first posts enterMainRunnable and sets its flag, and the later one
     * sees the other's flag and posts nothing.
     */
    private boolean timeoutReached;
    private Runnable timeoutRunnable;
    private Runnable enterMainRunnable;
    private boolean permissionGranted;

    @Override
    public int getContainerId()
    {
        return R.id.content_frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Applies on API 19 and above, so the splash layout draws under the status and navigation
        // bars.
        if (android.os.Build.VERSION.SDK_INT > 18) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        }

        setContentView(R.layout.activity_splash);

        // Preference file named after the package; it holds the agreement flag, is6First, the
        // stored coordinates and userId.
        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Once the agreement has been accepted, later launches skip the dialog and continue at
        // once.
        if (preferences.getBoolean("HAS_AGREE_AGREEMENT", false))
        {
            enterNextPage();
        }
        else
        {
            AgreementDialog agreementDialog = new AgreementDialog(this);
            agreementDialog.setAgreeListener(this::onAgreeClick);
            agreementDialog.setCancelListener(this::onExitClick);
            agreementDialog.show();
        }
    }

    @Override
    public void onSuccess(Message msg) {
        if (msg.what == 7)	// 版本检测
        {
            // msg.obj is cast to ApiResponse, and its getMessage() is read as AppVersionInfo.
            ApiResponse dataResponse = (ApiResponse) msg.obj;
            if (dataResponse != null)
            {
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Compares the integer versionCode with the server level; for example,
                    // installed 12 and server 13 shows the forced update dialog, while 13 against
                    // 13 does nothing.
                    if (packageInfo.versionCode < ((AppVersionInfo) dataResponse.getMessage()).getVersionLevel())
                    {
                        updateRequired = true;
                        showUpdateDialog(true, (AppVersionInfo) dataResponse.getMessage());
                    }

                    // Starts whether or not an update is needed, and passes the installed code so
                    // that APK files at or below it are removed.
                    OldApkCleanThread cleanThread = new OldApkCleanThread(packageInfo.versionCode);
                    cleanThread.start();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Cleared even when the response is null, so the polling in enterMainRunnable stops
            // waiting.
            versionChecking = false;
        }
    }

    @Override
    public void onFailure(Message msg) {
        // A failed check also clears the flag, and entry goes ahead without version information.
        if (msg.what == 7)	// 版本检测
            versionChecking = false;
    }

    private void onAgreeClick(View view)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("HAS_AGREE_AGREEMENT", true);
        // apply() saves the flag in the background, so the next launch skips the agreement dialog.
        editor.apply();
        enterNextPage();
    }

    private void onExitClick(View view)
    {
        // Nothing is saved on refusal, so the dialog shows again at the next launch.
        finish();
    }

    private void enterNextPage()
    {
        // A missing key reads as true and sends the user to the guide; this activity never writes
        // the key.
        if (preferences.getBoolean("is6First", true))
        {
            startActivity(new Intent(SplashActivity.this, GuideActivity.class));
            finish();
        }
        else
        {
            handler = new Handler();

            // Posts itself again every 1000 ms while the version check is pending; once the check
            // is done it opens MainActivity only when no update is required, and otherwise stops
            // and leaves the update dialog on screen.
            enterMainRunnable = new Runnable() {
                @Override
                public void run() {
                    if (versionChecking)
                        handler.postDelayed(this, 1000);
                    else
                    {
                        if (!updateRequired) {
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            SplashActivity.this.finish();
                        }
                    }
                }
            };

            // Fires 4 s after a permission request; if no result has arrived by then, it marks the
            // timeout and enters anyway.
            timeoutRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (!permissionGranted)
                    {
                        timeoutReached = true;
                        handler.post(enterMainRunnable);
                    }
                }
            };

            // With no network no request is sent, versionChecking stays false, and
            // enterMainRunnable can proceed on its first run.
            if (NetworkUtil.isNetworkAvailable(this))
            {
                versionChecking = true;
                PackageManager manager = this.getPackageManager();
                String version = "";
                try {
                    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                    version = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Eight values in a fixed order: "7", stored longitude, stored latitude, "7"
                // again, versionName, brand, model and userId, with an empty string wherever a
                // value is missing.
                List<Object> params = new ArrayList<>(8);
                params.add("7");
                params.add(preferences.getString("longitude", ""));
                params.add(preferences.getString("latitude", ""));
                params.add("7");
                params.add(version);
                params.add(TextUtils.isEmpty(Build.BRAND) ? "" : Build.BRAND);
                params.add(TextUtils.isEmpty(Build.MODEL) ? "" : Build.MODEL);
                params.add(preferences.getString("userId", ""));
                // The callbacks recognise the reply by msg.what == 7, the same id passed here.
                this.requestData(7, params);
            }

            // Must follow the creation of handler and both runnables, because every branch posts
            // one of them.
            requestLocationPermission();

            // Resource copying runs on its own thread alongside the timers and is not awaited
            // before entry.
            new ResourceInitThread().start();
        }
    }

    private void requestLocationPermission()
    {
        // Covers four cases: both permissions already granted schedules entry after 2 s with no
        // request, and every other case posts the 4 s timeout and asks for whatever is missing.
        int coarsePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (coarsePermission == PackageManager.PERMISSION_GRANTED)
        {
            int finePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (finePermission == PackageManager.PERMISSION_GRANTED)
            {
                // No dialog and no timeout here; enterMainRunnable still waits for any pending
                // version check.
                handler.postDelayed(enterMainRunnable, 2000);
            }
            else
            {
                handler.postDelayed(timeoutRunnable, 4000);
                // When a rationale should be shown, only a log line is written and no request is
                // made, so entry depends on the 4 s timeout.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                    Log.i(logTag, "This need some explain");
                else
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, defaultRequestCode);
            }
        }
        else
        {
            int finePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (finePermission == PackageManager.PERMISSION_GRANTED)
            {
                handler.postDelayed(timeoutRunnable, 4000);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    Log.i(logTag, "This need some explain");
                else
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, defaultRequestCode);
            }
            else
            {
                handler.postDelayed(timeoutRunnable, 4000);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    Log.i(logTag, "This need some explain");
                else
                    ActivityCompat.requestPermissions(this,
                            new String[] {
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                            defaultRequestCode);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and closes the splash only when an update is required; other
        // keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (updateRequired)
                finish();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any result with this code counts, whether the permission was granted or denied;
        // grantResults is not examined.
        if (requestCode == defaultRequestCode)
        {
            permissionGranted = true;
            // If the timeout already fired it has posted enterMainRunnable, so it is not posted a
            // second time.
            if (!timeoutReached)
                handler.post(enterMainRunnable);
        }
    }

    /**
     * Builds the update dialog in one of two modes. With haveToUpdate the text says the version is
     * too low and confirm starts the download, but on a metered network it first reopens the
     * dialog in the other mode, which shows the file size and then starts the service directly.
     * Cancel closes the activity in both modes. Each call replaces updateDialog, so the listeners
     * dismiss the dialog that was shown last.
     */
    private void showUpdateDialog(boolean haveToUpdate, final AppVersionInfo appVersionInfo)
    {
        LayoutInflater inflater = getLayoutInflater();
        // inflate with a non-null root attaches the layout to that LinearLayout and returns it,
        // and the views below are found inside it.
        View view = inflater.inflate(R.layout.dialog_notify, new LinearLayout(this));

        TextView tvText = (TextView) view.findViewById(R.id.tv_text);
        TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        RelativeLayout lyConfirm = (RelativeLayout) view.findViewById(R.id.ly_confirm);
        RelativeLayout lyCancel = (RelativeLayout) view.findViewById(R.id.ly_cancel);

        View.OnClickListener updateListener;
        if (haveToUpdate)
        {
            tvText.setText(getString(R.string.version_too_low));
            tvConfirm.setText(getString(R.string.download));
            tvCancel.setText(getString(R.string.quit));

            updateListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateDialog.dismiss();
                    // Closes the current dialog and, on a metered connection, shows the size
                    // warning instead of downloading at once.
                    if (NetworkUtil.isMeteredNetwork(SplashActivity.this))
                        showUpdateDialog(false, appVersionInfo);
                    else
                    {
                        Bundle bundle = new Bundle();
                        // AppVersionInfo goes to UpdateAppService as a Parcelable extra under the
                        // key "appVersionInfo".
                        bundle.putParcelable("appVersionInfo", appVersionInfo);
                        Intent intent = new Intent(SplashActivity.this, UpdateAppService.class);
                        intent.putExtras(bundle);
                        startService(intent);
                    }
                }
            };
        }
        else
        {
            tvText.setText(getString(R.string.network_metered, appVersionInfo.getRecommendFileSizeStr()));
            tvConfirm.setText(getString(R.string.continue_download));
            tvCancel.setText(getString(android.R.string.cancel));

            updateListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateDialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("appVersionInfo", appVersionInfo);
                    Intent intent = new Intent(SplashActivity.this, UpdateAppService.class);
                    intent.putExtras(bundle);
                    startService(intent);
                }
            };
        }

        lyConfirm.setOnClickListener(updateListener);

        lyCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDialog.dismiss();
                SplashActivity.this.finish();
            }
        });

        updateDialog = new Dialog(this, R.style.DialogStyle);
        updateDialog.setContentView(view);

        if (updateDialog.getWindow() != null)
            updateDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams layoutParams = updateDialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The dialog takes 80% of the screen width; for example, 1080 px gives 1080 * 8 / 10 = 864
        // px.
        layoutParams.width = screenWidth * 8 / 10;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Applies the changed gravity, width and height to the dialog window.
        updateDialog.onWindowAttributesChanged(layoutParams);
        updateDialog.setCanceledOnTouchOutside(false);
        // Together with not cancelling on outside touches, this means only the two buttons can
        // close the dialog.
        updateDialog.setCancelable(false);
        updateDialog.show();
    }

    /**
     * Prepares files under the app directory: a logo copy, three raw sound files, musicList.txt
     * and configure.txt, then deletes some folders. It exits early when there is no app directory
     * or when a step it depends on fails.
     */
    private class ResourceInitThread extends Thread
    {
        @Override
        public void run() {
            if (FileUtil.getAppDirPath(SplashActivity.this) == null)
                return;

            File picDirectory = new File(FileUtil.getAppDirPath(SplashActivity.this) + "pic/");
            boolean initLogo = true;
            if (!picDirectory.exists()) {
                boolean success = picDirectory.mkdirs();
                if (success)
                    Log.i(logTag, "The path " + picDirectory.getAbsolutePath() + "has success create");
                else {
                    Log.w(logTag, "The path " + picDirectory.getAbsolutePath() + " create fail!");
                    // If the pic folder cannot be made, only the logo is skipped and the music
                    // setup still runs.
                    initLogo = false;
                }
            }

            if (initLogo)
            {
                File logoBitmap = new File(picDirectory, "logo.png");
                // An existing logo is never overwritten, so the launcher icon is written only
                // once.
                if (!logoBitmap.exists())
                    BitmapUtil.saveResourceToFile(R.mipmap.ic_launcher, SplashActivity.this, logoBitmap);
            }

            File musicDirectory = new File(FileUtil.getAppDirPath(SplashActivity.this) + "music/");
            if (!musicDirectory.exists())
            {
                if (musicDirectory.mkdirs())
                    Log.i(logTag, "The path " + musicDirectory.getAbsolutePath() + "has success create");
                else {
                    Log.w(logTag, "The path " + musicDirectory.getAbsolutePath() + "create fail!");
                    // If the music folder cannot be created, the thread ends here, skipping the
                    // list files and the folder deletions below.
                    return;
                }
            }

            File aimFile = new File(FileUtil.getAppDirPath(SplashActivity.this) + "music/", "aim.mp3");
            File ladedFile = new File(FileUtil.getAppDirPath(SplashActivity.this) + "music/", "laded.mp3");
            File stopFile = new File(FileUtil.getAppDirPath(SplashActivity.this) + "music/", "stop.mp3");

            if (!aimFile.exists())
            {
                // Copies in 300 KB chunks until read returns 0 or -1; on an IOException the
                // partial file is deleted, so exists() is false and the next launch tries again.
                try (InputStream is = getResources().openRawResource(R.raw.aim);
                     FileOutputStream fos = new FileOutputStream(aimFile)) {
                    byte[] buffer = new byte[300 * 1024];
                    int count;
                    while ((count = is.read(buffer)) > 0)
                        fos.write(buffer, 0, count);
                } catch (IOException e) {
                    e.printStackTrace();
                    aimFile.delete();
                }
            }

            if (!ladedFile.exists())
            {
                try (InputStream is = getResources().openRawResource(R.raw.laded);
                     FileOutputStream fos = new FileOutputStream(ladedFile)) {
                    byte[] buffer = new byte[300 * 1024];
                    int count;
                    while ((count = is.read(buffer)) > 0)
                        fos.write(buffer, 0, count);
                } catch (IOException e) {
                    e.printStackTrace();
                    ladedFile.delete();
                }
            }

            if (!stopFile.exists())
            {
                try (InputStream is = getResources().openRawResource(R.raw.stop);
                     FileOutputStream fos = new FileOutputStream(stopFile)) {
                    byte[] buffer = new byte[300 * 1024];
                    int count;
                    while ((count = is.read(buffer)) > 0)
                        fos.write(buffer, 0, count);
                } catch (IOException e) {
                    e.printStackTrace();
                    stopFile.delete();
                }
            }

            try {
                File musicListFile = new File(FileUtil.getAppDirPath(SplashActivity.this), "musicList.txt");
                if (!musicListFile.exists()) {
                    boolean success = musicListFile.createNewFile();
                    if (success)
                        Log.i(logTag, "The file musicList.txt has success create");
                    else
                    {
                        Log.w(logTag, "The file musicList.txt create fail!");
                        return;
                    }
                    String strAimPath = "file://" + aimFile.getAbsoluteFile() + System.getProperty("line.separator");
                    String strLadedPath = "file://" + ladedFile.getAbsoluteFile() + System.getProperty("line.separator");
                    String strStopPath = "file://" + stopFile.getAbsoluteFile() + System.getProperty("line.separator");
                    String strMusicPath = strAimPath + strLadedPath + strStopPath;
                    try (FileWriter writer = new FileWriter(musicListFile, false)) {
                        writer.write(strMusicPath);
                    } catch (IOException e) {
                        musicListFile.delete();
                        // The empty list file is deleted so a later launch recreates it; the
                        // rethrow reaches the outer catch, which ends the thread.
                        throw e;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            try {
                File configureFile = new File(FileUtil.getAppDirPath(SplashActivity.this), "configure.txt");
                if (!configureFile.exists()) {
                    // Unlike musicList.txt, configure.txt is rewritten on every run, because the
                    // FileWriter opens with append false whether or not the file already existed.
                    boolean success = configureFile.createNewFile();
                    if (success)
                        Log.i(logTag, "The file configure.txt has success create");
                    else
                    {
                        Log.w(logTag, "The file configure.txt create fail!");
                        return;
                    }
                }

                File gameListOne = new File(FileUtil.getAppDirPath(SplashActivity.this), "gameListOne.txt");
                File musicList = new File(FileUtil.getAppDirPath(SplashActivity.this), "musicList.txt");
                File gameListTwo = new File(FileUtil.getAppDirPath(SplashActivity.this), "gameListTwo.txt");

                String strGameListOneLine = "file://" + gameListOne.getAbsolutePath() + System.getProperty("line.separator");
                String strMusicListLine = "file://" + musicList.getAbsolutePath() + System.getProperty("line.separator");
                String strGameListTwoLine = "file://" + gameListTwo.getAbsolutePath() + System.getProperty("line.separator");
                // Four entries: gameListOne, musicList and gameListTwo, each followed by a
                // separator, then gameListTwo again with no separator after it.
                String strConfigure = strGameListOneLine + strMusicListLine + strGameListTwoLine + "file://" + gameListTwo.getAbsolutePath();
                try (FileWriter writer = new FileWriter(configureFile, false)) {
                    writer.write(strConfigure);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // When vrScene/unity3D is absent, the whole vrScene folder is deleted.
            File unityDirectory = new File(FileUtil.getAppDirPath(SplashActivity.this), "vrScene/unity3D/");
            if (!unityDirectory.exists())
                FileUtil.deleteFile(new File(FileUtil.getAppDirPath(SplashActivity.this), "vrScene/"));

            File articleDir = new File(FileUtil.getAppDirPath(SplashActivity.this), "article/");
            // Empties the article folder but keeps the folder itself; listFiles gives null when
            // the folder is missing.
            File[] articleFiles = articleDir.listFiles();
            if (articleFiles != null)
            {
                for (File articleFile : articleFiles)
                    FileUtil.deleteFile(articleFile);
            }

            File cacheDir = new File(FileUtil.getAppDirPath(SplashActivity.this), "Cache/");
            // The Cache folder is deleted on every launch that reaches this point.
            FileUtil.deleteFile(cacheDir);
        }
    }

    /**
     * Deletes stored APK files whose embedded version is at or below the installed versionCode
     * given to the constructor.
     */
    private class OldApkCleanThread extends Thread
    {
        private int oldVersionCode;

        private OldApkCleanThread(int versionCode)
        {
            oldVersionCode = versionCode;
        }

        @Override
        public void run() {
            if (FileUtil.getAppDirPath(SplashActivity.this) == null)
                return;
            File appDir = new File(FileUtil.getAppDirPath(SplashActivity.this));
            File[] fileArray = appDir.listFiles();
            for (File file : fileArray)
            {
                // A name qualifies only if it starts with "QiDongSimple", ends with ".apk" and
                // splits on "_" into exactly three parts; the middle part is parsed as the
                // version, so with installed code 12, "QiDongSimple_12_x.apk" is deleted and
                // "QiDongSimple_13_x.apk" is kept.
                if (file.isFile() && file.getName().startsWith("QiDongSimple") && file.getName().endsWith(".apk"))
                {
                    String[] items = file.getName().split("_");
                    if (items.length != 3)
                        continue;

                    int fileVersion = Integer.parseInt(items[1]);
                    if (fileVersion <= oldVersionCode)
                        FileUtil.deleteFile(file);
                }
            }
        }
    }
}
