/*
 * Keeps a connection to a Bluetooth band and relays commands and readings between bound clients
 * and the band. onCreate reads the band address saved in SharedPreferences and connects on a
 * background thread, then attaches the listeners that receive the band's data. Clients bind,
 * register their replyTo messenger with what -1, and send numbered commands; ServiceHandler passes
 * positive codes to bandManager. Replies from callbacks and listeners go to every registered
 * messenger, and connection changes are also broadcast under the BandConnect action. The static
 * isConnected and isRunning flags expose state to other code and are cleared in onDestroy.
 */
package com.quasanor.VRSportSimple.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.crrepa.ble.conn.a_2;
import com.crrepa.ble.conn.b_2;
import com.crrepa.ble.conn.bean.CRPHreatRateInfo;
import com.crrepa.ble.conn.d.k;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.bean.BandStepInfo;
import com.quasanor.VRSportSimple.httpbean.health.HeartRateInfo;
import com.quasanor.VRSportSimple.util.BackgroundRunner;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 描述: 手环连接的服务类 <br>
 */
public class BandConnectService extends Service {

    // 是否连接手环
    public static boolean isConnected = false;
    // 服务是否在运行
    public static boolean isRunning = false;

    /**
     * Built in onCreate around a ServiceHandler created on the main thread, so every client
     * message is handled there; onBind hands out this messenger's binder.
     */
    private Messenger messenger;                                                // 信使
    private BluetoothStateReceiver stateReceiver;                               // 蓝牙状态变化的广播接收器
    /**
     * Reply messengers in registration order; every notification loop walks the whole list.
     * Entries are matched by reference, not by equals.
     */
    private List<Messenger> clients = Collections.synchronizedList(new ArrayList<Messenger>());      // 消息的客户端数组

    /**
     * Set only inside connect2's background task; null until that task has run and the
     * application's manager returned a value.
     */
    private b_2 bandConnection;    // 手环连接
    /**
     * Stays null until connect2's background task succeeds, and while it is null the handler drops
     * every positive command code.
     */
    private a_2 bandManager;       // 手环操作
    /**
     * Loaded from preferences in connect2 and copied into every BandConnect broadcast.
     */
    private String bandName;                                                    // 手环的蓝牙名称
    private String bandAddress;                                                 // 手环的蓝牙地址

    // 消息处理器
    private static class ServiceHandler extends Handler {

        /**
         * A weak reference keeps queued messages from holding a destroyed service; handleMessage
         * then returns without doing anything.
         */
        private WeakReference<BandConnectService> serviceRef;

