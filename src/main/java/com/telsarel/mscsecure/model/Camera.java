/*
 * Keeps one row of the SQLite "Camera" table in memory as an object and writes single columns back
 * when a setter is called. Rows are read in three places: by deviceID, by the row ID of a fresh
 * insert, and in bulk by loadAll, which rebuilds AppState.cameras from every row. Each reader
 * copies columns through the private save methods with writeToDatabase false. Each public setter
 * calls its save method with true instead, which updates that column for the row whose deviceID
 * matches, closes the helper and reloads AppState.cameras. Four text columns are stored through
 * nativeEncrypt and read back through nativeDecrypt, while the fields hold plain values.
 */
package com.telsarel.mscsecure.model;

import static com.telsarel.mscsecure.util.NativeEncryptionHooks.nativeDecrypt;
import static com.telsarel.mscsecure.util.NativeEncryptionHooks.nativeEncrypt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.database.SettingsDbHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Camera {
	/**
	 * Gates loadAll: while false, loadAll does nothing and AppState.cameras keeps whatever list it
	 * already held, including after setters and inserts.
	 */
	public static boolean enabled = true;

	/**
	 * Set by openDatabase and used only until the next dbHelper.close(); every operation reopens
	 * it rather than keeping it open across calls.
	 */
	public SQLiteDatabase database;
	/**
	 * Each instance owns its own helper, so opening and closing here does not touch the helpers of
	 * other Camera objects.
	 */
	public SettingsDbHelper dbHelper;
	public Context context;
	public String name;
	/**
	 * Read from an integer column as true only when the stored value is 1; stays null until a row
	 * has been loaded.
	 */
	public Boolean online;

	/**
	 * Key used by delete; stays null on an instance whose deviceID matched no row.
	 */
	private Integer id;
	private String deviceId;
	private String macAddress;
	private String key;
	private String localIP;
	/**
	 * This field, rtspUserName, rtspPort and vgRegistrar hold plain text in memory, while their
	 * columns hold the nativeEncrypt form.
	 */
	private String httpUserName;
	private String rtspUserName;
	private String rtspPort;
	private Boolean panTilt;
	private Integer temperature;
	private String aspectRatio;
	private String remoteAspectRatio;
	private String cellAspectRatio;
	private Integer deviceType;
	private Integer unitType;
	private Integer vgLogLevel;
	private String vgRegistrar;
	private String localPath;
	private String remotePath;
	private String cellPath;

	/**
	 * Builds an instance with no row loaded and closes its new helper at once; loadAll uses it for
	 * its query holder and for each row it copies, and attaches a fresh helper before it queries.
	 */
	private Camera(Context context) {
		this.context = context.getApplicationContext();
		this.dbHelper = new SettingsDbHelper(context);
		this.dbHelper.close();
	}

	/**
	 * Loads the row whose deviceID equals the argument. When no row matches, the cursor is empty
	 * and every field stays null, including id and online.
	 */
	public Camera(Context context, String deviceId) {
		this.context = context.getApplicationContext();
		this.dbHelper = new SettingsDbHelper(this.context);
		openDatabase();

		Cursor cursor = database.query("Camera", null, "deviceID=?", new String[] { deviceId }, null, null, null);

		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				// Columns are found by name through indexOf, so the copy does not depend on the
				// order of the table's columns.
				List<String> columnList = Arrays.asList(cursor.getColumnNames());

				// Every copy passes false so only the field changes; passing true would write each
				// value back and call loadAll once per column.
				saveDeviceId(cursor.getString(columnList.indexOf("deviceID")), false);

				// A null encrypted column is copied as null and does not go through nativeDecrypt;
				// a non-null one is decrypted before it reaches the field.
				if (!cursor.isNull(columnList.indexOf("httpUserName"))) {
					saveHttpUserName(nativeDecrypt(cursor.getString(columnList.indexOf("httpUserName"))), false);
				} else {
					saveHttpUserName(cursor.getString(columnList.indexOf("httpUserName")), false);
				}

				saveId(cursor.getInt(columnList.indexOf("id")), false);

				saveKey(cursor.getString(columnList.indexOf("key")), false);

				saveMacAddress(cursor.getString(columnList.indexOf("macAddress")), false);

				saveLocalIp(cursor.getString(columnList.indexOf("localIP")), false);

				saveName(cursor.getString(columnList.indexOf("name")), false);

				// Boolean columns are stored as integers, and any stored value other than 1 reads
				// as false.
				saveOnline(cursor.getInt(columnList.indexOf("online")) == 1, false);

				savePanTilt(cursor.getInt(columnList.indexOf("panTilt")) == 1, false);

				if (!cursor.isNull(columnList.indexOf("rtspPort"))) {
					saveRtspPort(nativeDecrypt(cursor.getString(columnList.indexOf("rtspPort"))), false);
				} else {
					saveRtspPort(cursor.getString(columnList.indexOf("rtspPort")), false);
				}

				if (!cursor.isNull(columnList.indexOf("rtspUserName"))) {
					saveRtspUserName(nativeDecrypt(cursor.getString(columnList.indexOf("rtspUserName"))), false);
				} else {
					saveRtspUserName(cursor.getString(columnList.indexOf("rtspUserName")), false);
				}

				saveTemperature(cursor.getInt(columnList.indexOf("temperature")), false);

				saveAspectRatio(cursor.getString(columnList.indexOf("aspectRatio")), false);

				saveRemoteAspectRatio(cursor.getString(columnList.indexOf("remoteAspectRatio")), false);

				saveCellAspectRatio(cursor.getString(columnList.indexOf("cellAspectRatio")), false);

				saveUnitType(cursor.getInt(columnList.indexOf("unitType")), false);

				saveDeviceType(cursor.getInt(columnList.indexOf("deviceType")), false);

				saveVgLogLevel(cursor.getInt(columnList.indexOf("vgLogLevel")), false);

				if (!cursor.isNull(columnList.indexOf("vgRegistrar"))) {
					saveVgRegistrar(nativeDecrypt(cursor.getString(columnList.indexOf("vgRegistrar"))), false);
				} else {
					saveVgRegistrar(cursor.getString(columnList.indexOf("vgRegistrar")), false);
				}

				saveLocalPath(cursor.getString(columnList.indexOf("localPath")), false);

				saveRemotePath(cursor.getString(columnList.indexOf("remotePath")), false);

				saveCellPath(cursor.getString(columnList.indexOf("cellPath")), false);
			}
		}

		// Closing the cursor and then the helper releases the database opened at the start; the
		// fields keep the values already copied.
		cursor.close();
		this.dbHelper.close();
	}

	/**
	 * Inserts initialValues as a new row, reads that row back so the fields hold what the table
	 * stored rather than the values passed in, then refreshes AppState.cameras.
	 */
	public Camera(Context context, ContentValues initialValues) {
		this.context = context.getApplicationContext();
		this.dbHelper = new SettingsDbHelper(this.context);
		openDatabase();

		// insertOrThrow throws SQLException on failure instead of returning -1. A failed insert
		// therefore closes the helper and leaves this constructor through the exception, and
		// loadAll is not reached.
		long result;
		try {
			result = database.insertOrThrow("Camera", null, initialValues);
		} catch (SQLException e) {
			this.dbHelper.close();
			throw e;
		}

		// The returned row ID is matched against the id column in the query below.
		if (result != -1) {
			Cursor cursor = database.query("Camera", null, "id=?", new String[] { Long.toString(result) }, null,
					null, null);

			if (cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					List<String> columnList = Arrays.asList(cursor.getColumnNames());

					saveDeviceId(cursor.getString(columnList.indexOf("deviceID")), false);

					if (!cursor.isNull(columnList.indexOf("httpUserName"))) {
						saveHttpUserName(nativeDecrypt(cursor.getString(columnList.indexOf("httpUserName"))), false);
					} else {
						saveHttpUserName(cursor.getString(columnList.indexOf("httpUserName")), false);
					}

					saveId(cursor.getInt(columnList.indexOf("id")), false);

					saveKey(cursor.getString(columnList.indexOf("key")), false);

					saveMacAddress(cursor.getString(columnList.indexOf("macAddress")), false);

					saveLocalIp(cursor.getString(columnList.indexOf("localIP")), false);

					saveName(cursor.getString(columnList.indexOf("name")), false);

					saveOnline(cursor.getInt(columnList.indexOf("online")) == 1, false);

					savePanTilt(cursor.getInt(columnList.indexOf("panTilt")) == 1, false);

					if (!cursor.isNull(columnList.indexOf("rtspPort"))) {
						saveRtspPort(nativeDecrypt(cursor.getString(columnList.indexOf("rtspPort"))), false);
					} else {
						saveRtspPort(cursor.getString(columnList.indexOf("rtspPort")), false);
					}

					if (!cursor.isNull(columnList.indexOf("rtspUserName"))) {
						saveRtspUserName(nativeDecrypt(cursor.getString(columnList.indexOf("rtspUserName"))), false);
					} else {
						saveRtspUserName(cursor.getString(columnList.indexOf("rtspUserName")), false);
					}

					saveTemperature(cursor.getInt(columnList.indexOf("temperature")), false);

					saveAspectRatio(cursor.getString(columnList.indexOf("aspectRatio")), false);

					saveRemoteAspectRatio(cursor.getString(columnList.indexOf("remoteAspectRatio")), false);

					saveCellAspectRatio(cursor.getString(columnList.indexOf("cellAspectRatio")), false);

					saveUnitType(cursor.getInt(columnList.indexOf("unitType")), false);

					saveDeviceType(cursor.getInt(columnList.indexOf("deviceType")), false);

					saveVgLogLevel(cursor.getInt(columnList.indexOf("vgLogLevel")), false);

					if (!cursor.isNull(columnList.indexOf("vgRegistrar"))) {
						saveVgRegistrar(nativeDecrypt(cursor.getString(columnList.indexOf("vgRegistrar"))), false);
					} else {
						saveVgRegistrar(cursor.getString(columnList.indexOf("vgRegistrar")), false);
					}

					saveLocalPath(cursor.getString(columnList.indexOf("localPath")), false);

					saveRemotePath(cursor.getString(columnList.indexOf("remotePath")), false);

					saveCellPath(cursor.getString(columnList.indexOf("cellPath")), false);
				}
			}

			// The cursor is closed inside the branch because it only exists when the insert
			// returned a row ID.
			cursor.close();
		}

		// The helper is closed before loadAll, which opens a helper of its own.
		this.dbHelper.close();

		// Passes the caller's context as given; loadAll builds its helpers and its holder camera
		// from it.
		Camera.loadAll(context);
	}

	/**
	 * getWritableDatabase opens or reuses the helper's database; callers pair each call with
	 * dbHelper.close() once their query or update is done.
	 */
	private void openDatabase() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Deletes the row whose id equals this camera's id and returns the number of rows removed, 0
	 * when none match. id must be set, since toString is called on it. Unlike the setters it does
	 * not call loadAll, so AppState.cameras still lists the removed camera until the next reload.
	 */
	public final int delete() {
		this.openDatabase();
		int result = database.delete("Camera", "id=?", new String[] { this.getId().toString() });
		this.dbHelper.close();
		return result;
	}

	// Reloads every stored camera into the shared application state.
	public static void loadAll(Context context) {
		if (enabled) {
			Camera camera = new Camera(context);
			// The private constructor already closed its own helper, so a new one is attached
			// before the database is opened.
			camera.dbHelper = new SettingsDbHelper(context);
			camera.openDatabase();

			List<Camera> cameras = new ArrayList<Camera>();

			Cursor cursor = camera.database.query("Camera", null, null, null, null, null, null);

			// An empty table skips the loop and leaves cameras empty, so AppState.cameras becomes
			// an empty list rather than keeping old entries.
			if (cursor.getCount() != 0) {
				// moveToFirst followed by moveToNext at the end of each pass walks every row;
				// isAfterLast ends the loop after the last one.
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					List<String> columnList = Arrays.asList(cursor.getColumnNames());
					// Each row gets a new Camera built on the holder's application context, so
					// objects from an earlier list are not updated by a reload.
					Camera temp = new Camera(camera.context);
					temp.saveDeviceId(cursor.getString(columnList.indexOf("deviceID")), false);

					if (!cursor.isNull(columnList.indexOf("httpUserName"))) {
						temp.saveHttpUserName(nativeDecrypt(cursor.getString(columnList.indexOf("httpUserName"))),
								false);
					} else {
						temp.saveHttpUserName(cursor.getString(columnList.indexOf("httpUserName")), false);
					}

					temp.saveId(cursor.getInt(columnList.indexOf("id")), false);

					temp.saveKey(cursor.getString(columnList.indexOf("key")), false);

					temp.saveMacAddress(cursor.getString(columnList.indexOf("macAddress")), false);

					temp.saveLocalIp(cursor.getString(columnList.indexOf("localIP")), false);

					temp.saveName(cursor.getString(columnList.indexOf("name")), false);

					temp.saveOnline(cursor.getInt(columnList.indexOf("online")) == 1, false);

					temp.savePanTilt(cursor.getInt(columnList.indexOf("panTilt")) == 1, false);

					if (!cursor.isNull(columnList.indexOf("rtspPort"))) {
						temp.saveRtspPort(nativeDecrypt(cursor.getString(columnList.indexOf("rtspPort"))), false);
					} else {
						temp.saveRtspPort(cursor.getString(columnList.indexOf("rtspPort")), false);
					}

					if (!cursor.isNull(columnList.indexOf("rtspUserName"))) {
						temp.saveRtspUserName(nativeDecrypt(cursor.getString(columnList.indexOf("rtspUserName"))),
								false);
					} else {
						temp.saveRtspUserName(cursor.getString(columnList.indexOf("rtspUserName")), false);
					}

					temp.saveTemperature(cursor.getInt(columnList.indexOf("temperature")), false);
					temp.saveAspectRatio(cursor.getString(columnList.indexOf("aspectRatio")), false);
					temp.saveRemoteAspectRatio(cursor.getString(columnList.indexOf("remoteAspectRatio")), false);
					temp.saveCellAspectRatio(cursor.getString(columnList.indexOf("cellAspectRatio")), false);
					temp.saveUnitType(cursor.getInt(columnList.indexOf("unitType")), false);
					temp.saveDeviceType(cursor.getInt(columnList.indexOf("deviceType")), false);
					temp.saveVgLogLevel(cursor.getInt(columnList.indexOf("vgLogLevel")), false);

					if (!cursor.isNull(columnList.indexOf("vgRegistrar"))) {
						temp.saveVgRegistrar(nativeDecrypt(cursor.getString(columnList.indexOf("vgRegistrar"))),
								false);
					} else {
						temp.saveVgRegistrar(cursor.getString(columnList.indexOf("vgRegistrar")), false);
					}

					temp.saveLocalPath(cursor.getString(columnList.indexOf("localPath")), false);
					temp.saveRemotePath(cursor.getString(columnList.indexOf("remotePath")), false);
					temp.saveCellPath(cursor.getString(columnList.indexOf("cellPath")), false);

					cameras.add(temp);
					cursor.moveToNext();
				}
			}

			cursor.close();
			camera.dbHelper.close();

			// The list is replaced as a whole, after the cursor and helper are closed, so readers
			// see either the old list or the complete new one.
			AppState.cameras = cameras;
		}
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		saveId(id, true);
	}

	/**
	 * Changes the id column of the row matched by the current deviceID, so deviceId must already
	 * be set for the write to reach a row; update raises no error when no row matches.
	 */
	private void saveId(Integer id, Boolean writeToDatabase) {
		this.id = id;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("id", id);

			openDatabase();
			database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			// Every write ends with a full reload, so each setter costs one update plus one read
			// of the whole table, and setting several fields repeats the reload each time.
			loadAll(context);
		}
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		saveDeviceId(deviceId, true);
	}

	private void saveDeviceId(String deviceId, Boolean writeToDatabase) {
		// The row is matched by the deviceID it had before this call.
		String oldDeviceId = this.deviceId;
		this.deviceId = deviceId;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("deviceID", deviceId);

			openDatabase();
			// Using the new value here would match no row, since the table still holds the old
			// one. Example: changing "A" to "B" runs the update where deviceID is "A".
			this.database.update("Camera", values, "deviceID=?", new String[] { oldDeviceId });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		saveName(name, true);
	}

	/**
	 * Sets the field first; with writeToDatabase true it then writes only this column for the row
	 * matching deviceId and rebuilds AppState.cameras, and with false it touches nothing else.
	 */
	private void saveName(String name, Boolean writeToDatabase) {
		this.name = name;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("name", name);

			openDatabase();
			// The row is found by deviceID, not id, so an instance whose deviceId is null matches
			// no row.
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		saveMacAddress(macAddress, true);
	}

	private void saveMacAddress(String macAddress, Boolean writeToDatabase) {
		this.macAddress = macAddress;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("macAddress", macAddress);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		saveKey(key, true);
	}

	private void saveKey(String key, Boolean writeToDatabase) {
		this.key = key;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("key", key);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		saveLocalIp(localIP, true);
	}

	/**
	 * Public, unlike most save methods, so other code can change the field alone by passing false,
	 * without a database write or a reload.
	 */
	public final void saveLocalIp(String localIP, Boolean writeToDatabase) {
		this.localIP = localIP;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("localIP", localIP);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getHttpUserName() {
		return httpUserName;
	}

	public void setHttpUserName(String httpUserName) {
		saveHttpUserName(httpUserName, true);
	}

	private void saveHttpUserName(String httpUserName, Boolean writeToDatabase) {
		this.httpUserName = httpUserName;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			// Stored through nativeEncrypt; the constructors and loadAll decrypt non-null values
			// on the way back, so the field always holds the plain form.
			values.put("httpUserName", nativeEncrypt(httpUserName));

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getRtspUserName() {
		return rtspUserName;
	}

	public void setRtspUserName(String rtspUserName) {
		saveRtspUserName(rtspUserName, true);
	}

	private void saveRtspUserName(String rtspUserName, Boolean writeToDatabase) {
		this.rtspUserName = rtspUserName;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			// Encrypted like httpUserName before the update.
			values.put("rtspUserName", nativeEncrypt(rtspUserName));

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getRtspPort() {
		return rtspPort;
	}

	public void setRtspPort(String rtspPort) {
		saveRtspPort(rtspPort, true);
	}

	private void saveRtspPort(String rtspPort, Boolean writeToDatabase) {
		this.rtspPort = rtspPort;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			// The port is kept as a String and stored encrypted, so the column holds the
			// nativeEncrypt form of the text rather than a number.
			values.put("rtspPort", nativeEncrypt(rtspPort));

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		saveOnline(online, true);
	}

	/**
	 * Public like saveLocalIp, so callers can mark the camera online or offline in memory only by
	 * passing false.
	 */
	public final void saveOnline(Boolean online, Boolean writeToDatabase) {
		this.online = online;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			// ContentValues stores the Boolean as given; reading back treats only 1 as true.
			values.put("online", online);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public Boolean getPanTilt() {
		return panTilt;
	}

	public void setPanTilt(Boolean panTilt) {
		savePanTilt(panTilt, true);
	}

	private void savePanTilt(Boolean panTilt, Boolean writeToDatabase) {
		this.panTilt = panTilt;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("panTilt", panTilt);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public Integer getTemperature() {
		return temperature;
	}

	public void setTemperature(Integer temperature) {
		saveTemperature(temperature, true);
	}

	private void saveTemperature(Integer temperature, Boolean writeToDatabase) {
		this.temperature = temperature;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			// Stored and read back as an integer column; the constructors copy it with getInt.
			values.put("temperature", temperature);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(String aspectRatio) {
		saveAspectRatio(aspectRatio, true);
	}

	private void saveAspectRatio(String aspectRatio, Boolean writeToDatabase) {
		this.aspectRatio = aspectRatio;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("aspectRatio", aspectRatio);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getRemoteAspectRatio() {
		return remoteAspectRatio;
	}

	public void setRemoteAspectRatio(String remoteAspectRatio) {
		saveRemoteAspectRatio(remoteAspectRatio, true);
	}

	private void saveRemoteAspectRatio(String remoteAspectRatio, Boolean writeToDatabase) {
		this.remoteAspectRatio = remoteAspectRatio;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("remoteAspectRatio", remoteAspectRatio);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getCellAspectRatio() {
		return cellAspectRatio;
	}

	public void setCellAspectRatio(String cellAspectRatio) {
		saveCellAspectRatio(cellAspectRatio, true);
	}

	private void saveCellAspectRatio(String cellAspectRatio, Boolean writeToDatabase) {
		this.cellAspectRatio = cellAspectRatio;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("cellAspectRatio", cellAspectRatio);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		saveDeviceType(deviceType, true);
	}

	private void saveDeviceType(Integer deviceType, Boolean writeToDatabase) {
		this.deviceType = deviceType;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("deviceType", deviceType);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public Integer getUnitType() {
		return unitType;
	}

	public void setUnitType(Integer unitType) {
		saveUnitType(unitType, true);
	}

	/**
	 * Same pattern as the other integer settings: field first, then the column write and reload
	 * only when writeToDatabase is true.
	 */
	private void saveUnitType(Integer unitType, Boolean writeToDatabase) {
		this.unitType = unitType;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("unitType", unitType);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public Integer getVgLogLevel() {
		return vgLogLevel;
	}

	public void setVgLogLevel(Integer vgLogLevel) {
		saveVgLogLevel(vgLogLevel, true);
	}

	private void saveVgLogLevel(Integer vgLogLevel, Boolean writeToDatabase) {
		this.vgLogLevel = vgLogLevel;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("vgLogLevel", vgLogLevel);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getVgRegistrar() {
		return vgRegistrar;
	}

	public void setVgRegistrar(String vgRegistrar) {
		saveVgRegistrar(vgRegistrar, true);
	}

	private void saveVgRegistrar(String vgRegistrar, Boolean writeToDatabase) {
		this.vgRegistrar = vgRegistrar;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			// The fourth encrypted column, handled the same way as httpUserName on write and read.
			values.put("vgRegistrar", nativeEncrypt(vgRegistrar));

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		saveLocalPath(localPath, true);
	}

	private void saveLocalPath(String localPath, Boolean writeToDatabase) {
		this.localPath = localPath;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("localPath", localPath);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		saveRemotePath(remotePath, true);
	}

	private void saveRemotePath(String remotePath, Boolean writeToDatabase) {
		this.remotePath = remotePath;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			values.put("remotePath", remotePath);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	public String getCellPath() {
		return cellPath;
	}

	public void setCellPath(String cellPath) {
		saveCellPath(cellPath, true);
	}

	private void saveCellPath(String cellPath, Boolean writeToDatabase) {
		this.cellPath = cellPath;

		if (writeToDatabase) {
			ContentValues values = new ContentValues();
			// cellPath, like localPath and remotePath, is stored as given without encryption.
			values.put("cellPath", cellPath);

			openDatabase();
			this.database.update("Camera", values, "deviceID=?", new String[] { this.getDeviceId() });
			this.dbHelper.close();
			loadAll(context);
		}
	}

	// Serializes the first row of the table and optionally writes it to the app's private files.
	public final void dumpToFile(Boolean write) {
		// Starts with an opening brace; the closing brace is added only when the table has a row,
		// so an empty table yields just "{".
		String dbContents = "{";
		this.openDatabase();
		Cursor cursor = database.query("Camera", null, null, null, null, null, null);

		if (cursor != null) {
			if (cursor != null && cursor.moveToFirst()) {
				// Each column adds its name and a colon; non-null columns also add the value and a
				// comma, so a null column leaves its name with no separator. Example: id 3, name
				// null, key "k" gives "{id:3,name:key:k,}".
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					dbContents += cursor.getColumnName(i) + ":";

					if (!cursor.isNull(i)) {
						// A float or blob column adds its name and a comma but no value.
						if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
							dbContents += cursor.getString(i);
						} else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
							dbContents += cursor.getInt(i);
						}

						dbContents += ",";
					}
				}
				dbContents += "}";
			}
		}

		// The cursor and helper are closed before any file work, so the database is released even
		// when writing fails.
		cursor.close();
		this.dbHelper.close();

		if (write) {
			// The file is written only when external storage reports mounted, although the target
			// directory sits under getFilesDir().
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				try {
					String path = context.getFilesDir().toString();
					File file = null;
					FileWriter writer = null;
					// The millisecond timestamp gives each dump its own file name, so earlier
					// dumps are kept rather than overwritten.
					String fname = "DB_Camera_" + System.currentTimeMillis() + ".txt";
					File dir = new File(path + "/" + "mscsecure");

					// The result of mkdirs is not checked; a failure to create the directory shows
					// up as an IOException from FileWriter.
					if (!dir.exists())
						dir.mkdirs();

					file = new File(dir, fname);

					try {
						// On an IOException the stack trace is printed and the method returns
						// normally; the outer catch does the same for any other exception.
						writer = new FileWriter(file);
						writer.write(dbContents + "\n");
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
