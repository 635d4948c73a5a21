package com.velsadex.slib.db;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one named, versioned database behind a fluent query builder. Every operation needs the
 * type "sqlite" and an existing helper. Without them an operation does nothing, raw() returns
 * ERROR_DB_NOT_READY and query() returns null.
 */
public class SDbQuery {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDbQuery";
    public static final String ERROR_DB_NOT_READY = "Database is not ready yet.";

    /**
     * The first entry is the type in effect before engine() runs.
     */
    private final String[] SUPPORTED_DB = {"sqlite"};
    private String mDbType = SUPPORTED_DB[0];
    private SDbSQLiteHelper mSDbSQLiteHelper;
    private Context mContext;
    private String mDbName;
    private int mVersion;
    private SOnDbEventHandler mOnDbEventHandler;

    public SDbQuery(Context context, String dbname, int version, SOnDbEventHandler eventHandler) {
        this(context, dbname, version, eventHandler, "sqlite");
    }

    public SDbQuery(Context context, String dbname, int version, SOnDbEventHandler eventHandler, String dbType) {
        this.mContext = context;
        this.mDbName = dbname;
        this.mVersion = version;
        this.mOnDbEventHandler = eventHandler;
        engine(dbType);
    }

    /**
     * Instantiate database helper class based on the database type
     *
     * @param dbType Type of database requested by developer
     */
    public void engine(String dbType) {
        // dbType must be non-null. It is matched case-insensitively, so "SQLite" is accepted. An
        // unmatched type only logs a warning and leaves the helper as it was; when called from the
        // constructor, that means there is no helper and later calls are skipped.
        boolean found = false;
        for (String db : SUPPORTED_DB) {
            if (dbType.toLowerCase().equals(db)) {
                this.mDbType = db;
                this.mSDbSQLiteHelper = new SDbSQLiteHelper(this.mContext, this, this.mDbName, this.mVersion, this.mOnDbEventHandler);
                found = true;
                break;
            }
        }
        if (!found)
            Log.w(TAG, "DO NOT SUPPORT DB " + dbType);
    }

