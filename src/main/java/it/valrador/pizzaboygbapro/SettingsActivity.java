/*
 * Hosts the preference screen from R.xml.settings inside a fragment. The fragment wires the ROM
 * and BIOS entries so each opens a FileDialog with its own id, mode flag and extension list. It
 * sends joypad key entries to a custom dialog fragment instead of the default preference dialog;
 * every other dialog preference gets the library's usual handling.
 */
package it.valrador.pizzaboygbapro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Arrays;

/**
 * The app's start: the settings screen with the ROM and BIOS browsers, the boxart switch and the
 * joypad keys. The emulator core that would run a picked ROM is not part of this project, so the
 * picked file is shown in a Toast.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the fragment by itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
            // The id passed along selects which remembered folder the dialog starts in. The tests
            // store that folder under file_dialog_latest_folder_ followed by the id.
            findPreference("open_rom").setOnPreferenceClickListener(preference -> {
                openFileDialog(false, "rom", ".gba", ".gb", ".gbc", ".sgb", ".zip", ".7z");
                return true;
            });
            findPreference("open_bios").setOnPreferenceClickListener(preference -> {
                // The true flag puts the dialog in BIOS mode, in which the tests expect the picked
                // entry to be extracted as bios.bin.
                openFileDialog(true, "bios", ".bin", ".zip");
                return true;
            });
        }

        private void openFileDialog(boolean bios, String id, String... extensions) {
            final Activity activity = requireActivity();
            // The constructor alone shows the dialog, so the object is not kept. runOnUiThread
            // puts the Toast on the main thread whichever thread delivers the file. No cancel
            // listener is given.
            new FileDialog(activity, null, Arrays.asList(extensions), bios, id,
                    file -> activity.runOnUiThread(() -> Toast.makeText(activity, file.getPath(), Toast.LENGTH_LONG).show()),
                    null);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof JoypadSetKeyDialogPreference) {
                JoypadSetKeyDialogPreference.KeyDialogFragment dialog =
                        JoypadSetKeyDialogPreference.KeyDialogFragment.newInstance(preference.getKey());
                // The dialog receives only the preference key, and the target fragment gives it a
                // way back to this fragment.
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "JoypadSetKeyDialog");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }
}
