/*
 * Holds one message row and loads the whole Messages table into the shared AppState.messages,
 * keyed by code and language. loadAll must run before findByCode or hasCode, and those two read
 * only English entries. The instance that calls loadAll only carries the database connection; each
 * row becomes a new Message. findByCode hands out a shallow copy with escaped line breaks
 * expanded, so the cached entry keeps the text as stored.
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

/**
 * 
 * Message POJO
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Message implements Cloneable {
    private Integer id; // pk
    /**
     * Together with language this forms the AppState.messages key, e.g. code 12 and language EN
     * give 12_EN.
     */
    private Integer code; // message code
    private String title;  // message title
    private String body;  // message body
    private String language;  // message language
    private String logic;  // message logic

	/**
	 * Delegates to copy, so clone and copy yield the same shallow copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
	        return this.copy();
	    }
	    
	    /**
	     * super.clone copies the fields one by one, so the copy shares the immutable Integer and
	     * String values and the database and dbHelper references. Because the class implements
	     * Cloneable, the catch is not expected to run; it rethrows unchecked so callers of copy
	     * need no throws clause.
	     */
	    private Message copy() {
	        try {
	            return (Message)super.clone();
	        } catch(CloneNotSupportedException ex)
	        {
	        	ex.printStackTrace();
	            throw new RuntimeException();
	        }
	}
    
    /**
     * Column positions are found by name through the cursor's column list, so the order of columns
     * in the table does not matter. The calling object's own fields are never filled.
     */
    public final void loadAll(Context ctx) {
		this.dbHelper = new SettingsDbHelper(ctx);
        this.openDatabase();
        Cursor c = database.query("Messages", null, null, null, null, null, null);
        if (c.getCount() != 0) {
            if (c.moveToFirst()){
                while (c.isAfterLast() == false){
                	Message msg = new Message();
                	List<String> columns = Arrays.asList(c.getColumnNames());
                	
                	msg.setBody(c.getString(columns.indexOf("body")));
                	msg.setId        (c.getInt       (columns.indexOf("id" )));
                	msg.setCode      (c.getInt       (columns.indexOf("code" )));
                	msg.setLanguage  (c.getString    (columns.indexOf("language" )));
                	msg.setLogic     (c.getString    (columns.indexOf("logic" )));
                	msg.setTitle     (c.getString    (columns.indexOf("title" )));
 
                 	// Code and language are joined with an underscore; findByCode and hasCode
                 	// build the same form with _EN, so a change here must be matched there.
                 	AppState.messages.put(msg.getCode() + "_" + msg.getLanguage(), msg);
                     
                     c.moveToNext();
                }
            }
        }
        c.close();
        dbHelper.close();
    }
    
    /**
     * Reads only the _EN entry, which loadAll must already have stored. It works on a copy because
     * the replacement below would otherwise alter the cached message. The two-character sequence
     * backslash-n becomes a real line break, so Hello\nWorld splits into two lines.
     */
    public static Message findByCode(Integer code) {
    	Message msg = AppState.messages.get(new StringBuilder().append(code).append("_EN").toString()).copy();

    	// substitute newlines
    	msg.setBody(msg.getBody().replace("\\n","\n"));
    	return msg;
    }
    
    /**
     * Uses the same _EN key as findByCode, so a true result means findByCode has an entry to copy.
     */
    public static boolean hasCode(Integer code) {
    	return AppState.messages.containsKey(new StringBuilder().append(code).append("_EN").toString());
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
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the code
	 */
	public Integer getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(Integer code) {
		this.code = code;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @param body the message body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @param language the message language
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @return the logic
	 */
	public String getLogic() {
		return logic;
	}

	/**
	 * @param logic the message logic
	 */
	public void setLogic(String logic) {
		this.logic = logic;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("id : " ).append(code).append(" : "). append(title).append(" : ").append(body).toString();
	}
}
