/*
 * Exercises PresetsActivity: loading presets from shared preferences, filling the form from a
 * preset, from the defaults or from the board, validating and saving it, renaming presets,
 * switching the timer unit, and the hidden developer-mode tap sequence. Presets are stored in the
 * LINES format, and tests seed the preferences before start() because setup reads them. Tests that
 * need a board plug one with TestBoard and wait until the status reads detected and the controller
 * is connected. tearDown destroys the activity, unplugs the board and clears the static
 * activePort.
 */
package com.aldatra.android.oko_m4;

import static com.aldatra.android.oko_m4.StartApp.text;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.board.parse.MessageDialog;
import app.board.parse.MessageHub;
import app.board.parse.PresetTimerTask;
import com.aldatra.android.oko_m4.board.StandInBoard;

@RunWith(RobolectricTestRunner.class)
public class PresetsActivityTest {
    /** A preset as stored: one line per setting, in BoardSettingCommand order. */
    static final String LINES = "@1,1200T\n@1,45S\n@1,50M\n@2,10M\n@2,1T\n@3,1T\n@1,0L\n@2,0L\n@2,0S\n@1,5F\n@2,10F\n"
            + "@1,3300B\n@2,3500B\n@1,24C\n";
    ActivityController<PresetsActivity> controller;
    PresetsActivity a;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        TestBoard.unplug();
        MessageHub.activePort = null;
    }

    static SharedPreferences prefs() {
        // The preferences file the activity reads preset settings, preset names and developer mode
        // from; ConfigScreenTest uses the same name.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.aldatra.android.oko_m4_preferences", Context.MODE_PRIVATE);
    }

    void start() {
        controller = Robolectric.buildActivity(PresetsActivity.class).setup();
        a = controller.get();
    }

    void click(int id) { a.findViewById(id).performClick(); }
    void type(int id, String s) { ((EditText) a.findViewById(id)).setText(s); }
    String t(int id) { return text(a, id); }
    /**
     * Formats the string resource with args, so expected messages match the activity's own text in
     * the current locale.
     */
    String s(int id, Object... args) { return a.getString(id, args); }

    void waitDetected() {
        // Both the status text and isConnected must hold before a test may read from the board.
        assertTrue(TestBoard.waitFor(() -> t(R.id.status).equals(s(R.string.device_detected)) && a.boardController.isConnected()));
    }

    void tap(int x, int y) {
        // A bare ACTION_DOWN at (x, y) with zero times and meta state, handed to the activity's
        // touch dispatch, is all a tap needs here; recycle returns it to the pool.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void loadsStoredPresetsAtStart() {
        prefs().edit().putString("preset1_settings", LINES).putString("preset1_name", "Field").commit();
        start();
        assertEquals("Field", t(R.id.preset1_name));
        assertTrue(a.findViewById(R.id.preset1).isEnabled());
        // Preset 2 has no stored settings, so its button stays disabled.
        assertFalse(a.findViewById(R.id.preset2).isEnabled());
    }

    @Test
    public void selectingPresetFillsForm() {
        prefs().edit().putString("preset1_settings", LINES).commit();
        start();
        click(R.id.preset1);
        assertEquals("45", t(R.id.steady_state_timeout));
        // Preset 2 is empty, so selecting it fills the form with the defaults: 30 and 1200.
        click(R.id.preset2);
        assertEquals("30", t(R.id.steady_state_timeout));
        assertEquals("1200", t(R.id.self_destruct_timer));
    }

    @Test
    public void savesFormIntoPreset() {
        start();
        click(R.id.preset1);
        // Empty preset 1 fills the form with the defaults; changing only 1S to 45 makes the saved
        // text equal LINES exactly.
        type(R.id.steady_state_timeout, "45");
        click(R.id.preset1_save);
        assertEquals(LINES, prefs().getString("preset1_settings", null));
        // With no stored name, saving stores "Unnamed" and reports it.
        assertEquals("\"Unnamed\" saved", t(R.id.info_view));
        assertEquals("Unnamed", prefs().getString("preset1_name", null));
        assertTrue(a.findViewById(R.id.preset1).isEnabled());
    }

    @Test
    public void invalidFieldBlocksSave() {
        start();
        click(R.id.preset1);
        String name = s(R.string.steady_state_timeout);
        // Each case pairs an input with its exact expected error; the range check quotes the
        // limits 1 and 255 and the value 0.
        String[][] cases = {{"", s(R.string.value_is_empty, name)}, {"abc", s(R.string.not_int_exception, name, "abc")},
                {"123456", s(R.string.value_to_big, name, "123456")}, {"0", s(R.string.not_in_range_error, name, 1, 255, 0)}};
        for (String[] c : cases) {
            type(R.id.steady_state_timeout, c[0]);
            click(R.id.preset1_save);
            // The input is the assertion message, so a failing case names itself; the errors view
            // ends each message with a newline.
            assertEquals(c[0], c[1] + "\n", t(R.id.errors));
            assertEquals(s(R.string.settings_not_updated), t(R.id.info_view));
            // No case may store anything, so preset1_settings stays absent throughout.
            assertFalse(prefs().contains("preset1_settings"));
        }
    }

    @Test
    public void renamesPreset() {
        start();
        // The switch shows the save-name button and makes the name field editable.
        click(R.id.preset1_switch_buttons);
        assertEquals(View.VISIBLE, a.findViewById(R.id.preset1_edit_name).getVisibility());
        assertTrue(a.findViewById(R.id.preset1_name).isEnabled());
        type(R.id.preset1_name, "Field");
        click(R.id.preset1_edit_name);
        assertEquals("Field", prefs().getString("preset1_name", null));
        assertFalse(a.findViewById(R.id.preset1_name).isEnabled());
        type(R.id.preset1_name, "Other");
        // Cancel drops the unsaved "Other" and restores the stored name.
        click(R.id.preset1_cancel);
        assertEquals("Field", t(R.id.preset1_name));
    }

    @Test
    public void nameChecks() {
        start();
        click(R.id.preset1_switch_buttons);
        type(R.id.preset1_name, "");
        click(R.id.preset1_edit_name);
        assertEquals(s(R.string.name_empty) + "\n", t(R.id.errors));
        // 31 characters against the limit of 30 quoted in the expected message.
        type(R.id.preset1_name, "x".repeat(31));
        click(R.id.preset1_edit_name);
        assertEquals(s(R.string.name_to_long, 31, 30) + "\n", t(R.id.errors));
        assertFalse(prefs().contains("preset1_name"));
        // A name equal to the empty string resource is stored and shown as "Unnamed".
        type(R.id.preset1_name, s(R.string.empty));
        click(R.id.preset1_edit_name);
        assertEquals("Unnamed", prefs().getString("preset1_name", null));
        assertEquals("Unnamed", t(R.id.preset1_name));
    }

    @Test
    public void readsBoardIntoForm() {
        StandInBoard board = TestBoard.plug(true);
        start();
        waitDetected();
        int pass = a.boardController.connection.pollCount;
        // the detecting pass also reads the settings; let it end first
        assertTrue(TestBoard.waitFor(() -> a.boardController.connection.pollCount > pass));
        // Register 1S changes only after that pass, so 77 can reach the form only through the
        // read_board click.
        board.registers.put("1S", 77);
        click(R.id.read_board);
        assertTrue(TestBoard.waitFor(() -> t(R.id.info_view).equals(s(R.string.settings_fetched))));
        assertEquals("77", t(R.id.steady_state_timeout));
    }

    @Test
    public void defaultsCancelChangesAndClear() {
        prefs().edit().putString("preset1_settings", LINES).commit();
        start();
        type(R.id.steady_state_timeout, "99");
        click(R.id.cancel_changes);
        // With no preset selected, cancel empties the field; after selecting preset 1 it returns
        // to the stored 45, and restore_defaults gives 30.
        assertEquals("", t(R.id.steady_state_timeout));
        click(R.id.preset1);
        type(R.id.steady_state_timeout, "99");
        click(R.id.cancel_changes);
        assertEquals("45", t(R.id.steady_state_timeout));
        click(R.id.restore_defaults);
        assertEquals("30", t(R.id.steady_state_timeout));
        // Posts a status through the hub directly; idling the main looper delivers it to the
        // status view, which clear_screen then empties.
        a.boardController.connection.sendStatus(SetBoardConfigActivity.BoardStatus.NOT_DETECTED.label, MessageHub.MessageType.STATUS);
        ShadowLooper.idleMainLooper();
        assertEquals(s(R.string.device_not_detected), t(R.id.status));
        click(R.id.clear_screen);
        assertEquals("", t(R.id.status));
    }

    @Test
    public void hoursSwitchConvertsTimer() {
        start();
        click(R.id.preset1);
        click(R.id.unit_in_hours_for_t_tot);
        // 1200 hours becomes 72000 minutes (1200 × 60) and converts back on the second click; the
        // units label names the unit now in use.
        assertEquals("72000", t(R.id.self_destruct_timer));
        assertEquals("minutes", t(R.id.t_tot_units));
        click(R.id.unit_in_hours_for_t_tot);
        assertEquals("1200", t(R.id.self_destruct_timer));
        assertEquals("hours", t(R.id.t_tot_units));
    }

    @Test
    public void developerModeTaps() {
        start();
        // The low battery voltage row stays hidden until developer mode is on.
        View row = (View) a.findViewById(R.id.low_bat_voltage_label).getParent();
        assertEquals(View.GONE, row.getVisibility());
        // Each tap point is the middle of an area whose edges the activity records: the title's
        // unit, the secret area and the preset area. The assertion below checks that the areas do
        // not overlap where the taps land.
        int tx = a.unitRight, ty = (a.titleTop + a.titleBottom) / 2;
        int sx = a.secretRight, sy = (a.secretTop + a.secretBottom) / 2;
        int px = a.presetLeft, py = (a.presetTop + a.presetBottom) / 2;
        assertTrue(sy < a.titleTop && sx > a.presetRight && px < a.unitLeft);
        tap(tx, ty);
        tap(sx, sy);
        // Running PresetTimerTask directly acts as the time-out after one title/secret pair: it
        // resets tapStep to 0 and clears hiddenTimer.
        new PresetTimerTask(a).run();
        ShadowLooper.idleMainLooper();
        assertEquals(0, a.tapStep);
        assertNull(a.hiddenTimer);
        // Three title/secret pairs followed by a preset-area tap turn developer mode on, store the
        // flag, show the row and open a MessageDialog tagged "Message".
        for (int i = 0; i < 3; i++) {
            tap(tx, ty);
            tap(sx, sy);
        }
        tap(px, py);
        assertTrue(prefs().getBoolean("oko_m4_developer_mode", false));
        assertEquals(View.VISIBLE, row.getVisibility());
        // Runs the pending fragment transaction and the posted work, so the dialog can be found by
        // its tag.
        a.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        assertTrue(a.getFragmentManager().findFragmentByTag("Message") instanceof MessageDialog);
    }

    @Test
    public void showsStatusVersionAndDescriptions() {
        TestBoard.plug(true);
        start();
        waitDetected();
        assertEquals("Version 1.23", t(R.id.version));
        // The label is built from the setting's name and unit, its default and its allowed range.
        assertEquals("Ttot self-destruct timer (hours) (default 1200, 1 to 65535)", t(R.id.self_destruct_timer_label));
        // The home (up) item finishes the activity.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }
}
