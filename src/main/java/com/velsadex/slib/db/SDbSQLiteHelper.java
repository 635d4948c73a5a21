/*
 * Wraps SQLiteOpenHelper so callers run raw SQL strings through exec and query, which open the
 * writable database on demand and report failures as text through getError. When the file is new
 * or its version changes, onCreate or onUpgrade stores that database in mDbInEvent and hands
 * mDbQuery to the event handler. The schema helpers, such as createTable, initialData and
 * alterTableColumn, act only on mDbInEvent, so they do nothing before one of those callbacks has
 * run. mAllowClose lets exec and query open the database without the callbacks closing it under
 * them.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SDbSQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = "SDbSQLiteHelper";
    private static final boolean DEBUG = false;

    private SDbQuery mDbQuery;
    private SOnDbEventHandler mOnDbEventHandler;
    /**
     * Set to false by exec and query just before open(); while it is false, onCreate and onUpgrade
     * skip their close() call.
     */
    private boolean mAllowClose = true;
    private SQLiteDatabase mDbInEvent;//we can do create table, upgrading table and other operations when in onCreate and onUpgrade
    /**
     * Database returned by getWritableDatabase; null until open() succeeds and again after
     * close(), which makes the next open() fetch it anew.
     */
    private SQLiteDatabase mDb;

    public static final String ERROR_DB_CAN_NOT_OPEN = "Can NOT open database.";
    /**
     * Message of the last failure in exec or query; a later success does not clear it.
     */
    private String mLastError;
    SDbSQLiteHelper(Context context,
                    SDbQuery dbQuery,
                    String fileName,
                    int version,
                    SOnDbEventHandler onDbEventHandler) {
        super(context, fileName, null, version);

        mDbQuery = dbQuery;
        mOnDbEventHandler = onDbEventHandler;
        mAllowClose = true;
    }

    public String getError() {
        return mLastError;
    }

    /**
     * Returns true when a database is held; only the first call runs getWritableDatabase, which is
     * where SQLiteOpenHelper fires onCreate or onUpgrade.
     */
    boolean open() {
        if (mDb == null) {
            mDb = getWritableDatabase();
        }

        return mDb != null;
    }

    @Override
    public void close() {
        // super.close() closes the open database; clearing mDb afterwards makes the next open()
        // ask for it again.
        super.close();
        log("closed");

        if (mDb != null) {
            mDb = null;
        }
    }

    /**
     * Returns silently outside onCreate/onUpgrade, when mDbInEvent is null; columnDefine is pasted
     * as is, so ("t", "id INTEGER, name TEXT") gives CREATE TABLE t ( id INTEGER, name TEXT );.
     */
    void createTable(String tableName, String columnDefine) {
        if (mDbInEvent == null || tableName == null || tableName.isEmpty()) {
            return;
        }

        String sql = "CREATE TABLE " + tableName + " ( " + columnDefine + " );";
        mDbInEvent.execSQL(sql);
    }

    void createIndex(String name, String tableName, String columnNames) {
        if (mDbInEvent == null
            || name == null || name.isEmpty()
            || tableName == null || tableName.isEmpty()
            || columnNames == null || columnNames.isEmpty()) {
            return;
        }

        String sql = "CREATE INDEX " + name + " ON " + tableName + " ( " + columnNames+ " );";
        mDbInEvent.execSQL(sql);
    }

    /**
     * 插入基础初始化数据
     * @param tableName 表名称
     * @param columnNames 要插入的列名，可为空，插入多个列使用逗号分隔
     * @param columnValues 列插入值，不可为空，插入多个值使用逗号分隔，字符串需要加单引号
     */
    void initialData(String tableName, String columnNames, String columnValues) {
        if (mDbInEvent == null
            || tableName == null || tableName.isEmpty()
            || columnValues == null || columnValues.isEmpty()) {
            return;
        }

        // columnValues follows VALUES unchanged, so each row needs its own parentheses: ("t",
        // "id,name", "(1,'a'),(2,'b')") builds INSERT INTO t (id,name) VALUES (1,'a'),(2,'b');.
        String sql = "INSERT INTO " + tableName;
        if (columnNames != null && !columnNames.isEmpty()) {
            sql += (" (" + columnNames + ")");
        }
        sql += (" VALUES " + columnValues + ";");

        mDbInEvent.execSQL(sql);
    }

    void dropTable(String tableName) {
        // Like the other schema helpers, does nothing when called outside onCreate/onUpgrade or
        // with an empty name.
        if (mDbInEvent == null || tableName == null || tableName.isEmpty()) {
            return;
        }

        String sql = "DROP TABLE " + tableName + ";";
        mDbInEvent.execSQL(sql);
    }

    void renameTable(String oldName, String newName) {
        if (mDbInEvent == null
                || oldName == null || newName == null
                || oldName.isEmpty() || newName.isEmpty()) {
            return;
        }

        String sql = "ALTER TABLE " + oldName + " RENAME TO " + newName + ";";
        mDbInEvent.execSQL(sql);
    }

    void renameTableColumn(String tableName, String oldName, String newName) {
        if (mDbInEvent == null
                || tableName == null || oldName == null || newName == null
                || tableName.isEmpty() || oldName.isEmpty() || newName.isEmpty()) {
            return;
        }

        String sql = "ALTER TABLE " + tableName + " RENAME COLUMN " + oldName + " TO " + newName + ";";
        mDbInEvent.execSQL(sql);
    }

    void addTableColumn(String tableName, String columnDefine) {
        if (mDbInEvent == null
                || tableName == null || columnDefine == null
                || tableName.isEmpty() || columnDefine.isEmpty()) {
            return;
        }

        String sql = "ALTER TABLE " + tableName + " ADD COLUMN " +
                columnDefine + ";";
        mDbInEvent.execSQL(sql);
    }

    /**
     * SQLite has no ALTER COLUMN, so the table is rebuilt: its stored definition with the column's
     * entry replaced by columnDefine, then the rows copied over and the indexes made again.
     */
    void alterTableColumn(String tableName, String columnDefine) {
        if (mDbInEvent == null
                || tableName == null || columnDefine == null
                || tableName.isEmpty() || columnDefine.isEmpty()) {
            return;
        }

        // The table's CREATE statement comes first, then its indexes' ones.
        List<String> schema = new ArrayList<>();
        Cursor cursor = mDbInEvent.rawQuery("SELECT sql FROM sqlite_master WHERE tbl_name = ?"
                + " AND type IN ('table', 'index') AND sql IS NOT NULL ORDER BY type DESC;",
                new String[] {tableName});
        while (cursor.moveToNext()) {
            schema.add(cursor.getString(0));
        }
        cursor.close();
        // No stored schema means no such table, so nothing is changed.
        if (schema.isEmpty()) {
            return;
        }

        // Splits the column list at its top-level commas; "varchar(18)" holds no split point.
        String createSql = schema.get(0);
        // The column name is the first word of columnDefine, so "name TEXT NOT NULL" gives name;
        // the match below ignores case.
        String column = columnDefine.trim().split("\\s+")[0];
        StringBuilder columnDefines = new StringBuilder();
        int depth = 0;
        int start = createSql.indexOf('(') + 1;
        // Walks from just after the first '(' until depth drops below zero at the list's closing
        // ')'. For CREATE TABLE t ( id INTEGER, name varchar(18) ) with columnDefine "name TEXT",
        // the depth-0 comma yields "id INTEGER" and the final ')' yields "name varchar(18)", which
        // is swapped, giving "id INTEGER, name TEXT". If no entry matches, the list is kept as it
        // was.
        for (int i = start; depth >= 0; i++) {
            char c = createSql.charAt(i);
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (depth < 0 || (depth == 0 && c == ',')) {
                String define = createSql.substring(start, i).trim();
                if (define.split("\\s+")[0].equalsIgnoreCase(column)) define = columnDefine;
                columnDefines.append(columnDefines.length() > 0 ? ", " : "").append(define);
                start = i + 1;
            }
        }

        // The copy gets a temporary name. INSERT ... SELECT * copies by position, which works
        // because the rebuilt list keeps the old column order and count.
        String newName = tableName + "_altered";
        createTable(newName, columnDefines.toString());
        mDbInEvent.execSQL("INSERT INTO " + newName + " SELECT * FROM " + tableName + ";");
        dropTable(tableName);
        renameTable(newName, tableName);
        // Dropping the table dropped its indexes too, so the saved CREATE INDEX statements are run
        // again on the renamed table.
        for (String indexSql : schema.subList(1, schema.size())) {
            mDbInEvent.execSQL(indexSql);
        }
    }

    /**
     * Returns an empty string on success, otherwise the error message, which is also kept for
     * getError.
     */
    String exec(String sql) {
        // Cleared before open() so that, if this open creates or upgrades the file, the callbacks
        // leave the database open for the statement.
        mAllowClose = false;
        if (open()) {
            mAllowClose = true;

            try {
                mDb.execSQL(sql);
            } catch (SQLException e) {
                mLastError = e.getMessage();
                return mLastError;
            }

            return "";
        } else {
            mLastError = ERROR_DB_CAN_NOT_OPEN;
            return ERROR_DB_CAN_NOT_OPEN;
        }
    }

    /**
     * Each row becomes a map from column name to its value read as a string. No rows gives an
     * empty list, while a failed open or an SQL error gives null with the message in getError.
     */
    List<HashMap<String, String>> query(String sql) {
        mAllowClose = false;
        if (open()) {
            Cursor cursor = null;
            try {
                List<HashMap<String, String>> itemList = new ArrayList<>();

                cursor = mDb.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do {
                        HashMap<String, String> item = new HashMap<>();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            item.put(cursor.getColumnName(i), cursor.getString(i));
                        }

                        itemList.add(item);
                    } while (cursor.moveToNext());
                }

                //allow closing again before leaving query
                mAllowClose = true;
                cursor.close();
                return itemList;
            } catch ( SQLException e) {
                if (cursor != null) {
                    cursor.close();
                }
                //allow closing again before leaving query
                mAllowClose = true;
                mLastError = e.getMessage();
                return null;
            }
        } else {
            //allow closing again before leaving query
            mAllowClose = true;
            mLastError = ERROR_DB_CAN_NOT_OPEN;
            return null;
        }
    }

    /**
     * onCreate is called when the db related to fileName is not existed.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Stored so the schema helpers above have a database to act on while the handler runs.
        mDbInEvent = db;

        if (mOnDbEventHandler != null) {
            mOnDbEventHandler.onCreate(mDbQuery);
        }

        // Closes only when this open did not come from exec or query, since those keep mAllowClose
        // false so their statement still has a database.
        if (mAllowClose) {
            log("close by onCreate");
            close();
        }
    }

    /**
     * onUpgrade is called when the db related to fileName is existed but the version is changed,
     * usually, the new version is bigger than old version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mDbInEvent = db;

        if (mOnDbEventHandler != null) {
            mOnDbEventHandler.onUpgrade(mDbQuery, oldVersion, newVersion);
        }

        if (mAllowClose) {
            log("close by onUpgrade");
            close();
        }
    }

    private static void log(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }
}
