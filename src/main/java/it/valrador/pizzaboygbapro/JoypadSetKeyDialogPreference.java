/*
 * Lets the user bind one emulator button, chosen by the preference key, to a hardware key code
 * kept as a persisted int. The constructor builds the title and message from the button's label.
 * While the nested fragment's dialog is open, each non-D-pad key event is persisted at once
 * through setKey, and closing the dialog with anything but OK stores -1. Every write refreshes the
 * summary, which shows the stored code as text, or the button's default binding when nothing is
 * stored.
 */
package it.valrador.pizzaboygbapro;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * The persisted value is a KeyEvent key code, or -1 meaning no key is bound.
 */
public class JoypadSetKeyDialogPreference extends DialogPreference {
    private static final String TAG = "Pizza";

    public JoypadSetKeyDialogPreference(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // getKey() already holds the key from the XML attributes here, since super(context, attrs)
        // reads them; the label names the emulator button, not the bound hardware key.
        this.setDialogMessage(context.getResources().getString(R.string.settings_set_key_press_key) + " " + fromKeyToString());
        this.setTitle(fromKeyToString());
        // Shows the current binding right away; with nothing persisted yet it falls back to
        // getDefaultValue().
        this.refreshSummary();
        setPositiveButtonText("OK");
        // The negative button is labelled Unset because any non-positive close clears the binding
        // in setPositiveValue.
        setNegativeButtonText("Unset");
    }

    private String fromKeyToString() {
        // Maps the preference key to the on-screen button name; an unrecognised key gives "????".
        if (getKey().equals("button_a"))
            return "A";
        else if (getKey().equals("button_b"))
            return "B";
        else if (getKey().equals("button_l"))
            return "L";
        else if (getKey().equals("button_r"))
            return "R";
        else if (getKey().equals("button_pad_ab"))
            return "A+B";
        else if (getKey().equals("button_up"))
            return "Up";
        else if (getKey().equals("button_down"))
            return "Down";
        else if (getKey().equals("button_left"))
            return "Left";
        else if (getKey().equals("button_right"))
            return "Right";
        else if (getKey().equals("button_select"))
            return "Select";
        else if (getKey().equals("button_start"))
            return "Start";
        else if (getKey().equals("button_speed_up"))
            return "Speed +";
        else if (getKey().equals("button_speed_down"))
            return "Speed -";
        else if (getKey().equals("button_quick_save"))
            return "Quick save";
        else if (getKey().equals("button_quick_load"))
            return "Quick load";
        else if (getKey().equals("button_turbo_a"))
            return "Turbo A";
        else if (getKey().equals("button_turbo_b"))
            return "Turbo B";
        else if (getKey().equals("button_menu"))
            return "Menu";
        else
            return "????";
    }

