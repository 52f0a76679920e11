/*
 * Drives the app's account journeys under Robolectric against the test server from ServerTest:
 * update offers and downloads, phone, mail and third-party log in, registration with body data,
 * password and contact changes, and log out. Each test builds MainActivity, acts on the current
 * fragment's views through the type and click helpers, and then checks toasts, dialogs, shared
 * preferences and the server's own records fetched with api. Clicks idle the main looper so posted
 * work runs at once, while answers from the server are waited for with await. Each test registers
 * its own phone number or mailbox.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quasanor.VRSportSimple.activity.MainActivity;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.group.GroupListFragment;
import com.quasanor.VRSportSimple.fragment.HomeFragment;
import com.quasanor.VRSportSimple.fragment.LoginFragment;
import com.quasanor.VRSportSimple.fragment.PersonalFragment;
import com.quasanor.VRSportSimple.fragment.RegisterFragment;
import com.quasanor.VRSportSimple.fragment.RegisterResultFragment;
import com.quasanor.VRSportSimple.fragment.ResetPasswordFragment;
import com.quasanor.VRSportSimple.fragment.ReviseContactFragment;
import com.quasanor.VRSportSimple.service.UpdateAppService;
import com.quasanor.VRSportSimple.support.ServerTest;
import com.quasanor.VRSportSimple.util.FileUtil;
import com.quasanor.VRSportSimple.util.SensorServiceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class AccountTest extends ServerTest {

    /** The server keeps its releases through the class, so each test publishes a newer one. */
    private static int level = 1;

    // ---------------------------------------------------------------- J3 app update

    @Test
    public void sportTabOffersUpdateThenDownloadsAndAsksToInstall() throws Exception {
        // A 300000-byte archive of seeded random bytes, so the download can be compared byte for
        // byte and the size warning reads 0.3M.
        byte[] apk = new byte[300000];
        new java.util.Random(3).nextBytes(apk);
        // Publishes a release one level above any published before it, with '@'-separated notes;
        // only the file name of the returned path is kept, to find the download later.
        String apkName = new File(server.addRelease(++level, level + ".0", apk, "faster@smaller@fixes", false)).getName();
        // Starting logged in leads to the version check, whose offer dialog is waited for below.
        MainActivity activity = startLoggedIn("13800000001");
        Dialog offer = awaitDialog(R.id.tv_newest_version);
        assertEquals(level + ".0", text(offer, R.id.tv_newest_version));
        // The notes' second item, numbered: "faster@smaller@fixes" split on '@' gives "smaller" at
        // position 2.
        assertEquals("2.smaller", text(offer, R.id.tv_text2));
        click(offer, R.id.ly_confirm);
        // Confirming records the offered level as ignoreLevel, just as cancelling does in
        // cancelledUpdateIsNotOfferedAgain.
        assertEquals(level, prefs().getInt("ignoreLevel", 0));
        Dialog sizeWarning = ShadowDialog.getLatestDialog();
        // The confirm leads to a second dialog giving the download size: 300000 bytes read as
        // "0.3M".
        assertEquals(context().getString(R.string.rate_of_flow_about, "0.3M"), text(sizeWarning, R.id.tv_text));
        click(sizeWarning, R.id.ly_confirm);

        // The installed app and the archive get the same signature, so the downloaded package is
        // accepted.
        Signature signature = new Signature(new byte[]{1, 2, 3});
        signArchive(apkName, signature, signature);
        // The confirm asked the activity to start UpdateAppService; Robolectric only records
        // started services, so its intent is run here by hand.
        ServiceController<UpdateAppService> service = runService(shadowOf(activity).getNextStartedService());
        // The service stops itself once done; the install request it started is then read from the
        // application.
        Intent install = awaitStartedActivity(service);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The archive is handed over through the app's FileProvider authority rather than a bare
        // file path.
        assertEquals("com.quasanor.VRSportSimple.fileProvider", install.getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(apkFile(apkName).toPath()));
    }

    @Test
    public void updateOfAnotherSignatureIsNotInstalled() throws Exception {
        // A three-byte release whose archive will be signed differently from the installed app.
        String apkName = new File(server.addRelease(++level, level + ".0", new byte[]{9, 9, 9}, "x", false)).getName();
        MainActivity activity = startLoggedIn("13800000011");
        click(awaitDialog(R.id.tv_newest_version), R.id.ly_confirm);
        click(ShadowDialog.getLatestDialog(), R.id.ly_confirm);
        // The installed signature and the archive signature differ, so this download must be
        // refused.
        signArchive(apkName, new Signature(new byte[]{1, 2, 3}), new Signature(new byte[]{7, 7, 7}));
        ServiceController<UpdateAppService> service = runService(shadowOf(activity).getNextStartedService());
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        // The service stops without asking for an install, and the refused file is gone from the
        // app directory.
        assertNull(shadowOf((Application) context()).getNextStartedActivity());
        assertFalse(apkFile(apkName).exists());
    }

    @Test
    public void cancelledUpdateIsNotOfferedAgain() {
        // A fresh level, so this test's offer is newer than any ignoreLevel recorded by earlier
        // tests.
        server.addRelease(++level, level + ".0", new byte[]{1}, "x", false);
        MainActivity activity = startLoggedIn("13800000021");
        click(awaitDialog(R.id.tv_newest_version), R.id.ly_cancel);
        // Cancelling still records the level, and that is what silences the offer on the next
        // start.
        assertEquals(level, prefs().getInt("ignoreLevel", 0));
        assertNull(shadowOf(activity).getNextStartedService());
        Dialog first = ShadowDialog.getLatestDialog();
        // A second MainActivity runs the version check again while the same release is still on
        // the server.
        Robolectric.buildActivity(MainActivity.class).setup();
        // settle waits out the check's answer, which should bring no new dialog.
        settle();
        // Reference equality: the latest dialog is still the one from the first launch.
        assertTrue(first == ShadowDialog.getLatestDialog());
    }

    // ---------------------------------------------------------------- J4 log in

    @Test
    public void mailLoginStoresProfileAndOpensSportTab() {
        // Registers over the API, not the UI, so the test starts at the login screen with a known
        // account.
        String userId = register("runner@example.com", "secret");
        // The login button asks for location permission before any other check, so it is granted
        // first.
        grantLocation();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity, R.id.edit_text_name, "runner@example.com");
        type(activity, R.id.edit_text_pwd, "secret");
        click(activity, R.id.img_login);
        // Login lands on HomeFragment only after the server answers; await polls until it does.
        await(() -> activity.getCurrentFragment() instanceof HomeFragment);
        assertEquals(context().getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("isLogin", false));
        assertEquals(userId, prefs().getString("userId", ""));
        // No nickname was registered, yet the profile's nickname comes back as "runner", the
        // mailbox name before '@'.
        assertEquals("runner", prefs().getString("nickname", ""));
        // Index 2 of the tab host is the sport tab that a successful login opens.
        assertEquals(2, ((TabHost) view(activity, android.R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void loginChecksRunInTheirOrder() {
        register("13800000002", "secret");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no permission yet, even empty fields bring the location prompt, so permission is
        // checked before anything typed.
        click(activity, R.id.img_login);
        assertEquals(context().getString(R.string.location_permission), text(ShadowDialog.getLatestDialog(), R.id.tv_prompt));
        grantLocation();
        // Clears earlier toasts so each assertion below reads only the toast of its own click.
        ShadowToast.reset();
        click(activity, R.id.img_login);
        // Name and password are both empty here, yet the password toast comes first.
        assertEquals(context().getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        // 51 copies of 'a', built from a NUL-filled array; this length is refused.
        type(activity, R.id.edit_text_pwd, new String(new char[51]).replace('\0', 'a'));
        click(activity, R.id.img_login);
        assertEquals(context().getString(R.string.password_too_long), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.edit_text_pwd, "wrong");
        // The active network is saved and cleared, so the next click sees no connection; it is
        // restored right after.
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, R.id.img_login);
        // The name field is still empty, so the network check runs before any phone number check.
        assertEquals(context().getString(R.string.please_connect_network), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Ten digits: refused for length before the number itself is looked at.
        type(activity, R.id.edit_text_name, "1380000000");
        click(activity, R.id.img_login);
        assertEquals(context().getString(R.string.phone_number_length_error), ShadowToast.getTextOfLatestToast());
        // Eleven digits beginning with 12 pass the length check but fail the number check.
        type(activity, R.id.edit_text_name, "12800000002");
        click(activity, R.id.img_login);
        assertEquals(context().getString(R.string.phone_number_error), ShadowToast.getTextOfLatestToast());
        // A valid registered number with the wrong password finally reaches the server.
        type(activity, R.id.edit_text_name, "13800000002");
        click(activity, R.id.img_login);
        // The progress dialog closes once the server answers; its refusal text is shown as the
        // toast.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);
        assertFalse(prefs().getBoolean("isLogin", false));
    }

    // ---------------------------------------------------------------- J5 third-party log in

    @Test
    public void weChatLoginRegistersTheAccountAndOpensHome() {
        // The account ShareSDK hands back for the WeChat sign-in: a union id, a name and a gender.
        PlatformDb account = new PlatformDb();
        account.put("unionid", "wx-union-1");
        account.put("userName", "Wei");
        account.put("userGender", "f");
        ShareSDK.setAccount(Wechat.NAME, account);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.img_weChat);
        await(() -> activity.getCurrentFragment() instanceof HomeFragment);
        assertEquals("Wei", prefs().getString("nickname", ""));
        // Gender "f" is stored as sex "2".
        assertEquals("2", prefs().getString("sex", ""));
        // The server's own record carries the WeChat name, so the sign-in registered the account
        // there too.
        assertEquals("Wei", api("app!userMsg", "userId", prefs().getString("userId", "")).getAsJsonObject("msg").get("userNickName").getAsString());
    }

    @Test
    public void cancelledSignInUnlocksTheOtherPlatform() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No WeChat account is set, so this sign-in ends without one; the progress dialog closing
        // marks its end.
        click(activity, R.id.img_weChat);
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        PlatformDb account = new PlatformDb();
        account.put("userId", "qq-7");
        account.put("userName", "Q");
        ShareSDK.setAccount(QQ.NAME, account);
        // A QQ sign-in after the failed WeChat one still goes through and logs in.
        click(activity, R.id.img_qq);
        await(() -> activity.getCurrentFragment() instanceof HomeFragment);
        assertEquals("Q", prefs().getString("nickname", ""));
    }

    // ---------------------------------------------------------------- J6, J7 register and body data

    @Test
    public void registerWithCodeThenGiveBodyData() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.btn_register);
        assertTrue(activity.getCurrentFragment() instanceof RegisterFragment);
        // Phone and code are proven through the UI, with the code read from the server.
        proveContact(activity, "13900000003");
        type(activity, R.id.edit_text_pwd, "newpass");
        click(activity, R.id.btn_confirm);
        // The new account moves to RegisterResultFragment with its userId already stored.
        await(() -> activity.getCurrentFragment() instanceof RegisterResultFragment);
        String userId = prefs().getString("userId", "");

        click(activity, R.id.btn_complete);
        // Completing with nothing chosen reports the missing birthday first.
        assertEquals(context().getString(R.string.no_choose_birthday), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.rb_female);
        // Each picker is confirmed without changes, so its starting value is what gets saved.
        click(activity, R.id.ly_birthday);
        click(ShadowDialog.getLatestDialog(), R.id.tv_confirm);
        click(activity, R.id.btn_complete);
        // With a birthday chosen, height is the next missing value reported.
        assertEquals(context().getString(R.string.no_choose_height), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.ly_height);
        click(ShadowDialog.getLatestDialog(), R.id.tv_confirm);
        click(activity, R.id.ly_weight);
        click(ShadowDialog.getLatestDialog(), R.id.tv_confirm);
        click(activity, R.id.btn_complete);
        // The final confirmation's OK sends the body data and goes home.
        click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        await(() -> activity.getCurrentFragment() instanceof HomeFragment);

        JsonObject user = api("app!userMsg", "userId", userId).getAsJsonObject("msg");
        assertEquals("13900000003", user.get("userPhone").getAsString());
        // The untouched pickers' starting values: birthday 1990-06-15, height 160.5 and weight
        // 50.5.
        assertEquals("1990-06-15", user.get("userBirthDay").getAsString());
        assertEquals(160.5, user.get("userHeight").getAsDouble(), 0.01);
        assertEquals(50.5, user.get("userWeight").getAsDouble(), 0.01);
        assertEquals(160.5f, prefs().getFloat("heightFloat", 0), 0.01);
        // The password typed during registration works on the server.
        assertTrue(api("app!login", "userPhone", "13900000003", "userPassword", "newpass").get("result").getAsString().equals("success"));
    }

    @Test
    public void wrongOrStaleCodeIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.btn_register);
        proveContact(activity, "13900000004");
        type(activity, R.id.edit_text_pwd, "newpass");
        // A code with an extra leading 'x' can never match.
        type(activity, R.id.edit_text_code, "x" + server.lastCode("13900000004"));
        click(activity, R.id.btn_confirm);
        assertEquals(context().getString(R.string.verification_code_error), ShadowToast.getTextOfLatestToast());
        // The right code for 13900000004, but the account field now holds another number, so the
        // code no longer fits and is refused too.
        type(activity, R.id.edit_text_code, server.lastCode("13900000004"));
        type(activity, R.id.edit_text_account, "13900000005");
        click(activity, R.id.btn_confirm);
        assertEquals(context().getString(R.string.verification_code_error), ShadowToast.getTextOfLatestToast());
        // Both refusals leave the register screen in place.
        assertTrue(activity.getCurrentFragment() instanceof RegisterFragment);
    }

    // ---------------------------------------------------------------- J8 password, J9 contact

    @Test
    public void forgottenPasswordIsResetFromLogin() {
        // The account and its old password are set up through the API.
        register("walker@example.com", "old");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.tv_reset_pwd);
        assertTrue(activity.getCurrentFragment() instanceof ResetPasswordFragment);
        // A mailbox contact: proveContact reads the code sent to that mailbox.
        proveContact(activity, "walker@example.com");
        type(activity, R.id.edit_text_pwd, "fresh");
        click(activity, R.id.btn_confirm);
        await(() -> activity.getCurrentFragment() instanceof LoginFragment);
        assertEquals(context().getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // Logging in with the mailbox and the new password now succeeds on the server.
        assertEquals("success", api("app!login", "userMailbox", "walker@example.com", "userPassword", "fresh").get("result").getAsString());
    }

    @Test
    public void personalPasswordChangeKeepsToTheOwnAccount() {
        // A second account, whose number the logged-in user will try to prove.
        register("13800000016", "other");
        MainActivity activity = startLoggedIn("13800000017");
        // The password change from the personal tab opens ResetPasswordFragment.
        openPersonal(activity).requireView().findViewById(R.id.ly_revise_pwd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Proving another account's number is refused with a message starting "no account of
        // yours", and that account's password stays unchanged.
        proveContact(activity, "13800000016");
        type(activity, R.id.edit_text_pwd, "taken");
        click(activity, R.id.btn_confirm);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("no account of yours"));
        assertTrue(activity.getCurrentFragment() instanceof ResetPasswordFragment);
        assertEquals("fail", api("app!login", "userPhone", "13800000016", "userPassword", "taken").get("result").getAsString());
        // Proving the user's own number, with the password field still holding "taken", changes it
        // and returns home.
        proveContact(activity, "13800000017");
        click(activity, R.id.btn_confirm);
        await(() -> activity.getCurrentFragment() instanceof HomeFragment);
        assertEquals("success", api("app!login", "userPhone", "13800000017", "userPassword", "taken").get("result").getAsString());
    }

    @Test
    public void boundPhoneIsChangedFromPersonal() {
        MainActivity activity = startLoggedIn("13800000007");
        PersonalFragment personal = openPersonal(activity);
        personal.requireView().findViewById(R.id.ly_revise_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ReviseContactFragment);
        type(activity, R.id.edit_text_account, "new@example.com");
        // A mailbox in the phone field fails the phone check before any code is sent.
        click(activity, R.id.tv_get_code);
        assertEquals(context().getString(R.string.phone_number_error), ShadowToast.getTextOfLatestToast());
        proveContact(activity, "13800000008");
        click(activity, R.id.btn_confirm);
        // await returns once the screen leaves ReviseContactFragment, after the server has taken
        // the new number.
        await(() -> !(activity.getCurrentFragment() instanceof ReviseContactFragment));
        JsonObject user = api("app!userMsg", "userId", prefs().getString("userId", "")).getAsJsonObject("msg");
        assertEquals("13800000008", user.get("userPhone").getAsString());
        // The mailbox change then opens with an empty code field, so the code typed for the phone
        // is not carried over.
        personal.requireView().findViewById(R.id.ly_revise_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) view(activity, R.id.edit_text_code)).getText().toString());
    }

    // ---------------------------------------------------------------- J10 log out

    @Test
    public void logoutClearsTheProfileAndShowsLogin() {
        MainActivity activity = startLoggedIn("13800000009");
        // The logout row has no id of its own; it is the parent of the R.id.right view.
        View logout = (View) openPersonal(activity).requireView().findViewById(R.id.right).getParent();
        // Reset first, so the final assertion shows that logout set it.
        GroupListFragment.needReload = false;
        logout.performClick();
        // Cancelling the confirmation leaves the user logged in.
        click(ShadowDialog.getLatestDialog(), R.id.ly_cancel);
        assertTrue(prefs().getBoolean("isLogin", false));
        logout.performClick();
        // the sensor service's messenger, as binding hands it over
        List<Integer> toSensor = new ArrayList<>();
        ServiceConnection sensor = SensorServiceManager.getInstance().getServiceConnection();
        // The manager's ServiceConnection is given a Messenger on the main looper, so every
        // message meant for the sensor service is recorded by its what.
        sensor.onServiceConnected(null, new Messenger(new Handler(Looper.getMainLooper(), m -> toSensor.add(m.what))).getBinder());
        try {
            click(ShadowDialog.getLatestDialog(), R.id.ly_confirm);
        } finally {
            // Disconnected in finally, so the shared SensorServiceManager instance does not keep
            // the recording messenger for later tests.
            sensor.onServiceDisconnected(null);
        }
        // Logout sends exactly one message to the sensor service, with what -3.
        assertEquals(Arrays.asList(-3), toSensor);
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);
        assertFalse(prefs().getBoolean("isLogin", true));
        assertEquals("", prefs().getString("userId", "x"));
        assertEquals(100, prefs().getInt("countGrowth", 0));
        assertTrue(GroupListFragment.needReload);
    }

    // ---------------------------------------------------------------- helpers

    private static String register(String contact, String pass) {
        // A contact containing '@' is a mailbox and anything else a phone number; the parameter
        // key and the verification endpoint follow from that.
        boolean mail = contact.contains("@");
        String key = mail ? "userMailbox" : "userPhone";
        // Requests a verification for the contact before registering it; the userId inside the
        // register answer's msg is returned.
        api(mail ? "app!mailboxVerification" : "app!smsVerification", key, contact);
        return api("app!register", key, contact, "userPassword", pass).getAsJsonObject("msg").get("userId").getAsString();
    }

    private static MainActivity startLoggedIn(String phone) {
        // Preferences are written before the activity is built, so MainActivity starts on the
        // logged-in path; apply updates the in-memory values at once.
        prefs().edit().putString("userId", register(phone, "secret")).putBoolean("isLogin", true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // as after a restart, when the application reads the user id from the preferences
        ((BaseApplication) activity.getApplication()).setUserId(prefs().getString("userId", ""));
        shadowOf(activity).clearStartedServices(); // the band service that Main starts
        return activity;
    }

    private static PersonalFragment openPersonal(MainActivity activity) {
        ((TabHost) view(activity, android.R.id.tabhost)).setCurrentTab(4);
        shadowOf(Looper.getMainLooper()).idle();
        return (PersonalFragment) ((Fragment) activity.getCurrentFragment()).getChildFragmentManager().findFragmentByTag("更多");
    }

    /** Asks for a code on the current screen and types the one that reached the phone or mailbox. */
    private static void proveContact(MainActivity activity, String contact) {
        type(activity, R.id.edit_text_account, contact);
        click(activity, R.id.tv_get_code);
        // Waiting for the code_sent toast ensures the server has issued the code before lastCode
        // reads it.
        await(() -> context().getString(R.string.code_sent).equals(ShadowToast.getTextOfLatestToast()));
        type(activity, R.id.edit_text_code, server.lastCode(contact));
    }

    private static void grantLocation() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static View view(MainActivity activity, int id) {
        // Ids are looked up only in the current fragment's view, so views on another screen or in
        // a dialog are not found here.
        return ((Fragment) activity.getCurrentFragment()).requireView().findViewById(id);
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    private static void click(MainActivity activity, int id) {
        // Idling runs the work the click posted, such as fragment changes, before the caller
        // continues.
        view(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Dialog awaitDialog(int id) {
        // Waits for a dialog containing the given view, not just any dialog, since other dialogs
        // may show first.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Lets answers that change nothing arrive. */
    private static void settle() {
        // Waits 1500 ms of wall-clock time through await, giving late answers time to show they
        // change nothing.
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
    }

    private static File apkFile(String name) {
        // The download's place: the app directory from FileUtil, under the served file name.
        return new File(FileUtil.getAppDirPath(context()), name);
    }

    /** The installed app's signature, and the platform's reading of the downloaded archive: this app's package, signed so. */
    private static void signArchive(String name, Signature installed, Signature signature) {
        PackageManager pm = context().getPackageManager();
        // Sets the installed package's signatures, then registers the PackageInfo the package
        // manager reports for an archive at the download's path.
        shadowOf(pm).getInternalMutablePackageInfo(context().getPackageName()).signatures = new Signature[]{installed};
        PackageInfo archive = new PackageInfo();
        archive.packageName = context().getPackageName();
        archive.signatures = new Signature[]{signature};
        shadowOf(pm).setPackageArchiveInfo(apkFile(name).getPath(), archive);
    }

    private static ServiceController<UpdateAppService> runService(Intent intent) {
        // The intent must target UpdateAppService; startCommand(0, 1) delivers it with no flags
        // and start id 1.
        assertEquals(UpdateAppService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(UpdateAppService.class, intent).create().startCommand(0, 1);
    }

    private static Intent awaitStartedActivity(ServiceController<UpdateAppService> service) {
        // Waits until the service stops itself, then takes the next activity started through the
        // application, or null if none was.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        return shadowOf((Application) context()).getNextStartedActivity();
    }
}
