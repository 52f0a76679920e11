/*
 * Keeps a Bluetooth LE link to a wearable sensor and turns Messenger requests from a bound client
 * into byte commands that are sent to the sensor one at a time. Requests arrive on MessageHandler,
 * and handleRequest builds the packet. A single-thread executor runs EnqueueTask, which appends a
 * Command to commandQueue and wakes CommandThread. CommandThread writes the head command and waits
 * on commandQueue until one of two things removes the command and calls notifyAll: an answering
 * notification in GattCallback.onCharacteristicChanged, or TimeoutHandler after 3000 ms. The year,
 * month, day and receivedCount fields are set when a command is sent and read by the callback that
 * builds its reply.
 */
package com.quasanor.VRSportSimple.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.bean.BandSummary;
import com.quasanor.VRSportSimple.bean.CalendarDay;
import com.quasanor.VRSportSimple.bean.DailySummary;
import com.quasanor.VRSportSimple.bean.SleepRecord;
import com.quasanor.VRSportSimple.util.BackgroundRunner;
import com.quasanor.VRSportSimple.util.ByteUtil;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SensorConnectService extends Service {

    /**
     * Set true when a 0x04 packet arrives at the end of the connection handshake. Set false on
     * disconnect and on any connection or handshake failure.
     */
    public static boolean connected = false;
    /**
     * True from onCreate until the end of onDestroy.
     */
    public static boolean serviceRunning;

    /**
     * Collects the distinct dates carried by 0x06/0x06 packets. It is sent and reset to null when
     * the 0xfc terminator arrives.
     */
    private volatile ArrayList<CalendarDay> dateList;
    /**
     * FIFO of pending commands; index 0 is the command in flight. Its monitor is what
     * CommandThread waits on and what reply and timeout paths notify.
     */
    private final List<Command> commandQueue = Collections.synchronizedList(new ArrayList<Command>());
    private BaseApplication application;
    private ThreadPoolExecutor executor;
    /**
     * Filled with 288 zeros in onCreate, because fillSteps uses List.set, which needs the slot to
     * exist already.
     */
    private volatile List<Integer> todaySteps = Collections.synchronizedList(new ArrayList<Integer>(288));
    /**
     * Created lazily on the first 0x06/0x02 packet of a reply. It is handed to the client and set
     * back to null on the 0xfe terminator, so each history request starts from a fresh zeroed
     * list.
     */
    private volatile List<Integer> historySteps;
    private volatile BluetoothGatt gatt;
    private volatile CommandThread commandThread;
    /**
     * Assigned on its own looper thread after onCreate starts that thread, so it can still be null
     * when the first command is sent; sendNextCommand checks for that.
     */
    private volatile TimeoutHandler timeoutHandler;
    private volatile SimpleDateFormat dateFormat;
    /**
     * Accumulators for the current and history detail replies. They are created on the first
     * segment packet and cleared by the matching terminator, 0xfd or 0xfb.
     */
    private volatile DailySummary currentDetail;
    private volatile DailySummary historyDetail;
    private volatile List<DailySummary.SportSegment> currentDetailList;
    private volatile List<DailySummary.SportSegment> historyDetailList;
    /**
     * Loop flag for CommandThread; onDestroy sets it false to let the thread exit.
     */
    private volatile boolean threadRunning;
    /**
     * Client Messenger registered by a what of -1 and cleared by -2. While it is null, every reply
     * is dropped, but the queue still advances.
     */
    private volatile Messenger replyMessenger;
    private Messenger messenger;
    /**
     * Describe the command in flight: sendNextCommand resets receivedCount to 0 and sets the date,
     * and GattCallback counts data packets into receivedCount. A count of 0 at the terminator
     * yields a reply flagged false.
     */
    private volatile int receivedCount,year,month,day;

    /**
     * Runs on the main looper via the Messenger returned from onBind. It holds the service weakly
     * so that queued messages do not keep a destroyed service alive.
     */
    private static class MessageHandler extends Handler{

        private WeakReference<SensorConnectService> serviceRef;

        private MessageHandler(SensorConnectService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            SensorConnectService service = serviceRef.get();
            if (service == null)
                return;
            // Negative codes control the service: -3 disconnects, -4 reconnects, -1 registers
            // msg.replyTo as the reply target, and -2 unregisters it. Every other code is treated
            // as a data request.
            switch (msg.what){
                case -3:
                    service.disconnect();
                    break;
                case -4:
                    service.connect3();
                    break;
                case -1:
                    service.replyMessenger = msg.replyTo;
                    break;
                case -2:
                    service.replyMessenger = null;
                    break;
                default:
                    service.handleRequest(msg);
                    break;
            }
        }

    }

    /**
     * Receives delayed messages whose what is a command code and whose obj is the Command that was
     * sent.
     */
    private static class TimeoutHandler extends Handler{

        private WeakReference<SensorConnectService> serviceRef;

        private TimeoutHandler(SensorConnectService service) {
            serviceRef = new WeakReference<>(service);
        }

        /**
         * Overrides dispatchMessage instead of handleMessage, so every message posted here goes
         * straight to handleTimeout.
         */
        @Override
        public void dispatchMessage(Message msg) {
            SensorConnectService service = serviceRef.get();
            if (service != null)
                service.handleTimeout(msg);
        }

    }

    /**
     * Sends the "no data" answer for a request code, so that a client gets a reply even when a
     * command fails, is rejected or times out.
     */
    private void sendReply(int what){
        if (replyMessenger != null){
            Message message = Message.obtain();
            // Codes 6 to 9 carry an empty record flagged false, stamped with the year, month and
            // day of the command in flight. Codes 11 and 20 are bare. Code 21 carries arg1 0,
            // against arg1 1 on success in onCharacteristicChanged. Any other code is sent with
            // the what of a fresh Message.
            switch (what){
                case 9:
                    message.what = 9;
                    message.obj = new DailySummary(false,year,month,day,null);
                    break;
                case 8:
                    message.what = 8;
                    message.obj = new DailySummary(false,year,month,day,null);
                    break;
                case 7:
                    message.what = 7;
                    message.obj = new SleepRecord(false,year,month,day,null);
                    break;
                case 6:
                    message.what = 6;
                    message.obj = new SleepRecord(false,year,month,day,null);
                    break;
                case 20:
                    message.what = 20;
                    break;
                case 11:
                    message.what = 11;
                    break;
                case 21:
                    message.what = 21;
                    message.arg1 = 0;
                    break;
                default:
                    break;
            }
            try {
                replyMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each packet starts with 1, then a group byte and a sub-type byte, followed by parameters.
     * Requests with a bad payload get an immediate failure reply and are never queued.
     */
    private void handleRequest(Message msg){
        switch (msg.what){
            // Sets the user id. The 11-byte packet is a 3-byte header plus an 8-byte value written
            // at offset 3. For example, userId "42" is parsed to 42L before writing. A string that
            // is not a decimal long makes Long.parseLong throw a NumberFormatException on this
            // handler thread.
            case 21: {
                Bundle data = msg.getData();
                if (data.getSerializable("userId") == null)
                    Log.w("SensorConnectService", "The data userId is null!");
                else if (data.getSerializable("userId") instanceof String) {
                    byte[] bytes = new byte[11];
                    bytes[0] = 1;
                    bytes[1] = 7;
                    bytes[2] = 1;
                    ByteUtil.writeLong(bytes,3,
                            Long.parseLong((String)data.getSerializable("userId")));
                    executor.execute(new EnqueueTask(msg.what,bytes));
                }
                else
                    Log.w("SensorConnectService","The data int key userId is not a String!");
            }
            break;

            case 20:
                executor.execute(new EnqueueTask(msg.what,new byte[0]));
                break;

            case 6:
                executor.execute(new EnqueueTask(msg.what,new byte[0]));
                break;

            case 7:
                if (msg.obj instanceof SleepRecord) {
                    SleepRecord sleepRecord = (SleepRecord)msg.obj;
                    // Bytes 3 to 5 are read back by sendNextCommand as year minus 2000, month and
                    // day, and those values stamp the reply to this command.
                    byte[] data = new byte[ 6];
                    data[0] = 1;
                    data[1] = 0x06;
                    data[2] = 0x02;
                    data[3] = (byte) (sleepRecord.getDuration()-2000);
                    data[4] = (byte) sleepRecord.getInterval();
                    data[5] = (byte) sleepRecord.getQuality();
                    executor.execute(new EnqueueTask(msg.what, data));
                }
                else {
                    Log.w("SensorConnectService", "Add query 288 data " +
                            "history command fail! The msg.obj is not Sensor288Data!");
                    sendReply(7);
                }
                break;

            case 8:
                executor.execute(new EnqueueTask(msg.what,new byte[0]));
                break;

            case 9:
                if (msg.obj instanceof DailySummary) {
                    DailySummary dailySummary = (DailySummary)msg.obj;
                    byte[] data = new byte[6];
                    data[0] = 1;
                    data[1] = 0x06;
                    data[2] = 0x04;
                    // Stores the year as an offset byte: 2024 becomes 24, and sendNextCommand adds
                    // 2000 back. Offsets above 127 wrap negative when cast to byte.
                    data[3] = (byte) (dailySummary.getYear()-2000);
                    data[4] = (byte) dailySummary.getMonth();
                    data[5] = (byte) dailySummary.getDay();
                    executor.execute(new EnqueueTask(msg.what, data));
                }
                else {
                    Log.w("SensorConnectService", "Add query detail data " +
                            "history command fail! The msg.obj is not SensorDetailData!");
                    sendReply(9);
                }
                break;

            case 11:
                executor.execute(new EnqueueTask(msg.what,new byte[0]));
                break;

            // Code 10 has no terminator case in onCharacteristicChanged, so its command leaves the
            // queue through the 3000 ms timeout or a failed send.
            case 10:
                executor.execute(new EnqueueTask(msg.what,new byte[0]));
        }
    }

    /**
     * Only starts the disconnect and drops the reference. Closing the GATT object happens in
     * onConnectionStateChange when the state change arrives.
     */
    private void disconnect(){
        if (gatt != null) {
            Log.i("SensorConnectService", "Now will be disconnect the gatt connect");
            gatt.disconnect();
            gatt = null;
        }
        connected = false;
    }

    /**
     * Removes the head only if it is still the exact command this timeout was armed for. If a
     * reply already removed it, the head is a different command or the queue is empty, and the
     * stale timeout does nothing.
     */
    private void handleTimeout(Message msg) {
        if (commandQueue.size() > 0)
            try {
                // Command.equals compares code, send time and bytes. The catch covers the head
                // being removed by another thread between the size check and get(0).
                if (commandQueue.get(0).equals(msg.obj))
                    synchronized (commandQueue) {
                        sendReply(msg.what);
                        commandQueue.remove(0);
                        commandQueue.notifyAll();
                    }
            }catch (Exception e){
                e.printStackTrace();
            }
    }

    /**
     * Removes the command that a reply answers, unless its timeout has removed it already.
     */
    private void removeAnswered(int code) {
        // Matches by code only. A late answer whose code is not at the head leaves the queue
        // untouched. Callers hold the commandQueue lock and call notifyAll afterwards to release
        // CommandThread.
        if (commandQueue.size() > 0 && commandQueue.get(0).getCode() == code)
            commandQueue.remove(0);
    }

    /**
     * Reads the device name and address from the application. An empty address is reported at once
     * by a failed SensorConnect broadcast. Otherwise connectGatt runs on BackgroundRunner, and
     * progress continues in GattCallback.
     */
    private void connect3() {
        Log.i("SensorConnectService","The connect() is doing");
        final String name = application.getToken();
        final String address = application.getNickname();
        Log.i("SensorConnectService","The bluetooth name is " + name + " and address is " + address);
        if (address.equals("")) {
            Log.w("SensorConnectService", "The bluetooth address is null!");
            Intent intent = new Intent("com.quasanor.VRSportSimple.action.SensorConnect");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isConnect", false);
            bundle.putString("btName",name);
            bundle.putString("address",address);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else BackgroundRunner.execute(new BackgroundRunner.BackgroundTask() {
            @Override
            public void run() {
                if (name.startsWith("")) {
                    // autoConnect is false, so this is a direct connection attempt. The result
                    // replaces any previous gatt reference.
                    gatt = BackgroundRunner.toDevice(address).connectGatt(SensorConnectService.this,false,new GattCallback());
                    if (gatt == null) {
                        Log.w("SensorConnectService", "The bluetooth gatt is null!");
                        Intent intent = new Intent("com.quasanor.VRSportSimple.action.SensorConnect");
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isConnect", false);
                        bundle.putString("btName",name);
                        bundle.putString("address",address);
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(SensorConnectService.this).sendBroadcast(intent);
                    } else {
                        gatt.connect();
                    }
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("SensorConnectService","The onBind() is doing");
        // Clients talk to the service only through Messages sent to this binder.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SensorConnectService","The service onCreate() is doing");
        serviceRunning = true;
        application = (BaseApplication)getApplication();
        dateFormat = new SimpleDateFormat("", Locale.CHINA);
        messenger = new Messenger(new MessageHandler(this));
        // With one worker thread, commands reach commandQueue in the order their requests arrived.
        executor = new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());
        // The step slots must exist before any packet is parsed, because fillSteps overwrites by
        // index.
        for (int i=0;i<288;i++)
            todaySteps.add(0);
        threadRunning = true;
        commandThread = new CommandThread();
        commandThread.start();
        // Gives TimeoutHandler its own looper, so delayed timeouts fire even while other threads
        // are blocked.
        new Thread(){
            @Override
            public void run() {
                Looper.prepare();
                timeoutHandler = new TimeoutHandler(SensorConnectService.this);
                Looper.loop();
            }
        }.start();
        // Called last, so the queue thread and the executor already exist when callbacks begin.
        connect3();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SensorConnectService","The onDestroy() is doing");
        // Drops any EnqueueTask not yet run.
        executor.shutdownNow();
        // Clears the flag and the queue, then notifies both monitors, so CommandThread wakes from
        // either wait and leaves its loop. This runs on its own thread, so onDestroy does not wait
        // for those monitors.
        new Thread(){
            @Override
            public void run() {
                threadRunning = false;
                commandQueue.clear();
                synchronized (commandQueue){commandQueue.notifyAll();}
                if (commandThread.getState() == Thread.State.WAITING)
                    synchronized (SensorConnectService.this){SensorConnectService.this.notifyAll();}
            }
        }.start();
        disconnect();
        serviceRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("SensorConnectService","The onStartCommand() is doing");
        // The system will not recreate the service after killing it unless it is started or bound
        // again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("SensorConnectService","The onUnbind() is doing");
        return super.onUnbind(intent);
    }

    /**
     * Reads one 17-byte or longer sport segment packet; callers check the length first. Multi-byte
     * fields are big-endian and unsigned.
     */
    private DailySummary.SportSegment parseDetail(byte[] values){
        DailySummary.SportSegment sportSegment = new DailySummary.SportSegment();
        long timeStamp = 0;
        // Shift 8*(7-i) gives 24, 16, 8 and 0 for bytes 4 to 7. For example, bytes 00 00 01 00
        // give 256 seconds, which become 256000 ms below.
        for (int i=4; i<8; i++) {
            timeStamp |= ((values[i] & 0xffL) << (8 * (7-i)));
        }
        timeStamp *= 1000;
        sportSegment.setTimestamp(timeStamp);
        sportSegment.setKind(values[8]);
        // Byte 9 is the high byte: 0x01, 0x2C gives 300. The masks stop sign extension of negative
        // bytes.
        sportSegment.setSteps((values[9] << 8) & 0xff00 | values[10] & 0xff);
        sportSegment.setCalories((values[11] << 8) & 0xff00 | values[12] & 0xff);
        sportSegment.setDistance((values[13] << 8) & 0xff00 | values[14] & 0xff);
        // Duration is sent in seconds and stored in milliseconds, so 60 becomes 60000.
        sportSegment.setDuration(((values[15] << 8) & 0xff00 | values[16] & 0xff) * 1000);
        // Name and note hold the formatted start and end times, where end is start plus duration.
        sportSegment.setName(dateFormat.format(new Date(timeStamp)));
        sportSegment.setNote(dateFormat.format(new Date(timeStamp + sportSegment.getDuration())));
        return sportSegment;
    }

    /**
     * Runs on the single executor thread, so appends never race each other.
     */
    private class EnqueueTask implements Runnable {

        private byte[] data;
        private int code;

        private EnqueueTask(int code, byte[] data) {
            this.data = data;
            this.code = code;
        }

        @Override
        public void run() {
            // The millisecond timestamp separates otherwise identical commands, so Command.equals
            // in handleTimeout matches only the command that was sent.
            commandQueue.add(new Command(code, data, System.currentTimeMillis()));
            // Notifies only when the queue thread is parked. Any other state means it will see the
            // new command on its next loop pass.
            if (commandThread.getState() == Thread.State.WAITING)
                synchronized (SensorConnectService.this) {SensorConnectService.this.notifyAll();}
        }
    }

    /**
     * Sends one command at a time. It sleeps on the service monitor while the queue is empty, then
     * sends under the commandQueue lock and waits on that lock until a reply or timeout removes
     * the head.
     */
    private class CommandThread extends Thread {

        /**
         * Returns a log label for a command code, or an empty string for unknown codes.
         */
        private String describe(int code){
            String describe;
            switch (code){
                case 9:
                    describe = "查询历史运动详情";
                    break;
                case 8:
                    describe = "查询当天运动详情";
                    break;
                case 7:
                    describe = "";
                    break;
                case 6:
                    describe = "查询当天每5分钟步数";
                    break;
                case 10:
                    describe = "清除所有保存于flash中的数据";
                    break;
                case 20:
                    describe = "获取传感器绑定的userId";
                    break;
                case 11:
                    describe = "获取有历史数据的日期列表";
                    break;
                case 21:
                    describe = "设置传感器绑定的userId";
                    break;
                default:
                    describe = "";
                    break;
            }
            return describe;
        }

        /**
         * Must be called with commandQueue non-empty and its lock held. Returns true only when the
         * write was accepted and the caller should wait for an answer. On false, the head has
         * already been answered with a failure reply and removed.
         */
        private boolean sendNextCommand(){
            Command command = commandQueue.get(0);
            receivedCount = 0;
            switch (command.getCode()){
                // Today's requests are stamped with the current date. Calendar months are
                // zero-based, so March gives 2 + 1 = 3.
                case 6:
                case 8: {
                    Calendar calendar = Calendar.getInstance();
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH) + 1;
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                }
                break;
                case 7:
                // History requests take the date from packet bytes 3 to 5, so handleRequest must
                // put it there. Year byte 24 gives 2024.
                case 9: {
                    byte[] data = command.getData();
                    year = data[3] + 2000;
                    month = data[4];
                    day = data[5];
                }
                break;
            }
            // Without a connection, the command fails at once instead of waiting for a timeout.
            if (gatt == null){
                Log.w("SensorConnectService", describe(command.getCode()) +
                        " bluetoothGatt == null, commandList.size = " + commandQueue.size());
                sendReply(command.getCode());
                commandQueue.remove(0);
                return false;
            }
            Log.i("SensorConnectService",describe(command.getCode()) +
                    " send : "+ ByteUtil.toHexString(command.getData()));
            BluetoothGattCharacteristic characteristic = gatt.getService(
                    UUID.fromString("")).getCharacteristic(
                    UUID.fromString(""));
            characteristic.setValue(command.getData());
            // true only means the write was queued by the stack. The device's answer arrives later
            // in onCharacteristicChanged.
            boolean write = gatt.writeCharacteristic(characteristic);
            if (write) {
                // If the timeout looper is not ready yet, no timeout is armed, and only an answer
                // can release the wait.
                if (timeoutHandler == null)
                    Log.w("SensorConnectService", "TimeOutHandler is null!");
                else {
                    Message msg = Message.obtain();
                    msg.what = command.getCode();
                    msg.obj = command;
                    // Carries the Command itself, so handleTimeout can tell whether this exact
                    // command is still in flight.
                    timeoutHandler.sendMessageDelayed(msg, 3000);
                }
                return true;
            }
            // A rejected write produces a failure reply and drops the command, so the next one can
            // be tried.
            sendReply(command.getCode());
            commandQueue.remove(0);
            return false;
        }

        /**
         * wait() inside each synchronized block releases that lock. This lets reply and timeout
         * code enter synchronized(commandQueue) and notify while the thread waits.
         */
        @Override
        public void run() {
            try {
                while(threadRunning){
                    synchronized (SensorConnectService.this) {
                        if (commandQueue.size() == 0)
                            SensorConnectService.this.wait();
                    }
                    synchronized (commandQueue) {
                        if (commandQueue.size() > 0) {
                            // Waits only after a successful write. A failed send has already
                            // removed the head, so the loop moves straight on.
                            if (sendNextCommand())
                                commandQueue.wait();
                        }
                    }
                }
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * A queued request: the code names the request type, data holds the bytes to write, and time
     * is the enqueue instant.
     */
    private class Command{
        private int code;
        private byte[] data;
        private long time;

        private Command(int code, byte[] data, long time) {
            this.code = code;
            this.data = data;
            this.time = time;
        }

        private int getCode() {
            return code;
        }

        private byte[] getData() {
            return data;
        }

        public long getTime() {
            return time;
        }

        /**
         * Two commands are equal only if code, time and every data byte match. A null argument
         * fails the instanceof test and returns false.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Command))
                return false;
            Command command = (Command) obj;
            byte[] data = command.getData();
            if (command.getCode() != code)
                return false;
            if (command.getTime() != time)
                return false;
            if (data.length != this.data.length)
                return false;
            for (int i=0;i<this.data.length;i++)
                if (this.data[i] != data[i])
                    return false;
            return true;
        }
    }

    /**
     * Each connection attempt gets its own callback, so firstConnect, writeCount and battery start
     * fresh per connection. The handshake runs in order: discover services, enable notifications,
     * write key packets, then the 0x01, 0x02, 0x03, 0x05 and 0x04 exchange in
     * onCharacteristicChanged.
     */
    private class GattCallback extends BluetoothGattCallback {

        /**
         * Makes sure the success broadcast is sent only on the first 0x04 packet of this
         * connection.
         */
        private volatile boolean firstConnect = true;
        private byte[] secretKey;
        /**
         * Counts acknowledged key writes; the repeat writes stop once it reaches 3.
         */
        private int writeCount;
        /**
         * -1 until a 0x02 packet reports the level, so failure broadcasts sent earlier carry -1.
         */
        private int battery = -1;

        /**
         * values[3] selects a block of 8 slots, and each value is a big-endian unsigned 16-bit
         * word starting at byte 4. For example, block 2 fills slots 16 to 23. The loop stops at
         * the list end, at a negative block byte, or when the packet runs short: a 12-byte packet
         * fills only 4 slots.
         */
        private void fillSteps(List<Integer> steps, byte[] values) {
            if (values.length < 4)
                return;
            int base = values[3] * 8;
            for (int i = 0; i < 8; i++) {
                int index = base + i;
                int offset = 4 + i * 2;
                if (index < 0 || index >= steps.size() || offset + 1 >= values.length)
                    break;
                steps.set(index, (values[offset] << 8 & 0xff00) | (values[offset + 1] & 0xff));
            }
        }

        /**
         * Reports the connection result in a local broadcast, with the last known battery level
         * and the device's name and address.
         */
        private void notifyConnection(boolean connect,BluetoothGatt gatt){
            Intent intent = new Intent("com.quasanor.VRSportSimple.action.SensorConnect");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isConnect", connect);
            bundle.putInt("battery",battery);
            bundle.putString("btName",gatt.getDevice().getName());
            bundle.putString("address",gatt.getDevice().getAddress());
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(SensorConnectService.this).sendBroadcast(intent);
        }

        /**
         * Only a successful connect moves on to service discovery. Every other status or state
         * closes the GATT object and reports failure.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("SensorConnectService", "The gatt status is " + status + " and new status is " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("SensorConnectService",
                        "Connect to " + gatt.getDevice().getName() + " " + gatt.getDevice().getAddress());
                gatt.discoverServices();
            } else {
                connected = false;
                gatt.close();
                // Clears the field only if it still points at this GATT object, so a newer
                // connection from connect3 is kept.
                if (SensorConnectService.this.gatt == gatt)
                    SensorConnectService.this.gatt = null;
                notifyConnection(false, gatt);
            }
        }

        /**
         * Enables notifications on the notify characteristic and writes the enable value into each
         * of its descriptors. A successful write continues in onDescriptorWrite.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("SensorConnectService", "Discover services success!");
                BluetoothGattCharacteristic characteristic =
                        gatt.getService(UUID.fromString("")).getCharacteristic(
                                UUID.fromString(""));
                if (characteristic != null) {
                    // Enabling here only affects local delivery. The device starts sending once
                    // the descriptor write below succeeds.
                    gatt.setCharacteristicNotification(characteristic, true);
                    for (final BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean write = false;
                        // writeDescriptor returns false while another GATT operation is pending,
                        // so it is tried up to 10 times. After the tenth failure, the link is
                        // reported down and disconnected.
                        for (int i = 0; i < 10; i++) {
                            write = gatt.writeDescriptor(descriptor);
                            if (write) break;
                            if (i == 9) {
                                Log.w("SensorConnectService", "Write f8f3 notify characteristic descriptor fail!");
                                notifyConnection(false, gatt);
                                gatt.disconnect();
                            }
                        }
                    }
                } else {
                    Log.w("SensorConnectService", "The f8f3 notify characteristic is null!");
                    connected = false;
                    notifyConnection(false, gatt);
                    gatt.disconnect();
                }
            } else {
                Log.w("SensorConnectService", "Discover services fail!");
                notifyConnection(false, gatt);
                gatt.disconnect();
            }
        }

        /**
         * Starts the key exchange by writing a 6-byte packet: 0x01, 0x01, then 4 key bytes.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("SensorConnectService", "The descriptor has success write");
                BluetoothGattCharacteristic characteristic =
                        gatt.getService(UUID.fromString("")).getCharacteristic(
                                UUID.fromString(""));
                if (characteristic != null) {

                    // Four random bytes from the int, with byte 2 replaced by a check value
                    // derived from bytes 0, 1 and 3.
                    SecureRandom random = new SecureRandom();
                    int rand = random.nextInt();
                    byte[] key = ByteUtil.intToBytes(rand);
                    byte xor = (byte) (key[0] ^ key[1] ^ key[3]);
                    // Keeps the high nibble of the XOR and inverts the low one. For example, XOR
                    // 0x5A gives 0x50 | 0x05 = 0x55.
                    key[2] = (byte) ((xor & 0xf0) | (~(xor) & 0x0f));
                    byte[] pkg = new byte[6];
                    pkg[0] = 0x01;
                    pkg[1] = 0x01;
                    pkg[2] = key[0];
                    pkg[3] = key[1];
                    pkg[4] = key[2];
                    pkg[5] = key[3];
                    characteristic.setValue(pkg);
                    Log.i("SensorConnectService", writeCount + ". Secret key written");
                    gatt.writeCharacteristic(characteristic);
                } else {
                    Log.w("SensorConnectService", "The f8f2 write characteristic is null!");
                    connected = false;
                    notifyConnection(false, gatt);
                    gatt.disconnect();
                }
            } else {
                Log.w("SensorConnectService", "Write descriptor fail!");
                notifyConnection(false, gatt);
                gatt.disconnect();
            }
        }

        /**
         * @param status:0 success
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Handles only acknowledgements of key packets, where byte 1 is 0x01. Acknowledged
            // command writes need no action here, because their answers arrive as notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("SensorConnectService", "The characteristic has success write and value is " +
                        ByteUtil.toHexString(characteristic.getValue()));
                if (characteristic.getValue()[1] == 0x01) {
                    // The first key goes out from onDescriptorWrite, and acknowledgements 1 and 2
                    // each trigger a fresh key. Acknowledgement 3 stops the repeats, so three key
                    // packets are written in all.
                    writeCount++;
                    // write count less than 3
                    if (writeCount < 3) {
                        SecureRandom random = new SecureRandom();
                        int rand = random.nextInt();
                        secretKey = ByteUtil.intToBytes(rand);
                        byte xor = (byte) (secretKey[0] ^ secretKey[1] ^ secretKey[3]);
                        secretKey[2] = (byte) ((xor & 0xf0) | (~(xor) & 0x0f));
                        byte[] pkg = new byte[6];
                        pkg[0] = 0x01;
                        pkg[1] = 0x01;
                        pkg[2] = secretKey[0];
                        pkg[3] = secretKey[1];
                        pkg[4] = secretKey[2];
                        pkg[5] = secretKey[3];
                        characteristic.setValue(pkg);
                        gatt.writeCharacteristic(characteristic);
                        Log.i("SensorConnectService", writeCount + ". Secret key written");
                    }
                }
            } else {
                Log.w("SensorConnectService", "Write characteristic fail!");
                notifyConnection(false, gatt);
                gatt.disconnect();
            }
        }

        /**
         * Every packet has at least three bytes: byte 1 is the group and byte 2 is the sub-type or
         * status. Handshake groups answer by writing the next handshake packet. Groups 0x07 and
         * 0x06 answer queued commands.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            if (values == null || values.length < 3)
                return;
            byte[] pkg;
            // All outgoing packets go to the write characteristic of the service that sent this
            // notification.
            BluetoothGattCharacteristic writeCharacteristic =
                    characteristic.getService().getCharacteristic(
                            UUID.fromString(""));
            switch (values[1]) {
                // Answers to the user id commands. Sub-type 1 confirms a set (what 21, arg1 1),
                // and sub-type 2 returns the stored id (what 20).
                case 0x07:
                    Log.d("SensorConnectService",ByteUtil.toHexString(values));
                    if (replyMessenger != null){
                        Message msg = Message.obtain();
                        switch (values[2]){
                            case 1:
                                msg.what = 21;
                                msg.arg1 = 1;
                                break;
                            case 2:
                                msg.what = 20;
                                // A short packet, or a first id byte of 0xff, is reported as an
                                // empty userId. Otherwise the 8 bytes at offset 3 are sent as a
                                // decimal string.
                                if (values.length < 11 || (values[3] & 0xff) == 0xff){
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("userId","");
                                    msg.setData(bundle);
                                }
                                else {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("userId",String.valueOf(ByteUtil.readLong(values,3)));
                                    msg.setData(bundle);
                                }
                                break;
                        }
                        try {
                            replyMessenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Any sub-type other than 1 is treated as the answer to the get command, code
                    // 20.
                    synchronized (commandQueue){
                        removeAnswered(values[2] == 1 ? 21 : 20);
                        commandQueue.notifyAll();
                    }
                    break;
                // The device answered the key: request the battery level next by writing 0x01,
                // 0x02.
                case 0x01:
                    Log.i("SensorConnectService", "Write secret key " + (values[2] == 0x01 ? "success" : "fail"));
                    pkg = new byte[2];
                    pkg[0] = 0x01;
                    pkg[1] = 0x02;
                    writeCharacteristic.setValue(pkg);
                    gatt.writeCharacteristic(writeCharacteristic);
                    break;
                // The battery level is the unsigned byte 2, so 0xC8 reads as 200. The reply is the
                // user profile packet: 0x01, 0x03, 0x02, a flag byte, age, weight and height.
                case 0x02:
                    battery = (int) (values[2] & 0xff);
                    Log.i("SensorConnectService", "The battery is " + battery);
                    SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    pkg = new byte[7];
                    pkg[0] = 0x01;
                    pkg[1] = 0x03;
                    pkg[2] = 0x02;
                    // The flag byte is 0 when the stored string equals "1", which is also the
                    // default, and 1 otherwise.
                    pkg[3] = sp.getString("", "1").equals("1") ? (byte) 0 : (byte) 1;
                    // Byte.parseByte throws a NumberFormatException if the stored age is not a
                    // number from -128 to 127.
                    pkg[4] = Byte.parseByte(sp.getString("age", "18"));
                    // Floats are cast to byte: 50.0 sends 50, while 170.0 wraps to -86, which is
                    // the same bit pattern 0xAA.
                    pkg[5] = (byte) (sp.getFloat("weightFloat", 50f) + 0);
                    pkg[6] = (byte) (sp.getFloat("heightFloat", 170f) + 0);
                    writeCharacteristic.setValue(pkg);
                    gatt.writeCharacteristic(writeCharacteristic);
                    break;
                // Next step syncs the clock: year minus 2000, then month (converted from
                // Calendar's zero-based value), day, hour, minute and second. For example, 2024
                // sends 24.
                case 0x03:
                    Log.i("SensorConnectService", "Set user information " + (values[2] == 0x01 ? "success" : "fail"));
                    Calendar calendar = Calendar.getInstance();
                    pkg = new byte[8];
                    pkg[0] = 0x01;
                    pkg[1] = 0x05;
                    pkg[2] = (byte) (calendar.get(Calendar.YEAR) - 2000);
                    pkg[3] = (byte) (calendar.get(Calendar.MONTH) + 1);
                    pkg[4] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                    pkg[5] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                    pkg[6] = (byte) calendar.get(Calendar.MINUTE);
                    pkg[7] = (byte) calendar.get(Calendar.SECOND);
                    writeCharacteristic.setValue(pkg);
                    gatt.writeCharacteristic(writeCharacteristic);
                    break;
                // After the clock sync, 0x01, 0x04 asks for the summary that completes the
                // handshake.
                case 0x05:
                    Log.i("SensorConnectService", "Sync date and time " + (values[2] == 0x01 ? "success" : "fail"));
                    pkg = new byte[2];
                    pkg[0] = 0x01;
                    pkg[1] = 0x04;
                    writeCharacteristic.setValue(pkg);
                    gatt.writeCharacteristic(writeCharacteristic);
                    break;
                // The summary marks the link as usable. Each 0x04 packet is also forwarded to the
                // client as what 3 with a BandSummary built from the raw bytes.
                case 0x04:
                    connected = true;
                    if (firstConnect) {
                        firstConnect = false;
                        notifyConnection(true, gatt);
                    }
                    if (replyMessenger != null) {
                        Message msg = Message.obtain();
                        msg.what = 3;
                        msg.obj = new BandSummary(values);
                        try {
                            replyMessenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Data packets for queued commands. Sub-types below 0xfb carry records. The
                // sub-types 0xfb to 0xff end a reply: each sends the accumulated result and
                // removes the answered command.
                case 0x06:
                    Log.d("SensorConnectService",ByteUtil.toHexString(values));
                    // Masked to unsigned, so the terminators compare as 0xfb to 0xff rather than
                    // as negative bytes.
                    switch (values[2] & 0xff) {
                        // Today's steps go straight into the long-lived todaySteps list and do not
                        // count toward receivedCount.
                        case 0x01: {
                            fillSteps(todaySteps, values);
                        }
                        break;
                        case 0x02: {
                            // This lock is the callback instance, guarding the lazy creation and
                            // the counter. The accumulated data is read and reset by the
                            // terminator cases.
                            synchronized (this) {
                                if (historySteps == null) {
                                    historySteps = Collections.synchronizedList(new ArrayList<Integer>(288));
                                    for (int i=0;i<288;i++)
                                        historySteps.add(0);
                                }
                                receivedCount++;
                            }
                            fillSteps(historySteps, values);
                        }
                        break;
                        // Segment packets shorter than 17 bytes are ignored, because parseDetail
                        // reads up to byte 16.
                        case 0x03: {
                            if (values.length < 17)
                                break;
                            synchronized (this) {
                                if (currentDetailList == null)
                                    currentDetailList = Collections.synchronizedList(new ArrayList<DailySummary.SportSegment>());
                                if (currentDetail == null)
                                    currentDetail = new DailySummary(true, year,month,day,currentDetailList);
                                receivedCount++;
                            }
                            // Each segment is also added to the day's running totals of steps,
                            // calories, duration and distance.
                            DailySummary.SportSegment sportSegment = parseDetail(values);
                            currentDetailList.add(sportSegment);
                            currentDetail.addSteps(sportSegment.getSteps());
                            currentDetail.addCalories(sportSegment.getCalories());
                            currentDetail.addDuration(sportSegment.getDuration());
                            currentDetail.addDistance(sportSegment.getDistance());
                        }
                        break;
                        // Same as today's detail, but kept in the history accumulators and stamped
                        // with the requested date.
                        case 0x04: {
                            if (values.length < 17)
                                break;
                            synchronized (this) {
                                if (historyDetailList == null)
                                    historyDetailList = Collections.synchronizedList(new ArrayList<DailySummary.SportSegment>());
                                if (historyDetail == null)
                                    historyDetail = new DailySummary(true, year,month,day,historyDetailList);
                                receivedCount++;
                            }
                            DailySummary.SportSegment sportSegment = parseDetail(values);
                            historyDetailList.add(sportSegment);
                            historyDetail.addSteps(sportSegment.getSteps());
                            historyDetail.addCalories(sportSegment.getCalories());
                            historyDetail.addDuration(sportSegment.getDuration());
                            historyDetail.addDistance(sportSegment.getDistance());
                        }
                        break;
                        case 0x05:
                            Log.d("SensorConnectService", "清除保存于flash中的数据成功！");
                            break;
                        // One date per packet: year offset at byte 4, month at byte 5 and day at
                        // byte 6. A date already in the list is not added again.
                        case 0x06: {
                            if (values.length < 7)
                                break;
                            synchronized (this) {
                                if (dateList == null)
                                    dateList = new ArrayList<CalendarDay>();
                                boolean has = false;
                                for (CalendarDay item : dateList) {
                                    if (item.getYear() == 2000 + values[4] &&
                                            item.getMonth() == values[5] &&
                                            item.getDay() == values[6])
                                        has = true;
                                }
                                if (!has)
                                    dateList.add(new CalendarDay(values[4] + 2000, values[5], values[6]));
                            }
                        }
                        break;
                        // End of the date list. If no date packets arrived, dateList is still null
                        // when it is put into the bundle.
                        case 0xfc:
                            if (replyMessenger != null) {
                                Message msg = Message.obtain();
                                msg.what = 11;
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("dateList",dateList);
                                msg.setData(bundle);
                                try {
                                    replyMessenger.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The list is reset after sending, so the next date request starts
                            // empty.
                            synchronized (this) {
                                dateList = null;
                            }
                            synchronized (commandQueue) {
                                removeAnswered(11);
                                commandQueue.notifyAll();
                            }
                            break;
                        // End of today's detail. With no segments, the reply is an empty summary
                        // flagged false. Otherwise segments are sorted by their natural ordering
                        // before sending.
                        case 0xfd:
                            if (replyMessenger != null) {
                                Message msg = Message.obtain();
                                msg.what = 8;
                                if (receivedCount == 0)
                                    msg.obj = new DailySummary(false, year,month,day,null);
                                else{
                                    Collections.sort(currentDetailList);
                                    synchronized (this) {
                                        msg.obj = currentDetail;
                                    }
                                }
                                try {
                                    replyMessenger.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The accumulators are cleared even when no client is registered, so
                            // data from this reply never leaks into the next one.
                            currentDetail = null;
                            currentDetailList = null;
                            synchronized (commandQueue) {
                                removeAnswered(8);
                                commandQueue.notifyAll();
                            }
                            break;
                        // End of history steps. receivedCount is the number of 0x02 packets, and
                        // the filled list goes out only if at least one arrived.
                        case 0xfe:
                            if (replyMessenger != null) {
                                Message msg = Message.obtain();
                                msg.what = 7;
                                msg.obj = receivedCount == 0 ? new SleepRecord(false, year,month,day,null) : new SleepRecord(true, year,month,day,historySteps);
                                try {
                                    replyMessenger.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A new list is created for the next request instead of reusing this
                            // one, which now belongs to the reply.
                            historySteps = null;
                            synchronized (commandQueue) {
                                removeAnswered(7);
                                commandQueue.notifyAll();
                            }
                            break;
                        // End of history detail, handled like 0xfd but with the history
                        // accumulators and reply code 9.
                        case 0xfb:
                            if (replyMessenger != null){
                                Message msg = Message.obtain();
                                msg.what = 9;
                                if (receivedCount == 0)
                                    msg.obj = new DailySummary(false, year,month,day,null);
                                else{
                                    Collections.sort(historyDetailList);
                                    synchronized (this) {
                                        msg.obj = historyDetail;
                                    }
                                }
                                try {
                                    replyMessenger.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            historyDetail = null;
                            historyDetailList = null;
                            synchronized (commandQueue) {
                                removeAnswered(9);
                                commandQueue.notifyAll();
                            }
                            break;
                        // End of today's steps. The reply is flagged true whatever the packet
                        // count, and carries the shared todaySteps list itself.
                        case 0xff:
                            if (replyMessenger != null) {
                                Message msg = Message.obtain();
                                msg.what = 6;
                                msg.obj = new SleepRecord(true,year,month,day,todaySteps);
                                try {
                                    replyMessenger.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            synchronized (commandQueue) {
                                removeAnswered(6);
                                commandQueue.notifyAll();
                            }
                            break;
                    }
                    break;
            }
        }

    }

}
