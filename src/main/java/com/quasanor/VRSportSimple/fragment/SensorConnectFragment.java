/*
 * Lets the user find Bluetooth sensors, connect one through a bound messenger service, check that
 * it belongs to the signed-in user, and then pull the sensor's per-day activity data and upload
 * it. A scan fills devices, deviceMap and deviceIndexMap together. The scan listeners or a tap on
 * a row call connectDevice, which may first send the device to the server as request 9 and then
 * sends -3/-4 to the service. The service's connection state arrives as a local broadcast to
 * ConnectionReceiver, which saves the device and starts a message exchange answered in
 * MessageHandler: binding check (20, 21), dated-data list (11), then per-day queries (7/9, 6/8).
 * Valid day summaries become ProductInfo entries in sportRecords and are uploaded as request 306;
 * the busy state (connecting, progressBar, progressDialog) ends when sportRecords empties or a
 * step fails.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.DeviceAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.bean.BTDeviceType;
import com.quasanor.VRSportSimple.bean.CalendarDay;
import com.quasanor.VRSportSimple.bean.DailySummary;
import com.quasanor.VRSportSimple.bean.DeviceStatus;
import com.quasanor.VRSportSimple.bean.ProductInfo;
import com.quasanor.VRSportSimple.bean.SleepRecord;
import com.quasanor.VRSportSimple.bean.SportRecord2;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.service.SensorConnectService;
import com.quasanor.VRSportSimple.util.BackgroundRunner;
import com.quasanor.VRSportSimple.util.BluetoothScanner;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.quasanor.VRSportSimple.util.SQLiteManager;
import com.quasanor.VRSportSimple.util.SensorServiceManager;
import com.google.gson.Gson;
import com.solrolin.framework.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 传感器连接设备的 Fragment
 */

public class SensorConnectFragment extends BaseFragment implements View.OnClickListener {

    // 蓝牙传感器状态广播接收器
    private ConnectionReceiver statusReceiver;

    /**
     * The scan animation group is visible only until the first device is found, or not at all when
     * the service is already connected (see updateTitle).
     */
    private Group scanGroup;
    private ImageView scanTag;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * The adapter is built on the devices list itself, so every change to devices must be followed
     * by a notify call for the rows to update.
     */
    private DeviceAdapter deviceAdapter;

    private SharedPreferences prefs;
    private BaseApplication app;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Wraps a MessageHandler; ConnectionReceiver hands it to the service as replyTo of message -1,
     * so the service's answers reach MessageHandler.
     */
    private Messenger replyMessenger;
    private SensorServiceManager serviceManager;

    private BluetoothScanner bluetoothScanner;     // 蓝牙扫描助手
    /**
     * Set only by ConnectionReceiver on a connected broadcast and set back to null on a final
     * disconnect; startScan, the sync-date lookup and the uploaded records read it.
     */
    private String deviceName;      // 当前连接的蓝牙设备名
    private String deviceAddress;   // 当前连接的蓝牙设备 MAC 地址
    private boolean scanning;       // 是否正处于蓝牙扫描过程
    private boolean connecting;     // 是否正处于蓝牙连接的过程中
    private boolean connected;      // 蓝牙是否已连接上
    /**
     * retrying is set when a connect attempt first sends -3 to a service that is already
     * connected; ConnectionReceiver then ignores the first disconnect broadcast and only resets on
     * the second.
     */
    private boolean retrying;       // 是否正在重复连接蓝牙
    private int retryCount;         // 重复连接蓝牙的次数
    private int batteryLevel = -1;  // 当前连接成功的蓝牙的电量，-1表示没有获取到电量

    /**
     * Holds whichever dialog was shown last, the progress dialog or the confirm dialog, so
     * dismiss() closes only that one.
     */
    private Dialog progressDialog;
    // Day records ride in ProductInfo's fields: productType key, serialNumber userId, manufacturer
    // date, firmware/hardwareVersion steps/distance, batteryLevel calories, maxHeartRate duration,
    // macAddress/deviceName device, modelName step detail, description json.
    private List<ProductInfo> sportRecords = new ArrayList<>();     // 当次连接时，各天的运动数据
    /**
     * These three collections change together: startScan clears all three, and a new device is
     * appended to devices and then indexed in both maps by its MAC address.
     */
    private List<DeviceStatus> devices = new ArrayList<>();         // 扫描到的蓝牙设备列表
    private Map<String, DeviceStatus> deviceMap = new HashMap<>();  // 以 MAC 地址为键的蓝牙设备
    /**
     * The stored positions stay valid only because devices is only appended to between clears;
     * removing or reordering entries would make notifyItemChanged target the wrong row.
     */
    private Map<String, Integer> deviceIndexMap = new HashMap<>();  // 蓝牙设备在列表中的位置

    @Override
    public String getTitle() {
        return getString(R.string.bt_connect_case);
    }

    @Override
    protected int getBackgroundColor() {
        return 0xFFF5F5F5;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sensor_connect;
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);
        findViewById2(R.id.img_refresh).setOnClickListener(this);

        scanGroup = (Group) findViewById2(R.id.group_scan);
        scanTag = (ImageView) findViewById2(R.id.img_scan_tag);
        progressBar = (ProgressBar) findViewById2(R.id.progress_bar);

