/*
 * Robolectric tests that follow the account screens the way a user reaches them: main screen,
 * settings, then login, registration, recovery, profile, security centre and cancellation. Each
 * test starts StubServer on a fresh temporary folder and publishes its address in the slib.server
 * property. The tests check outcomes by reading the server's state.json. Screen links the activity
 * controllers by hand: a child is opened only after the click that started it, and back() only
 * after it finishes, delivering its result to the starter. Waits poll until a condition holds or
 * advance the main looper's fake clock.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SGenderSelActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SAccInfoActivity;
import com.velsadex.slib.login.SCancellationActivity;
import com.velsadex.slib.login.SFindPasswordActivity;
import com.velsadex.slib.login.SLoginActivity;
import com.velsadex.slib.login.SModifyEmailActivity;
import com.velsadex.slib.login.SModifyPasswordActivity;
import com.velsadex.slib.login.SModifyPhoneActivity;
import com.velsadex.slib.login.SRegisterActivity;
import com.velsadex.slib.login.SSecurityCenterActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * The account jobs from the settings' login bar, against the replacement server: each test goes
 * through the screens as the program joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A new folder per test, removed afterwards, so server state never leaks between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path mServerDir;

    private static final String EMAIL = "ann@example.org";

    /**
     * Each test starts from an empty server unless it calls serverAccount.
     */
    @Before
    public void setUp() throws Exception {
        mServerDir = tmp.newFolder("server").toPath();
        System.setProperty("slib.server", StubServer.start(mServerDir, "app-secret"));
    }

    /**
     * Runs in reverse of setUp: the server stops before its property is cleared, then the shared
     * app state is reset.
     */
    @After
    public void tearDown() throws Exception {
        StubServer.stop();
        System.clearProperty("slib.server");
        AppTestSupport.reset();
    }

    /** An account registered earlier: the server restarts with it in its state. */
    private void serverAccount(String email, String password, String params, String token) throws Exception {
        // The server is stopped first so the state written below is what it loads when started
        // again.
        StubServer.stop();
        Map<String, Object> user = new HashMap<>();
        // Stored under key "1" with nextUserId 2, one past the only id in use.
        user.put("id", 1);
        user.put("email", email);
        // The password is kept as its MD5, the same form the assertions compare against.
        user.put("pwd", SEncryption.md5(password));
        user.put("uname", "ann");
        // params is keyed by this app's package name. A null params or token leaves that key out
        // entirely.
        if (params != null) user.put("params", Collections.singletonMap(AppTestSupport.context().getPackageName(), params));
        if (token != null) user.put("tokens", Collections.singletonList(token));
        Map<String, Object> state = new HashMap<>();
        state.put("nextUserId", 2);
        state.put("users", Collections.singletonMap("1", user));
        Files.write(mServerDir.resolve("state.json"), new Gson().toJson(state).getBytes(StandardCharsets.UTF_8));
        // The restart may return a different address, so the property is set again.
        System.setProperty("slib.server", StubServer.start(mServerDir, "app-secret"));
    }

    /** Logged in on this device before, with the account the login screen stores. */
    private void loggedIn(String email) throws Exception {
        // Device and server share the token tok1, so the server accepts this device's session.
        serverAccount(email, "secret1", null, "tok1");
        SConfigsBase.load(AppTestSupport.context());
        SUserAcc acc = new SUserAcc();
        acc.clear();
        acc.id = 1;
        acc.token = "tok1";
        acc.email = email;
        acc.uname = "ann";
        // Saved before any screen opens, so the login bar reads this account on launch.
        acc.save();
    }

    /** A screen opened by another one, as Android joins them: its result goes back to its starter. */
    static final class Screen<T extends Activity> {
        /**
         * The screen under test, driven through its lifecycle here.
         */
        final ActivityController<T> controller;
        /**
         * The screen that started this one; it receives the result and is resumed by back().
         */
        final ActivityController<? extends Activity> starter;
        /**
         * The exact intent the starter used, needed to route the result back to it.
         */
        final Intent request;

        Screen(ActivityController<T> controller, ActivityController<? extends Activity> starter, Intent request) {
            this.controller = controller;
            this.starter = starter;
            this.request = request;
        }

        T get() {
            return controller.get();
        }

        /** Opens the screen this one started last. */
        <U extends Activity> Screen<U> open(Class<U> cls) {
            return Screen.open(controller, cls);
        }

        static <U extends Activity> Screen<U> open(ActivityController<? extends Activity> from, Class<U> cls) {
            // Takes the next intent started for a result, so each call consumes one. It fails when
            // nothing was started or when a different screen was started.
            ShadowActivity.IntentForResult started = shadowOf(from.get()).getNextStartedActivityForResult();
            assertNotNull("nothing started", started);
            assertEquals(cls.getName(), started.intent.getComponent().getClassName());
            // The starter is paused as Android would pause a covered screen, so it resumes
            // properly in back().
            from.pause();
            // setup runs create, start and resume, and visible attaches the window so the views
            // can take clicks.
            ActivityController<U> c = Robolectric.buildActivity(cls, started.intent).setup().visible();
            // Runs work the new screen posted while starting.
            ShadowLooper.idleMainLooper();
            return new Screen<>(c, from, started.intent);
        }

        /** This screen finished: its result goes back and the starter resumes. */
        void back() {
            // Fails unless the screen has already called finish, so back() cannot stand in for a
            // missing close.
            assertTrue(get().getClass().getSimpleName() + " still open", get().isFinishing());
            ShadowActivity s = shadowOf(get());
            // Delivers the recorded result code and data to the starter's onActivityResult,
            // matched by the request intent.
            shadowOf(starter.get()).receiveResult(request, s.getResultCode(), s.getResultIntent());
            controller.pause().stop().destroy();
            // Resuming the starter runs its onResume refresh, which many assertions after back()
            // depend on.
            starter.resume();
            ShadowLooper.idleMainLooper();
        }

        /**
         * Idles after the click so handlers the click posted have run before the next step.
         */
        void click(int id) {
            get().findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
        }

        /**
         * Only sets the text; nothing is posted or idled.
         */
        void type(int id, String text) {
            ((EditText) get().findViewById(id)).setText(text);
        }

        String text(int id) {
            return ((TextView) get().findViewById(id)).getText().toString();
        }
    }

    /**
     * Advances the main looper's fake clock by ms and runs whatever was due in that span, without
     * real sleeping.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the server keeps (its state.json). */
    private JsonObject serverState() {
        // Reads the file on every call, so it reflects the server's latest write.
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(mServerDir.resolve("state.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // Unchecked, so waitFor conditions and other lambdas can call it.
            throw new UncheckedIOException(e);
        }
    }

    /** The code the server "e-mailed". */
    private String code(String email) {
        // Codes are kept per address. Call it only after the screen shows "Code sent", since
        // before that the address has no entry and this throws.
        return serverState().getAsJsonObject("codes").getAsJsonObject(email).get("code").getAsString();
    }

    /** The account as the server keeps it. */
    private JsonObject serverUser() {
        // The account under key "1": the seeded one, or on an empty server the first account
        // registered, as registersWithTheEmailedCode relies on.
        return serverState().getAsJsonObject("users").getAsJsonObject("1");
    }

    /** The account as this device stores it. */
    private static SUserAcc storedAccount() {
        // A fresh object loaded now, so it shows what the last save left.
        SUserAcc acc = new SUserAcc();
        acc.load();
        return acc;
    }

    private void waitForServer(String field, String value) throws InterruptedException {
        // Polls until the server's copy of the field equals value, for edits sent in the
        // background.
        AppTestSupport.waitFor(() -> serverUser().get(field).getAsString().equals(value));
    }

    /** Main screen -> settings (top-left button) -> the login bar. */
    private Screen<SettingsActivity> settings() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        // On the main tab screen, the top-left button forwards to the current page's
        // onTopBtnLeftClick, which starts settings for a result.
        main.get().findViewById(R.id.slib_atb_iv_top_left).performClick();
        ShadowLooper.idleMainLooper();
        return Screen.open(main, SettingsActivity.class);
    }

    /** Settings -> the login bar of a logged-in account -> its profile. */
    private Screen<SAccInfoActivity> profile(Screen<SettingsActivity> settings) {
        // With an account logged in, the login bar opens the profile; with none, it opens
        // SLoginActivity instead.
        settings.click(R.id.slib_login_lay_body);
        return settings.open(SAccInfoActivity.class);
    }

    /** Waits out a screen's two-second pause after a step is done. */
    private static void waitForStep(Screen<?> screen, int button, String doneText) throws InterruptedException {
        // The button's text is the signal that the step finished, and idle then moves the clock
        // two seconds on.
        AppTestSupport.waitFor(() -> screen.text(button).equals(doneText));
        idle(2000);
    }

    /**
     * One button serves both steps: with only an address it sends a code, and with code and
     * passwords it registers.
     */
    @Test
    public void registersWithTheEmailedCode() throws Exception {
        Screen<SettingsActivity> settings = settings();
        settings.click(R.id.slib_login_lay_body);
        Screen<SLoginActivity> login = settings.open(SLoginActivity.class);
        login.click(R.id.slib_login_stb_register);
        Screen<SRegisterActivity> reg = login.open(SRegisterActivity.class);

        // The policy box is ticked before any registration step.
        reg.click(R.id.slib_reg_cb_policy);
        reg.type(R.id.slib_reg_ste_email, EMAIL);
        reg.click(R.id.slib_reg_stb_reg);
        waitForStep(reg, R.id.slib_reg_stb_reg, "Code sent");
        // The code is taken from the server's state, where it was recorded for this address.
        reg.type(R.id.slib_reg_ste_vcode, code(EMAIL));
        reg.type(R.id.slib_reg_ste_password, "secret1");
        reg.type(R.id.slib_reg_ste_repeat, "secret1");
        reg.click(R.id.slib_reg_stb_reg);
        waitForStep(reg, R.id.slib_reg_stb_reg, "Registered");
        // Returning hands the new address to the login screen, as the last assertion checks.
        reg.back();

        assertEquals(EMAIL, serverUser().get("email").getAsString());
        assertEquals(SEncryption.md5("secret1"), serverUser().get("pwd").getAsString());
        // Back on the login screen with the new address filled in.
        assertEquals(EMAIL, login.text(R.id.slib_login_ste_email));
    }

    /**
     * Three refusals in turn: a taken address, an empty code and a wrong code. None of them
     * creates an account.
     */
    @Test
    public void registrationRefusesATakenEmailAndAMissingOrWrongCode() throws Exception {
        // Seeding this address makes the first attempt hit an existing account.
        serverAccount(EMAIL, "secret1", null, null);
        Screen<SettingsActivity> settings = settings();
        settings.click(R.id.slib_login_lay_body);
        Screen<SLoginActivity> login = settings.open(SLoginActivity.class);
        login.click(R.id.slib_login_stb_register);
        Screen<SRegisterActivity> reg = login.open(SRegisterActivity.class);
        int button = R.id.slib_reg_stb_reg;
        int tip = R.id.slib_reg_stv_err;
        reg.click(R.id.slib_reg_cb_policy);

        reg.type(R.id.slib_reg_ste_email, EMAIL);
        reg.click(button);
        AppTestSupport.waitFor(() -> reg.text(tip).equals("The account already exists"));
        // The button label is unchanged, so the screen is still on the code step.
        assertEquals("Get verification code", reg.text(button));

        reg.type(R.id.slib_reg_ste_email, "bob@example.org");
        reg.click(button);
        waitForStep(reg, button, "Code sent");
        reg.type(R.id.slib_reg_ste_password, "secret2");
        reg.type(R.id.slib_reg_ste_repeat, "secret2");
        // With the code field empty the refusal is immediate, so this assertion needs no wait.
        reg.click(button);
        assertEquals("Enter the verification code", reg.text(tip));
        String good = code("bob@example.org");
        // Picks a code that cannot match: if the real one is 000000 it types 111111, otherwise
        // 000000.
        reg.type(R.id.slib_reg_ste_vcode, good.equals("000000") ? "111111" : "000000");
        reg.click(button);
        AppTestSupport.waitFor(() -> reg.text(tip).equals("Registration failed"));
        assertEquals("Register", reg.text(button));
        // Only the seeded account exists, so the refused attempts added nobody.
        assertEquals(1, serverState().getAsJsonObject("users").size());
    }

    /**
     * The account's stored params come back on login and change this app's settings.
     */
    @Test
    public void logsInAndTheBarShowsTheAccount() throws Exception {
        // The params hold a sortMethod of 2, checked after login.
        serverAccount(EMAIL, "secret1", "{\"timestamp\":2000000000,\"sortMethod\":2}", null);
        Screen<SettingsActivity> settings = settings();
        // The bar shows "Log in" while no account is stored.
        assertEquals("Log in", settings.text(R.id.slib_login_tv_name));
        settings.click(R.id.slib_login_lay_body);
        Screen<SLoginActivity> login = settings.open(SLoginActivity.class);

        login.type(R.id.slib_login_ste_email, EMAIL);
        login.type(R.id.slib_login_ste_password, "secret1");
        login.click(R.id.slib_login_stb_login);
        // Login finishes the screen itself on success; back() asserts that.
        AppTestSupport.waitFor(() -> login.get().isFinishing());
        login.back();

        assertEquals("ann", settings.text(R.id.slib_login_tv_name));
        // The account's settings came back with it.
        assertEquals(2, Configs.getSortMethod());
        // Settings shows the label that matches sort method 2.
        assertEquals(settings.get().getString(R.string.sort_by_title_desc), settings.text(R.id.tv_set_sort_mode_cont));
    }

    /**
     * The address typed on the login screen is reused by the recovery screen, which is never typed
     * into here.
     */
    @Test
    public void recoversThePasswordAndLogsInWithIt() throws Exception {
        serverAccount(EMAIL, "old-secret", null, null);
        Screen<SettingsActivity> settings = settings();
        settings.click(R.id.slib_login_lay_body);
        Screen<SLoginActivity> login = settings.open(SLoginActivity.class);
        login.type(R.id.slib_login_ste_email, EMAIL);
        login.click(R.id.slib_login_stb_forget);
        Screen<SFindPasswordActivity> find = login.open(SFindPasswordActivity.class);

        find.click(R.id.slib_fpwd_stb_find_pass);
        waitForStep(find, R.id.slib_fpwd_stb_find_pass, "Code sent");
        find.type(R.id.slib_fpwd_ste_vcode, code(EMAIL));
        find.type(R.id.slib_fpwd_ste_password, "new-secret");
        find.type(R.id.slib_fpwd_ste_repeat, "new-secret");
        find.click(R.id.slib_fpwd_stb_find_pass);
        waitForStep(find, R.id.slib_fpwd_stb_find_pass, "Changed");
        find.back();

        // Logging in with the new password proves the change took effect on the server.
        login.type(R.id.slib_login_ste_password, "new-secret");
        login.click(R.id.slib_login_stb_login);
        AppTestSupport.waitFor(() -> login.get().isFinishing());
        login.back();
        assertEquals("ann", settings.text(R.id.slib_login_tv_name));
    }

    /**
     * Each edit goes to the server in the background. The profile is then reopened from a blanked
     * local copy, so the screen must refill it from the server.
     */
    @Test
    public void editsTheProfileOnTheServer() throws Exception {
        loggedIn(EMAIL);
        Screen<SettingsActivity> settings = settings();
        Screen<SAccInfoActivity> info = profile(settings);

        info.click(R.id.slib_accinfo_lay_nickname);
        Screen<STextInputActivity> input = info.open(STextInputActivity.class);
        // The input screen opens prefilled with the current nickname.
        assertEquals("ann", input.text(R.id.slib_tia_ste_text_input));
        input.type(R.id.slib_tia_ste_text_input, "Annie");
        input.click(R.id.slib_tia_sib_done);
        input.back();
        waitForServer("uname", "Annie");

        info.click(R.id.slib_accinfo_lay_signature);
        input = info.open(STextInputActivity.class);
        input.type(R.id.slib_tia_ste_text_input, "Counting days");
        input.click(R.id.slib_tia_sib_done);
        input.back();
        waitForServer("signature", "Counting days");

        info.click(R.id.slib_accinfo_lay_gender);
        Screen<SGenderSelActivity> gender = info.open(SGenderSelActivity.class);
        gender.click(R.id.slib_gsa_lay_female);
        gender.back();
        // The female choice is stored on the server as 2.
        waitForServer("gender", "2");

        info.click(R.id.slib_accinfo_lay_birthday);
        // The date picker is a dialog fragment found by its tag "SDatePicker".
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) info.get().getSupportFragmentManager()
                .findFragmentByTag("SDatePicker")).getDialog();
        // Months count from 0, so 4 is May, shown later as 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The expected value uses the same depoch conversion on the same date taken at noon.
        waitForServer("birthday", "" + SDateTime.getDepoch((int) (new GregorianCalendar(1990, 4, 17, 12, 0).getTimeInMillis() / 1000)));

        // The back button finishes the profile, which info.back() requires.
        info.click(R.id.slib_accinfo_sib_back);
        info.back();
        // Another device's copy: the profile comes from the server when the screen opens.
        SUserAcc acc = storedAccount();
        // Blanking the local fields makes any text shown on reopening come from the server.
        acc.uname = "";
        acc.signature = "";
        acc.gender = 0;
        acc.birthday = 0;
        acc.save();
        settings.click(R.id.slib_login_lay_body);
        Screen<SAccInfoActivity> reopened = settings.open(SAccInfoActivity.class);
        AppTestSupport.waitFor(() -> reopened.text(R.id.slib_accinfo_tv_nickname).equals("Annie"));
        assertEquals("Counting days", reopened.text(R.id.slib_accinfo_tv_signature));
        assertEquals("Female", reopened.text(R.id.slib_accinfo_tv_gender));
        assertEquals("1990-05-17", reopened.text(R.id.slib_accinfo_tv_birthday));
        reopened.click(R.id.slib_accinfo_sib_back);
        reopened.back();
        // The login bar in settings also picks up the edited name and signature.
        assertEquals("Annie", settings.text(R.id.slib_login_tv_name));
        assertEquals("Counting days", settings.text(R.id.slib_login_tv_signature));
    }

    /**
     * The photo is selected, then confirmed twice: the first confirm moves to the clip step and
     * its note, the second finishes the gallery.
     */
    @Test
    public void picksClipsAndUploadsTheAvatar() throws Exception {
        // A photo on the device: the media store holds it as the camera app would leave it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // The fake provider registered above answers this resolver for the media store authority,
        // so the gallery's query finds the photo.
        ContentResolver resolver = AppTestSupport.context().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri photo = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (InputStream in = getClass().getResourceAsStream("photo.png");
             OutputStream out = resolver.openOutputStream(photo)) {
            byte[] buf = new byte[8192];
            // Copies the test resource into the inserted row, stopping when read returns -1 at the
            // end.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }

        loggedIn(EMAIL);
        Screen<SettingsActivity> settings = settings();
        Screen<SAccInfoActivity> info = profile(settings);
        info.click(R.id.slib_accinfo_lay_avatar);
        Screen<SGalleryActivity> gallery = info.open(SGalleryActivity.class);

        // The user allows reading the photos.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // The gallery has asked for read access to external storage.
        assertEquals(perms[0], shadowOf(gallery.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // After granting the permission app-wide, the result is delivered to the gallery by hand,
        // as the system would.
        gallery.get().onRequestPermissionsResult(SActivityBase.REQUEST_CODE_PERMISSION, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        // The pause and resume cycle runs the gallery's resume path again now that the permission
        // is granted.
        gallery.controller.pause().resume();
        idle(100);
        RecyclerView grid = gallery.get().findViewById(R.id.smv_photo);
        // Exactly one photo should appear, the one inserted above.
        AppTestSupport.waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        idle(100);
        gallery.click(R.id.sib_confirm);
        idle(100);
        assertEquals(info.get().getString(R.string.slib_avatar_clip_note), gallery.text(R.id.tv_note));
        gallery.click(R.id.sib_confirm);
        gallery.back();

        // The stored path starts with res/avatars/ and then the user id 1.
        AppTestSupport.waitFor(() -> serverUser().get("avatar").getAsString().startsWith("res/avatars/1_"));
        assertEquals("Avatar uploaded", info.text(R.id.slib_accinfo_stv_avatar));
        // The circle was clipped to a 256-pixel square.
        String avatar = serverUser().get("avatar").getAsString();
        // The file sits in the server folder's avatars directory under the name left after
        // stripping the res/avatars/ prefix.
        BufferedImage image = ImageIO.read(mServerDir.resolve("avatars").resolve(avatar.substring("res/avatars/".length())).toFile());
        assertEquals(256, image.getWidth());
        assertEquals(256, image.getHeight());
        // Back in the settings the bar shows it, loaded from the server.
        info.click(R.id.slib_accinfo_sib_back);
        info.back();
        View avatarView = settings.get().findViewById(R.id.slib_login_iv_avatar);
        // The image loader keeps its request in a view tag. The wait ends when that request
        // completes.
        Request load = (Request) avatarView.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        AppTestSupport.waitFor(load::isComplete);
    }

    /**
     * The same button walks four steps: send a code to the old address, verify it, send a code to
     * the new address, then bind it.
     */
    @Test
    public void changesTheEmailInTheSecurityCenter() throws Exception {
        loggedIn(EMAIL);
        Screen<SettingsActivity> settings = settings();
        Screen<SAccInfoActivity> info = profile(settings);
        info.click(R.id.slib_accinfo_lay_security_center);
        Screen<SSecurityCenterActivity> security = info.open(SSecurityCenterActivity.class);
        // An account with an address shows it as bound.
        assertEquals("Email bound", security.text(R.id.slib_secc_tv_bind_email_note));
        security.click(R.id.slib_secc_lay_bind_email);
        Screen<SModifyEmailActivity> modify = security.open(SModifyEmailActivity.class);
        int button = R.id.slib_meml_stb_modify_email;
        assertEquals(EMAIL, modify.text(R.id.slib_meml_tv_cur_email));

        // First the current address proves itself.
        modify.click(button);
        // The first click, even after 20 ms, has not moved the button on; only the second sends
        // the code.
        idle(20);
        assertEquals("Get verification code", modify.text(button));
        modify.click(button);
        waitForStep(modify, button, "Code sent");
        modify.type(R.id.slib_meml_ste_vcode, code(EMAIL));
        modify.click(button);
        waitForStep(modify, button, "Email verified");
        // Then the new one.
        modify.type(R.id.slib_meml_ste_new_email, "ann@example.net");
        // The new address gets its own code, read from the server under that address.
        modify.click(button);
        waitForStep(modify, button, "Code sent");
        modify.type(R.id.slib_meml_ste_new_vcode, code("ann@example.net"));
        modify.click(button);
        waitForStep(modify, button, "Email bound");
        modify.back();

        assertEquals("ann@example.net", serverUser().get("email").getAsString());
        // The device's stored account is updated as well as the server's.
        assertEquals("ann@example.net", storedAccount().email);
    }

    /**
     * Changes the password twice: first through the password screen, then through the phone screen
     * opened from its hidden row.
     */
    @Test
    public void changesThePasswordInTheSecurityCenter() throws Exception {
        loggedIn(EMAIL);
        Screen<SettingsActivity> settings = settings();
        Screen<SAccInfoActivity> info = profile(settings);
        info.click(R.id.slib_accinfo_lay_security_center);
        Screen<SSecurityCenterActivity> security = info.open(SSecurityCenterActivity.class);
        security.click(R.id.slib_secc_lay_modify_passwd);
        Screen<SModifyPasswordActivity> modify = security.open(SModifyPasswordActivity.class);
        int button = R.id.slib_mpwd_stb_modify_pass;
        // The screen shows the account's address, where the code is sent.
        assertEquals(EMAIL, modify.text(R.id.slib_mpwd_tv_email));

        modify.click(button);
        waitForStep(modify, button, "Code sent");
        modify.type(R.id.slib_mpwd_ste_vcode, code(EMAIL));
        modify.type(R.id.slib_mpwd_ste_password, "new-secret");
        modify.type(R.id.slib_mpwd_ste_repeat, "new-secret");
        modify.click(button);
        waitForStep(modify, button, "Changed");
        modify.back();
        assertEquals(SEncryption.md5("new-secret"), serverUser().get("pwd").getAsString());

        // The phone row is hidden, as its code does; its screen, opened by the row's own
        // listener, works as the password screen it copies.
        assertEquals(View.GONE, security.get().findViewById(R.id.slib_secc_lay_bind_phone).getVisibility());
        security.click(R.id.slib_secc_lay_bind_phone);
        Screen<SModifyPhoneActivity> phone = security.open(SModifyPhoneActivity.class);
        button = R.id.slib_mpho_stb_modify_pass;
        phone.click(button);
        waitForStep(phone, button, "Code sent");
        phone.type(R.id.slib_mpho_ste_vcode, code(EMAIL));
        phone.type(R.id.slib_mpho_ste_password, "third-secret");
        phone.type(R.id.slib_mpho_ste_repeat, "third-secret");
        phone.click(button);
        waitForStep(phone, button, "Changed");
        phone.back();
        // The second change replaced the first on the server.
        assertEquals(SEncryption.md5("third-secret"), serverUser().get("pwd").getAsString());
    }

    /**
     * Deletion needs a code and then a confirmation answered in a prompt.
     */
    @Test
    public void cancelsTheAccount() throws Exception {
        loggedIn(EMAIL);
        Screen<SettingsActivity> settings = settings();
        Screen<SAccInfoActivity> info = profile(settings);
        info.click(R.id.slib_accinfo_lay_security_center);
        Screen<SSecurityCenterActivity> security = info.open(SSecurityCenterActivity.class);
        security.click(R.id.slib_secc_lay_cancellation);
        Screen<SCancellationActivity> cancel = security.open(SCancellationActivity.class);
        int button = R.id.slib_canc_stb_page2_btn;

        // This button leads on to the page whose button sends the code and then deletes.
        cancel.click(R.id.slib_canc_stb_cancellation);
        cancel.click(button);
        waitForStep(cancel, button, "Code sent");
        cancel.type(R.id.slib_canc_ste_vcode, code(EMAIL));
        cancel.click(button);
        // Answers the confirmation prompt with its first option; only then does deletion finish.
        cancel.click(R.id.slib_pmt_stb_answer1);
        waitForStep(cancel, button, "Account deleted");
        cancel.back();
        // The security and profile screens have finished by now, so each back() passes its check
        // and resumes the screen below.
        security.back();
        info.back();

        // The server no longer holds any account.
        assertTrue(serverState().getAsJsonObject("users").entrySet().isEmpty());
        assertEquals("Log in", settings.text(R.id.slib_login_tv_name));
    }

    @Test
    public void signsOutAnAccountWithoutEmail() throws Exception {
        // As a WeChat or Google account: no e-mail.
        loggedIn("");
        // With no address, the cancellation row asks right on the security screen and only ends
        // this session.
        Screen<SettingsActivity> settings = settings();
        Screen<SAccInfoActivity> info = profile(settings);
        info.click(R.id.slib_accinfo_lay_security_center);
        Screen<SSecurityCenterActivity> security = info.open(SSecurityCenterActivity.class);
        assertEquals("No email bound", security.text(R.id.slib_secc_tv_bind_email_note));

        security.click(R.id.slib_secc_lay_cancellation);
        security.click(R.id.slib_pmt_stb_answer1);
        // Ending the session empties the account's token list on the server.
        AppTestSupport.waitFor(() -> serverUser().getAsJsonArray("tokens").size() == 0);
        security.back();
        info.back();
        assertEquals("Log in", settings.text(R.id.slib_login_tv_name));
    }

    /**
     * Logging out clears the server's tokens and the device's stored account.
     */
    @Test
    public void logsOutFromTheProfile() throws Exception {
        loggedIn(EMAIL);
        Screen<SettingsActivity> settings = settings();
        assertEquals("ann", settings.text(R.id.slib_login_tv_name));
        Screen<SAccInfoActivity> info = profile(settings);
        info.click(R.id.slib_accinfo_stb_logout);
        AppTestSupport.waitFor(() -> serverUser().getAsJsonArray("tokens").size() == 0);
        info.back();
        assertEquals("Log in", settings.text(R.id.slib_login_tv_name));
        assertTrue(storedAccount().isEmpty());
    }

    /**
     * The server's token no longer matches the one stored on the device, so opening the profile
     * ends the local session.
     */
    @Test
    public void anAccountTheServerNoLongerKnowsIsWipedWhenTheProfileOpens() throws Exception {
        loggedIn(EMAIL);
        Screen<SettingsActivity> settings = settings();
        // Meanwhile this device's session ended on the server (e.g. logged out elsewhere).
        serverAccount(EMAIL, "secret1", null, "a-newer-token");
        Screen<SAccInfoActivity> info = profile(settings);
        // The profile screen closes itself once the server refuses the session.
        AppTestSupport.waitFor(() -> info.get().isFinishing());
        info.back();
        assertEquals("Log in", settings.text(R.id.slib_login_tv_name));
    }

    /**
     * Each other sign-in path is checked for the tip it leaves when it cannot complete.
     */
    @Test
    public void otherWaysInReportTheirOutcome() throws Exception {
        Screen<SettingsActivity> settings = settings();
        settings.click(R.id.slib_login_lay_body);
        Screen<SLoginActivity> login = settings.open(SLoginActivity.class);
        int tip = R.id.slib_login_stv_err;
        // This app's QQ wrapper gives no instance: no QQ button.
        assertEquals(View.GONE, login.get().findViewById(R.id.slib_login_lay_qq).getVisibility());

        // Without its app installed, this button only sets the tip.
        login.click(R.id.slib_login_sib_wechat);
        assertEquals("WeChat is not installed", login.text(tip));

        login.click(R.id.slib_login_sib_google);
        View note = login.get().findViewById(R.id.slib_login_tv_gg_info);
        // A note stays visible while that sign-in is under way.
        assertEquals(View.VISIBLE, note.getVisibility());
        // Android opens the screen that the sign-in intent names, as declared; it answers with
        // nobody signed in (the stand-in).
        Screen<SignInHubActivity> signIn = login.open(SignInHubActivity.class);
        // The sign-in intent resolves to a declared activity.
        assertNotNull(signIn.get().getPackageManager().resolveActivity(signIn.request, 0));
        // That screen returns no signed-in account, so the note hides, the failure tip shows and
        // no account is stored.
        signIn.back();
        assertEquals(View.GONE, note.getVisibility());
        assertEquals("Google sign-in failed", login.text(tip));
        assertTrue(storedAccount().isEmpty());
    }
}
