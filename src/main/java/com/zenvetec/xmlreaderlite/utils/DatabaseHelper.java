/*
 * Defines the SQLite database "xmlreader" at version 1. The first time it is opened, it creates
 * five tables: localized strings, templates and themes with checksums, bookmarks with a name and
 * address, and local files with a name and content. Bookmarks and local files carry an orden
 * column that DatabaseManager sorts by.
 */
package com.zenvetec.xmlreaderlite.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private Context cont;

	private static final String DATABASE_NAME = "xmlreader";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. onCreate runs only
	 * for a new database, so new or changed tables must be created in both places.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String CREATE_BOOKMARKS_TABLE = "CREATE TABLE bookmarks ( id integer NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "name text NOT NULL,  address text NOT NULL, orden integer);";
	/**
	 * template_id and theme_id are plain integers with no foreign key constraint.
	 */
	private static final String CREATE_LOCALIZED_TABLE = "CREATE TABLE localized_strings ( id integer NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "language_code text NOT NULL, value text NOT NULL, template_id integer,theme_id integer);";
	private static final String CREATE_TEMPLATES_TABLE = "CREATE TABLE templates ( id integer NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "name text NOT NULL,  checksum text NOT NULL);";
	private static final String CREATE_THEMES_TABLE = "CREATE TABLE themes (" +
				"id integer NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"name text NOT NULL," +
				"checksum text NOT NULL);";
	private static final String CREATE_LOCALFILES_TABLE = "CREATE TABLE local_files ( id integer NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "name text NOT NULL,  content text NOT NULL, orden integer);";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.cont = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failing statement is only logged, and the statements after it are skipped. That leaves
		// only the tables created so far.
		try {
			db.execSQL(CREATE_LOCALIZED_TABLE);
			db.execSQL(CREATE_TEMPLATES_TABLE);
			db.execSQL(CREATE_THEMES_TABLE);
			db.execSQL(CREATE_BOOKMARKS_TABLE);
			db.execSQL(CREATE_LOCALFILES_TABLE);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
