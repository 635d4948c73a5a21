/*
 * Runs itself through JUnit so that Robolectric builds the app, then seeds records, optionally
 * logs in, launches the launcher activity, saves its window as a PNG and prints its visible texts.
 * Records and login come first, through the DataController singleton and SUserAcc, so that they
 * are stored before the launched activity starts. Any exception, such as a bad date or a missing
 * launch intent, fails the test, and main then exits with 1.
 */
package com.velsadex.afterthen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SLoginActivity;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.LocalDate;

/**
 * The start command: launches the app under Robolectric as Android does (its Application, then
 * the launcher activity), saves a screenshot of the first screen and prints the texts on it.
 * The property start.records ("Title@yyyy-mm-dd,...") adds records through DataController
 * before the launch; start.login ("email:password") first logs in on the app's login screen, as a
 * user did on an earlier run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    public static void main(String[] args) {
        // Running through JUnitCore lets RobolectricTestRunner and the Config and GraphicsMode
        // annotations apply; each failure's trace is printed before the exit code is chosen.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An unset property splits to one empty string, which has no '@' and is skipped.
        // lastIndexOf lets a title hold '@' itself: "a@b@" followed by an ISO date gives the title
        // "a@b", and an unparsable date throws and fails the run.
        for (String arg : System.getProperty("start.records", "").split(",")) {
            if (!arg.contains("@")) continue;
            Record record = new Record();
            record.title = arg.substring(0, arg.lastIndexOf('@'));
            record.depoch = (int) LocalDate.parse(arg.substring(arg.lastIndexOf('@') + 1)).toEpochDay();
            DataController.getInstance(context).addRecord(record);
        }
        String login = System.getProperty("start.login", "");
        // The value is split at the first ':', so the password may itself contain ':'.
        if (login.contains(":")) logIn(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        // Runs work posted to the main looper, such as the stub ads' load failures, before the
        // screen is drawn.
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        // At w360dp-h640dp with xhdpi (2x), the decor measures 720 x 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String png = System.getProperty("start.screenshot", "target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + cls.getName() + ", screenshot " + png);
        printTexts(decor);
    }

    private static void logIn(String email, String password) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(SLoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.slib_login_ste_email)).setText(email);
        ((TextView) activity.findViewById(R.id.slib_login_ste_password)).setText(password);
        activity.findViewById(R.id.slib_login_stb_login).performClick();
        SUserAcc account = new SUserAcc();
        // Polls for up to 10 s. Each round idles the main looper so that callbacks posted by the
        // login click can run, then reloads the account. On timeout the run goes on logged out.
        long end = System.currentTimeMillis() + 10_000;
        for (account.load(); account.isEmpty() && System.currentTimeMillis() < end; account.load()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        System.out.println(account.isEmpty() ? "Login failed: " + email : "Logged in: " + email);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped. Visible texts print depth-first in child order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