    /**
     * Create a table with the given parameters
     *
     * @param table      Name of table
     * @param columnDefs Column definitions
     */
    public void createTable(String table, String columnDefs) {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null)
                this.mSDbSQLiteHelper.createTable(table, columnDefs);
        }
    }

    /**
     * Create a index with the given parameters
     *
     * @param index   Name of index
     * @param table   Name of table
     * @param columns Indexed columns
     */
    public void createIndex(String index, String table, String columns) {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null)
                this.mSDbSQLiteHelper.createIndex(index, table, columns);
        }
    }

    /**
     * Insert initial data into table
     *
     * @param table  Name of table
     * @param fields Comma separated list of fields
     * @param values Comma separated list of values
     */
    public void initialData(String table, String fields, String values) {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null)
                this.mSDbSQLiteHelper.initialData(table, fields, values);
        }
    }

    /**
     * Drop a table from the database
     *
     * @param table Name of table
     */
    public void dropTable(String table) {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null)
                this.mSDbSQLiteHelper.dropTable(table);
        }
    }

    /**
     * Rename a table
     *
     * @param oldTable Old name of table
     * @param newTable New name of table
     */
    public void renameTable(String oldTable, String newTable) {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null)
                this.mSDbSQLiteHelper.renameTable(oldTable, newTable);
        }
    }

    /**
     * Rename a column of table
     *
     * @param table     Name of table
     * @param oldColumn Old name of column
     * @param newColumn New name of column
     */
    public void renameTableColumn(String table, String oldColumn, String newColumn) {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null)
                this.mSDbSQLiteHelper.renameTableColumn(table, oldColumn, newColumn);
        }
    }

    /**
     * Add a new column to the table
     *
     * @param table     Name of table
     * @param columnDef Column definition
     */
    public void addTableColumn(String table, String columnDef) {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null)
                this.mSDbSQLiteHelper.addTableColumn(table, columnDef);
        }
    }

    /**
     * Modify an existing column of the table
     *
     * @param table     Name of table
     * @param columnDef Column definition
     */
    public void alterTableColumn(String table, String columnDef) {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null)
                this.mSDbSQLiteHelper.alterTableColumn(table, columnDef);
        }
    }

    /**
     * Get a query builder for the table
     *
     * @param name Name of table
     * @return Query
     */
    public Query table(String name) {
        // Each call gives a fresh builder. Running a statement closes the database and drops the
        // where list, so build a new Query for every statement.
        return new Query(this, name);
    }

    /**
     * Execute a raw SQL
     *
     * @param sql SQL statement
     */
    public String raw(String sql) {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null) {
                return this.mSDbSQLiteHelper.exec(sql);
            }
        }

        return ERROR_DB_NOT_READY;
    }

    /**
     * Query on a raw SQL
     *
     * @param sql SQL statement
     */
    private List<HashMap<String, String>> query(String sql) {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null) {
                return this.mSDbSQLiteHelper.query(sql);
            }
        }

        return null;
    }

    /**
     * Close the database
     */
    private void close() {
        if (this.mDbType.equals("sqlite")) {
            if (this.mSDbSQLiteHelper != null)
                this.mSDbSQLiteHelper.close();
        }
    }

    private static void log(String cont) {
    }

    /**
     * Database Query Builder class
     */
    public static class Query {

        /**
         * The where state is a list of groups. Groups are joined with OR and clauses within a
         * group with AND. Marker groups holding a single "(" or ")" clause open and close
         * parentheses.
         */
        private SDbQuery mDb;
        private String mTable;
        private String mLeftJoin = "";
        private List<List<WhereClause>> mWhereList = new ArrayList<>();
        private int mOffset = 0, mLimit = 0;
        private String mSort = "";
        private boolean mDistinct = false;

        /**
         * Constructor
         *
         * @param db    SDbQuery instance
         * @param table Name of table
         */
        Query(SDbQuery db, String table) {
            this.mDb = db;
            this.mTable = table;
            this.mSort = "";
        }

        /**
         * Participate in another Table
         *
         * @param table      Name of table participating
         * @param colMatch   Name of column of participating table
         * @param comparison Comparison for the column values
         * @param colJoin    Name of column of joined table
         * @return Query
         */
        public Query leftJoin(String table, String colMatch, String comparison, String colJoin) {
            // Only one join is kept, so a second call replaces the first. Example: leftJoin("b",
            // "a.id", "=", "b.aid") gives " LEFT JOIN b ON a.id = b.aid".
            mLeftJoin = " LEFT JOIN " + table + " ON " + colMatch + " "
                    + comparison + " " + colJoin;
            return this;
        }

        /**
         * Where clause in the select query without parameter; E.g. SELECT * FROM table WHERE id > id*10;
         *
         * @param condition Condition of where clause
         * @return Query
         */
        public Query where(String condition) {
            // The empty op makes the condition appear verbatim, with no value appended.
            List<WhereClause> list = new ArrayList<>();
            list.add(new WhereClause(condition, "", ""));
            return where(list);
        }

        /**
         * Where clause in the select query
         *
         * @param column Name of column
         * @param op     Suitable comparison operator
         * @param val    Value to test for comparison
         * @return Query
         */
        public Query where(String column, String op, String val) {
            List<WhereClause> list = new ArrayList<>();
            list.add(new WhereClause(column, op, val));
            return where(list);
        }

        /**
         * Where clause in the select query with list of WhereClause objects for grouping
         *
         * @param list List of WhereClause objects
         * @return Query
         */
        public Query where(List<WhereClause> list) {
            // Consecutive where() calls add to the last group and are therefore ANDed. The first
            // call creates that group.
            if (mWhereList.size() <= 0) {
                mWhereList.add(new ArrayList<WhereClause>());
            }
            mWhereList.get(mWhereList.size() - 1).addAll(list);
            return this;
        }

        /**
         * OrWhere clause in the select query
         *
         * @param column Name of column
         * @param op     Suitable comparison operator
         * @param val    Value to test for comparison
         * @return Query
         */
        public Query orWhere(String column, String op, String val) {
            List<WhereClause> list = new ArrayList<>();
            list.add(new WhereClause(column, op, val));
            return orWhere(list);
        }

        /**
         * OrWhere clause in the select query with list of WhereClause objects for grouping
         *
         * @param list List of WhereClause objects
         * @return Query
         */
        public Query orWhere(List<WhereClause> list) {
            // The caller's list itself becomes the last group, so a following where() adds its
            // clauses into that list.
            mWhereList.add(list);
            return this;
        }

        /**
         * Open parenthesis with "AND" special logical operator
         *
         * @return Query
         */
        public Query parenthesisOpen() {
            return parenthesisOpen("AND");
        }

        /**
         * Open parenthesis with special logical operator
         *
         * @param op Logical operator joining the parenthesis
         * @return Query
         */
        public Query parenthesisOpen(String op) {
            List<WhereClause> whereList = new ArrayList<>();
            whereList.add(new WhereClause("(", op, null));
            mWhereList.add(whereList);
            // The empty group after the marker gives later where() calls a group of their own.
            // Without it they would join the marker group, whose clauses after the first are never
            // emitted.
            mWhereList.add(new ArrayList<WhereClause>());
            return this;
        }

        /**
         * Close parenthesis
         *
         * @return Query
         */
        public Query parenthesisClose() {
            List<WhereClause> whereList = new ArrayList<>();
            whereList.add(new WhereClause(")", null, null));
            mWhereList.add(whereList);
            // Same reason as in parenthesisOpen: later where() calls must not land in the ")"
            // marker group.
            mWhereList.add(new ArrayList<WhereClause>());
            return this;
        }

        /**
         * Set the offset of rows
         *
         * @param position Number of rows to skip
         * @return Query
         */
        public Query offset(int position) {
            mOffset = position;
            return this;
        }

        /**
         * Set the limit of rows for the query
         *
         * @param num Number of rows to be returned
         * @return Query
         */
        public Query limit(int num) {
            mLimit = num;
            return this;
        }

        /**
         * Order By clause in the select query
         *
         * @param column Name of column
         * @param order  Type of order; "desc" for descending, otherwise ascending
         * @return Query
         */
        public Query orderBy(String column, String order) {
            // Replaces any earlier sort, and an empty column removes sorting. Only lowercase
            // "desc" sorts descending; "DESC" gives ascending.
            mSort = "";
            if (!column.isEmpty()) {
                mSort = " ORDER BY `" + column + "` ";
                if (order.equals("desc")) {
                    mSort += "DESC";
                } else {
                    mSort += "ASC";
                }
            }

            return this;
        }

        /**
         * Order By clause in the select query
         *
         * @param list List of OrderClause objects
         * @return Query
         */
        public Query orderBy(List<OrderClause> list) {
            // A null list keeps the current sort. Entries with an empty column are skipped.
            // Example: [("a","desc"), ("b")] gives " ORDER BY `a` DESC,`b` ASC".
            if (list == null)
                return this;

            mSort = " ORDER BY ";
            StringBuilder sbSort = new StringBuilder();
            for (OrderClause info : list) {
                if (!info.column.isEmpty()) {
                    if (sbSort.length() > 0)
                        sbSort.append(",");
                    sbSort.append("`");
                    sbSort.append(info.column);
                    sbSort.append("` ");
                    if (info.direction.equals("desc"))
                        sbSort.append("DESC");
                    else
                        sbSort.append("ASC");
                }
            }
            mSort = sbSort.length() > 0 ? mSort + sbSort.toString() : "";
            return this;
        }

        /**
         * Distinct clause in the select query
         * to ignore duplicate values
         *
         * @return Query
         */
        public Query distinct() {
            mDistinct = true;
            return this;
        }

        /**
         * Return an SQL command for the where condition, order condition and limit condition
         *
         * @return String
         */
        private String getConditionClause() {

            // Emits WHERE, ORDER BY, LIMIT and OFFSET in the order SQL requires, each with a
            // leading space. Example: where a=1, where b=2, orWhere c=3 gives " WHERE (a = '1' AND
            // b = '2') OR c = '3'".
            StringBuilder sbAll = new StringBuilder();

            if (!mWhereList.isEmpty()) {

                boolean first = true;

                for (int index = 0; index < mWhereList.size(); index++) {

                    List<WhereClause> whereList = mWhereList.get(index);

                    if (whereList.size() <= 0)
                        continue;

                    // Marker groups carry no condition. "(" is joined to any preceding text by its
                    // op, or "AND" when none is set, and resets first, so the next group gets no
                    // leading OR. After ")" a where() group is joined by AND, any later group by
                    // OR. Example: where a=1, parenthesisOpen(), where b=2,
                    // orWhere c=3, parenthesisClose() gives " WHERE a = '1' AND (b = '2' OR c =
                    // '3')".
                    WhereClause whereOne = whereList.get(0);
                    if (whereOne.column.equals("(")) {
                        if (whereOne.op == null || whereOne.op.isEmpty())
                            whereOne.op = "AND";
                        if (sbAll.length() > 0)
                            sbAll.append(" " + whereOne.op + " ");
                        sbAll.append("(");
                        first = true;
                        continue;
                    } else if (whereOne.column.equals(")")) {
                        sbAll.append(")");
                        first = index + 1 < mWhereList.size() && !mWhereList.get(index + 1).isEmpty();
                        if (first)
                            sbAll.append(" AND ");
                        continue;
                    }

                    if (!first) {
                        sbAll.append(" OR ");
                    }

                    // Groups of two or more clauses are wrapped in parentheses, so their ANDs bind
                    // before the ORs between groups.
                    final boolean isGroup = whereList.size() > 1;
                    if (isGroup)
                        sbAll.append("(");
                    boolean first2 = true;
                    for (int i = 0; i < whereList.size(); i++) {
                        WhereClause info = whereList.get(i);
                        // A clause with a null column emits its op text as-is and suppresses the
                        // AND before the next clause.
                        if (info.column == null) {
                            sbAll.append(info.op);
                            first2 = true;
                            continue;
                        }

                        if (!first2) {
                            sbAll.append(" AND ");
                        }

                        String w = info.column;
                        // An empty op emits the column text alone. A null or empty val becomes
                        // bare NULL, so ("a", "is", "") gives "a is NULL". Other values are quoted
                        // with single quotes doubled, so O'Neil becomes 'O''Neil'.
                        if (!info.op.isEmpty()) {
                            w += " " + info.op + " ";
                            if (info.val == null || info.val.isEmpty())
                                w += "NULL";
                            else
                                w += ("'" + info.val.replace("'", "''") + "'");
                        }

                        sbAll.append(w);
                        first2 = false;
                    }
                    if (isGroup)
                        sbAll.append(")");

                    first = false;
                }

                sbAll.insert(0, " WHERE ");
            }

            if (!mSort.isEmpty()) {
                sbAll.append(mSort);
            }
            // Zero, the default, leaves out LIMIT here and OFFSET below.
            if (mLimit > 0) {
                sbAll.append(" LIMIT ");
                sbAll.append(mLimit);
            }
            if (mOffset > 0) {
                sbAll.append(" OFFSET ");
                sbAll.append(mOffset);
            }

            String clause = sbAll.toString();
            log("getConditionClause: " + clause);
            return clause;
        }

        /**
         * Runs after every statement. It closes the database and drops the where list and both
         * limits, so the builder cannot run a second statement.
         */
        private void finish() {
            // Close the database connection
            mDb.close();
            // reset Where, Limit clauses
            mWhereList = null;
            mLimit = mOffset = 0;
        }

        /**
         * Insert Query
         * <p>
         * Insert values associated with keys in a HashMap
         *
         * @param fields HashMap to insert
         */
        public void ins(HashMap<String, String> fields) {
            // The result reaches only log(), which does nothing, so the caller gets no outcome
            // from this call.
            log("err: " + insert(fields));
        }

        /**
         * Insert Bulk Values
         * <p>
         * Bulk insert values into fields
         *
         * @param list List of values to be inserted
         */
        public void ins(List<HashMap<String, String>> list) {
            log("err: " + insert(list));
        }

        /**
         * Insert Query
         * <p>
         * Insert values associated with keys in a HashMap
         *
         * @param fields HashMap to insert
         * @return new InsertedRowID, or the error text when the insert fails
         */
        public String insert(HashMap<String, String> fields) {
            // Returns ERROR_DB_NOT_READY when there is no table name or there are no fields. Every
            // value must be non-null; each is quoted with its single quotes doubled.
            if (mDb != null && mTable != null && !mTable.isEmpty() && fields != null && !fields.isEmpty()) {
                String sql = "INSERT INTO " + mTable;
                StringBuilder sbPlaceHolders = new StringBuilder();
                StringBuilder sbValues = new StringBuilder();
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    if (sbPlaceHolders.length() > 0)
                        sbPlaceHolders.append(",");
                    sbPlaceHolders.append(e.getKey());
                    if (sbValues.length() > 0)
                        sbValues.append(",");
                    sbValues.append("'" + e.getValue().replace("'", "''") + "'");
                }
                sql += " (" + sbPlaceHolders.toString() + ") VALUES (" + sbValues.toString() + ");";

                // A failed insert leaves last_insert_rowid() at an older row, so its error text is
                // returned instead.
                String err = mDb.raw(sql);
                if (!err.isEmpty()) {
                    finish();
                    return err;
                }

                // Must run before finish() closes the database, because last_insert_rowid()
                // reports the row inserted on the same connection. The map key is the exact
                // expression text. The id stays null if no row comes back.
                List<HashMap<String, String>> ret = mDb.query("SELECT last_insert_rowid();");

                // Get the latest inserted ID
                String id = null;
                if (ret != null && ret.size() > 0) {
                    HashMap<String, String> fs = ret.get(0);
                    id = fs.get("last_insert_rowid()");
                }

                // Close the database connection
                finish();

                return id;
            }

            return SDbQuery.ERROR_DB_NOT_READY;
        }

        /**
         * Insert Query
         * <p>
         * Bulk insert values into fields
         *
         * @param list List of values to be inserted
         */
        public String insert(List<HashMap<String, String>> list) {
            if (mDb != null && mTable != null && !mTable.isEmpty() && list != null && !list.isEmpty()) {
                StringBuilder sb = new StringBuilder("INSERT INTO ");
                sb.append(mTable);

                // The column list comes from the first row only, and later rows contribute values
                // only, so every row must hold the same keys. Two rows give "INSERT INTO t (a,b)
                // VALUES ('1','2'),('3','4');". The raw() result is returned, not a row id.
                HashMap<String, String> fields0 = list.get(0);
                StringBuilder sbPlaceHolders = new StringBuilder();
                StringBuilder sbValues0 = new StringBuilder();
                for (Map.Entry<String, String> e : fields0.entrySet()) {
                    if (sbPlaceHolders.length() > 0)
                        sbPlaceHolders.append(",");
                    sbPlaceHolders.append(e.getKey());
                    if (sbValues0.length() > 0)
                        sbValues0.append(",");
                    sbValues0.append("'" + e.getValue().replace("'", "''") + "'");
                }
                sb.append(" (");
                sb.append(sbPlaceHolders.toString());
                sb.append(") VALUES (");
                sb.append(sbValues0.toString());
                sb.append(")");

                int len = list.size();
                for (int i = 1; i < len; i++) {
                    HashMap<String, String> fs = list.get(i);
                    StringBuilder sbValues = new StringBuilder();
                    for (String key : fields0.keySet()) {
                        if (sbValues.length() > 0)
                            sbValues.append(",");
                        sbValues.append("'" + fs.get(key).replace("'", "''") + "'");
                    }
                    sb.append(",(");
                    sb.append(sbValues.toString());
                    sb.append(")");
                }
                sb.append(";");

                String ret = mDb.raw(sb.toString());

                // Close the database connection
                finish();

                return ret;
            }

            return SDbQuery.ERROR_DB_NOT_READY;
        }

        /**
         * Update Query
         * <p>
         * Update fields associated with keys in a HashMap
         *
         * @param fields HashMap to update
         * @return Result of the execution
         */
        public String update(HashMap<String, String> fields) {
            // With no where() calls the condition clause is empty and every row is updated.
            if (mDb != null && mTable != null && !mTable.isEmpty() && fields != null && !fields.isEmpty()) {
                String sql = "UPDATE " + mTable + " SET ";
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    if (sb.length() > 0)
                        sb.append(",");
                    sb.append(e.getKey());
                    sb.append("=");
                    sb.append("'" + e.getValue().replace("'", "''") + "'");
                }
                sql += sb.toString();
                sql += getConditionClause();
                sql += ";";

                String ret = mDb.raw(sql);

                // Close the database connection
                finish();

                return ret;
            }

            return SDbQuery.ERROR_DB_NOT_READY;
        }

        /**
         * Short hand delete Query
         * <p>
         * Delete records from the table
         */
        public void del() {
            log("err: " + delete());
        }

        /**
         * Delete Query
         * <p>
         * Delete records from the table
         */
        public String delete() {
            // Likewise, with no where() calls every row is deleted.
            if (mDb != null && mTable != null && !mTable.isEmpty()) {
                String sql = "DELETE FROM " + mTable;
                sql += getConditionClause();
                sql += ";";
                String ret = mDb.raw(sql);

                // Close the database connection
                finish();

                return ret;
            }

            return SDbQuery.ERROR_DB_NOT_READY;
        }

        /**
         * Short hand get Query
         * <p>
         * Get a single value from the table
         *
         * @return String
         */
        public String value(String column) {
            List<String> fields = new ArrayList<>();
            fields.add(column);
            // Returns null when no row matches or the database is unavailable.
            HashMap<String, String> ret = this.first(fields);
            if (ret != null) {
                return ret.get(column);
            }

            return null;
        }

        /**
         * Get Query
         * <p>
         * Get records from the table
         *
         * @return List of records based on the criteria from the table
         */
        public List<HashMap<String, String>> get(List<String> fields) {
            return query(fields);
        }

        /**
         * Get Query
         * <p>
         * Get records from the table
         *
         * @return List of records based on the criteria from the table
         */
        public List<HashMap<String, String>> get() {
            return get(null);
        }

        /**
         * First Query
         * <p>
         * Get the first record from the table
         *
         * @return HashMap of the first record based on the criteria from the table
         */
        public HashMap<String, String> first(List<String> fields) {

            // Overrides any limit set earlier on this builder.
            this.limit(1);

            List<HashMap<String, String>> result = this.query(fields);
            if (result == null || result.size() < 1) {
                return null;
            }

            return result.get(0);
        }

        /**
         * First Query
         * <p>
         * Get the first record from the table
         *
         * @return HashMap of the first record based on the criteria from the table
         */
        public HashMap<String, String> first() {
            return first(null);
        }

        /**
         * Count Query
         * <p>
         * Get the records counted from the table
         *
         * @param field Field to be counted
         */
        public int count(String field) {
            List<String> fields = new ArrayList<>();
            // The wrapped text doubles as the result key: count("id") after distinct() selects and
            // reads "COUNT(DISTINCT id)".
            field = ((mDistinct) ? "COUNT(DISTINCT " : "COUNT(") + field + ")";

            // reset distinct boolean value to false for further query executions
            mDistinct = false;

            // Cleared before query(), so DISTINCT goes only inside the aggregate and not onto the
            // SELECT.
            fields.add(field);
            List<HashMap<String, String>> ret = this.query(fields);

            // Returns 0 when the query fails, returns no row, or yields text that is not an int.
            if (ret == null || ret.size() < 1) {
                return 0;
            }

            HashMap<String, String> result = ret.get(0);
            if (result != null) {
                int count = 0;
                try {
                    String tmp = result.get(field);
                    if (tmp != null) {
                        count = Integer.parseInt(tmp);
                        log("count " + count);
                    }
                } catch (Exception e) {
                    //nothing to do
                }

                return count;
            }

            return 0;
        }

        /**
         * Sum Query
         * <p>
         * Get the summation from the table
         *
         * @param field Field to be summed
         */
        public int sum(String field) {
            List<String> fields = new ArrayList<>();
            // Built the same way as in count(). SUM over no rows is NULL, and a REAL sum such as
            // "2.5" fails parseInt; both cases return 0.
            field = ((mDistinct) ? "SUM(DISTINCT " : "SUM(") + field + ")";

            // reset distinct boolean value to false for further query executions
            mDistinct = false;

            fields.add(field);
            List<HashMap<String, String>> ret = this.query(fields);

            if (ret == null || ret.size() < 1) {
                return 0;
            }

            HashMap<String, String> result = ret.get(0);
            if (result != null) {
                int sum = 0;
                try {
                    String tmp = result.get(field);
                    if (tmp != null) {
                        sum = Integer.parseInt(tmp);
                        log("sum " + sum);
                    }
                } catch (Exception e) {
                    //nothing to do
                }

                return sum;
            }

            return 0;
        }

        /**
         * Max Query
         * <p>
         * Get the maximum from the table
         *
         * @param field Field to calculate the maximum
         */
        public int max(String field) {
            List<String> fields = new ArrayList<>();
            // Same pattern as count(). A text or REAL maximum fails parseInt and returns 0.
            field = ((mDistinct) ? "MAX(DISTINCT " : "MAX(") + field + ")";

            // reset distinct boolean value to false for further query executions
            mDistinct = false;

            fields.add(field);
            List<HashMap<String, String>> ret = this.query(fields);

            if (ret == null || ret.size() < 1) {
                return 0;
            }

            HashMap<String, String> result = ret.get(0);
            if (result != null) {
                int max = 0;
                try {
                    String tmp = result.get(field);
                    if (tmp != null) {
                        max = Integer.parseInt(tmp);
                        log("max " + max);
                    }
                } catch (Exception e) {
                    //nothing to do
                }

                return max;
            }

            return 0;
        }

        /**
         * Min Query
         * <p>
         * Get the minimum from the table
         *
         * @param field Field to calculate the minimum
         */
        public int min(String field) {
            List<String> fields = new ArrayList<>();
            // Same pattern as count(). A text or REAL minimum fails parseInt and returns 0.
            field = ((mDistinct) ? "MIN(DISTINCT " : "MIN(") + field + ")";

            // reset distinct boolean value to false for further query executions
            mDistinct = false;

            fields.add(field);
            List<HashMap<String, String>> ret = this.query(fields);

            if (ret == null || ret.size() < 1) {
                return 0;
            }

            HashMap<String, String> result = ret.get(0);
            if (result != null) {
                int min = 0;
                try {
                    String tmp = result.get(field);
                    if (tmp != null) {
                        min = Integer.parseInt(tmp);
                        log("min " + min);
                    }
                } catch (Exception e) {
                    //nothing to do
                }

                return min;
            }

            return 0;
        }

        /**
         * Query the table dynamically based on given criteria
         *
         * @return List of records based on the criteria from the table
         */
        private List<HashMap<String, String>> query(List<String> fields) {
            if (mDb != null && mTable != null && !mTable.isEmpty()) {
                // A null field list selects every column.
                String sp = "*";
                if (fields != null) {
                    StringBuilder sbFields = new StringBuilder();
                    for (String f : fields) {
                        if (sbFields.length() > 0)
                            sbFields.append(",");
                        sbFields.append(f);
                    }
                    sp = sbFields.toString();
                }

                // mDistinct is read here and then cleared, so it applies to this one statement
                // only.
                String sql = ((mDistinct) ? "SELECT DISTINCT " : "SELECT ") + sp + " FROM " + mTable;

                // reset distinct boolean value to false for further query executions
                mDistinct = false;

                if (!mLeftJoin.isEmpty()) {
                    sql += mLeftJoin;
                }

                sql += getConditionClause();
                sql += ";";
                log(sql);

                // finish() closes the database once the rows are read, so the returned list is the
                // only result left.
                List<HashMap<String, String>> list = mDb.query(sql);
                finish();
                return list;
            }

            return null;
        }
    }

    /**
     * WhereClause information class for grouping
     */
    public static class WhereClause {
        String column;
        String op;
        String val;

        public WhereClause(String column, String op, String val) {
            this.column = column;
            this.op = op;
            this.val = val;
        }

        /**
         * Shorthand for an equality test.
         */
        public WhereClause(String column, String val) {
            this.column = column;
            this.op = "=";
            this.val = val;
        }
    }

    /**
     * OrderClause information class for grouping
     */
    public static class OrderClause {
        String column;
        String direction;

        public OrderClause(String column, String direction) {
            this.column = column;
            this.direction = direction;
        }

        /**
         * Any direction other than "desc" sorts ascending.
         */
        public OrderClause(String column) {
            this.column = column;
            this.direction = "ASC";
        }
    }
}
