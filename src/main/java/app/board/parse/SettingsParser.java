/*
 * Turns a raw settings dump from the board into a BoardSettings object. parse gives every setting
 * key a starting value, splits the bytes into lines beginning with '@', matches each line to a
 * setting by its last byte and first argument, range-checks the second argument and stores it. If
 * any key is left null, each such key is logged and null is returned instead. errorLog grows
 * across calls.
 */
package app.board.parse;

import android.content.Context;

import com.aldatra.android.oko_m4.BoardSettings;
import com.aldatra.android.oko_m4.R;

import java.util.HashMap;

public class SettingsParser {

    public Integer firmwareVersion = null;
    public Context context;
    /**
     * Gains one newline-ended entry per reported problem; parse appends without clearing, so
     * entries from earlier calls remain.
     */
    public StringBuilder errorLog = new StringBuilder();

    public SettingsParser(Context context, Integer firmwareVersion) {
        this.context = context;
        this.firmwareVersion = firmwareVersion;
    }

    public BoardSettings parse(byte[] bytes, boolean receivingToUI) {
        HashMap<String, Object> map = new HashMap<>();

        for (BoardSettingCommand setting : BoardSettingCommand.values()) {

            String key = setting.key();
            Object value = null;
            // Unless receivingToUI, a key starts at its default only when the firmware version is
            // known and outside the setting's min/max range; otherwise it starts null.
            if (!receivingToUI) {
                // For example, with minValue 5 and no maxValue, firmware 3 starts at the default,
                // while firmware 7 starts null and needs a line in the dump.
                if (firmwareVersion != null && (firmwareVersion < setting.minValue || (setting.maxValue != null && firmwareVersion > setting.maxValue))) {
                    value = setting.defaultValue;
                    ByteUtil.apply(firmwareVersion, setting);
                }
            } else {
                value = setting.defaultValue;
                ByteUtil.apply(firmwareVersion, setting);
            }
            map.put(key, value);
        }

        Byte[] b_line = new Byte[0];
        Byte[][] b_lines = new Byte[0][];
        boolean isSettingLine = false;

        // Collect the lines that start with '@' and end with CR or LF
        for (byte b : bytes) {
            // The reset runs before the append below, so each stored line keeps its '@' as element
            // 0, and an '@' mid-line discards what preceded it.
            if (b == 0x40) {
                b_line = new Byte[0];
                isSettingLine = true;
            }

            if (isSettingLine) {
                if (b == '\r' || b == '\n') {
                    b_lines = ByteUtil.appendLine(b_lines, b_line);
                    b_line = new Byte[0];
                    isSettingLine = false;
                } else {
                    b_line = ByteUtil.append(b_line, b);
                }
            }
        }

        for (Byte[] b : b_lines) {

            // A usable line needs at least '@', one argument byte and the trailing command byte.
            if (b.length < 3) continue;

            // Lines whose two bytes after '@' are both '?' are reported as unknown commands and
            // skipped.
            if (b[1] == 0x3F && b[2] == 0x3F) {
                logError("Unknown command: " + ByteUtil.toHex(b));
                continue;
            }

            // The final byte is the command code; this first lookup only checks that some setting
            // uses it, and unknown codes are skipped silently.
            byte cmd = b[b.length - 1];
            BoardSettingCommand appliedCommand = null;

            for (BoardSettingCommand setting : BoardSettingCommand.values()) {
                if (setting.code == cmd) {
                    appliedCommand = setting;
                    break;
                }
            }

            if (appliedCommand == null) continue;

            StringBuilder b_arg = new StringBuilder();
            // Bytes between '@' and the command byte become the argument text.
            for(int i = 1; i < b.length - 1; i++){
                b_arg.append(ByteUtil.toText(b[i]));
            }

            // For example, '@3,1' plus the command byte gives fields '3' and '1': the first
            // selects the setting, the second is its value. Any other field count leaves key null,
            // so the line is skipped.
            String[] sa_args = b_arg.toString().split(",");

            String key = null;
            Integer intKey = null;
            String textKey = null;
            if (sa_args.length == 2) {

                intKey = parseInteger(sa_args[0], context.getString(R.string.failed_parse_command));
                if (intKey != null) {
                    appliedCommand = null;
                    // Several settings can share a code; the one whose argValue equals the first
                    // field wins, and if none does the line is skipped.
                    for (BoardSettingCommand setting : BoardSettingCommand.values()) {
                        if (setting.code == cmd && setting.argValue.equals(intKey)) {
                            appliedCommand = setting;
                            break;
                        }
                    }

                    if (appliedCommand != null) {
                        key = appliedCommand.key();
                        int id = ByteUtil.getStringId(context, appliedCommand.messageId);
                        ByteUtil.apply(firmwareVersion, appliedCommand);
                        boolean parsed = false;
                        // Without a resource id for the setting's label, parsed stays false and
                        // the key is stored as null.
                        if (id > 0) {
                            textKey = context.getString(id);

                            // From here intKey holds the value, not the selector.
                            intKey = parseInteger(sa_args[1], textKey);

                            Integer min = appliedCommand.minArgument;
                            Integer max = appliedCommand.maxArgument;

                            if (firmwareVersion != null) {
                                ByteUtil.apply(firmwareVersion, appliedCommand);
                            }
                            Integer[] range = {null, null};
                            if (range[0] != null && range[1] != null) {
                                min = range[0];
                                max = range[1];
                            }
                            min.intValue();
                            max.intValue();
                            try {
                                context.getString(id);
                                // With minArgument 0 and maxArgument 1, a value of 1 passes and 2
                                // fails; a non-integer value is already null and fails too.
                                parsed = intKey != null && intKey >= min && intKey <= max;
                            } catch (Exception e) {
                                e.getMessage();
                            }

                        }
                        // A rejected value (not an integer, or outside minArgument..maxArgument)
                        // stores null for the key, which makes the whole parse return null.
                        if (!parsed) {
                            intKey = null;
                        }
                    }
                }
            }

            // A line whose setting was not identified (no value field, or no integer argument)
            // is skipped.
            if (appliedCommand != null && key != null) {

                if (appliedCommand.valueType == Boolean.class) {
                    // Booleans are true only when the value equals maxArgument, so with range 0..1
                    // the value 1 gives true and 0 gives false.
                    map.put(key, intKey != null ? intKey.equals(appliedCommand.maxArgument) : null);
                } else if (appliedCommand.valueType == Integer.class) {
                    map.put(key, intKey);
                }
            }
        }

        // One null value, from a missing line or a rejected one, is enough to withhold the result.
        if (!map.containsValue(null)) {
            BoardSettings settings = new BoardSettings();
            BoardSettings.fillFromMap(map, settings);
            return settings;
        }

        if (map.containsValue(null)) {
            for (String key : map.keySet()) {
                if (map.get(key) == null) {

                    BoardSettingCommand command = BoardSettingCommand.fromKey(key);

                    if (command != null) {

                        int id = ByteUtil.getStringId(context, command.messageId);
                        ByteUtil.apply(firmwareVersion, command);

                        logError(context.getString(R.string.not_updated_error, context.getString(id)));
                    }
                }
            }
        }

        return null;
    }

    public void logError(String error) {
        errorLog.append(error).append("\n");
    }

    public Integer parseInteger(String number, String tag) {
        try {
            // Any failure, including null or text such as '1a', is logged with the tag and yields
            // null instead of throwing.
            return Integer.parseInt(number);
        } catch (Exception e) {
            logError(context.getString(R.string.not_int_exception, tag, number));
            return null;
        }
    }

}
