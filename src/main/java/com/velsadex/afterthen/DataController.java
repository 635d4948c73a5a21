/*
 * Stores countdown records and their categories in a two-table local database and turns them into
 * list items, notification views and daily reminders. The constructor opens the database, loads
 * localized names for the built-in categories and caches the category list in mTypeList. Each
 * Record keeps its category as an index into that cached list, while rows keep the category name,
 * so makeRecord and addRecord/editRecord convert between the two. List reads filter by archived
 * flag and the selected category index (mCurTypeIndex) and order pinned rows first, then by the
 * configured sort. Every database call runs inside synchronized(this) on the single shared
 * instance.
 */
package com.velsadex.afterthen;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.platform.SDCBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class DataController extends SDCBase {
    private static final boolean DEBUG = false;

    private static final String TAG = "DataController";

    /**
     * Read together with INNER_TYPE_STRING_RES by the same index, so both arrays must keep the
     * same length and order.
     */
    private static final String[] INNER_TYPES = {"__ALL", "__DEF", "__TRV", "__MEM", "__APP"};
    private static final int[] INNER_TYPE_STRING_RES = {R.string.type_all,
                                                        R.string.type_def,
                                                        R.string.type_travel,
                                                        R.string.type_memorial,
                                                        R.string.type_appoint};
    /**
     * Maps a built-in raw category name to its localized label; filled in the constructor before
     * getTypes runs, so getTypes can swap display names while rawName keeps the stored key.
     */
    private HashMap<String, String> mInnerTypeNames = new HashMap<>();
    /**
     * The page flag methods treat any value other than PAGE_UNARCHIVE as the archive page.
     */
    static final int PAGE_UNARCHIVE = 0;
    static final int PAGE_ARCHIVE = 1;

    private static final String TBL_TYPES = "types";
    private static final String TBL_RECORDS = "records";

    static final int TYPE_NAME_MAX = 10;
    static final int RECORD_TITLE_MAX = 20;
    static final int RECORD_SOMETHING_MAX = 70;

    /**
     * Upper bound on how many rows getFavRecords returns.
     */
    private static final int FAVORITE_MAX = 12;

    /**
     * Bounds of the reminder window compared with SDateTime.getClock in checkForNotification,
     * written as hours times 60; both ends are inclusive.
     */
    private static final int NOTIFY_TIME_CLOCK = (9 * 60);
    private static final int NOTIFY_TIME_BEFORE = (21 * 60);

    private static DataController sDataController;

    /**
     * The first call builds the instance with its context; later calls return that same instance
     * and ignore the context they pass.
     */
    static DataController getInstance(Context context) {
        if (sDataController == null) {
            sDataController = new DataController(context);
        }
        return sDataController;
    }

    /**
     * Per-page dirty flags that tell a list page to reload; set after changes and cleared once the
     * page has reloaded.
     */
    private boolean mPage0ListUpdated = false;
    private boolean mPage1ListUpdated = false;
    /**
     * Cached category list whose positions are the type indices stored in Record.type; index 0 is
     * treated as "no filter" and index 1 as the fallback category.
     */
    private List<RecordType> mTypeList;
    private int mCurTypeIndex = 0;

    @Override
    protected DbInfo getDbInfo() {
        return DB_INFO;
    }

    /**
     * Booleans are written as the strings "true"/"false" ("" + boolean) and read back with
     * Boolean.parseBoolean, so queries compare against those strings. depoch holds a day number
     * compared with SDateTime.getDepoch, while created_at is compared with SDateTime.getEpochTime
     * in getWithYouDays. Types are keyed by name, so a rename changes the primary key. Instance
     * field initializers run before the constructor body, so DB_INFO is set before initDb needs
     * it.
     */
    private final DbInfo DB_INFO = new DbInfo("slf.afterthen", 1, new TableEntry[] {
            new TableEntry(TBL_RECORDS, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                            "title varchar(40) NOT NULL, " +
                                            "depoch int(11) NOT NULL, " +
                                            "at_top boolean NOT NULL, " +
                                            "archived boolean NOT NULL, " +
                                            "notified boolean NOT NULL, " +
                                            "method int(4) NOT NULL, " +
                                            "repeat int(4) NOT NULL, " +
                                            "something varchar(240) NOT NULL, " +
                                            "bg int(11) NOT NULL, " +
                                            "icon int(8) NOT NULL, " +
                                            "type varchar(20) NOT NULL, " +
                                            "count int(11) NOT NULL, " +
                                            "created_at int(11) NOT NULL," +
                                            "updated_at int(11) NOT NULL"),
            new TableEntry(TBL_TYPES, "name varchar(20) PRIMARY KEY NOT NULL, " +
                                        "imgid int(8) NOT NULL")
            },
            new IndexEntry[] {}, new TableEntry[][] {}, new IndexEntry[][] {});

    /**
     * Order matters: initDb must come before getTypes, which queries the types table. The
     * localized names must be filled before getTypes so it can apply them.
     */
    private DataController(Context context) {
        log("new data controller");

        if (context == null) return;

        mCurTypeIndex = 0;

        initDb(context);

        for (int i = 0; i < INNER_TYPES.length; i++) {
           mInnerTypeNames.put(INNER_TYPES[i], context.getString(INNER_TYPE_STRING_RES[i]));
        }

        mTypeList = getTypes();
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.e(TAG, cont);
        }
    }

    boolean isListUpdated(int page) {
        if (page != PAGE_UNARCHIVE) {
            return mPage1ListUpdated;
        } else {
            return mPage0ListUpdated;
        }
    }

    void clearListUpdatedFlag(int page) {
        if (page != PAGE_UNARCHIVE) {
            mPage1ListUpdated = false;
        } else {
            mPage0ListUpdated = false;
        }
    }

    void setListUpdatedFlag(int page) {
        if (page != PAGE_UNARCHIVE) {
            mPage1ListUpdated = true;
        } else {
            mPage0ListUpdated = true;
        }
    }

    /**
     * Marks both pages dirty, for changes such as archiving that move a record from one page to
     * the other.
     */
    void setListUpdatedFlag() {
        mPage0ListUpdated = true;
        mPage1ListUpdated = true;
    }

    int getRecordTotal() {
        synchronized (this) {
            return mDb.table(TBL_RECORDS).count("id");
        }
    }

    /**
     * A type index of 0 or one out of range leaves type_name empty, so no category filter is
     * added. For example, index 2 adds where type = mTypeList.get(2).rawName. The at_top ordering
     * comes first so pinned records lead, and the configured sort only orders rows within each
     * pinned group.
     */
    private List<HashMap<String, String>> queryRecords(boolean archived) {
        int typeIndex = getCurTypeIndex();
        String type_name = "";

        if (typeIndex >= 1 && typeIndex < mTypeList.size()) {
            type_name = mTypeList.get(typeIndex).rawName;
        }

        int sort_method = Configs.getSortMethod();
        List<SDbQuery.OrderClause> orders = new ArrayList<>();

        orders.add(new SDbQuery.OrderClause("at_top", "desc"));
        switch (sort_method) {
            case SortType.SORT_BY_DEPOCH_ASC:
            default:
                orders.add(new SDbQuery.OrderClause("depoch", "asc"));
                break;
            case SortType.SORT_BY_TITLE_ASC:
                orders.add(new SDbQuery.OrderClause("title", "asc"));
                break;
            case SortType.SORT_BY_TITLE_DESC:
                orders.add(new SDbQuery.OrderClause("title", "desc"));
                break;
            case SortType.SORT_BY_CREATE_TIME_ASC:
                orders.add(new SDbQuery.OrderClause("created_at", "asc"));
                break;
            case SortType.SORT_BY_CREATE_TIME_DESC:
                orders.add(new SDbQuery.OrderClause("created_at", "desc"));
                break;
        }

        // "" + archived yields "true" or "false", the same text addRecord and editRecord store.
        SDbQuery.Query query = mDb.table(TBL_RECORDS).where("archived", "=", "" + archived);
        if (!type_name.isEmpty()) {
            query = query.where("type", "=", type_name);
        }

        List<HashMap<String, String>> list;
        synchronized (this) {
            list = query.orderBy(orders).get();
        }

        log("list size: " + list.size());

        return list;
    }

    List<SListViewItem> getRecords(boolean archived) {
        List<HashMap<String, String>> list = queryRecords(archived);
        return makeItemList(list, archived);
    }

    /**
     * Only the first unarchived row becomes the big item. The test uses the row index, so if row 0
     * fails to parse, the row at index 1 is still a normal item and no big item appears.
     */
    private List<SListViewItem> makeItemList(List<HashMap<String, String>> list, boolean archived) {
        List<SListViewItem> items = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            Record record = makeRecord(list.get(i));
            if (record != null) {
                int type;
                if (!archived && i == 0) {
                    type = RecordItem.ITEM_TYPE_BIG;
                } else {
                    type = RecordItem.ITEM_TYPE_NORMAL;
                }
                RecordItem item = new RecordItem(type);
                item.record = record;
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Any missing or unparsable field throws inside the try and the whole row becomes null, as
     * does a null map. The stored category name is turned back into a list index through
     * getTypeIndex.
     */
    private Record makeRecord(HashMap<String, String> map) {
        if (map == null) return null;

        try {
            Record record = new Record();

            record.id = Integer.parseInt(mapGet(map, "id"));
            record.title = mapGet(map, "title");
            record.depoch = Integer.parseInt(mapGet(map, "depoch"));
            record.atTop = Boolean.parseBoolean(mapGet(map, "at_top"));
            record.method = Integer.parseInt(mapGet(map, "method"));
            record.repeat = Integer.parseInt(mapGet(map, "repeat"));
            record.something = mapGet(map, "something");
            record.archived = Boolean.parseBoolean(mapGet(map, "archived"));
            record.notified = Boolean.parseBoolean(mapGet(map, "notified"));
            record.type = getTypeIndex(mapGet(map, "type"));
            record.bg = Integer.parseInt(mapGet(map, "bg"));
            record.icon = Integer.parseInt(mapGet(map, "icon"));
            record.count = Integer.parseInt(mapGet(map, "count"));
            record.createdAt = Integer.parseInt(mapGet(map, "created_at"));
            record.updatedAt = Integer.parseInt(mapGet(map, "updated_at"));

            return record;
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when no row matches or the row cannot be parsed, since both cases reach
     * makeRecord.
     */
    Record getRecord(int id) {
        HashMap<String, String> map;

        synchronized (this) {
            map = mDb.table(TBL_RECORDS).where("id", "=", "" + id).first();
        }

        return makeRecord(map);
    }

    /**
     * Uses the same ordering as queryRecords but ignores the selected category, so it picks the
     * first unarchived row across all types. The foreground notification shows this record.
     */
    Record getRecentOngoingRecord() {
        int sort_method = Configs.getSortMethod();
        List<SDbQuery.OrderClause> orders = new ArrayList<>();

        orders.add(new SDbQuery.OrderClause("at_top", "desc"));
        switch (sort_method) {
            case SortType.SORT_BY_DEPOCH_ASC:
            default:
                orders.add(new SDbQuery.OrderClause("depoch", "asc"));
                break;
            case SortType.SORT_BY_TITLE_ASC:
                orders.add(new SDbQuery.OrderClause("title", "asc"));
                break;
            case SortType.SORT_BY_TITLE_DESC:
                orders.add(new SDbQuery.OrderClause("title", "desc"));
                break;
            case SortType.SORT_BY_CREATE_TIME_ASC:
                orders.add(new SDbQuery.OrderClause("created_at", "asc"));
                break;
            case SortType.SORT_BY_CREATE_TIME_DESC:
                orders.add(new SDbQuery.OrderClause("created_at", "desc"));
                break;
        }

        HashMap<String, String> map;
        synchronized (this) {
            map = mDb.table(TBL_RECORDS).where("archived", "=", "false")
                    .orderBy(orders).first();
        }

        return makeRecord(map);
    }

    /**
     * Unlike makeItemList, rows that makeRecord rejects are added as null entries rather than
     * skipped.
     */
    List<Record> getRecordList(boolean archived) {
        List<HashMap<String, String>> list = queryRecords(archived);
        List<Record> records = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            records.add(makeRecord(list.get(i)));
        }
        return records;
    }

    /**
     * record.type must be a valid index into mTypeList, or the lookup throws. updated_at is always
     * stored as 0 on insert. When the returned id parses, it is written back into the same Record
     * object, which archive relies on. Otherwise record.id stays unchanged and only a log line
     * records the failure.
     */
    void addRecord(Record record) {
        if (record == null) return;

        log("addRecord " + record.title);

        HashMap<String, String> map = new HashMap<>();
        map.put("title", record.title);
        map.put("depoch", "" + record.depoch);
        map.put("at_top", "" + record.atTop);
        map.put("method", "" + record.method);
        map.put("repeat", "" + record.repeat);
        map.put("something", record.something);
        map.put("archived", "" + record.archived);
        map.put("notified", "" + record.notified);
        map.put("type", mTypeList.get(record.type).rawName);
        map.put("bg", "" + record.bg);
        map.put("icon", "" + record.icon);
        map.put("count", "" + record.count);
        map.put("created_at", "" + record.createdAt);
        map.put("updated_at", "" + 0);

        String strId;

        synchronized (this) {
            strId = mDb.table(TBL_RECORDS).insert(map);
        }

        log("strId " + strId);

        log(strId);
        try {
            record.id = Integer.parseInt(strId);
            log("addRecord done: " + record.id);
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
    }

    /**
     * Overwrites every column of the row with record.id, including updated_at from the object and
     * the category name looked up by index.
     */
    void editRecord(Record record) {
        if (record == null) return;

        HashMap<String, String> map = new HashMap<>();
        map.put("title", record.title);
        map.put("depoch", "" + record.depoch);
        map.put("at_top", "" + record.atTop);
        map.put("method", "" + record.method);
        map.put("repeat", "" + record.repeat);
        map.put("something", record.something);
        map.put("archived", "" + record.archived);
        map.put("notified", "" + record.notified);
        map.put("type", mTypeList.get(record.type).rawName);
        map.put("bg", "" + record.bg);
        map.put("icon", "" + record.icon);
        map.put("count", "" + record.count);
        map.put("created_at", "" + record.createdAt);
        map.put("updated_at", "" + record.updatedAt);

        synchronized (this) {
            mDb.table(TBL_RECORDS).where("id", "=", "" + record.id).update(map);
        }
    }

    void delRecord(Record record) {
        if (record == null) return;

        synchronized (this) {
            mDb.table(TBL_RECORDS).where("id", "=", "" + record.id).delete();
        }
    }

    /**
     * Repeat is cleared before saving, so the stored row never repeats again. If the record was
     * repeating, the same object is then turned into its next occurrence (unarchived, not yet
     * notified, moved by setToNextRepeat) and inserted as a new row, after which record.id refers
     * to that new row. This also happens when archive is false.
     */
    void archive(Record record, boolean archive) {
        record.archived = archive;
        int repeat = record.repeat;
        record.repeat = Record.REPEAT_NONE;
        editRecord(record);

        if (repeat != Record.REPEAT_NONE) {
            record.repeat = repeat;
            record.archived = false;
            record.notified = false;
            record.setToNextRepeat();
            addRecord(record);
        }

        setListUpdatedFlag();
    }

    /**
     * If no row has this id, countStr is null, parseInt throws NumberFormatException, and nothing
     * is written. Otherwise the count is read, incremented and stored back in two separate locked
     * steps.
     */
    void addViewCount(int id) {
        String countStr;

        synchronized (this) {
            countStr = mDb.table(TBL_RECORDS).where("id", "=", "" + id).value("count");
        }

        try {
            int count = Integer.parseInt(countStr);
            count++;

            HashMap<String, String> map = new HashMap<>();
            map.put("count", "" + count);

            synchronized (this) {
                mDb.table(TBL_RECORDS).where("id", "=", "" + id).update(map);
            }
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
    }

    /**
     * Ranks by view count across every category and both pages. Unparsable rows appear as null
     * entries.
     */
    List<Record> getFavRecords() {
        List<HashMap<String, String>> list;

        synchronized (this) {
            list = mDb.table(TBL_RECORDS).orderBy("count", "desc").limit(FAVORITE_MAX).get();
        }

        List<Record> records = new ArrayList<>();
        if (list != null) {
            for (HashMap<String, String> map : list) {
                Record record = makeRecord(map);
                records.add(record);
            }
        }

        return records;
    }

    void notify(Record record) {
        record.notified = true;
        editRecord(record);
    }

    /**
     * First looks for an unnotified countdown due exactly today. Failing that, it takes the
     * earliest unnotified record of any method dated before today. Example: with today = 100, a
     * countdown at day 100 wins; otherwise a record at day 95 comes before one at day 98.
     */
    Record getNotifyRecord() {
        HashMap<String, String> map;

        int today = SDateTime.getDepoch(0);

        synchronized (this) {
            map = mDb.table(TBL_RECORDS).where("notified", "=", "false")
                    .where("depoch", "=", "" + today)
                    .where("method", "=", "" + Record.METHOD_COUNTDOWN)
                    .orderBy("depoch", "asc").first();
            if (map == null) {
                map = mDb.table(TBL_RECORDS).where("notified", "=", "false")
                                            .where("depoch", "<", "" + today)
                                            .orderBy("depoch", "asc").first();

            }
        }

        return makeRecord(map);
    }

    /**
     * Matches one exact day only and leaves the notified flag untouched. Repeat sending on the
     * same day is prevented by the last-notify day in checkForNotification instead.
     */
    private List<Record> getNotifyRecords(int depoch) {
        List<HashMap<String, String>> list;

        synchronized (this) {
            list = mDb.table(TBL_RECORDS).where("method", "=", "" + Record.METHOD_COUNTDOWN)
                    .where("notified", "=", "false")
                    .where("depoch", "=", "" + depoch)
                    .orderBy("count", "desc").get();
        }

        List<Record> records = new ArrayList<>();
        if (list != null) {
            for (HashMap<String, String> map : list) {
                Record record = makeRecord(map);
                records.add(record);
            }
        }

        return records;
    }

    /**
     * A non-null value means at least one unarchived countdown is dated before today. The archived
     * column is NOT NULL, so a matching row always yields a value.
     */
    private boolean haveRecordsToBeArchived(int today) {
        boolean haveTobeArch;

        synchronized (this) {
            String value = mDb.table(TBL_RECORDS).where("method", "=", "" + Record.METHOD_COUNTDOWN)
                    .where("archived", "=", "false")
                    .where("depoch", "<", "" + today)
                    .value("archived");
            haveTobeArch = value != null;
        }

        return haveTobeArch;
    }

    /**
     * The search starts at 1 so the "no filter" slot is never matched, and unknown names fall back
     * to index 1. Example: a name stored at position 3 gives 3, and a deleted name gives 1.
     */
    private int getTypeIndex(String typeName) {
        int index = 1;

        for (int i = 1; i < mTypeList.size(); i++) {
            if (mTypeList.get(i).rawName.equals(typeName)) {
                index = i;
                break;
            }
        }

        return index;
    }

    int getCurTypeIndex() {
        return mCurTypeIndex;
    }

    /**
     * Out-of-range indices are ignored silently, so the previous selection stays.
     */
    void setCurTypeIndex(int index) {
        if (index >= 0 && index < mTypeList.size()) {
            mCurTypeIndex = index;
        }
    }

    /**
     * Returns the cache once it is non-empty, so the database is read only while the list is
     * empty. Rows with an unparsable imgid are skipped. If the table has no rows, the built-ins
     * are seeded through addType, which inserts them and appends them to this same list. Localized
     * labels replace display names only on this load path.
     */
    List<RecordType> getTypes() {
        if (mTypeList != null && !mTypeList.isEmpty()) {
            return mTypeList;
        }

        if (mTypeList == null) {
            mTypeList = new ArrayList<>();
        }

        mTypeList.clear();

        List<HashMap<String, String>> list;
        synchronized (this) {
            list = mDb.table(TBL_TYPES).get();
        }

        for (HashMap<String, String> map : list) {
            try {
                RecordType type = new RecordType();
                type.rawName = mapGet(map, "name");
                type.name = mapGet(map, "name");
                type.imageId = Integer.parseInt(mapGet(map, "imgid"));
                mTypeList.add(type);
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
        }

        if (mTypeList.isEmpty()) {
            for (int i = 0; i < INNER_TYPES.length; i++) {
                RecordType recordType = new RecordType(INNER_TYPES[i], INNER_TYPES[i], i);
                addType(recordType);
            }
        }

        for (RecordType type : mTypeList) {
            String name = mInnerTypeNames.get(type.rawName);
            if (name != null) type.name = name;
        }

        return mTypeList;
    }

    /**
     * Index 0 and out-of-range values map to 1, so the list must hold at least two types.
     */
    RecordType getRecordType(int index) {
        if (index < 1 || index >= mTypeList.size()) {
            index = 1;
        }

        return mTypeList.get(index);
    }

    /**
     * Fills an empty rawName from name and an empty name from rawName. A rawName already present
     * in the table returns false and changes nothing. On success the type is appended, so its
     * index equals the list size before the call.
     */
    boolean addType(RecordType type) {
        if (!type.name.isEmpty() && type.rawName.isEmpty()) {
            type.rawName = type.name;
        }

        if (!type.rawName.isEmpty() && type.name.isEmpty()) {
            type.name = type.rawName;
        }

        String name;
        synchronized (this) {
            name = mDb.table(TBL_TYPES).where("name", "=", type.rawName).value("name");
        }

        if (name != null) {
            return false;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("name", type.rawName);
        map.put("imgid", "" + type.imageId);

        synchronized (this) {
            mDb.table(TBL_TYPES).insert(map);
        }

        mTypeList.add(type);

        return true;
    }

    /**
     * Checks only the cache, against both display and raw names, so a built-in category's
     * localized label also counts as taken.
     */
    boolean typeNameExists(String newName) {
        boolean exist = false;

        for (RecordType type : mTypeList) {
            if (type.name.equals(newName) || type.rawName.equals(newName)) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    /**
     * name is the raw (stored) name. A null newName keeps the name and a negative imageId keeps
     * the image; if both are unchanged it returns true without work. It returns false when name is
     * missing or newName is already taken. After updating the types row and cached entries, it
     * renames the type column of matching records, because records store names rather than
     * indices. A rename sets both names to newName, so a built-in's localized label is replaced.
     */
    boolean editType(String name, String newName, int imageId) {
        if (newName == null && imageId < 0) return true;

        String existName;
        synchronized (this) {
            existName = mDb.table(TBL_TYPES).where("name", "=", name).value("name");
        }
        if (existName == null) {
            return false;
        }

        HashMap<String, String> map = new HashMap<>();
        if (newName != null) {
            synchronized (this) {
                existName = mDb.table(TBL_TYPES).where("name", "=", newName).value("name");
            }
            if (existName != null) {
                return false;
            }
            map.put("name", newName);
        }
        if (imageId >= 0) {
            map.put("imgid", "" + imageId);
        }

        synchronized (this) {
            mDb.table(TBL_TYPES).where("name", "=", name).update(map);
        }

        for (RecordType type : mTypeList) {
            if (type.rawName.equals(name)) {
                if (newName != null) {
                    type.rawName = newName;
                    type.name = newName;
                }
                if (imageId >= 0) {
                    type.imageId = imageId;
                }
            }
        }

        if (newName != null) {
            HashMap<String, String> map2 = new HashMap<>();
            map2.put("type", newName);

            synchronized (this) {
                mDb.table(TBL_RECORDS).where("type", "=", name).update(map2);
            }
        }

        return true;
    }

    /**
     * Records of the removed category are moved to the category at index 1. If the removed entry
     * sits before the selected index, the selection shifts down so the same category stays
     * selected. Example: selection 4 with removal at 2 becomes 3. Removing the selected entry
     * itself leaves the index on the entry that moves into its place.
     */
    void delType(RecordType recordType) {
        String existName;
        synchronized (this) {
            existName = mDb.table(TBL_TYPES).where("name", "=", recordType.rawName).value("name");
        }

        if (existName == null) return;

        synchronized (this) {
            mDb.table(TBL_TYPES).where("name", "=", recordType.rawName).delete();
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("type", mTypeList.get(1).rawName);
        synchronized (this) {
            mDb.table(TBL_RECORDS).where("type", "=", recordType.rawName).update(map);
        }

        for (RecordType type : mTypeList) {
            if (type.rawName.equals(recordType.rawName)) {
                if (mTypeList.indexOf(type) < mCurTypeIndex) mCurTypeIndex--;
                mTypeList.remove(type);
                break;
            }
        }
    }

    /**
     * Takes the oldest created_at and counts whole days as (now - createdAt) / 86400, truncated
     * and clamped at 0. Example: an age of 200000 seconds gives 2. With no records, parsing null
     * fails and the result stays 0.
     */
    int getWithYouDays() {
        int createdAt;

        synchronized (this) {
            createdAt = 0;
            String dbCreatedAt =  mDb.table(TBL_RECORDS).orderBy("created_at", "asc")
                    .value("created_at");
            try {
                createdAt = Integer.parseInt(dbCreatedAt);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }

        int epoch = SDateTime.getEpochTime();
        int days = 0;
        if (createdAt > 0) {
            days = (epoch - createdAt) / (24 * 60 * 60);
            if (days < 0) {
                days = 0;
            }
        }
        return days;
    }

    /**
     * Builds the notification for the foreground service, then replaces its content view with the
     * custom layout filled by setupNotifyRemoteViews.
     */
    Notification getServiceNotification(Context context) {
        if (context == null) return null;

        SNotification notification = new SNotification(context,
                R.drawable.ic_notification, R.drawable.ic_notification_large);
        Notification noti = notification.get(context.getString(R.string.app_name), "",
                MainActivity.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notification_foreground);

        setupNotifyRemoteViews(context, remoteViews);
        noti.contentView = remoteViews;

        return noti;
    }

    /**
     * Does nothing unless the foreground notification is enabled in Configs. Otherwise it rebuilds
     * the same layout and posts it again through SNotification.
     */
    static void updateServiceNotification(Context context) {
        if (!Configs.isForegroundNotifyEnabled()) return;
        if (context == null) return;

        SNotification notification = new SNotification(context,
                R.drawable.ic_notification, R.drawable.ic_notification_large);
        String title = context.getString(R.string.app_name);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notification_foreground);

        setupNotifyRemoteViews(context, remoteViews);

        notification.send(title, "", remoteViews, MainActivity.class);
    }

    /**
     * An explicit broadcast to the widget provider with its own update action, so only that
     * receiver handles it.
     */
    static void updateWidgets(Context context) {
        Intent intent = new Intent("com.velsadex.afterthen.action.APPWIDGET_UPDATE");
        intent.setComponent(new ComponentName(context, StandardWidgetProvider.class));
        context.sendBroadcast(intent);
    }

    /**
     * Shows exactly one of three layouts: the protected placeholder when a password is required,
     * the most recent ongoing record, or the "new" prompt when there is none. The close button
     * broadcasts the stop action with the package name. Request code 0 with FLAG_UPDATE_CURRENT
     * reuses one PendingIntent and refreshes its extras on each call.
     */
    private static void setupNotifyRemoteViews(Context context, RemoteViews remoteViews) {
        Configs.load(context);
        if (Configs.needPasswordProtection()) {
            remoteViews.setViewVisibility(R.id.ntf_lay_protected, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.ntf_lay_item, View.GONE);
            remoteViews.setViewVisibility(R.id.ntf_lay_new, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.ntf_lay_protected, View.GONE);
            Record record = getInstance(context).getRecentOngoingRecord();
            if (record != null) {
                remoteViews.setViewVisibility(R.id.ntf_lay_item, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.ntf_lay_new, View.GONE);
                remoteViews.setImageViewResource(R.id.ntf_iv_icon, record.getIconLightDrawableRes());
                remoteViews.setTextViewText(R.id.ntf_tv_title, record.title);
                remoteViews.setTextViewText(R.id.ntf_tv_days, record.getDaysString(context));
            } else {
                remoteViews.setViewVisibility(R.id.ntf_lay_item, View.GONE);
                remoteViews.setViewVisibility(R.id.ntf_lay_new, View.VISIBLE);
            }
        }

        Intent closeAction = new Intent(MainService.ACTION_STOP_FOREGROUND_SERVCIE);
        log("setupNotifyRemoteViews getPackageName " + context.getPackageName());
        closeAction.putExtra(MainService.EXTRA_FOREGROUND_PKG_NAME, context.getPackageName());
        PendingIntent closeIntent = PendingIntent.getBroadcast(context,
                0,
                closeAction,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ntf_iv_close, closeIntent);
    }

    /**
     * Runs at most once per day: it returns when the last notified day is today or later, and
     * otherwise only inside the clock window. If a call falls outside the window, the day is not
     * recorded, so a later call that day can still send. Example: with today = 100 and last = 99,
     * it notifies countdowns due on days 100, 101, 107 and 130.
     */
    static void checkForNotification(Context context) {
        Configs.load(context);

        int today = SDateTime.getDepoch(0);
        int lastDepoch = Configs.getLastNotifyDepoch();
        log("today " + today);
        log("depoch " + lastDepoch);
        if (lastDepoch >= today) return;

        int epoch = SDateTime.getEpochTime();
        int clock = SDateTime.getClock(epoch);
        log("clock " + clock);
        if (clock < NOTIFY_TIME_CLOCK || clock > NOTIFY_TIME_BEFORE) return;

        DataController dc = getInstance(context);

        List<Record> records0 = dc.getNotifyRecords(today);
        for (Record rec : records0) {
            String title = rec.title;
            log("0 title " + title);
            sendNotifyMsg(context, title, context.getString(R.string.notify_content0));
        }
        List<Record> records1 = dc.getNotifyRecords(today + 1);
        for (Record rec : records1) {
            String title = rec.title;
            log("1 title " + title);
            sendNotifyMsg(context, title, context.getString(R.string.notify_content1));
        }
        List<Record> records7 = dc.getNotifyRecords(today + 7);
        for (Record rec : records7) {
            String title = rec.title;
            log("7 title " + title);
            // "XX" in the shared template is replaced by the number of days ahead.
            sendNotifyMsg(context, title, context.getString(R.string.notify_content).replace("XX", "7"));
        }
        List<Record> records30 = dc.getNotifyRecords(today + 30);
        for (Record rec : records30) {
            String title = rec.title;
            log("30 title " + title);
            sendNotifyMsg(context, title, context.getString(R.string.notify_content).replace("XX", "30"));
        }

        // On days where getDepochWeekday returns 0, it also reminds about overdue countdowns that
        // are still unarchived.
        if (SDateTime.getDepochWeekday(today) == 0) {
            if (dc.haveRecordsToBeArchived(today)) {
                String title = context.getString(R.string.app_name);
                log("arch title " + title);
                sendNotifyMsg(context, title, context.getString(R.string.notify_content_arch));
            }
        }

        // Recording today only after every message is sent makes later calls on the same day
        // return early.
        log("setLastNotifyDepoch " + today);
        Configs.setLastNotifyDepoch(today);
        Params.upload(context);
    }

    /**
     * Builds a fresh SNotification for each message and posts it with MainActivity as the target.
     */
    private static void sendNotifyMsg(Context context, String title, String content) {
        SNotification sNotification = new SNotification(context, R.drawable.ic_notification,
                R.drawable.ic_notification_large, true, true);
        sNotification.send(title, content, MainActivity.class);
    }

    /**
     * Opens the share action with the app's fixed share title and text.
     */
    static void share(Context context) {
        SShare share = new SShare(context);
        share.share(context.getString(R.string.share_title),
                context.getString(R.string.share_content));
    }
}
