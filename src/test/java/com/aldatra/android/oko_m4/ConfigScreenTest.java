/*
 * Runs SetBoardConfigActivity against a StandInBoard, after storing preset 1 in the app's default
 * shared preferences so the screen offers it. openDetected returns once the read button is
 * enabled, which these tests treat as the end of detection. The tests then click write or read and
 * wait with TestBoard.waitFor until the views show the board's registers. tearDown pauses and
 * stops the activity, joins the hub's poll thread, and only then destroys the activity and resets
 * the static activePort.
 */
package com.aldatra.android.oko_m4;

import static com.aldatra.android.oko_m4.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import app.board.parse.BoardSettingCommand;
import app.board.parse.MessageHub;
import com.aldatra.android.oko_m4.board.StandInBoard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {
    private ActivityController<SetBoardConfigActivity> controller;
    private StandInBoard board;

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) {
            controller.pause().stop();
            // Joining after stop gives the poll loop up to 5 s to end before destroy.
            controller.get().boardController.connection.pollThread.join(5000);
            controller.destroy();
        }
        TestBoard.unplug();
        MessageHub.activePort = null;
    }

    /** Preset 1 "Field": the defaults with steady_state_timeout 45, stored as PresetsActivity does. */
    private static void storePreset1() {
        // fromState(null) gives the defaults, where steady_state_timeout is 30, as the screen
        // shows before the write.
        BoardSettings preset = BoardSettings.fromState(null);
        preset.steady_state_timeout = 45;
        StringBuilder lines = new StringBuilder();
        for (BoardSettingCommand setting : BoardSettingCommand.values()) {
            // Each line is the setting's format filled with "@" and its value, upper-cased, one
            // line per BoardSettingCommand in declaration order.
            lines.append(String.format(setting.format, "@", setting.getValue(preset)).toUpperCase()).append("\n");
        }
        // commit writes synchronously, so the preset is stored before setup makes the activity
        // read it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.aldatra.android.oko_m4_preferences",
                Context.MODE_PRIVATE).edit().putString("preset1_settings", lines.toString())
                .putString("preset1_name", "Field").commit();
    }

    private SetBoardConfigActivity openDetected() {
        storePreset1();
        // The board is plugged before setup, because setup creates the activity's board
        // controller.
        board = TestBoard.plug(true);
        controller = Robolectric.buildActivity(SetBoardConfigActivity.class).setup();
        SetBoardConfigActivity a = controller.get();
        assertTrue(TestBoard.waitFor(() -> a.findViewById(R.id.read_board).isEnabled()));
        return a;
    }

    @Test
    public void showsTheBoardAndWritesAStoredPreset() {
        SetBoardConfigActivity a = openDetected();
        assertEquals(a.getString(R.string.device_detected), text(a, R.id.status));
        assertEquals("Version 1.23", text(a, R.id.version));
        assertEquals("Product M4", text(a, R.id.product));
        // The trailing newline keeps 30 from also matching a longer number that starts with 30.
        assertTrue(text(a, R.id.current_settings).contains("steady_state_timeout 30\n"));
        assertEquals("Write preset 1: Field", text(a, R.id.write_preset1));
        assertFalse(a.findViewById(R.id.write_preset2).isEnabled());
        View write1 = a.findViewById(R.id.write_preset1);
        assertTrue(write1.isEnabled());
        // The write sends preset 1 to the board, changing register 1S from 30 to 45; the screen
        // then shows the board's answer.
        write1.performClick();
        assertTrue(TestBoard.waitFor(() -> text(a, R.id.info_view).equals(a.getString(R.string.settings_updated))));
        assertEquals(45, (int) board.registers.get("1S"));
        assertTrue(text(a, R.id.current_settings).contains("steady_state_timeout 45\n"));
    }

    @Test
    public void readBoardRereadsAndASilentBoardDisablesTheButtons() {
        SetBoardConfigActivity a = openDetected();
        board.registers.put("1S", 77);
        a.findViewById(R.id.read_board).performClick();
        assertTrue(TestBoard.waitFor(() -> text(a, R.id.current_settings).contains("steady_state_timeout 77\n")));
        // A silent parser makes the next poll report not accessible and disable both the write and
        // read buttons.
        board.parserSilent = true;
        assertTrue(TestBoard.waitFor(() -> text(a, R.id.status).equals(a.getString(R.string.device_not_accel))
                && !a.findViewById(R.id.write_preset1).isEnabled() && !a.findViewById(R.id.read_board).isEnabled()));
    }
}
