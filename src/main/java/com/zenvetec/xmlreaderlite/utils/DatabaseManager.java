/*
 * Reads and writes bookmarks and stored local files through DatabaseHelper. Each method opens the
 * database, runs one insert or query and closes it again, so no connection is held between calls.
 * Query rows map id, name, address or content, and orden into Favorite or LocalBookmarkFile
 * objects, sorted by orden. Lookups by name or id return the first match, or null when none is
 * found.
 */
package com.zenvetec.xmlreaderlite.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvetec.xmlreaderlite.domain.Favorite;
import com.zenvetec.xmlreaderlite.domain.LocalBookmarkFile;

import java.util.ArrayList;

public class DatabaseManager {

	private Context cont;
	private DatabaseHelper dbHelper;

	public DatabaseManager(Context contx) {
		this.cont = contx;
		this.dbHelper = new DatabaseHelper(this.cont);
	}

	/**
	 * Every new row gets orden 0, so sorting by orden doesn't order entries added here. Duplicate
	 * names are accepted, since the table has no unique constraint.
	 */
	public void insertNewBookmark(String name, String address) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		if (db != null) {
			ContentValues bookmark = new ContentValues();
			bookmark.put("name", name);
			bookmark.put("address", address);
			bookmark.put("orden", 0);
			db.insert("bookmarks", null, bookmark);
			db.close();
		}
	}

	/**
	 * Names are stored lowercased, and "=" in SQLite is case-sensitive by default, so
	 * getArchiveWithName lowercases the name it looks up. A null name throws here.
	 */
	public void insertNewLocalFile(String name, String content) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		if (db != null) {
			ContentValues bookmark = new ContentValues();
			bookmark.put("name", name.toLowerCase());
			bookmark.put("content", content);
			bookmark.put("orden", 0);
			db.insert("local_files", null, bookmark);
			db.close();
		}
	}
	
	/**
	 * Returns an empty list when the table has no rows; rows tied on orden come back in whatever
	 * order SQLite yields.
	 */
	public ArrayList<LocalBookmarkFile> getLocalBookmarks() {
		ArrayList<LocalBookmarkFile> localBookmarks= new ArrayList<LocalBookmarkFile>();
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		// This column order fixes the cursor indexes 0 to 3 read below.
		String campos[] = new String[] { "id", "name", "content", "orden" };
		Cursor c = db.query("local_files", campos, null, null, null, null,
				"orden");
		if (c.moveToFirst()) {
			do {
				LocalBookmarkFile localFile = new LocalBookmarkFile(c.getInt(0),
						c.getString(1), c.getString(2), c.getInt(3));
				localBookmarks.add(localFile);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return localBookmarks;
	}

	/**
	 * Same mapping as getLocalBookmarks, with address in the third position instead of content.
	 */
	public ArrayList<Favorite> getFavorites() {
		ArrayList<Favorite> favoritos = new ArrayList<Favorite>();
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		String campos[] = new String[] { "id", "name", "address", "orden" };
		Cursor c = db.query("bookmarks", campos, null, null, null, null,
				"orden");
		if (c.moveToFirst()) {
			do {
				Favorite fav = new Favorite(c.getInt(0),
						c.getString(1), c.getString(2), c.getInt(3));
				favoritos.add(fav);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return favoritos;
	}
	
	public Favorite getFavoriteWithName(String favoriteName) {
		Favorite fav = null;
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		String campos[] = new String[] { "id", "name", "address", "orden" };
		// Exact, case-sensitive match, unlike getArchiveWithName; with duplicate names, the row
		// with the lowest orden wins.
		String[] args = { favoriteName };
		Cursor c = db.query("bookmarks", campos, "name = ?", args, null, null,
				"orden");
		if (c.moveToFirst()) {
			 fav = new Favorite(c.getInt(0),
					c.getString(1), c.getString(2), c.getInt(3));
		}
		c.close();
		db.close();
		return fav;
	}
	
	public LocalBookmarkFile getArchiveWithId(Integer id) {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		String campos[] = new String[] { "id", "name", "content", "orden" };
		// The id is bound as text, and the integer column's affinity converts it, so "5" matches
		// id 5. A null id becomes "null" and matches nothing.
		String[] args = { id+"" };
		Cursor c = db.query("local_files", campos, "id = ?", args, null, null,
				"orden");
		LocalBookmarkFile localFile= null;
		if (c.moveToFirst()) {
			 localFile = new LocalBookmarkFile(c.getInt(0),
					c.getString(1), c.getString(2), c.getInt(3));
		}
		c.close();
		db.close();
		return localFile;
	}
	
	public LocalBookmarkFile getArchiveWithName(String bookmarkName) {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		String campos[] = new String[] { "id", "name", "content", "orden" };
		// Concatenating with "" turns a null name into "null", so the lookup searches for a file
		// named "null" instead of throwing.
		String[] args = { (bookmarkName+"").toLowerCase() };
		Cursor c = db.query("local_files", campos, "name = ?", args, null, null,
				"orden");
		LocalBookmarkFile localFile= null;
		if (c.moveToFirst()) {
			 localFile = new LocalBookmarkFile(c.getInt(0),
					c.getString(1), c.getString(2), c.getInt(3));
		}
		c.close();
		db.close();
		return localFile;
	}

}
