/*
 * Tests UserDataDB's upgrades: old() writes UserData.db by hand as an older app version left it,
 * stamps that version on it and reopens it through UserDataDB; rows() and count() then read the
 * upgraded tables. Each test first waits for QData's data to load.
 */
package com.dravevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dravevel.quran.data.QData;
import com.dravevel.quran.db.UserDataDB;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class UserDataDBTest extends AppTest {
    /**
     * The hifz layout given to databases at versions 20, 22 and 25; it lacks the revs column that
     * every upgraded hifz is read with.
     */
    static final String HIFZ_21 = "CREATE TABLE hifz (_id INTEGER PRIMARY KEY, dateCreated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, dateReviewed INTEGER, page INTEGER, sura INTEGER)";
    static final String QURAN_DATA = "CREATE TABLE quran_data (_id INTEGER PRIMARY KEY, sura INTEGER, aya INTEGER, page INTEGER, aya_text TEXT, stext TEXT)";
    Context app;

    @Before
    public void quranDataLoaded() {
        app = RuntimeEnvironment.getApplication();
        // The empty callback only starts the load; the wait holds the test until QData.mData is
        // set.
        QData.getData(app, data -> { });
        waitUntil(() -> QData.mData != null);
    }

    /** A database as an older version of the app left it. */
    SQLiteDatabase old(int version, String... statements) {
        File path = app.getDatabasePath("UserData.db");
        // A fresh test app may lack the databases folder, which SQLite cannot create.
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String sql : statements)
            db.execSQL(sql);
        // Stored as the file's user_version, from which the upgrade starts once UserDataDB reopens
        // the closed file.
        db.setVersion(version);
        db.close();
        return new UserDataDB(app).getReadableDatabase();
    }

    /** Each row's values joined by ",", the rows by ";". */
    static String rows(SQLiteDatabase db, String sql) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext())
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    rows.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : ";");
        }
        return rows.toString();
    }

    static long count(SQLiteDatabase db, String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void aNewInstallHasTheTextAndTheHifzTableOfAnUpgradedOne() {
        SQLiteDatabase fresh = new UserDataDB(app).getReadableDatabase();
        assertEquals(6236, count(fresh, "quran_data"));
        String newColumns = rows(fresh, "select name from pragma_table_info('hifz')");
        fresh.close();
        // Deleted so old() builds its version-25 file from nothing; its upgraded hifz must list
        // the same columns in the same order.
        app.deleteDatabase("UserData.db");
        assertEquals(rows(old(25, HIFZ_21, QURAN_DATA), "select name from pragma_table_info('hifz')"), newColumns);
    }

    @Test
    public void fromVersion13TheOldHifzPagesMoveOverAndTheTextIsReloaded() {
        SQLiteDatabase db = old(13, "CREATE TABLE hifz (_id INTEGER PRIMARY KEY, dateReviewed INTEGER)", QURAN_DATA,
                "INSERT INTO quran_data VALUES (0, 0, 0, 0, 'old', 'old')",
                "INSERT INTO hifz VALUES (49, 1000)", "INSERT INTO hifz VALUES (105, 2000)");
        assertEquals(6236, count(db, "quran_data"));
        assertTrue("the text of quran.txt replaces the old one", rows(db, "select stext from quran_data where _id = 0").startsWith("بسم "));
        // Version 13's hifz _id comes back as the page, with its sura (49 to 2, 105 to 4) and revs
        // 0.
        assertEquals("49,2,1000,0;105,4,2000,0;",
                rows(db, "select page, sura, dateReviewed, revs from hifz order by page"));
    }

    @Test
    public void fromVersion20HifzIsRebuiltFromOldHifz() {
        SQLiteDatabase db = old(20, HIFZ_21, QURAN_DATA, "CREATE TABLE old_hifz (_id INTEGER PRIMARY KEY, dateReviewed INTEGER)",
                "INSERT INTO old_hifz VALUES (2, 7)", "INSERT INTO hifz (page, sura) VALUES (300, 9)");
        // The row already in hifz is dropped, and old_hifz's (2, 7) becomes page 2 of sura 1,
        // reviewed at 7, revs 0.
        assertEquals("2,1,7,0;", rows(db, "select page, sura, dateReviewed, revs from hifz"));
        assertEquals("the text is not reloaded", 0, count(db, "quran_data"));
    }

    @Test
    public void fromVersion15AMissingOldHifzIsSkippedAndFrom21HifzKeepsItsRows() {
        SQLiteDatabase db = old(20, HIFZ_21, QURAN_DATA);
        // Without old_hifz the version-20 upgrade still completes, leaving hifz empty.
        assertEquals(0, count(db, "hifz"));
        db.close();
        app.deleteDatabase("UserData.db");
        db = old(22, HIFZ_21, QURAN_DATA, "CREATE TABLE old_hifz (_id INTEGER PRIMARY KEY, dateReviewed INTEGER)",
                "INSERT INTO old_hifz VALUES (2, 7)", "INSERT INTO hifz (page, sura, dateReviewed) VALUES (300, 9, 5)");
        // From version 22 old_hifz is ignored and hifz keeps its row, gaining revs 0.
        assertEquals("300,9,5,0;", rows(db, "select page, sura, dateReviewed, revs from hifz"));
    }

    @Test
    public void fromVersion25HifzKeepsItsRowsAndGainsRevisions() {
        SQLiteDatabase db = old(25, HIFZ_21, QURAN_DATA, "INSERT INTO hifz (page, sura, dateReviewed) VALUES (3, 1, 5)");
        // Version 25's row keeps its values and reads revs 0.
        assertEquals("3,1,5,0;", rows(db, "select page, sura, dateReviewed, revs from hifz"));
    }
}