        private ServiceHandler(BandConnectService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            final BandConnectService service = serviceRef.get();
            if (service == null) return;
            // Only positive codes need the band. The negative codes (-1 to -4) handle
            // registration, disconnect and reconnect, and run even with no link. For example, what
            // 2 sent before connecting only logs this warning, and the client gets no reply.
            if (msg.what > 0 && service.bandManager == null) {
                Log.w("BandConnectService", "The band is not connected, command " + msg.what + " is ignored");
                return;
            }
            switch (msg.what) {
                case -4:
                    // Reconnects by re-reading the saved address, so a client can retry after
                    // preferences change.
                    service.connect2();
                    break;

                case -3:
                    Log.i("BandConnectService", "Now will be close band connect");
                    // Closes only when a connection object exists and its c() returns true;
                    // otherwise nothing happens.
                    if (service.bandConnection != null && service.bandConnection.c()) {
                        service.bandConnection.b();
                    }
                    break;

                case -2:
                    // Scans from the end and removes the first reference-equal match only; an
                    // unregistered replyTo leaves the list unchanged.
                    for (int i = service.clients.size() - 1; i >= 0 ; i--) {
                        if (service.clients.get(i) == msg.replyTo) {
                            service.clients.remove(i);
                            break;
                        }
                    }
                    Log.i("BandConnectService", "Remove : The client list size is " + service.clients.size());
                    break;

                case -1:
                    // A messenger already registered is ignored, and the return skips the size log
                    // below.
                    for (Messenger m : service.clients) {
                        if (m == msg.replyTo) {
                            Log.w("BandConnectService", "The has the same messenger when add callback!");
                            return;
                        }
                    }
                    service.clients.add(msg.replyTo);
                    Log.i("BandConnectService", "Add : The client list size is " + service.clients.size());
                    break;

                case 2:         // 请求手环电量
                    Log.i("BandConnectService", "Now will be query device battery");
                    // The callback's value goes to every registered client as what 2 with the
                    // value in arg1, not only to the client that asked.
                    service.bandManager.a(new com.crrepa.ble.conn.d.b() {
                        @Override
                        public void a(int battery) {
                            Log.d("BandConnectService", "The battery percent is " + battery + "%");
                            service.notifyClients(2, battery);
                        }
                    });
                    break;

                case 3:         // 同步手环时间
                    Log.i("BandConnectService", "Now will be sync band time");
                    service.bandManager.a();
                    break;

                case 4:         // 查找手环
                    Log.i("BandConnectService", "Now will be find band");
                    service.bandManager.d();
                    break;

                case 6:         // 查询目标步数
                    Log.i("BandConnectService", "Now will be query goal step");
                    // Same reply pattern as the what 2 request: the callback's value reaches all
                    // clients as what 6 in arg1.
                    service.bandManager.a(new com.crrepa.ble.conn.d.e() {
                        @Override
                        public void a(int step) {
                            Log.d("BandConnectService", "The goal step is " + step);
                            service.notifyClients(6, step);
                        }
                    });
                    break;

                case 8:         // 同步步数
                    Log.i("BandConnectService", "Now will be sync step");
                    service.bandManager.b();
                    break;

                case 9:         // 获取昨天的步数
                    Log.i("BandConnectService", "Now will be query yesterday step");
                    // The byte 1 here and the byte 2 below match StepListener's mapping, which
                    // turns type 1 into what 9 and any other type into what 10.
                    service.bandManager.a((byte) 1);
                    break;

                case 10:        // 获取前天的步数
                    Log.i("BandConnectService", "Now will be query the day before yesterday step");
                    service.bandManager.a((byte) 2);
                    break;

                case 11:        // 同步睡眠
                    Log.i("BandConnectService", "Now will be sync sleep");
                    service.bandManager.c();
                    break;

                case 12:        // 获取昨天的睡眠
                    Log.i("BandConnectService", "Now will be query yesterday sleep");
                    // The bytes 3 and 4 match SleepListener, which maps type 3 to what 12 and any
                    // other type to what 13.
                    service.bandManager.b((byte) 3);
                    break;

                case 13:        // 获取前天的睡眠
                    Log.i("BandConnectService", "Now will be query the day before yesterday sleep");
                    service.bandManager.b((byte) 4);
                    break;

                case 14:        // 开始心率测量
                    Log.i("BandConnectService", "Now will be start measure heart rate");
                    // Readings reported through HeartRateListener's int callback reach clients
                    // with this same code, what 14.
                    service.bandManager.e();
                    break;

                case 15:        // 结束心率测量
                    Log.i("BandConnectService", "Now will be stop measure heart rate");
                    service.bandManager.f();
                    break;

                case 17:        // 开启24小时心率监测
                    Log.i("BandConnectService", "Now will be open 24 hour heart rate");
                    service.bandManager.a(1);
                    break;

                case 18:        // 关闭24小时心率监测
                    Log.i("BandConnectService", "Now will be close 24 hour heart rate");
                    service.bandManager.i();
                    break;

                case 19:        // 获取 24 小时心率监测的数据
                    Log.i("BandConnectService", "Now will be query today heart rate in 24 hour");
                    service.bandManager.j();
                    break;

                case 20:        // 获取 24 小时心率监测的数据
                    Log.i("BandConnectService", "Now will be query the day before yesterday heart rate in 24 hour");
                    service.bandManager.k();
                    break;

                case 21:        // 开始血压测量
                    Log.i("BandConnectService", "Now will be start measure blood pressure");
                    // Readings reported through BloodPressureListener reach clients as what 21.
                    service.bandManager.g();
                    break;

                case 22:        // 结束血压测量
                    Log.i("BandConnectService", "Now will be stop measure blood pressure");
                    service.bandManager.h();
                    break;

                case 25:
                    // The callback's result reaches all clients as what 25 in arg1.
                    service.bandManager.a(new k() {
                        @Override
                        public void a(int result) {
                            service.notifyClients(25, result);
                        }
                    });
                    break;

                case 26:        // 设置时间格式:0/12小时;1/24小时
                    // Any other value falls back to 1 (24 hour); for example, arg1 5 sends byte 1
                    // to the band.
                    if (msg.arg1 != 0 && msg.arg1 != 1) {
                        Log.w("BandConnectService", "The param " + msg.arg1 + " is wrongful!");
                        msg.arg1 = 1;
                    }
                    Log.i("BandConnectService", "Now will be set time format to " + (msg.arg1 == 1 ? "24 hour" : "12 hour"));
                    service.bandManager.c((byte) msg.arg1);
                    break;

                case 28:        // 设置手环方向:取值 1~3
                    Log.i("BandConnectService", "Now will be set band orientation to " + msg.arg1);
                    // The value is logged above before this check, so the log shows the raw arg1;
                    // 0 or 4 is replaced by 1.
                    if (msg.arg1 > 3 || msg.arg1 < 1) {
                        Log.w("BandConnectService", "The param " + msg.arg1 + " is wrongful!");
                        msg.arg1 = 1;
                    }
                    service.bandManager.e((byte) msg.arg1);
                    break;

                case 30:        // 设置佩戴习惯:0/佩戴在左手;1/佩戴在右手
                    // Invalid values fall back to 0 (left hand).
                    if (msg.arg1 != 0 && msg.arg1 != 1) {
                        Log.w("BandConnectService", "The param " + msg.arg1 + " is wrongful!");
                        msg.arg1 = 0;
                    }
                    Log.i("BandConnectService", "Now will be set adorn habit to " + (msg.arg1 == 0 ? "left" : "right"));
                    service.bandManager.d((byte) msg.arg1);
                    break;

                case 32:        // 设置亮屏
                    Log.i("BandConnectService", "Now will be set light screen to " + msg.arg1);
                    // Any nonzero arg1 counts as true, so 2 behaves like 1.
                    if (msg.arg1 == 0) service.bandManager.a(false);
                    else service.bandManager.a(true);
                    break;

                case 34:        // 设置久坐提醒
                    Log.i("BandConnectService", "Now will be set sedentary to " + msg.arg1);
                    // Same rule as the screen setting: only 0 gives false.
                    if (msg.arg1 == 0) service.bandManager.b(false);
                    else service.bandManager.b(true);
                    break;

                // Unlisted codes do nothing; unlisted positive codes still pass the null check
                // above first.
                default:
                    break;
            }
        }
    }

