/*
 * Opens one SQLite database file at a path built from the app directory, a subdirectory and a
 * name. Its writable and read-only handles are kept in static fields shared by every instance and
 * by the static query and exec methods, which work only after some instance has called open().
 * open() creates the file if needed and closes handles left by any earlier open. When the stored
 * version differs from the requested one, it runs the subclass's onCreate, onInitData and
 * onUpgrade inside one transaction. The schema tools rebuild a table the same way each time: read
 * its CREATE statement from sqlite_master, edit the column definitions as text, create a Temp
 * copy, copy the rows, drop the original and rename the copy.
 */
package igs.android.protocol.other;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import igs.android.protocol.tool.LogTool;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * sqLite数据库操作助手<br>
 * 支持指定sqLite数据库的存放路径，提供建表、升级、改表、改列、清空数据等工具方法<br>
 */
public abstract class DatabaseHelper implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Both handles are static, so the last instance to call open() decides which file every static
     * method and getter uses; open() sets them and closeDatabases() clears them.
     */
    private static SQLiteDatabase writeDatabase = null; // 可写的数据库
    private static SQLiteDatabase readDatabase = null; // 只读的数据库
    private final Context context;
    /**
     * Directory part of the path, ending in a separator, or empty when the third constructor gets
     * a bare name, so dirPath + dbName is the file path used by open() and getDatabasePath().
     */
    private final String dirPath;
    private final String dbName;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    private final int version;

    /**
     * DatabaseHelper
     * <br>通过上下文context，数据库内部存放目录subdir，数据库名称，数据库版本version，生成逻辑交由SQLiteDatabase处理<br>
     *
     * @param context
     * @param subdir  内部存放目录
     * @param dbPath  数据库名称，只取最后一个分隔符之后的部分
     * @param version 数据库版本号
     */
    public DatabaseHelper(Context context, String subdir, String dbPath, int version) {
        this.context = context;
        // The subdir is wrapped as /subdir/databases/ before resolving; e.g. subdir "cache" gives
        // "/cache/databases/", which resolveDirectory trims to "cache/databases" when the app
        // directory is outside /data/data/.
        this.dirPath = resolveDirectory(context, File.separator + subdir + File.separator + "databases" + File.separator);
        // Only the text after the last separator is kept, so "a/b/app.db" gives "app.db"; with no
        // separator lastIndexOf returns -1 and the whole string is kept.
        this.dbName = dbPath.substring(dbPath.lastIndexOf(File.separator) + 1);
        this.cursorFactory = null;
        // A version below 1 is raised to 1 because open() reads 0 from a new file; a requested
        // version of 0 would equal it and skip onCreate.
        if (version < 1) {
            LogTool.printException("数据库版本号必须>=1，参数Version0=" + version + "，强制置为1。");
            version = 1;
        }
        this.version = version;
    }

    /**
     * DatabaseHelper
     * <br>通过上下文context，数据库存放目录subdir，数据库名称，数据库版本version，数据库游标factory，生成逻辑交由SQLiteDatabase处理<br>
     *
     * @param context
     * @param subdir  存放目录
     * @param dbPath  数据库名称，只取最后一个分隔符之后的部分
     * @param factory 数据库游标
     * @param version 数据库版本号
     */
    public DatabaseHelper(Context context, String subdir, String dbPath,
                          SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        // Unlike the first constructor, subdir goes to resolveDirectory as given, without the
        // /databases/ suffix.
        this.dirPath = resolveDirectory(context, subdir);
        this.dbName = dbPath.substring(dbPath.lastIndexOf(File.separator) + 1);
        this.cursorFactory = factory;
        if (version < 1) {
            LogTool.printException("数据库版本号必须>=1，参数Version0=" + version + "，强制置为1。");
            version = 1;
        }
        this.version = version;
    }

    /**
     * DatabaseHelper
     * <br>通过上下文context，数据库全绝对路径dbPath，数据库版本version，生成逻辑交由SQLiteDatabase处理<br>
     *
     * @param context
     * @param dbPath  数据库全路径
     * @param version 数据库版本号
     */
    public DatabaseHelper(Context context, String dbPath, int version) {
        this.context = context;
        // The directory keeps its trailing separator: "/storage/app/data.db" splits into
        // "/storage/app/" and "data.db".
        this.dirPath = dbPath.substring(0, dbPath.lastIndexOf(File.separator) + 1);
        this.dbName = dbPath.substring(dbPath.lastIndexOf(File.separator) + 1);
        this.cursorFactory = null;
        if (version < 1) {
            LogTool.printException("数据库版本号必须>=1，参数Version0=" + version + "，强制置为1。");
            version = 1;
        }
        this.version = version;
    }

    /**
     * 查询操作<br>
     *
     * @param sql
     * @return Cursor
     * @throws Exception
     */
    public static Cursor query(String sql) throws Exception {
        // Reads through whichever read-only handle the last open() set; before any open() that
        // handle is null.
        return DatabaseHelper.rawQuery(sql, null);
    }

    /**
     * 复杂RAW查询操作<br>
     *
     * @param sql           查询语句<br>
     * @param selectionArgs<br>
     * @return Cursor<br>
     * @throws Exception<br>
     */
    public static Cursor rawQuery(String sql, String[] selectionArgs) throws Exception {
        // selectionArgs bind in order to the ? placeholders in sql; the caller owns the returned
        // Cursor and must close it.
        return readDatabase.rawQuery(sql, selectionArgs);
    }

    /**
     * SQL操作<br>
     *
     * @param sql<br>
     * @throws Exception<br>
     */
    public static void runSql(String sql) throws Exception {
        // runSql, runSqlUnchecked and runSqlChecked all pass sql unchanged to execSql and behave
        // the same.
        DatabaseHelper.execSql(sql);
    }

    /**
     * SQL操作<br>
     *
     * @param sql<br>
     * @throws Exception<br>
     */
    public static void runSqlUnchecked(String sql) throws Exception {
        DatabaseHelper.execSql(sql);
    }

    /**
     * SQL操作<br>
     *
     * @param sql<br>
     * @throws Exception<br>
     */
    public static void runSqlChecked(String sql) throws Exception {
        DatabaseHelper.execSql(sql);
    }

    /**
     * 执行SQL操作，但无返回数据<br>
     *
     * @param sql<br>
     * @throws Exception<br>
     */
    public static void execSql(String sql) throws Exception {
        // Uses the shared writable handle; execSQL runs one statement and returns no rows, so
        // SELECT belongs in rawQuery.
        writeDatabase.execSQL(sql);
    }

    /**
     * 替换已有数据<br>
     *
     * @param tableName
     * @param nullColumnHack
     * @param values<br>
     * @throws Exception<br>
     */
    private static void replaceRow(String tableName, String nullColumnHack,
                                   ContentValues values) throws Exception {
        // replace inserts the row, or deletes a row that conflicts on a unique or primary key and
        // then inserts the new one; its row-id result, -1 on error, is not passed back to the
        // caller.
        writeDatabase.replace(tableName, nullColumnHack, values);
    }

    /**
     * 替换已有数据<br>
     *
     * @param tableName
     * @param values<br>
     * @throws Exception<br>
     */
    public static void replace(String tableName, ContentValues values)
            throws Exception {
        // With a null nullColumnHack, an empty ContentValues has no column to write and the insert
        // fails.
        DatabaseHelper.replaceRow(tableName, null, values);
    }

    /**
     * 当前的可写数据库
     *
     * @return SQLiteDatabase 可写的数据库<br>
     */
    public static SQLiteDatabase currentWritableDatabase() {
        // Returns the shared handle as it is, possibly null or closed; getWritableDatabase()
        // reopens instead.
        return writeDatabase;
    }

    /**
     * 当前的可读数据库
     *
     * @return SQLiteDatabase 可读的数据库<br>
     */
    public static SQLiteDatabase currentReadableDatabase() {
        return readDatabase;
    }

    private String resolveDirectory(Context context, String dir) {
        // The application object must be a BaseApplication, or the cast throws ClassCastException.
        String filePath = ((BaseApplication) context.getApplicationContext()).getAppDir();
        // Under /data/data/ the dir argument is ignored and databases/ is appended, e.g.
        // "/data/data/pkg/" gives "/data/data/pkg/databases/"; elsewhere dir is trimmed of edge
        // separators and placed between separators, e.g. "/storage/app" with "/cache/databases/"
        // gives "/storage/app/cache/databases/".
        if (!filePath.startsWith(File.separator + "data" + File.separator
                + "data" + File.separator)) {
            while (dir.startsWith(File.separator)) {
                dir = dir.substring(1);
            }
            while (dir.endsWith(File.separator)) {
                dir = dir.substring(0, dir.length() - 1);
            }
            filePath += File.separator + dir + File.separator;
        } else {
            filePath += "databases" + File.separator;
        }

        return filePath;

    }

    /**
     * 初始化数据库，会回调onCreate、onInitData和onUpgrade方法 <br>
     */
    public void open() {
        SQLiteDatabase db = null;
        boolean opened = false;
        try {
            if (dbName == null) {
                db = SQLiteDatabase.create(null);
            } else {
                // The read-only open below uses dirPath + dbName, so in this branch it finds the
                // file only when the context's database directory equals dirPath.
                if (dirPath.startsWith(File.separator + "data"
                        + File.separator + "data" + File.separator)) {
                    // 路径为：/data/data/包名/databases/数据库名
                    db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, cursorFactory);
                } else {
                    File directory = new File(dirPath);
                    if (!directory.exists()) {
                        // If the directories cannot be made, openOrCreateDatabase throws and the
                        // catch below logs it.
                        directory.mkdirs();
                    }
                    db = SQLiteDatabase.openOrCreateDatabase(
                            dirPath + dbName, cursorFactory);
                }
            }
            LogTool.println("数据库的真实存放的完整路径为：" + dirPath + dbName, true);

            // Handles from any earlier open(), by this or another instance, are closed just before
            // the new ones replace them; since this follows the open of db, a failed open keeps
            // the old handles.
            closeDatabases();
            writeDatabase = db;
            // 只读打开，必须在可写打开之后执行
            readDatabase = SQLiteDatabase.openDatabase(dirPath + dbName,
                    cursorFactory, SQLiteDatabase.OPEN_READONLY);
            // getVersion reads the file's stored user version, which is 0 for a file never
            // versioned.
            int oldVersion = db.getVersion();
            // 升级或新建数据库
            if (oldVersion != version) {
                // All callbacks and setVersion share one transaction: if any of them throws,
                // endTransaction rolls back without setTransactionSuccessful, the stored version
                // stays old and the next open() takes the same path again.
                db.beginTransaction();
                try {
                    // Only a new file (stored version 0) takes the create path. Every stored
                    // version from 1 up is upgraded.
                    if (oldVersion == 0) {
                        // 新建表
                        onCreate(db);
                        onPrepare(this, db);
                        onInitData(db);
                    } else {
                        // 升级版本
                        onUpgrade(db, oldVersion, version);
                        // onCreate and onInitData also run after every upgrade, so they must cope
                        // with tables and rows that already exist. Example: stored 2 with version
                        // 3 calls onUpgrade(db, 2, 3), onCreate, onInitData, then stores 3; a
                        // stored 5 with version 3 also lands here as onUpgrade(db, 5, 3).
                        onCreate(db);
                        onPrepare(this, db);
                        onInitData(db);
                    }
                    // Written only after the callbacks return, so the stored version changes only
                    // together with the schema.
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
			// onOpen runs only when nothing threw. Exceptions are logged, not rethrown, and the
			// handles of this open are then closed and cleared.
			opened = true;
		} catch (Exception e) {
			// Callers of open() and of the getters learn of a failure only from null or older
			// handles.
			LogTool.printException("创建或升级数据库发生未知异常！", e);
		} finally {
            if (opened) {
                onOpen(db);
            } else {
                // The shared handles keep no closed database; the next get opens again.
                if (db != null && writeDatabase == db) {
                    closeDatabases();
                }
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }
    }

    /**
     * 创建表语句调用接口
     *
     * @param db
     */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * 做一些准备工作<br>
     *
     * @param db <br>
     */
    private void onPrepare(DatabaseHelper dbHelper, SQLiteDatabase db) {
    }

    /**
     * 初始化数据<br>
     *
     * @param db 数据库<br>
     */

    public abstract void onInitData(SQLiteDatabase db);

    /**
     * 升级数据库调用接口<br>
     *
     * @param db<br>
     * @param oldVersion<br>
     * @param newVersion<br>
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * 数据库成功打开后回调<br>
     *
     * @param db<br>
     */
    public void onOpen(SQLiteDatabase db) {
    }

    /**
     * 关闭数据库，回收资源<br>
     */
    public synchronized void closeDatabases() {
        // Each field is set to null only when its handle was closed here; a handle already closed
        // elsewhere stays in the field, and the getters then reopen because isOpen() is false.
        if (writeDatabase != null) {
            if (writeDatabase.isOpen()) {
                writeDatabase.close();
                writeDatabase = null;
            }
        }

        if (readDatabase != null) {
            if (readDatabase.isOpen()) {
                readDatabase.close();
                readDatabase = null;
            }
        }
    }

    /**
     * 将表的rowid作为指定列并设为主键<br>
     *
     * @param db<br>
     * @param tableName  表名<br>
     * @param columnName 列名<br>
     * @param columnSpec 列类型<br>
     * @throws SQLException
     */
    public synchronized void addPrimaryKeyColumn(SQLiteDatabase db, String tableName, String columnName,
                                                 String columnSpec) throws SQLException {
        // Builds the copy from the table's current definitions, then inserts the new key column
        // right after the first "(": for t(a TEXT,b INT), columnName id and columnSpec INTEGER it
        // becomes "CREATE TABLE if not exists tTemp (id INTEGER primary key,a TEXT,b INT)".
        String sql = "CREATE TABLE if not exists " + tableName + "Temp ("
                + getColumnDefinitions(db, tableName, null) + ")";//创建临时表
        // quoteReplacement keeps any $ or \ in the name or spec literal instead of letting it be
        // read as a group reference.
        sql = sql.replaceFirst("\\(", Matcher.quoteReplacement("(" + columnName + " " + columnSpec + " primary key,"));
        db.execSQL(sql);//添加主键语句
        // SELECT rowid,* lines up with the new layout: rowid fills the new first column and the
        // old columns follow in order, so existing row ids become key values.
        db.execSQL("INSERT INTO " + tableName + "Temp SELECT rowid,* FROM " + tableName);//数据迁移
        // The copy must be complete before the drop, and the rename must follow the drop because
        // the original name stays taken until then.
        db.execSQL("DROP TABLE " + tableName);//删除原表
        db.execSQL("ALTER TABLE " + tableName + "Temp RENAME TO " + tableName);//重命名
        LogTool.println("将表" + tableName + "的列rowid更改为" + columnName + "，类型更改为" + columnSpec + "，并设置为主键！", true);
    }

    /**
     * 表名修改<br>
     *
     * @param db      <br>
     * @param oldName 老的表名<br>
     * @param newName 新的表名<br>
     * @throws SQLException
     */
    public synchronized void renameTable(SQLiteDatabase db, String oldName, String newName)
            throws SQLException {
        // The new table gets the same definitions text, so SELECT * copies the columns by position
        // into the same order.
        db.execSQL("CREATE TABLE if not exists " + newName + " ("
                + getColumnDefinitions(db, oldName, null) + ")");//创建新表
        db.execSQL("INSERT INTO " + newName + " SELECT * FROM " + oldName);//数据迁移
        db.execSQL("DROP TABLE " + oldName);//删除旧表
        LogTool.println("将表" + oldName + "更名为" + newName + "成功！", true);
    }

    /**
     * 添加列（若存在则忽略）<br>
     *
     * @param db         数据库<br>
     * @param tableName  表名<br>
     * @param columnName 列名<br>
     * @param columnSpec 列类型<br>
     * @param columnRef  默认值<br>
     * @throws SQLException
     */
    public synchronized void addColumn(SQLiteDatabase db, String tableName, String columnName,
                                       String columnSpec, String columnRef) throws SQLException {
        String sql;
        // The stored name must match exactly, case included, so a name that differs only in case
        // counts as a new column.
        if (indexOfColumn(db, tableName, columnName) != -1) {
            LogTool.println("表" + tableName + "已有列" + columnName + "，不需增加！", true);
        } else {
            sql = "CREATE TABLE if not exists " + tableName + "Temp ("
                    + getColumnDefinitions(db, tableName, null) + ")";
            String newsql;
            // A default clause is written only for a non-empty columnRef. The new column goes
            // before the closing ")", the last character.
            sql = sql.substring(0, sql.length() - 1);
            if (columnRef != null && !columnRef.equals("")) {
                newsql = sql + "," + columnName + " " + columnSpec + " default " + columnRef + ")";
            } else {
                newsql = sql + "," + columnName + " " + columnSpec + ")";
            }
            db.execSQL(newsql);//创建新表
            // SELECT *,columnRef gives each old row its existing columns plus columnRef as the
            // last value, matching the new last column; e.g. t(a TEXT) with b INTEGER default 0
            // runs "INSERT INTO tTemp SELECT *,0 FROM t". A null columnRef is concatenated as the
            // word null, so copied rows get NULL.
            db.execSQL("INSERT INTO " + tableName + "Temp SELECT *," + columnRef + " FROM " + tableName);//数据迁移
            db.execSQL("DROP TABLE " + tableName);//删除旧表
            db.execSQL("ALTER TABLE " + tableName + "Temp RENAME TO " + tableName);//重命名
            LogTool.println("表" + tableName + "增加列" + columnName + "，类型为" + columnSpec + "，默认值为" + columnRef + "成功！", true);
        }
    }

    /**
     * 修改列名和列类型<br>
     *
     * @param db      数据库<br>
     * @param tbname  表名<br>
     * @param oname   原名称<br>
     * @param nname   现名称<br>
     * @param otypsql 原类型<br>
     * @param ntypsql 现类型<br>
     * @throws SQLException
     */
    public synchronized void renameAndChangeColumn(SQLiteDatabase db, String tbname, String oname,
                                                   String nname, String otypsql, String ntypsql) throws SQLException {
        // Renaming comes first because changeColumnType looks the column up by nname. If
        // renameColumn finds nname already present it skips, and the type change still applies to
        // that existing nname column.
        renameColumn(db, tbname, oname, nname);//先修改列名
        changeColumnType(db, tbname, nname, otypsql, ntypsql);//再修改列类型
        LogTool.println("在表" + tbname + "中将列名" + oname + "更改为" + nname + "，类型由" + otypsql + "更改为" + ntypsql + "成功！", true);
    }

    /**
     * 修改列名（若新列名已存在则忽略）<br>
     *
     * @param db     数据库<br>
     * @param tbname 表名<br>
     * @param oname  旧的列名<br>
     * @param nname  新的列名<br>
     * @throws SQLException
     */
    public synchronized void renameColumn(SQLiteDatabase db, String tbname, String oname,
                                          String nname) throws SQLException {
        // Only the new name is checked; when oname does not exist, the table is rebuilt with its
        // definitions unchanged.
        if (indexOfColumn(db, tbname, nname) != -1) {
            LogTool.println("表" + tbname + "已有列" + nname + "，不需增加！", true);
        } else {
            //更新列名
            String sql;
            sql = "CREATE TABLE if not exists " + tbname + "Temp (" + replaceColumnName(db, tbname, oname, nname) + ")";
            db.execSQL(sql);
            // SELECT * fits because the rebuilt table keeps the same column count and order; only
            // one name differs.
            db.execSQL("INSERT INTO " + tbname + "Temp SELECT * FROM " + tbname);
            db.execSQL("DROP TABLE " + tbname);
            db.execSQL("ALTER TABLE " + tbname + "Temp RENAME TO " + tbname);//重命名
            LogTool.println("在表" + tbname + "中将列名" + oname + "更改为" + nname + "成功！", true);
        }
    }

    /**
     * 修改列类型<br>
     *
     * @param db      数据库<br>
     * @param tbname  表名<br>
     * @param name    列名<br>
     * @param otypsql 原类型<br>
     * @param ntypsql 现类型<br>
     * @throws SQLException
     */
    public synchronized void changeColumnType(SQLiteDatabase db, String tbname, String name,
                                              String otypsql, String ntypsql) throws SQLException {
        String sql; //更新列类型
        // When name or otypsql is not found, the definitions come back unchanged and the table is
        // rebuilt as it was.
        sql = "CREATE TABLE if not exists " + tbname + "Temp (" + replaceColumnSpec(db, tbname, name, otypsql, ntypsql) + ")";
        db.execSQL(sql);
        // Rows are copied by position, and the new declared type applies SQLite's type affinity to
        // each copied value.
        db.execSQL("INSERT INTO " + tbname + "Temp SELECT * FROM " + tbname);
        db.execSQL("DROP TABLE " + tbname);
        db.execSQL("ALTER TABLE " + tbname + "Temp RENAME TO " + tbname);//重命名
        LogTool.println("在表" + tbname + "中将列" + name + "的类型由" + otypsql + "更改为" + ntypsql + "成功！", true);
    }

    /**
     * 移除列<br>由于android sqlite的不支持，此处使用新建表代替<br>
     *
     * @param db<br>
     * @param tableName<br>
     * @param removedColumns 要移除的列名<br>
     * @throws SQLException
     */
    public synchronized void removeColumns(SQLiteDatabase db, String tableName, String[] removedColumns)
            throws SQLException {
        // The definitions and the SELECT list both leave out removedColumns, so the copy has as
        // many columns as the query returns; e.g. t(a,b,c) without {"b"} creates tTemp with a and
        // c and runs "insert into tTemp select a,c from t". Names not in the table are ignored.
        String columnDefinitions = getColumnDefinitions(db, tableName, removedColumns);
        db.execSQL("CREATE TABLE if not exists " + tableName + "Temp (" + columnDefinitions + ")");
        LogTool.println("创建表" + tableName + "Temp成功！列字符串为：" + columnDefinitions, true);

        StringBuilder columnNameBuffer = new StringBuilder(getColumnNamesExcluding(db, tableName, removedColumns));
        LogTool.println("得到表" + tableName + "Temp的列名字符串为：" + columnNameBuffer, true);

        db.execSQL("insert into " + tableName + "Temp select " + columnNameBuffer
                + " from " + tableName);
        LogTool.println("从表" + tableName + "中向表" + tableName + "Temp中拷贝数据成功", true);

        db.execSQL("DROP TABLE " + tableName);
        LogTool.println("删除表" + tableName + "成功", true);

        db.execSQL("ALTER TABLE " + tableName + "Temp RENAME TO " + tableName);
        LogTool.println("将表" + tableName + "Temp重命名为" + tableName + "成功", true);
    }

    /**
     * 清空所有表数据 <br>
     *
     * @param db<br>
     */
    public synchronized void clearAllTables(SQLiteDatabase db) {
        //获得数据库下所有表
        Cursor cursor = db.rawQuery("select * from sqlite_master where type='table'", null);
        while (cursor.moveToNext()) {
            // Rows are deleted but every table stays; sqlite_master also lists internal tables
            // such as sqlite_sequence, so their rows are removed as well.
            db.execSQL("delete from " + cursor.getString(cursor.getColumnIndex("tbl_name")));
        }
        cursor.close();
    }

    /**
     * 清空指定表内所有数据 <br>
     *
     * @param db
     * @param tableNames
     */
    public synchronized void clearTables(SQLiteDatabase db, String[] tableNames) {
        if (tableNames != null && tableNames.length > 0) {
            // Names are joined as a','b and wrapped below in (' and '), giving tbl_name in
            // ('a','b'); names that are not tables match nothing. A null or empty array clears
            // nothing.
            StringBuilder tablesNameTemp = new StringBuilder();
            for (String aTableName : tableNames) {
                tablesNameTemp.append(aTableName).append("','");
            }
            int index = tablesNameTemp.lastIndexOf("','");
            tablesNameTemp.delete(index, tablesNameTemp.length());//删去末尾的','

            //获取指定表数据
            Cursor cursor = db.rawQuery("select * from sqlite_master where type='table' and tbl_name in ('"
                    + tablesNameTemp.toString() + "')", null);
            while (cursor.moveToNext()) {
                //清空数据的语句
                db.execSQL("delete from " + cursor.getString(cursor.getColumnIndex("tbl_name")));
            }
            cursor.close();
        }
    }

    /**
     * 清空表内除了指定表外所有数据 <br>
     *
     * @param db
     * @param tableNames
     */
    public synchronized void clearTablesExcept(SQLiteDatabase db, String[] tableNames) {
        // With a null or empty array the list stays empty and the query becomes not in (''), which
        // excludes no table, so every table is cleared.
        StringBuilder tablesNameTemp = new StringBuilder();
        if (tableNames != null && tableNames.length > 0) {
            for (String aTableName : tableNames) {
                tablesNameTemp.append(aTableName).append("','");
            }
            int index = tablesNameTemp.lastIndexOf("','");
            tablesNameTemp.delete(index, tablesNameTemp.length());//删去末尾的','
        }

        //获取指定表数据
        Cursor cursor = db.rawQuery("select * from sqlite_master where type='table' and tbl_name not in ('"
                + tablesNameTemp.toString() + "')", null);
        while (cursor.moveToNext()) {
            //清空数据的语句
            db.execSQL("delete from " + cursor.getString(cursor.getColumnIndex("tbl_name")));
        }
        cursor.close();
    }

    /**
     * 获取排除指定列后的列定义字符串<br>
     *
     * @param db<br>
     * @param tableName<br>
     * @param name<br>
     * @return
     */
    private synchronized String getColumnDefinitions(SQLiteDatabase db, String tableName,
                                                     String[] name) {
        // An unknown table yields no row, so the result is the empty string.
        StringBuilder buffer = new StringBuilder();
        Cursor cursor = db.rawQuery("select * from sqlite_master where type=? and tbl_name=?",
                new String[]{"table", tableName});
        if (cursor.moveToNext()) {
            String create = cursor.getString(cursor.getColumnIndex("sql"));

            // The definitions are the text between the first "(" and the last ")" of the stored
            // CREATE statement, split on commas. The name is the first word of each definition.
            // "CREATE TABLE t(id INTEGER, name TEXT)" yields "id" and "name".
            String columnDefs = create.substring(create.indexOf("(") + 1, create.lastIndexOf(")"));
            String[] columns = columnDefs.split(",");
            ArrayList<String> contentList = new ArrayList<String>();
            ArrayList<String> columnNameList = new ArrayList<String>();
            for (String column : columns) {
                contentList.add(column);
                columnNameList.add(column.trim().split("\\s+")[0]);
            }

            //删除指定列
            if (name != null) {
                // Each listed name removes its first exact, case-sensitive match, and names not
                // present are skipped; e.g. t(id INTEGER, name TEXT) with {"name"} returns "id
                // INTEGER".
                for (String s : name) {
                    int index = columnNameList.indexOf(s);
                    if (index != -1) { //index可能为0
                        contentList.remove(index);
                        columnNameList.remove(index);
                    }
                }
            }

            // Definitions are rejoined with commas as they were split, keeping their original
            // spacing.
            for (int i = 0; i < contentList.size(); i++) {
                buffer.append(contentList.get(i)).append(",");
            }
            buffer.deleteCharAt(buffer.length() - 1); //删去最后一个逗号

        }
        cursor.close();
        return buffer.toString();
    }

    /**
     * 替换列名<br>
     *
     * @param db<br>
     * @param tableName<br>
     * @param oname<br>
     * @param nname<br>
     * @return
     */
    private synchronized String replaceColumnName(SQLiteDatabase db, String tableName, String oname,
                                                  String nname) {
        StringBuilder buffer = new StringBuilder();
        Cursor cursor = db.rawQuery("select * from sqlite_master where tbl_name=?",
                new String[]{tableName});

        if (cursor.moveToNext()) {
            String create = cursor.getString(cursor.getColumnIndex("sql"));

            String columnDefs = create.substring(create.indexOf("(") + 1, create.lastIndexOf(")"));
            String[] columns = columnDefs.split(",");
            ArrayList<String> contentList = new ArrayList<String>();
            ArrayList<String> columnNameList = new ArrayList<String>();
            for (String column : columns) {
                contentList.add(column);
                columnNameList.add(column.trim().split("\\s+")[0]);
            }

            //重命名
            for (int i = 0; i < columnNameList.size(); i++) {
                // The column named oname is used. Only the name, its first word, is replaced by
                // nname.
                if (columnNameList.get(i).equals(oname)) {
                    columnNameList.set(i, nname);
                    // Pattern.quote makes oname literal, and replaceFirst changes its first
                    // occurrence, which is the leading name: " name TEXT" with oname name and
                    // nname title becomes " title TEXT".
                    contentList.set(i, contentList.get(i).replaceFirst(Pattern.quote(oname), Matcher.quoteReplacement(nname)));
                    break;
                }
            }

            for (int i = 0; i < contentList.size(); i++) {
                buffer.append(contentList.get(i)).append(",");
            }
            buffer.deleteCharAt(buffer.length() - 1); //删去最后一个逗号

        }
        cursor.close();
        return buffer.toString();
    }

    /**
     * 更新列格式<br>
     *
     * @param db      <br>
     * @param tableName
     * @param cn      <br>
     * @param otypsql <br>
     * @param ntypsql <br>
     * @return
     */
    private synchronized String replaceColumnSpec(SQLiteDatabase db, String tableName, String cn,
                                                  String otypsql, String ntypsql) {
        StringBuilder buffer = new StringBuilder();
        Cursor cursor = db.rawQuery("select * from sqlite_master where tbl_name=?",
                new String[]{tableName});

        if (cursor.moveToNext()) {
            String create = cursor.getString(cursor.getColumnIndex("sql"));

            String columnDefs = create.substring(create.indexOf("(") + 1, create.lastIndexOf(")"));
            String[] columns = columnDefs.split(",");
            ArrayList<String> columnSpecList = new ArrayList<String>();
            ArrayList<String> columnNameList = new ArrayList<String>();
            for (String column : columns) {
                columnSpecList.add(column);
                columnNameList.add(column.trim().split("\\s+")[0]);
            }

            //更改列格式
            for (int i = 0; i < columnNameList.size(); i++) {
                // The column named cn is changed. Only the text otypsql within its definition is
                // replaced.
                if (columnNameList.get(i).equals(cn)) {
                    // String.replace swaps every literal occurrence of otypsql in that one
                    // definition: " age TEXT" with TEXT and INTEGER gives " age INTEGER".
                    columnSpecList.set(i, columnSpecList.get(i).replace(otypsql, ntypsql));
                    break;
                }
            }

            for (int i = 0; i < columnSpecList.size(); i++) {
                buffer.append(columnSpecList.get(i)).append(",");
            }
            buffer.deleteCharAt(buffer.length() - 1); //删去最后一个逗号

        }
        cursor.close();
        return buffer.toString();
    }

    /**
     * 获得排除指定列后的列名字符串<br>
     *
     * @param db<br>
     * @param tableName<br>
     * @param names     移除列<br>
     * @return
     */
    private synchronized String getColumnNamesExcluding(SQLiteDatabase db, String tableName, String[] names) {
        StringBuilder buffer = new StringBuilder();

        //数据表中所有的列名
        ArrayList<String> columnNames = getColumnNames(db, tableName);

            //移除指定的列
            if (names != null) {
                // Each name removes its first case-sensitive match; e.g. columns a,b,c without
                // {"b"} give "a,c", which removeColumns uses as its SELECT list.
                for (String name : names) {
                    int index = columnNames.indexOf(name); //此处大小写未区分
                    if (index != -1) {
                        columnNames.remove(index);
                    }
                }
            }

            for (int i = 0; i < columnNames.size(); i++) {
                buffer.append(columnNames.get(i)).append(",");
            }
            buffer.deleteCharAt(buffer.length() - 1); //删去最后一个逗号

        return buffer.toString();
    }

    /**
     * get column names from table
     *
     * @param db
     * @param tableName
     * @return
     */
    private synchronized ArrayList<String> getColumnNames(SQLiteDatabase db, String tableName) {

        ArrayList<String> columnNames = new ArrayList<String>();
        Cursor cursor = db.rawQuery("select * from sqlite_master where type='table' and tbl_name=?",
                new String[]{tableName});
        // Only the first matching row is read; an unknown table gives an empty list.
        if (cursor.moveToNext()) {
            String create = cursor.getString(cursor.getColumnIndex("sql"));
            String columnDefs = create.substring(create.indexOf("(") + 1, create.lastIndexOf(")"));
            String[] columns = columnDefs.split(",");
            for (String column : columns) {
                //列定义中列名后跟空格，逗号后可有空格
                String columnName = column.trim().split("\\s+")[0];
                columnNames.add(columnName);
            }
        }
        cursor.close();
        return columnNames;
    }

    /**
     * 列索引<br>
     *
     * @param db      <br>
     * @param tbname  <br>
     * @param colname <br>
     * @return 列的位置，不存在时为-1<br>
     */
    private synchronized int indexOfColumn(SQLiteDatabase db, String tbname, String colname) {
        int colindex = -1;
        ArrayList<String> clist = getColumnNames(db, tbname);
        // The result is the zero-based position of the first exact match, or -1 when the column or
        // the table is missing.
        for (int i = 0; i < clist.size(); i++) {
            if (clist.get(i).equals(colname)) {
                colindex = i;
                break;
            }
        }
        return colindex;
    }

    /**
     * 获取到可写数据库，并打开<br>
     *
     * @return SQLiteDatabase 可写数据库 <br>
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        // A missing, closed or read-only handle triggers a full open(), which also replaces the
        // read-only handle; if that open fails, the result can be null.
        if (writeDatabase == null || !writeDatabase.isOpen() || writeDatabase.isReadOnly()) {
            this.open();
        }
        return writeDatabase;
    }

    /**
     * 获取到可读数据库，并打开<br>
     *
     * @return SQLiteDatabase 可读数据库 <br>
     */

    public synchronized SQLiteDatabase getReadableDatabase() {
        // Reopening for reads runs the whole open(), including the version check and callbacks,
        // and closes the current writable handle first.
        if (readDatabase == null || !readDatabase.isOpen()) {
            this.open();
        }
        return readDatabase;
    }

    /**
     * 获取数据库的全绝对路径<br>
     *
     * @return 路径<br>
     */
    public String getDatabasePath() {
        // For the third constructor this gives back the given dbPath unchanged.
        return dirPath + dbName;
    }

    /**
     * 获取数据库的名字<br>
     *
     * @return 名称 <br>
     */
    public String getDatabaseName() {
        return dbName;
    }
}
