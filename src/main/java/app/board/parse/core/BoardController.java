/*
 * Wraps one MessageHub built from the system UsbManager, a permission action named after the
 * package, and the screen's handler. It turns screen lifecycle steps into changes to the hub's
 * running flag and poll thread.
 */
package app.board.parse.core;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.board.parse.DisconnectTask;
import app.board.parse.MessageHub;

/**
 * Owns a screen's MessageHub, which starts polling the board as it is created.
 */
public class BoardController {
    public final MessageHub connection;

    public BoardController(Handler uiHandler, Context context) {
        connection = new MessageHub(context, (UsbManager) context.getSystemService(Context.USB_SERVICE),
                context.getPackageName() + ".USB_PERMISSION", null, uiHandler);
    }

    public boolean isConnected() {
        // Both the board-ready flag and the parser-enabled flag must be set; if either is false,
        // the result is false.
        return connection.boardReady && connection.commandParserEnabled;
    }

    /** Lets the next startPolling start a new poll thread once the stopped one has ended. */
    public void resume() {
        // A thread that is still alive stays recorded; only one that has ended is cleared.
        Thread pollThread = connection.pollThread;
        if (pollThread != null && !pollThread.isAlive()) {
            connection.pollThread = null;
        }
    }

    /** The poll thread ends after its current pass. */
    public void stop() {
        connection.running = false;
    }

    /** Disables the board's parser and closes the port. */
    public void release() {
        // run is called directly, so the disconnect happens on the caller's thread before release
        // returns.
        new DisconnectTask(connection).run();
    }
}
