/*
 * Drives the registration and forgotten-password screens under Robolectric against the ErpServer
 * started before each test, and proves each new credential by logging in with it. Verification
 * codes and mailed passwords are read straight from ErpServer.lastCode rather than from any
 * message, so every test relies on ErpServer recording the latest code per phone or address. Tap,
 * type, toast and log-in helpers come from AccountJobsTest. Each screen is opened from the Intent
 * the previous screen started, so the screens run in the order a user walks them.
 */
package com.welteren.gcd10000.activity;

import static com.welteren.gcd10000.activity.AccountJobsTest.PWD;
import static com.welteren.gcd10000.activity.AccountJobsTest.logIn;
import static com.welteren.gcd10000.activity.AccountJobsTest.nextStarted;
import static com.welteren.gcd10000.activity.AccountJobsTest.prefs;
import static com.welteren.gcd10000.activity.AccountJobsTest.str;
import static com.welteren.gcd10000.activity.AccountJobsTest.tap;
import static com.welteren.gcd10000.activity.AccountJobsTest.toastAfterTap;
import static com.welteren.gcd10000.activity.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.standin.ErpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.concurrent.Callable;

/** Registering by e-mail and by phone, and resetting a forgotten password by e-mail and by phone. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {
    /**
     * Shared source of the random part of each newPhone number, so each test works with a number
     * the server has not seen before.
     */
    private static final Random RANDOM = new Random();

    @Before
    public void setUp() {
        // Runs before every test, so ErpServer is up before any screen or helper sends a request.
        TestSupport.startStandIns();
    }

    private static String newPhone() {
        // Builds an 11-digit number starting with 13. The offset keeps the random part between
        // 100000000 and 999999999, so it always has nine digits; for example, nextInt returning 5
        // gives 13100000005.
        return "13" + (100000000 + RANDOM.nextInt(900000000));
    }

    /** A phone account registered at the stand-in the way PhoneVerifyActivity does it. */
    private static String newPhoneAccount() throws Exception {
        String phone = newPhone();
        // Sends the same two requests as the verify screen, straight over HTTP with no screen
        // involved: first it asks for a code, then it submits that code with the password.
        String base = "http://api.example:8080/p6s/api/mgr/terminal/";
        HttpOperate.requestGet(base + "code/" + ErpConstants.WELTEREN_APPKEY, new JSONObject().put("phone", phone).toString());
        // The code comes from ErpServer.lastCode, the code the first request made the server
        // record for this phone.
        String reply = HttpOperate.requestGet(base + "vcode/" + ErpConstants.WELTEREN_APPKEY, new JSONObject()
                .put("phone", phone).put("password", PWD).put("code", ErpServer.lastCode(phone)).toString());
        // Data "1" is the only reply accepted, so a refused registration fails here rather than in
        // the test that uses the number.
        assertEquals("1", new JSONObject(reply).getString("data"));
        return phone;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist and its
        // listeners are bound before the caller types or taps.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void assertLogsIn(String account, String pwd) throws Exception {
        LoginActivity login = logIn(account, pwd);
        // A login counts as successful only if the next activity LoginActivity starts is
        // MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @After
    public void closeWindows() {
        // Runs after each test through TestSupport.closeWindows, so windows a test left open are
        // cleared before the next test.
        TestSupport.closeWindows();
    }

    @Test
    public void registerByEmailFromTheLoginScreen() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        tap(login, R.id.tv_new);
        // The register screen is built from the Intent the login screen fired, so the extras it
        // carries reach RegisterActivity as they would in the app.
        RegisterActivity register = open(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
        // nanoTime makes the address new on every run, so the server cannot already hold it and
        // the first attempt must succeed.
        String email = "r" + System.nanoTime() + "@example.com";
        type(register, R.id.email, email);
        type(register, R.id.pwd, PWD);
        type(register, R.id.confirm_pwd, PWD);

        // Success shows as a toast. The screen then finishes and stores the address under
        // "account" in the preferences, which the next lines check.
        assertEquals(str(R.string.email_registe_success), toastAfterTap(register.findViewById(R.id.register)));
        assertTrue(register.isFinishing());
        assertEquals(email, prefs().getString("account", ""));
        assertLogsIn(email, PWD);

        // A second registration with the same address must be refused with email_used and must
        // leave the screen open.
        RegisterActivity again = Robolectric.setupActivity(RegisterActivity.class);
        type(again, R.id.email, email);
        type(again, R.id.pwd, PWD);
        type(again, R.id.confirm_pwd, PWD);
        assertEquals(str(R.string.email_used), toastAfterTap(again.findViewById(R.id.register)));
        assertFalse(again.isFinishing());
    }

    @Test
    public void emailRegisterChecksItsFieldsBeforeSending() throws Exception {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        // The three checks fire in order, and each one stops the tap before anything is sent:
        // first a bad address, then a password such as "abcdef" that fails the format rule, then a
        // confirmation that differs from the password.
        type(register, R.id.email, "not-an-address");
        tap(register, R.id.register);
        assertEquals(str(R.string.email_fmt_error), ShadowToast.getTextOfLatestToast());
        type(register, R.id.email, "someone@example.com");
        type(register, R.id.pwd, "abcdef");
        tap(register, R.id.register);
        assertEquals(str(R.string.pwd_format), ShadowToast.getTextOfLatestToast());
        type(register, R.id.pwd, PWD);
        type(register, R.id.confirm_pwd, PWD + "x");
        tap(register, R.id.register);
        assertEquals(str(R.string.differentpassword), ShadowToast.getTextOfLatestToast());
        // None of the rejected taps may close the screen.
        assertFalse(register.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void registerByPhoneWithACountryAndTheCodeSentByTheServer() throws Exception {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        // Tapping the country row opens SearchListActivity. Typing "+49" filters its list, and
        // clicking row 0 picks that entry.
        tap(register, R.id.country);
        SearchListActivity picker = open(SearchListActivity.class, shadowOf(register).getNextStartedActivity());
        ((EditText) picker.findViewById(R.id.tv_search)).setText("+49");
        ((ListView) picker.findViewById(R.id.search_list)).performItemClick(null, 0, 0);
        // Drains the main looper so the picker's finish and the choice it hands back are handled
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        // The chosen dialling code appears on the register screen in the count view.
        assertEquals("+49", ((TextView) register.findViewById(R.id.count)).getText().toString());

        String phone = newPhone();
        type(register, R.id.account_name, phone);
        tap(register, R.id.next);
        // Next must start PhoneVerifyActivity, which shows the number after the dialling code, as
        // "+49 " followed by the number.
        Intent toVerify = nextStarted(register);
        assertEquals(PhoneVerifyActivity.class.getName(), toVerify.getComponent().getClassName());
        PhoneVerifyActivity verify = open(PhoneVerifyActivity.class, toVerify);
        assertEquals("+49 " + phone, ((TextView) verify.findViewById(R.id.tv_phone)).getText().toString());
        // The code is read from ErpServer, which recorded it when Next asked for one.
        type(verify, R.id.et_verify_code, ErpServer.lastCode(phone));
        type(verify, R.id.et_pwd, PWD);
        type(verify, R.id.et_confirm_pwd, PWD);

        assertEquals(str(R.string.registersuccess), toastAfterTap(verify.findViewById(R.id.btn_register)));
        // After success the verify screen starts LoginActivity, and the new number and password
        // must then log in.
        assertEquals(LoginActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertLogsIn(phone, PWD);
        // the number is taken now: step 1 refuses it
        assertEquals(str(R.string.phone_number_used), toastAfterTap(register.findViewById(R.id.next)));
    }

    @Test
    public void forgottenPasswordByEmailSendsANewOneThatLogsIn() throws Exception {
        // Creates an e-mail account with PWD through AccountJobsTest before any screen is opened.
        String email = AccountJobsTest.newEmailAccount(PWD);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        tap(login, R.id.ll_forget_pwd);
        ForgetPasswordActivity forget = open(ForgetPasswordActivity.class, shadowOf(login).getNextStartedActivity());
        // An address that no account uses is refused with the email_exist string, and the screen
        // stays open for a second try.
        type(forget, R.id.et_email_find, "nobody" + System.nanoTime() + "@example.com");
        assertEquals(str(R.string.email_exist), toastAfterTap(forget.findViewById(R.id.btn_email_next)));

        type(forget, R.id.et_email_find, email);
        // For a known address the screen reports email_sended and finishes.
        assertEquals(str(R.string.email_sended), toastAfterTap(forget.findViewById(R.id.btn_email_next)));
        assertTrue(forget.isFinishing());
        // The new password is whatever ErpServer recorded last for the address, so logging in with
        // it proves the reset took effect.
        assertLogsIn(email, ErpServer.lastCode(email));
    }

    @Test
    @Config(qualifiers = "zh")
    public void forgottenPasswordByPhoneSetsANewOneThatLogsIn() throws Exception {
        final String phone = newPhoneAccount();
        // Keeps the registration code so the wait below can tell when the resend has produced a
        // new one.
        final String registerCode = ErpServer.lastCode(phone);
        ForgetPasswordActivity forget = Robolectric.setupActivity(ForgetPasswordActivity.class);
        type(forget, R.id.et_phone_find, phone);
        // The wait polls until ErpServer's last code for the number differs from the registration
        // code, which shows that the resend reached the server.
        tap(forget, R.id.btn_resend_code);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !registerCode.equals(ErpServer.lastCode(phone));
            }
        });
        String code = ErpServer.lastCode(phone);
        // Types a code that is sure to differ from the real one: "999998" if the real code is
        // "999999", otherwise "999999". The screen must refuse it with vfcode_error.
        type(forget, R.id.et_verify_code, code.equals("999999") ? "999998" : "999999");
        assertEquals(str(R.string.vfcode_error), toastAfterTap(forget.findViewById(R.id.btn_phone_next)));

        type(forget, R.id.et_verify_code, code);
        tap(forget, R.id.btn_phone_next);
        // The correct code opens PhoneVerifyActivity with an "auth" extra, which must be 36
        // characters long.
        Intent toVerify = nextStarted(forget);
        assertEquals(36, toVerify.getStringExtra("auth").length());
        PhoneVerifyActivity verify = open(PhoneVerifyActivity.class, toVerify);
        // On this path the verify screen only takes the new password twice. Success shows
        // modify_pwd_success and returns to LoginActivity, and the new password must then log in.
        type(verify, R.id.et_pwd, "Xyz98765");
        type(verify, R.id.et_confirm_pwd, "Xyz98765");
        assertEquals(str(R.string.modify_pwd_success), toastAfterTap(verify.findViewById(R.id.btn_register)));
        assertEquals(LoginActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertLogsIn(phone, "Xyz98765");
    }
}
