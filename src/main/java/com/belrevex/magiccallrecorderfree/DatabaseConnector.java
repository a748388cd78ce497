/*
 * Wraps the app's SQLite database and its two contact tables. The contacts table holds numbers
 * whose calls are recorded (state save) or ignored (state ignore). The contacts_call_block table
 * holds numbers that are blocked, also stored as state save, or ignored, together with an SMS flag
 * and reply text. Every number argument passes through the same normalization before it is stored
 * or looked up. Read methods return cursors over the shared database field and expect open() to
 * have been called, with the connection kept open while the cursor is read; write methods open and
 * close the connection themselves.
 */
package com.belrevex.magiccallrecorderfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

//Class handles database connection and manipulation
public class DatabaseConnector {

	/**
	 * Name of the SQLite file opened by the helper with version 1; DatabaseOpenHelper creates the
	 * tables on the first open.
	 */
	private static final String DB_NAME = "SmartCallRecorder"; // database name
	/**
	 * Connection set by open() and used by every query; it stays null until open() runs.
	 */
	private SQLiteDatabase database; // database obj
	private DatabaseOpenHelper dbOpenHelper; // database helper obj
	private SQLiteDatabase db;
	Context context;


	// public constructor for DatabaseConnector
	public DatabaseConnector(Context context)
	{
		// create a new DatabaseOpenHelper
		dbOpenHelper = new DatabaseOpenHelper(context, DB_NAME, null, 1);	
		this.context=context;
	} // end DatabaseConnector constructor
/**
 * Leaves dbOpenHelper null, so open() and every write method need an instance built with the
 * Context constructor.
 */
public DatabaseConnector()
	{

		
	} // end DatabaseConnector constructor


	// open the database connection
	public void open() throws SQLException
	{
		// create or open a database for reading/writing
		database = dbOpenHelper.getWritableDatabase();
	} // end method open

	// close the database connection
	public void close() 
	{
		// The null check makes close() do nothing before the first open().
		if (database != null)
			database.close(); // close the database connection
	} // end method close


	// retrieves the contacts whose calls are recorded
	
	public Cursor getContactsToSave()
	{
		// Rows are ordered by the autoincrement _id, so entries come back in insertion order.
		return database.query("contacts", new String[] 
				{"_id", "contact_name", "contact_number", "state"}, "state= \"save\"", null, null, null, "_id");
	}

	public Cursor getContactsToIgnore()
	{
		return database.query("contacts", new String[] 
				{"_id", "contact_name", "contact_number", "state"}, "state= \"ignore\"", null, null, null, "_id");
	}

	/**
	 * Strips whitespace, hyphens and parentheses so the lookup matches the form written by
	 * insertContactToSaveOrIgnore: (555) 123-4567 becomes 5551234567. The number is passed as a
	 * bound argument, while the state is a literal in the clause.
	 */
	public Cursor getContactToSaveRecByNumber(String number){
		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		return database.query("contacts", new String[] {"_id","contact_number", "state"}, "contact_number=? AND state= \"save\"", new String[] {num}, null, null, "_id");
	}

	public Cursor getContactToIgnoreRecByNumber(String number){
		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		return database.query("contacts", new String[] {"_id","contact_number", "state"}, "contact_number=? AND state= \"ignore\"", new String[] {num}, null, null, "_id");
	}


	/**
	 * Moves a number from ignore to save only if it is currently ignored; a number with no ignore
	 * row is left unchanged.
	 */
	public void updateIgnoreToSave(String number)
	{
		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		ContentValues newCon = new ContentValues();
		newCon.put("state", "save");
		open();
		database.update("contacts", newCon, "contact_number=? AND state=\"ignore\"", new String[] {num});
		close();
	}
	public void updateSaveToIgnore(String number)
	{
		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		ContentValues newCon = new ContentValues();
		newCon.put("state", "ignore");
		open();
		database.update("contacts", newCon, "contact_number=? AND state=\"save\"", new String[] {num});
		close();
	}

