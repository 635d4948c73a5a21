/*
 * Robolectric tests that pin down the record rules: the day-count text for each method, moving a
 * date to its next repeat, list order under each sort setting, type fallback after a type is
 * deleted, choosing the record to notify, and the library database's in-place upgrade and insert
 * reporting. Helpers either build unsaved Record objects or store them through the shared
 * DataController, so tearDown must reset the sort setting and the test support to keep stored
 * records and settings out of the next test.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.db.SOnDbEventHandler;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rules the record jobs rest on: day counting, the next repeat, sorting, type fallback, and the
 * database layer that stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {
    /**
     * Day number for the current date, used as the base for every relative date below; JUnit
     * builds a new instance per test, so it is read once per test.
     */
    private final int today = SDateTime.getDepoch(0);

    @After
    public void tearDown() throws Exception {
        // The sort test leaves the setting at its last value, 5; other tests expect the default
        // order 0.
        Configs.setSortMethod(0);
        AppTestSupport.reset();
    }

    /**
     * One instance is shared across calls, so records added by a test stay until
     * AppTestSupport.reset.
     */
    private static DataController dc() {
        return DataController.getInstance(AppTestSupport.context());
    }

    /**
     * Builds an unsaved record and formats its distance from today; nothing touches the database.
     */
    private static String days(int method, int depoch) {
        Record record = new Record();
        record.method = method;
        record.depoch = depoch;
        return record.getDaysString(AppTestSupport.context());
    }

    @Test
    public void countsDaysByMethod() {
        assertEquals("D+17", days(Record.METHOD_COUNTDOWN, today + 17));
        assertEquals("D-17", days(Record.METHOD_COUNTDOWN, today - 17));
        // A zero difference prints with a minus sign, "D-0", not "D+0".
        assertEquals("D-0", days(Record.METHOD_COUNTDOWN, today));
        // Method 9 has no named constant and is shown the same way as a countdown.
        assertEquals("D+2", days(9, today + 2));
        assertEquals("17 days", days(Record.METHOD_COUNT_DAY, today + 17));
        // Counting days uses the distance either way, so +17 and -17 both give "17 days".
        assertEquals("17 days", days(Record.METHOD_COUNT_DAY, today - 17));
        // 17 days past splits as 2 × 7 + 3, hence "2W+3"; 5 days ahead gives zero weeks and
        // "0W+5".
        assertEquals("2W+3", days(Record.METHOD_COUNT_WEEK, today - 17));
        assertEquals("0W+5", days(Record.METHOD_COUNT_WEEK, today + 5));
    }

    private static int depoch(String date) {
        // Days since 1970-01-01, the same scale that depoch uses.
        return (int) LocalDate.parse(date).toEpochDay();
    }

    private static String next(String date, int repeat) {
        Record record = new Record();
        record.depoch = depoch(date);
        record.repeat = repeat;
        record.setToNextRepeat();
        return record.getDateString(false);
    }

    @Test
    public void movesToTheNextRepeat() {
        // January 31 has no match in February 2027, so the monthly step clamps to the 28th.
        assertEquals("2027-02-28", next("2027-01-31", Record.REPEAT_MONTHLY));
        assertEquals("2028-01-15", next("2027-12-15", Record.REPEAT_MONTHLY));
        // The yearly step from a leap day lands on February 28 of the following non-leap year.
        assertEquals("2029-02-28", next("2028-02-29", Record.REPEAT_YEARLY));
        // With no repeat set, the date stays unchanged.
        assertEquals("2027-06-01", next("2027-06-01", Record.REPEAT_NONE));

        Record picked = new Record();
        // The month argument is zero-based: 0 gives January.
        picked.setDepoch(2027, 0, 20);
        assertEquals(depoch("2027-01-20"), picked.depoch);
        // A new record with no date formats as an empty string.
        assertEquals("", new Record().getDateString(false));
    }

    private static void add(String title, int depoch, int createdAt, boolean atTop, boolean archived) {
        Record record = new Record();
        record.title = title;
        record.depoch = depoch;
        record.createdAt = createdAt;
        record.atTop = atTop;
        record.archived = archived;
        dc().addRecord(record);
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Record record : dc().getRecordList(false)) titles.add(record.title);
        return titles;
    }

    @Test
    public void sortsPinnedFirstThenByTheSortMethod() {
        add("Bravo", 20003, 100, false, false);
        add("Charlie", 20001, 300, false, false);
        add("Alpha", 20002, 200, true, false);
        add("Delta", 20004, 50, true, false);
        // Echo is pinned but archived, so it appears in none of the unarchived lists below.
        add("Echo", 20000, 10, true, true);

        // The index of each entry is the sort method value. Pinned Alpha and Delta lead in every
        // order, and methods 4 and 5 give the same order as method 0 for this data.
        String[] expected = {
                "[Alpha, Delta, Charlie, Bravo]",
                "[Alpha, Delta, Bravo, Charlie]",
                "[Delta, Alpha, Charlie, Bravo]",
                "[Delta, Alpha, Bravo, Charlie]",
                "[Alpha, Delta, Charlie, Bravo]",
                "[Alpha, Delta, Charlie, Bravo]",
        };
        for (int method = 0; method < expected.length; method++) {
            Configs.setSortMethod(method);
            assertEquals("sort " + method, expected[method], titles().toString());
            // The recent ongoing record is always the head of the sorted list.
            assertEquals("sort " + method, titles().get(0), dc().getRecentOngoingRecord().title);
        }

        List<SListViewItem> items = dc().getRecords(false);
        // In the unarchived list only the first item uses the big layout.
        assertEquals(RecordItem.ITEM_TYPE_BIG, items.get(0).ViewType);
        assertEquals(RecordItem.ITEM_TYPE_NORMAL, items.get(1).ViewType);
        // In the list fetched with true, even the first item uses the normal layout.
        assertEquals(RecordItem.ITEM_TYPE_NORMAL, dc().getRecords(true).get(0).ViewType);
    }

    @Test
    public void unknownTypesFallBackToTheDefaultType() {
        Context context = AppTestSupport.context();
        RecordType gym = new RecordType("Gym", "Gym", 7);
        dc().addType(gym);
        Record record = new Record();
        record.title = "Workout";
        record.depoch = 20000;
        record.type = dc().getTypes().indexOf(gym);
        dc().addRecord(record);
        // The new type sits after five existing ones, so the stored index is 5.
        assertEquals(5, dc().getRecord(record.id).type);

        dc().delType(gym);
        // Once the type is gone, the record reads back type 1.
        assertEquals(1, dc().getRecord(record.id).type);
        // Index 5 no longer exists and, like index 0, yields the default type's name.
        assertEquals(context.getString(R.string.type_def), dc().getRecordType(5).name);
        assertEquals(context.getString(R.string.type_def), dc().getRecordType(0).name);
    }

    @Test
    public void picksTheDueRecord() {
        add("Future", today + 1, 0, false, false);
        Record countDay = new Record();
        countDay.title = "Started today";
        countDay.depoch = today;
        countDay.method = Record.METHOD_COUNT_DAY;
        dc().addRecord(countDay);
        // Neither a future record nor a count-day record started today qualifies to be notified.
        assertNull(dc().getNotifyRecord());

        add("Last week", today - 7, 0, false, true);
        add("Yesterday", today - 1, 0, false, false);
        // The archived, older record is picked ahead of yesterday's record.
        assertEquals("Last week", dc().getNotifyRecord().title);
        add("Today", today, 0, false, false);
        // A record due today outranks the older ones.
        assertEquals("Today", dc().getNotifyRecord().title);

        // Notifying a record takes it out of the choice, and the next pick falls back to "Last
        // week".
        dc().notify(dc().getNotifyRecord());
        assertEquals("Last week", dc().getNotifyRecord().title);
    }

    @Test
    public void theDatabaseLayerUpgradesInPlaceAndReportsAFailedInsert() throws Exception {
        // An install whose library database is still at version 1, with colours that had to be set.
        Context context = AppTestSupport.context();
        // Deleting the file first ensures the version 1 schema is built from scratch.
        context.deleteDatabase("com.velsadex.slib");
        SQLiteDatabase v1 = context.openOrCreateDatabase("com.velsadex.slib", Context.MODE_PRIVATE, null);
        v1.execSQL("CREATE TABLE slib_today (id int(11) PRIMARY KEY NOT NULL, bg_color varchar(18) NOT NULL, "
                + "font_color varchar(18) NOT NULL, mask_color varchar(18) NOT NULL, motto text NOT NULL)");
        v1.execSQL("CREATE INDEX slib_today_motto ON slib_today (motto)");
        v1.execSQL("INSERT INTO slib_today VALUES (7, '#112233', '#445566', '#778899', 'Carpe diem')");
        // Version 1 makes the library's next open run its upgrade to version 2.
        v1.setVersion(1);
        v1.close();

        // Opening the library database through the app triggers that upgrade.
        assertTrue(dc().locImgLoad().isEmpty());
        SQLiteDatabase v2 = context.openOrCreateDatabase("com.velsadex.slib", Context.MODE_PRIVATE, null);
        assertEquals(2, v2.getVersion());
        // A row without colours is accepted now, where the old NOT NULL columns would have refused
        // it.
        v2.execSQL("INSERT INTO slib_today (id, motto) VALUES (8, 'No colours')");
        try (Cursor rows = v2.rawQuery("SELECT bg_color, motto FROM slib_today ORDER BY id", null)) {
            assertTrue(rows.moveToFirst());
            // The version 1 row and its colours survive the upgrade.
            assertEquals("#112233", rows.getString(0));
            assertEquals("Carpe diem", rows.getString(1));
            assertTrue(rows.moveToNext());
            assertNull(rows.getString(0));
        }
        // The index is still attached to a table named slib_today.
        try (Cursor index = v2.rawQuery("SELECT tbl_name FROM sqlite_master WHERE name = 'slib_today_motto'", null)) {
            assertTrue(index.moveToFirst());
            assertEquals("slib_today", index.getString(0));
        }
        v2.close();

        // A separate database file at version 1, whose create step makes a table keyed on name.
        SDbQuery db = new SDbQuery(context, "rules.db", 1, new SOnDbEventHandler() {
            @Override
            public void onCreate(SDbQuery query) {
                query.createTable("names", "name varchar(20) PRIMARY KEY NOT NULL");
            }

            @Override
            public void onUpgrade(SDbQuery query, int oldVersion, int newVersion) {
            }
        });
        HashMap<String, String> row = new HashMap<>();
        row.put("name", "Gym");
        // A successful insert returns the new row id as a string.
        assertEquals("1", db.table("names").insert(row));
        row.put("name", "Work");
        assertEquals("2", db.table("names").insert(row));
        // The same name again breaks the key: the caller gets the error, not row 2's id.
        String failed = db.table("names").insert(row);
        assertTrue(failed, failed.contains("UNIQUE"));
    }
}
