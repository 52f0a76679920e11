/*
 * Exercises BandConnectService through its Messenger the way a client would. band() registers a
 * band object with BleClient, saveBand() stores its name and address in preferences, and bind()
 * creates the service, waits for its background connect and binds. Each send sets replyTo to the
 * test's own Messenger, whose handler copies every answer into got, and idles the main looper so
 * answers have arrived before the assertions. Tests then check the answers' what codes and values,
 * or the settings map kept on the band object.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.crrepa.ble.BleClient;
import com.crrepa.ble.conn.b_2;
import com.crrepa.ble.conn.bean.CRPHreatRateInfo;
import com.crrepa.ble.conn.bean.c;
import com.crrepa.ble.conn.bean.d;
import com.google.gson.Gson;
import com.quasanor.VRSportSimple.bean.BandStepInfo;
import com.quasanor.VRSportSimple.service.BandConnectService;
import com.quasanor.VRSportSimple.support.ServerTest;
import com.quasanor.VRSportSimple.util.BackgroundRunner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J75: a client of the band service registers, sends band commands and gets the band's answers. */
public class BandTest extends ServerTest {

    /**
     * Copies, because the looper recycles a message as soon as its handler returns.
     */
    private final List<Message> got = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            got.add(Message.obtain(msg));
        }
    });

    private static b_2 band() {
        // Uses the same address that saveBand stores.
        b_2 band = new b_2("AA:BB:CC:DD:EE:03");
        BleClient.addBand(band);
        return band;
    }

    private static void saveBand() {
        // commit writes synchronously, so the values are stored before the service is created.
        prefs().edit().putString("BTBandName", "Band").putString("BTBandAddress", "AA:BB:CC:DD:EE:03").commit();
    }

    /** The service bound as a client binds it, once its background connect has run. */
    private static Messenger bind() {
        // Created but never started; the binder comes from onBind with an intent naming the
        // service.
        BandConnectService service = Robolectric.buildService(BandConnectService.class).create().get();
        connected();
        return new Messenger(service.onBind(new Intent(context(), BandConnectService.class)));
    }

    /** The band is joined on the runner's single thread: waits for the tasks given before. */
    private static void connected() {
        // A latch task queued behind the connect; its countdown proves the earlier tasks ran, and
        // 10 seconds without it fails the test.
        CountDownLatch done = new CountDownLatch(1);
        BackgroundRunner.execute(done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void send(Messenger service, int what, int arg1) {
        // Carries what and arg1 only, with arg2 0; replyTo names the test's Messenger for the
        // answer.
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.replyTo = client;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        // Idling runs the service's handling and delivers its answer to client.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BandStepInfo steps(Message msg) {
        return (BandStepInfo) msg.getData().getSerializable("stepInfo");
    }

    @Test
    public void readingsComeBackToTheClient() {
        b_2 band = band();
        band.battery = 64;
        band.goalSteps = 8000;
        band.queryResult = 3;
        band.steps = new d(5200, 3900, 210);
        band.pastSteps.put(1, new d(7000, 5100, 300));
        band.pastSteps.put(2, new d(4000, 2800, 150));
        band.sleep = new c(120, 300);
        band.pastSleep.put(3, new c(90, 310));
        band.pastSleep.put(4, new c(60, 200));
        // -76 as an unsigned byte is -76 + 256 = 180, the value expected in the heart rate answer.
        band.heartRate = -76; // the band's byte for 180
        band.systolic = 118;
        band.diastolic = 76;
        band.todayHeartRates = new CRPHreatRateInfo(Arrays.asList(70, 75));
        band.yesterdayHeartRates = new CRPHreatRateInfo(Arrays.asList(64));
        saveBand();
        Messenger service = bind();
        // -1 registers this client and brings no answer, so got holds only the thirteen replies to
        // the commands below.
        send(service, -1, 0);
        for (int what : new int[] {2, 6, 25, 8, 9, 10, 11, 12, 13, 14, 21, 19, 20}) {
            send(service, what, 0);
        }
        int[] whats = new int[got.size()];
        for (int i = 0; i < whats.length; i++) whats[i] = got.get(i).what;
        // One answer per command, in order, except that command 20 is answered with what 19 like
        // command 19.
        assertEquals(Arrays.toString(new int[] {2, 6, 25, 8, 9, 10, 11, 12, 13, 14, 21, 19, 19}), Arrays.toString(whats));
        assertEquals(64, got.get(0).arg1);
        assertEquals(8000, got.get(1).arg1);
        assertEquals(3, got.get(2).arg1);
        assertEquals(5200, steps(got.get(3)).getSteps());
        assertEquals(3900, steps(got.get(3)).getDistance());
        assertEquals("210.00", steps(got.get(3)).getCaloriesStr());
        assertEquals(7000, steps(got.get(4)).getSteps());
        assertEquals(2800, steps(got.get(5)).getDistance());
        // Sleep answers carry the band object's own instances, hence assertSame.
        assertSame(band.sleep, got.get(6).obj);
        assertSame(band.pastSleep.get(3), got.get(7).obj);
        assertSame(band.pastSleep.get(4), got.get(8).obj);
        assertEquals(180, got.get(9).arg1);
        // Answer 10, to command 21, has diastolic in arg1 and systolic in arg2.
        assertEquals(76, got.get(10).arg1);
        assertEquals(118, got.get(10).arg2);
        // Heart rate lists are compared through their JSON form.
        assertEquals("{\"measureData\":[70,75]}", new Gson().toJson(got.get(11).obj));
        assertEquals("{\"measureData\":[64]}", new Gson().toJson(got.get(12).obj));
    }

    @Test
    public void settingsReachTheBand() {
        b_2 band = band();
        saveBand();
        Messenger service = bind();
        // Each command writes one settings entry; arguments pass through, so 26 with 0 gives
        // timeFormat 0, 28 with 2 orientation 2, 30 with 1 hand 1, 32 with 1 lightScreen true and
        // 34 with 0 sedentary false.
        send(service, 3, 0);
        send(service, 4, 0);
        send(service, 17, 0);
        send(service, 26, 0);
        send(service, 28, 2);
        send(service, 30, 1);
        send(service, 32, 1);
        send(service, 34, 0);
        // Command 3 sets the time, checked only to be a Long.
        assertTrue(band.settings.get("time") instanceof Long);
        assertEquals(true, band.settings.get("find"));
        assertEquals(true, band.settings.get("heartRate24h"));
        assertEquals(0, band.settings.get("timeFormat"));
        assertEquals(2, band.settings.get("orientation"));
        assertEquals(1, band.settings.get("hand"));
        assertEquals(true, band.settings.get("lightScreen"));
        assertEquals(false, band.settings.get("sedentary"));
        // 18 turns off what 17 turned on; 22 likewise ends the measuring that 21 started.
        send(service, 18, 0);
        assertEquals(false, band.settings.get("heartRate24h"));
        send(service, 21, 0);
        assertEquals(true, band.settings.get("measuring"));
        send(service, 22, 0);
        assertEquals(false, band.settings.get("measuring"));
        // out-of-range values fall back: 24-hour clock, orientation 1, left hand
        send(service, 26, 5);
        send(service, 28, 7);
        send(service, 30, 2);
        assertEquals(1, band.settings.get("timeFormat"));
        assertEquals(1, band.settings.get("orientation"));
        assertEquals(0, band.settings.get("hand"));
    }

    // No band chosen yet: the service waits; -4 connects once one is; a client registered twice
    // gets one answer, none after -2; -3 lets the band go.
    @Test
    public void noBandWaitsAndARepeatedClientGetsOneAnswer() {
        b_2 band = band();
        band.battery = 40;
        Messenger service = bind();
        // With no band saved, bind's background connect leaves band.c() false.
        assertFalse(band.c());
        saveBand();
        // After saving, -4 queues a connect, and connected() waits for it to run.
        send(service, -4, 0);
        connected();
        assertTrue(band.c());
        // Registering twice still yields a single answer to command 2.
        send(service, -1, 0);
        send(service, -1, 0);
        send(service, 2, 0);
        assertEquals(1, got.size());
        assertEquals(40, got.get(0).arg1);
        // After -2 the client gets no further answers.
        send(service, -2, 0);
        send(service, 2, 0);
        assertEquals(1, got.size());
        // -3 leaves band.c() false and clears the service's static isConnected flag.
        send(service, -3, 0);
        assertFalse(band.c());
        assertFalse(BandConnectService.isConnected);
    }
}