        // The adapter shares the devices list, so the scan listeners below only need to call
        // notifyDataSetChanged after they append.
        deviceAdapter = new DeviceAdapter(activity, devices);
        deviceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                // A tap is refused while a scan or a connect is running; only one of the two flows
                // may run at a time.
                if (scanning) {
                    showToast(getString(R.string.searching_bluetooth1));
                    return;
                }
                if (connecting) {
                    showToast(getString(R.string.conneting_bluetooth));
                    return;
                }
                //修改连接后的ui
                connecting = true;
                // connecting is set before either branch, so a second tap is refused until a later
                // step clears it; on the connected-row branch the disconnect broadcast in
                // ConnectionReceiver clears it.
                progressBar.setVisibility(View.VISIBLE);

                // Tapping the row that is already connected sends message -3 to the service
                // instead of starting a new connection.
                if (devices.get(postion).isConnected()) { // 点击已连接上的蓝牙
                    if (serviceManager.isConnected()) {
                        Message msg = Message.obtain();
                        msg.what = -3;
                        try {
                            serviceManager.getMessenger().send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else { // 尝试去连接点击的蓝牙
                    // Any other row starts the full connect flow with that row's name and address.
                    connectDevice(devices.get(postion).getName(), devices.get(postion).getAddress());
                }
            }
        });
        recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(deviceAdapter);

