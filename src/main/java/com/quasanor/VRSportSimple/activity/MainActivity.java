/*
 * Hosts the app's fragments and opens HomeFragment when the saved isLogin flag is true,
 * LoginFragment otherwise; it also starts the band service. With both location permissions granted
 * it stores the latest location fields in the package-named preferences. A connectivity receiver
 * starts a background sync that sends each stored sport record as request 8, and onSuccess deletes
 * a record from SQLite once its response reports success. The syncRunning flag keeps at most one
 * sync thread running. On the login or home screen, exiting needs two back presses within one
 * second.
 */
package com.quasanor.VRSportSimple.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.bean.SportRecord2;
import com.quasanor.VRSportSimple.fragment.HomeFragment;
import com.quasanor.VRSportSimple.fragment.LoginFragment;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.service.BandConnectService;
import com.quasanor.VRSportSimple.service.SensorConnectService;
import com.quasanor.VRSportSimple.util.LocationUtil;
import com.quasanor.VRSportSimple.util.SQLiteManager;
import com.quasanor.VRSportSimple.util.SensorServiceManager;
import com.solrolin.framework.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BaseActivity{

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private MainActivity.NetworkChangeReceiver networkReceiver;
    /**
     * Time of the last back press that armed the exit; firstBackPress forces the next press to
     * only arm it.
     */
    private long lastBackTime;
    private boolean firstBackPress = true;
    private SharedPreferences prefs;
    private SensorServiceManager sensorBinder;
    /**
     * Set by the receiver through compareAndSet and cleared in the sync thread's finally block, so
     * a sync that fails or finds no records still allows the next one.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean(false);

    /**
     * A connectivity broadcast that reports an available network starts a sync thread unless one
     * is already running.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) return;

            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                ConnectivityManager connMgr = (ConnectivityManager)MainActivity.this.
                        getSystemService(CONNECTIVITY_SERVICE);
                if(connMgr == null) return;

                NetworkInfo info = connMgr.getActiveNetworkInfo();

                if(info != null && info.isAvailable()){
                    Log.d("MainActivity", "连接上网络：" + info.getTypeName());

                    if(syncRunning.compareAndSet(false, true))
                        new DataSyncThread().start();
                }else
                    Log.w("MainActivity", "网络断开！");
            }
        }
    }

    private class DataSyncThread extends Thread{

        @Override
        public void run() {
            // Records are read in one database session that closes before any request is sent.
            // Each record becomes seven parameters: date, start time, end time, the constant "1",
            // location, latitude, longitude.
            try {
                SQLiteManager manager = new SQLiteManager(MainActivity.this);
                manager.open();
                List<SportRecord2> list = manager.queryRecords();
                manager.close();
                if(list == null)return;

                for (SportRecord2 record : list){
                    List<Object> param = new ArrayList<>(7);
                    param.add(record.getDate());
                    param.add(record.getStartTime());
                    param.add(record.getEndTime());
                    param.add("1");
                    param.add(record.getLocation());
                    // Coordinates come from the location callback in onCreate; before any fix they
                    // are empty strings.
                    param.add(prefs.getString("latitude", ""));
                    param.add(prefs.getString("longitude", ""));
                    // Results come back through onSuccess with what equal to 8, where a successful
                    // response deletes its record; records not deleted are sent again on the next
                    // sync.
                    requestRefresh(8, param);
                }
            } finally {
                syncRunning.set(false);
            }
        }
    }

    @Override
    public int getContainerId() {
        return R.id.content_frame;
    }

    @Override
    public void onSuccess(Message dataResult) {
        switch (dataResult.what) {
            case 8: {
                ApiResponse response = (ApiResponse)dataResult.obj;
                // A failed response keeps the row. On success the row whose timeStamp is param is
                // deleted.
                if(!response.isSuccess()) return;

                // A fresh manager is opened for each response and closed right after, as in the
                // sync thread.
                SQLiteManager manager = new SQLiteManager(MainActivity.this);
                manager.open();
                manager.deleteRecord(response.getParam());
                manager.close();

                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        sensorBinder = SensorServiceManager.getInstance();
        //收集位置信息
        int accessCoarselocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int accessFinelocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // Both coarse and fine location must already be granted; no request is made here, so
        // without them the stored coordinates keep earlier values or stay absent.
        if (accessCoarselocation == PackageManager.PERMISSION_GRANTED
                && accessFinelocation == PackageManager.PERMISSION_GRANTED) {
            LocationUtil util = new LocationUtil(MainActivity.this);
            util.startLocation(new LocationUtil.LocationCallback() {
                @Override
                public void onLocationReceived(LocationUtil.LocationResult location) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("longitude", location.getLongitude());
                    editor.putString("latitude", location.getLatitude());
                    editor.putString("province", location.getProvince());
                    editor.putString("city", location.getCity());
                    editor.putString("district", location.getDistrict());
                    editor.putString("address", location.getAddress());
                    editor.apply();
                }

                @Override
                public void onLocationFailed() {
                    Log.w("MainActivity", "Location util get location fail!");
                }
            });
        }

        if(prefs.getBoolean("isLogin", false)){
            openFragment(HomeFragment.class);
        }else {
            openFragment(LoginFragment.class);
        }

        // The band service connects to the band saved in BTBandName/BTBandAddress, if any.
        startService(new Intent(this, BandConnectService.class));

        //注册网络广播接收器
        networkReceiver = new MainActivity.NetworkChangeReceiver();
        IntentFilter i = new IntentFilter();
        i.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key that the base class handles is not processed further here.
        if (super.onKeyDown(keyCode, event))
            return true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getCurrentFragment() instanceof LoginFragment ||
                    getCurrentFragment() instanceof HomeFragment) {
                //当前处于登录界面或主页界面
                if (firstBackPress || System.currentTimeMillis() - lastBackTime >= 1000){ //1秒内按返回键实现退出App
                    // A press arms the exit when it is the first or comes a second or more after
                    // the last arming press; e.g. presses at 0 ms and 800 ms exit, while presses
                    // at 0 ms and 1500 ms only arm again.
                    lastBackTime = System.currentTimeMillis();
                    firstBackPress = false;
                    return true;
                }
                // A further press while the app closes counts as a first press again.
                firstBackPress = true;

                // While the sensor service runs, it is unbound and stopped and the shared binder
                // is cleared, and finish is delayed by 500 ms on the message handler; otherwise
                // the activity finishes at once.
                if(SensorConnectService.serviceRunning){
                    unbindService(sensorBinder.getServiceConnection());
                    stopService(new Intent(this, SensorConnectService.class));
                    sensorBinder.setBinder(null);

                    getMessageHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.finish();
                        }
                    }, 500);
                }else
                    finish();
            } else
                goBack();
        }

        // Back outside the exit branch is consumed here; every other key is left to the system.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("MainActivity", "The onPause() is doing");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("MainActivity", "The onStart() is doing");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("MainActivity", "The onStop() is doing");
    }
}
