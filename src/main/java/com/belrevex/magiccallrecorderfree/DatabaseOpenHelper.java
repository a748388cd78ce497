package com.belrevex.magiccallrecorderfree;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//Class abstracts creation and version management of the app's database.
public class DatabaseOpenHelper extends SQLiteOpenHelper
{
	// public constructor
	public DatabaseOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version)
	{
		// The version passed by DatabaseConnector is always 1. onUpgrade is therefore never
		// called, and a schema change here reaches only fresh installs.
		super(context, name, factory, version);
	} // end DatabaseOpenHelper constructor

	// creates the favorites, contacts and call block tables when the database is created
	@Override
	public void onCreate(SQLiteDatabase db)
	{ 
		// onCreate runs only when the database file does not yet exist, so these tables are built
		// once per install.
		String favs = "CREATE TABLE favorites (_id integer primary key autoincrement, r_name string not null, country string not null, genre string not null);";
		String createQuery = "CREATE TABLE contacts" +
				"(_id integer primary key autoincrement, contact_number string not null, contact_name string not null, state string not null);";
		String createQueryBlock = "CREATE TABLE contacts_call_block" +
				"(_id integer primary key autoincrement, contact_number string not null, contact_name string not null, sms_on string not null, contact_sms string not null, state string not null);";
		// All three tables are created in one pass. Each later query or insert in
		// DatabaseConnector expects these exact column names.
		db.execSQL(favs);
		db.execSQL(createQuery);
		db.execSQL(createQueryBlock);

	} // end method onCreate

	// schema upgrades are not handled
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{ 

	} // end method onUpgrade
} // end class DatabaseOpenHelper
