package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The rules the record jobs rest on: day counting, the next repeat, sorting, type fallback. */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {
    private final int today = SDateTime.getDepoch(0);

    @After
    public void tearDown() throws Exception {
        Configs.setSortMethod(0);
        AppTestSupport.reset();
    }

    private static DataController dc() {
        return DataController.getInstance(AppTestSupport.context());
    }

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
        assertEquals("D-0", days(Record.METHOD_COUNTDOWN, today));
        assertEquals("D+2", days(9, today + 2));
        assertEquals("17 days", days(Record.METHOD_COUNT_DAY, today + 17));
        assertEquals("17 days", days(Record.METHOD_COUNT_DAY, today - 17));
        assertEquals("2W+3", days(Record.METHOD_COUNT_WEEK, today - 17));
        assertEquals("0W+5", days(Record.METHOD_COUNT_WEEK, today + 5));
    }

    private static int depoch(String date) {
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
        assertEquals("2027-02-28", next("2027-01-31", Record.REPEAT_MONTHLY));
        assertEquals("2028-01-15", next("2027-12-15", Record.REPEAT_MONTHLY));
        assertEquals("2029-02-28", next("2028-02-29", Record.REPEAT_YEARLY));
        assertEquals("2027-06-01", next("2027-06-01", Record.REPEAT_NONE));

        Record picked = new Record();
        picked.setDepoch(2027, 0, 20);
        assertEquals(depoch("2027-01-20"), picked.depoch);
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
        add("Echo", 20000, 10, true, true);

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
            assertEquals("sort " + method, titles().get(0), dc().getRecentOngoingRecord().title);
        }

        List<SListViewItem> items = dc().getRecords(false);
        assertEquals(RecordItem.ITEM_TYPE_BIG, items.get(0).ViewType);
        assertEquals(RecordItem.ITEM_TYPE_NORMAL, items.get(1).ViewType);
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
        assertEquals(5, dc().getRecord(record.id).type);

        dc().delType(gym);
        assertEquals(1, dc().getRecord(record.id).type);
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
        assertNull(dc().getNotifyRecord());

        add("Last week", today - 7, 0, false, true);
        add("Yesterday", today - 1, 0, false, false);
        assertEquals("Last week", dc().getNotifyRecord().title);
        add("Today", today, 0, false, false);
        assertEquals("Today", dc().getNotifyRecord().title);

        dc().notify(dc().getNotifyRecord());
        assertEquals("Last week", dc().getNotifyRecord().title);
    }
}
