/*
 * Robolectric tests for CheatManager's cheat table, run against its real database in the emulated
 * app context. Each test inserts rows through insertCheat or raw SQL, reads them back through
 * getListCheat, and checks how rows are matched to a ROM, switched on and off, edited, deleted,
 * and how the schema is created or upgraded. Ids are never assumed; they are read from the single
 * listed row before an update or delete.
 */
package it.valrador.pizzaboygbapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test and Robolectric gives each test a fresh
     * application, so every test starts with an empty database.
     */
    private final CheatManager manager = new CheatManager(context);

    /**
     * Fails unless there is exactly one entry, so later reads of id or fields never act on a wrong
     * or missing row.
     */
    private CheatManager.Cheat only(List<CheatManager.Cheat> cheats) {
        assertEquals(1, cheats.size());
        return cheats.get(0);
    }

    @Test
    public void addedCheatIsStoredInactiveWithEveryField() {
        // The new row is expected to be inactive whatever is passed. The lookup uses checksum 11,
        // crc 0 and an unrelated name, so the checksum alone must find it.
        assertTrue(manager.insertCheat(11, 22, 3, "ABCD-1234", "Infinite lives", true));

        CheatManager.Cheat cheat = only(manager.getListCheat(11, 0, "Other.gba"));
        assertFalse(cheat.active);
        assertEquals(11, cheat.checksum);
        assertEquals(22, cheat.crc);
        assertEquals(3, cheat.type);
        assertEquals("ABCD-1234", cheat.code);
        assertEquals("Infinite lives", cheat.description);
        assertTrue(cheat.master);
    }

    @Test
    public void listMatchesChecksumCrcOrCleanedNameOfChecksumlessRows() {
        // Three rows: one matching only by checksum 11, one only by crc 22, and one matching
        // neither.
        manager.insertCheat(11, 1, 0, "by checksum", "", false);
        manager.insertCheat(5, 22, 0, "by crc", "", false);
        manager.insertCheat(6, 7, 0, "other rom", "", false);
        // Raw inserts leave crc, active and the other columns at their defaults and set only
        // mdata, the text the name match compares against.
        SQLiteDatabase db = manager.helper.getWritableDatabase();
        // The two name-only rows differ only in checksum. Checksum 0 is expected to match and 9 is
        // not, so the name match applies only to rows whose checksum is zero.
        for (int checksum : new int[]{ 0, 9 }) {
            ContentValues values = new ContentValues();
            values.put("checksum", checksum);
            values.put("code", "by name " + checksum);
            values.put("mdata", "pokemon firered version");
            db.insert("cheat", null, values);
        }
        db.close();

        // This file name is expected to match the stored mdata text, so the name is normalised
        // before comparing. The three matches come back in the order they were inserted.
        List<CheatManager.Cheat> cheats = manager.getListCheat(11, 22, "1234 - Pokemon - Fire Red Version (U).gba");
        assertEquals(3, cheats.size());
        assertEquals("by checksum", cheats.get(0).code);
        assertEquals("by crc", cheats.get(1).code);
        assertEquals("by name 0", cheats.get(2).code);
    }

    @Test
    public void switchOnAndOff() {
        manager.insertCheat(11, 22, 0, "code", "desc", false);
        int id = only(manager.getListCheat(11, 22, "x.gba")).id;

        assertTrue(manager.updateActive(id, true));
        assertTrue(only(manager.getListCheat(11, 22, "x.gba")).active);
        assertTrue(manager.updateActive(id, false));
        assertFalse(only(manager.getListCheat(11, 22, "x.gba")).active);
        // An id with no row gives false rather than an exception.
        assertFalse(manager.updateActive(id + 100, true));
    }

    @Test
    public void editKeepsOnOffStateAndMinusOneAdds() {
        manager.insertCheat(11, 22, 0, "old", "old desc", false);
        int id = only(manager.getListCheat(11, 22, "x.gba")).id;
        // Switched on before the edit, so the test can show that update leaves active untouched.
        manager.updateActive(id, true);

        assertTrue(manager.update(id, 11, 22, 4, "new", "new desc", true));
        CheatManager.Cheat cheat = only(manager.getListCheat(11, 22, "x.gba"));
        assertTrue(cheat.active);
        assertEquals(4, cheat.type);
        assertEquals("new", cheat.code);
        assertEquals("new desc", cheat.description);
        assertTrue(cheat.master);

        // An id of -1 makes update insert a new row, which gives two rows for this ROM.
        assertTrue(manager.update(-1, 11, 22, 0, "added", "", false));
        assertEquals(2, manager.getListCheat(11, 22, "x.gba").size());
        // An unknown id other than -1 is neither inserted nor updated.
        assertFalse(manager.update(id + 100, 11, 22, 0, "none", "", false));
    }

    @Test
    public void deleteCheat() {
        manager.insertCheat(11, 22, 0, "code", "desc", false);
        int id = only(manager.getListCheat(11, 22, "x.gba")).id;

        assertTrue(manager.deleteCheat(id));
        assertTrue(manager.getListCheat(11, 22, "x.gba").isEmpty());
        // Deleting an id that is already gone reports false.
        assertFalse(manager.deleteCheat(id));
    }

    @Test
    public void databaseFromVersionTwoIsUpgradedToNineWithCrc() {
        // Builds a version 2 file by hand, without the crc column, at the path the helper uses.
        // The helper's first access therefore has to upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("cheat.db"), null);
        old.execSQL("CREATE TABLE cheat (_id INTEGER PRIMARY KEY, checksum INTEGER, active BOOLEAN, type INTEGER,"
                + " code TEXT, mdata TEXT, description TEXT, master BOOLEAN DEFAULT 0)");
        // setVersion writes the user_version that SQLiteOpenHelper compares with its own version
        // before deciding to run onUpgrade.
        old.setVersion(2);
        old.close();

        assertTrue(manager.insertCheat(11, 22, 0, "code", "desc", false));
        // The lookup uses checksum 0 so that only crc can match, and that needs the crc column the
        // upgrade added.
        assertEquals(22, only(manager.getListCheat(0, 22, "x.gba")).crc);
        SQLiteDatabase db = manager.helper.getReadableDatabase();
        assertEquals(9, db.getVersion());
        db.close();
    }

    @Test
    public void newDatabaseIsMadeAtVersionNineWithEveryColumn() {
        SQLiteDatabase db = manager.helper.getReadableDatabase();
        assertEquals(9, db.getVersion());
        Cursor cursor = db.query("cheat", null, null, null, null, null, null);
        // getColumnIndexOrThrow throws for any column missing from the result, which fails the
        // test.
        for (String column : new String[]{ "_id", "checksum", "crc", "active", "type", "code", "mdata", "description", "master" })
            cursor.getColumnIndexOrThrow(column);
        cursor.close();
        db.close();
    }
}