    /**
     * Loads the saved name and address, then builds the connection off the main thread. The
     * empty-string default means "no band saved".
     */
    private void connect2() {
        Log.i("BandConnectService", "The connect() is doing");
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        bandName = preferences.getString("BTBandName", "");
        bandAddress = preferences.getString("BTBandAddress", "");
        Log.i("BandConnectService", "The bluetooth name is " + bandName + " and address is " + bandAddress);
        // With no saved address, it returns before any connection attempt and leaves bandManager
        // as it was.
        if (bandAddress.equals("")) {
            Log.w("BandConnectService", "The bluetooth address is null!");
            return;
        }
        // Both fields are assigned on this background thread, so positive commands sent before the
        // task finishes are dropped by the handler's null check.
        BackgroundRunner.execute(new BackgroundRunner.BackgroundTask() {
            @Override
            public void run() {
                bandConnection = ((BaseApplication) getApplication()).getBleManager().a(bandAddress);
                // Returns when the manager gives no connection or when c() returns true; in either
                // case no listeners are attached.
                if (bandConnection == null || bandConnection.c()) return;
                bandManager = bandConnection.a();
                // ConnectionListener is attached before the data listeners; each successful run
                // attaches a fresh set of all five.
                bandManager.a(new ConnectionListener());
                bandManager.a(new StepListener());
                bandManager.a(new SleepListener());
                bandManager.a(new HeartRateListener());
                bandManager.a(new BloodPressureListener());
            }
        });
    }

