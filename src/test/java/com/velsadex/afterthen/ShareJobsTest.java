/*
 * Tests the app's share paths. The record test opens a record from MainActivity, goes on to
 * ShareActivity and shares the card as an image. It checks the permission request first, then
 * compares the shared image with the card drawn on screen; NATIVE graphics mode makes Robolectric
 * draw real pixels for that. The other two tests tap settings rows and check the intents they
 * start and the score flag.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {
    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void recordIsSharedAsAnImageOfItsCard() throws Exception {
        Record record = new Record();
        record.title = "Exam";
        record.depoch = SDateTime.getDepoch(0) + 10;
        record.something = "Room 4";
        // Created 12 days and a minute back, so the card reads 12 days.
        record.createdAt = SDateTime.getEpochTime() - 12 * 24 * 60 * 60 - 60;
        DataController.getInstance(AppTestSupport.context()).addRecord(record);
        MainActivity main = AppTestSupport.launch().get();
        // Tapping the record card starts ViewActivity; each next screen is built from the intent
        // its predecessor started.
        main.findViewById(R.id.item_lay_item).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ViewActivity view = Robolectric.buildActivity(ViewActivity.class, intent).setup().visible().get();
        view.findViewById(R.id.sib_view_share).performClick();
        intent = shadowOf(view).getNextStartedActivityForResult().intent;
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();

        List<String> texts = AppTestSupport.texts(share);
        assertTrue(texts.toString(), texts.containsAll(List.of("Exam", record.getDaysString(share),
                record.getDateString(true), "Room 4", "AfterThen has been with you for 12 days")));

        // Without the storage permission the first tap asks for it and shares nothing.
        View shareButton = share.findViewById(com.velsadex.slib.R.id.slib_sha_stb_share);
        // Drains what launch and setup started, so only the tap's activities are read below.
        while (shadowOf(share).getNextStartedActivity() != null) {}
        shareButton.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(share).getLastRequestedPermission().requestedPermissions[0]);
        // Whatever the first tap started, none of it is a chooser.
        for (Intent next; (next = shadowOf(share).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, next.getAction());
        }

        shadowOf(share.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shareButton.performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Bitmap shared;
        // The image is read back through the content URI in EXTRA_STREAM.
        try (InputStream in = share.getContentResolver().openInputStream(
                (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            shared = BitmapFactory.decodeStream(in);
        }
        View card = share.findViewById(com.velsadex.slib.R.id.slib_sha_lay_body);
        // A reference drawing of the on-screen card at its laid-out size.
        Bitmap expected = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(expected));
        // Sizes must match first, since differentPixels reads both bitmaps at the first one's
        // coordinates.
        assertEquals(expected.getWidth(), shared.getWidth());
        assertEquals(expected.getHeight(), shared.getHeight());
        // The card differs from a blank bitmap in over 1000 pixels, so the closeness check below
        // is not between two empty images.
        assertTrue(differentPixels(expected, Bitmap.createBitmap(card.getWidth(), card.getHeight(),
                Bitmap.Config.ARGB_8888)) > 1000);
        // A JPEG of the card: close to the drawn card, pixel by pixel.
        assertTrue(differentPixels(expected, shared) < expected.getWidth() * expected.getHeight() / 100);
    }

    /** Pixels whose colour channels differ by more than 48 in any channel. */
    private static int differentPixels(Bitmap a, Bitmap b) {
        // Alpha is ignored, and b is read at a's coordinates, so b must be at least as large as a
        // or getPixel throws. The margin of 48 absorbs JPEG compression error.
        int count = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(q)) > 48 || Math.abs(Color.green(p) - Color.green(q)) > 48
                        || Math.abs(Color.blue(p) - Color.blue(q)) > 48) {
                    count++;
                }
            }
        }
        return count;
    }

    private SettingsActivity openSettings() {
        MainActivity main = AppTestSupport.launch().get();
        main.findViewById(com.velsadex.slib.R.id.slib_atb_iv_top_left).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Drains activities started while opening settings, so a row's intent is the next one
        // read.
        while (shadowOf(settings).getNextStartedActivity() != null) {}
        return settings;
    }

    @Test
    public void shareRowSendsTheAppsShareText() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.lay_set_share).performClick();

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries a title, and its inner SEND intent holds the share_content string as
        // plain text.
        assertEquals("Share AfterThen", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(settings.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scoreRowOpensTheMarketPageAndRecordsTheScore() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.lay_set_score).performClick();

        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URI names the app's own package, and Configs marks the app as scored right
        // after the tap.
        assertEquals(Uri.parse("market://details?id=com.velsadex.afterthen"), market.getData());
        assertTrue(Configs.isAlreadyScored());
    }
}
