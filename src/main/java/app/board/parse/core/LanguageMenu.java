/*
 * A menu provider that inflates the languages menu and switches the app language through
 * MainActivity.setLanguage for the English and Finnish items.
 */
package app.board.parse.core;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.aldatra.android.oko_m4.MainActivity;
import com.aldatra.android.oko_m4.R;

import androidx.core.view.MenuProvider;

/**
 * The main screen's options menu: the app's languages.
 */
public class LanguageMenu implements MenuProvider {
    public final MainActivity activity;

    public LanguageMenu(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.languages, menu);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.language_en) {
            MainActivity.setLanguage(activity, "en");
        } else if (id == R.id.language_fi) {
            MainActivity.setLanguage(activity, "fi");
        } else {
            // Other items return false so that other handlers may take them; true marks the item
            // as consumed.
            return false;
        }
        return true;
    }
}
