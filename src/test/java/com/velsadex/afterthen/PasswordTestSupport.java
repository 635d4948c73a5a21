package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SEncryption;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Helpers of the password-protection tests. */
final class PasswordTestSupport {
    private PasswordTestSupport() {}

    static final String EMAIL = "ann@mail.example";

    /** Protection on with a password, as turning it on leaves them; an ad was just shown. */
    static void protect(String password) {
        SConfigsBase.load(AppTestSupport.context());
        SConfigsBase.setPasswordProtection(true, false);
        SConfigsBase.setPassword(password);
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
    }

    /** An activity started from another for a result, built from its intent as Android would. */
    static final class Started<T extends Activity> {
        final Activity from;
        final ShadowActivity.IntentForResult request;
        final ActivityController<T> controller;

        Started(Activity from, Class<T> cls) {
            this.from = from;
            request = shadowOf(from).getNextStartedActivityForResult();
            assertNotNull("nothing started from " + from.getClass().getSimpleName(), request);
            assertEquals(cls.getName(), request.intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, request.intent).setup();
            ShadowLooper.idleMainLooper();
        }

        T get() {
            return controller.get();
        }

        /** Hands the finished activity's result back to the one that started it. */
        void returnResult() {
            assertTrue(get().getClass().getSimpleName() + " is still open", get().isFinishing());
            // By its request code: Robolectric's receiveResult tells intents apart only by
            // component, and the password steps all open SPasswordActivity.
            shadowOf(from).callOnActivityResult(request.requestCode, shadowOf(get()).getResultCode(),
                    shadowOf(get()).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
    }

    private static final int[] DIGITS = {
            com.velsadex.slib.R.id.slib_pwa_stb_0, com.velsadex.slib.R.id.slib_pwa_stb_1,
            com.velsadex.slib.R.id.slib_pwa_stb_2, com.velsadex.slib.R.id.slib_pwa_stb_3,
            com.velsadex.slib.R.id.slib_pwa_stb_4, com.velsadex.slib.R.id.slib_pwa_stb_5,
            com.velsadex.slib.R.id.slib_pwa_stb_6, com.velsadex.slib.R.id.slib_pwa_stb_7,
            com.velsadex.slib.R.id.slib_pwa_stb_8, com.velsadex.slib.R.id.slib_pwa_stb_9};

    /** Taps the digits ('<' the delete key) and then the check key on the password screen. */
    static void enter(Activity pwd, String keys) {
        for (char c : keys.toCharArray()) {
            pwd.findViewById(c == '<' ? com.velsadex.slib.R.id.slib_pwa_stb_del : DIGITS[c - '0']).performClick();
            ShadowLooper.idleMainLooper();
        }
        pwd.findViewById(com.velsadex.slib.R.id.slib_pwa_sib_check).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Main screen's top-left button to the settings screen. */
    static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        main.findViewById(com.velsadex.slib.R.id.slib_atb_iv_top_left).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** The status notification as the system would show it. */
    static View statusNotification() {
        Context context = AppTestSupport.context();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(999);
        return notification.contentView.apply(context, null);
    }

    /** The texts below view, shown on screen or not (a widget's view is on no window here). */
    static List<String> allTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    // ------------------------------------------------------------------ the replacement server

    /** Starts the server on dir, points the app at it and gives the app an account with EMAIL. */
    static void startServerWithAccount(Path dir, String appSecret) throws Exception {
        String server = StubServer.start(dir, appSecret);
        System.setProperty("slib.server", server);
        // Register and log in as SLoginApi does; the account is kept as its login keeps it.
        String pwd = SEncryption.md5("secret1");
        String pkg = AppTestSupport.context().getPackageName();
        post(server, "verifyCodes/get", "gid", "1", "email", EMAIL, "for_login", "false");
        post(server, "groups/register", "gid", "1", "uname", "ann", "email", EMAIL, "pwd", pwd,
                "vcode", mailedCode(dir), "pkg", pkg);
        JsonObject acc = post(server, "groups/login", "gid", "1", "email", EMAIL, "pwd", pwd, "pkg", pkg);
        SConfigsBase.load(AppTestSupport.context());
        new Gson().fromJson(acc, SUserAcc.class).save();
    }

    static void stopServer() {
        StubServer.stop();
        System.clearProperty("slib.server");
    }

    /** Form POST as SHttpApi sends it; returns the reply's body. */
    private static JsonObject post(String server, String api, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(server + "api/" + api).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(reply.toString(), 0, reply.get("code").getAsInt());
            return reply.has("body") && reply.get("body").isJsonObject() ? reply.getAsJsonObject("body") : null;
        }
    }

    /** The latest code the server "e-mailed" to EMAIL. */
    static String mailedCode(Path dir) throws Exception {
        JsonObject state = JsonParser.parseString(new String(Files.readAllBytes(
                dir.resolve("state.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        return state.getAsJsonObject("codes").getAsJsonObject(EMAIL).get("code").getAsString();
    }
}
