package com.quasanor.VRSportSimple.support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.baidu.location.LocationClient;
import com.crrepa.ble.BleClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrolin.framework.RequestDispatcher;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import stubserver.BackendServer;

/**
 * Base of the tests that run the app against the stub server: starts the server on 127.0.0.1,
 * points the app at it, and resets the stand-ins' devices and accounts after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty(RequestDispatcher.SERVER_PROPERTY, server.base());
    }

    /** A new, empty server, for the tests that want one each. */
    protected static void restartServer() throws Exception {
        server.stop();
        startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(RequestDispatcher.SERVER_PROPERTY);
    }

    @Before
    public void resetDevices() {
        LocationClient.setFix(null);
        BleClient.addBand(null);
        ShareSDK.setAccount(Wechat.NAME, null);
        ShareSDK.setAccount(QQ.NAME, null);
        // FileProvider keeps the roots it resolved once, while every test gets new folders.
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void resetDevicesAfter() {
        resetDevices();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own preferences file. */
    protected static SharedPreferences prefs() {
        return context().getSharedPreferences(context().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper until the condition holds (requests answer on other threads); a
     * condition that throws, e.g. on a list row not bound yet, does not hold yet.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** An account registered on the server by phone, its code asked first, as another user's app does; its id. */
    protected static String register(String phone) {
        api("app!smsVerification", "userPhone", phone);
        return api("app!register", "userPhone", phone, "userPassword", "secret1").getAsJsonObject("msg").get("userId").getAsString();
    }

    /** Sends a request straight to the server, as another user's app would: ns!method, then key, value pairs. */
    protected static JsonObject api(String action, String... pairs) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < pairs.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(server.base() + "/vrbicycle/" + action + ".action").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
