/*
 * Shows a three-page swipe guide and fills the app directory on a background thread once storage
 * write permission is held. That thread writes a logo image, three sound files copied from raw
 * resources, a musicList.txt naming those sounds and a configure.txt naming list files. onCreate
 * builds the pages and either starts the thread at once or asks for the permission, and
 * onRequestPermissionsResult starts it after a grant. Tapping a skip area or the last page clears
 * the is6First preference and opens MainActivity, but only while the permission is held; otherwise
 * a dialog points the user to the app settings.
 */
package com.quasanor.VRSportSimple.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.ImagePagerAdapter;
import com.quasanor.VRSportSimple.util.BitmapUtil;
import com.quasanor.VRSportSimple.util.FileUtil;
import com.quasanor.VRSportSimple.util.PermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 引导界面Activity
 */
public class GuideActivity extends Activity implements View.OnClickListener {

    /**
     * Created anew on each showPermissionDialog call; the go-settings listener dismisses whichever
     * dialog this field holds at click time, which is the one built by the latest call.
     */
    private Dialog permissionDialog; //请求权限失败界面对话框

    //创建文件的线程
    private class FileSetupThread extends Thread{
        /**
         * Each file step checks exists() first, so running the thread again on a later grant or
         * launch only fills gaps. A failed pic/ directory only skips the logo. A failed music/
         * directory, musicList.txt or configure.txt creation ends the run early, which also leaves
         * the vrScene/ and article/ cleanup at the end undone.
         */
        @Override
        public void run() {
            // With no app directory there is nowhere to write, so the thread ends before creating
            // anything.
            if(FileUtil.getAppDirPath(GuideActivity.this) == null) return;

            File refDir = new File(FileUtil.getAppDirPath(GuideActivity.this) + "pic/");
            boolean success = true;
            if(!refDir.exists()){
                if(refDir.mkdirs())
                    Log.i("GuideActivity", "The path " + refDir.getAbsolutePath() +
                            "has success create");
                else {
                    Log.w("GuideActivity", "The path " + refDir.getAbsolutePath() +
                            " create fail!");
                    success = false;
                }
            }
            // success stays true when pic/ already existed or was just created.
            if(success){
                File iconFile = new File(refDir, "logo.png");
                if(!iconFile.exists())
                    BitmapUtil.saveResourceToFile(R.mipmap.ic_launcher, GuideActivity.this, iconFile);
            }

            refDir = new File(FileUtil.getAppDirPath(GuideActivity.this) +"music/");
            if(!refDir.exists()){
                if(refDir.mkdirs())
                    Log.i("GuideActivity", "The path " + refDir.getAbsolutePath() +
                            "has success create");
                else{
                    Log.w("GuideActivity", "The path " + refDir.getAbsolutePath() +
                            "create fail!");
                    return;
                }
            }
            // These three File objects are reused below to build musicList.txt, whether or not
            // their copy succeeded.
            File music1_File = new File(FileUtil.getAppDirPath(GuideActivity.this) +"music/", "aim.mp3");
            File music2_File = new File(FileUtil.getAppDirPath(GuideActivity.this) +"music/", "laded.mp3");
            File music3_File = new File(FileUtil.getAppDirPath(GuideActivity.this) +"music/", "stop.mp3");
            if (!music1_File.exists()){
                try (InputStream inputStream = getResources().openRawResource(R.raw.aim);
                     FileOutputStream fileOutputStream = new FileOutputStream(music1_File)) {
                    // The raw resource is copied in 300 KiB chunks (300*1024 = 307200 bytes); read
                    // returns -1 at end of stream, which ends the loop through the > 0 test.
                    byte[] buffer = new byte[300*1024];
                    int count;
                    while((count = inputStream.read(buffer)) > 0){
                        fileOutputStream.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial copy is removed so the exists() check on the next run retries it
                    // instead of keeping a truncated file.
                    music1_File.delete();
                }
            }
            // Same chunked copy and cleanup for the remaining two sounds.
            if(!music2_File.exists()){
                try (InputStream inputStream = getResources().openRawResource(R.raw.laded);
                     FileOutputStream fileOutputStream = new FileOutputStream(music2_File)) {
                    byte[] buffer = new byte[300*1024];
                    int count;
                    while((count = inputStream.read(buffer)) > 0){
                        fileOutputStream.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    music2_File.delete();
                }
            }
            if(!music3_File.exists()){
                try (InputStream inputStream = getResources().openRawResource(R.raw.stop);
                     FileOutputStream fileOutputStream = new FileOutputStream(music3_File)) {
                    byte[] buffer = new byte[300*1024];
                    int count;
                    while((count = inputStream.read(buffer)) > 0){
                        fileOutputStream.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    music3_File.delete();
                }
            }

            try {
                File refFile = new File(FileUtil.getAppDirPath(GuideActivity.this), "musicList.txt");
                if(!refFile.exists()){
                    if(refFile.createNewFile()){
                        Log.i("GuideActivity", "The file musicList.txt has success create");

                        String ls = "file://" + music1_File.getAbsoluteFile() +
                                System.getProperty("line.separator");
                        ls += "file://" + music2_File.getAbsoluteFile() +
                                System.getProperty("line.separator");
                        ls += "file://" + music3_File.getAbsoluteFile() +
                                System.getProperty("line.separator");

                        try (FileWriter writer = new FileWriter(refFile, false)) {
                            writer.write(ls);
                        } catch (IOException e) {
                            // Deleting the empty file before rethrowing lets the next run recreate
                            // and fill it; the outer catch then ends this run.
                            refFile.delete();
                            throw e;
                        }
                    }else{
                        Log.w("GuideActivity", "The file musicList.txt create fail!");
                        return;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            try {
                File refFile = new File(FileUtil.getAppDirPath(GuideActivity.this), "configure.txt");
                // Unlike musicList.txt, configure.txt is rewritten on every run; this check only
                // makes sure the file can be created.
                if (!refFile.exists()){
                    if (refFile.createNewFile()){
                        Log.i("GuideActivity", "The file configure.txt has success create");
                    }else{
                        Log.w("GuideActivity", "The file configure.txt create fail!");
                        return;
                    }
                }

                File file1 = new File(FileUtil.getAppDirPath(GuideActivity.this), "gameListOne.txt");
                File file2 = new File(FileUtil.getAppDirPath(GuideActivity.this), "musicList.txt");
                File file3 = new File(FileUtil.getAppDirPath(GuideActivity.this), "gameListTwo.txt");

                String ls = "file://" + file1.getAbsolutePath() +
                        System.getProperty("line.separator");
                ls += "file://" + file2.getAbsolutePath() +
                        System.getProperty("line.separator");
                ls += "file://" + file3.getAbsolutePath() +
                        System.getProperty("line.separator");
                ls += "file://" + file3.getAbsolutePath();

                // Opening with append set to false truncates the file, so each run replaces the
                // earlier content.
                try (FileWriter writer = new FileWriter(refFile, false)) {
                    writer.write(ls);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // When vrScene/unity3D/ is absent, the whole vrScene/ directory is removed through
            // FileUtil.deleteFile; when it exists, vrScene/ is left as is.
            refDir = new File(FileUtil.getAppDirPath(GuideActivity.this), "vrScene/unity3D/");
            if(!refDir.exists()){
                refDir = new File(FileUtil.getAppDirPath(GuideActivity.this), "vrScene/");
                FileUtil.deleteFile(refDir);
            }

            // Every entry inside article/ is removed while the directory itself stays; listFiles
            // returns null when the directory is missing or unreadable, and then nothing is done.
            refDir = new File(FileUtil.getAppDirPath(GuideActivity.this), "article/");
            File[] fs = refDir.listFiles();
            if(fs != null){
                for (File f : fs)
                    FileUtil.deleteFile(f);
            }

        }
    }

    /**
     * 显示获取权限异常提示框
     */
    private void showPermissionDialog(int permissionType){
        // permissionType 1, 2 and 3 select the location, camera or read-write texts; any other
        // value keeps the layout's own title and prompt. Only 3 is passed in this file.
        View view = getLayoutInflater().inflate(R.layout.dialog_permission,
                new LinearLayout(this));
        final TextView tvPrompt = (TextView)view.findViewById(R.id.tv_prompt);
        TextView tvTitle = (TextView)view.findViewById(R.id.tv_title);
        TextView tvGoSetting = (TextView)view.findViewById(R.id.tv_gosetting);

        if(permissionType == 1){
            tvTitle.setText(R.string.open_phone_location_permission);
            tvPrompt.setText(R.string.location_permission);
        }else if(permissionType == 2){
            tvTitle.setText(R.string.camera);
            tvPrompt.setText(R.string.camera_permission);
        }else if(permissionType == 3){
            tvTitle.setText(R.string.readandwrite);
            tvPrompt.setText(R.string.readandwrite_permission);
        }

        tvGoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                PermissionUtil.openAppSettings(GuideActivity.this);
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        GuideActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        permissionDialog = new Dialog(GuideActivity.this, R.style.DialogStyle);
        permissionDialog.setContentView(view);
        if(permissionDialog.getWindow() != null){
            permissionDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams lp = permissionDialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        // Dialog width is 80% of the screen width by integer math, e.g. a 1080 px wide screen
        // gives 1080*8/10 = 864 px; the height follows the content.
        lp.width = dm.widthPixels * 8 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The changed attributes are handed to the dialog before show so the centred, 80% width
        // layout is in place when it appears.
        permissionDialog.onWindowAttributesChanged(lp);
        permissionDialog.show();
    }

    /**
     * Shared by both skip areas and the whole third page.
     */
    @Override
    public void onClick(View v) {
        // Permission is checked again at tap time, since the launch request may have been denied;
        // without it the user stays on the guide and sees the read-write dialog (type 3).
        if(PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            SharedPreferences sp = getSharedPreferences(getPackageName(),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // is6First is stored as false in the preferences file named after the package, applied
            // asynchronously.
            editor.putBoolean("is6First", false);
            editor.apply();

            startActivity(new Intent(GuideActivity.this, MainActivity.class));
            // finish removes the guide, so back from MainActivity does not return here.
            finish();
        }else{
            showPermissionDialog(3);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //4.4以上设置透明状态栏和导航栏
        if(Build.VERSION.SDK_INT > 18) {
            // SDK above 18 means API 19 or later, where translucent status and navigation bar
            // flags exist.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setContentView(R.layout.activity_guide);

        //添加引导页面
        View view1 = getLayoutInflater().inflate(R.layout.layout_guide_one,
                new LinearLayout(this));
        View view2 = getLayoutInflater().inflate(R.layout.layout_guide_two,
                new LinearLayout(this));
        View view3 = getLayoutInflater().inflate(R.layout.layout_guide_three,
                new LinearLayout(this));
        // The guide layouts share the same ids, so each lookup goes through its own inflated page
        // view rather than the activity.
        RelativeLayout rlSkipOne = (RelativeLayout) view1.findViewById(R.id.ly_skip);
        RelativeLayout rlSkipTwo = (RelativeLayout)view2.findViewById(R.id.ly_skip);
        LinearLayout llStaut = (LinearLayout) view3.findViewById(R.id.ly_start);

        rlSkipOne.setOnClickListener(this);
        rlSkipTwo.setOnClickListener(this);
        // On the last page the whole page view takes the tap.
        view3.setOnClickListener(this);

        List<View> viewList = new ArrayList<>(3);
        viewList.add(view1);
        viewList.add(view2);
        viewList.add(view3);

        ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(new ImagePagerAdapter(viewList));

        // Storage write permission gates the file setup: if held, the thread starts now; otherwise
        // request code 100 is sent and onRequestPermissionsResult starts the thread after a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //没有权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, only this log is written; no request is made and the
                // setup thread does not start on this launch.
                Log.i("GuideActivity", "This need some explain");
            } else {
                //申请权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
        } else {
            //存在权限
            new FileSetupThread().start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // grantResults is empty when the request is cancelled, hence the length check; a
                // denial leaves the files unset until a later launch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new FileSetupThread().start();
                }
            }
        }
    }
}
