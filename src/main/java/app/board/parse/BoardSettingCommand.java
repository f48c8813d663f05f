/*
 * Describes each board setting as one constant and builds its serial texts from a code letter and
 * a register number. The constructor fills every field from eight arguments: the field name also
 * serves as map key and message id, and the given min and max become both the display bounds and
 * the argument bounds. The read command and the write format are built from argValue and code.
 * key() and fromKey convert to and from the "name (Type)" map keys, and getValue reads the
 * matching public field of a BoardSettings by reflection, turning Booleans into 1 or 0.
 */
package app.board.parse;

import com.aldatra.android.oko_m4.BoardSettings;

import java.lang.reflect.Field;

/**
 * One constant per public field of BoardSettings. A setting is register argValue + code on the
 * board: "@1T" reads it, answered "@1,1200T", and "!1,1200t" writes it.
 */
public enum BoardSettingCommand {
    SELF_DESTRUCT_COUNTDOWN("self_destruct_timer", Integer.class, 1200, 'T', 1, 1, 65535, 100),
    STEADY_STATE_TIMEOUT("steady_state_timeout", Integer.class, 30, 'S', 1, 1, 255, 100),
    SENSITIVITY("magnetic_field_change_level", Integer.class, 50, 'M', 1, 1, 100, 100),
    MAGNETIC_FIELD_CHANGE_INTERVAL("magnetic_field_change_interval", Integer.class, 10, 'M', 2, 1, 60, 100),
    SELF_DESTRUCT_COUNTDOWN_ENABLE("self_destruct_timer_enable", Boolean.class, true, 'T', 2, 0, 1, 100),
    UNIT_IN_HOURS_FOR_T_TOT("unit_in_hours_for_t_tot", Boolean.class, true, 'T', 3, 0, 1, 100),
    REVERSE_STATUS_LED_PATTERN("reverse_status_led_pattern", Boolean.class, false, 'L', 1, 0, 1, 100),
    FORCE_5SEC_GREEN_STATE("force_5sec_green_state", Boolean.class, false, 'L', 2, 0, 1, 100),
    RETURN_TO_STATE_FORTY("return_to_state_forty", Boolean.class, false, 'S', 2, 0, 1, 100),
    DELAY_BEFORE_FIRE("delay_before_fire", Integer.class, 5, 'F', 1, 0, 600, 100),
    LAST_WARNING_TIME("last_warning_time", Integer.class, 10, 'F', 2, 0, 600, 100),
    LOW_BAT_VOLTAGE("low_bat_voltage", Integer.class, 3300, 'B', 1, 2500, 4200, 100),
    LOW_BAT_WARNING_THRESHOLD("low_bat_warning_threshold", Integer.class, 3500, 'B', 2, 2500, 4200, 100),
    CLOCK_RECALIBRATION_INTERVAL("clock_recalibration_interval", Integer.class, 24, 'C', 1, 1, 168, 110);

    /** The BoardSettings field, the view id and the string name of this setting. */
    public final String fieldName;
    public final String key;
    public final String messageId;
    public final Class<?> valueType;
    public final Object defaultValue;
    /** Upper-case code letter of the board's replies. */
    public final byte code;
    public final Integer argValue;
    /** Firmware bounds: the setting exists from versionAdded on; null versionRemoved: never removed. */
    public final Integer minValue;
    public final Integer maxValue;
    public final Integer versionAdded;
    public final Integer versionRemoved;
    /** Value bounds. */
    public final Integer displayMin;
    public final Integer displayMax;
    public final Integer minArgument;
    public final Integer maxArgument;
    /** Read command, "@1T". */
    public final String command;
    /** Given a prefix and the value: "!" gives the write "!1,1200t", "@" upper-cased the reply. */
    public final String writeFormat;
    /**
     * Holds the same string as writeFormat.
     */
    public final String format;

    BoardSettingCommand(String fieldName, Class<?> valueType, Object defaultValue, char code, int argValue,
                        int min, int max, int versionAdded) {
        this.fieldName = fieldName;
        this.key = fieldName;
        this.messageId = fieldName;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.code = (byte) code;
        this.argValue = argValue;
        this.minValue = versionAdded;
        this.maxValue = null;
        this.versionAdded = versionAdded;
        this.versionRemoved = null;
        this.displayMin = min;
        this.displayMax = max;
        this.minArgument = min;
        this.maxArgument = max;
        // Uses the char parameter, not the byte field, so the letter is appended as text: argValue
        // 1 and 'T' give "@1T", while the byte would append its number.
        this.command = "@" + argValue + code;
        // For LOW_BAT_VOLTAGE this is "%s1,%db", so String.format(writeFormat, "!", 3300) gives
        // "!1,3300b".
        this.writeFormat = "%s" + argValue + ",%d" + Character.toLowerCase(code);
        this.format = writeFormat;
    }

    /** The map key, "name (Integer)" or "name (Boolean)". */
    public String key() {
        // STEADY_STATE_TIMEOUT gives "steady_state_timeout (Integer)". fromKey compares against
        // this form, so a bare field name never matches.
        return key + " (" + valueType.getSimpleName() + ")";
    }

    public String getKey() {
        return key();
    }

    /** The setting of a map key, null when none. */
    public static BoardSettingCommand fromKey(String key) {
        // Linear search over all constants. A null key, an unknown key or a key with the wrong
        // type suffix falls through to null.
        for (BoardSettingCommand setting : values()) {
            if (setting.key().equals(key)) {
                return setting;
            }
        }
        return null;
    }

    /** The setting's value as an Integer: true 1, false 0, null when unset. */
    public Integer getValue(BoardSettings settings) {
        try {
            // getField finds only public fields. A missing field throws NoSuchFieldException,
            // which the catch below turns into null.
            Field field = BoardSettings.class.getField(fieldName);
            Object value = field.get(settings);
            if (value instanceof Boolean) {
                return (Boolean) value ? 1 : 0;
            }
            // A null field value passes through the cast as null, so an unset setting gives null
            // rather than its default.
            return (Integer) value;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public Integer read(BoardSettings settings) {
        return getValue(settings);
    }
}
