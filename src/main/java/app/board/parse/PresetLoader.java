/*
 * Builds one Preset per real slot from the app's default preference file. Each slot's name string
 * is copied as is, and its settings text, when present, goes through a new SettingsParser using
 * the loader's firmware. Parse problems from all slots are appended to log. load must run before
 * attach; otherwise attach sees an empty array and shows nothing.
 */
package app.board.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.aldatra.android.oko_m4.PresetsActivity;

/**
 * Reads the five presets from the "<package>_preferences" file that PresetsActivity writes.
 */
public class PresetLoader {
    public final Context context;
    public final Integer firmware;
    public Preset[] presets = new Preset[0];
    /** The problems met while loading. */
    public StringBuilder log = new StringBuilder();

    public PresetLoader(Context context, Integer firmware) {
        this.context = context;
        this.firmware = firmware;
    }

    public Preset[] load() {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        Preset.Name[] names = Preset.Name.values();
        // Index 0 of names is NOT_SELECTED, so the five presets fill indices 0..4 and slot FIRST
        // lands at 0.
        presets = new Preset[names.length - 1];
        for (int i = 1; i < names.length; i++) {
            Preset preset = new Preset(names[i]);
            preset.wrappedName = prefs.getString(names[i].nameKey, "");
            String lines = prefs.getString(names[i].presetKey, "");
            // An empty or missing entry leaves settings null, and the write screen keeps that
            // slot's button disabled.
            if (!lines.isEmpty()) {
                // A new parser per slot keeps each errorLog separate before it is appended.
                SettingsParser parser = new SettingsParser(context, firmware);
                preset.settings = parser.parse(lines.getBytes(), false);
                log.append(parser.errorLog);
            }
            presets[i - 1] = preset;
        }
        return presets;
    }

    /** Shows each loaded name in its row. */
    public void attach(PresetsActivity activity) {
        for (Preset preset : presets) {
            TextView nameView = activity.findViewById(ByteUtil.getId(context, preset.name.viewName));
            if (nameView != null) {
                nameView.setText(preset.wrappedName);
            }
        }
    }
}