	/**
	 * Inserts without checking for an existing row, and the schema has no unique constraint, so
	 * the same number can be stored more than once; the state is written as given.
	 */
	public void insertContactToSaveOrIgnore(String name, String number, String state)
	{
		ContentValues newCon = new ContentValues();
		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		newCon.put("contact_name", name);
		newCon.put("contact_number", num);
		newCon.put("state", state);
		open();
		database.insert("contacts", null, newCon);
		close();
	}
	/**
	 * Deletes every row for the number in contacts, whatever its state.
	 */
	public void deleteContact(String number)
	{
		open(); // open the database

		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		database.delete("contacts", "contact_number=?", new String[] {num});
		close(); 
	}
	/**
	 * Clears all save rows; deleteContactIgnore does the same for ignore rows.
	 */
	public void deleteContactSave()
	{
		open(); // open the database
		database.delete("contacts", "state= \"save\"", null);
		close(); 
	}
	public void deleteContactIgnore()
	{
		open(); 
		database.delete("contacts", "state= \"ignore\"", null);
		close(); 
	}
	/**
	 * Blocked numbers use state save in contacts_call_block; this cursor also returns sms_on and
	 * contact_sms.
	 */
	public Cursor getContactsToBlock()
	{
		return database.query("contacts_call_block", new String[] 
				{"_id", "contact_name", "contact_number", "sms_on", "contact_sms", "state"}, "state= \"save\"", null, null, null, "_id");
	}

	public Cursor getContactsToIgnoreBlock()
	{
		return database.query("contacts_call_block", new String[] 
				{"_id", "contact_name", "contact_number", "state"}, "state= \"ignore\"", null, null, null, "_id");
	}

	public Cursor getContactToBlockByNumber(String number){
		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		return database.query("contacts_call_block", new String[] {"_id","contact_number", "sms_on", "contact_sms"}, "contact_number=? AND state= \"save\"", new String[] {num.replaceAll("\\s+", "")}, null, null, "_id");
	}

	public Cursor getContactToIgnoreBlockByNumber(String number){
	String num = number.replaceAll("\\s+", "");
	num = num.replaceAll("-","");
	num = num.replaceAll("\\(","");
	num = num.replaceAll("\\)","");
	return database.query("contacts_call_block", new String[] {"_id","contact_number", "sms_on", "contact_sms"}, "contact_number=? AND state= \"ignore\"", new String[] {num}, null, null, "_id");
}


	/**
	 * Switching to blocked writes state save, the same value that getContactsToBlock filters on.
	 */
	public void updateIgnoreToBlock(String number)
	{
		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		ContentValues newCon = new ContentValues();
		newCon.put("state", "save");
		open();
		database.update("contacts_call_block", newCon, "contact_number=? AND state=\"ignore\"", new String[] {num});
		close();
	}
	public void updateBlockToIgnore(String number)
	{
		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		ContentValues newCon = new ContentValues();
		newCon.put("state", "ignore");
		open();
		database.update("contacts_call_block", newCon, "contact_number=? AND state=\"save\"", new String[] {num});
		close();
	}
	/**
	 * Only changes the reply text of a blocked (save) row; an ignored row for the same number
	 * keeps its text.
	 */
	public void updateBlockSmsMessage(String number, String message)
	{
		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		ContentValues newCon = new ContentValues();
		newCon.put("contact_sms", message);
		open();
		database.update("contacts_call_block", newCon, "contact_number=? AND state=\"save\"", new String[] {num});
		close();
	}

	/**
	 * New rows always start with the default busy reply in contact_sms, which
	 * updateBlockSmsMessage can change later; smsOn is stored as the string passed in.
	 */
	public void insertContactToBlockOrIgnore(String name, String number, String state, String smsOn)
	{
		ContentValues newCon = new ContentValues();
		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		newCon.put("contact_name", name);
		newCon.put("contact_number", num);
		newCon.put("state", state);
		newCon.put("sms_on", smsOn);
		newCon.put("contact_sms", "Sorry! I'm Busy. I'll get back to you ASAP");
		open();
		database.insert("contacts_call_block", null, newCon);
		close();
	}
	/**
	 * Removes the number from contacts_call_block in both states and leaves the contacts table
	 * untouched.
	 */
	public void deleteContactBlockOrIgnore(String number)
	{
		open(); // open the database

		String num = number.replaceAll("\\s+", "");
		num = num.replaceAll("-","");
		num = num.replaceAll("\\(","");
		num = num.replaceAll("\\)","");
		database.delete("contacts_call_block", "contact_number=?", new String[] {num});
		close(); 
	}
	/**
	 * Empties the blocked list; deleteContactIgnoreBlock clears the ignore rows of the same table.
	 */
	public void deleteContactBlock()
	{
		open(); // open the database
		database.delete("contacts_call_block", "state= \"save\"", null);
		close(); 
	}
	public void deleteContactIgnoreBlock()
	{
		open(); 
		database.delete("contacts_call_block", "state= \"ignore\"", null);
		close(); 
	}



}
