/*
 * Keeps a library database with three tables beside an optional subclass database, and builds both
 * from DbInfo schema descriptions. The tables hold daily entries, per-user sync epochs, and a map
 * from public image names to local copies. initDb must run first: it opens the library database
 * and, when getDbInfo returns non-null, the subclass one into mDb; every other method uses
 * mDbSlib. Each query runs inside synchronized(this), so callers on different threads take turns
 * on the same object. Rows come back as string maps and become SToday objects or strings, and
 * backup, clearAll and restore expose only the local-image table as text records.
 */
package com.velsadex.slib.platform;

import android.content.Context;

import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.db.SOnDbEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SDCBase {

    private static final boolean DEBUG = false;
    private static final String TAG = "SDCBase";

    /**
     * Table names used by both the schema below and every query, so the schema entries must use
     * exactly these strings.
     */
    private static final String SLIB_TBL_TODAY = "slib_today";
    private static final String SLIB_TBL_SYNC = "slib_sync";
    private static final String SLIB_TBL_LOCALIMG = "slib_localimg";

    private SDbQuery mDbSlib;

    /**
     * Schema of the library database at version 2. The single upgrade group at index 0 runs when
     * upgrading from version 1. It passes the three nullable color column definitions to
     * alterTableColumn (flag "=") and creates the local-image table (flag "!"). Neither the fresh
     * schema nor the upgrade steps define any index.
     */
    private final DbInfo SLIB_DB_INFO = new DbInfo("com.velsadex.slib", 2, new TableEntry[] {
            new TableEntry(SLIB_TBL_TODAY, "id int(11) PRIMARY KEY NOT NULL, "
                    + "depoch int(11) NOT NULL DEFAULT 0, "
                    + "uri_bg varchar(255) NOT NULL, "
                    + "uri_clip varchar(255) NOT NULL, "
                    + "motto text NOT NULL, "
                    + "bg_color varchar(18) NULL, "
                    + "font_color varchar(18) NULL, "
                    + "font_size_dp int(8) NOT NULL, "
                    + "mask_color varchar(18) NULL, "
                    + "like_num int(11) NOT NULL, "
                    + "liked boolean NOT NULL, "
                    + "created_at int(11) NOT NULL,"
                    + "updated_at int(11) NOT NULL"),
            new TableEntry(SLIB_TBL_SYNC, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "usr_id int(11) NOT NULL, "
                    + "epoch int(11) NOT NULL"),
            new TableEntry(SLIB_TBL_LOCALIMG, "pub varchar(255) PRIMARY KEY NOT NULL, "
                    + "loc varchar(30) NOT NULL"),
    }, new IndexEntry[0], new TableEntry[][] {
            new TableEntry[] {
                    new TableEntry(SLIB_TBL_TODAY, "bg_color varchar(18) NULL", "="),
                    new TableEntry(SLIB_TBL_TODAY, "font_color varchar(18) NULL", "="),
                    new TableEntry(SLIB_TBL_TODAY, "mask_color varchar(18) NULL", "="),
                    new TableEntry(SLIB_TBL_LOCALIMG, "pub varchar(255) PRIMARY KEY NOT NULL, "
                            + "loc varchar(30) NOT NULL", "!"),
            },
        }, new IndexEntry[0][]);

    /**
     * Database for the subclass schema; it stays null before initDb, or when getDbInfo returns
     * null.
     */
    protected SDbQuery mDb;

    /**
     * Subclasses return their own schema here; null means only the library database is opened.
     */
    protected abstract DbInfo getDbInfo();

    protected void initDb(Context context) {
        // Without a context no database is opened, and mDbSlib and mDb stay null.
        if (context == null) {
            return;
        }

        mDbSlib = getDbQuery(context, SLIB_DB_INFO);

        final DbInfo dbInfo = getDbInfo();
        if (dbInfo != null) {
            mDb = getDbQuery(context, dbInfo);
        }
    }

    /**
     * Wraps the given DbInfo in create and upgrade callbacks, so a new table or version step is
     * added by editing a DbInfo, not this method.
     */
    private SDbQuery getDbQuery(final Context context, final DbInfo dbInfo) {
        return new SDbQuery(context, dbInfo.name, dbInfo.ver, new SOnDbEventHandler() {
            @Override
            public void onCreate(SDbQuery query) {
                //create all tables of current version
                if (dbInfo.tables != null) {
                    // Null entries are skipped. Seed rows load only when the entry names columns
                    // and its TableData returns non-empty CSV for that table name.
                    for (TableEntry table : dbInfo.tables) {
                        if (table == null) {
                            continue;
                        }
                        query.createTable(table.name, table.csv);
                        if (table.columns != null && !table.columns.isEmpty()
                                && table.valuesFunc != null) {
                            String csv = table.valuesFunc.getTableData(table.name);
                            if (csv != null && !csv.isEmpty()) {
                                query.initialData(table.name, table.columns, csv);
                            }
                        }
                    }
                }
                if (dbInfo.indexes != null) {
                    for (IndexEntry index : dbInfo.indexes) {
                        if (index == null) {
                            continue;
                        }
                        query.createIndex(index.name, index.table, index.csv);
                    }
                }
            }

            // Upgrade groups are indexed from zero, and group i runs whenever oldVer <= i + 1.
            // From version 1 every group runs; from version 2 group 0 is skipped and group 1
            // onward runs. Groups run in array order, so a later step can rely on an earlier one.
            @Override
            public void onUpgrade(SDbQuery query, int oldVer, int newVer) {
                if (DEBUG) log("onUpgrade " + oldVer + " => " + newVer);
                if (dbInfo.updateTables != null) {
                    if (DEBUG) log("dbInfo.updateTables " + dbInfo.updateTables.length);
                    for (int i = 0; i < dbInfo.updateTables.length; i++) {
                        final TableEntry[] fields = dbInfo.updateTables[i];
                        if (fields == null) {
                            continue;
                        }
                        if (DEBUG) log("dbInfo.updateTables [" + i + "] " + fields.length);
                        if (oldVer <= i + 1) {
                            if (DEBUG) log("dbInfo.updateTables IN [" + i + "] " + oldVer);
                            for (TableEntry field : fields) {
                                if (field == null) {
                                    continue;
                                }
                                // Flag "!" creates a whole table and "+", the default of the
                                // two-argument constructor, adds a column. Any other flag, such as
                                // "=", goes to alterTableColumn.
                                if (field.flag.equals("!")) {
                                    query.createTable(field.name, field.csv);
                                } else if (field.flag.equals("+")) {
                                    query.addTableColumn(field.name, field.csv);
                                } else {
                                    query.alterTableColumn(field.name, field.csv);
                                }
                            }
                        }
                    }
                }
                // Index groups use the same oldVer <= i + 1 rule and run after all table steps.
                if (dbInfo.updateIndexes != null) {
                    for (int i = 0; i < dbInfo.updateIndexes.length; i++) {
                        final IndexEntry[] fields = dbInfo.updateIndexes[i];
                        if (fields == null) {
                            continue;
                        }
                        if (oldVer <= i + 1) {
                            for (IndexEntry field : fields) {
                                if (field == null) {
                                    continue;
                                }
                                query.createIndex(field.name, field.table, field.csv);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Makes a value fit in one comma-separated line. It drops carriage returns, then doubles
     * backslashes first so the later escapes stay unambiguous, then turns commas into \M and
     * newlines into \N. Example: a,b followed by a newline encodes to a\Mb\N. Null passes through.
     */
    protected static String encodeVal(String val) {
        return val != null ? val.replace("\r", "")
                .replace("\\", "\\\\")
                .replace(",", "\\M")
                .replace("\n", "\\N") : val;
    }

    /**
     * Reads escapes left to right: doubled backslashes collapse, \M becomes a comma and \N a newline.
     * Example: a\Mb\N gives "a,b" + newline. Carriage returns dropped by encodeVal are not
     * restored. Null passes through.
     */
    protected static String decodeVal(String enc) {
        // Doubled backslashes are parked as a carriage return, which encodeVal never leaves in its
        // output, so an escaped backslash followed by M is not read as a comma.
        return enc != null ? enc.replace("\\\\", "\r")
                .replace("\\M", ",")
                .replace("\\N", "\n")
                .replace("\r", "\\") : enc;
    }

    /**
     * Never returns null: a null map, id or value gives an empty string. Callers can use string
     * methods on the result, and parsing a missing numeric field throws instead of handling null.
     */
    protected String mapGet(HashMap<String, String> map, String id) {
        String val = "";
        if (map == null || id == null) {
            return val;
        }
        if (map.get(id) != null) {
            val = map.get(id);
        }
        return val;
    }

    /**
     * Returns entries whose depoch lies in [depochStart, depochEnd), newest first; rows that fail
     * to convert are left out.
     */
    List<SToday> getTodayList(Context context, int depochStart, int depochEnd) {
        List<HashMap<String, String>> list;
        synchronized (this) {
            list = mDbSlib.table(SLIB_TBL_TODAY)
                    .where("depoch", ">=", "" + depochStart)
                    .where("depoch", "<", "" + depochEnd)
                    .orderBy("depoch", "desc").get();
        }
        return makeItemList(context, list);
    }

    private List<SToday> makeItemList(Context context, List<HashMap<String, String>> list) {
        List<SToday> dataList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            final HashMap<String, String> map = list.get(i);
            final SToday today = makeToday(context, map);
            if (today != null) {
                dataList.add(today);
            }
        }
        return dataList;
    }

    /**
     * Converts one row and returns null for the whole row when any integer field is missing or not
     * numeric, because parseInt throws. A null map ends the same way, since id comes back empty.
     * Boolean.parseBoolean gives false for anything other than true, ignoring case.
     */
    private SToday makeToday(Context context, HashMap<String, String> map) {
        try {
            SToday today = new SToday(context);
            today.id = Integer.parseInt(mapGet(map, "id"));
            today.depoch = Integer.parseInt(mapGet(map, "depoch"));
            today.uriBg = mapGet(map, "uri_bg");
            today.uriClip = mapGet(map, "uri_clip");
            today.motto = mapGet(map, "motto");
            today.bgColor = mapGet(map, "bg_color");
            today.fontColor = mapGet(map, "font_color");
            today.fontSizeDp = Integer.parseInt(mapGet(map, "font_size_dp"));
            today.maskColor = mapGet(map, "mask_color");
            today.likeNum = Integer.parseInt(mapGet(map, "like_num"));
            today.liked = Boolean.parseBoolean(mapGet(map, "liked"));
            today.createdAt = Integer.parseInt(mapGet(map, "created_at"));
            today.updatedAt = Integer.parseInt(mapGet(map, "updated_at"));
            return today;
        } catch (Exception e) {
            if (DEBUG) log("Exception:" + e.getMessage());
            return null;
        }
    }

    /**
     * When first finds no row, makeToday gets no id and returns null.
     */
    SToday getToday(Context context, int depoch) {
        HashMap<String, String> map;
        synchronized (this) {
            map = mDbSlib.table(SLIB_TBL_TODAY)
                    .where("depoch", "=", "" + depoch)
                    .first();
        }
        return makeToday(context, map);
    }

    void addRecord(SToday today) {
        if (today == null) {
            return;
        }
        String strId;
        HashMap<String, String> map = new HashMap<>();
        // The caller's id is written as the key. The value returned by insert then replaces
        // today.id when it parses as an integer; otherwise today.id stays unchanged.
        map.put("id", "" + today.id);
        map.put("depoch", "" + today.depoch);
        map.put("uri_bg", today.uriBg);
        map.put("uri_clip", today.uriClip);
        map.put("motto", today.motto);
        map.put("bg_color", today.bgColor);
        map.put("font_color", today.fontColor);
        map.put("font_size_dp", "" + today.fontSizeDp);
        map.put("mask_color", today.maskColor);
        map.put("like_num", "" + today.likeNum);
        // Stored as the text true or false, which makeToday reads back with Boolean.parseBoolean.
        map.put("liked", "" + today.liked);
        map.put("created_at", "" + today.createdAt);
        map.put("updated_at", "" + today.updatedAt);

        synchronized (this) {
            strId = mDbSlib.table(SLIB_TBL_TODAY).insert(map);
        }

        if (DEBUG) log("strId " + strId);
        if (DEBUG) log(strId);

        try {
            today.id = Integer.parseInt(strId);
        } catch (Exception e) {
            if (DEBUG) log("Exception:" + e.getMessage());
        }
    }

    /**
     * Writes only like_num and liked to the row matching today.id; its other columns are left as
     * they were.
     */
    void todayLike(SToday today) {
        if (today == null) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("like_num", "" + today.likeNum);
        map.put("liked", "" + today.liked);

        synchronized (this) {
            mDbSlib.table(SLIB_TBL_TODAY).where("id", "=", "" + today.id).update(map);
        }
    }

    /**
     * Gives 0 for a non-positive user id, for no stored row, or for a value that does not parse.
     */
    int syncGetLastEpoch(long userId) {
        if (userId <= 0) {
            return 0;
        }

        int epoch = 0;
        String strEpoch;

        synchronized (this) {
            strEpoch = mDbSlib.table(SLIB_TBL_SYNC)
                    .where("usr_id", "=", "" + userId)
                    .value("epoch");
        }

        if (strEpoch != null) {
            try {
                epoch = Integer.parseInt(strEpoch);
            } catch (Exception e) {
                if (DEBUG) log("Exception: " + e.getMessage());
            }
        }

        return epoch;
    }

    /**
     * An epoch of 0 deletes the user's row and a negative one is ignored. A positive epoch is
     * inserted when no positive epoch is stored yet, and updated otherwise. The read and the write
     * share one lock, so two callers on this object cannot both insert for the same user. The
     * synchronized block in syncGetLastEpoch re-enters the same monitor.
     */
    void syncSetLastEpoch(long userId, int epoch) {
        if (userId <= 0 || epoch < 0) {
            return;
        }

        if (epoch <= 0) {
            synchronized (this) {
                mDbSlib.table(SLIB_TBL_SYNC).where("usr_id", "=", "" + userId).delete();
            }
        } else {
            HashMap<String, String> map = new HashMap<>();
            synchronized (this) {
                int oldEpoch = syncGetLastEpoch(userId);
                if (oldEpoch <= 0) {
                    map.put("usr_id", "" + userId);
                    map.put("epoch", "" + epoch);
                    mDbSlib.table(SLIB_TBL_SYNC).insert(map);
                } else {
                    map.put("epoch", "" + epoch);
                    mDbSlib.table(SLIB_TBL_SYNC).where("usr_id", "=", "" + userId).update(map);
                }
            }
        }
    }

    /**
     * Returns at most count rows of the local-image table, starting at offset, as encoded pub,loc
     * lines; any other table name gets null. Example: pub a,b with loc x gives a\Mb,x.
     */
    private List<String> locImgBackup(String table, int offset, int count) {
        if (table == null || !table.equals(SLIB_TBL_LOCALIMG)) {
            return null;
        }

        if (DEBUG) log("locImgBackup IN start: " + offset + " len: " + count);

        List<String> backups = new ArrayList<>();
        List<HashMap<String, String>> data;
        synchronized (this) {
            data = mDbSlib.table(SLIB_TBL_LOCALIMG)
                    .offset(offset)
                    .limit(count)
                    .get();
        }

        if (data != null) {
            if (DEBUG) log("locImgBackup " + data.size());
            for (HashMap<String, String> item : data) {
                if (item != null) {
                    backups.add(new StringBuilder().append(encodeVal(mapGet(item, "pub")))
                            .append(",")
                            .append(encodeVal(mapGet(item, "loc")))
                            .toString());
                }
            }
        }

        if (DEBUG) log("locImgBackup OUT " + backups.size());
        return backups;
    }

    /**
     * Deletes every row of the local-image table; any other name does nothing.
     */
    private void locImgClear(String table) {
        if (table == null || !table.equals(SLIB_TBL_LOCALIMG)) {
            return;
        }

        synchronized (this) {
            mDbSlib.table(SLIB_TBL_LOCALIMG).delete();
        }
    }

    /**
     * Reverses locImgBackup: each record is split, decoded and inserted as one row.
     */
    private void locImgRestore(String table, String[] records) {
        if (records == null) {
            return;
        }

        if (table == null || !table.equals(SLIB_TBL_LOCALIMG)) {
            return;
        }

        List<HashMap<String, String>> mapList = new ArrayList<>();
        for (String record : records) {
            // Splitting on a raw comma works because encodeVal turned commas inside values into
            // \M. Records with fewer than two fields are skipped, and fields past the second are
            // ignored.
            String entries[] = record.split(",");
            if (entries.length >= 2) {
                HashMap<String, String> map = new HashMap<>();
                map.put("pub", decodeVal(entries[0]));
                map.put("loc", decodeVal(entries[1]));
                mapList.add(map);
            }
            // Rows go in as batches of 200, and the remainder is inserted after the loop. Example:
            // 450 records give inserts of 200, 200 and 50.
            if (mapList.size() >= 200) {
                synchronized (this) {
                    mDbSlib.table(SLIB_TBL_LOCALIMG).insert(mapList);
                }
                mapList.clear();
            }
        }
        if (mapList.size() > 0) {
            synchronized (this) {
                mDbSlib.table(SLIB_TBL_LOCALIMG).insert(mapList);
            }
        }
    }

    /**
     * Inserts or updates the row keyed by pub. The existence check and the write share one lock,
     * so concurrent calls on this object cannot insert the same pub twice.
     */
    public void locImgUpdate(String pub, String loc) {
        synchronized (this) {
            String val = mDbSlib.table(SLIB_TBL_LOCALIMG).where("pub", "=", pub).value("pub");
            HashMap<String, String> map = new HashMap<>();
            map.put("loc", loc);
            if (val == null) {
                map.put("pub", pub);
                mDbSlib.table(SLIB_TBL_LOCALIMG).insert(map);
            } else {
                mDbSlib.table(SLIB_TBL_LOCALIMG).where("pub", "=", pub).update(map);
            }
        }
    }

    /**
     * Builds a pub to loc map from the whole table; rows with an empty pub or loc are left out.
     */
    public HashMap<String, String> locImgLoad() {
        List<HashMap<String, String>> list;
        synchronized (this) {
            list = mDbSlib.table(SLIB_TBL_LOCALIMG).get();
        }
        HashMap<String, String> map = new HashMap<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                final HashMap<String, String> data = list.get(i);
                final String pub = mapGet(data, "pub");
                final String loc = mapGet(data, "loc");
                if (pub != null && !pub.isEmpty() && loc != null && !loc.isEmpty()) {
                    map.put(pub, loc);
                }
            }
        }
        return map;
    }

    /**
     * Names the tables offered for backup; backup, clearAll and restore act only on this name.
     */
    public List<String> backupTables() {
        List<String> list = new ArrayList<>();
        list.add(SLIB_TBL_LOCALIMG);
        return list;
    }

    public List<String> backup(String table, int offset, int count) {
        return locImgBackup(table, offset, count);
    }

    public void clearAll(String table) {
        locImgClear(table);
    }

    public void restore(String table, String[] records) {
        locImgRestore(table, records);
    }

    private static void log(String content) {
    }

    /**
     * name and ver identify the database, and tables and indexes build a fresh one. updateTables
     * and updateIndexes hold one group of steps per version for onUpgrade.
     */
    public static class DbInfo {
        String name;
        int ver;
        TableEntry tables[];
        IndexEntry indexes[];
        TableEntry updateTables[][];
        IndexEntry updateIndexes[][];

        public DbInfo(String name, int ver, TableEntry[] tables, IndexEntry[] indexes, TableEntry[][] updateTables, IndexEntry[][] updateIndexes) {
            this.name = name;
            this.ver = ver;
            this.tables = tables;
            this.indexes = indexes;
            this.updateTables = updateTables;
            this.updateIndexes = updateIndexes;
        }
    }

    /**
     * One table or column step: csv holds column definitions, flag picks the upgrade action
     * (default "+"), and columns with valuesFunc supply seed rows on creation.
     */
    public static class TableEntry {
        String name;
        String csv;
        String columns;
        String flag;
        TableData valuesFunc;

        public TableEntry(String name, String csv) {
            this.name = name;
            this.csv = csv;
            this.flag = "+";
            this.columns = null;
            this.valuesFunc = null;
        }

        public TableEntry(String name, String csv, String columns, TableData valuesFunc) {
            this.name = name;
            this.csv = csv;
            this.flag = "+";
            this.columns = columns;
            this.valuesFunc = valuesFunc;
        }

        public TableEntry(String name, String csv, String flag) {
            this.name = name;
            this.csv = csv;
            this.flag = flag;
            this.columns = null;
            this.valuesFunc = null;
        }

        public TableEntry(String name, String csv, String flag, String columns, TableData valuesFunc) {
            this.name = name;
            this.csv = csv;
            this.flag = flag;
            this.columns = columns;
            this.valuesFunc = valuesFunc;
        }
    }

    public static class IndexEntry {
        String name;
        String table;
        String csv;

        public IndexEntry(String name, String table, String csv) {
            this.name = name;
            this.table = table;
            this.csv = csv;
        }
    }

    /**
     * Supplies seed rows as CSV for the named table; it is called only while the database is being
     * created.
     */
    protected interface TableData {
        String getTableData(String tableName);
    }
}
