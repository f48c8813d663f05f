/*
 * A dialog fragment that reads its public title and text fields when the dialog is built, so both
 * must be set before it is shown; OK has no listener and only closes the dialog.
 */
package app.board.parse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog with a title, a text and an OK button.
 */
public class MessageDialog extends DialogFragment {
    public String title;
    public String text;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
