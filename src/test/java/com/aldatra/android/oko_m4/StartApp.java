/*
 * Walks the app from MainActivity through both languages, then the presets screen, then the
 * configure screen, against a single plugged StandInBoard. It prints what each screen shows
 * instead of asserting. Each screen is built by open from the intent the previous click recorded.
 * The results of waitFor are ignored, so a time-out still lets the run go on and print. The
 * presets screen is destroyed before the configure screen opens, so the two board screens never
 * run together.
 */
package com.aldatra.android.oko_m4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.aldatra.android.oko_m4.board.StandInBoard;

/**
 * The start command (README): Robolectric as the host. Plugs the stand-in board in, launches
 * MainActivity and goes through its screens as a user would, printing what each screen shows.
 * Surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The board is plugged before any screen is built, so both board screens find its device
        // when they start.
        StandInBoard board = TestBoard.plug(true);
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("== Main screen: " + mainScreen.get().getActionBar().getTitle());
        // English and then Finnish; each choice recreates the activity, so the menu and the
        // current instance are fetched again on every pass, and the loop ends in Finnish.
        for (int language : new int[] {R.id.language_en, R.id.language_fi}) {
            Menu menu = shadowOf(mainScreen.get()).getOptionsMenu();
            MainActivity before = mainScreen.get();
            before.onOptionsItemSelected(menu.findItem(language));
            TestBoard.waitFor(() -> mainScreen.get() != before);
            System.out.println("menu " + menu.findItem(language).getTitle() + ": " + text(mainScreen.get(), R.id.configure_initiator)
                    + " / " + text(mainScreen.get(), R.id.presets));
        }
        // The instance left by the loop, the Finnish one, whose clicks record the next intents.
        MainActivity main = mainScreen.get();
        main.findViewById(R.id.presets).performClick();
        ActivityController<PresetsActivity> presetsScreen = open(main, PresetsActivity.class);
        PresetsActivity presets = presetsScreen.get();
        System.out.println("== Presets screen: " + presets.getActionBar().getTitle());
        TestBoard.waitFor(() -> presets.boardController.isConnected() && text(presets, R.id.version).contains("1.23"));
        System.out.println("status: " + text(presets, R.id.status) + ", " + text(presets, R.id.version));
        presets.findViewById(R.id.read_board).performClick();
        TestBoard.waitFor(() -> text(presets, R.id.info_view).equals(presets.getString(R.string.settings_fetched)));
        System.out.println("read board: " + text(presets, R.id.info_view) + ", timer " + text(presets, R.id.self_destruct_timer)
                + ", steady state timeout " + text(presets, R.id.steady_state_timeout));
        // Renames preset 1 to "Field test" and saves 45 into it; the errors view is printed to
        // show any validation messages.
        presets.findViewById(R.id.preset1_switch_buttons).performClick();
        ((EditText) presets.findViewById(R.id.preset1_name)).setText("Field test");
        presets.findViewById(R.id.preset1_edit_name).performClick();
        System.out.println("rename: " + text(presets, R.id.info_view));
        ((EditText) presets.findViewById(R.id.steady_state_timeout)).setText("45");
        presets.findViewById(R.id.preset1_save).performClick();
        System.out.println("save preset 1: " + text(presets, R.id.info_view) + " " + text(presets, R.id.errors));
        // Restoring the defaults and then selecting preset 1 shows whether the saved 45 comes
        // back.
        presets.findViewById(R.id.restore_defaults).performClick();
        presets.findViewById(R.id.preset1).performClick();
        System.out.println("select preset 1: steady state timeout " + text(presets, R.id.steady_state_timeout));
        presetsScreen.pause().stop().destroy();

        main.findViewById(R.id.configure_initiator).performClick();
        ActivityController<SetBoardConfigActivity> configScreen = open(main, SetBoardConfigActivity.class);
        SetBoardConfigActivity config = configScreen.get();
        System.out.println("== Configure screen: " + config.getActionBar().getTitle());
        // Either settings or an info message means the first read has finished, successfully or
        // not.
        TestBoard.waitFor(() -> !text(config, R.id.current_settings).isEmpty() || !text(config, R.id.info_view).isEmpty());
        System.out.println("status: " + text(config, R.id.status) + ", " + text(config, R.id.version) + ", "
                + text(config, R.id.product));
        System.out.println("board settings:\n" + text(config, R.id.current_settings));
        // Writes the preset 1 saved above; register 1S shows whether the write reached the board.
        config.findViewById(R.id.write_preset1).performClick();
        TestBoard.waitFor(() -> !text(config, R.id.info_view).isEmpty());
        System.out.println(text(config, R.id.write_preset1) + ": " + text(config, R.id.info_view)
                + ", board register 1S = " + board.registers.get("1S"));
        System.out.println("board answer:\n" + text(config, R.id.current_settings));
        // A silent parser should switch the status to not accessible and disable the write button.
        board.parserSilent = true;
        TestBoard.waitFor(() -> text(config, R.id.status).equals(config.getString(R.string.device_not_accel)));
        System.out.println("parser silent: " + text(config, R.id.status) + ", write preset 1 enabled: "
                + config.findViewById(R.id.write_preset1).isEnabled());
        configScreen.pause().stop().destroy();
    }

    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        // Takes the next intent recorded on from, so each call must directly follow the click that
        // started screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static String text(Activity activity, int id) {
        // Works for any TextView, EditText included; the screen tests import it statically.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
