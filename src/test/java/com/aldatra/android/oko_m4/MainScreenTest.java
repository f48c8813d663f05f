/*
 * Checks MainActivity's title and that its two buttons start the configure and presets screens. It
 * also checks that the language menu recreates the activity in Finnish and that a PresetsActivity
 * opened later uses the same locale. tearDown resets the AppCompatDelegate statics locales and
 * open and the default locale, because the language choice lives in static state that would carry
 * into the next test.
 */
package com.aldatra.android.oko_m4;

import static com.aldatra.android.oko_m4.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> main;
    private ActivityController<PresetsActivity> presets;

    @After
    public void tearDown() throws InterruptedException {
        // Both tests assign main, so it is torn down without a null check.
        main.pause().stop().destroy();
        if (presets != null) {
            presets.pause().stop();
            // The presets screen polls the board, so its poll thread is joined after stop and
            // before destroy.
            presets.get().boardController.connection.pollThread.join(5000);
            presets.destroy();
        }
        androidx.appcompat.app.AppCompatDelegate.locales = null;
        androidx.appcompat.app.AppCompatDelegate.open.clear();
        Locale.setDefault(Locale.US);
    }

    @Test
    public void titleAndButtonsOpenTheScreens() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        assertEquals("OKO M4 1.0", a.getActionBar().getTitle().toString());
        a.findViewById(R.id.configure_initiator).performClick();
        // getNextStartedActivity takes the recorded intent off the list, so the second check sees
        // only the presets intent.
        assertEquals(SetBoardConfigActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.presets).performClick();
        assertEquals(PresetsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuSwitchesToFinnish() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = main.get();
        Menu menu = shadowOf(before).getOptionsMenu();
        assertEquals("English", menu.findItem(R.id.language_en).getTitle().toString());
        before.onOptionsItemSelected(menu.findItem(R.id.language_fi));
        // Choosing a language recreates the activity, so the controller's get returns a new
        // instance; the test waits for that change.
        assertTrue(TestBoard.waitFor(() -> main.get() != before));
        assertEquals("Määritä laukaisin", text(main.get(), R.id.configure_initiator));
        presets = Robolectric.buildActivity(PresetsActivity.class).setup();
        assertEquals("Esiasetukset", presets.get().getString(R.string.manage_presets));
        assertEquals("fi", presets.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
