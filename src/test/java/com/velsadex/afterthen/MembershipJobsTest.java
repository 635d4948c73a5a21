/*
 * Drives the membership dialogs end to end. A temporary state file seeds one user and the per-item
 * prices, the server is started on that file, and the app is signed in as that user. Each test
 * launches, comes back from the launch ad and marks an ad as shown so that the join dialog
 * appears. The helpers find a dialog by its fragment tag and read every text in its window after
 * idling the main looper. Payments end cancelled unless a test swaps in a billing SDK that
 * succeeds, and every test ends with the account still not a member.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.ad.business.SPaySdk;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Join membership, buy membership and donate, with a signed-in account on the replacement server.
 * Only SAdController opens the join dialog, on the resume after the ad SDK marks an ad as just
 * shown (setAdJustShown); the stand-in shows no ad, so these tests mark it as the SDK would.
 */
@RunWith(RobolectricTestRunner.class)
public class MembershipJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshConfigs();
        Path dir = tmp.newFolder().toPath();
        // The first number of each price pair is what the dialogs show divided by 100: 30 becomes
        // "$0.3", 499 becomes "4.99" and 2000 becomes "20".
        Files.writeString(dir.resolve("state.json"), "{\"users\": {\"1\": {\"id\": 1, \"email\": \"a@b.example\","
                + " \"tokens\": [\"tk\"]}}, \"prices\": {\"ANNUALMEMBER\": [499, 2990], \"WEEKMEMBER\": [30, 90],"
                + " \"DONATIONA\": [990, 6660], \"DONATIONB\": [2000, 15000]}}");
        // The system property carries the server's address to the app, so it is set before any
        // launch; tearDown clears it again.
        System.setProperty("slib.server", StubServer.start(dir, StubServer.DEFAULT_APP_SECRET));
        SUserAcc acc = new SUserAcc();
        acc.clear();
        acc.id = 1;
        acc.token = "tk";
        // These fields match user 1 and its token in state.json, so the app's requests run as that
        // user.
        acc.email = "a@b.example";
        acc.save();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes setUp and any SDK overrides: the server is stopped and its property cleared, then
        // ads, payments and app state are reset.
        StubServer.stop();
        System.clearProperty("slib.server");
        AppTestSupport.resetAdsAndPayments();
        AppTestSupport.reset();
    }

    /** Launches the app, comes back from its launch ad, and has the ad SDK mark an ad as shown. */
    private static MainActivity launchAfterAnAd() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        // The launch starts an ad screen for a result. Handing back RESULT_CANCELED returns to the
        // main screen as if the ad had been closed.
        ShadowActivity.IntentForResult ad = shadowOf(main.get()).getNextStartedActivityForResult();
        shadowOf(main.get()).receiveResult(ad.intent, Activity.RESULT_CANCELED, null);
        main.pause().resume();
        SAdController.getInstance().setAdJustShown();
        // The join dialog is expected on this second resume, the one after setAdJustShown. Idling
        // lets its fragment be added.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    private static Dialog dialog(SActivityBase activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null both when no fragment has the tag and when the fragment has been removed;
        // the assertNull checks after a back press rely on this.
        return f == null || !f.isAdded() ? null : f.getDialog();
    }

    private static List<String> click(Dialog dlg, int id) {
        dlg.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        // Reads the whole dialog window after the click, so messages shown inside it, such as
        // "Payment cancelled", are included.
        return AppTestSupport.texts(dlg.getWindow().getDecorView());
    }

    private static List<String> texts(Dialog dlg) {
        return AppTestSupport.texts(dlg.getWindow().getDecorView());
    }

    @Test
    public void joinMemberWeekMembershipJoinNowAndDonateEndUnpaidAtTheServersPrices() throws Exception {
        AppTestSupport.launch();
        // The first start fetches the prices; the next start builds the shop items from them.
        AppTestSupport.waitFor(() -> SConfigsBase.getMemberPricesJson().contains("\"usdWeekTrial\":30"));
        SShopItem.annualMember = SShopItem.weekTrial = SShopItem.donationA = SShopItem.donationB = null;
        MainActivity main = launchAfterAnAd();

        Dialog join = dialog(main, "SJoinMemberDlg");
        assertTrue(texts(join).toString(), texts(join).contains("Week membership $0.3"));
        // With no billing SDK set, the week purchase ends with "Payment cancelled" inside the join
        // dialog.
        assertTrue(click(join, R.id.slib_dlg_jm_stb_week_member).contains("Payment cancelled"));
        // Three seconds of looper time let the dialog's delayed steps run, after which its "Join
        // now" text is back.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(texts(join).contains("Join now"));

        click(join, R.id.slib_dlg_jm_lay_join_now);
        Dialog buy = dialog(main, "SBuyMemberDlg");
        // While the buy dialog is open, the join dialog's body is hidden; it is expected visible
        // again once the buy dialog is closed.
        assertEquals(View.INVISIBLE, join.findViewById(R.id.slib_dlg_jm_lay_body).getVisibility());
        List<String> cards = texts(buy);
        // The annual card shows 499 as "4.99" and the week card shows 30 as "0.3".
        assertTrue(cards.toString(), cards.contains("Annual membership") && cards.contains("4.99") && cards.contains("0.3"));
        assertTrue(click(buy, R.id.slib_dlg_bm_lay_pay_now).contains("Payment cancelled"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // The support-authors button on the buy dialog opens the donate dialog, whose price of
        // 2000 shows as "20".
        click(buy, R.id.slib_dlg_bm_stb_support_authors);
        Dialog donate = dialog(main, "SDonateDlg");
        assertTrue(texts(donate).toString(), texts(donate).contains("20"));
        assertTrue(click(donate, R.id.slib_dlg_dnt_lay_pay_now).contains("Payment cancelled"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        click(donate, R.id.slib_dlg_dnt_sib_back);
        // Back closes the dialogs in turn, donate first and then buy, and dialog() returns null
        // for each.
        assertNull(dialog(main, "SDonateDlg"));
        click(buy, R.id.slib_dlg_bm_sib_back);
        assertNull(dialog(main, "SBuyMemberDlg"));
        assertEquals(View.VISIBLE, join.findViewById(R.id.slib_dlg_jm_lay_body).getVisibility());
        // None of the cancelled payments makes the saved account a member.
        assertFalse(new SUserAcc().isVip());
    }

    @Test
    public void watchingAVideoIsReportedToTheServerAndEndsUnrewarded() throws Exception {
        // An ad network with videos offers them; the stand-in's player still has none to play.
        SAdController.getInstance().setSdk(new SAdSdk() {
            // Returning true makes the join dialog offer "Watch a video".
            @Override public boolean askMemberOrWatchVideo() { return true; }
        });
        Dialog join = dialog(launchAfterAnAd(), "SJoinMemberDlg");
        assertTrue(texts(join).toString(), texts(join).contains("Watch a video"));
        join.findViewById(R.id.slib_dlg_jm_stb_watch_video).performClick();
        // The dialog shows "Loading…" until the report is answered; waitFor then polls for the
        // button text.
        assertTrue(texts(join).contains("Loading…"));
        // The buttons come back with the server's answer to the report (users/rwrw), which turns
        // it down: its proof needs the app's key, which is not here.
        AppTestSupport.waitFor(() -> texts(join).contains("Watch a video"));
        assertFalse(new SUserAcc().isVip());
    }

    @Test
    public void aPaidWeekMembershipShowsItsResultYetMakesNoMember() throws Exception {
        // Test-only: a billing service that takes the payment.
        SPayController.getInstance().setSdk(new SPaySdk() {
            @Override public void makePayment(SActivityBase actBase, EventHandler handler) {
                // Reporting code 0 with no data makes the app show the payment-succeeded dialog
                // for the week item.
                handler.onDone(0, null);
            }
        }, AppTestSupport.context());
        MainActivity main = launchAfterAnAd();
        Dialog join = dialog(main, "SJoinMemberDlg");
        click(join, R.id.slib_dlg_jm_stb_week_member);
        Dialog result = dialog(main, "SPaymentResultDlg");
        List<String> shown = texts(result);
        assertTrue(shown.toString(), shown.contains("Congratulations!") && shown.contains("Payment succeeded: Week trial member"));
        // OK on the result dialog leads to the check-in, and the join dialog is expected to close
        // once the check-in has its answer.
        click(result, R.id.slib_dlg_pmi_tv_ok);
        // The check-in after the payment asks the server, which grants no membership.
        AppTestSupport.waitFor(() -> dialog(main, "SJoinMemberDlg") == null);
        assertFalse(new SUserAcc().isVip());
    }
}
