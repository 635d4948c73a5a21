/*
 * Checks the rules under the password jobs: what the check screen accepts, what leaves protection
 * off, when the app covers itself and asks again, and what the reset flow refuses. It uses
 * PasswordTestSupport the same way the job tests do: protect sets the password directly, and
 * Started builds each screen from its starter's intent.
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

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SFindLocalPwdActivity;
import com.velsadex.slib.widget.SPwdProtSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** The rules the password-protection jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRulesTest {
    @After
    public void tearDown() throws Exception {
        PasswordTestSupport.stopServer();
        AppTestSupport.reset();
    }

    @Test
    public void checkScreenTakesSixDigitsWithDeleteAndIgnoresAnEmptyEntry() {
        // A three-digit password. The entry "1239<<4" gives 1, 2, 3, 9, then two deletes back to
        // "12", then 4, which is "124".
        protect("124");
        ActivityController<MainActivity> main = AppTestSupport.launch();
        main.pause();
        Started<SPasswordActivity> check = new Started<>(main.get(), SPasswordActivity.class);
        // No account with an e-mail: no way to reset a forgotten password.
        assertEquals(View.GONE, check.get().findViewById(com.velsadex.slib.R.id.slib_pwa_stb_forget).getVisibility());
        // An empty entry is ignored and the screen stays open.
        enter(check.get(), "");
        assertFalse(check.get().isFinishing());
        enter(check.get(), "1239<<4");
        assertTrue(check.get().isFinishing());
        // Result code 1 means the entry matched.
        assertEquals(1, shadowOf(check.get()).getResultCode());

        SConfigsBase.setPassword("123456");
        // A second check screen, built from the same intent, reads the new six-digit password.
        SPasswordActivity again = Robolectric.buildActivity(SPasswordActivity.class, check.request.intent).setup().get();
        // Only six digits are taken, so the 7 and 8 are dropped and "123456" matches.
        enter(again, "12345678");
        assertTrue(again.isFinishing());
    }

    @Test
    public void aMismatchedRepeatOrACancelLeavesProtectionOff() {
        MainActivity main = AppTestSupport.launch().get();
        // An account with an e-mail goes straight to the password screens.
        SUserAcc acc = new SUserAcc();
        acc.id = 7;
        acc.email = PasswordTestSupport.EMAIL;
        acc.save();
        ActivityController<SettingsActivity> settings = PasswordTestSupport.openSettings(main);
        SPwdProtSwitcher pps = settings.get().findViewById(R.id.pps_set_password_protection);
        pps.performClick();
        settings.pause();
        Started<SPasswordActivity> check = new Started<>(settings.get(), SPasswordActivity.class);
        Started<SPasswordActivity> create = new Started<>(check.get(), SPasswordActivity.class);
        // An empty password is no password: the create screen does not ask to repeat it.
        enter(create.get(), "");
        ShadowActivity.IntentForResult started = shadowOf(create.get()).peekNextStartedActivityForResult();
        // Either nothing is started, or what is started is not the repeat request.
        assertTrue(started == null || started.requestCode != SActivityBase.REQUEST_CODE_PWD_REPEAT);
        enter(create.get(), "1234");
        Started<SPasswordActivity> repeat = new Started<>(create.get(), SPasswordActivity.class);
        // An entry that differs from "1234" keeps the repeat screen open.
        enter(repeat.get(), "4321");
        assertFalse(repeat.get().isFinishing());

        repeat.get().findViewById(com.velsadex.slib.R.id.slib_pwa_sib_back).performClick();
        // Backing out of repeat leaves create open for another try; backing out of create then
        // closes the chain.
        repeat.returnResult();
        assertFalse(create.get().isFinishing());
        create.get().findViewById(com.velsadex.slib.R.id.slib_pwa_sib_back).performClick();
        create.returnResult();
        check.returnResult();
        settings.resume();

        assertFalse(SConfigsBase.needPasswordProtection());
        assertEquals("", SConfigsBase.getPassword());
        // With the chain cancelled, protection stays off, the password stays empty and the switch
        // is on side A.
        assertTrue(pps.isOnSideA());
    }

    @Test
    public void promptCancelStartsNothingAndFlipsTheSwitchBack() {
        MainActivity main = AppTestSupport.launch().get();
        ActivityController<SettingsActivity> settings = PasswordTestSupport.openSettings(main);
        SPwdProtSwitcher pps = settings.get().findViewById(R.id.pps_set_password_protection);
        while (shadowOf(main).getNextStartedActivityForResult() != null) continue;  // the launch's ad
        pps.performClick();
        ShadowLooper.idleMainLooper();
        // The prompt's second answer cancels.
        settings.get().findViewById(com.velsadex.slib.R.id.slib_pmt_stb_answer2).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling starts no password screen and puts the switch back on side A.
        assertNull(shadowOf(settings.get()).getNextStartedActivityForResult());
        assertTrue(pps.isOnSideA());
        assertFalse(SConfigsBase.needPasswordProtection());
    }

    @Test
    public void goingInsideTheAppNeitherCoversNorAsks() {
        protect("2580");
        ActivityController<MainActivity> main = AppTestSupport.launch();
        main.pause();
        Started<SPasswordActivity> check = new Started<>(main.get(), SPasswordActivity.class);
        // Unlocks once, so the rest of the test starts from an open main screen.
        enter(check.get(), "2580");
        check.returnResult();
        main.resume();

        ActivityController<SettingsActivity> settings = PasswordTestSupport.openSettings(main.get());
        main.pause();
        // Pausing main to go to the app's own settings keeps the cover hidden.
        assertEquals(View.INVISIBLE, main.get().findViewById(
                com.velsadex.slib.R.id.slib_atb_lay_password_protect).getVisibility());
        // Settings asks for no password when opened from inside the app.
        assertNull(shadowOf(settings.get()).getNextStartedActivityForResult());
        settings.get().findViewById(R.id.sib_set_back).performClick();
        settings.pause();
        main.resume();
        ShadowLooper.idleMainLooper();
        // Nor does main ask for one when settings' back button returns to it.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void resetRefusesAnotherEmailAndAReplyNotMadeWithTheAppSecret() throws Exception {
        Path server = Files.createTempDirectory("stubserver");
        // Started with a secret other than the one the reset accepts, so the final verification
        // fails.
        PasswordTestSupport.startServerWithAccount(server, "another-secret");
        protect("2580");
        ActivityController<MainActivity> main = AppTestSupport.launch();
        main.pause();
        Started<SPasswordActivity> check = new Started<>(main.get(), SPasswordActivity.class);
        check.get().findViewById(com.velsadex.slib.R.id.slib_pwa_stb_forget).performClick();
        Started<SFindLocalPwdActivity> find = new Started<>(check.get(), SFindLocalPwdActivity.class);
        final TextView button = find.get().findViewById(com.velsadex.slib.R.id.slib_flpw_stb_reset_pass);
        EditText email = find.get().findViewById(com.velsadex.slib.R.id.slib_flpw_ste_email);

        // An e-mail other than the account's is refused before any code is asked for, and the
        // button keeps its first label.
        email.setText("bob@mail.example");
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppTestSupport.texts(find.get()).contains("The email does not match the account"));
        assertEquals("Get verification code", button.getText().toString());

        email.setText(PasswordTestSupport.EMAIL);
        button.performClick();
        // The account's own e-mail gets a code as usual.
        AppTestSupport.waitFor(() -> button.getText().toString().equals("Code sent"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ((EditText) find.get().findViewById(com.velsadex.slib.R.id.slib_flpw_ste_vcode))
                .setText(PasswordTestSupport.mailedCode(server));
        button.performClick();
        // The verification is refused: the button returns to "Reset password" and the screen shows
        // "Verification failed".
        AppTestSupport.waitFor(() -> button.getText().toString().equals("Reset password"));
        assertTrue(AppTestSupport.texts(find.get()).contains("Verification failed"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(find.get()).getNextStartedActivityForResult());
        // No create screen is started, and the old password stays.
        assertEquals("2580", SConfigsBase.getPassword());
    }
}
