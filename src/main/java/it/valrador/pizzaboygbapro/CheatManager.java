/*
 * Stores emulator cheat codes in a local SQLite table and reads them back for a loaded ROM.
 * CheatHelper opens or creates the database file, and CheatEntry names the table and its columns.
 * Each data method opens a database from the helper, runs one insert, update, delete or query, and
 * returns a boolean or a list of Cheat objects. Lookups match rows by checksum, by crc, or by a
 * cleaned ROM name for rows whose checksum is 0; cleanRomName produces that name. Edits go through
 * update, which treats id -1 as a new row and inserts it.
 */
package it.valrador.pizzaboygbapro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CheatManager {
	private final static String TAG = "PizzaCheatsManager";
	
	/**
	 * Shared by every method; the methods that check it return false or null when it is null
	 * instead of opening a database.
	 */
	CheatHelper helper;
	
	public CheatManager(Context context) {
		helper = new CheatHelper(context);		
	}
	
	/**
	 * Reduces a ROM file name to a bare title for the LIKE match in getListCheat. It drops the
	 * extension after the last dot, cuts everything from the first parenthesis, strips a leading
	 * four-digit number and its dash, removes quotes, and rewrites a few fixed spellings. For
	 * example "0123 - Some Game (E).gba" becomes "0123 - Some Game (E)", then "0123 - Some Game",
	 * then "Some Game". A null name throws.
	 */
	private String cleanRomName(String name) {
		String arg = name;
		if(name.contains(".")) {
			int lastIndex = name.lastIndexOf('.');
			name = name.substring(0, lastIndex).trim();
		}
		
		if(name.contains("(")) {
			name = name.substring(0, name.indexOf('(')).trim();
		}
			
		name = name.replaceAll("^[0-9]{4}\\s*-\\s*", "");
		name = name.replaceAll("['\"]", "");
		name = name.replaceAll(" - ", " ");
		name = name.replaceAll(" # GBA", "");
		name = name.replaceAll("Final Fantasy 6", "Final Fantasy VI");
		name = name.replaceAll("Fire Red", "FireRed");
		
		Log.i(TAG, "Input ROM name for cheats: " + arg+" - Cleaned: "+name);
		
		return name;
	}
	
	/**
	 * Adds a row that always starts inactive; mdata is written to the description column and
	 * master is stored as 1 or 0. Returns false when there is no helper or when SQLite reports -1
	 * for a failed insert.
	 */
	public boolean insertCheat(int checksum, int crc, int type, String code, String mdata, boolean master) {
		Log.i(TAG, "Inserting new cheat for checksum "+checksum +" crc "+ crc+" code "+code+ " type "+type);
		boolean retValue = false;
		if(helper == null)
			return retValue;
		
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(CheatEntry.COLUMN_NAME_CHECKSUM, checksum);
		values.put(CheatEntry.COLUMN_NAME_CRC, crc);
		values.put(CheatEntry.COLUMN_NAME_ACTIVE, 0);
		values.put(CheatEntry.COLUMN_NAME_TYPE, type);
		values.put(CheatEntry.COLUMN_NAME_CODE, code);
		values.put(CheatEntry.COLUMN_NAME_DESCRIPTION, mdata);
		values.put(CheatEntry.COLUMN_NAME_MASTER, master ? 1 : 0);
		
		// Insert the new row, returning the primary key value of the new row
		long newRowId = db.insert(CheatEntry.TABLE_NAME, null, values);
		
		if(newRowId == -1) {
			retValue = false;
		}
		else {
			retValue = true;
		}
		
		db.close();
		
		return retValue;
	}
	
	/**
	 * Changes only the active flag of the row with the given _ID. Returns true when at least one
	 * row changed, so an unknown id gives false.
	 */
	public boolean updateActive(int id, boolean active) {
		Log.i(TAG, "Updating cheat active, id "+id + " active " + active);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(CheatEntry.COLUMN_NAME_ACTIVE, active?1:0);
		
		// Which row to update, based on the id
		String selection = CheatEntry._ID + " = ? ";
		String[] selectionArgs = { String.valueOf(id) };
		
		int count = db.update(
			CheatEntry.TABLE_NAME,
			values,
		    selection,
		    selectionArgs);
		
		Log.i(TAG, "Updated "+count+" cheat rows");
		
		db.close();
		
		return count > 0;
	}
	
	/**
	 * Removes the row with the given _ID and returns true only if a row was deleted.
	 */
	public boolean deleteCheat(int id) {
		Log.i(TAG, "Deleting cheat with id "+id);
		
		if(helper == null)
			return false;
		
		SQLiteDatabase db = helper.getWritableDatabase();

	    // Define 'where' part of query.
	    String selection = CheatEntry._ID + " = ? ";
	    // Specify arguments in placeholder order.
	    String[] selectionArgs = { String.valueOf(id) };
	    // Issue SQL statement.
	    return db.delete(CheatEntry.TABLE_NAME, selection, selectionArgs) > 0;
	}
	
	/**
	 * Returns every row matching either identifier or, for rows with checksum 0, the cleaned name,
	 * ordered by _ID ascending. Returns null only when helper is null, and an empty list when
	 * nothing matches.
	 */
	public List<Cheat> getListCheat(int checksum, int crc, String mdata) {
		if(helper == null)
			return null;
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// Match by checksum, by crc, or by cleaned ROM name for entries without checksum
		String selection = CheatEntry.COLUMN_NAME_CHECKSUM + " = ?"  + " OR " + 
				CheatEntry.COLUMN_NAME_CRC + " = ?" + " OR " + "(" +
				CheatEntry.COLUMN_NAME_CHECKSUM + " = 0 AND " +
				CheatEntry.COLUMN_NAME_MDATA + " LIKE ?" +
				")";
		
		// No wildcards are added to the LIKE argument, so the cleaned name must equal the stored
		// mdata apart from SQLite's ASCII case folding; any % or _ in the name still acts as a
		// wildcard.
		String[] selectionArgs = { String.valueOf(checksum), String.valueOf(crc), cleanRomName(mdata) };
		
		Cursor cursor = db.query(
				CheatEntry.TABLE_NAME, 						// FROM
		        new String[]{ CheatEntry._ID,
			        		  CheatEntry.COLUMN_NAME_CHECKSUM,
			        		  CheatEntry.COLUMN_NAME_CRC,
			        		  CheatEntry.COLUMN_NAME_ACTIVE,
			        		  CheatEntry.COLUMN_NAME_TYPE,
			        		  CheatEntry.COLUMN_NAME_CODE,
			        		  CheatEntry.COLUMN_NAME_DESCRIPTION,
			        		  CheatEntry.COLUMN_NAME_MASTER }, 	// SELECT
		        selection,  								// WHERE
		        selectionArgs, 								// PLACE HOLDER
		        null,                                     	// don't group the rows
		        null,                                     	// don't filter by row groups
		        CheatEntry._ID + " ASC"               		// sort order
		);
		
		List<Cheat> cheats = new ArrayList<>();
		
		while(cursor.moveToNext()) {
			Cheat cheat = new Cheat();
			cheat.id = cursor.getInt(cursor.getColumnIndexOrThrow(CheatEntry._ID));
			// Stored flags read back as true only when the column holds exactly 1.
			cheat.active = (cursor.getInt(cursor.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_ACTIVE)) == 1);
			cheat.checksum = cursor.getInt(cursor.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_CHECKSUM));
			cheat.crc = cursor.getInt(cursor.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_CRC));
			cheat.type = cursor.getInt(cursor.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_TYPE));
			cheat.code = cursor.getString(cursor.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_CODE));
			cheat.description = cursor.getString(cursor.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_DESCRIPTION));
			cheat.master = (cursor.getInt(cursor.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_MASTER)) == 1);
			cheats.add(cheat);			
		}
		
		// The returned list holds plain copies of each row, so it stays usable after the cursor
		// and database are closed.
		cursor.close();
		
		db.close();
		
		return cheats;
	}	
	
	/**
	 * Saves an edited cheat; id -1 means it has no row yet, so it is inserted instead. For an
	 * existing row all editable columns are rewritten but active is left alone, so a toggled cheat
	 * keeps its state. Returns true when a row matched.
	 */
	public boolean update(int id, int checksum, int crc, int type, String code, String mdata, boolean master) {
		Log.i(TAG, "Updating cheat "+id+" checksum "+ checksum);
		
		if(id == -1) {
			return insertCheat(checksum, crc, type, code, mdata, master);
		}
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// New values for the columns
		ContentValues values = new ContentValues();
		values.put(CheatEntry.COLUMN_NAME_CHECKSUM, checksum);
		values.put(CheatEntry.COLUMN_NAME_CRC, crc);
		values.put(CheatEntry.COLUMN_NAME_TYPE, type);
		values.put(CheatEntry.COLUMN_NAME_CODE, code);
		values.put(CheatEntry.COLUMN_NAME_DESCRIPTION, mdata);
		values.put(CheatEntry.COLUMN_NAME_MASTER, master ? 1 : 0);
		
		// Which row to update, based on the id
		String selection = CheatEntry._ID + " = ? ";
		String[] selectionArgs = { String.valueOf(id) };
		
		int count = db.update(
			CheatEntry.TABLE_NAME,
			values,
		    selection,
		    selectionArgs);
		
		Log.i(TAG, "Updated "+count+" cheat rows");
		
		db.close();
		
		return count > 0;
	}
	
	/**
	 * Table and column names shared by the create statement and every query; _ID comes from
	 * BaseColumns.
	 */
	public static class CheatEntry implements BaseColumns {
		static final String TABLE_NAME = "cheat";
		
		static final String COLUMN_NAME_CHECKSUM = "checksum";
		
		static final String COLUMN_NAME_CRC = "crc";
		
		static final String COLUMN_NAME_ACTIVE = "active";
		
		static final String COLUMN_NAME_TYPE = "type";
		
		static final String COLUMN_NAME_CODE = "code";
		
		static final String COLUMN_NAME_MDATA = "mdata";
		
		static final String COLUMN_NAME_MASTER = "master";
		
		static final String COLUMN_NAME_DESCRIPTION = "description";
		
		
		
	}
	
	/**
	 * Opens cheat.db at schema version 9 and creates or upgrades the table on first access.
	 */
	public static class CheatHelper extends SQLiteOpenHelper {
		// If you change the database schema, you must increment the database version.
	    static final int DATABASE_VERSION = 9;
	    static final String DATABASE_NAME = "cheat.db";
	    
	    /**
	     * The create statement has no crc column; onCreate adds it by way of onUpgrade.
	     */
	    private static final String SQL_CREATE_ENTRIES =
	    		"CREATE TABLE " + CheatEntry.TABLE_NAME + " (" +
                CheatEntry._ID + " INTEGER PRIMARY KEY," +
                CheatEntry.COLUMN_NAME_CHECKSUM + " INTEGER," +
                CheatEntry.COLUMN_NAME_ACTIVE + " BOOLEAN," +
                CheatEntry.COLUMN_NAME_TYPE + " INTEGER," +
                CheatEntry.COLUMN_NAME_CODE + " TEXT," +
                CheatEntry.COLUMN_NAME_MDATA + " TEXT," +
                CheatEntry.COLUMN_NAME_DESCRIPTION + " TEXT, " +
                CheatEntry.COLUMN_NAME_MASTER + " BOOLEAN" + " DEFAULT 0" +
                ")";
	    
	    private static final String SQL_DELETE_ENTRIES =
	    		"DROP TABLE IF EXISTS " + CheatEntry.TABLE_NAME;
	    
	    
	    public CheatHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
	    
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_ENTRIES);
			// Passing 2 as the old version makes the version-9 step run, so a fresh database gets
			// the crc column just as an upgraded one does.
			onUpgrade(db, 2, DATABASE_VERSION);
		}

		/**
		 * Any database older than version 9 gains the crc column. No other step runs and nothing
		 * is dropped, so existing cheats survive the upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 9 added the crc column.
			if (oldVersion < 9)
				db.execSQL("ALTER TABLE " + CheatEntry.TABLE_NAME + " ADD COLUMN " + CheatEntry.COLUMN_NAME_CRC + " INTEGER");
		}
	}
	
	/**
	 * Holds one row as filled by getListCheat; that query does not set selected or mdata, so they
	 * keep their defaults.
	 */
	public class Cheat {
		public int id;
		public boolean active;
		public boolean selected;
		public int checksum;
		public int crc;
		public int type;
		public String code;
		public String mdata;
		public String description;
		public boolean master;
	}

}
