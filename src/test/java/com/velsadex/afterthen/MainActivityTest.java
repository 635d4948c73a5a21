/*
 * Checks, under Robolectric, that the main screen splits the database's records between an
 * in-process page and an archived page, and that each page's empty view shows only when that page
 * has no records. Records are added through AppTestSupport or DataController, either before launch
 * or after it, and the activity is then driven through its lifecycle to pick them up.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void startsToMainScreenListingTheDatabasesRecords() {
        // Record days are counted from getDepoch(0). The exam sits 10 days after that day and is
        // unarchived, so it belongs on the in-process page.
        int today = SDateTime.getDepoch(0);
        AppTestSupport.addRecord("Exam", today + 10, false);
        // Notified when it came due, so it does not open in the view screen.
        Record trip = new Record();
        trip.title = "Old trip";
        trip.depoch = today - 40;
        trip.archived = true;
        trip.notified = true;
        // Dated 40 days back and archived, so it is expected only on the second page and never in
        // the in-process list.
        DataController.getInstance(AppTestSupport.context()).addRecord(trip);

        MainActivity activity = AppTestSupport.launch().get();

        List<String> texts = AppTestSupport.texts(activity);
        assertTrue(texts.toString(), texts.contains("In process"));
        assertTrue(texts.toString(), texts.contains("Archived"));
        List<String> inProcess = AppTestSupport.texts(activity.findViewById(R.id.slv_unarc_list));
        assertTrue(inProcess.toString(), inProcess.contains("Exam"));
        assertFalse(inProcess.toString(), inProcess.contains("Old trip"));
        assertEquals(View.GONE, activity.findViewById(R.id.lay_unarc_empty).getVisibility());

        ((ViewPager) activity.findViewById(com.velsadex.slib.R.id.slib_atb_vp_cont)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        List<String> archived = AppTestSupport.texts(activity.findViewById(R.id.slv_arch_list));
        assertTrue(archived.toString(), archived.contains("Old trip"));
        assertFalse(archived.toString(), archived.contains("Exam"));
    }

    @Test
    public void pagesShowTheirEmptyViewOnlyWithoutRecords() {
        ActivityController<MainActivity> controller = AppTestSupport.launch();
        MainActivity activity = controller.get();
        // Freshly launched with no records, the in-process page shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_unarc_empty).getVisibility());

        AppTestSupport.addRecord("Exam", SDateTime.getDepoch(0) + 3, false);
        DataController.getInstance(activity).setListUpdatedFlag(0);
        // The record was added after launch. Only once the flag is set and the activity is paused
        // and resumed is the empty view expected to be gone.
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.lay_unarc_empty).getVisibility());
    }
}
