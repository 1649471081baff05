/*
 * Builds a Store on DatabaseHelper in a temporary folder. It checks the open sequence, the static
 * helpers that use the current writable database, and the column and table rewrites. opened keeps
 * each new Store in the field so tearDown always closes it. rows renders query results as text so
 * whole tables compare as one string.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** DatabaseHelper through an app's subclass. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DatabaseHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The app's database. */
    static class Store extends DatabaseHelper {
        /**
         * Records which callbacks ran and with which versions, for the first test.
         */
        final List<String> calls = new ArrayList<>();

        Store(String path, int version) {
            super(BaseApplication.getInstance(), path, version);
        }

        @Override public void onCreate(SQLiteDatabase db) {
            calls.add("create");
            db.execSQL("create table if not exists device(id integer,nick text)");
        }

        /**
         * On a new database this runs right after onCreate, so every test that opens version 1
         * starts with the row (1, 'IGS-01').
         */
        @Override public void onInitData(SQLiteDatabase db) {
            calls.add("init");
            db.execSQL("insert into device values (1, 'IGS-01')");
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            calls.add("upgrade " + oldVersion + "->" + newVersion);
        }
    }

    private Store store;

    @After
    public void tearDown() {
        store.closeDatabases();
    }

    private String rows(String sql) throws Exception {
        return rows(store.getWritableDatabase().rawQuery(sql, null));
    }

    /**
     * Each cell is read with getString, so integers come back as text. A "," separates cells in a
     * row and ";" follows the last one: one row (1, 'IGS-01') gives "1,IGS-01;", and no rows give
     * "". try-with-resources closes the cursor.
     */
    private static String rows(Cursor query) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = query) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    text.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : ";");
                }
            }
        }
        return text.toString();
    }

    private Store opened(int version) {
        // Each test gets its own file in the temporary folder, so the first open always creates
        // the schema.
        store = new Store(folder.getRoot().getAbsolutePath() + "/app.db", version);
        store.open();
        return store;
    }

    @Test
    public void opensCreatesThenUpgradesAndRunsStaticSql() throws Exception {
        assertEquals("[create, init]", opened(1).calls.toString());
        assertEquals(1, DatabaseHelper.currentWritableDatabase().getVersion());
        // Closing before reopening at version 2 lets the helper see the stored version 1 and call
        // onUpgrade(1, 2) first.
        store.closeDatabases();

        assertEquals("upgrade 1->2", opened(2).calls.get(0));
        assertEquals(2, DatabaseHelper.currentWritableDatabase().getVersion());
        // Deletes any id 1 row past rowid 1, so only the first insert's row can remain for the
        // check below.
        DatabaseHelper.execSql("delete from device where id = 1 and rowid > 1");
        ContentValues values = new ContentValues();
        values.put("id", 2);
        values.put("nick", "IGS-02");
        // replace adds the id 2 row, and query returns a cursor that rows closes.
        DatabaseHelper.replace("device", values);
        assertEquals("1,IGS-01;2,IGS-02;", rows(DatabaseHelper.query("select * from device")));
    }

    @Test
    public void columnHelpersReadTheUsualCreateStyleWithSizedTypes() throws Exception {
        SQLiteDatabase db = opened(1).getWritableDatabase();
        db.execSQL("create table person (id integer, nickname text, name varchar(20))");
        db.execSQL("insert into person values (1, 'Al', 'Alan')");
        // nickname already exists and the table still ends with exactly five columns, so adding an
        // existing column changes nothing. The default 30 fills the existing row's age.
        store.addColumn(db, "person", "nickname", "text", null);
        store.addColumn(db, "person", "age", "integer", "30");
        store.renameColumn(db, "person", "name", "fullname");
        store.changeColumnType(db, "person", "age", "integer", "text");
        // The primary key column goes first and gives the single row 1. The varchar(20) column
        // comes through the rebuilds with its data, renamed to fullname.
        store.addPrimaryKeyColumn(db, "person", "key", "integer");
        assertEquals("1,1,Al,Alan,30;", rows("select key, id, nickname, fullname, age from person"));
        assertEquals("key,id,nickname,fullname,age;",
                rows("select group_concat(name) from pragma_table_info('person')"));
        assertEquals("text", rows("select lower(type) from pragma_table_info('person') where name = 'age'").replace(";", ""));
    }

    @Test
    public void changesColumnsAndTables() throws Exception {
        SQLiteDatabase db = opened(1).getWritableDatabase();
        store.addColumn(db, "device", "level", "integer", "5");
        assertEquals("1,IGS-01,5;", rows("select id, nick, level from device"));
        store.renameColumn(db, "device", "nick", "name");
        store.changeColumnType(db, "device", "level", "integer", "text");
        // Renames id and changes its type in one call. The values read the same as text.
        store.renameAndChangeColumn(db, "device", "id", "number", "integer", "text");
        assertEquals("1,IGS-01,5;", rows("select number, name, level from device"));
        assertEquals("text", rows("select lower(type) from pragma_table_info('device') where name = 'level'").replace(";", ""));
        store.removeColumns(db, "device", new String[]{"level"});
        assertEquals("1,IGS-01;", rows("select * from device"));
        store.addPrimaryKeyColumn(db, "device", "key", "integer");
        assertEquals("1,1,IGS-01;", rows("select key, number, name from device"));
        store.renameTable(db, "device", "unit");
        // android_metadata is the table Android adds to each database, so it is listed beside
        // unit, and device is gone.
        assertEquals("android_metadata;unit;", rows("select name from sqlite_master where type = 'table'"));

        db.execSQL("create table note(text text)");
        db.execSQL("insert into note values ('a')");
        // clearTablesExcept empties every table but those named, and clearTables empties only
        // those named. After the first, unit has 0 rows and note 1. After the second, the new unit
        // row stays and note has 0.
        store.clearTablesExcept(db, new String[]{"note"});
        assertEquals("0,1", rows("select count(*) from unit").replace(";", "") + "," + rows("select count(*) from note").replace(";", ""));
        db.execSQL("insert into unit values (2, 2, 'IGS-02')");
        store.clearTables(db, new String[]{"note"});
        assertEquals("1,0", rows("select count(*) from unit").replace(";", "") + "," + rows("select count(*) from note").replace(";", ""));
        // All rows go, while unit stays queryable.
        store.clearAllTables(db);
        assertTrue(rows("select * from unit").isEmpty());
    }
}
