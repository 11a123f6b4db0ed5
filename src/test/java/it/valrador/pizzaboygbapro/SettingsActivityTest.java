/*
 * Robolectric tests of the settings screen. They count its entries and open the ROM browser from
 * its entry, then check the toast for a picked file. They also drive the joypad key dialog to
 * store, show and unset a key. FileDialogTest's static helpers do the waiting and tapping of list
 * rows.
 */
package it.valrador.pizzaboygbapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    SettingsActivity activity;
    PreferenceFragmentCompat fragment;
    SharedPreferences preferences;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment added in onCreate is the only one in the manager, at index 0.
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    JoypadSetKeyDialogPreference key(String key) {
        return fragment.findPreference(key);
    }

    /**
     * The click reaches onDisplayPreferenceDialog, and idling the main looper lets the dialog
     * fragment's show transaction run, so the dialog exists before it is fetched.
     */
    AlertDialog openKeyDialog(String key) {
        key(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startShowsTheSettingsAndOpensTheRomBrowser() throws Exception {
        // getPreferenceCount counts only the screen's top-level entries.
        assertEquals(3 + 18, fragment.getPreferenceScreen().getPreferenceCount());
        assertTrue(fragment.findPreference("download_boxart") instanceof CheckBoxPreference);
        assertEquals("Menu", key("button_menu").getTitle());
        File roms = new File(Environment.getExternalStorageDirectory(), "roms");
        roms.mkdirs();
        Files.write(new File(roms, "game.gba").toPath(), new byte[]{ 1 });
        // Starts the ROM browser in roms so game.gba is listed at once.
        preferences.edit().putString("file_dialog_latest_folder_rom", roms.getPath()).commit();

        fragment.findPreference("open_rom").performClick();
        FileDialogTest.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && FileDialogTest.names().contains("game.gba"));
        // The pick reaches SettingsActivity's listener, which shows the file's path in a toast.
        FileDialogTest.tap("game.gba");
        FileDialogTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(new File(roms, "game.gba").getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowShowsTheAssignedKeyAndItsDialogStoresTheKeyPressedOrUnsets() {
        // With nothing stored yet, button_a is expected to show A as its key.
        assertEquals("A", key("button_a").getTitle());
        assertEquals("Assigned key: A", key("button_a").getSummary());

        AlertDialog dialog = openKeyDialog("button_a");
        assertEquals("Press a key for A", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog consumes the key-down, stores its key code under the preference key at once,
        // and refreshes the summary while still open.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)));
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, preferences.getInt("button_a", 0));
        assertEquals("Assigned key: X", key("button_a").getSummary());
        // The positive button leaves the stored key as it is.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Assigned key: X", key("button_a").getSummary());

        // The negative button stores -1, which is shown as Not set.
        openKeyDialog("button_a").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, preferences.getInt("button_a", 0));
        assertEquals("Assigned key: Not set", key("button_a").getSummary());
    }

    @Test
    public void dpadKeysAreNotTakenByTheKeyDialog() {
        AlertDialog dialog = openKeyDialog("button_up");
        // A D-pad key is neither stored nor able to close the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));

        // Nothing is stored under button_up, yet its summary still names a key.
        assertTrue(!preferences.contains("button_up"));
        assertEquals("Assigned key: Dpad up", key("button_up").getSummary());
        assertTrue(dialog.isShowing());
    }
}
