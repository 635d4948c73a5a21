/*
 * Tests account check-in and settings sync against StubServer, a local server that keeps its state
 * in state.json. startServer writes that file, with one account and optional settings, into a
 * per-test temporary folder, then points the app at the server through the slib.server property.
 * Each test seeds this device's account and settings, triggers a sync and polls with
 * AppTestSupport.waitFor until the app's configs or state.json show the expected outcome.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SLoginActivity;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SEncryption;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Check-ins and settings sync against the replacement server in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Key for this app's flags and settings in the server state, and also the name of the
     * SharedPreferences file that a fresh install clears.
     */
    private static final String PKG = "com.velsadex.afterthen";
    private static final String EMAIL = "ann@example.com";


    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the TemporaryFolder, new for each test; the server reads and rewrites state.json
     * there.
     */
    private Path data;

    @Before
    public void setUp() throws Exception {
        data = tmp.getRoot().toPath();
        AppTestSupport.freshConfigs();
        // Robolectric's alarm shadow restores, after every test, the time zone it found when first
        // used: have it find the JVM's own zone before a test changes the zone.
        AppTestSupport.context().getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(null); // back to the JVM's own zone
        System.clearProperty("slib.server");
        StubServer.stop();
        AppTestSupport.reset();
    }

    /** Starts the server on the account ann (id 1, token "tok"), with these settings on it. */
    private void startServer(String flags, Map<String, Object> params) throws Exception {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", 1);
        user.put("email", EMAIL);
        // MD5 of secret1, the plain password that the login screen types in the round-trip test.
        user.put("pwd", SEncryption.md5("secret1"));
        user.put("tokens", Collections.singletonList("tok"));
        // Settings are stored as a JSON string nested under PKG, so serverParams parses twice.
        // Null params leaves the account with no settings at all.
        user.put("params", params == null ? Collections.emptyMap()
                : Collections.singletonMap(PKG, new Gson().toJson(params)));
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("nextUserId", 2);
        state.put("users", Collections.singletonMap("1", user));
        state.put("flags", Collections.singletonMap(PKG, flags));
        Files.writeString(data.resolve("state.json"), new Gson().toJson(state));
        // start is given the app's secret from SAppInfo and returns the base address, which
        // becomes slib.server.
        System.setProperty("slib.server", StubServer.start(data, SAppInfo.getAppSecret(AppTestSupport.context())));
    }

    /**
     * timestamp decides which copy wins. The tests show the server's copy being taken when it is
     * newer than the local ParamsLastSyncTimestamp and ignored when it is older.
     */
    private static Map<String, Object> params(int timestamp, int sortMethod, boolean guideOn, int lastNotify) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("timestamp", timestamp);
        p.put("sortMethod", sortMethod);
        p.put("isGuideOn", guideOn);
        p.put("lastNotifyDepoch", lastNotify);
        return p;
    }

    /** The account as an earlier login on this device left it. */
    private static void storeAccount(String token) {
        SUserAcc acc = new SUserAcc();
        // clear first, so every field not set below starts empty; save then persists the account
        // as if a login had happened.
        acc.clear();
        acc.id = 1;
        acc.token = token;
        acc.email = EMAIL;
        acc.save();
    }

    /** The settings the server holds for the account, or null. */
    private JsonObject serverParams() {
        JsonObject state;
        try {
            // Read fresh on each call, so a polling loop sees the server's latest write; an
            // IOException is rethrown unchecked, so callers declare nothing.
            state = JsonParser.parseString(Files.readString(data.resolve("state.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject params = state.getAsJsonObject("users").getAsJsonObject("1").getAsJsonObject("params");
        return params.has(PKG) ? JsonParser.parseString(params.get(PKG).getAsString()).getAsJsonObject() : null;
    }

    @Test
    public void startChecksInStoresTheFlagsAndTakesTheAccountsNewerSettings() throws Exception {
        // The server copy, timestamped now-10, is newer than the local sync mark now-100. So
        // launch adopts sort 2, guide off and lastNotify 20000, and the mark moves to now-10.
        int now = SDateTime.getEpochTime();
        startServer("f1", params(now - 10, 2, false, 20000));
        SConfigsBase.setParamsLastSyncTimestamp(now - 100);
        storeAccount("tok");

        AppTestSupport.launch();

        AppTestSupport.waitFor(() -> "f1".equals(SConfigsBase.getServerFlags()) && Configs.getSortMethod() == 2);
        assertFalse(Configs.isGuideOn());
        assertEquals(20000, Configs.getLastNotifyDepoch());
        assertEquals(now - 10, Configs.getParamsLastSyncTimestamp());
    }

    @Test
    public void checkInWithATokenTheServerDropped_logsTheAccountOut() throws Exception {
        startServer("", null);
        // The server only knows the token tok, so the check-in with old is refused and the stored
        // id falls to 0.
        storeAccount("old");

        AppTestSupport.launch();

        AppTestSupport.waitFor(() -> SUserAcc.getId() == 0);
    }

    @Test
    public void coreApiRunsOnAStartWithinTheInterval_andAnOlderServerCopyLosesToLocalSettings() throws Exception {
        int now = SDateTime.getEpochTime();
        startServer("f1", params(now - 100, 3, false, 20000));
        Configs.setSortMethod(1);
        SConfigsBase.setParamsLastSyncTimestamp(now - 10);
        // The last query is stamped now; the check-in below is then called directly rather than
        // waited for from the launch.
        SConfigsBase.setLastQueryStatTime(now);
        storeAccount("tok");
        MainActivity main = AppTestSupport.launch().get();

        // One-element array so the callback lambda can write its error code; -1 means not called
        // yet, and the test waits for 0.
        int[] result = {-1};
        SCoreApi.getInstance().accountCheckIn(main, (err, msg) -> result[0] = err);

        AppTestSupport.waitFor(() -> result[0] == 0);
        // The server copy at now-100 is older than the local mark now-10. So the local sort 1
        // stays instead of 3, the guide stays on rather than taking the server's off, and the
        // stored flags stay empty.
        assertEquals(1, Configs.getSortMethod());
        assertTrue(Configs.isGuideOn());
        assertEquals("", SConfigsBase.getServerFlags());
    }

    @Test
    public void settingsChangeRoundTripsThroughTheServerToAFreshInstall() throws Exception {
        int today = SDateTime.getDepoch(0);
        startServer("", null);
        storeAccount("tok");
        Configs.setGuideOn(false);
        Configs.setLastNotifyDepoch(today - 1);
        MainActivity main = AppTestSupport.launch().get();
        // The account holds no settings yet: the check-in uploads this device's.
        AppTestSupport.waitFor(() -> serverParams() != null);

        SettingsActivity settings = openSettings(main).get();
        settings.findViewById(R.id.lay_set_sort_mode).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.sts_dlg_tv_2).performClick();
        // Advances looper time by a second so that the delayed upload of the change is sent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppTestSupport.waitFor(() -> serverParams().get("sortMethod").getAsInt() == 2);

        // A fresh install: no settings, no account.
        AppTestSupport.context().getSharedPreferences(PKG, Context.MODE_PRIVATE).edit().clear().commit();
        AppTestSupport.reset();
        ActivityController<SettingsActivity> controller = openSettings(AppTestSupport.launch().get());
        settings = controller.get();
        assertEquals(0, Configs.getSortMethod());

        settings.findViewById(com.velsadex.slib.R.id.slib_login_lay_body).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        controller.pause();
        SLoginActivity login = Robolectric.buildActivity(SLoginActivity.class, started.intent).setup().get();
        ((EditText) login.findViewById(com.velsadex.slib.R.id.slib_login_ste_email)).setText(EMAIL);
        ((EditText) login.findViewById(com.velsadex.slib.R.id.slib_login_ste_password)).setText("secret1");
        login.findViewById(com.velsadex.slib.R.id.slib_login_stb_login).performClick();
        AppTestSupport.waitFor(login::isFinishing);
        // Robolectric does not route results between activities built separately, so the login's
        // result code and data are delivered to settings by hand.
        shadowOf(settings).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        controller.resume();
        ShadowLooper.idleMainLooper();

        // After login, the account's settings come down from the server: sort 2 from the dialog,
        // plus guide off and lastNotify from the first device.
        assertEquals(2, Configs.getSortMethod());
        assertFalse(Configs.isGuideOn());
        assertEquals(today - 1, Configs.getLastNotifyDepoch());
        assertTrue(AppTestSupport.texts(settings).contains(SortType.getName(settings, 2)));
    }

    @Test
    public void theDailyCheckOnAWorkerThreadUploadsTheParams() throws Exception {
        // The check runs from 9:00 to 21:00: a time zone where it is about 15:00 now.
        int offset = Math.floorMod(15 - (int) (System.currentTimeMillis() / 3_600_000L % 24) + 12, 24) - 12;
        // %+03d pads to three characters with a sign, so -7 becomes GMT-07:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        startServer("", params(SDateTime.getEpochTime() - 3600, 1, true, 0));
        storeAccount("tok");

        // As Application.NotifyWorker runs it: on WorkManager's thread, which has no looper.
        Thread worker = new Thread(() -> DataController.checkForNotification(AppTestSupport.context()));
        worker.start();
        // join only waits for checkForNotification to return; the upload may still be in flight,
        // hence the poll below.
        worker.join();

        // Computed after the zone change, so today is the date in that zone.
        int today = SDateTime.getDepoch(0);
        AppTestSupport.waitFor(() -> serverParams().get("lastNotifyDepoch").getAsInt() == today);
    }

    /** Taps the main screen's settings button and starts the screen it asks for. */
    private static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        main.findViewById(com.velsadex.slib.R.id.slib_atb_iv_top_left).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }
}
