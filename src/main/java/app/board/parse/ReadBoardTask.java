/*
 * Fetches settings through the controller's MessageHub on whatever thread runs it. It posts the
 * settings to the hub's uiHandler as a SHOW_BOARD_SETTINGS message, reports success or failure as
 * a communication status, and always sends ENABLE_SCREEN last, even when the fetch fails.
 */
package app.board.parse;

import android.os.Message;

import app.board.parse.core.BoardController;

import com.aldatra.android.oko_m4.BoardSettings;
import com.aldatra.android.oko_m4.R;

/**
 * Reads the board's settings for the presets screen and enables its screen again at the end.
 */
public class ReadBoardTask implements Runnable {
    public final BoardController boardController;

    public ReadBoardTask(BoardController boardController) {
        this.boardController = boardController;
    }

    @Override
    public void run() {
        MessageHub hub = boardController.connection;
        BoardSettings settings = hub.fetchSettings();
        if (settings != null) {
            // Message.obtain reuses a pooled message. The type goes in arg1 because the receiving
            // handler switches on that code.
            Message msg = Message.obtain();
            msg.obj = settings;
            msg.arg1 = MessageHub.MessageType.SHOW_BOARD_SETTINGS.code;
            hub.uiHandler.sendMessage(msg);
            hub.sendStatus(hub.getString(R.string.settings_fetched), MessageHub.MessageType.COMMUNICATION_STATUS);
        } else {
            hub.sendStatus(hub.getString(R.string.settings_not_fetched), MessageHub.MessageType.COMMUNICATION_STATUS);
        }
        hub.sendStatus("", MessageHub.MessageType.ENABLE_SCREEN);
    }
}
