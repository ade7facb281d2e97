package com.telsarel.mscsecure.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.database.SettingsDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SupportedDevice {

	/**
	 * static flag controlling reload:
	 *  when it's set to false reload does nothing
	 */
	public static boolean enabled = true;

	public SupportedDevice(){}
	
	/**
	 * Only the application context is kept. The helper is closed at once, and each database method
	 * opens it again when needed.
	 */
	public SupportedDevice(Context context){
		this.context = context.getApplicationContext();
		this.dbHelper = new SettingsDbHelper(context);
		this.dbHelper.close();
	}
	
	private Context context;
	
	/**
	 * Check if a device of the given type is in the database
	 * @param ctx
	 * @param deviceType
	 * @return
	 */
	public final boolean existsForType(Context ctx, int deviceType){
		this.dbHelper = new SettingsDbHelper(ctx);
        this.openDatabase();
        boolean ret = false;        
        // ret is true when at least one row has this deviceType.
        Cursor c = database.query("SupportedDevices",
        		null,
        		"deviceType=?", 
        		new String []{Integer.toString(deviceType)},
        		null,null,null);
        
        if (c.getCount() != 0) {           
            if (c.moveToFirst()){
                ret = true;
            }
        }
        c.close();
        this.dbHelper.close();
        return ret;
	}
    
    public SQLiteDatabase database;
    public SettingsDbHelper dbHelper;
    
    public final void openDatabase() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    private Integer id; // primary key
    private Integer deviceType;
    private Integer unitType;
    
    /**
     * reloads the supported devices into the app state
     * @param ctx
     */
    public static void reload(Context ctx){
    	// Assigns a new list rather than changing the old one, so anyone holding the old list
    	// keeps its contents.
    	if(enabled){
    		AppState.supportedDevices = new SupportedDevice(ctx).loadAll(ctx);
    	}
    }

	/**
	 * Returns one object per row of SupportedDevices, and an empty table gives an empty list.
	 * Fields are filled with persist false, so loading neither writes back nor calls reload, which
	 * would run loadAll again.
	 */
	public final List<SupportedDevice> loadAll(Context ctx){
		
		this.dbHelper = new SettingsDbHelper(ctx);
        this.openDatabase();
        List<SupportedDevice> list = new ArrayList<SupportedDevice>();
        
        // select all supported devices
        Cursor c = database.query("SupportedDevices", 
        		null, 
        		null,
        		null,
        		null, null, null);

        if (c.getCount() != 0) {
        	c.moveToFirst();
            while (c.isAfterLast() == false){
            	List<String> columns = Arrays.asList(c.getColumnNames());
            	// Each row object gets this instance's context, so loadAll needs an instance built
            	// with a Context. With the no-argument constructor, context is null and this call
            	// throws.
            	SupportedDevice device = new SupportedDevice(this.context);
            	device.persistId(c.getInt(columns.indexOf("id")), false);
            	device.persistDeviceType(c.getInt(columns.indexOf("deviceType")), false);
            	device.persistUnitType(c.getInt(columns.indexOf("unitType")), false);
                list.add(device);
    			
                c.moveToNext();
            }
        }
        c.close();
        this.dbHelper.close();
        return list;
	}
    
	public Integer getId() {
		return this.id;
	}
	
	/**
	 * Sets the id and writes it to the database
	 * @param id
	 */
	public void setId(Integer id) {
		this.persistId(id, true);
	}
	
	/**
	 * With persist true, this writes the column, closes the database and then rebuilds
	 * AppState.supportedDevices. That path needs dbHelper and context, which only the Context
	 * constructor or a prior loadAll sets. The row is matched by the id it had before this call.
	 */
	private void persistId(Integer id, Boolean persist){
		Integer oldId = this.id;
		this.id = id;
		if(persist){
			ContentValues values = new ContentValues();
			values.put("id", id);
			this.openDatabase();
			this.database.update("SupportedDevices", values, "id=?",  new String []{Integer.toString(oldId)});
			this.dbHelper.close();
			reload(this.context);
		}

	}

	public Integer getDeviceType() {
		return this.deviceType;
	}
	
	/**
	 * Sets the deviceType for the current device object 
	 * @param deviceType
	 */
	public void setDeviceType(Integer deviceType) {
		// Only the field changes; nothing is written and no reload happens.
		this.persistDeviceType(deviceType, false);

	}
	
	private void persistDeviceType(Integer deviceType, Boolean persist){
		this.deviceType = deviceType;
		if(persist){
			ContentValues values = new ContentValues();
			values.put("deviceType", deviceType);
			this.openDatabase();
			// The row is matched by the current id, so id must be set first; a null id throws when
			// it is unboxed.
			this.database.update("SupportedDevices", values, "id=?",  new String []{Integer.toString(getId())});
			this.dbHelper.close();
			reload(this.context);
		}
	}
	
	public Integer getUnitType() {
		return this.unitType;
	}

	/**
	 * Sets the unitType for the current device object 
	 * @param unitType
	 */
	public void setUnitType(Integer unitType) {
		// Same as setDeviceType: the database is not touched.
		this.persistUnitType(unitType, false);
	}
	
	private void persistUnitType(Integer unitType, Boolean persist){
		this.unitType = unitType;
		if(persist){
			ContentValues values = new ContentValues();
			values.put("unitType", unitType);
			this.openDatabase();
			this.database.update("SupportedDevices", values, "id=?",  new String []{Integer.toString(getId())});
			this.dbHelper.close();
			reload(this.context);
		}
	}

}
