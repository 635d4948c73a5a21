/*
 * Robolectric tests for the launch ad screen and the ad controller. Each test starts from fresh
 * preferences, and tearDown stops the stub server, drops the server property and clears the
 * process-wide singletons so nothing leaks into the next test. launchToAd launches the app, checks
 * that the main screen started the ad screen for a result, and builds that screen from the same
 * intent. The last test points the library at a stub server and swaps in a counting SDK before
 * launching.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.startup.InitializationProvider;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The launch ad screen and the ad SDK controller. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    /**
     * JUnit makes a fresh directory per test and deletes it afterwards; the stub server reads its
     * state.json from it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshConfigs();
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped and its property cleared, so a later test cannot reach a stopped
        // server.
        StubServer.stop();
        System.clearProperty("slib.server");
        AppTestSupport.resetAdsAndPayments();
        AppTestSupport.reset();
    }

    /** Launches the app and builds the ad screen its main screen starts. */
    private static ActivityController<SAdActivity> launchToAd() {
        MainActivity main = AppTestSupport.launch().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SAdActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup() runs create, start and resume, and idling the looper runs posted work, so the
        // screen is laid out when returned.
        ActivityController<SAdActivity> ad = Robolectric.buildActivity(SAdActivity.class, started.intent).setup();
        ShadowLooper.idleMainLooper();
        return ad;
    }

    @Test
    public void launchAdCountsDownWithItsSloganAndClosesWithoutAnAd() {
        SAdActivity ad = launchToAd().get();
        ImageView slogan = ad.findViewById(com.velsadex.slib.R.id.slib_aad_iv_ad_slogan);
        assertNotNull(slogan.getDrawable());
        // Looper time is virtual, so after five seconds the countdown is still running and the
        // screen must stay open.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(ad.isFinishing());
        // The sixth second asks for the ad; the network has none, so the screen closes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void launchAdHandsOnToThePasswordCheckAndWaitsThreeMinutesBeforeTheNext() {
        SConfigsBase.setPasswordProtection(true, false);
        SConfigsBase.setPassword("1234");
        SAdActivity ad = launchToAd().get();
        // Six seconds reach the hand-on point; with a password set, the screen starts the check
        // for a result instead of closing.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        ShadowActivity.IntentForResult check = shadowOf(ad).getNextStartedActivityForResult();
        assertEquals(SPasswordActivity.class.getName(), check.intent.getComponent().getClassName());
        assertFalse(ad.isFinishing());
        // Returning RESULT_CODE_OK from the check makes the ad screen finish and pass that code on
        // to its own caller.
        shadowOf(ad).receiveResult(check.intent, SActivityBase.RESULT_CODE_OK, null);
        assertTrue(ad.isFinishing());
        assertEquals(SActivityBase.RESULT_CODE_OK, shadowOf(ad).getResultCode());

        SConfigsBase.setPasswordProtection(false, true);
        // 170 seconds is under the 180 of three minutes, so a fresh launch must start no activity
        // at all.
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime() - 170);
        assertNull(shadowOf(AppTestSupport.launch().get()).getNextStartedActivityForResult());
    }

    /** The stand-in with pop ads on, counting what the controller asks of it. */
    static class CountingAdSdk extends SAdSdk {
        /**
         * shown counts show calls and foreground counts moves to the foreground; the test reads
         * both.
         */
        int shown, foreground;
        @Override public boolean popAdsEnabled() { return true; }
        @Override public void show(SActivityBase ctx) { shown++; }
        @Override public void onAppMoveToForeground() { foreground++; }
    }

    @Test
    public void adControllerFollowsTheAppsLifecycleAndTheServerFlags() throws Exception {
        Path dir = tmp.newFolder().toPath();
        // The flags are keyed by package name; "HG" has no Y.
        Files.writeString(dir.resolve("state.json"), "{\"flags\": {\"com.velsadex.afterthen\": \"HG\"}}");
        System.setProperty("slib.server", StubServer.start(dir, StubServer.DEFAULT_APP_SECRET));
        assertTrue(SAdController.getInstance().getSdk() instanceof SAdSdk);
        CountingAdSdk sdk = new CountingAdSdk();
        SAdController.getInstance().setSdk(sdk);
        // Android starts the providers the manifest declares (here the one that starts the
        // process lifecycle); Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.velsadex.afterthen.androidx-startup");

        ActivityController<MainActivity> main = AppTestSupport.launch();
        // Each test's Application adds its observer to the one process lifecycle: count per start.
        int perStart = sdk.foreground;
        assertTrue(perStart > 0);
        assertEquals(1, sdk.shown);
        // The flags come back from an HTTP call on another thread, so the looper is pumped until
        // they are stored.
        AppTestSupport.waitFor(() -> "HG".equals(SConfigsBase.getServerFlags()));

        // Back in front, the pop ad is due again, but flags without Y forbid ads on channel Play.
        main.pause().stop();
        // ProcessLifecycleOwner delays its stop event briefly, so a second passes before the app
        // counts as in the background.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // Each return to the foreground adds one more round of calls: with perStart 1, the count
        // goes from 1 to 2.
        assertEquals(2 * perStart, sdk.foreground);
        assertEquals(1, sdk.shown);
    }
}
