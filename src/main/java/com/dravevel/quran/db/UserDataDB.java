package com.dravevel.quran.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravevel.quran.data.QData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Opens the user data database. The version is 26, and onUpgrade uses it to choose the migration
 * steps.
 */
public class UserDataDB extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "UserData.db";
  private static final int DATABASE_VERSION = 26;

  private Context mContext;

  public UserDataDB(Context context) {

    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    mContext = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

    createTables(db, 0);
    // A new install gets the hifz table that an upgrade from an older version ends with.
    addRevsColumn(db);
  }

  /**
   * Every statement is IF NOT EXISTS, so onUpgrade can rerun this. onCreate passes 0, so a fresh
   * install always loads the Quran text.
   */
  void createTables(SQLiteDatabase db, int oldVersion) {

    db.execSQL(
    "CREATE TABLE IF NOT EXISTS page_mark (" +
      "_id INTEGER PRIMARY KEY," +
      "dateCreated TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
      "page INTEGER UNIQUE " +
    ")");

    db.execSQL(
    "CREATE TABLE IF NOT EXISTS hifz (" +
      "_id INTEGER PRIMARY KEY," +
      "dateCreated TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
      "dateReviewed INTEGER," +
      "page INTEGER," +
      "sura INTEGER " +
    ")");

    db.execSQL(
    "CREATE UNIQUE INDEX IF NOT EXISTS hifz_index " +
    " on hifz(page,sura )");

    db.execSQL(
    "CREATE TABLE IF NOT EXISTS quran_data ( " +
      "_id INTEGER PRIMARY KEY," +
      "sura INTEGER," +
      "aya INTEGER," +
      "page INTEGER," +
      "aya_text TEXT," +
      "stext TEXT " +
    ")" );

    // Loads only on a fresh install or an upgrade from 13 or earlier. onUpgrade drops quran_data
    // for those, so the inserts start from an empty table.
    if (oldVersion <= 13) {

      populateQuranData(db);
    }

  }

  private void populateQuranData(SQLiteDatabase db)
  {
    try {
        InputStream inputStream = mContext.getAssets().open("quran.txt");
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;

        // each line: sura,aya,text,page
        while ((line = reader.readLine()) != null) {

          // Fields are read by position: sura, aya, text, page. The text field must therefore hold
          // no comma.
          String[] tokens = line.split(",");
          int sura = Integer.valueOf(tokens[0]);
          int aya = Integer.valueOf(tokens[1]);
          // Key packs sura and aya into one number, e.g. sura 2, aya 255 gives 2255. This is
          // unique only while aya stays below 1000.
          int _id = sura * 1000 + aya;
          String text = tokens[2];
          String stext = QData.normalizeText(text);
          db.execSQL(
            "INSERT INTO quran_data(" +
              "_id," +
              "sura," +
              "aya," +
              "page," +
              "aya_text," +
              "stext" +
              ") VALUES (" +
                String.valueOf(_id) + "," +
                tokens[0] + "," +
                tokens[1] + "," +
                tokens[3] + "," +
                "\"" + tokens[2] + "\"" + "," +
                "\"" +  stext + "\""+
                                      ")" );

        }

        reader.close();
    } catch (IOException e) {}
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    // hifz is renamed to old_hifz before the drop below, so its rows survive for migrateOldHifz.
    // createTables then makes a new hifz.
    if (oldVersion <= 14) {

      db.execSQL("alter table hifz rename to old_hifz");
    }

    if (oldVersion <= 13) {

      db.execSQL("DROP TABLE IF EXISTS quran_data");
    }

    if (oldVersion < 21) {

      db.execSQL("DROP TABLE IF EXISTS hifz");
    }

    createTables(db, oldVersion);

    // Only a hifz that was dropped above is rebuilt; from 21 on it holds the user's rows.
    if (oldVersion < 21) {

      migrateOldHifz(db);
    }

    // Runs after createTables so that hifz exists when the column is added.
    if (oldVersion < 26) {

      addRevsColumn(db);
    }
  }

  private void addRevsColumn(SQLiteDatabase db) {

    db.execSQL("alter table hifz add column revs integer default 0");
  }

  /**
   * Each old_hifz _id is a page number, and its sura is derived from that page. hifz is emptied
   * first so the unique (page, sura) index cannot reject the reinserted rows. A database created
   * at version 15 or later has no old_hifz, and nothing to migrate.
   */
  private void migrateOldHifz(SQLiteDatabase db) {

    if (QData.mData == null) return; // Quran data must be loaded to find the sura of a page
    if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' and name = ?", new String[] {"old_hifz"}) == 0) return;

    db.delete("hifz", null, null);

    Cursor cur = db.query("old_hifz", new String[] {"_id", "dateReviewed"},
      null, null, null, null, null);

    if (cur.moveToFirst()) {

      do {
        ContentValues cv = new ContentValues(3);
        cv.put("page", cur.getInt(0));
        cv.put("dateReviewed", cur.getLong(1));
        cv.put("sura", QData.pageSuraIndex(cur.getInt(0)));
        db.insert("hifz", null, cv);

      } while (cur.moveToNext());

    }
    cur.close();
  }
}
