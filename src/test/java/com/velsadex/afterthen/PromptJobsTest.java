/*
 * Runs the main screen through Robolectric lifecycle steps to check the prompts the library's base
 * activity shows on resume: the rating question, the QR code dialog, a guide overlay, the
 * notifications prompt, a permission request, and the messages tied to the package's SPECIAL_REQ
 * meta-data. Every resume from outside the app first starts the ad screen, so launchPastAd and
 * again consume that start and hand a cancelled result back before the test looks for a prompt,
 * while back resumes without expecting one. Dialog prompts are found by fragment tag, and inline
 * prompts by the exact text of a shown view. Each test sets stored configs or shadow state before
 * the resume that should react to it.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SGuideView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;

import stubserver.StubServer;

/** The prompts SActivityBase.onResume opens on the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class PromptJobsTest {
    /**
     * Configs are reset before each test, so counters and flags such as the rating count and the
     * QR date start from AppTestSupport's fresh values.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshConfigs();
    }

    /**
     * Undoes what a test changed so that the next test starts clean.
     */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /** Launches the app and comes back from the ad screen its first resume opens. */
    private static ActivityController<MainActivity> launchPastAd() {
        ActivityController<MainActivity> controller = AppTestSupport.launch();
        pastAd(controller);
        return controller;
    }

    /**
     * Takes the ad screen's start off the shadow's queues and answers it with RESULT_CANCELED
     * between pause and resume, the order Android uses for onActivityResult. This leaves the main
     * screen resumed with its prompts shown.
     */
    private static void pastAd(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        // Fails at once if the resume started anything other than the ad screen for a result.
        Intent ad = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SAdActivity.class.getName(), ad.getComponent().getClassName());
        // Robolectric records a start-for-result in both queues. Taking it from the plain queue
        // too means a later getNextStartedActivity sees only starts made after the ad, such as the
        // market or settings intent.
        assertEquals(ad, shadowOf(activity).getNextStartedActivity());
        controller.pause();
        shadowOf(activity).receiveResult(ad, Activity.RESULT_CANCELED, null);
        controller.resume();
        // Runs the work that the resume posted to the main looper, which is where the prompts
        // appear.
        ShadowLooper.idleMainLooper();
    }

    /** The user comes back from a screen this one started. */
    private static void back(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The user leaves the app and comes back: the ad screen first, then the main screen. */
    private static void again(ActivityController<MainActivity> controller) {
        // Unlike back, this resume is expected to start the ad screen again, and pastAd fails if
        // it does not.
        controller.pause().resume();
        pastAd(controller);
    }

    /**
     * Returns null when no fragment has the tag, which the tests use to assert that a prompt is
     * absent.
     */
    private static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idles after the click so that dismissals and starts posted by the handler have happened
     * before the next assertion.
     */
    private static void click(DialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String str(int id) {
        return AppTestSupport.context().getString(id);
    }

    private static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first and stops at the first TextView whose whole text equals the given
     * string. Any subtree that is not shown is skipped, because isShown is false when the view or
     * any ancestor is hidden, so a dismissed inline prompt cannot match.
     */
    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Looks only at direct children of the decor view, where the guide overlay is attached, rather
     * than searching the whole tree.
     */
    private static SGuideView findGuide(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SGuideView) return (SGuideView) decor.getChildAt(i);
        }
        return null;
    }

    /**
     * Starting the count at 28 leaves the question one resume cycle away. The launch past the ad
     * does not show it, and the next again does.
     */
    @Test
    public void asksForARatingOnceTheScreensWereResumedEnoughAndRateNowOpensTheMarket() {
        SConfigsBase.setScoreCheckCount(28);
        ActivityController<MainActivity> controller = launchPastAd();
        MainActivity activity = controller.get();
        assertNull(dialog(activity, "SAskScoringDlg"));

        again(controller);
        DialogFragment dlg = dialog(activity, "SAskScoringDlg");
        assertNotNull(dlg);
        assertTrue(AppTestSupport.texts(dlg.getDialog().getWindow().getDecorView())
                .contains(str(com.velsadex.slib.R.string.slib_dialog_ask_scoring_msg)));
        click(dlg, com.velsadex.slib.R.id.slib_dlg_as_stb_go_score);

        // Tapping "rate now" starts a VIEW intent on the market URI built from the package id, and
        // marks the app as scored.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.velsadex.afterthen", market.getDataString());
        assertNull(dialog(activity, "SAskScoringDlg"));
        assertTrue(SConfigsBase.isAlreadyScored());
        // Once scored, later resumes never ask again.
        back(controller);
        again(controller);
        assertNull(dialog(activity, "SAskScoringDlg"));
    }

    @Test
    public void laterAndBackPutTheRatingQuestionOff() {
        SConfigsBase.setScoreCheckCount(29);
        ActivityController<MainActivity> controller = launchPastAd();
        MainActivity activity = controller.get();
        click(dialog(activity, "SAskScoringDlg"), com.velsadex.slib.R.id.slib_dlg_as_stb_ask_later);
        assertNull(dialog(activity, "SAskScoringDlg"));
        assertEquals(0, SConfigsBase.getScoreCheckCount());

        SConfigsBase.setScoreCheckCount(29);
        again(controller);
        dialog(activity, "SAskScoringDlg").getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(0, SConfigsBase.getScoreCheckCount());
        assertFalse(SConfigsBase.isAlreadyScored());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * getDepoch(0) is today's day number. The dialog shows when the stored day is at least 30 days
     * back: 29 days back gives nothing, 30 days back gives the dialog, and closing it stores today
     * again.
     */
    @Test
    public void showsTheQrCodeEveryThirtyDaysAndSharesItsImage() {
        ActivityController<MainActivity> controller = launchPastAd();
        MainActivity activity = controller.get();
        // The first day counts as shown.
        assertNull(dialog(activity, "SQrCodeDlg"));
        assertEquals(SDateTime.getDepoch(0), SConfigsBase.getShowQrCodeDepoch());

        SConfigsBase.setShowQrCodeDepoch(SDateTime.getDepoch(0) - 29);
        again(controller);
        assertNull(dialog(activity, "SQrCodeDlg"));

        SConfigsBase.setShowQrCodeDepoch(SDateTime.getDepoch(0) - 30);
        again(controller);
        DialogFragment dlg = dialog(activity, "SQrCodeDlg");
        assertNotNull(dlg);
        // Sharing goes through SShare, which first asks for the storage permission.
        click(dlg, com.velsadex.slib.R.id.slib_dlg_qc_iv_qrcode);
        // Tapping the image requests WRITE_EXTERNAL_STORAGE. The test stops at checking the
        // request and does not answer it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        click(dlg, com.velsadex.slib.R.id.slib_dlg_qc_sib_close);
        assertNull(dialog(activity, "SQrCodeDlg"));
        assertEquals(SDateTime.getDepoch(0), SConfigsBase.getShowQrCodeDepoch());
    }

    /**
     * The guide is registered after launch but before pastAd, so the resume after the ad sees it.
     * While the guide is up, the rating question stays hidden even at count 29. Tapping the guide
     * removes it and moves the stored step to 1, after which the guide does not return and the
     * question shows on the next resume.
     */
    @Test
    public void aRegisteredGuideShowsOnceAndHoldsOffTheLaterPrompts() {
        // The app registers no guide (nothing calls putIntoGuideMap and it has no guide layout);
        // as a screen that did, with a layout of the library's:
        SGuideView.GuideInfo info = new SGuideView.GuideInfo();
        info.id = 0;
        info.layoutResId = com.velsadex.slib.R.layout.slib_dialog_msg;
        ActivityController<MainActivity> controller = AppTestSupport.launch();
        MainActivity activity = controller.get();
        activity.putIntoGuideMap(MainActivity.class, info);
        try {
            SConfigsBase.setScoreCheckCount(29);
            pastAd(controller);
            SGuideView guide = findGuide(activity);
            assertNotNull(guide);
            assertNull(dialog(activity, "SAskScoringDlg"));

            guide.performClick();
            assertNull(findGuide(activity));
            assertEquals(1, SConfigsBase.getGuideStepId());
            again(controller);
            assertNull(findGuide(activity));
            assertNotNull(dialog(activity, "SAskScoringDlg"));
        } finally {
            activity.clearGuideMap();
        }
    }

    @Test
    public void offNotificationsPromptLeadsToTheSystemSettingsPage() {
        NotificationManager nm = (NotificationManager) AppTestSupport.context()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        ActivityController<MainActivity> controller = launchPastAd();
        MainActivity activity = controller.get();
        assertTrue(AppTestSupport.texts(activity)
                .contains(str(com.velsadex.slib.R.string.slib_notification_require_msg)));

        clickText(activity, str(com.velsadex.slib.R.string.slib_enable_now));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velsadex.afterthen", settings.getDataString());

        back(controller);
        clickText(activity, str(com.velsadex.slib.R.string.slib_do_not_bother));
        again(controller);
        assertFalse(AppTestSupport.texts(activity)
                .contains(str(com.velsadex.slib.R.string.slib_notification_require_msg)));
    }

    /**
     * setup() runs the gallery's resume, which requests READ_EXTERNAL_STORAGE with
     * REQUEST_CODE_PERMISSION. The denial is delivered by calling onRequestPermissionsResult
     * directly, and it shows the need-permission message, whose "enable now" opens the settings
     * page.
     */
    @Test
    public void aScreenAsksForItsListedPermissionsAndADenialLeadsToSettings() {
        // The gallery (opened by SAccInfoActivity for the avatar) is the screen that lists one.
        ActivityController<SGalleryActivity> controller = Robolectric.buildActivity(SGalleryActivity.class,
                new Intent(AppTestSupport.context(), SGalleryActivity.class)).setup();
        SGalleryActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SActivityBase.REQUEST_CODE_PERMISSION, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(AppTestSupport.texts(activity).contains(str(com.velsadex.slib.R.string.slib_need_permission)));
        clickText(activity, str(com.velsadex.slib.R.string.slib_enable_now));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void welcomePromptOfTheSpecialRequestGoesToTheTermsPage() {
        // The meta-data is written into the shadow package info before launch, so the launch reads
        // the SPECIAL_REQ value.
        Context context = AppTestSupport.context();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("slightfun.SPECIAL_REQ", "CHNGVN");
        ActivityController<MainActivity> controller = launchPastAd();
        MainActivity activity = controller.get();
        DialogFragment dlg = dialog(activity, "SMsgDlg");
        assertNotNull(dlg);
        assertTrue(AppTestSupport.texts(dlg.getDialog().getWindow().getDecorView())
                .contains(str(com.velsadex.slib.R.string.slib_chn_gvn_req_welcome_msg)));
        // As wide as the screen, each button's word on one line.
        View window = dlg.getDialog().getWindow().getDecorView();
        // The dialog window must match the main window's width.
        assertEquals(activity.getWindow().getDecorView().getWidth(), window.getWidth());
        for (int id : new int[] {com.velsadex.slib.R.id.slib_dlg_msg_stb_btn_left,
                com.velsadex.slib.R.id.slib_dlg_msg_stb_btn_right}) {
            assertEquals(1, ((TextView) window.findViewById(id)).getLineCount());
        }

        // The left button starts the terms screen. The screen is built and set up, and after
        // returning to the main screen the welcome dialog is gone.
        click(dlg, com.velsadex.slib.R.id.slib_dlg_msg_stb_btn_left);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(STermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
        Robolectric.buildActivity(STermsOfUseActivity.class, terms).setup();
        ShadowLooper.idleMainLooper();
        back(controller);
        assertNull(dialog(activity, "SMsgDlg"));
    }

    @Test
    public void aPolicyChangedOnTheServerShowsItsMessage() throws Exception {
        Context context = AppTestSupport.context();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("slightfun.SPECIAL_REQ", "CHNGVN");
        SConfigsBase.setWelcomePolicyDlgShown(true);
        SConfigsBase.setPrivacyPolicyTimestamp(1);
        System.setProperty("slib.server", StubServer.start(Files.createTempDirectory("stub"), "app-secret"));
        try {
            MainActivity activity = AppTestSupport.launch().get();
            // The dialog appears only after the server answers, so the test waits for the tag
            // instead of idling once.
            AppTestSupport.waitFor(() -> dialog(activity, "SMsgDlg") != null);
            assertTrue(AppTestSupport.texts(dialog(activity, "SMsgDlg").getDialog().getWindow().getDecorView())
                    .contains(str(com.velsadex.slib.R.string.slib_chn_gvn_req_pp_changed_msg)));
            // The timestamp from the server replaces the stored 1.
            assertTrue(SConfigsBase.getPrivacyPolicyTimestamp() > 1);
        } finally {
            // Clears the property and stops the server even when the test fails, so no later test
            // talks to it.
            System.clearProperty("slib.server");
            StubServer.stop();
        }
    }
}
