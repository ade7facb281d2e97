/*
 * Holds the four values from the first row of the ApiCredentials table and publishes one instance
 * through AppState.credentials. initialize is the only way to create it: the private constructor
 * reads the row once and closes the database helper. After that, each setter assigns its field,
 * reopens the database, updates its column on every row of the table and closes the database
 * again. Values are stored and returned as plain strings, and loading uses persist false, so
 * nothing is written back.
 */
package com.telsarel.mscsecure.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.database.SettingsDbHelper;

import java.util.Arrays;
import java.util.List;

public class ApiCredentials {
    private Context context;
    private SettingsDbHelper dbHelper;
    private SQLiteDatabase database;
    private String registerDeviceKey;
    private String registerDeviceSecret;
    private String stripeKey;
    private String stripeSecret;

    /**
     * Each call builds a new instance that rereads the table and replaces AppState.credentials, so
     * any earlier instance is no longer the shared one.
     */
    public static void initialize(Context context) {
        AppState.credentials = new ApiCredentials(context);
    }

    private ApiCredentials(Context context) {
        // The application context is kept instead of the caller's, so the long-lived instance in
        // AppState holds no activity or other short-lived context.
        this.context = context.getApplicationContext();
        dbHelper = new SettingsDbHelper(this.context);

        // Open the database
        this.openDatabase();

        Cursor cursor = database.query("ApiCredentials", null, null, null, null, null, null);

        // On an empty table all four fields stay null.
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                // Columns are found by name, so their order in the table does not matter.
                List<String> cols = Arrays.asList(cursor.getColumnNames());

                // persist false only fills the fields, so loading never writes the values straight
                // back to the table.
                this.saveRegisterDeviceKey(cursor.getString(cols.indexOf("registerDeviceKey")), false);
                this.saveRegisterDeviceSecret(cursor.getString(cols.indexOf("registerDeviceSecret")), false);
                this.saveStripeKey(cursor.getString(cols.indexOf("stripeKey")), false);
                this.saveStripeSecret(cursor.getString(cols.indexOf("stripeSecret")), false);
            }
        }

        cursor.close();
        dbHelper.close();
    }

    /**
     * Called before every read or write, because each of them ends with dbHelper.close.
     */
    private void openDatabase() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public String getRegisterDeviceKey() {
        return this.registerDeviceKey;
    }

    public void setRegisterDeviceKey(String registerDeviceKey) {
        this.saveRegisterDeviceKey(registerDeviceKey, true);
    }

    private void saveRegisterDeviceKey(String registerDeviceKey, Boolean persist) {
        this.registerDeviceKey = registerDeviceKey;

        // The update has no where clause, so it writes to every row and does nothing on an empty
        // table; the in-memory value changes in both cases.
        if (persist) {
            ContentValues values = new ContentValues();
            values.put("registerDeviceKey", registerDeviceKey);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("ApiCredentials", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    public String getRegisterDeviceSecret() {
        return this.registerDeviceSecret;
    }

    public void setRegisterDeviceSecret(String registerDeviceSecret) {
        this.saveRegisterDeviceSecret(registerDeviceSecret, true);
    }

    private void saveRegisterDeviceSecret(String registerDeviceSecret, Boolean persist) {
        this.registerDeviceSecret = registerDeviceSecret;

        if (persist) {
            ContentValues values = new ContentValues();
            values.put("registerDeviceSecret", registerDeviceSecret);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("ApiCredentials", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    public String getStripeKey() {
        return this.stripeKey;
    }

    public void setStripeKey(String stripeKey) {
        this.saveStripeKey(stripeKey, true);
    }

    private void saveStripeKey(String stripeKey, Boolean persist) {
        this.stripeKey = stripeKey;

        // Same pattern as the other save methods: the field first, then a one-column update only
        // when persist is true.
        if (persist) {
            ContentValues values = new ContentValues();
            values.put("stripeKey", stripeKey);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("ApiCredentials", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    public String getStripeSecret() {
        return this.stripeSecret;
    }

    public void setStripeSecret(String stripeSecret) {
        this.saveStripeSecret(stripeSecret, true);
    }

    private void saveStripeSecret(String stripeSecret, Boolean persist) {
        this.stripeSecret = stripeSecret;

        if (persist) {
            ContentValues values = new ContentValues();
            values.put("stripeSecret", stripeSecret);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("ApiCredentials", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }
}
