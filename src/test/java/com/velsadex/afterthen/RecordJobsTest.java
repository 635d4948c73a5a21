/*
 * Drives the record screens as a user would: the main lists, the editor, the card viewer and the
 * library's text input screen. Each test checks both the shown texts and the records
 * DataController stores. follow and back model Android's activity stack for starts made for a
 * result: follow takes the caller's pending request, stops the caller and brings up the new
 * screen. back passes the finished screen's result code and intent to the caller between its
 * restart and resume. Tests seed records through DataController or AppTestSupport.addRecord,
 * mostly before launch, with days given relative to today. Most tests launch the main screen
 * without AppTestSupport.freshConfigs, and each ends with AppTestSupport.reset.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** The record jobs, each from the main screen as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    /**
     * JUnit builds a new instance for each test, so this holds today's day number as the test
     * starts. Record days such as today + 10 are compared against it.
     */
    private final int today = SDateTime.getDepoch(0);

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /** An activity the one before started for a result. */
    private static class Opened<T extends Activity> {
        ActivityController<T> ctl;
        ShadowActivity.IntentForResult request;

        T get() {
            return ctl.get();
        }
    }

    /** Starts the activity from asked for, as Android does: from stops, the new one comes up. */
    private static <T extends Activity> Opened<T> follow(ActivityController<?> from, Class<T> cls) {
        ShadowLooper.idleMainLooper();
        Opened<T> opened = new Opened<>();
        opened.request = shadowOf(from.get()).getNextStartedActivityForResult();
        assertEquals(cls.getName(), opened.request.intent.getComponent().getClassName());
        from.pause().stop();
        opened.ctl = Robolectric.buildActivity(cls, opened.request.intent).setup().visible();
        ShadowLooper.idleMainLooper();
        return opened;
    }

    /** The finished activity's result goes back to the one below, which comes up again. */
    private static void back(ActivityController<?> to, Opened<?> finished) {
        assertTrue(finished.get().isFinishing());
        finished.ctl.pause();
        to.restart();
        shadowOf(to.get()).receiveResult(finished.request.intent,
                shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
        to.resume();
        finished.ctl.stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles so that a pending DialogFragment commit has run. It throws if no fragment has the tag.
     */
    private static Dialog dialog(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static List<String> inProcess(ActivityController<MainActivity> main) {
        return AppTestSupport.texts(main.get().findViewById(R.id.slv_unarc_list));
    }

    private static List<String> archived(ActivityController<MainActivity> main) {
        return AppTestSupport.texts(main.get().findViewById(R.id.slv_arch_list));
    }

    /**
     * Switches the pager tab. Tab 1 holds the archived list and tab 0 the in-process list.
     */
    private static void showTab(ActivityController<MainActivity> main, int tab) {
        ((ViewPager) main.get().findViewById(com.velsadex.slib.R.id.slib_atb_vp_cont)).setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list row showing title. */
    private static void tapRow(View list, String title) {
        android.support.v7.widget.RecyclerView rv = (android.support.v7.widget.RecyclerView) list;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (AppTestSupport.texts(child).contains(title)) {
                child.findViewById(R.id.item_lay_item).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + AppTestSupport.texts(list));
    }

    private static List<String> card(Opened<ViewActivity> view) {
        CardViewer cards = view.get().findViewById(R.id.cv_view_cards);
        return AppTestSupport.texts(cards);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addsARecordWithEveryFieldAndScrollsToIt() {
        for (int i = 0; i < 12; i++) {
            Record early = new Record();
            early.title = "Early " + i;
            early.depoch = today + 1;
            early.atTop = true;
            DataController.getInstance(AppTestSupport.context()).addRecord(early);
        }
        ActivityController<MainActivity> main = AppTestSupport.launch();
        // The top-right button starts the editor with REQUEST_CODE_EDIT.
        main.get().findViewById(com.velsadex.slib.R.id.slib_atb_iv_top_right).performClick();
        Opened<EditActivity> edit = follow(main, EditActivity.class);
        assertEquals(MainActivity.REQUEST_CODE_EDIT, edit.request.requestCode);
        // Turning the phone with the icon dialog open closes it; a tap below opens it again.
        edit.get().findViewById(R.id.sib_edit_icon).performClick();
        ShadowLooper.idleMainLooper();
        edit.ctl.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(edit.get().getSupportFragmentManager().findFragmentByTag("SelIconDialog"));

        // Saving without a title shows the error tip and keeps the editor open.
        edit.get().findViewById(R.id.stb_edit_save).performClick();
        assertEquals(edit.get().getString(R.string.edit_err_msg), text(edit.get(), R.id.ttv_edit_tip));
        assertFalse(edit.get().isFinishing());

        ((EditText) edit.get().findViewById(R.id.et_edit_title)).setText("Exam");
        edit.get().findViewById(R.id.lay_edit_cont_date).performClick();
        // Picks a date ten days ahead, which is stored as depoch today + 10 and listed as "10
        // days".
        Calendar in10 = Calendar.getInstance();
        in10.add(Calendar.DAY_OF_MONTH, 10);
        DatePickerDialog picker = (DatePickerDialog) dialog(edit.get(), "SDatePicker");
        picker.updateDate(in10.get(Calendar.YEAR), in10.get(Calendar.MONTH), in10.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.get().findViewById(R.id.sib_edit_icon).performClick();
        // Icon 7, background 3, repeat option 2, which is stored as REPEAT_YEARLY, and method
        // option 1, which is METHOD_COUNT_DAY.
        dialog(edit.get(), "SelIconDialog").findViewById(R.id.sic_dlg_sib_icon_7).performClick();
        edit.get().findViewById(R.id.sib_edit_sel_icon3).performClick();
        edit.get().findViewById(R.id.lay_edit_cont_repeat).performClick();
        dialog(edit.get(), "SelRepeatDialog").findViewById(R.id.srp_dlg_tv_2).performClick();
        edit.get().findViewById(R.id.lay_edit_cont_method).performClick();
        dialog(edit.get(), "CountMethodDialog").findViewById(R.id.scm_dlg_tv_1).performClick();
        ShadowLooper.idleMainLooper();
        // Counting days has no repeat.
        assertEquals(View.GONE, edit.get().findViewById(R.id.lay_edit_cont_repeat).getVisibility());
        edit.get().findViewById(R.id.sis_edit_cont_at_top).performClick();

        edit.get().findViewById(R.id.lay_edit_cont_something).performClick();
        // The "something" row opens the library's text input screen for a result. Its done button
        // finishes it, and back delivers the text to the editor.
        Opened<STextInputActivity> input = follow(edit.ctl, STextInputActivity.class);
        ((EditText) input.get().findViewById(com.velsadex.slib.R.id.slib_tia_ste_text_input)).setText("Room 101");
        input.get().findViewById(com.velsadex.slib.R.id.slib_tia_sib_done).performClick();
        back(edit.ctl, input);
        assertEquals("Room 101", text(edit.get(), R.id.tv_edit_cont_something));

        edit.get().findViewById(R.id.stb_edit_save).performClick();
        back(main, edit);

        List<String> list = inProcess(main);
        assertTrue(list.toString(), list.contains("Exam"));
        assertTrue(list.toString(), list.contains("10 days"));
        Record saved = DataController.getInstance(AppTestSupport.context()).getRecordList(false).get(12);
        assertEquals("Exam", saved.title);
        assertEquals(today + 10, saved.depoch);
        assertEquals(7, saved.icon);
        assertEquals(3, saved.bg);
        assertEquals(Record.METHOD_COUNT_DAY, saved.method);
        assertEquals(Record.REPEAT_YEARLY, saved.repeat);
        assertTrue(saved.atTop);
        assertEquals("Room 101", saved.something);
    }

    @Test
    public void tapOnTheEmptyViewOpensTheEditor() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        main.get().findViewById(R.id.lay_unarc_empty).performClick();
        Opened<EditActivity> edit = follow(main, EditActivity.class);
        assertEquals(edit.get().getString(R.string.slib_add_new), text(edit.get(), R.id.tv_edit_title));
    }

    @Test
    public void viewsARecordAndPagesThroughItsList() {
        AppTestSupport.addRecord("One", today + 1, false);
        AppTestSupport.addRecord("Two", today + 2, false);
        AppTestSupport.addRecord("Three", today + 3, false);
        AppTestSupport.addRecord("Gone", today + 3, true);
        ActivityController<MainActivity> main = AppTestSupport.launch();

        tapRow(main.get().findViewById(R.id.slv_unarc_list), "Two");
        Opened<ViewActivity> view = follow(main, ViewActivity.class);
        assertEquals("2/3", text(view.get(), R.id.tv_view_index));
        ViewPager cards = view.get().findViewById(R.id.cv_view_cards);
        assertEquals(1, cards.getCurrentItem());
        cards.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("3/3", text(view.get(), R.id.tv_view_index));
        assertTrue(card(view).toString(), card(view).contains("Three"));
        assertTrue(card(view).toString(), card(view).contains("D+3"));

        // Turning the phone recreates the screen: the pages the fragment manager restores show
        // their records too.
        view.ctl.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(card(view).toString(), card(view).contains("Two"));
        assertTrue(card(view).toString(), card(view).contains("D+2"));

        // A record added while the screen is in the background gets its own page on return.
        view.ctl.pause().stop();
        AppTestSupport.addRecord("Four", today + 4, false);
        view.ctl.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("2/4", text(view.get(), R.id.tv_view_index));
        ((ViewPager) view.get().findViewById(R.id.cv_view_cards)).setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        assertTrue(card(view).toString(), card(view).contains("Four"));
    }

    @Test
    public void editsFromTheViewScreen() {
        AppTestSupport.addRecord("Trip", today + 5, false);
        ActivityController<MainActivity> main = AppTestSupport.launch();
        tapRow(main.get().findViewById(R.id.slv_unarc_list), "Trip");
        Opened<ViewActivity> view = follow(main, ViewActivity.class);

        // The viewer's edit button opens the editor in edit mode with the record's title filled
        // in.
        view.get().findViewById(R.id.sib_view_edit).performClick();
        Opened<EditActivity> edit = follow(view.ctl, EditActivity.class);
        assertEquals(edit.get().getString(R.string.slib_edit), text(edit.get(), R.id.tv_edit_title));
        assertEquals("Trip", text(edit.get(), R.id.et_edit_title));

        // Turning the phone with the date picker open keeps its date, and the date picked then
        // still reaches the record.
        edit.get().findViewById(R.id.lay_edit_cont_date).performClick();
        ShadowLooper.idleMainLooper();
        edit.ctl.recreate();
        DatePickerDialog picker = (DatePickerDialog) dialog(edit.get(), "SDatePicker");
        android.widget.DatePicker shown = picker.getDatePicker();
        String date = String.format("%04d-%02d-%02d", shown.getYear(), shown.getMonth() + 1, shown.getDayOfMonth());
        assertTrue(date, text(edit.get(), R.id.tv_edit_cont_date).startsWith(date));
        // Month 0 is January, so the record is stored with the date 2030-01-01.
        picker.updateDate(2030, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) edit.get().findViewById(R.id.et_edit_title)).setText("Trip to Rome");
        edit.get().findViewById(R.id.stb_edit_save).performClick();
        back(view.ctl, edit);
        assertTrue(card(view).toString(), card(view).contains("Trip to Rome"));

        view.get().findViewById(R.id.sib_view_back).performClick();
        back(main, view);
        assertTrue(inProcess(main).toString(), inProcess(main).contains("Trip to Rome"));
        // List entries compare as whole strings, so the absence of "Trip" shows that the old title
        // is no longer listed.
        assertFalse(inProcess(main).toString(), inProcess(main).contains("Trip"));
        assertEquals("2030-01-01", DataController.getInstance(AppTestSupport.context()).getRecordList(false).get(0).getDateString(false));
    }

    @Test
    public void deletesAfterTheConfirmPrompt() {
        AppTestSupport.addRecord("Keep", today + 1, false);
        AppTestSupport.addRecord("Drop", today + 2, false);
        ActivityController<MainActivity> main = AppTestSupport.launch();
        tapRow(main.get().findViewById(R.id.slv_unarc_list), "Drop");
        Opened<ViewActivity> view = follow(main, ViewActivity.class);

        // The delete prompt is inline in the viewer's decor. Answer 2 closes it and keeps the
        // viewer open, while answer 1 deletes the record and finishes the viewer.
        view.get().findViewById(R.id.sib_view_delete).performClick();
        ShadowLooper.idleMainLooper();
        View decor = view.get().getWindow().getDecorView();
        assertTrue(AppTestSupport.texts(decor).contains(view.get().getString(R.string.del_question)));
        decor.findViewById(com.velsadex.slib.R.id.slib_pmt_stb_answer2).performClick();
        assertFalse(view.get().isFinishing());
        view.get().findViewById(R.id.sib_view_delete).performClick();
        decor.findViewById(com.velsadex.slib.R.id.slib_pmt_stb_answer1).performClick();
        back(main, view);

        assertEquals("[Keep]", titles(false).toString());
        assertFalse(inProcess(main).toString(), inProcess(main).contains("Drop"));
        assertTrue(inProcess(main).toString(), inProcess(main).contains("Keep"));
    }

    /**
     * Titles of the stored records, in DataController's list order, for the archived or in-process
     * list.
     */
    private static List<String> titles(boolean archived) {
        List<String> titles = new java.util.ArrayList<>();
        for (Record record : DataController.getInstance(AppTestSupport.context()).getRecordList(archived)) {
            titles.add(record.title);
        }
        return titles;
    }

    @Test
    public void pinnedRecordsSortFirst() {
        AppTestSupport.addRecord("Soon", today + 1, false);
        AppTestSupport.addRecord("Later", today + 9, false);
        ActivityController<MainActivity> main = AppTestSupport.launch();

        tapRow(main.get().findViewById(R.id.slv_unarc_list), "Later");
        Opened<ViewActivity> view = follow(main, ViewActivity.class);
        view.get().findViewById(R.id.sib_view_top).performClick();
        assertEquals(view.get().getString(R.string.at_top_note), text(view.get(), R.id.ttv_view_tip));
        assertEquals("1/2", text(view.get(), R.id.tv_view_index));
        view.get().findViewById(R.id.sib_view_back).performClick();
        back(main, view);
        List<String> list = inProcess(main);
        assertTrue(list.toString(), list.indexOf("Later") < list.indexOf("Soon"));

        tapRow(main.get().findViewById(R.id.slv_unarc_list), "Later");
        view = follow(main, ViewActivity.class);
        view.get().findViewById(R.id.sib_view_top).performClick();
        assertEquals(view.get().getString(R.string.un_top_note), text(view.get(), R.id.ttv_view_tip));
        view.get().findViewById(R.id.sib_view_back).performClick();
        back(main, view);
        list = inProcess(main);
        assertTrue(list.toString(), list.indexOf("Soon") < list.indexOf("Later"));
    }

    @Test
    public void archivesARepeatingRecordAndUnarchivesIt() {
        Record birthday = new Record();
        birthday.title = "Birthday";
        birthday.depoch = today + 2;
        birthday.repeat = Record.REPEAT_YEARLY;
        DataController.getInstance(AppTestSupport.context()).addRecord(birthday);
        ActivityController<MainActivity> main = AppTestSupport.launch();

        tapRow(main.get().findViewById(R.id.slv_unarc_list), "Birthday");
        Opened<ViewActivity> view = follow(main, ViewActivity.class);
        view.get().findViewById(R.id.sib_view_archive).performClick();
        assertEquals(view.get().getString(R.string.archived_note), text(view.get(), R.id.ttv_view_tip));
        // Advances the main looper by two seconds before back, which asserts the viewer is
        // finishing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        back(main, view);

        Record next = new Record(birthday);
        next.depoch = today + 2;
        next.setToNextRepeat();
        List<Record> inProcess = DataController.getInstance(AppTestSupport.context()).getRecordList(false);
        assertEquals(1, inProcess.size());
        assertEquals(next.depoch, inProcess.get(0).depoch);
        assertEquals(Record.REPEAT_YEARLY, inProcess.get(0).repeat);
        assertTrue(inProcess(main).toString(), inProcess(main).contains(next.getDateString(true)));
        showTab(main, 1);
        assertTrue(archived(main).toString(), archived(main).contains("Birthday"));
        assertEquals(Record.REPEAT_NONE,
                DataController.getInstance(AppTestSupport.context()).getRecordList(true).get(0).repeat);

        // An archived record opens in the viewer under the "archived" title. Unarchiving it moves
        // it back, leaving two in-process "Birthday" records beside the one already there.
        tapRow(main.get().findViewById(R.id.slv_arch_list), "Birthday");
        view = follow(main, ViewActivity.class);
        assertEquals(view.get().getString(R.string.archived), text(view.get(), R.id.tv_view_title));
        view.get().findViewById(R.id.sib_view_archive).performClick();
        assertEquals(view.get().getString(R.string.unarchived_note), text(view.get(), R.id.ttv_view_tip));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        back(main, view);
        assertFalse(archived(main).toString(), archived(main).contains("Birthday"));
        assertEquals(2, titles(false).size());
        showTab(main, 0);
        assertEquals(2, inProcess(main).stream().filter("Birthday"::equals).count());
    }

    @Test
    public void aDueRecordOpensInTheViewScreen() {
        Record due = AppTestSupport.addRecord("Exam day", today, false);
        ActivityController<MainActivity> main = AppTestSupport.launch();

        Opened<ViewActivity> view = follow(main, ViewActivity.class);
        assertEquals(MainActivity.REQUEST_CODE_VIEW, view.request.requestCode);
        assertTrue(card(view).toString(), card(view).contains("Exam day"));
        assertTrue(DataController.getInstance(AppTestSupport.context()).getRecord(due.id).notified);

        view.get().findViewById(R.id.sib_view_back).performClick();
        back(main, view);
        assertTrue(inProcess(main).toString(), inProcess(main).contains("Exam day"));
    }

    @Test
    public void aClockOrDateChangeRefreshesBothLists() {
        ActivityController<MainActivity> main = AppTestSupport.launch();
        showTab(main, 1);
        showTab(main, 0);
        AppTestSupport.addRecord("Synced", today + 4, false);
        AppTestSupport.addRecord("Old synced", today + 4, true);
        assertFalse(inProcess(main).contains("Synced"));

        main.get().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertTrue(inProcess(main).toString(), inProcess(main).contains("Synced"));
        showTab(main, 1);
        assertTrue(archived(main).toString(), archived(main).contains("Old synced"));

        AppTestSupport.addRecord("Later", today + 6, true);
        main.get().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        assertTrue(archived(main).toString(), archived(main).contains("Later"));
    }
}
