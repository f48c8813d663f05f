package com.aldatra.android.oko_m4;

import androidx.annotation.Keep;

import app.board.parse.MessageHub;
import app.board.parse.core.BoardController;
import app.board.parse.BoardSettingCommand;
import app.board.parse.ByteUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * One value per BoardSettingCommand, held in a public field named by that command's fieldName.
 * Integer commands use Integer fields, Boolean commands use Boolean fields, and null means no
 * value.
 */
public class BoardSettings {

    // setting names
    public static final String[] settingNames = {
            BoardSettingCommand.REVERSE_STATUS_LED_PATTERN.fieldName,
            BoardSettingCommand.FORCE_5SEC_GREEN_STATE.fieldName,
            BoardSettingCommand.RETURN_TO_STATE_FORTY.fieldName,

            BoardSettingCommand.LOW_BAT_VOLTAGE.fieldName,
            BoardSettingCommand.LOW_BAT_WARNING_THRESHOLD.fieldName,

            BoardSettingCommand.SELF_DESTRUCT_COUNTDOWN_ENABLE.fieldName,
            BoardSettingCommand.CLOCK_RECALIBRATION_INTERVAL.fieldName,
    };

    /**
     * Fields are found by name through Class.getField, so each must stay public and match a
     * command's fieldName exactly; otherwise setSetting leaves the value untouched.
     */
    @Keep
    public Integer self_destruct_timer;
    @Keep
    public Integer steady_state_timeout;
    @Keep
    public Integer magnetic_field_change_level;
    @Keep
    public Integer magnetic_field_change_interval;
    @Keep
    public Boolean self_destruct_timer_enable;
    @Keep
    public Boolean unit_in_hours_for_t_tot;
    @Keep
    public Boolean reverse_status_led_pattern;
    @Keep
    public Boolean force_5sec_green_state;
    @Keep
    public Boolean return_to_state_forty;
    @Keep
    public Integer delay_before_fire;
    @Keep
    public Integer last_warning_time;
    @Keep
    public Integer low_bat_voltage;
    @Keep
    public Integer low_bat_warning_threshold;
    @Keep
    public Integer clock_recalibration_interval;

    /**
     * Every command starts at its default value. With a null controller, firmware and batteryType
     * stay null, so only plain defaults apply.
     */
    public static BoardSettings fromState(BoardController boardController) {
        Integer firmware = null;
        Integer batteryType = null;
        if (boardController != null) {
            MessageHub boardConnection = boardController.connection;
            firmware = boardConnection.firmwareVersion;
            batteryType = boardConnection.batteryType;
        }

        HashMap<String, Object> settings = new HashMap<>();
        for (BoardSettingCommand boardSettingCommand : BoardSettingCommand.values()) {
            String name = boardSettingCommand.getKey();

            Object value = boardSettingCommand.defaultValue;

            // boards reporting 2477 use a different self destruct countdown default
            if (boardSettingCommand == BoardSettingCommand.SELF_DESTRUCT_COUNTDOWN) {
                // The null check must come first: comparing the Integer with 2477 unboxes it,
                // which throws on null.
                if (batteryType != null && batteryType == 2477)
                    value = 1488;
            }

            ByteUtil.isSupported(firmware, boardSettingCommand);

            // Keys come from getKey(), and fillFromMap keeps only keys that fromKey maps back to a
            // command.
            settings.put(name, value);
        }

        BoardSettings bs = new BoardSettings();
        BoardSettings.fillFromMap(settings, bs);
        return bs;
    }

    /**
     * Fills the given object and returns that same object, skipping keys fromKey does not know. An
     * Integer setting's value must be an Integer or null, since the cast runs outside setSetting's
     * try.
     */
    public static BoardSettings fillFromMap(Map<String, Object> settings, BoardSettings boardSettings) {

        for (String name : settings.keySet()) {
            BoardSettingCommand boardSettingCommand = BoardSettingCommand.fromKey(name);
            if (boardSettingCommand == null)
                continue;
            if (boardSettingCommand.valueType == Integer.class) {
                boardSettings.setSetting(boardSettingCommand, ((Integer) settings.get(name)));
            } else if (boardSettingCommand.valueType == Boolean.class) {
                // Booleans pass through setSetting as 1 or 0. A null value counts as false, so the
                // field becomes false, not null.
                boardSettings.setSetting(boardSettingCommand, Boolean.TRUE.equals(settings.get(name)) ? 1 : 0);
            }
        }
        return boardSettings;
    }

    /**
     * Only non-null source fields are copied; a null field leaves this object's value as it was.
     */
    public void setAllSettings(BoardSettings boardSettings) {
        // copy each setting of the given object into this one
        for (BoardSettingCommand boardSettingCommand : BoardSettingCommand.values()) {
            try {
                Field f = BoardSettings.class.getField(boardSettingCommand.fieldName);
                Object value = f.get(boardSettings);
                Integer val = null;
                if (value != null) {
                    if (boardSettingCommand.valueType == Integer.class) {
                        val = (Integer) value;
                    } else if (boardSettingCommand.valueType == Boolean.class) {
                        Boolean b = (Boolean) value;
                        // Round trip: true becomes 1, and setSetting turns 1 > 0 back into true.
                        val = b ? 1 : 0;

                    }
                }
                if (val != null) {
                    this.setSetting(boardSettingCommand, val);
                }
            } catch (Exception e) {
                e.getMessage();

            }
        }
    }

    /**
     * For Boolean settings any value above 0 means true, so 0 and negatives give false. A null
     * value fails on unboxing and leaves the field unchanged.
     */
    public void setSetting(BoardSettingCommand s, Integer value) {

        try {
            Field f = BoardSettings.class.getField(s.fieldName);
            //set field value in this object
            if (s.valueType == Integer.class) {
                f.set(this, value);
            } else if (s.valueType == Boolean.class) {
                f.set(this, value > 0);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public String toString() {
        return String.format("self_destruct_timer %s\n"+
                "steady_state_timeout %s\n"+
                "magnetic_field_change_level %s\n"+
                "magnetic_field_change_interval %s\n"+
                "self_destruct_timer_enable %s\n"+
                "unit_in_hours_for_t_tot %s\n"+
                "reverse_status_led_pattern %s\n"+
                "force_5sec_green_state %s\n"+
                "return_to_state_forty %s\n"+
                "delay_before_fire %s\n"+
                "last_warning_time %s\n"+
                "low_bat_voltage %s\n"+
                "low_bat_warning_threshold %s\n"+
                "clock_recalibration_interval %s\n",
                self_destruct_timer, steady_state_timeout, magnetic_field_change_level, magnetic_field_change_interval,
                self_destruct_timer_enable, unit_in_hours_for_t_tot, reverse_status_led_pattern, force_5sec_green_state,
                return_to_state_forty, delay_before_fire, last_warning_time, low_bat_voltage, low_bat_warning_threshold,
                clock_recalibration_interval);
    }
}
