/*
 * Keeps a local SQLite table that maps a ROM's CRC32 to boxart image names. getBoxart opens the
 * database, collects every name stored for one CRC, then closes it, so each lookup stands alone.
 * This class never inserts rows; the tests fill the table with raw inserts into the boxart table.
 */
package it.valrador.pizzaboygbapro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Known ROMs by CRC32, each with the name of its boxart image on the boxart server. The table
 * starts empty.
 */
public class BoxartDB extends SQLiteOpenHelper {
	static final int DATABASE_VERSION = 1;
	static final String DATABASE_NAME = "boxart.db";
	static final String TABLE_NAME = "boxart";
	static final String COLUMN_NAME_CRC = "crc";
	static final String COLUMN_NAME_NAME = "name";

	public BoxartDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key or uniqueness constraint, so one CRC may have several rows, and
		// getBoxart returns them all.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_NAME_CRC + " INTEGER, " + COLUMN_NAME_NAME + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one version so far.
	}

	/**
	 * Returns an empty list for an unknown CRC. The long is bound as decimal text, and SQLite
	 * compares it numerically because the crc column has INTEGER affinity.
	 */
	public List<Boxart> getBoxart(long crc) {
		List<Boxart> list = new ArrayList<Boxart>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, new String[]{ COLUMN_NAME_NAME }, COLUMN_NAME_CRC + " = ?",
				new String[]{ String.valueOf(crc) }, null, null, null);
		while (cursor.moveToNext()) {
			Boxart boxart = new Boxart();
			boxart.name = cursor.getString(0);
			list.add(boxart);
		}
		cursor.close();
		// The database is closed after every lookup, so each call opens it again.
		db.close();
		return list;
	}

	public static class Boxart {
		public String name;
	}
}
