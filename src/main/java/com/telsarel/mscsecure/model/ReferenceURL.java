/*
 * Loads the ReferenceURL table into the shared AppState.strings map from name to URL template, and
 * resolves those templates on demand. loadAll must run before resolve can find a key. resolve
 * fills the site and service placeholders from AppState.settings and the device placeholder with a
 * fixed value.
 */
package com.telsarel.mscsecure.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.database.SettingsDbHelper;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ReferenceURL {

	private Integer id;
	private String name;
	private String url;
	
	/**
	 * Each row is read into a temporary object, and only its name and url are kept. The id is read
	 * but not stored anywhere.
	 */
	public final void loadAll(Context ctx){
		this.dbHelper = new SettingsDbHelper(ctx);
        this.openDatabase();
        Cursor c = database.query("ReferenceURL", null, null, null, null, null, null);
        
        if (c.getCount() != 0) {
            if (c.moveToFirst()){
                while (!c.isAfterLast()){
                    ReferenceURL refurl = new ReferenceURL();
                    List<String> columns = Arrays.asList(c.getColumnNames());
                	refurl.setId(c.getInt(columns.indexOf("id")));
                	refurl.setName(c.getString(columns.indexOf("name")));
                	refurl.setUrl(c.getString(columns.indexOf("url")));
                	
                    AppState.strings.put(refurl.getName(), refurl.getUrl());
                     
                     c.moveToNext();
                }
            }
        }
        c.close();
        this.dbHelper.close();
	}
	
	/**
	 * resolve returns the ref name with service and site urls substituted
	 * @param key the reference name
	 * @return the resolved url
	 */
	public static String resolve(String key){
		// String.replace swaps every literal occurrence, with no regex, so with site URL S the
		// template [siteurl]/help?d=[device] becomes S/help?d=droid. The key must have been loaded
		// and AppState.settings set before this is called.
		return AppState.strings.get(key)
				.replace("[siteurl]", AppState.settings.getSiteURL())
				.replace("[serviceurl]", AppState.settings.getServiceURL())
				.replace("[device]", "droid");
	}
	
    public SQLiteDatabase database;
    public SettingsDbHelper dbHelper;
    
    /**
     * dbHelper must be set first; loadAll assigns it just before calling this.
     */
    public final void openDatabase() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }
	
	/**
	 * 
	 * GETTERS AND SETTERS
	 */
	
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
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	
	
}
