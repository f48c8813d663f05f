/*
 * Passes each change of the hours switch, with its new checked state, to
 * PresetsActivity.updateSelfDestructTimer.
 */
package app.board.parse;

import android.widget.CompoundButton;

import com.aldatra.android.oko_m4.PresetsActivity;

/**
 * Converts the self-destruct timer field when the hours switch changes, unless the form is being
 * filled from code.
 */
public class SettingCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final PresetsActivity activity;

    public SettingCheckListener(PresetsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is read at every event, so code that fills the form must set it before changing
        // switches and clear it afterwards.
        if (!activity.suppressUpdates) {
            activity.updateSelfDestructTimer(isChecked, false);
        }
    }
}
