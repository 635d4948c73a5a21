/*
 * Drives each password-protection job through the app's screens under Robolectric: turning
 * protection on and off from settings, the check when returning to the app, and resetting a
 * forgotten password with a code the server records. Every password screen is started for a
 * result. So each test pauses the starting activity, builds the started screen from its intent
 * with Started, taps keys with enter and hands results back from the innermost screen outward. The
 * tests then check the saved password and flag, the switch's side, the status notification and the
 * widget.
 */
package com.velsadex.afterthen;

import static com.velsadex.afterthen.PasswordTestSupport.Started;
import static com.velsadex.afterthen.PasswordTestSupport.enter;
import static com.velsadex.afterthen.PasswordTestSupport.protect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.login.SFindLocalPwdActivity;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SPwdProtSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** The password-protection jobs, each through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {
    @After
    public void tearDown() throws Exception {
        PasswordTestSupport.stopServer();
        AppTestSupport.reset();
    }

    @Test
    public void turningProtectionOnSetsThePasswordAndLocksNotificationAndWidget() {
        Context context = AppTestSupport.context();
        MainActivity main = AppTestSupport.launch().get();
        AppTestSupport.addRecord("Exam", SDateTime.getDepoch(0) + 10, false);
        // The status notification is enabled so that statusNotification can read it once
        // protection is on.
        Configs.setForegroundNotifyEnabled(true);
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        int widget = shadowOf(widgets).createWidget(StandardWidgetProvider.class, R.layout.widget_standard);
        // Before protection, the widget shows the record's title.
        assertTrue(PasswordTestSupport.allTexts(shadowOf(widgets).getViewFor(widget)).contains("Exam"));

        ActivityController<SettingsActivity> settings = PasswordTestSupport.openSettings(main);
        settings.get().findViewById(R.id.pps_set_password_protection).performClick();
        ShadowLooper.idleMainLooper();
        // No account e-mail: the prompt comes first; OK goes on.
        assertTrue(AppTestSupport.texts(settings.get()).contains(context.getString(R.string.slib_possword_notify)));
        settings.get().findViewById(com.velsadex.slib.R.id.slib_pmt_stb_answer1).performClick();
        ShadowLooper.idleMainLooper();
        // Pausing settings mirrors what Android does when it starts the password screen. Started
        // then builds that screen from the next intent settings started.
        settings.pause();

        Started<SPasswordActivity> check = new Started<>(settings.get(), SPasswordActivity.class);
        // Turning protection on opens a check screen, which opens the create screen, which opens
        // the repeat screen; each is a fresh SPasswordActivity.
        Started<SPasswordActivity> create = new Started<>(check.get(), SPasswordActivity.class);
        assertTrue(AppTestSupport.texts(create.get()).contains("Create a password"));
        enter(create.get(), "1234");
        Started<SPasswordActivity> repeat = new Started<>(create.get(), SPasswordActivity.class);
        assertTrue(AppTestSupport.texts(repeat.get()).contains("Repeat the password"));
        enter(repeat.get(), "1234");
        // Results go back innermost first. Each returnResult requires its screen to be finishing,
        // and create and check finish only after the screen they started has answered.
        repeat.returnResult();
        create.returnResult();
        check.returnResult();
        settings.resume();
        ShadowLooper.idleMainLooper();

        assertTrue(SConfigsBase.needPasswordProtection());
        assertEquals("1234", SConfigsBase.getPassword());
        // Side A of the switch means protection is off, so a protected app shows the switch on its
        // other side.
        assertFalse(((SPwdProtSwitcher) settings.get().findViewById(R.id.pps_set_password_protection)).isOnSideA());

        View notification = PasswordTestSupport.statusNotification();
        assertEquals(View.VISIBLE, notification.findViewById(R.id.ntf_lay_protected).getVisibility());
        // The notification swaps its record row for the protected layout.
        assertEquals(View.GONE, notification.findViewById(R.id.ntf_lay_item).getVisibility());
        // The widget update the settings screen sent, delivered to its receiver as Android does
        // (Robolectric delivers an explicit broadcast only when the action matches a filter).
        Intent update = null;
        // Keeps the last broadcast addressed by component to StandardWidgetProvider.
        for (Intent sent : shadowOf(settings.get().getApplication()).getBroadcastIntents()) {
            if (sent.getComponent() != null && sent.getComponent().getClassName()
                    .equals(StandardWidgetProvider.class.getName())) update = sent;
        }
        new StandardWidgetProvider().onReceive(context, update);
        // After the update, the widget's only text is the protection label, and the record's title
        // is gone.
        assertEquals("[Password protection]",
                PasswordTestSupport.allTexts(shadowOf(widgets).getViewFor(widget)).toString());
    }

    @Test
    public void returningFromOutsideAsksForThePassword() {
        protect("2580");
        ActivityController<MainActivity> main = AppTestSupport.launch();
        // Pausing the freshly launched main screen of a protected app brings up the check screen.
        main.pause();
        Started<SPasswordActivity> check = new Started<>(main.get(), SPasswordActivity.class);
        assertTrue(AppTestSupport.texts(check.get()).contains("Enter password"));

        enter(check.get(), "1111");
        assertFalse(check.get().isFinishing());
        // A wrong entry keeps the screen open and vibrates for 200 ms.
        assertEquals(200, shadowOf((Vibrator) AppTestSupport.context()
                .getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // One second of looper time lets the dots finish shrinking before the first dot is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The wrong entry's dots shrink away and the input starts over.
        assertEquals(View.INVISIBLE, check.get().findViewById(com.velsadex.slib.R.id.slib_pwa_dot_1).getVisibility());

        enter(check.get(), "2580");
        check.returnResult();
        main.resume();
        ShadowLooper.idleMainLooper();
        assertFalse(main.get().isFinishing());
        // After the right password, main starts no further screen.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());

        // Home, then back: the screen is covered while away, and the password is asked again.
        View cover = main.get().findViewById(com.velsadex.slib.R.id.slib_atb_lay_password_protect);
        main.pause().stop();
        // Once main is stopped, the cover over it is visible, so its content is hidden while the
        // app is away.
        assertEquals(View.VISIBLE, cover.getVisibility());
        main.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // After restart and resume the cover is hidden again, and the next pause starts a new
        // check.
        assertEquals(View.INVISIBLE, cover.getVisibility());
        main.pause();
        check = new Started<>(main.get(), SPasswordActivity.class);
        // Back on the password screen leaves the app.
        check.get().findViewById(com.velsadex.slib.R.id.slib_pwa_sib_back).performClick();
        check.returnResult();
        // Back on the check screen returns a result that makes main finish too.
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void turningProtectionOffAsksForThePassword() {
        MainActivity main = AppTestSupport.launch().get();
        protect("2580");
        Configs.setForegroundNotifyEnabled(true);

        ActivityController<SettingsActivity> settings = PasswordTestSupport.openSettings(main);
        SPwdProtSwitcher pps = settings.get().findViewById(R.id.pps_set_password_protection);
        // With protection on, settings shows the switch off side A.
        assertFalse(pps.isOnSideA());
        // Tapping the switch asks for the current password before protection is turned off.
        pps.performClick();
        settings.pause();
        Started<SPasswordActivity> check = new Started<>(settings.get(), SPasswordActivity.class);
        assertTrue(AppTestSupport.texts(check.get()).contains("Enter password"));
        enter(check.get(), "2580");
        check.returnResult();
        settings.resume();
        ShadowLooper.idleMainLooper();

        assertFalse(SConfigsBase.needPasswordProtection());
        // Turning protection off leaves an empty password, not the old one.
        assertEquals("", SConfigsBase.getPassword());
        assertTrue(pps.isOnSideA());
        // The notification's protected layout is hidden again.
        assertEquals(View.GONE, PasswordTestSupport.statusNotification()
                .findViewById(R.id.ntf_lay_protected).getVisibility());
    }

    @Test
    public void forgottenPasswordIsResetWithACodeSentByEmail() throws Exception {
        Path server = Files.createTempDirectory("stubserver");
        // With this secret the verification succeeds; PasswordRulesTest starts the server with
        // another secret and expects "Verification failed". The helper also registers and logs in
        // an account with EMAIL and saves it.
        PasswordTestSupport.startServerWithAccount(server, "app-secret");
        protect("2580");

        ActivityController<MainActivity> main = AppTestSupport.launch();
        main.pause();
        Started<SPasswordActivity> check = new Started<>(main.get(), SPasswordActivity.class);
        View forgot = check.get().findViewById(com.velsadex.slib.R.id.slib_pwa_stb_forget);
        // The forgot button is visible because the saved account has an e-mail; PasswordRulesTest
        // expects it gone when there is none.
        assertEquals(View.VISIBLE, forgot.getVisibility());
        forgot.performClick();
        check.controller.pause();
        Started<SFindLocalPwdActivity> find = new Started<>(check.get(), SFindLocalPwdActivity.class);
        final TextView button = find.get().findViewById(com.velsadex.slib.R.id.slib_flpw_stb_reset_pass);
        ((EditText) find.get().findViewById(com.velsadex.slib.R.id.slib_flpw_ste_email)).setText(PasswordTestSupport.EMAIL);
        // This first click asks for a code. The label turns to "Code sent" once the server
        // answers, and waitFor polls for that.
        button.performClick();
        AppTestSupport.waitFor(() -> button.getText().toString().equals("Code sent"));
        // Two seconds of looper time let the screen's follow-up steps run before the code is
        // entered.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        ((EditText) find.get().findViewById(com.velsadex.slib.R.id.slib_flpw_ste_vcode))
                .setText(PasswordTestSupport.mailedCode(server));
        // The second click sends the code. "Verified" marks success, after which the find screen
        // starts the create screen.
        button.performClick();
        AppTestSupport.waitFor(() -> button.getText().toString().equals("Verified"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        find.controller.pause();
        Started<SPasswordActivity> create = new Started<>(find.get(), SPasswordActivity.class);
        enter(create.get(), "1357");
        Started<SPasswordActivity> repeat = new Started<>(create.get(), SPasswordActivity.class);
        enter(repeat.get(), "1357");
        repeat.returnResult();
        create.returnResult();
        // Resuming find after the new password is set lets it finish within two seconds of looper
        // time, so its result can go back to check.
        find.controller.resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        find.returnResult();
        check.controller.resume();
        ShadowLooper.idleMainLooper();

        assertEquals("1357", SConfigsBase.getPassword());
        enter(check.get(), "1357");
        assertTrue(check.get().isFinishing());
        // The check screen then accepts the new password and finishes with result code 1, the same
        // code a right entry gives.
        assertEquals(1, shadowOf(check.get()).getResultCode());
    }
}
