/*
 * Creates and upgrades the local settings SQLite database from SQL scripts stored as raw
 * resources. The constructor reads the creation script up front. onCreate runs that script on a
 * new database, and onUpgrade runs the numbered migration scripts for the old version. Each script
 * is split into single statements before it runs.
 */
package com.telsarel.mscsecure.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.openhapp.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class SettingsDbHelper extends SQLiteOpenHelper {

  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; cases exist for
   * old versions 1 and 2.
   */
  private final static int DATABASE_VERSION = 3;

  private String createSql;
  private Context context;

  public SettingsDbHelper(Context context) {
    super(context, "telsarel_settings", null, DATABASE_VERSION);

    this.context = context;

    // A read error stops reading and keeps whatever text was already read.
    InputStream rawResource = context.getResources().openRawResource(R.raw.create_settings2);
    BufferedReader reader = new BufferedReader(new InputStreamReader(rawResource));

    StringBuilder result = new StringBuilder();
    String line;
    try {
      while ((line = reader.readLine()) != null) {
        result.append(line).append('\n');
      }
      reader.close();
    } catch (IOException ignore) {
    }

    this.createSql = result.toString();
  }

  private static String readRawResource(Context context, int resourceId) {
    InputStream migrationsRawResource = context.getResources().openRawResource(resourceId);
    BufferedReader migrationsReader = new BufferedReader(new InputStreamReader(migrationsRawResource));

    StringBuilder result = new StringBuilder();
    String line;
    try {
      while ((line = migrationsReader.readLine()) != null) {
        result.append(line).append('\n');
      }
      migrationsReader.close();
    } catch (IOException ignore) {
    }

    return result.toString();
  }

  /**
   * Runs only for a new database, so create_settings2 alone must produce the version 3 schema.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {

    // Splitting on every ';' means no statement may contain a semicolon, such as one in a string
    // literal or trigger body. Blank pieces, like the one after the last ';', are skipped.
    for (String sql : this.createSql.split(";")) {
      if (sql.trim().length() > 0) {
        db.execSQL(sql.trim() + ";");
      }
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    // Example: version 1 runs migration 2 and then migration 3; version 2 runs only migration 3;
    // any other old version changes nothing.
    switch (oldVersion) {
      case 1:
        applyMigration2(db);
        // falls through to apply the later migration as well
      case 2:
        applyMigration3(db);
        break;
    }
  }

  private void applyMigration2(SQLiteDatabase db) {
    String migrationSql = SettingsDbHelper.readRawResource(this.context, R.raw.migration_2);
    for (String sql : migrationSql.split(";")) {
      if (sql.trim().length() > 0) {
        db.execSQL(sql.trim() + ";");
      }
    }
  }

  private void applyMigration3(SQLiteDatabase db) {
    String migrationSql = SettingsDbHelper.readRawResource(this.context, R.raw.migration_3);
    for (String sql : migrationSql.split(";")) {
      if (sql.trim().length() > 0) {
        db.execSQL(sql.trim() + ";");
      }
    }
  }
}
