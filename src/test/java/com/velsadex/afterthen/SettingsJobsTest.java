/*
 * Tests the settings screen's rows end to end. Each test launches MainActivity, taps its top-left
 * button and builds SettingsActivity from the intent that tap started. Any later screen is reached
 * the same way, from the intent its shadow recorded. Effects are checked in Configs, in the views
 * of the screens involved, or in MainService's foreground notification. Tests that start
 * StubServer and point slib.server at it also check the server's state.json and pages. tearDown
 * stops the server, clears the property and resets the app.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Kept by openSettings so that a test can pause and resume the main screen after opening
     * settings.
     */
    private ActivityController<MainActivity> mMain;

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
        System.clearProperty("slib.server");
        AppTestSupport.reset();
    }

    /** Launches the app and opens settings from the tab host's top-left button. */
    private ActivityController<SettingsActivity> openSettings() {
        mMain = AppTestSupport.launch();
        MainActivity main = mMain.get();
        main.findViewById(com.velsadex.slib.R.id.slib_atb_iv_top_left).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /**
     * Opens the sort dialog, taps the given row and returns the dialog, so the caller can check
     * that it stays open after a choice.
     */
    private static Dialog chooseSortType(SettingsActivity settings, int row) {
        settings.findViewById(R.id.lay_set_sort_mode).performClick();
        ShadowLooper.idleMainLooper();
        // Found through the fragment tag SortTypeDialog; if no fragment has that tag, calling
        // getDialog throws NullPointerException.
        Dialog dialog = ((SortTypeDialog) settings.getSupportFragmentManager()
                .findFragmentByTag("SortTypeDialog")).getDialog();
        dialog.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void sortChoiceIsSavedShownAndReordersTheLists() {
        int today = SDateTime.getDepoch(0);
        AppTestSupport.addRecord("Beta", today + 3, false);
        AppTestSupport.addRecord("Alpha", today + 5, false);
        SettingsActivity settings = openSettings().get();
        MainActivity main = mMain.get();
        // Before any choice, the order is by date: Beta at today+3 comes before Alpha at today+5.
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(main));

        Dialog dialog = chooseSortType(settings, R.id.sts_dlg_tv_1);

        assertTrue(dialog.isShowing());
        assertEquals(SortType.SORT_BY_TITLE_ASC, Configs.getSortMethod());
        assertEquals("By title (A to Z)",
                ((TextView) settings.findViewById(R.id.tv_set_sort_mode_cont)).getText().toString());
        // The main list is checked after a pause and resume, which reloads it; Alpha now leads.
        mMain.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(main));
    }

    private static List<String> titles(MainActivity main) {
        List<String> texts = AppTestSupport.texts(main.findViewById(R.id.slv_unarc_list));
        // retainAll keeps only these two titles, in list order, dropping day counts and the other
        // texts.
        texts.retainAll(Arrays.asList("Alpha", "Beta"));
        return texts;
    }

    @Test
    public void notificationWindowRunsInForegroundUntilItsCloseButton() {
        AppTestSupport.addRecord("Trip", SDateTime.getDepoch(0) + 20, false);
        // Exam at today+10 is the nearer ongoing record, so it is the one the card shows.
        AppTestSupport.addRecord("Exam", SDateTime.getDepoch(0) + 10, false);
        SettingsActivity settings = openSettings().get();
        // Drops services started while opening settings, so the next one read is the toggle's.
        shadowOf(settings.getApplication()).clearStartedServices();

        settings.findViewById(R.id.sis_set_notification_window).performClick();
        assertTrue(Configs.isNotificationWindowOn());
        Intent start = shadowOf(settings.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the start; building and creating the service with that intent
        // is what runs it.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, start).create();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // apply inflates the notification's RemoteViews into real views that can be read and
        // clicked.
        View card = n.contentView.apply(settings.getApplicationContext(), null);
        assertEquals(View.VISIBLE, card.findViewById(R.id.ntf_lay_item).getVisibility());
        assertEquals("Exam", ((TextView) card.findViewById(R.id.ntf_tv_title)).getText().toString());

        card.findViewById(R.id.ntf_iv_close).performClick();
        // The close button's pending intent sends a broadcast. Idling delivers it to the service,
        // which stops foreground, turns both settings off and flips the settings switcher back to
        // side A.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(Configs.isNotificationWindowOn());
        assertFalse(Configs.isForegroundNotifyEnabled());
        assertTrue(((SImageSwitcher) settings.findViewById(R.id.sis_set_notification_window)).isOnSideA());
        service.destroy();
    }

    @Test
    public void notificationShowsNewWithoutOngoingRecordsAndIgnoresOtherAppsClose() {
        // Only a finished record exists, so the card shows its new-record part and hides the item
        // part.
        AppTestSupport.addRecord("Old trip", SDateTime.getDepoch(0) - 5, true);
        Configs.setNotificationWindowOn(true);
        MainService service = Robolectric.buildService(MainService.class).create().get();
        View card = shadowOf(service).getLastForegroundNotification().contentView
                .apply(AppTestSupport.context(), null);
        assertEquals(View.VISIBLE, card.findViewById(R.id.ntf_lay_new).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.ntf_lay_item).getVisibility());

        // The stop broadcast names another package, so the service ignores it and stays in
        // foreground with the setting on.
        AppTestSupport.context().sendBroadcast(new Intent(MainService.ACTION_STOP_FOREGROUND_SERVCIE)
                .putExtra(MainService.EXTRA_FOREGROUND_PKG_NAME, "com.example.other"));
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(Configs.isNotificationWindowOn());
    }

    /**
     * Taps the FAQ row and checks that the browser screen, titled FAQ, loads web/name.html;
     * returns that page as the built app ships it.
     */
    private static String openFaq(SettingsActivity settings, String name) throws Exception {
        settings.findViewById(R.id.lay_set_faq).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        SBrowserActivity browser = Robolectric.buildActivity(SBrowserActivity.class, intent).setup().get();
        WebView webView = browser.findViewById(com.velsadex.slib.R.id.slib_browser_wv_cont);
        // The browser loads the page from the app's assets, named after the given page.
        assertEquals("file:///android_asset/web/" + name + ".html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(AppTestSupport.texts(browser).contains("FAQ"));
        // Reads the same asset from the built app, so the caller can check its content.
        try (InputStream page = settings.getAssets().open("web/" + name + ".html")) {
            return new String(page.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void faqOpensTheShippedPageAndItsRedDotClears() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        View redDot = settings.findViewById(R.id.rdtv_set_faq)
                .findViewById(com.velsadex.slib.R.id.slib_rdtv_v_red_dot);
        assertEquals(View.VISIBLE, redDot.getVisibility());

        assertTrue(openFaq(settings, "faq").contains("<h3>"));

        // In each language that SFaq names a page of, the row opens that page, which sends its
        // reader on to the FAQ.
        String[][] pages = {{"zh-CN", "cn"}, {"zh-TW", "tw"}, {"ja", "ja"}, {"ko", "ko"}, {"fr", "fr"},
                {"de", "de"}, {"es", "es"}, {"ru", "ru"}, {"ar", "ar"}, {"pt", "pt"}, {"ms", "ms"},
                {"th", "th"}, {"tl", "tl"}};
        // The device locale is saved and restored in finally, so a failed assertion cannot leave
        // later tests in another language.
        Locale phone = Locale.getDefault();
        try {
            for (String[] page : pages) {
                // For example, zh-TW must open web/faq_tw.html, which must contain url=faq.html.
                Locale.setDefault(Locale.forLanguageTag(page[0]));
                assertTrue(openFaq(settings, "faq_" + page[1]).contains("url=faq.html"));
            }
        } finally {
            Locale.setDefault(phone);
        }

        controller.pause().resume();
        // The dot is refreshed on resume and becomes INVISIBLE, keeping its space, rather than
        // GONE.
        assertEquals(View.INVISIBLE, redDot.getVisibility());
    }

    @Test
    public void termsOfUseRowOpensTheServersPageInTheBrowser() throws Exception {
        // A stub server with an empty data folder and the default app secret is enough to serve
        // the page.
        String server = StubServer.start(Files.createTempDirectory("stub"), StubServer.DEFAULT_APP_SECRET);
        System.setProperty("slib.server", server);
        SettingsActivity settings = openSettings().get();

        settings.findViewById(R.id.lay_set_terms_of_use).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        STermsOfUseActivity terms = Robolectric.buildActivity(STermsOfUseActivity.class, intent).setup().get();
        // The privacy-policy row of the terms screen starts the browser on the server's page.
        terms.findViewById(com.velsadex.slib.R.id.slib_tua_lay_privacy_policy).performClick();
        intent = shadowOf(terms).getNextStartedActivity();
        SBrowserActivity browser = Robolectric.buildActivity(SBrowserActivity.class, intent).setup().get();

        assertTrue(AppTestSupport.texts(browser).contains("Privacy Policy"));
        String url = shadowOf((WebView) browser.findViewById(com.velsadex.slib.R.id.slib_browser_wv_cont))
                .getLastLoadedUrl();
        // startsWith allows further query parameters after pkg; the url doubles as the failure
        // message.
        assertTrue(url, url.startsWith(server + "api/groups/web?page=privacy&gid=1&pkg=com.velsadex.afterthen"));
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Privacy policy</h1>"));
        }
    }

    @Test
    public void versionRowShowsTheVersionName() {
        SettingsActivity settings = openSettings().get();
        assertEquals("1.0",
                ((TextView) settings.findViewById(R.id.tv_set_ver)).getText().toString());
    }

    @Test
    public void changesAreUploadedOnceASecondAfterTheLast() throws Exception {
        Path data = Files.createTempDirectory("stub");
        // Account 1 has token tok and no params, so sortMethod appears in the file only once an
        // upload lands.
        Files.writeString(data.resolve("state.json"),
                "{\"nextUserId\":2,\"users\":{\"1\":{\"id\":1,\"tokens\":[\"tok\"]}}}");
        System.setProperty("slib.server", StubServer.start(data, StubServer.DEFAULT_APP_SECRET));
        SettingsActivity settings = openSettings().get();
        SUserAcc account = new SUserAcc();
        // load first, so the fields not set here keep their stored values when save writes them
        // back.
        account.load();
        account.id = 1;
        account.token = "tok";
        account.save();

        // Each choice restarts a one-second delay: choice 2 at 0 ms, choice 4 at 900 ms, and at
        // 1800 ms, only 900 ms after the last choice, nothing has been sent.
        chooseSortType(settings, R.id.sts_dlg_tv_2);
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        chooseSortType(settings, R.id.sts_dlg_tv_4);
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertFalse(Files.readString(data.resolve("state.json")).contains("sortMethod"));

        // At 1900 ms a full second has passed since choice 4, so one upload goes out carrying 4,
        // never 2.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Settings sit in state.json as an escaped JSON string, so the text to find is
        // sortMethod\":4.
        AppTestSupport.waitFor(() -> read(data).contains("sortMethod\\\":4"));
    }

    private static String read(Path data) {
        // Any read error gives an empty string, so the poll simply tries again.
        try {
            return Files.readString(data.resolve("state.json"));
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
