/*
 * Mirrors the single row of the Account table in memory: either constructor opens the database,
 * reads the first row into the fields and then closes the helper. Each public setter goes through
 * a private save method that assigns the field and, because persist is true, reopens the database,
 * updates the matching column and closes it again. The constructors call the same save methods
 * with persist false, so loading never writes anything back. The password is the one column passed
 * through NativeEncryptionHooks, encrypted on write and decrypted on load. dumpToFile turns the
 * raw row into a text string and may write it to the app's external files directory.
 */
package com.telsarel.mscsecure.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.telsarel.mscsecure.database.SettingsDbHelper;
import com.telsarel.mscsecure.util.NativeEncryptionHooks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Account {
    /**
     * Opens the database for every load and write and is closed at the end of each one, so
     * database is only usable between an openDatabase call and the next dbHelper.close.
     */
    private SettingsDbHelper dbHelper;
    private Context context;
    /**
     * Reassigned by openDatabase on every read or write instead of being kept open across method
     * calls.
     */
    private SQLiteDatabase database;

    /**
     * In-memory copies of the Account columns; they stay null when the table has no row, because
     * the constructors then assign nothing.
     */
    private Integer userId;
    private Integer userType;
    /**
     * Holds the plaintext password; the stored column holds what
     * NativeEncryptionHooks.nativeEncrypt returned for it.
     */
    private String userPassword;
    private String userFirstName;
    private String userLastName;
    private String userEmail;
    private String userPhone;
    private String userGroup;
    private String language;
    private String partnerUserId;
    private Integer planType;
    /**
     * offer and acceptTerms come from integer columns where 1 maps to true and any other value to
     * false.
     */
    private Boolean offer;
    private Boolean acceptTerms;
    private String token;

    /**
     * Loads the existing Account row without changing the table; with an empty table every field
     * stays null and no error is raised.
     */
    public Account(Context context) {
        this.context = context;
        dbHelper = new SettingsDbHelper(context);

        // Open the database
        this.openDatabase();

        // Selects every column of every row, but only the first row is read, which matches the
        // one-row layout the other constructor keeps.
        Cursor cursor = database.query("Account", null, null, null, null, null, null);

        // getCount guards the empty table; moveToFirst should then succeed but is checked as well
        // before any column is read.
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                // Column positions are looked up by name, so the reads below do not depend on the
                // order of columns in the table.
                List<String> cols = Arrays.asList(cursor.getColumnNames());

                // Each save call passes persist false, so the value is only assigned to the field
                // and nothing is written back while loading; for example an acceptTerms column
                // holding 1 becomes true and one holding 0 becomes false.
                this.saveAcceptTerms(cursor.getInt(cols.indexOf("acceptTerms")) == 1, false);
                this.saveLanguage(cursor.getString(cols.indexOf("language")), false);
                this.saveOffer(cursor.getInt(cols.indexOf("offer")) == 1, false);
                this.savePartnerUserId(cursor.getString(cols.indexOf("partnerUserID")), false);
                this.savePlanType(cursor.getInt(cols.indexOf("planType")), false);
                this.saveToken(cursor.getString(cols.indexOf("token")), false);
                this.saveUserEmail(cursor.getString(cols.indexOf("userEmail")), false);
                this.saveUserFirstName(cursor.getString(cols.indexOf("userFirstName")), false);
                this.saveUserGroup(cursor.getString(cols.indexOf("userGroup")), false);
                this.saveUserId(cursor.getInt(cols.indexOf("userID")), false);
                this.saveUserLastName(cursor.getString(cols.indexOf("userLastName")), false);

                // Only a non-null column is passed to nativeDecrypt; a NULL column skips the
                // native call and is handed to savePassword through getString as it stands.
                if (!cursor.isNull(cols.indexOf("userPassword"))) {
                    this.savePassword(NativeEncryptionHooks.nativeDecrypt(cursor.getString(cols.indexOf("userPassword"))), false);
                } else {
                    this.savePassword(cursor.getString(cols.indexOf("userPassword")), false);
                }

                this.saveUserPhone(cursor.getString(cols.indexOf("userPhone")), false);
                this.saveUserType(cursor.getInt(cols.indexOf("userType")), false);
            }
        }

        // The cursor and the helper are both closed before the constructor returns, so every later
        // setter has to reopen the database through openDatabase.
        cursor.close();
        dbHelper.close();
    }

    /**
     * Replaces the stored account with data: every row is deleted, data is inserted as the only
     * row, and the fields are reloaded from the table, so they hold what SQLite stored rather than
     * the raw ContentValues.
     */
    public Account(Context context, ContentValues data) {
        this.context = context;
        dbHelper = new SettingsDbHelper(context);

        // Open the database
        this.openDatabase();

        // Emptying the table first keeps it at one row, which the setters depend on because their
        // updates have no where clause and touch every row.
        database.execSQL("DELETE FROM Account");
        // insertOrThrow raises SQLException if the insert fails; the delete above has already run
        // by then, and the exception leaves the constructor before any field is loaded.
        database.insertOrThrow("Account", null, data);

        // Load fields
        Cursor cursor = database.query("Account", null, null, null, null, null, null);

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                List<String> cols = Arrays.asList(cursor.getColumnNames());

                this.saveAcceptTerms(cursor.getInt(cols.indexOf("acceptTerms")) == 1, false);
                this.saveLanguage(cursor.getString(cols.indexOf("language")), false);
                this.saveOffer(cursor.getInt(cols.indexOf("offer")) == 1, false);
                this.savePartnerUserId(cursor.getString(cols.indexOf("partnerUserID")), false);
                this.savePlanType(cursor.getInt(cols.indexOf("planType")), false);
                this.saveToken(cursor.getString(cols.indexOf("token")), false);
                this.saveUserEmail(cursor.getString(cols.indexOf("userEmail")), false);
                this.saveUserFirstName(cursor.getString(cols.indexOf("userFirstName")), false);
                this.saveUserGroup(cursor.getString(cols.indexOf("userGroup")), false);
                this.saveUserId(cursor.getInt(cols.indexOf("userID")), false);
                this.saveUserLastName(cursor.getString(cols.indexOf("userLastName")), false);

                // data is inserted unchanged and then decrypted here, so a non-null userPassword
                // in data has to be in the encrypted form nativeEncrypt produces for the field to
                // hold the plaintext.
                if (!cursor.isNull(cols.indexOf("userPassword"))) {
                    this.savePassword(NativeEncryptionHooks.nativeDecrypt(cursor.getString(cols.indexOf("userPassword"))), false);
                } else {
                    this.savePassword(cursor.getString(cols.indexOf("userPassword")), false);
                }

                this.saveUserPhone(cursor.getString(cols.indexOf("userPhone")), false);
                this.saveUserType(cursor.getInt(cols.indexOf("userType")), false);
            }
        }

        cursor.close();
        dbHelper.close();
    }

    /**
     * Each read and write calls this first because each ends with dbHelper.close;
     * getWritableDatabase throws SQLException when the database cannot be opened.
     */
    private void openDatabase() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Method is called to get the value of userId
     */
    public Integer getUserId() {
        return this.userId;
    }

    /**
     * Method is called to set the value of userId
     */
    public void setUserId(Integer userId) {
        // Public setters always persist; the private save methods with persist false are only
        // called from the constructors.
        this.saveUserId(userId, true);
    }

    /**
     * Method is called to set the value of userId
     */
    private void saveUserId(Integer userId, Boolean persist) {
        // The field is assigned before any write, so it changes even when the update below affects
        // no row.
        this.userId = userId;

        if (persist) {
            // With no where clause the update changes every row; on an empty table it changes
            // nothing, and the new value then lives only in this object.
            ContentValues values = new ContentValues();
            // ContentValues keys must match the column names exactly; this column is userID, which
            // differs in case from the field name.
            values.put("userID", userId);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of userType
     */
    public Integer getUserType() {
        return this.userType;
    }

    /**
     * Method is called to set the value of userType
     */
    public void setUserType(Integer userType) {
        this.saveUserType(userType, true);
    }

    /**
     * Method is called to set the value of userType
     */
    private void saveUserType(Integer userType, Boolean persist) {
        // Same pattern as saveUserId: assign the field, then write the one column only when
        // persist is true.
        this.userType = userType;

        if (persist) {
            ContentValues values = new ContentValues();
            values.put("userType", userType);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of userPassword
     */
    public String getUserPassword() {
        return this.userPassword;
    }

    /**
     * Method is called to set the value of userPassword
     */
    public void setUserPassword(String userPassword) {
        // Takes the plaintext password; encryption happens inside savePassword, so callers never
        // pass an encrypted value here.
        this.savePassword(userPassword, true);
    }

    /**
     * Method is called to set the value of userPassword
     */
    private void savePassword(String userPassword, Boolean persist) {
        // The field always keeps the plaintext, whatever form is written to the column.
        this.userPassword = userPassword;

        if (persist) {
            ContentValues values = new ContentValues();

            // Only a non-null password is encrypted; a null is written as is, the column becomes
            // NULL, and the constructors then read it back without calling nativeDecrypt.
            if (userPassword != null) {
                values.put("userPassword", NativeEncryptionHooks.nativeEncrypt(userPassword));
            } else {
                values.put("userPassword", userPassword);
            }

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of userFirstName
     */
    public String getUserFirstName() {
        return this.userFirstName;
    }

    /**
     * Method is called to set the value of userFirstName
     */
    public void setUserFirstName(String userFirstName) {
        this.saveUserFirstName(userFirstName, true);
    }

    /**
     * Method is called to set the value of userFirstName
     */
    private void saveUserFirstName(String userFirstName, Boolean persist) {
        this.userFirstName = userFirstName;

        if (persist) {
            ContentValues values = new ContentValues();
            // Each save method writes only its own column, so a setter never changes other columns
            // of the row.
            values.put("userFirstName", userFirstName);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of userLastName
     */
    public String getUserLastName() {
        return this.userLastName;
    }

    /**
     * Method is called to set the value of userLastName
     */
    public void setUserLastName(String userLastName) {
        this.saveUserLastName(userLastName, true);
    }

    /**
     * Method is called to set the value of userLastName
     */
    private void saveUserLastName(String userLastName, Boolean persist) {
        this.userLastName = userLastName;

        if (persist) {
            ContentValues values = new ContentValues();
            values.put("userLastName", userLastName);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of userEmail
     */
    public String getUserEmail() {
        return this.userEmail;
    }

    /**
     * Method is called to set the value of userEmail
     */
    public void setUserEmail(String userEmail) {
        this.saveUserEmail(userEmail, true);
    }

    /**
     * Method is called to set the value of userEmail
     */
    private void saveUserEmail(String userEmail, Boolean persist) {
        this.userEmail = userEmail;

        if (persist) {
            ContentValues values = new ContentValues();
            values.put("userEmail", userEmail);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of userPhone
     */
    public String getUserPhone() {
        return this.userPhone;
    }

    /**
     * Method is called to set the value of userPhone
     */
    public void setUserPhone(String userPhone) {
        this.saveUserPhone(userPhone, true);
    }

    /**
     * Method is called to set the value of userPhone
     */
    private void saveUserPhone(String userPhone, Boolean persist) {
        this.userPhone = userPhone;

        if (persist) {
            ContentValues values = new ContentValues();
            // The phone is stored as text, exactly as given, with no formatting or checking.
            values.put("userPhone", userPhone);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of userGroup
     */
    public String getUserGroup() {
        return this.userGroup;
    }

    /**
     * Method is called to set the value of userGroup
     */
    public void setUserGroup(String userGroup) {
        this.saveUserGroup(userGroup, true);
    }

/**
 * Method is called to set the value of userGroup
 */
        private void saveUserGroup(String userGroup, Boolean persist) {
        this.userGroup = userGroup;

        if (persist) {
            ContentValues values = new ContentValues();
            // userGroup is a single column here; nothing in this class ties it to the userGroup
            // that AppLog entries carry.
            values.put("userGroup", userGroup);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of language
     */
    public String getLanguage() {
        return this.language;
    }

    /**
     * Method is called to set the value of language
     */
    public void setLanguage(String language) {
        this.saveLanguage(language, true);
    }

    /**
     * Method is called to set the value of language
     */
    private void saveLanguage(String language, Boolean persist) {
        this.language = language;

        if (persist) {
            ContentValues values = new ContentValues();
            values.put("language", language);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of partnerUserId
     */
    public String getPartnerUserId() {
        return this.partnerUserId;
    }

    /**
     * Method is called to set the value of partnerUserId
     */
    public void setPartnerUserId(String partnerUserId) {
        this.savePartnerUserId(partnerUserId, true);
    }

    /**
     * Method is called to set the value of partnerUserId
     */
    private void savePartnerUserId(String partnerUserId, Boolean persist) {
        this.partnerUserId = partnerUserId;

        if (persist) {
            ContentValues values = new ContentValues();
            // The column is named partnerUserID, while the field and the methods use
            // partnerUserId.
            values.put("partnerUserID", partnerUserId);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of planType
     */
    public Integer getPlanType() {
        return this.planType;
    }

    /**
     * Method is called to set the value of planType
     */
    public void setPlanType(Integer planType) {
        this.savePlanType(planType, true);
    }

    /**
     * Method is called to set the value of planType
     */
    private void savePlanType(Integer planType, Boolean persist) {
        this.planType = planType;

        if (persist) {
            ContentValues values = new ContentValues();
            // A null planType writes NULL to the column.
            values.put("planType", planType);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of offer
     */
    public Boolean getOffer() {
        return this.offer;
    }

    /**
     * Method is called to set the value of offer
     */
    public void setOffer(Boolean offer) {
        this.saveOffer(offer, true);
    }

    /**
     * Method is called to set the value of offer
     */
    private void saveOffer(Boolean offer, Boolean persist) {
        this.offer = offer;

        if (persist) {
            ContentValues values = new ContentValues();
            // ContentValues binds a Boolean to SQLite as 1 or 0, which matches the == 1 check the
            // constructors use when reading offer back.
            values.put("offer", offer);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of acceptTerms
     */
    public Boolean getAcceptTerms() {
        return this.acceptTerms;
    }

    /**
     * Method is called to set the value of acceptTerms
     */
    public void setAcceptTerms(Boolean acceptTerms) {
        this.saveAcceptTerms(acceptTerms, true);
    }

    /**
     * Method is called to set the value of acceptTerms
     */
    private void saveAcceptTerms(Boolean acceptTerms, Boolean persist) {
        this.acceptTerms = acceptTerms;

        if (persist) {
            ContentValues values = new ContentValues();
            // Written the same way as offer, so true is read back as 1 and becomes true again on
            // load.
            values.put("acceptTerms", acceptTerms);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Method is called to get the value of token
     */
    public String getToken() {
        return this.token;
    }

    /**
     * Method is called to set the value of token
     */
    public void setToken(String token) {
        this.saveToken(token, true);
    }

    /**
     * Method is called to set the value of token
     */
    private void saveToken(String token, Boolean persist) {
        this.token = token;

        if (persist) {
            ContentValues values = new ContentValues();
            // The token is written as plain text, unlike the password, which goes through
            // nativeEncrypt.
            values.put("token", token);

            // Open the database
            this.openDatabase();

            // Persist the value
            database.update("Account", values, null, null);

            // Close the connection
            dbHelper.close();
        }
    }

    /**
     * Reads the Account row and, if requested and external storage is mounted,
     * writes it to a timestamped text file under mscsecure in the app's
     * own external files directory.
     */
    public final void dumpToFile(Boolean dumpForDebugging) {
        // Open the database
        this.openDatabase();

        // Load
        Cursor cursor = database.query("Account", null, null, null, null, null, null);
        // The string is built for the first row only; with an empty table it stays the single
        // character {.
        String sqlResult = "{";

        // Only the first row is read, which is the only row the second constructor leaves in the
        // table.
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                sqlResult += cursor.getColumnName(i) + ":";

                // Values are appended by storage type, strings as text and integers through
                // getInt, and a non-null value is followed by a comma.
                if (!cursor.isNull(i)) {
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                        sqlResult += cursor.getString(i);
                    } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                        // getInt is used for integer columns, so acceptTerms and offer appear as 1
                        // or 0 and userPassword appears in its stored encrypted form.
                        sqlResult += cursor.getInt(i);
                    }

                    sqlResult += ",";
                }
            }

            sqlResult += "}";
        }

        // The cursor and helper are closed before any file work, so the database is released even
        // when no file is written.
        cursor.close();

        dbHelper.close();

        // Nothing is written unless dumpForDebugging is true and external storage reports
        // MEDIA_MOUNTED, although the row string is built in every case.
        if (dumpForDebugging && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                // The suffix is the current epoch time in milliseconds, so each dump gets its own
                // file instead of overwriting an earlier one.
                String filename = "DB_Account_" + System.currentTimeMillis() + ".txt";

                File baseDir = context.getExternalFilesDir(null);

                // getExternalFilesDir returns null when shared storage is not available, and the
                // method then returns without writing.
                if (baseDir == null) {
                    return;
                }

                // The mscsecure folder sits under the app's own external files directory, and
                // mkdirs also creates any missing parent folders.
                File folder = new File(baseDir, "mscsecure");

                if(!folder.exists()) {
                    folder.mkdirs();
                }

                File file = new File(folder, filename);

                try {
                    // The writer is closed in finally so the file handle is released even if write
                    // throws; an IOException is only printed, so callers never learn that the dump
                    // failed.
                    FileWriter writer = new FileWriter(file);
                    try {
                        writer.write(sqlResult + "\n");
                    } finally {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
