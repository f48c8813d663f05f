/*
 * Robolectric tests of the settings layer. They cover BoardSettings defaults, map filling and
 * copying; SettingsParser on a full board reply, on older firmware and on bad lines; and the
 * contents of CommandTable. Tests that build a BoardController leave its poll flag for the @After
 * method to clear.
 */
package app.board.parse;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aldatra.android.oko_m4.BoardSettings;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.board.parse.core.BoardController;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /** The 14 settings as the board answers them. */
    static final String REPLY = "@1,1200T\r\n@1,30S\r\n@1,50M\r\n@2,10M\r\n@2,1T\r\n@3,1T\r\n@1,0L\r\n@2,0L\r\n@2,0S\r\n"
            + "@1,5F\r\n@2,10F\r\n@1,3300B\r\n@2,3500B\r\n@1,24C\r\n";
    final Context context = RuntimeEnvironment.getApplication();
    BoardController controller;

    @After
    public void stopPolling() {
        // Clearing running lets the hub's poll thread end after its current pass. Tests that build
        // no controller leave the field null.
        if (controller != null) controller.connection.running = false;
    }

    @Test
    public void boardSettingsDefaultsMapAndCopy() {
        assertEquals(Integer.valueOf(1200), BoardSettings.fromState(null).self_destruct_timer);
        controller = new BoardController(new Handler(Looper.getMainLooper()), context);
        // batteryType is set before fromState is called, and the test then expects 1488 for the
        // self-destruct timer instead of the plain default 1200.
        controller.connection.batteryType = 2477;
        BoardSettings target = BoardSettings.fromState(controller);
        assertEquals(Integer.valueOf(1488), target.self_destruct_timer);
        assertTrue(target.toString().contains("steady_state_timeout 30\n"));

        Map<String, Object> map = new HashMap<>();
        // The keys use the key() form. The null Boolean is expected back as FALSE, the unknown key
        // is ignored, and a setting missing from the map stays null.
        map.put("steady_state_timeout (Integer)", 45);
        map.put("return_to_state_forty (Boolean)", true);
        map.put("force_5sec_green_state (Boolean)", null);
        map.put("no_such_setting (Integer)", 7);
        BoardSettings source = BoardSettings.fillFromMap(map, new BoardSettings());
        assertEquals(Integer.valueOf(45), source.steady_state_timeout);
        assertEquals(Boolean.TRUE, source.return_to_state_forty);
        assertEquals(Boolean.FALSE, source.force_5sec_green_state);
        assertNull(source.self_destruct_timer);

        // The null self_destruct_timer in source does not overwrite the 1488 in target, while the
        // values source does hold are copied.
        target.setAllSettings(source);
        assertEquals(Integer.valueOf(45), target.steady_state_timeout);
        assertEquals(Boolean.TRUE, target.return_to_state_forty);
        assertEquals(Integer.valueOf(1488), target.self_destruct_timer);
    }

    @Test
    public void parsesBoardReply() {
        SettingsParser parser = new SettingsParser(context, 123);
        BoardSettings settings = parser.parse(REPLY.getBytes(), false);
        assertEquals(Integer.valueOf(1200), settings.self_destruct_timer);
        assertEquals(Integer.valueOf(10), settings.magnetic_field_change_interval);
        assertEquals(Integer.valueOf(24), settings.clock_recalibration_interval);
        assertEquals(Boolean.TRUE, settings.unit_in_hours_for_t_tot);
        assertEquals(Boolean.FALSE, settings.return_to_state_forty);
        assertEquals("", parser.errorLog.toString());
        // firmware 1.05 has no "C" setting: it keeps its default
        BoardSettings old = new SettingsParser(context, 105).parse(REPLY.replace("@1,24C\r\n", "").getBytes(), false);
        assertEquals(Integer.valueOf(24), old.clock_recalibration_interval);
    }

    @Test
    public void parseErrorsAreLogged() {
        String name = context.getString(com.aldatra.android.oko_m4.R.string.steady_state_timeout);
        SettingsParser parser = new SettingsParser(context, 123);
        // Each bad variant gets a new parser because errorLog accumulates. Any of these errors
        // makes parse return null.
        assertNull(parser.parse(REPLY.replace("@1,30S", "@??").getBytes(), false));
        String log = parser.errorLog.toString();
        assertTrue(log, log.contains("Unknown command") && log.contains(name + " was not read"));
        parser = new SettingsParser(context, 123);
        assertNull(parser.parse(REPLY.replace("@1,30S", "@1,xS").getBytes(), false));
        assertTrue(parser.errorLog.toString(), parser.errorLog.toString().contains(name + ": \"x\" is not an integer"));
        parser = new SettingsParser(context, 123);
        // 256 is one past the 1..255 range of STEADY_STATE_TIMEOUT, so the value is rejected and
        // reported as not read.
        assertNull(parser.parse(REPLY.replace("@1,30S", "@1,256S").getBytes(), false));
        assertTrue(parser.errorLog.toString(), parser.errorLog.toString().contains(name + " was not read"));
    }

    @Test
    public void commandTableHasOneEmptyLine() {
        // The table holds a single entry with code 100 and empty text.
        CommandLine[] entries = new CommandTable().entries;
        assertEquals(1, entries.length);
        assertEquals(100, entries[0].code);
        assertEquals("", entries[0].toString());
    }
}