    /**
     * Public and static so other code can label a stored code; -1 is the marker written by
     * setPositiveValue(false), and a code not listed shows its number, e.g. 300 gives "????
     * (300)".
     */
    public static String fromKeyCodeToString(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return "Dpad up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "Dpad down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "Dpad left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "Dpad right";
            case KeyEvent.KEYCODE_BUTTON_A:
                return "A";
            case KeyEvent.KEYCODE_BUTTON_B:
                return "B";
            case KeyEvent.KEYCODE_BUTTON_START:
                return "Start";
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return "Select";
            case KeyEvent.KEYCODE_BUTTON_MODE:
                return "Mode";
            case KeyEvent.KEYCODE_BUTTON_L1:
                return "L1";
            case KeyEvent.KEYCODE_BUTTON_R1:
                return "R1";
            case KeyEvent.KEYCODE_BUTTON_L2:
                return "L2";
            case KeyEvent.KEYCODE_BUTTON_R2:
                return "R2";
            case KeyEvent.KEYCODE_BUTTON_C:
                return "C";
            case KeyEvent.KEYCODE_BUTTON_X:
                return "X";
            case KeyEvent.KEYCODE_BUTTON_Y:
                return "Y";
            case KeyEvent.KEYCODE_BUTTON_Z:
                return "Z";
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return "Thumb L";
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return "Thumb R";
            case KeyEvent.KEYCODE_BUTTON_1:
                return "1";
            case KeyEvent.KEYCODE_BUTTON_2:
                return "2";
            case KeyEvent.KEYCODE_BUTTON_3:
                return "3";
            case KeyEvent.KEYCODE_BUTTON_4:
                return "4";
            case KeyEvent.KEYCODE_BUTTON_5:
                return "5";
            case KeyEvent.KEYCODE_BUTTON_6:
                return "6";
            case KeyEvent.KEYCODE_BUTTON_7:
                return "7";
            case KeyEvent.KEYCODE_BUTTON_8:
                return "8";
            case KeyEvent.KEYCODE_BUTTON_9:
                return "9";
            case -1:
                return "Not set";
            default:
                return "???? (" + keyCode + ")";
        }
    }

    private int getDefaultValue() {
        // The default binding per button, used both as the XML default and as the fallback of
        // getPersistedInt; e.g. "button_pad_ab" defaults to KEYCODE_BUTTON_Z. An unknown key gives
        // -1, which shows as "Not set".
        if (getKey().equals("button_a"))
            return KeyEvent.KEYCODE_BUTTON_A;
        else if (getKey().equals("button_b"))
            return KeyEvent.KEYCODE_BUTTON_B;
        else if (getKey().equals("button_pad_ab"))
            return KeyEvent.KEYCODE_BUTTON_Z;
        else if (getKey().equals("button_select"))
            return KeyEvent.KEYCODE_BUTTON_SELECT;
        else if (getKey().equals("button_start"))
            return KeyEvent.KEYCODE_BUTTON_START;
        else if (getKey().equals("button_menu"))
            return KeyEvent.KEYCODE_BUTTON_Y;
        else if (getKey().equals("button_speed_up"))
            return KeyEvent.KEYCODE_BUTTON_R2;
        else if (getKey().equals("button_speed_down"))
            return KeyEvent.KEYCODE_BUTTON_L2;
        else if (getKey().equals("button_up"))
            return KeyEvent.KEYCODE_DPAD_UP;
        else if (getKey().equals("button_down"))
            return KeyEvent.KEYCODE_DPAD_DOWN;
        else if (getKey().equals("button_left"))
            return KeyEvent.KEYCODE_DPAD_LEFT;
        else if (getKey().equals("button_right"))
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        else if (getKey().equals("button_turbo_a"))
            return KeyEvent.KEYCODE_BUTTON_THUMBL;
        else if (getKey().equals("button_turbo_b"))
            return KeyEvent.KEYCODE_BUTTON_THUMBR;
        else if (getKey().equals("button_l"))
            return KeyEvent.KEYCODE_BUTTON_L1;
        else if (getKey().equals("button_r"))
            return KeyEvent.KEYCODE_BUTTON_R1;
        else if (getKey().equals("button_quick_save"))
            return KeyEvent.KEYCODE_BUTTON_X;
        else if (getKey().equals("button_quick_load"))
            return KeyEvent.KEYCODE_BUTTON_C;
        else
            return -1;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Both arguments are ignored and nothing is persisted here: the summary reads the stored
        // int with getDefaultValue() as fallback, so a button never configured shows its default.
        this.refreshSummary();
    }

    private void refreshSummary() {
        // E.g. for "button_a" with nothing stored, this is the assigned string followed by ": A".
        String summary = getContext().getResources().getString(R.string.settings_set_key_assigned) + ": " + fromKeyCodeToString(getPersistedInt(getDefaultValue()));
        this.setSummary(summary);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // Ignores the attribute value in the XML and supplies the default defined in code.
        return getDefaultValue();
    }

    public void setPositiveValue(boolean set) {
        // A positive result keeps whatever setKey already persisted while the dialog was open; any
        // other close writes the -1 marker.
        if (!set) {
            persistInt(-1);
            refreshSummary();
        }
    }

    public void setKey(int keyCode) {
        // Written as soon as the key is pressed, so the binding is saved before OK is tapped.
        persistInt(keyCode);
        refreshSummary();
    }

    private boolean isKeyConfigurable(int keyCode) {
        // Only the four D-pad keys are refused; every other code, including ones with no label in
        // fromKeyCodeToString, can be bound.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
                return false;
            default:
                return true;
        }
    }

    /**
     * The dialog of one button: a key pressed while it is open is stored, except the D-pad keys,
     * which go on to the dialog. Unset clears the binding.
     */
    public static class KeyDialogFragment extends PreferenceDialogFragmentCompat {

        public static KeyDialogFragment newInstance(String key) {
            KeyDialogFragment fragment = new KeyDialogFragment();
            Bundle args = new Bundle(1);
            // ARG_KEY is the base class's argument name; getPreference() finds the preference by
            // this key, so the cast in onCreateDialog needs the key of a
            // JoypadSetKeyDialogPreference.
            args.putString(ARG_KEY, key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            final JoypadSetKeyDialogPreference preference = (JoypadSetKeyDialogPreference) getPreference();
            // The listener sees every key event, down and up alike, so one press stores the same
            // code twice; returning true consumes the event so the dialog does not act on it.
            dialog.setOnKeyListener((d, keyCode, event) -> {
                // Returning false hands D-pad keys to the dialog's own handling instead of storing
                // them.
                if (!preference.isKeyConfigurable(keyCode))
                    return false;
                preference.setKey(keyCode);
                return true;
            });
            return dialog;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            ((JoypadSetKeyDialogPreference) getPreference()).setPositiveValue(positiveResult);
        }
    }
}
