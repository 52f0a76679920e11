/*
 * Downloads an update APK in a foreground service and opens the system installer only if the
 * file's signing matches the installed app. onStartCommand takes an AppVersionInfo from the start
 * extras, shows a progress notification and starts DownloadUtil. The listener updates that
 * notification and, on completion, checks matchesInstalledSignature before launching the install
 * intent. The downloading flag blocks a second start while one runs, and completion or failure
 * clears it and stops the service.
 */
package com.quasanor.VRSportSimple.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.AppVersionInfo;
import com.quasanor.VRSportSimple.util.DownloadUtil;
import com.solrolin.framework.RequestDispatcher;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 描述: app 更新时下载服务 <br>
 */
public class UpdateAppService extends Service {

    /**
     * Reset only by the completion and failure callbacks; while it is true, later starts are
     * ignored.
     */
    private boolean downloading;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("UpdateAppService", "The onBind() is doing");
        // A null binder means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("UpdateAppService", "The service onCreate() is doing");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("UpdateAppService", "The onDestroy() is doing");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i("UpdateAppService", "The onStartCommand() is doing");
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so an
        // interrupted download is not resumed.
        if (downloading) return START_NOT_STICKY;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return START_NOT_STICKY;
        AppVersionInfo versionInfo = bundle.getParcelable("appVersionInfo");
        if (versionInfo == null) return START_NOT_STICKY;
        // Set only after the extras check out, so a malformed request does not block later ones.
        downloading = true;
        final Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("正在下载更新文件")
                .setContentText("")
                .setProgress(100, 0, false);
        // Notification id 1 is reused in onProgress so that each update replaces this
        // notification.
        startForeground(1, notificationBuilder.build());
        DownloadUtil downloadUtil = new DownloadUtil(this);
        // The location is appended to the fixed base and passed through toServerUrl; the expected
        // file size and APK name go along with it.
        downloadUtil.download(versionInfo.getRecommendVersionLocationFileSize(),
                RequestDispatcher.toServerUrl("http://www.update-server.example/vrbicycle" + versionInfo.getRecommendVersionLocation()),
                versionInfo.getAPKName(), new DownloadUtil.DownloadListener() {
                    @Override
                    public void onProgress(int totalSize, int t, int progress) {
                        // t is the remaining time in seconds. For example, 3725 shows 1 hour 2
                        // minutes (3725/3600=1, 125/60=2), 125 shows 2 minutes 5 seconds, and 60
                        // or less shows seconds only.
                        if (t > 60) {
                            if (t > 3600) {
                                if (t > 86400) {
                                    notificationBuilder.setContentText("大约还需" + t / 86400 + "天");
                                } else {
                                    notificationBuilder.setContentText("大约还需" + t / 3600 + "小时" + t % 3600 / 60 + "分");
                                }
                            } else {
                                notificationBuilder.setContentText("大约还需" + t / 60 + "分" + t % 60 + "秒");
                            }
                        } else {
                            notificationBuilder.setContentText("大约还需" + t + "秒");
                        }
                        notificationBuilder.setProgress(100, progress, false);
                        // Calling startForeground again with the same id refreshes the visible
                        // notification.
                        startForeground(1, notificationBuilder.build());
                    }

                    @Override
                    public void onDownloadComplete(String filePath) {
                        // A mismatched file is deleted and goes through the same failure path, so
                        // the service stops.
                        if (!matchesInstalledSignature(filePath)) {
                            Log.w("UpdateAppService", "The downloaded package does not match the installed app");
                            new File(filePath).delete();
                            onDownloadFailed();
                            return;
                        }
                        Intent intent;
                        // On 24 and later, file URIs passed in intents throw
                        // FileUriExposedException, so a FileProvider content URI with a read grant
                        // is used instead.
                        if (Build.VERSION.SDK_INT > 23) {   // 根据 Android 版本，实现安装模式的切换
                            //SDK版本大于等于24时，通过FileProvider生成uri
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri apkUri = FileProvider.getUriForFile(UpdateAppService.this, "com.quasanor.VRSportSimple.fileProvider",
                                    new File(filePath));
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                        }
                        startActivity(intent);
                        downloading = false;
                        stopForeground(true);
                        stopSelf();
                    }

                    @Override
                    public void onDownloadFailed() {
                        downloading = false;
                        stopForeground(true);
                        stopSelf();
                    }
                });
        return START_NOT_STICKY;
    }

    /**
     * Returns true only when the archive parses, has signatures, declares this app's package name,
     * and has exactly the same signature set as the installed package.
     */
    private boolean matchesInstalledSignature(String filePath) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) return false;
            // Comparing sets ignores order and duplicates but requires both sides to hold
            // identical signatures.
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
