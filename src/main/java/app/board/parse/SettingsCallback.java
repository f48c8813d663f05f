package app.board.parse;

/**
 * Code to be called when settings are read, successfully or not.
 */
public interface SettingsCallback {
}