    /**
     * Sends one pooled Message per client with what and arg1 only. A RemoteException is printed
     * and the loop goes on, and that messenger stays registered until it sends -2.
     */
    private void notifyClients(int msgWhat, int msgArg1) {
        for (Messenger m : clients) {
            Message msg = Message.obtain();
            msg.what = msgWhat;
            msg.arg1 = msgArg1;
            try {
                m.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("BandConnectService", "The onBind() is doing");
        // The messenger is non-null here because onCreate always runs before onBind.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BandConnectService", "The service onCreate() is doing");
        // isRunning is set before any connection exists; isConnected changes only through
        // ConnectionListener and onDestroy.
        isRunning = true;
        ServiceHandler handler = new ServiceHandler(this);
        messenger = new Messenger(handler);
        stateReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with the unregisterReceiver call in onDestroy. Unregistering a receiver that was
        // never registered throws IllegalArgumentException, so the two must stay together.
        registerReceiver(stateReceiver, filter);
        //连接设备
        connect2();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("BandConnectService", "The onDestroy() is doing");
        unregisterReceiver(stateReceiver);
        // The band link is closed only when c() returns true; the static flags are cleared either
        // way.
        if (bandConnection != null && bandConnection.c()) {
            bandConnection.b();
        }
        isConnected = false;
        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BandConnectService", "The onStartCommand() is doing");
        // Uses the default start behaviour; the connection is made in onCreate, so starting and
        // binding both trigger it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("BandConnectService", "The onUnbind() is doing");
        return super.onUnbind(intent);
    }

    /**
     * 描述: 连接状态监听器 <br>
     */
    private class ConnectionListener implements com.crrepa.ble.conn.j.a {
        @Override
        public void a(int state) {
            // Only states 0 and 2 change isConnected or broadcast; 1, 3 and unknown states are
            // only logged or ignored.
            switch (state) {
                case 0:         // 已断开
                    Log.i("BandConnectService", "The band has disconnected");
                    isConnected = false;
                    // The disconnect broadcast carries name, address and isConnect false, with no
                    // battery extra.
                    Intent intent0 = new Intent("com.quasanor.VRSportSimple.action.BandConnect");
                    Bundle bundle0 = new Bundle();
                    bundle0.putString("btName", bandName);
                    bundle0.putString("address", bandAddress);
                    bundle0.putBoolean("isConnect", false);
                    intent0.putExtras(bundle0);
                    sendBroadcast(intent0);
                    break;

                case 2:         // 已连接
                    Log.i("BandConnectService", "The band has connected and now will be read battery percent");
                    // isConnected becomes true at once, but the connected broadcast goes out only
                    // when the callback below delivers its value, which is added under "battery".
                    isConnected = true;
                    bandManager.a(new com.crrepa.ble.conn.d.b() {
                        @Override
                        public void a(final int battery) {
                            Log.d("BandConnectService", "The battery percent is " + battery + "%");
                            Intent intent = new Intent("com.quasanor.VRSportSimple.action.BandConnect");
                            Bundle bundle = new Bundle();
                            bundle.putString("btName", bandName);
                            bundle.putString("address", bandAddress);
                            bundle.putBoolean("isConnect", true);
                            bundle.putInt("battery", battery);
                            intent.putExtras(bundle);
                            sendBroadcast(intent);
                        }
                    });
                    break;

                case 1:         // 正在连接
                    Log.i("BandConnectService", "Now will be connecting the band");
                    break;

                case 3:         // 正在断开
                    Log.i("BandConnectService", "Now is disconnecting the band");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 描述: 步数变化的监听器 <br>
     */
    private class StepListener implements com.crrepa.ble.conn.j.i {
        @Override
        public void a(int type, com.crrepa.ble.conn.bean.d bandStep) {
            // Type 1 gives what 9 and any other type gives what 10, matching the bytes 1 and 2
            // sent for commands 9 and 10.
            boolean isYesterday = type == 1;
            Log.d("BandConnectService", (isYesterday ? "昨天" : "前天") + "睡眠 JSON=" + new Gson().toJson(bandStep));
            for (Messenger m : clients) {
                // Each client gets its own BandStepInfo, filled from a(), b() and c() as steps,
                // distance and calories and sent as a Serializable under "stepInfo" in the Bundle.
                BandStepInfo bandStepInfo = new BandStepInfo();
                bandStepInfo.setSteps(bandStep.a());
                bandStepInfo.setDistance(bandStep.b());
                bandStepInfo.setCalories(bandStep.c());
                Message msg = Message.obtain();
                msg.what = isYesterday ? 9 : 10;
                Bundle bundle = new Bundle();
                bundle.putSerializable("stepInfo", bandStepInfo);
                msg.setData(bundle);
                try {
                    m.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void a(final com.crrepa.ble.conn.bean.d bandStep) {
            for (Messenger m : clients) {
                BandStepInfo bandStepInfo = new BandStepInfo();
                bandStepInfo.setSteps(bandStep.a());
                bandStepInfo.setDistance(bandStep.b());
                bandStepInfo.setCalories(bandStep.c());
                Message msg = Message.obtain();
                // The sync reply uses what 8, the same code as the sync command.
                msg.what = 8;
                Bundle bundle = new Bundle();
                bundle.putSerializable("stepInfo", bandStepInfo);
                msg.setData(bundle);
                try {
                    m.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 描述: 睡眠变化的监听器 <br>
     */
    private class SleepListener implements com.crrepa.ble.conn.j.h {
        @Override
        public void a(int type, com.crrepa.ble.conn.bean.c bandSleep) {
            // Type 3 gives what 12; any other type gives what 13.
            boolean isYesterday = type == 3;
            Log.d("BandConnectService", (isYesterday ? "昨天" : "前天") + "睡眠 JSON=" + new Gson().toJson(bandSleep));
            for (Messenger m : clients) {
                Message msg = Message.obtain();
                msg.what = isYesterday ? 12 : 13;
                // The sleep object goes into obj as it is, unlike step data, which travels in a
                // Bundle.
                msg.obj = bandSleep;
                try {
                    m.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void a(com.crrepa.ble.conn.bean.c bandSleep) {
            for (Messenger m : clients) {
                Message msg = Message.obtain();
                // The sync reply reuses the sync command code, 11.
                msg.what = 11;
                msg.obj = bandSleep;
                try {
                    m.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 描述: 心率变化的监听器 <br>
     */

    private class HeartRateListener implements com.crrepa.ble.conn.j.f {
        @Override
        public void a(int heartRate) {
            // 负数按无符号字节处理
            heartRate = (heartRate < 0) ? (0x80 | (heartRate & 0xff)) : heartRate;
            for (Messenger m : clients) {
                Message msg = Message.obtain();
                msg.what = 14;//开始心率测量
                // A non-negative reading is sent unchanged in arg1.
                msg.arg1 = heartRate;
                try {
                    m.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void a(CRPHreatRateInfo crpHreatRateInfo) {
            // Completion is only logged; clients get no message for it.
            Log.i("BandConnectService", "The heart rate measure has complete");
        }

        @Override
        public void b(CRPHreatRateInfo crpHreatRateInfo) {
            Log.d("BandConnectService", "心率" + " JSON=" + new Gson().toJson(crpHreatRateInfo));
            for (Messenger m : clients) {
                HeartRateInfo heartRateInfo = new HeartRateInfo();
                // A new HeartRateInfo is built per client from a() and sent in obj as what 19, the
                // code of the 24-hour query command.
                heartRateInfo.setMeasureData(crpHreatRateInfo.a());
                Message msg = Message.obtain();
                msg.what = 19;
                msg.obj = heartRateInfo;
                try {
                    m.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 描述: 血压变化的监听器 <br>
     */
    private class BloodPressureListener implements com.crrepa.ble.conn.j.e {
        @Override
        public void a(int systolic, int diastolic) {
            Log.i("BandConnectService", "舒张压(dbp)："+diastolic+"收缩压(sbp)："+ systolic);
            for (Messenger m : clients) {
                Message msg = Message.obtain();
                msg.what = 21;//血压开始测量
                // arg1 holds diastolic and arg2 systolic, the reverse of the callback's parameter
                // order.
                msg.arg1 = diastolic;
                msg.arg2 = systolic;
                try {
                    m.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 描述: 蓝牙状态变化的广播接收器 <br>
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which falls to the default branch; every branch
                // only logs, and no reconnect is triggered.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        Log.i("BandConnectService", "STATE_ON 蓝牙开启");
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        Log.i("BandConnectService", "STATE_OFF 蓝牙关闭");
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("BandConnectService", "STATE_TURNING_ON 蓝牙正在开启");
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("BandConnectService", "STATE_TURNING_OFF 蓝牙正在关闭");
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
