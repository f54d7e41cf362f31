package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.standin.CameraStandIn;
import com.welteren.standin.ErpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Account jobs: log in, auto-login without network, change password, log out, about, upgrade. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Password of the accounts the tests register; the change-password test moves one account from
     * it to New12345.
     */
    static final String PWD = "Abc12345";

    @Before
    public void setUp() {
        TestSupport.startStandIns();
    }

    /** A fresh e-mail account held by the vendor server stand-in. */
    static String newEmailAccount(String pwd) throws Exception {
        // nanoTime makes the address new on every call.
        String email = "u" + System.nanoTime() + "@example.com";
        JSONObject json = new JSONObject().put("account", email).put("email", email).put("pwd", pwd)
                .put("source", "1");
        // A new registration reads data "1" here, while TestSupport.post checks code "0" instead.
        String reply = HttpOperate.requestPost("http://api.example:8080/p6s/api/mgr/terminal/register/"
                + ErpConstants.WELTEREN_APPKEY, json.toString());
        assertEquals("1", new JSONObject(reply).getString("data"));
        return email;
    }

    /**
     * The tests find USER_ID, cid, account and password in these default preferences.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A user's tap: the screens drop taps that follow another within 500 ms. */
    static void tap(View view) throws InterruptedException {
        // 550 ms clears the 500 ms window since the previous tap.
        Thread.sleep(550);
        // performClick returns false when the view has no click listener, so a tap on a dead view
        // fails here.
        assertTrue(view.performClick());
        // Runs what the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity activity, int id) throws InterruptedException {
        tap(activity.findViewById(id));
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the view, waits for the toast that follows and returns its text. */
    static String toastAfterTap(View view) throws Exception {
        // The count is taken before the tap, so a toast from an earlier step does not end the
        // wait.
        final int shown = ShadowToast.shownToastCount();
        tap(view);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > shown;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the activity starts another one and returns its intent. */
    static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so it is kept in the array
                // for the caller.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    static LoginActivity logIn(String account, String pwd) throws Exception {
        // A fresh login screen on each call; typed text replaces anything remember-password filled
        // in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login, account);
        type(login, R.id.et_password, pwd);
        tap(login, R.id.btn_login);
        return login;
    }

    /** Logs in through the login screen and opens the My tab of the main screen. */
    static ActivityController<MainActivity> myTab(String account, String pwd) throws Exception {
        // MainActivity is built from the intent the login screen started, so it gets the same
        // extras.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                nextStarted(logIn(account, pwd))).setup();
        // The My tab holds the account, logout, about and upgrade entries the tests tap.
        tap(main.get(), R.id.ll_tab_my);
        return main;
    }

    @After
    public void closeWindows() {
        TestSupport.closeWindows();
    }

    @Test
    public void logInOpensTheMainScreenAndStoresTheSession() throws Exception {
        String email = newEmailAccount(PWD);
        LoginActivity login = logIn(email, PWD);
        // Blocks until the login screen has started its next screen.
        Intent main = nextStarted(login);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The login screen finishes itself after handing over.
        assertTrue(login.isFinishing());
        String userId = prefs().getString("USER_ID", "");
        assertFalse(userId.isEmpty());
        // The session row is found by the user id stored in preferences.
        assertNotNull(DBManager.findSession(login, new SessionVO(userId)));
        // remember-password (on by default) fills both fields when the screen opens again
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(email, ((TextView) again.findViewById(R.id.et_login)).getText().toString());
        assertEquals(PWD, ((TextView) again.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void logInRefusesEmptyOrMalformedFieldsAndAWrongPassword() throws Exception {
        String email = newEmailAccount(PWD);
        // An empty account is rejected on the tap itself, so the toast is read right after it
        // without waiting.
        LoginActivity login = logIn("", PWD);
        assertEquals(str(R.string.user_null), ShadowToast.getTextOfLatestToast());
        // A value that is not an e-mail address fails the format check.
        type(login, R.id.et_login, "not an account");
        tap(login, R.id.btn_login);
        assertEquals(str(R.string.user_format), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_login, email);
        type(login, R.id.et_password, "");
        tap(login, R.id.btn_login);
        assertEquals(str(R.string.pwd_null), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_password, "Wrong999");
        // A wrong password needs the server's reply, so this tap waits for its toast.
        assertEquals(str(R.string.user_pwd_error), toastAfterTap(login.findViewById(R.id.btn_login)));
        // No main screen was started and the login screen stays open.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logInWithTheServerUnreachableShowsServerDataException() throws Exception {
        String base = System.getProperty(ErpServer.BASE_PROPERTY);
        // Port 1 on loopback, where the login call is expected to fail to connect.
        System.setProperty(ErpServer.BASE_PROPERTY, "http://127.0.0.1:1");
        try {
            LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
            type(login, R.id.et_login, "a@example.com");
            type(login, R.id.et_password, PWD);
            // The failed connection shows server_data_exception and starts no screen.
            assertEquals(str(R.string.server_data_exception), toastAfterTap(login.findViewById(R.id.btn_login)));
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            System.setProperty(ErpServer.BASE_PROPERTY, base);
        }
    }

    @Test
    public void autoLoginWithoutNetworkDropsTheSessionAndShowsTheLoginScreen() throws Exception {
        // A session as a past login leaves it: preferences plus a session row under user id 7.
        prefs().edit().putString("USER_ID", "7").putString("cid", "c7").putString("account", "a@example.com")
                .putString("password", PWD).commit();
        Context app = RuntimeEnvironment.getApplication();
        DBManager.addSession(app, new SessionVO(ErpConstants.WELTEREN_APPKEY, "a@example.com", PWD, "c7", "7", true));
        // No active network, so the start page cannot log the saved account in.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        // Advances the looper clock past the welcome delay.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        // It falls back to the login screen with server_data_exception and drops both the
        // preference and the session row.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals(str(R.string.server_data_exception), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("USER_ID"));
        assertNull(DBManager.findSession(app, new SessionVO("7")));
    }

    @Test
    public void startPageLeftEarlyOpensNoScreen() throws Exception {
        // Destroyed before the welcome delay ends.
        ActivityController<StartPageActivity> start = Robolectric.buildActivity(StartPageActivity.class).setup();
        start.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Passing the delay after destruction starts nothing.
        assertNull(shadowOf(start.get()).getNextStartedActivity());

        // Left while the saved account logs in: the server's answer opens nothing either.
        String email = newEmailAccount(PWD);
        // A real account and password this time, so the welcome delay leads into a login call.
        prefs().edit().putString("USER_ID", "7").putString("account", email).putString("password", PWD).commit();
        start = Robolectric.buildActivity(StartPageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Destroyed while the server's answer is still due.
        start.pause().stop().destroy();
        // Real time for the reply to return on another thread; idle then delivers anything it
        // posted.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // Even the late answer opens no screen.
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    @Test
    public void mainScreenRecreatedShowsOneTab() throws Exception {
        ActivityController<MainActivity> main = myTab(newEmailAccount(PWD), PWD);
        // recreate destroys and rebuilds the screen as a configuration change does, restoring its
        // saved state.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The container must hold one page after the rebuild, not a restored page plus a new one.
        assertEquals(1, ((android.view.ViewGroup) main.get().findViewById(R.id.rl_frag_container)).getChildCount());
        main.destroy();
    }

    @Test
    public void changePasswordFromAccountInfo() throws Exception {
        String email = newEmailAccount(PWD);
        ActivityController<MainActivity> main = myTab(email, PWD);
        // The account entry on the My tab opens AccountInfoActivity.
        tap(main.get(), R.id.ll_account_set);
        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class, nextStarted(main.get()))
                .setup().get();
        // The info screen shows the logged-in e-mail.
        assertEquals(email, ((TextView) info.findViewById(R.id.email_text)).getText().toString());
        tap(info, R.id.modify_login_pwd);
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, nextStarted(info))
                .setup().get();
        type(modify, R.id.old_pwd, "Wrong999");
        type(modify, R.id.new_pwd, "New12345");
        type(modify, R.id.re_new_pwd, "New12345");
        // A wrong old password shows old_pwd_error and leaves the screen open.
        assertEquals(str(R.string.old_pwd_error), toastAfterTap(modify.findViewById(R.id.btn_save)));
        assertFalse(modify.isFinishing());

        type(modify, R.id.old_pwd, PWD);
        // The right old password shows the success toast, then the screen hands over to login and
        // USER_ID is gone.
        assertEquals(str(R.string.modify_pwd_success), toastAfterTap(modify.findViewById(R.id.btn_save)));
        assertEquals(LoginActivity.class.getName(), nextStarted(modify).getComponent().getClassName());
        assertFalse(prefs().contains("USER_ID"));
        // Main is destroyed before logging in again with New12345, which now reaches the main
        // screen.
        main.destroy();
        assertEquals(MainActivity.class.getName(),
                nextStarted(logIn(email, "New12345")).getComponent().getClassName());
    }

    @Test
    public void logOutFromTheMyTabClearsTheSessionAndTheDeviceList() throws Exception {
        String email = newEmailAccount(PWD);
        // Bound to the account before login, so the device list the main screen loads holds
        // DEFAULT_DID.
        String added = HttpOperate.requestPost("http://erp.cloud.example:8080/p6s/api/mgr/userDevice/addDevice",
                new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY).put("account", email)
                        .put("did", CameraStandIn.DEFAULT_DID).put("username", "admin").put("pwd", "")
                        .put("alias", "Door").toString());
        assertEquals("0", new JSONObject(added).getString("code"));
        ActivityController<MainActivity> main = myTab(email, PWD);
        final String userId = prefs().getString("USER_ID", "");
        // Waits for the listed device, so logout has one to clear.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FList.getInstance().map().containsKey(CameraStandIn.DEFAULT_DID);
            }
        });

        tap(main.get(), R.id.ll_logout);
        // Confirms the logout dialog.
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok));
        assertEquals(LoginActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        // Logout drops USER_ID, the saved password and the session row.
        assertFalse(prefs().contains("USER_ID"));
        assertFalse(prefs().contains("password"));
        assertNull(DBManager.findSession(main.get(), new SessionVO(userId)));
        // The device list may empty after the screen hands over, so this waits for it.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FList.getInstance().map().isEmpty();
            }
        });
        main.destroy();
    }

    @Test
    public void aboutShowsTheEnterpriseInfoFromTheServer() throws Exception {
        ActivityController<MainActivity> main = myTab(newEmailAccount(PWD), PWD);
        tap(main.get(), R.id.ll_about_us);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, nextStarted(main.get()))
                .setup().get();
        // The WebView shadow records loadDataWithBaseURL calls; the page is filled once the server
        // answers.
        final WebView page = (WebView) about.findViewById(R.id.wv_content);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page).getLastLoadDataWithBaseURL() != null;
            }
        });
        // The screen must load exactly the app key wrapped in a paragraph.
        assertEquals("<p>" + ErpConstants.WELTEREN_APPKEY + "</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        main.destroy();
    }

    @Test
    public void upgradeShowsANewerVersionAndOpensItsDownloadPage() throws Exception {
        ActivityController<MainActivity> main = myTab(newEmailAccount(PWD), PWD);
        // Set before the upgrade screen asks for the latest version; finally clears it, so later
        // tests see no newer version.
        System.setProperty("welteren.erp.appversion", "9.0.0");
        try {
            tap(main.get(), R.id.ll_app_upgrade);
            final APPUpgradeActivity upgrade = Robolectric.buildActivity(APPUpgradeActivity.class,
                    nextStarted(main.get())).setup().get();
            TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Waits until the reply fills in 9.0.0 as the latest version.
                    return "9.0.0".equals(((TextView) upgrade.findViewById(R.id.tv_latest_version)).getText().toString());
                }
            });
            // With a newer version the explanation view is shown.
            assertEquals(View.VISIBLE, upgrade.findViewById(R.id.wb_explain).getVisibility());
            tap(upgrade, R.id.btn_upgrade);
            // Confirming the dialog starts a view intent for the download page.
            tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok));
            Intent download = shadowOf(upgrade).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // Only the end of the path is checked, not the host.
            assertTrue(download.getData().toString().endsWith("/p6s/appstore/p6s/download.html"));
        } finally {
            System.clearProperty("welteren.erp.appversion");
        }
        main.destroy();
    }

    @Test
    public void upgradeComparesVersionsOfAnyLength() {
        // 1.1 against 1.0.1: the second parts 1 and 0 decide, so 1.1 counts as newer although it
        // has fewer parts.
        assertTrue(com.welteren.gcd10000.utils.Utils.isVersionSize("1.1", "1.0.1"));
        // 1.0 against 1.0.1: both shared parts are equal and 1.0.1 has one more, so 1.0 does not
        // count as newer.
        assertFalse(com.welteren.gcd10000.utils.Utils.isVersionSize("1.0", "1.0.1"));
    }

    @Test
    public void upgradeSaysTheAppIsLatestWhenTheServerHasNoNewerVersion() throws Exception {
        // No version property is set, so the server is expected to offer nothing newer.
        final APPUpgradeActivity upgrade = Robolectric.setupActivity(APPUpgradeActivity.class);
        final TextView title = (TextView) upgrade.findViewById(R.id.tv_latest_title);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The title switches to current_latest_version once the reply arrives.
                return str(R.string.current_latest_version).equals(title.getText().toString());
            }
        });
        // With nothing newer the explanation stays hidden.
        assertEquals(View.GONE, upgrade.findViewById(R.id.wb_explain).getVisibility());
        // Tapping upgrade then only shows the same text as a toast.
        assertEquals(str(R.string.current_latest_version), toastAfterTap(upgrade.findViewById(R.id.btn_upgrade)));
    }
}
