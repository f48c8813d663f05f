/*
 * Static helpers that keep no state: growing arrays by copying, turning reply bytes into hex or
 * text, looking up resources by name, and firmware checks that decide whether a setting and its
 * default apply.
 */
package app.board.parse;

import android.content.Context;

import app.board.parse.core.BoardController;

import java.util.Arrays;

/**
 * Static helpers for bytes, resources and setting defaults.
 */
public class ByteUtil {

    /** Must equal android:versionName in AndroidManifest.xml. */
    public static final String VERSION_NAME = "1.0";

    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static String getVersion() {
        return VERSION_NAME;
    }

    public static String getString(Context context, int resourceId) {
        return context.getString(resourceId);
    }

    /** The id of the string of that name, 0 when none. */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /** The id of the view of that name, 0 when none. */
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static Byte[] append(Byte[] bytes, byte b) {
        // Each append copies the whole array, so the caller gets a new array and the input stays
        // unchanged; building a long line byte by byte copies it again for every byte.
        Byte[] result = Arrays.copyOf(bytes, bytes.length + 1);
        result[bytes.length] = b;
        return result;
    }

    public static byte[] append(byte[] bytes, byte b) {
        byte[] result = Arrays.copyOf(bytes, bytes.length + 1);
        result[bytes.length] = b;
        return result;
    }

    public static Byte[][] appendLine(Byte[][] lines, Byte[] line) {
        Byte[][] result = Arrays.copyOf(lines, lines.length + 1);
        result[lines.length] = line;
        return result;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // copyOf makes room for both arrays and keeps first's bytes; {1, 2} and {3} give {1, 2,
        // 3}.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static String toHex(Byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (Byte b : bytes) {
            // %02X pads to two digits, and Formatter shows a negative Byte as unsigned, so (byte)
            // 0x0A gives "0A" and (byte) -1 gives "FF".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static String toText(Byte b) {
        // Masking with 0xFF keeps negative bytes in 0..255, so (byte) -1 becomes char 255 instead
        // of a sign-extended 65535.
        return String.valueOf((char) (b & 0xFF));
    }

    /** The first length bytes as text. */
    public static String bytesToString(int length, byte[] bytes) {
        // Decodes with the platform default charset; length must not exceed bytes.length.
        return new String(bytes, 0, length);
    }

    /** The reply as text, each line ended by "\n". */
    public static String formatResponse(byte[] bytes) {
        // "\r\n" is replaced before a lone "\r"; in the other order each "\r\n" would become two
        // line breaks. "a\r\nb\rc" becomes "a\nb\nc".
        return new String(bytes).replace("\r\n", "\n").replace("\r", "\n");
    }

    /** True when the firmware has the setting, or the firmware is not known. */
    public static boolean isSupported(Integer firmware, BoardSettingCommand setting) {
        // CLOCK_RECALIBRATION_INTERVAL has versionAdded 110, so firmware 105 gives false and 123
        // gives true. A null versionRemoved means there is no upper bound.
        return firmware == null || (firmware >= setting.versionAdded
                && (setting.versionRemoved == null || firmware <= setting.versionRemoved));
    }

    /** The setting's default for that firmware, null when the firmware lacks the setting. */
    public static Object reportDefault(Integer firmware, BoardSettingCommand setting) {
        return isSupported(firmware, setting) ? setting.defaultValue : null;
    }

    public static Object apply(Integer firmware, BoardSettingCommand setting) {
        return reportDefault(firmware, setting);
    }

    /** The values the board accepts for the setting, {null, null} without a controller. */
    public static Integer[] getRange(BoardSettingCommand setting, BoardController boardController) {
        if (boardController == null) {
            // Only the controller's presence is checked. With a controller, STEADY_STATE_TIMEOUT
            // gives {1, 255}.
            return new Integer[]{null, null};
        }
        return new Integer[]{setting.minArgument, setting.maxArgument};
    }
}
