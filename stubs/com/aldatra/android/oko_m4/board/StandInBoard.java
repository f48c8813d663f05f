/*
 * Stand-in for the M4 board at the far end of the FTDI serial chip (a device, not part of FTDI's
 * D2XX driver): class StandInBoard. It answers what the port FT_Device writes, one line
 * '@' + text + "\r\n" per command, in order:
 *   "@@" parser on, "@@"            "@Q" parser off, "@Q"
 *   "@V" "@V" + firmware            "@R" "@" + productCode + "R"
 *   "@nC" read register "nC", "@n,vC"
 *   "!n,vc" write register "nC" = v, then answered like its read
 *   anything else, a missing register included, "@??" (a write to it stores nothing).
 * Everything but "@@" is answered (and writes stored) only while the parser is on; a board with
 * parserSilent set answers nothing, not even "@@", and its parser stays off. Boards are tied to
 * devices by device name through attach(); FT_Device finds its board with of().
 */
package com.aldatra.android.oko_m4.board;

import android.hardware.usb.UsbDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInBoard {

    private static final Map<String, StandInBoard> BOARDS = new ConcurrentHashMap<>();

    private static final Pattern READ = Pattern.compile("@(\\d+)([A-Z])");
    private static final Pattern WRITE = Pattern.compile("!(\\d+),(-?\\d+)([a-z])");

    /** Firmware as the board sends it after "@V", "123" for 1.23. */
    public volatile String firmware;
    /** Product code as sent between "@" and "R": "4", or "42477" for product 4, battery 2477. */
    public volatile String productCode;
    /** True: the board answers nothing at all, and "@@" does not turn the parser on. */
    public volatile boolean parserSilent;
    /** Whether the command parser is on; "@@" sets it, "@Q" clears it. */
    public volatile boolean parserOn;
    /** Register values by name, "1T" for the register read with "@1T" and written with "!1,vt". */
    public final Map<String, Integer> registers = new ConcurrentHashMap<>();
    /** Every write received, as text, oldest first. */
    public final List<String> written = Collections.synchronizedList(new ArrayList<>());

    public StandInBoard() {
        this("123", "4");
    }

    public StandInBoard(String firmware, String productCode) {
        this.firmware = firmware;
        this.productCode = productCode;
    }

    /** Plugs board into device: ports of that device (matched by device name) talk to it. */
    public static void attach(UsbDevice device, StandInBoard board) {
        BOARDS.put(device.getDeviceName(), board);
    }

    /** Unplugs the board of device, if any. */
    public static void detach(UsbDevice device) {
        BOARDS.remove(device.getDeviceName());
    }

    /** The board attached to device, null when none. */
    public static StandInBoard of(UsbDevice device) {
        return device == null ? null : BOARDS.get(device.getDeviceName());
    }

    /** Takes bytes written to the board and returns its reply lines (empty when it says nothing). */
    public synchronized byte[] receive(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        written.add(text);
        StringBuilder reply = new StringBuilder();
        int p = 0;
        while (p < text.length()) {
            char ch = text.charAt(p);
            if (ch == '\r' || ch == '\n' || ch == ' ') {
                p++;
                continue;
            }
            boolean on = parserOn && !parserSilent;
            boolean enable = text.startsWith("@@", p);
            int end;
            String answer;
            if (enable) {
                end = p + 2;
                parserOn = !parserSilent;
                answer = "@@";
            } else if (text.startsWith("@Q", p)) {
                end = p + 2;
                parserOn = false;
                answer = "@Q";
            } else if (text.startsWith("@V", p)) {
                end = p + 2;
                answer = "@V" + firmware;
            } else if (text.startsWith("@R", p)) {
                end = p + 2;
                answer = "@" + productCode + "R";
            } else {
                Matcher read = READ.matcher(text).region(p, text.length());
                Matcher write = WRITE.matcher(text).region(p, text.length());
                if (read.lookingAt()) {
                    end = read.end();
                    answer = readRegister(read.group(1), read.group(2));
                } else if (write.lookingAt()) {
                    end = write.end();
                    String code = write.group(3).toUpperCase();
                    String name = write.group(1) + code;
                    Integer value = parseInt(write.group(2));
                    // only an existing register is written, and only while the parser is on
                    if (on && value != null && registers.containsKey(name)) {
                        registers.put(name, value);
                    }
                    answer = value == null ? "@??" : readRegister(write.group(1), code);
                } else {
                    // an unknown command runs to the next '@' or '!'
                    end = p + 1;
                    while (end < text.length() && text.charAt(end) != '@' && text.charAt(end) != '!') {
                        end++;
                    }
                    answer = "@??";
                }
            }
            p = end;
            if (on || (enable && !parserSilent)) {
                reply.append(answer).append("\r\n");
            }
        }
        return reply.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Integer parseInt(String digits) {
        try {
            return Integer.valueOf(digits);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String readRegister(String argument, String code) {
        Integer value = registers.get(argument + code);
        return value == null ? "@??" : "@" + argument + "," + value + code;
    }
}