        // Keys read from these prefs: BTDeviceName and BTDeviceAddress (written by
        // ConnectionReceiver), userId, latitude and longitude.
        prefs = getSharedPrefs();
        app = (BaseApplication) getApplicationInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // The service manager is a shared instance, so its connection state and messenger outlive
        // this fragment.
        replyMessenger = new Messenger(new MessageHandler(this));
        serviceManager = SensorServiceManager.getInstance();
        bluetoothScanner = new BluetoothScanner(); // 初始化蓝牙扫描助手
        // 设置蓝牙扫描的结果监听器
        bluetoothScanner.setScanStateListener(new BluetoothScanner.ScanStateListener() {
            @Override
            public void onScanResult(boolean scannedTarget) {
                // scanning must be cleared before connectDevice runs, or startScan and item taps
                // would stay blocked.
                scanning = false;
                if (scannedTarget) {
                    // The target is the device saved by the last successful connection, so its
                    // stored name and address are used rather than the scan result.
                    String name = prefs.getString("BTDeviceName", "");
                    String address = prefs.getString("BTDeviceAddress", "");
                    connectDevice(name, address);
                } else {
                    // The not-found dialog appears only when no device at all was listed;
                    // otherwise the user can pick a row.
                    progressBar.setVisibility(View.INVISIBLE);
                    if (devices.size() == 0) {
                        showConfirmDialog(true);
                    }
                }
            }
        });
        // 设置扫描到蓝牙设备时的监听器
        bluetoothScanner.setDeviceFoundListener(new BluetoothScanner.DeviceFoundListener() {
            @Override
            public void onDeviceFound(BTDeviceType type, BluetoothDevice btDevice) {
                // 蓝牙扫描过程中，如果还在显示动画，则结束动画
                if (scanTag.isShown()) {
                    // Once the group is GONE, isShown returns false, so the animation is stopped
                    // on the first device found and not again.
                    scanGroup.setVisibility(View.GONE);
                    scanTag.clearAnimation();
                }

                String scanAddress = btDevice.getAddress();
                // Duplicate results for one address are dropped: if address A is reported twice,
                // only the first report adds a row.
                if (!deviceMap.containsKey(scanAddress)) {
                    DeviceStatus deviceStatus = new DeviceStatus();
                    deviceStatus.setName(btDevice.getName());
                    deviceStatus.setAddress(btDevice.getAddress());

                    devices.add(deviceStatus);
                    deviceMap.put(scanAddress, deviceStatus);
                    // The new entry is the last element, so its index is size minus one; with
                    // three devices already listed, the fourth gets index 3.
                    deviceIndexMap.put(scanAddress, devices.size() - 1);

                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
        // 设置蓝牙扫描过程结束后的監聽器
        bluetoothScanner.setScanFinishedListener(new BluetoothScanner.ScanFinishedListener() {
            @Override
            public void onScanFinished(BTDeviceType type) {
                // Reached at the end of a by-type scan; an empty list shows the scan-failed dialog
                // instead of connecting.
                scanning = false;
                if (devices.size() == 0) {
                    progressBar.setVisibility(View.INVISIBLE);
                    showConfirmDialog(true);
                } else {
                    // 自动连接扫描到的第一个蓝牙设备
                    if (!serviceManager.isConnected() && devices.size() > 0) {
                        // When the service has no connection yet, the first listed device is
                        // connected automatically; otherwise the list is just left for the user.
                        connectDevice(devices.get(0).getName(), devices.get(0).getAddress());
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // 注册蓝牙传感器连接状态广播接收器
        statusReceiver = new ConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quasanor.VRSportSimple.action.SensorConnect");
        // Registered for the lifetime of the view set-up; onDestroy unregisters the same receiver.
        localBroadcastManager.registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        // The scan animation is shown only when no sensor is connected; a connected sensor is
        // instead seeded as the first row by startScan.
        if (serviceManager.isConnected()) {   // 传感器已连接，则隐藏扫描动画
            scanGroup.setVisibility(View.GONE);
            scanTag.clearAnimation();
        } else {
            scanGroup.setVisibility(View.VISIBLE);
            // The cast requires the scan tag's drawable to be an AnimationDrawable; any other
            // drawable type fails here.
            AnimationDrawable drawable = (AnimationDrawable) scanTag.getDrawable();
            drawable.start();
        }
        // 开始扫描周围的蓝牙设备
        activity.runOnUiThread(new Runnable() { // the scan shows its progress in the views
            @Override
            public void run() {
                startScan();
            }
        });
    }

    @Override
    public void onFailure(Message message) {
        switch (message.what) {
            // A failed server check still goes on to connect, the same way connectDevice does
            // offline, so the check never blocks connecting on its own.
            case 9:
                // Without a messenger the service is bound first and the method returns without
                // sending anything; connecting and the dialog stay as they are.
                if (serviceManager.getMessenger() == null) {
                    Intent serviceIntent = new Intent(activity, SensorConnectService.class);
                    activity.bindService(serviceIntent, serviceManager.getServiceConnection(), Context.BIND_AUTO_CREATE);
                } else {
                    // When the service already holds a connection, -3 goes first with retrying
                    // set, so ConnectionReceiver tolerates the disconnect broadcast it may cause;
                    // then -4 is sent.
                    if (SensorConnectService.connected) {
                        retryCount = 0;
                        retrying = true;
                        Message msg = Message.obtain();
                        msg.what = -3;
                        try {
                            serviceManager.getMessenger().send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    Message msg = Message.obtain();
                    msg.what = -4;
                    try {
                        serviceManager.getMessenger().send(msg);
                    } catch (RemoteException e) {
                        // If -4 cannot be delivered, no broadcast will follow, so the busy state
                        // is ended here.
                        progressDialog.dismiss();
                        connecting = false;
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            // The record is dropped without saving a sync date, so the same day is queried and
            // uploaded again on the next connection.
            case 306:
                ApiResponse apiResponse = (ApiResponse) message.obj;
                // Entries are matched by comparing each key with the response timestamp; scanning
                // from the end lets removal by index stay valid.
                for (int index = sportRecords.size() - 1; index >= 0; index--) {
                    if (sportRecords.get(index).getProductType() == apiResponse.getTimestamp()) {  // 找到本次请求对应的数据
                        // 删除找到的数据
                        sportRecords.remove(index);
                        break;
                    }
                }

                // Once the last pending upload has answered, success or failure, the busy state
                // ends and the day fragment is told to reload.
                if (sportRecords.size() == 0) {
                    progressDialog.dismiss();
                    connecting = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    // 通知SportRecord的Fragment界面同步最新的数据
                    SportRecordDayFragment.needRefresh = true;
                }
                break;
        }
    }

    @Override
    public void onSuccess(Message message) {
        switch (message.what) {
            // The local connection log row is deleted only after the server accepts it, so rows
            // from offline connections remain for a later upload.
            case 8:
                ApiResponse detailResponse = (ApiResponse) message.obj;
                if (detailResponse.isSuccess()) {    // 保存返回的数据到本地中
                    SQLiteManager sqLiteManager = new SQLiteManager(activity);
                    sqLiteManager.open();
                    sqLiteManager.deleteRecord(detailResponse.getParam());
                    sqLiteManager.close();
                }
                break;
            case 9:
                // The response message is the server's verdict on the device; the string false
                // means the device was rejected.
                String userId = (String) ((ApiResponse) message.obj).getMessage();

                // A rejected device shows a toast and then falls through to the shared clean-up
                // after this block, ending the flow.
                if (userId.equals("false")) {
                    showToast(getString(R.string.bluetooth_wrongful));
                } else {
                    if (serviceManager.getMessenger() == null) {
                        Intent serviceIntent = new Intent(activity, SensorConnectService.class);
                        activity.bindService(serviceIntent, serviceManager.getServiceConnection(), Context.BIND_AUTO_CREATE);
                        // The flow pauses here until the service binds; the progress dialog and
                        // connecting stay set.
                        break;
                    }
                    if (SensorConnectService.connected) {
                        retryCount = 0;
                        retrying = true;
                        Message msg = Message.obtain();
                        msg.what = -3;
                        try {
                            serviceManager.getMessenger().send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    Message msg = Message.obtain();
                    msg.what = -4;
                    try {
                        serviceManager.getMessenger().send(msg);
                        // A delivered -4 leaves the flow running; ConnectionReceiver takes over
                        // when the connection broadcast arrives.
                        break;
                    } catch (RemoteException e) {
                    }
                }
                // Reached when the device was rejected or -4 could not be sent.
                progressDialog.dismiss();
                connecting = false;
                progressBar.setVisibility(View.INVISIBLE);
                break;
            // Success differs from failure only in that the day's key is saved as synced for this
            // device.
            case 306: // 删除已上传到网络的数据
                ApiResponse apiResponse = (ApiResponse) message.obj;
                for (int index = sportRecords.size() - 1; index >= 0; index--) {
                    final ProductInfo productInfo = sportRecords.get(index);
                    if (productInfo.getProductType() == apiResponse.getTimestamp()) {  // 找到本次请求保存在网络上的数据
                        // 删除找到的数据
                        sportRecords.remove(index);
                        // 删除本地已上传到网络的数据
                        new Thread() {
                            @Override
                            public void run() {
                                // The sync date is written off the main thread; deviceName is read
                                // when the thread runs, so a disconnect in between would store a
                                // null name.
                                SQLiteManager sqLiteManager = new SQLiteManager(activity);
                                sqLiteManager.open();
                                sqLiteManager.insertSyncDate(productInfo.getProductType(), deviceName);
                                sqLiteManager.close();
                            }
                        }.start();
                        break;
                    }
                }

                // The same clean-up as on failure, run when the last pending upload has answered.
                if (sportRecords.size() == 0) {
                    progressDialog.dismiss();
                    connecting = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    // 通知SportRecord的Fragment界面同步最新的数据
                    SportRecordDayFragment.needRefresh = true;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // startScan ignores the refresh while a scan or a connect is running.
        if (id == R.id.img_refresh) {    // 刷新按钮
            // 开始扫描周围的蓝牙设备
            activity.runOnUiThread(new Runnable() { // the scan shows its progress in the views
                @Override
                public void run() {
                    startScan();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of initViews.
        localBroadcastManager.unregisterReceiver(statusReceiver);
    }

    /**
     * 开始扫描蓝牙
     */
    private void startScan() {
        // A scan cannot start during another scan or while connecting; calls in those states
        // return without any effect.
        if (!scanning && !connecting) {
            scanning = true;

            // All three collections are cleared together so that the stored indexes match the new
            // list positions.
            deviceMap.clear();
            devices.clear();
            deviceIndexMap.clear();

            progressBar.setVisibility(View.VISIBLE);
            deviceAdapter.notifyDataSetChanged();

            // A sensor that is already connected is listed first with its last known battery
            // level; the code then falls through to a by-type scan for other sensors.
            if (serviceManager.isConnected()) { // 传感器已连接
                connected = true;

                final DeviceStatus deviceStatus = new DeviceStatus();
                deviceStatus.setName(deviceName);
                deviceStatus.setAddress(deviceAddress);
                deviceStatus.setBattery(batteryLevel);
                deviceStatus.setConnected(true);

                devices.add(deviceStatus);
                deviceMap.put(deviceAddress, deviceStatus);
                deviceIndexMap.put(deviceAddress, devices.size() - 1);
                deviceAdapter.notifyDataSetChanged();
            } else {
                // With a saved address, only that device is looked for and onScanResult connects
                // it; the return skips the by-type scan.
                String prevAddress = prefs.getString("BTDeviceAddress", "");
                if (!prevAddress.equals("")) { // 存在最近连接成功之后记录下来的传感器地址则直接尝试连接
                    // 开始扫描周围的蓝牙设备(扫描后尝试连接上次的蓝牙设备)
                    bluetoothScanner.scanByAddress(5000, prevAddress);
                    return;
                }
            }
            // 开始扫描周围的蓝牙设备
            bluetoothScanner.scanByType(5000, BTDeviceType.sensor);
        }
    }

    /**
     * Starts a connection to one device. The name and address are stored on the application, a
     * progress dialog is shown, and the server is asked to check the device when a network exists;
     * the answer arrives in onSuccess or onFailure case 9. Offline, the service is bound or sent
     * -3/-4 directly, as in those cases.
     */
    private void connectDevice(String name, String address) {
        connecting = true;
        // The device name is stored through setToken and the address through setNickname.
        app.setToken(name);
        app.setNickname(address);
        //提示文字
        showProgressDialog(getString(R.string.connecting_bluetooth_device));
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // 联网时先上传设备信息校验，校验结果返回后再连接
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(name);
            paramList.add(address);
            // The parameter order is name then address; the reply is handled under code 9.
            requestRefresh(9, paramList);
        }
        else {
            // The offline path repeats the service steps of onFailure case 9, without waiting for
            // a server answer.
            if (serviceManager.getMessenger() == null) {
                Intent serviceIntent = new Intent(activity, SensorConnectService.class);
                activity.bindService(serviceIntent, serviceManager.getServiceConnection(), Context.BIND_AUTO_CREATE);
            } else {
                if (SensorConnectService.connected) {
                    retryCount = 0;
                    retrying = true;
                    Message msg = Message.obtain();
                    msg.what = -3;
                    try {
                        serviceManager.getMessenger().send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                Message msg = Message.obtain();
                msg.what = -4;
                try {
                    serviceManager.getMessenger().send(msg);
                } catch (RemoteException e) {
                    progressDialog.dismiss();
                    connecting = false;
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }

    }
    // 提示文字
    private void showProgressDialog(String remain) {
        // The view is inflated with a throwaway LinearLayout as parent so its layout params are
        // read, but it is not attached there.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(activity));
        TextView tvRemain = dialogView.findViewById(R.id.tv_content);
        tvRemain.setText(remain);

        progressDialog = new Dialog(activity, R.style.DialogStyle);
        progressDialog.setContentView(dialogView);
        // The window can be null, in which case the dialog keeps its default size and position.
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams attributes = progressDialog.getWindow().getAttributes();
            attributes.gravity = Gravity.CENTER;
            attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            progressDialog.onWindowAttributesChanged(attributes);
        }

        // The progress dialog can still be closed with the back key; only touches outside are
        // ignored.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Shows one of two dialogs. With isScanFailed true it reports that no sensor was found and
     * offers another scan or leaving; with false it reports that the sensor is bound to another
     * user and offers to rebind it or to disconnect. The dialog replaces progressDialog, so the
     * shared clean-up code closes it.
     */
    private void showConfirmDialog(final boolean isScanFailed) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_notify_with_title, new LinearLayout(activity));
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        TextView tvContent = dialogView.findViewById(R.id.tv_text);
        TextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);

        if (isScanFailed) {
            tvTitle.setText(getString(R.string.has_not_catch_sensor));
            tvContent.setText(getString(R.string.has_not_catch_sensor_notify));
            tvConfirm.setText(getString(R.string.continue_scan));
        } else {
            tvTitle.setText(getString(R.string.device_has_bind));
            tvContent.setText(getString(R.string.device_has_bind_notify));
            tvConfirm.setText(getString(R.string.continue_bind));
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // progressDialog refers to this confirm dialog at this point, so each button
                // closes the dialog first.
                progressDialog.dismiss();
                int id = v.getId();
                if (id == R.id.tv_cancel) { // 取消按钮
                    if (isScanFailed) {
                        // Cancelling after a failed scan leaves this screen.
                        activity.goBack();
                    } else {
                        connecting = false;
                        progressBar.setVisibility(View.INVISIBLE);

                        // Requires deviceAddress to be listed in deviceMap and deviceIndexMap; the
                        // row is marked disconnected before -3 is sent.
                        deviceMap.get(deviceAddress).setConnected(false);
                        deviceAdapter.notifyItemChanged(deviceIndexMap.get(deviceAddress));

                        try {
                            Message msg = Message.obtain();
                            msg.what = -3;
                            serviceManager.getMessenger().send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (id == R.id.tv_confirm) { // 确定按钮
                    if (isScanFailed) {
                        // scanning is set here because this path calls the scanner directly
                        // instead of going through startScan.
                        scanning = true;
                        String prevAddress = prefs.getString("BTDeviceAddress", "");
                        if (prevAddress.equals("")) { // 不存在最近连接成功之后记录下来的传感器地址则扫描
                            // 开始扫描周围的蓝牙设备
                            bluetoothScanner.scanByType(5000, BTDeviceType.sensor);
                        } else {
                            // 开始扫描周围的蓝牙设备(扫描后尝试连接上次的蓝牙设备)
                            bluetoothScanner.scanByAddress(5000, prevAddress);
                        }
                    } else { // 上传用户ID绑定信息到硬件设备上
                        // Sends 10 and then 21 with the local userId; the answer to 21 is handled
                        // by MessageHandler case 21, which goes on to request 11.
                        showProgressDialog(getString(R.string.connecting_bluetooth_device));
                        try {
                            Message msg0 = Message.obtain();
                            msg0.what = 10;
                            serviceManager.getMessenger().send(msg0);

                            Message msg1 = Message.obtain();
                            msg1.what = 21;
                            Bundle msg1Data = new Bundle();
                            msg1Data.putSerializable("userId", prefs.getString("userId", ""));
                            msg1.setData(msg1Data);
                            serviceManager.getMessenger().send(msg1);
                        } catch (RemoteException e) {
                            progressDialog.dismiss();
                            connecting = false;
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        };
        tvConfirm.setOnClickListener(onClickListener);
        tvCancel.setOnClickListener(onClickListener);

        // Assigning to the shared field lets the button listener and later clean-up dismiss this
        // dialog.
        progressDialog = new Dialog(activity, R.style.DialogStyle);
        progressDialog.setContentView(dialogView);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams attributes = progressDialog.getWindow().getAttributes();
            attributes.gravity = Gravity.CENTER;
            // The dialog takes 80 percent of the screen width; on a 1080 pixel wide screen that is
            // 864 pixels.
            attributes.width = screenWidth * 8 / 10;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            progressDialog.onWindowAttributesChanged(attributes);
        }

        // The scan-failed dialog can be dismissed; the binding dialog cannot, so the user must
        // pick rebind or disconnect.
        progressDialog.setCanceledOnTouchOutside(isScanFailed);
        progressDialog.setCancelable(isScanFailed);
        progressDialog.show();
    }

    /**
     * Handles the service's replies on the thread whose looper created it. It is a static nested
     * class that holds the fragment only weakly, so replies that arrive after the fragment is
     * collected are dropped. stepsSummary and detailSummary carry the 5-minute step detail from
     * one reply to the summary reply that follows it.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<SensorConnectFragment> fragmentRef;
        /**
         * Filled by reply 6 and read by reply 8; detailSummary is filled by each reply 7 and read
         * by the next reply 9.
         */
        private String stepsSummary;    // 当天每5分钟的步数明细
        private String detailSummary;   // 历史某天每5分钟的步数明细

        private MessageHandler(SensorConnectFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected fragment means nobody is left to update, so the message is ignored.
            SensorConnectFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                // Starts a new sync round: requests history only for days not yet synced for this
                // device, then requests today's data.
                case 11:
                    // Records from an earlier round are dropped so they are not uploaded twice.
                    fragment.sportRecords.clear();
                    List<CalendarDay> dayList = msg.getData().getParcelableArrayList("dateList");
                    if (dayList == null) {
                        Log.w("SensorConnectFragment", "查询有历史数据的日期列表失败！");
                    } else {
                        // 从数据库中找出该设备已保存的日期
                        SQLiteManager sqLiteManager = new SQLiteManager(fragment.activity);
                        sqLiteManager.open();
                        // Old sync dates are removed before the lookup, so a day whose entry was
                        // removed is requested again.
                        sqLiteManager.deleteOldSyncDates();
                        List<Integer> historyDayList = sqLiteManager.querySyncDates(fragment.deviceName);
                        sqLiteManager.close();

                        boolean isExist;
                        // A day is skipped when its key equals a stored sync date; each stored
                        // date matches at most one day because a match removes it from the list.
                        for (CalendarDay day : dayList) {
                            Log.i("SensorConnectFragment", day.getYear() + "年" + day.getMonth() + "月" + day.getDay() + "日有历史数据");
                            isExist = false;
                            if (historyDayList != null) {
                                for (int index = historyDayList.size() - 1; index >= 0; index--) {
                                    if (day.getKey() == historyDayList.get(index)) {
                                        isExist = true;
                                        historyDayList.remove(index);
                                        break;
                                    }
                                }
                            }

                            // 7 is sent before 9 for the same day so that detailSummary holds that
                            // day's detail when the summary reply builds its record.
                            if (!isExist) {
                                try {
                                    Message msg0 = Message.obtain();
                                    msg0.what = 7;
                                    msg0.obj = new SleepRecord(day.getYear(), day.getMonth(), day.getDay());
                                    fragment.serviceManager.getMessenger().send(msg0);

                                    Message msg1 = Message.obtain();
                                    msg1.what = 9;
                                    msg1.obj = new DailySummary(day.getYear(), day.getMonth(), day.getDay());
                                    fragment.serviceManager.getMessenger().send(msg1);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // 查询当天的步数明细及运动详情
                    try {
                        // Today's requests go after all history requests; the upload in reply 8
                        // sees every history record only if replies arrive in the order sent.
                        Message msg0 = Message.obtain();
                        msg0.what = 6;
                        fragment.serviceManager.getMessenger().send(msg0);

                        Message msg1 = Message.obtain();
                        msg1.what = 8;
                        fragment.serviceManager.getMessenger().send(msg1);
                    } catch (RemoteException e) {
                        // When the service cannot be reached, the round ends here and nothing is
                        // uploaded.
                        fragment.progressDialog.dismiss();
                        fragment.connecting = false;
                        fragment.progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 20:
                    // Reply to message 20. A null userId ends the connect flow, closing the
                    // progress dialog and clearing connecting.
                    String serviceUserId = (String) msg.getData().getSerializable("userId");
                    if (serviceUserId == null) {
                        Log.w("SensorConnectFragment", "查询传感器绑定的userId失败！");
                        if (fragment.progressDialog != null) {
                            fragment.progressDialog.dismiss();
                        }
                        fragment.connecting = false;
                        fragment.progressBar.setVisibility(View.INVISIBLE);
                        return;
                    }
                    // Without a local userId the binding cannot be checked, so the flow ends with
                    // no data pulled.
                    String prefsUserId = fragment.prefs.getString("userId", "");
                    if (prefsUserId.equals("")) {
                        fragment.progressDialog.dismiss();
                        fragment.connecting = false;
                        fragment.progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        // A sensor with no userId is bound to the local one by message 21,
                        // answered in case 21.
                        if (serviceUserId.equals("")) {
                            Log.d("SensorConnectFragment", "传感器尚未绑定任何userId！");
                            try {
                                Message msg0 = Message.obtain();
                                msg0.what = 21;

                                Bundle msg0Data = new Bundle();
                                msg0Data.putSerializable("userId", prefsUserId);
                                msg0.setData(msg0Data);
                                fragment.serviceManager.getMessenger().send(msg0);
                            } catch (RemoteException e) {
                                fragment.progressDialog.dismiss();
                                fragment.connecting = false;
                                fragment.progressBar.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            Log.d("SensorConnectFragment", "传感器绑定的userId为：" + serviceUserId);
                            // A sensor already bound to this user goes straight to the data
                            // request 11.
                            if (serviceUserId.equals(prefsUserId)) {
                                try {
                                    Message msg0 = Message.obtain();
                                    msg0.what = 11;
                                    fragment.serviceManager.getMessenger().send(msg0);
                                } catch (RemoteException e) {
                                    fragment.progressDialog.dismiss();
                                    fragment.connecting = false;
                                    fragment.progressBar.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                // A sensor bound to another user closes the progress dialog and
                                // asks the user whether to rebind it.
                                fragment.progressDialog.dismiss();
                                fragment.showConfirmDialog(false);
                            }
                        }
                    }
                    break;
                case 21:
                    // arg1 of zero means the binding was not set; any other value counts as
                    // success and starts the sync round with 11.
                    if (msg.arg1 == 0) {
                        Log.w("SensorConnectFragment", "设置传感器绑定的userId失败！");
                        fragment.progressDialog.dismiss();
                        fragment.connecting = false;
                        fragment.progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        Log.i("SensorConnectFragment", "设置传感器绑定的userId成功！");
                        try {
                            Message msg0 = Message.obtain();
                            msg0.what = 11;
                            fragment.serviceManager.getMessenger().send(msg0);
                        } catch (RemoteException e) {
                            fragment.progressDialog.dismiss();
                            fragment.connecting = false;
                            fragment.progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                // The samples are joined into one comma-separated string that becomes today's step
                // detail; a failed query leaves it empty.
                case 6:
                    SleepRecord sleepRecord = (SleepRecord) msg.obj;
                    if (sleepRecord.isSynced()) {
                        stepsSummary = joinIds(sleepRecord.getSamples());
                    } else {
                        stepsSummary = "";
                        Log.w("SensorConnectFragment", "查询当天每5分钟步数数据（288个点数据）失败！");
                    }
                    break;
                // Today's summary is the last reply of a round, so it adds today's record and then
                // uploads everything collected, including history records from replies 9.
                case 8:
                    DailySummary dailySummary0 = (DailySummary) msg.obj;
                    if (dailySummary0.isValid()) {
                        ProductInfo productInfo = new ProductInfo();
                        // Key 0 marks today; history records carry yyyyMMdd keys.
                        productInfo.setProductType(0);    // 当天的运动数据，使用（0）做区分
                        productInfo.setSerialNumber(fragment.app.getCurrentUserId());
                        productInfo.setManufacturer(dailySummary0.getDateText());
                        productInfo.setFirmwareVersion(dailySummary0.getSteps());
                        productInfo.setHardwareVersion(dailySummary0.getDistance());
                        productInfo.setBatteryLevel(dailySummary0.getCalories());
                        productInfo.setMaxHeartRate(dailySummary0.getDuration());
                        productInfo.setMacAddress(fragment.deviceAddress);
                        productInfo.setDeviceName(fragment.deviceName);
                        productInfo.setModelName(stepsSummary);
                        productInfo.setDescription(new Gson().toJson(dailySummary0));

                        fragment.sportRecords.add(productInfo);
                    } else {
                        Log.w("SensorConnectFragment", "查询当天运动详情失败！");
                    }

                    // Each record is sent as its own 306 request under its key; replies remove
                    // records one at a time until the list is empty.
                    if (fragment.sportRecords.size() > 0) {
                        if (NetworkUtil.isNetworkAvailable(fragment.activity)) {
                            for (ProductInfo temp : fragment.sportRecords) {
                                // The parameter order puts distance (hardwareVersion) before steps
                                // (firmwareVersion), the reverse of the setter order above.
                                List<Object> paramList = new ArrayList<>(14);
                                paramList.add(temp.getSerialNumber());
                                paramList.add(temp.getManufacturer());

                                paramList.add(temp.getHardwareVersion());
                                paramList.add(temp.getFirmwareVersion());
                                paramList.add(temp.getBatteryLevel());
                                paramList.add(temp.getMaxHeartRate());
                                paramList.add("");
                                paramList.add("");
                                paramList.add("");

                                paramList.add(1);
                                paramList.add(temp.getMacAddress());
                                paramList.add(temp.getDeviceName());
                                paramList.add(temp.getModelName());
                                paramList.add(temp.getDescription());

                                fragment.sendRequest(306, temp.getProductType(), paramList);
                            }
                        } else {
                            // Offline, the collected records are discarded rather than kept;
                            // nothing is marked synced, so the days are requested again next time.
                            fragment.progressDialog.dismiss();
                            fragment.connecting = false;
                            fragment.progressBar.setVisibility(View.INVISIBLE);
                            fragment.sportRecords.clear();
                            fragment.showToast(fragment.getString(R.string.please_connect_network));
                        }
                    } else {
                        // No valid record at all means there is nothing to upload, so the flow
                        // ends here.
                        fragment.progressDialog.dismiss();
                        fragment.connecting = false;
                        fragment.progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 7:
                    SleepRecord sleepRecord1 = (SleepRecord) msg.obj;
                    Log.i("SensorConnectFragment", "历史数据的日期是 " + sleepRecord1.getDuration() + "年" + sleepRecord1.getInterval() + "月" + sleepRecord1.getQuality() + "日");
                    if (sleepRecord1.isSynced()) {
                        // Kept until the next reply 7, so the following reply 9 attaches it to
                        // that day's record.
                        detailSummary = joinIds(sleepRecord1.getSamples());
                    } else {
                        detailSummary = "";
                        Log.w("SensorConnectFragment", "查询历史每5分钟步数失败！");
                    }
                    break;
                case 9:
                    DailySummary dailySummary1 = (DailySummary) msg.obj;
                    int year = dailySummary1.getYear();
                    int month = dailySummary1.getMonth();
                    int day = dailySummary1.getDay();
                    // 以 yyyyMMdd 形式的整数作为该天数据的 key
                    int key = 10000 * year + 100 * month + day;
                    // An invalid summary adds no record, so that day gets no sync date and is
                    // requested again on the next connection.
                    if (dailySummary1.isValid()) {
                        ProductInfo productInfo = new ProductInfo();
                        productInfo.setProductType(key);
                        productInfo.setSerialNumber(fragment.app.getCurrentUserId());
                        productInfo.setManufacturer(dailySummary1.getDateText());
                        productInfo.setFirmwareVersion(dailySummary1.getSteps());
                        productInfo.setHardwareVersion(dailySummary1.getDistance());
                        productInfo.setBatteryLevel(dailySummary1.getCalories());
                        productInfo.setMaxHeartRate(dailySummary1.getDuration());
                        productInfo.setMacAddress(fragment.deviceAddress);
                        productInfo.setDeviceName(fragment.deviceName);
                        productInfo.setModelName(detailSummary);
                        productInfo.setDescription(new Gson().toJson(dailySummary1));

                        fragment.sportRecords.add(productInfo);
                    } else {
                        Log.w("SensorConnectFragment", "查询" + year + "年" + month + "月" + day + "日运动详情失败！");
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Joins the values with commas and no trailing comma; 12, 0 and 7 give "12,0,7", and an
         * empty list gives an empty string.
         */
        private String joinIds(List<Integer> list) {
            StringBuilder ids = new StringBuilder();
            for (int index = 0; index < list.size(); index++) {
                if (index == (list.size() - 1)) {
                    ids.append(list.get(index));
                } else {
                    ids.append(list.get(index));
                    ids.append(",");
                }
            }
            return ids.toString();
        }

    }

    /**
     * Receives the service's connection broadcasts; it is an inner class, so it reads and writes
     * the fragment's fields directly.
     */
    private class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras carries no state and is ignored.
            Bundle data = intent.getExtras();
            if (data == null) {
                return;
            }

            final String btName = data.getString("btName");
            final String address = data.getString("address");
            connected = data.getBoolean("isConnect");   // 更新蓝牙连接状态
            // A missing battery extra gives -1, which keeps a row's previous battery value below;
            // the level is also stored on the application through setTabIndex.
            batteryLevel = data.getInt("battery", -1);  // 更新蓝牙电池电量的状态
            app.setTabIndex(batteryLevel);  // 保存蓝牙电池电量

            // 正在连接的设备为列表中当前存在的，则更新其连接状态及电量
            if (deviceMap.containsKey(address)) {
                DeviceStatus status = deviceMap.get(address);
                status.setConnected(connected);
                if (batteryLevel != -1) {
                    status.setBattery(batteryLevel);
                }

                deviceAdapter.notifyItemChanged(deviceIndexMap.get(address));
            }


            if (connected) { // 传感器已连接
                deviceName = btName;
                deviceAddress = address;
                // The saved name and address let the next startScan look for this device by
                // address and let onScanResult reconnect it.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("BTDeviceName", btName);
                editor.putString("BTDeviceAddress", address);
                editor.apply();

                // -2 and then -1 are sent, and -1 is the only one given replyMessenger as replyTo;
                // 20 then starts the binding check answered in MessageHandler case 20.
                try {
                    Message msg0 = Message.obtain();
                    msg0.what = -2;
                    serviceManager.getMessenger().send(msg0);

                    Message msg1 = Message.obtain();
                    msg1.what = -1;
                    msg1.replyTo = replyMessenger;
                    serviceManager.getMessenger().send(msg1);

                    Message msg2 = Message.obtain();
                    msg2.what = 20;
                    serviceManager.getMessenger().send(msg2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // The connection is logged in the local database off the main thread, then sent to
                // the server when a network exists.
                new Thread() {
                    @Override
                    public void run() {
                        String timestamp = String.valueOf(System.currentTimeMillis());

                        // The record fields are used as plain slots: date holds the device name,
                        // startTime the address, endTime the user id, location the timestamp.
                        SportRecord2 sportRecord = new SportRecord2();
                        sportRecord.setDate(btName);
                        sportRecord.setStartTime(address);
                        sportRecord.setEndTime(app.getCurrentUserId());
                        sportRecord.setLocation(timestamp);

                        SQLiteManager sqLiteManager = new SQLiteManager(activity);
                        sqLiteManager.open();
                        sqLiteManager.insertRecord(sportRecord);
                        sqLiteManager.close();

                        if (NetworkUtil.isNetworkAvailable(activity)) {

                            List<Object> paramList = new ArrayList<>(7);
                            paramList.add(btName);
                            paramList.add(address);
                            paramList.add(app.getCurrentUserId());
                            paramList.add("1");
                            paramList.add(timestamp);
                            paramList.add(prefs.getString("latitude", "")); // 获取经纬度
                            paramList.add(prefs.getString("longitude", ""));

                            // The reply to request 8 is saved locally by onSuccess case 8.
                            requestRefresh(8, paramList);
                        }
                    }
                }.start();
            } else {
                // While retrying, the first disconnect is ignored: retryCount goes 0 to 1 and
                // returns; a second one reaches 2 and falls through to the reset.
                if (retrying) {
                    retryCount++;
                    if (retryCount < 2) {
                        return;
                    }
                }
                // A final disconnect clears the retry state and the current device and ends any
                // running connect flow.
                retryCount = 0;
                retrying = false;
                deviceName = null;
                deviceAddress = null;

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                connecting = false;
                progressBar.setVisibility(View.INVISIBLE);

            }
        }
    }

}
