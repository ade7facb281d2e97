/*
 * Models one row of the Properties table, holding its id, name and uuid. loadAll opens the
 * database through a new helper and reads every row into a fresh list. It closes the cursor and
 * helper and returns the list rather than caching it. toString exposes only the name.
 */
package com.telsarel.mscsecure.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telsarel.mscsecure.database.SettingsDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * Property POJO
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Property implements Cloneable {
	public Property(){

	}
	
	/**
	 * id must be a decimal integer string: Integer.valueOf("7") gives 7, while a non-numeric
	 * string throws NumberFormatException.
	 */
	public Property(String id, String name, String uuid){
		this.id = Integer.valueOf(id);
		this.name = name;
		this.uuid = uuid;
	}
	
    /**
     * Each call makes a new helper and returns a new list, which is empty when the table has no
     * rows. The calling instance only holds the connection.
     */
    public final List<Property> loadAll(Context ctx) {
		this.dbHelper = new SettingsDbHelper(ctx);
        this.openDatabase();
        List<Property> list = new ArrayList<Property>();
        
        Cursor c = database.query("Properties", null, null, null, null, null, null);
        if (c.getCount() != 0) {
            if (c.moveToFirst()){
                while (c.isAfterLast() == false){
                	Property item = new Property();
                	List<String> columns = Arrays.asList(c.getColumnNames());
                	item.setId(c.getInt(columns.indexOf("id")));
                	item.setName(c.getString(columns.indexOf("uuid")));
                	item.setUuid(c.getString(columns.indexOf("name")));
                	list.add(item);
                     c.moveToNext();
                }
            }
        }
        c.close();
        dbHelper.close();
        return list;
    }

    public SQLiteDatabase database;
    public SettingsDbHelper dbHelper;
    private Integer id; // primary key
	private String name; // local name
	private String uuid; // UUID of the property
	
    /**
     * dbHelper must be set first, as loadAll does just before.
     */
    public final void openDatabase() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * Wherever a Property is turned into text, only the name shows, and a null name gives a null
	 * result.
	 */
	@Override 
	public String toString() {
		return this.name;
	}
}
