/*
 * Holds the app's settings in memory and keeps them in step with the first row of the SQLite table
 * "Application". initialize builds a new instance and publishes it through AppState.settings. The
 * private constructor reads that row once, filling each field through its store method with
 * persistData false, so loading writes nothing back. Each public setter calls the matching store
 * method with true, which sets the field, reopens the writable database, updates one column and
 * closes the helper again. The home network password is encrypted by native hooks before it is
 * written and decrypted when loaded, and the sync date is kept as day-only text.
 */
package com.telsarel.mscsecure.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.database.SettingsDbHelper;
import com.telsarel.mscsecure.util.NativeEncryptionHooks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AppSettings {
	
	/**
	 * Each call builds a fresh instance and overwrites AppState.settings, so the row is read from
	 * disk again and any earlier instance is no longer reachable through that field.
	 */
	public static void initialize(Context context)
	{
		AppState.settings = new AppSettings(context);
	}
	
	private AppSettings(Context context)
	{	
		// The application context is kept instead of the caller's, so this long-lived object does
		// not hold a shorter-lived context such as an activity.
		this.context = context.getApplicationContext();
		
		databaseHelper = new SettingsDbHelper(this.context);
		
		// The query below needs the database field, which only openDatabase assigns.
		openDatabase();
		
		// With every argument null the query selects all columns of all rows, but only the first
		// row is read below.
		Cursor dbSettings = database.query("Application", null, null, null, null, null, null);
		
		// An empty table leaves every field null; no default row is inserted here, and later
		// setters then only change memory.
		if (dbSettings.getCount() != 0) {
			if (dbSettings.moveToFirst()) {
				// Columns are found by name, so their order in the schema does not matter. indexOf
				// returns -1 for a missing name, and only homeBridgeName is checked for that, so
				// every other column must exist.
				List<String> columns = Arrays.asList(dbSettings.getColumnNames());
				
				// Passing false to each store method fills the field without writing the same
				// value back to the row it came from.
				storeAudioLevel(dbSettings.getInt(columns.indexOf("audioLevel")), false);
				// Booleans are stored as integers, and only 1 reads as true; 0, or any other value
				// such as 2, gives false.
				storeAutoLoginRemote(dbSettings.getInt(columns.indexOf("autoLoginRemote")) == 1 ? true : false, false);
				storeBrightnessLevel(dbSettings.getInt(columns.indexOf("brightnessLevel")), false);
				storeConnectionLostVolume(dbSettings.getInt(columns.indexOf("connectionLostVolume")), false);
				storeHomeNetworkName(dbSettings.getString(columns.indexOf("homeNetworkName")), false);
				storeGcmRegistrationID(dbSettings.getString(columns.indexOf("gcmRegistrationID")), false);
				// When the column is absent the bridge name field stays null.
				if (columns.indexOf("homeBridgeName") != -1)
				{
					storeHomeBridgeName(dbSettings.getString(columns.indexOf("homeBridgeName")), false);
				}
				// Stored text goes through nativeDecrypt, so the field holds plain text; a NULL
				// column skips the native call and stores null.
				if (!dbSettings.isNull(columns.indexOf("homeNetworkPassword"))) {
					storeHomeNetworkPassword(NativeEncryptionHooks.nativeDecrypt(dbSettings.getString(columns.indexOf("homeNetworkPassword"))), false);
				} else {
					storeHomeNetworkPassword(dbSettings.getString(columns.indexOf("homeNetworkPassword")), false);
				}
				try {
					// The text is parsed with the yyyy-MM-dd pattern, so a loaded date always
					// falls at midnight of that day in the default time zone. Text that does not
					// parse is logged, and lastSyncDate stays null.
					storeLastSyncDate(dateFormat.parse(dbSettings.getString(columns.indexOf("lastSyncDate"))), false);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				storePrivacyMode(dbSettings.getInt(columns.indexOf("privacyMode")) == 1 ? true : false, false);
				storeShowHome(dbSettings.getInt(columns.indexOf("showHome")) == 1 ? true : false, false);
				storeSiteURL(dbSettings.getString(columns.indexOf("siteURL")), false);
				storeServiceURL(dbSettings.getString(columns.indexOf("serviceURL")), false);
				storeSoundThresholdLevel(dbSettings.getInt(columns.indexOf("soundThresholdLevel")), false);
				storeSoundTone(dbSettings.getString(columns.indexOf("soundTone")), false);
				storeSoundVibrate(dbSettings.getInt(columns.indexOf("soundVibrate")) == 1 ? true : false, false);
				storeTemperatureFormat(dbSettings.getString(columns.indexOf("temperatureFormat")), false);
				storeUseBackgroundAudio(dbSettings.getInt(columns.indexOf("useBackgroundAudio")) == 1 ? true : false, false);
				storeUseCellularNetwork(dbSettings.getInt(columns.indexOf("useCellularNetwork")) == 1 ? true : false, false);
				storeVideoCellTimeout(dbSettings.getInt(columns.indexOf("videoCellTimeout")), false);
				storeVideoFrozenTimeout(dbSettings.getInt(columns.indexOf("videoFrozenTimeout")), false);
				storeVideoWiFiTimeout(dbSettings.getInt(columns.indexOf("videoWiFiTimeout")), false);
			}
		}
		
		// The cursor is closed before the helper so its resources are released while the database
		// is still open.
		dbSettings.close();

		// Closing the helper closes the database, so the database field refers to a closed handle
		// until the next openDatabase call; every setter reopens it first.
		databaseHelper.close();	
	}
	
	/**
	 * Shared by load and save. Only year, month and day are kept, so the time of day in a saved
	 * date is dropped.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private Context context;
	
	/**
	 * Public, but only usable between an openDatabase call and the next databaseHelper.close.
	 */
	public SQLiteDatabase database;
	public SettingsDbHelper databaseHelper;

	/**
	 * Boxed types let every setting be null, either before anything is loaded or when the stored
	 * column is NULL.
	 */
	private Boolean autoLoginRemote;
	/**
	 * The constructor never reads this field, so after startup it is null until setWakeSensitivity
	 * is called.
	 */
	private Integer wakeSensitivity;

	private String gcmRegistrationID;
	private String homeNetworkName;
	private String homeBridgeName;
	private String homeNetworkPassword;
	private Boolean useBackgroundAudio;
	private Boolean useCellularNetwork;
	
	private String temperatureFormat;

	private Integer videoWiFiTimeout;
	private Integer videoCellTimeout;
	private Integer videoFrozenTimeout;
	
	private Boolean soundVibrate;
	private Integer connectionLostVolume;
	
	private String soundTone;
	private Integer soundThresholdLevel;
	private Boolean privacyMode;
	private Integer brightnessLevel;
	private String siteURL;
	private String serviceURL;
	private Integer audioLevel;
	
	/**
	 * Like wakeSensitivity, this is written by its setter but never loaded by the constructor, so
	 * it starts as null.
	 */
	private String wanIPAddress;
	private Date lastSyncDate;
	private Boolean showHome;

	/**
	 * getWritableDatabase may create or upgrade the database through the helper, and it throws
	 * SQLException if the file cannot be opened for writing.
	 */
	public final void openDatabase() throws SQLException { 
	    this.database = databaseHelper.getWritableDatabase();
	}
	
	public Boolean getAutoLoginRemote() {
		return autoLoginRemote;
	}

	public void setAutoLoginRemote(Boolean autoLoginRemote) {
		storeAutoLoginRemote(autoLoginRemote, true);
	}

	/**
	 * The field is set even when persistData is false. With true, the update has no where clause,
	 * so the value goes into every row of Application; with an empty table no row changes and only
	 * memory is updated.
	 */
	private void storeAutoLoginRemote(Boolean autoLoginRemote, Boolean persistData)
	{
		this.autoLoginRemote = autoLoginRemote;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    // SQLite has no boolean type, so true is stored as 1 and false as 0, which the
		    // constructor's == 1 check reads back.
		    values.put("autoLoginRemote", autoLoginRemote);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	// The helper is closed after each write, so a setter leaves no database open.
	    	databaseHelper.close();
		}
	}

	public Integer getWakeSensitivity() {
		return wakeSensitivity;
	}

	public void setWakeSensitivity(Integer wakeSensitivity) {
		// persistData is a constant true here, so the block below always runs.
		Boolean persistData = true;
		
		this.wakeSensitivity = wakeSensitivity;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("wakeSensitivity", wakeSensitivity);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}	
		
		
	}

	public String getHomeNetworkName() {
		return homeNetworkName;
	}

	public void setHomeNetworkName(String homeNetworkName) {
		storeHomeNetworkName(homeNetworkName, true);
	}

	private void storeHomeNetworkName(String homeNetworkName, Boolean persistData)
	{
		this.homeNetworkName = homeNetworkName;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("homeNetworkName", homeNetworkName);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}
	}

	public String getHomeBridgeName() {
		return homeBridgeName;
	}

	public void setHomeBridgeName(String homeBridgeName) {
		storeHomeBridgeName(homeBridgeName, true);
	}

	/**
	 * Unlike the other store methods, this one checks the schema before writing.
	 */
	private void storeHomeBridgeName(String homeBridgeName, Boolean persistData)
	{
		this.homeBridgeName = homeBridgeName;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("homeBridgeName", homeBridgeName);

	    	openDatabase();
	    	
			// Older databases may not have this column yet
			Cursor appData = database.rawQuery("SELECT * FROM Application LIMIT 1", null);
			// A LIMIT 1 query is enough, because a cursor reports column names even when it holds
			// no rows.
			List<String> columns = Arrays.asList(appData.getColumnNames());
			appData.close();
			
			// Without the column only the in-memory name changes, and it is lost when settings are
			// next loaded.
			if (columns.contains("homeBridgeName"))
			{
		    	database.update("Application", values, null, null);
			}
	    	
	    	databaseHelper.close();
		}
	}	
	
	public String getHomeNetworkPassword() {
		return homeNetworkPassword;
	}

	public void setHomeNetworkPassword(String homeNetworkPassword) {
		storeHomeNetworkPassword(homeNetworkPassword, true);
	}	
	
	private void storeHomeNetworkPassword(String homeNetworkPassword, Boolean persistData)
	{
		this.homeNetworkPassword = homeNetworkPassword;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    // Only non-null passwords are encrypted; a null is written as NULL, which is the case
		    // the constructor's isNull check routes around nativeDecrypt.
		    if (homeNetworkPassword != null)
		    {
			    // The database holds the encrypted form while the field keeps the plain text the
			    // caller passed.
			    values.put("homeNetworkPassword", NativeEncryptionHooks.nativeEncrypt(homeNetworkPassword));
		    }
		    else
		    {
				values.put("homeNetworkPassword", homeNetworkPassword);
			}
		    
	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}
	}

	public Boolean getUseBackgroundAudio() {
		return useBackgroundAudio;
	}

	public void setUseBackgroundAudio(Boolean useBackgroundAudio) {
		storeUseBackgroundAudio(useBackgroundAudio, true);
	}

	private void storeUseBackgroundAudio(Boolean useBackgroundAudio, Boolean persistData)
	{
		this.useBackgroundAudio = useBackgroundAudio;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("useBackgroundAudio", useBackgroundAudio);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}	
	
	public Boolean getUseCellularNetwork() {
		return useCellularNetwork;
	}

	public void setUseCellularNetwork(Boolean useCellularNetwork) {
		storeUseCellularNetwork(useCellularNetwork, true);
	}

	private void storeUseCellularNetwork(Boolean useCellularNetwork, Boolean persistData)
	{
		this.useCellularNetwork = useCellularNetwork;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("useCellularNetwork", useCellularNetwork);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}	
	
	public String getTemperatureFormat() {
		return temperatureFormat;
	}

	public void setTemperatureFormat(String temperatureFormat) {
		storeTemperatureFormat(temperatureFormat, true);
	}	
	
	private void storeTemperatureFormat(String temperatureFormat, Boolean persistData)
	{
		this.temperatureFormat = temperatureFormat;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("temperatureFormat", temperatureFormat);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}
	}

	public Integer getVideoWiFiTimeout() {
		return videoWiFiTimeout;
	}

	public void setVideoWiFiTimeout(Integer videoWiFiTimeout) {
		storeVideoWiFiTimeout(videoWiFiTimeout, true);
	}

	private void storeVideoWiFiTimeout(Integer videoWiFiTimeout, Boolean persistData)
	{
		this.videoWiFiTimeout = videoWiFiTimeout;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("videoWiFiTimeout", videoWiFiTimeout);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}	
	
	public Integer getVideoCellTimeout() {
		return videoCellTimeout;
	}

	public void setVideoCellTimeout(Integer videoCellTimeout) {
		storeVideoCellTimeout(videoCellTimeout, true);
	}

	private void storeVideoCellTimeout(Integer videoCellTimeout, Boolean persistData)
	{
		this.videoCellTimeout = videoCellTimeout;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("videoCellTimeout", videoCellTimeout);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}
	
	public Integer getVideoFrozenTimeout() {
		return videoFrozenTimeout;
	}

	public void setVideoFrozenTimeout(Integer videoFrozenTimeout) {
		storeVideoFrozenTimeout(videoFrozenTimeout, true);
	}

	private void storeVideoFrozenTimeout(Integer videoFrozenTimeout, Boolean persistData)
	{
		this.videoFrozenTimeout = videoFrozenTimeout;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("videoFrozenTimeout", videoFrozenTimeout);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}

	public Boolean getSoundVibrate() {
		return soundVibrate;
	}

	public void setSoundVibrate(Boolean soundVibrate) {
		storeSoundVibrate(soundVibrate, true);
	}

	private void storeSoundVibrate(Boolean soundVibrate, Boolean persistData)
	{
		this.soundVibrate = soundVibrate;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("soundVibrate", soundVibrate);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}

	public Integer getConnectionLostVolume() {
		return connectionLostVolume;
	}

	public void setConnectionLostVolume(Integer connectionLostVolume) {
		storeConnectionLostVolume(connectionLostVolume, true);
	}

	private void storeConnectionLostVolume(Integer connectionLostVolume, Boolean persistData)
	{
		this.connectionLostVolume = connectionLostVolume;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("connectionLostVolume", connectionLostVolume);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}
	
	public String getSoundTone() {
		return soundTone;
	}

	/**
	 * Unlike the other setters this returns a result: true only if at least one row was updated.
	 */
	public final Boolean setSoundTone(String soundTone) {
		return this.storeSoundTone(soundTone, true);
	}

	/**
	 * With persistData false no write happens and false is returned, so the constructor's call
	 * always yields false.
	 */
	private Boolean storeSoundTone(String soundTone, Boolean persistData)
	{
		this.soundTone = soundTone;
		Boolean result = false;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("soundTone", soundTone);

	    	openDatabase();
	    	
	    	int updateCount = database.update("Application", values, null, null);
	    	
	    	// update returns the number of rows changed; an empty table gives 0 and therefore
	    	// false.
	    	result = (updateCount > 0);

	    	databaseHelper.close();
		}
		
		return result;
	}

	public Integer getSoundThresholdLevel() {
		return soundThresholdLevel;
	}

	public void setSoundThresholdLevel(Integer soundThresholdLevel) {
		storeSoundThresholdLevel(soundThresholdLevel, true);
	}

	private void storeSoundThresholdLevel(Integer soundThresholdLevel, Boolean persistData)
	{
		this.soundThresholdLevel = soundThresholdLevel;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("soundThresholdLevel", soundThresholdLevel);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}	
	
	public Boolean getPrivacyMode() {
		return privacyMode;
	}

	public void setPrivacyMode(Boolean privacyMode) {
		storePrivacyMode(privacyMode, true);
	}

	private void storePrivacyMode(Boolean privacyMode, Boolean persistData)
	{
		this.privacyMode = privacyMode;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("privacyMode", privacyMode);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}				
	}

	public Integer getBrightnessLevel() {
		return brightnessLevel;
	}

	public void setBrightnessLevel(Integer brightnessLevel) {
		storeBrightnessLevel(brightnessLevel, true);
	}

	private void storeBrightnessLevel(Integer brightnessLevel, Boolean persistData)
	{
		this.brightnessLevel = brightnessLevel;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("brightnessLevel", brightnessLevel);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}
	}

	public String getSiteURL() {
		return siteURL;
	}

	public void setSiteURL(String siteURL) {
		storeSiteURL(siteURL, true);
	}

	private void storeSiteURL(String siteURL, Boolean persistData)
	{
		this.siteURL = siteURL;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("siteURL", siteURL);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		storeServiceURL(serviceURL, true);
	}

	private void storeServiceURL(String serviceURL, Boolean persistData)
	{
		this.serviceURL = serviceURL;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("serviceURL", serviceURL);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}
	}

	public Integer getAudioLevel() {
		return audioLevel;
	}

	public void setAudioLevel(Integer audioLevel) {
		storeAudioLevel(audioLevel, true);
	}

	private void storeAudioLevel(Integer audioLevel, Boolean persistData)
	{
		this.audioLevel = audioLevel;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("audioLevel", audioLevel);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}
	}
	
	public String getWanIPAddress() {
		return wanIPAddress;
	}

	public void setWanIPAddress(String wanIPAddress) {
		// persistData is a constant true, so the setter always writes the address to the table.
		Boolean persistData = true;
		this.wanIPAddress = wanIPAddress;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("wanIPAddress", wanIPAddress);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}

	public Date getLastSyncDate() {
		return lastSyncDate;
	}
	
	public void setLastSyncDate(Date lastSyncDate) {
		storeLastSyncDate(lastSyncDate, true);
	}

	/**
	 * Public, unlike the other store methods, so outside callers can pass false to change only the
	 * in-memory date.
	 */
	public final void storeLastSyncDate(Date lastSyncDate, Boolean persistData)
	{
		this.lastSyncDate = lastSyncDate;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    // format turns the date into year-month-day text; a date set in the afternoon is read
		    // back at startup as midnight of the same day.
		    values.put("lastSyncDate", dateFormat.format(lastSyncDate));

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}

	public Boolean getShowHome() {
		return showHome;
	}
	
	public void setShowHome(Boolean showHome) {
		storeShowHome(showHome, true);
	}
	
	/**
	 * Same pattern as the other flags: the Boolean is saved as 1 or 0 and read back as true only
	 * for 1.
	 */
	private void storeShowHome(Boolean showHome, Boolean persistData)
	{
		this.showHome = showHome;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("showHome", showHome);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}		
	}	

	public String getGcmRegistrationID() {
		return gcmRegistrationID;
	}
	
	public void setGcmRegistrationID(String gcmRegistrationID) {
		storeGcmRegistrationID(gcmRegistrationID, true);
	}
	
	/**
	 * The ID is stored exactly as passed, and a null writes NULL to the column.
	 */
	private void storeGcmRegistrationID(String gcmRegistrationID, Boolean persistData)
	{
		this.gcmRegistrationID = gcmRegistrationID;
		
		if (persistData)
		{
		    ContentValues values = new ContentValues();
		    values.put("gcmRegistrationID", gcmRegistrationID);

	    	openDatabase();
	    	database.update("Application", values, null, null);
	    	
	    	databaseHelper.close();
		}
	}	
}
