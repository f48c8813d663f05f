/*
 * Holds one preset slot: its Name, the settings parsed from preferences, and the name the user
 * gave it. Name ties each of the five slots to its preference keys and its name view.
 */
package app.board.parse;

import com.aldatra.android.oko_m4.BoardSettings;

/**
 * A stored preset: its settings (null while none are stored) and the name the user gave it.
 */
public class Preset {

    public enum Name {
        /**
         * Must stay first: PresetLoader skips index 0 and sizes its array as values().length - 1.
         */
        NOT_SELECTED("", "", ""),
        FIRST("preset1_settings", "preset1_name", "preset1_name"),
        SECOND("preset2_settings", "preset2_name", "preset2_name"),
        THIRD("preset3_settings", "preset3_name", "preset3_name"),
        FOURTH("preset4_settings", "preset4_name", "preset4_name"),
        FIFTH("preset5_settings", "preset5_name", "preset5_name");

        /** Preference keys of the settings lines and of the name. */
        public final String presetKey;
        public final String nameKey;
        /** The name's view. */
        public final String viewName;

        Name(String presetKey, String nameKey, String viewName) {
            this.presetKey = presetKey;
            this.nameKey = nameKey;
            this.viewName = viewName;
        }
    }

    public final Name name;
    public BoardSettings settings;
    public String wrappedName;

    public Preset(Name name) {
        this.name = name;
    }
}
