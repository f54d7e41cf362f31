package com.welteren.gcd10000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.activity.LoginActivity;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.deamon.jni.MainService;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's start, as a user starts it (README: mvn -B test -Dtest=AppStartTest): the stand-ins run,
 * Robolectric creates MyApplication from the manifest and launches the launcher activity; the welcome
 * time passes and the screen that follows is opened, drawn to target/start-*.png and named on stdout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * Set in setUp from Robolectric, so it is the application built from the manifest.
     */
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startStandIns();
        app = RuntimeEnvironment.getApplication();
    }

    /** This sandbox (native graphics) has its own copy of the camera: it frees the fixed UDP ports for the others. */
    @After
    public void tearDown() {
        CameraStandIn.stop();
        TestSupport.closeWindows();
    }

    /** Launches what the launcher would, lets the welcome time pass and returns the screen that follows. */
    private ActivityController<? extends Activity> start(boolean welcomePages) throws Exception {
        // Resolved from the manifest rather than named, so a change of launcher activity is
        // followed; null means the manifest declares none.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        // asSubclass fails at once if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity startPage = Robolectric.buildActivity(launcher, launch).setup().get();
        // The welcome block is visible on a first start and gone once savedAccount stored
        // is_first_start false; the pager holds three pages either way.
        assertEquals(welcomePages ? View.VISIBLE : View.GONE, startPage.findViewById(R.id.rl_first_install).getVisibility());
        assertEquals(3, ((ViewPager) startPage.findViewById(R.id.vp_welecome)).getAdapter().getCount());
        System.out.println("start: " + launcher.getSimpleName() + " (launcher) shows " + (welcomePages ? "the welcome pages" : "the logo"));
        // Moves the paused main looper's clock 3 s ahead, so the start page's delayed step runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final Activity page = startPage;
        // The next screen may be started later than the delayed step, for example after the saved
        // account's login reply, so the looper is pumped until one is queued; peek leaves it for
        // getNextStartedActivity to take.
        TestSupport.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = shadowOf(startPage).getNextStartedActivity();
        // The start page finishes itself when it hands over.
        assertTrue(startPage.isFinishing());
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Built from the started intent so its extras reach the new screen; setup runs it through
        // to resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, next).setup();
        // Runs work the screen posted during setup before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        draw(controller.get(), "target/start-" + screen.getSimpleName() + ".png");
        return controller;
    }

    private static void draw(Activity activity, String path) throws Exception {
        View v = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw, and native graphics mode lets the canvas draw real pixels.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Creates the target directory when missing; when it exists mkdirs just returns false.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + activity.getClass().getSimpleName() + " shows, drawn to " + path);
    }

    @Test
    public void firstStartShowsWelcomePagesThenLogin() throws Exception {
        // Robolectric created the application class named in the manifest.
        assertEquals(MyApplication.class, app.getClass());
        // Creating the application started MainService, which the shadow reports as the next
        // started service.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityController<? extends Activity> login = start(true);
        assertEquals(LoginActivity.class, login.get().getClass());
        login.pause().stop().destroy();
    }

    /** Registers an account on the stand-in server and saves it as LoginActivity does, with the given password. */
    private void savedAccount(String password) throws Exception {
        // nanoTime keeps each account new across runs.
        String account = "start" + System.nanoTime() + "@example.com";
        // Registered under ErpServer.DEFAULT_APPKEY; code "0" means the server accepted it.
        String reply = HttpOperate.requestPost("http://erp.vendor.example/p6s/api/mgr/terminal/register/"
                + ErpServer.DEFAULT_APPKEY, new JSONObject().put("account", account).put("email", account)
                .put("pwd", "secret1").toString());
        assertEquals("0", new JSONObject(reply).getString("code"));
        // is_first_start false hides the welcome pages; USER_ID "stale" is a marker that a
        // successful auto-login must replace; commit writes before the start page reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_first_start", false)
                .putString("USER_ID", "stale").putString("account", account).putString("password", password).commit();
    }

    @Test
    public void savedAccountLogsInByItselfAndOpensTheFourTabs() throws Exception {
        savedAccount("secret1");
        ActivityController<? extends Activity> main = start(false);
        MainActivity activity = (MainActivity) main.get();
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.rl_frag_container);
        int[] tabs = { R.id.ll_tab_home, R.id.ll_tab_album, R.id.ll_tab_video, R.id.ll_tab_my };
        Set<View> pages = new HashSet<View>();
        // After each click exactly one container child may be visible, and the set proves each tab
        // shows a page no other tab showed, since add returns false for a page seen before.
        for (int i = 0; i < tabs.length; i++) {
            activity.onTabClick(activity.findViewById(tabs[i]));
            shadowOf(Looper.getMainLooper()).idle();
            View shown = null;
            for (int c = 0; c < container.getChildCount(); c++) {
                if (container.getChildAt(c).getVisibility() == View.VISIBLE) {
                    // A second visible child fails here while shown still holds the first.
                    assertEquals("tab " + i + " shows two pages", null, shown);
                    shown = container.getChildAt(c);
                }
            }
            assertNotNull("tab " + i + " shows nothing", shown);
            assertTrue(activity.findViewById(tabs[i]).isShown() && pages.add(shown));
        }
        // The auto-login stored a fresh user id over the stale marker.
        assertTrue(!"stale".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("USER_ID", "stale")));
        main.pause().stop().destroy();
    }

    @Test
    public void savedAccountWithARefusedPasswordLeadsToLogin() throws Exception {
        // The account exists but the saved password is wrong, so the auto-login is refused.
        savedAccount("wrong1");
        ActivityController<? extends Activity> login = start(false);
        assertEquals(LoginActivity.class, login.get().getClass());
        // The refusal is reported by a toast with user_pwd_error.
        assertEquals(app.getString(R.string.user_pwd_error), ShadowToast.getTextOfLatestToast());
        login.pause().stop().destroy();
    }
}
