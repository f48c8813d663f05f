/*
 * Drives the board configuration screen. onCreate creates the BoardController, loads the five
 * presets with the hub's current firmware version and labels their write buttons. onResume resumes
 * and restarts polling, onStop stops it, and onDestroy disconnects. Board work runs off the main
 * thread, and every screen update arrives as a Message whose arg1 holds a MessageType code;
 * uiHandler routes it on the main thread. errorBuffer collects APPEND_ERROR pieces until an ERRORS
 * message shows them.
 */
package com.aldatra.android.oko_m4;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.board.parse.ByteUtil;
import app.board.parse.MessageHub;
import app.board.parse.Preset;
import app.board.parse.PresetLoader;
import app.board.parse.core.BoardController;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Configures the board (the initiator): shows its status and current settings, reads them, and
 * writes a stored preset to it.
 */
public class SetBoardConfigActivity extends AppCompatActivity {

    /**
     * The labels are the English texts that STATUS messages carry. fromText turns a label back
     * into a constant, and showStatus shows unmatched text unchanged.
     */
    public enum BoardStatus {
        DETECTED("Detected"),
        NOT_DETECTED("Not detected"),
        NOT_ACCEL("Not accessible"),
        DISCONNECTED("Disconnected"),
        WRONG_PRODUCT_VERSION("Wrong product version"),
        UNKNOWN_FIRMWARE_VERSION("Unknown firmware version");

        public final String label;

        BoardStatus(String label) {
            this.label = label;
        }

        /** The status of that label, null for any other text. */
        public static BoardStatus fromText(String text) {
            for (BoardStatus status : values()) {
                if (status.label.equals(text)) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Index i of this array is the button for presets[i]. onCreate, the ENABLE_SETTINGS handling
     * and writePreset all rely on this order.
     */
    public static final int[] WRITE_BUTTONS = {R.id.write_preset1, R.id.write_preset2, R.id.write_preset3,
            R.id.write_preset4, R.id.write_preset5};

    public BoardController boardController;
    public Preset[] presets;
    public StringBuilder errorBuffer = new StringBuilder();

    /**
     * Looper.myLooper() is read while the activity is being constructed on the main thread, so
     * handleMessage runs there. Codes that map to no MessageType are dropped.
     */
    public Handler uiHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MessageHub.MessageType type = MessageHub.MessageType.fromCode(msg.arg1);
            if (type == null) return;
            switch (type) {
                case STATUS:
                    showStatus((String) msg.obj);
                    break;
                case VERSION:
                    setText(R.id.version, getString(R.string.version, msg.obj));
                    break;
                case PRODUCT_VERSION:
                    setText(R.id.product, getString(R.string.product, msg.obj));
                    break;
                case SHOW_SETTINGS:
                    setText(R.id.current_settings, msg.obj.toString());
                    break;
                case ENABLE_SETTINGS:
                case DISABLE_SETTINGS:
                    // A button is enabled only on ENABLE_SETTINGS and only when its preset has
                    // stored settings, so empty slots stay disabled in both cases.
                    for (int i = 0; i < presets.length; i++) {
                        findViewById(WRITE_BUTTONS[i]).setEnabled(
                                type == MessageHub.MessageType.ENABLE_SETTINGS && presets[i].settings != null);
                    }
                    break;
                case ENABLE_READ_BOARD_BTN:
                case DISABLE_READ_BOARD_BTN:
                    findViewById(R.id.read_board).setEnabled(type == MessageHub.MessageType.ENABLE_READ_BOARD_BTN);
                    break;
                case COMMUNICATION_STATUS:
                    showCommunicationStatus((String) msg.obj);
                    break;
                case RESPONSE:
                    setText(R.id.response, (String) msg.obj);
                    break;
                case APPEND_ERROR:
                    // APPEND_ERROR pieces accumulate. ERRORS shows them followed by its own text
                    // and then starts a new buffer, so "a", "b" and then ERRORS "c" shows "abc".
                    errorBuffer.append((String) msg.obj);
                    break;
                case ERRORS:
                    setText(R.id.errors, errorBuffer + (String) msg.obj);
                    errorBuffer = new StringBuilder();
                    break;
                case TOAST:
                    Toast.makeText(SetBoardConfigActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_board_config);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With VERSION_NAME "1.0", the title is the app name followed by " 1.0".
            actionBar.setTitle(getString(R.string.app_name) + " " + ByteUtil.getVersionName());
        }
        boardController = new BoardController(uiHandler, this);
        // Presets are parsed once, here, against whatever firmware version the hub holds at this
        // moment; they are not reloaded later.
        presets = new PresetLoader(this, boardController.connection.firmwareVersion).load();
        for (int i = 0; i < presets.length; i++) {
            String name = presets[i].wrappedName;
            Button button = findViewById(WRITE_BUTTONS[i]);
            // Preset 2 named "Field" gets the write_preset label for 2 plus ": Field". An empty
            // name adds nothing, and the loader never leaves the name null.
            button.setText(getString(R.string.write_preset, i + 1) + (name.isEmpty() ? "" : ": " + name));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // resume first forgets a poll thread that has already ended, so startPolling is not held
        // back by a reference to an ended thread.
        boardController.resume();
        boardController.connection.startPolling();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the running flag is cleared; the poll thread finishes its current pass on its own.
        boardController.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release disconnects on the main thread before polling is told to stop.
        boardController.release();
        boardController.stop();
    }

    public void readBoard(View view) {
        // fetchSettings runs on a new thread so the main thread is not held by it; this method
        // does not use its return value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boardController.connection.fetchSettings();
            }
        }).start();
    }

    /** Writes the preset of the clicked button to the board. */
    public void writePreset(View view) {
        int index = 0;
        // The clicked view's id is matched against WRITE_BUTTONS to find the preset index; a view
        // that is not in the list would run the index past the end and throw.
        while (WRITE_BUTTONS[index] != view.getId()) {
            index++;
        }
        // The settings reference is taken on the main thread before the worker starts.
        final BoardSettings settings = presets[index].settings;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageHub hub = boardController.connection;
                BoardSettings answer = hub.pushSettings(settings);
                // A non-null answer from pushSettings counts as success. The status goes through
                // the hub instead of a view because this code runs off the main thread.
                hub.sendStatus(getString(answer != null ? R.string.settings_updated : R.string.settings_not_updated),
                        MessageHub.MessageType.COMMUNICATION_STATUS);
            }
        }).start();
    }

    public void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    public void showStatus(String label) {
        BoardStatus status = BoardStatus.fromText(label);
        // Text that matches no label is shown as is, and the view's colours are left unchanged.
        if (status == null) {
            setText(R.id.status, label);
            return;
        }
        MessageHub hub = boardController.connection;
        String text;
        // Error colours are the default; only DETECTED and DISCONNECTED pick other colours.
        int textColor = R.color.error;
        int background = R.color.bg_error;
        switch (status) {
            case DETECTED:
                text = getString(R.string.device_detected);
                textColor = R.color.info;
                background = R.color.bg_success;
                break;
            case DISCONNECTED:
                text = getString(R.string.device_disconnected);
                textColor = R.color.warning;
                background = R.color.bg_warning;
                break;
            case NOT_DETECTED:
                text = getString(R.string.device_not_detected);
                break;
            case NOT_ACCEL:
                text = getString(R.string.device_not_accel);
                break;
            case WRONG_PRODUCT_VERSION:
                text = getString(R.string.device_wrong_version) + ": " + hub.productType;
                break;
            default:
                // Reached for UNKNOWN_FIRMWARE_VERSION. It shows the hub's firmwareVersion, or the
                // unknown string when that is null.
                text = getString(R.string.device_wrong_firmware_version) + ": "
                        + (hub.firmwareVersion != null ? hub.firmwareVersion : getString(R.string.unknown));
                break;
        }
        TextView statusView = findViewById(R.id.status);
        statusView.setText(text);
        statusView.setTextColor(ContextCompat.getColor(this, textColor));
        statusView.setBackgroundColor(ContextCompat.getColor(this, background));
    }

    public void showCommunicationStatus(String message) {
        TextView infoView = findViewById(R.id.info_view);
        infoView.setText(message);
        // The colour comes from comparing the text with the localized success strings. Those
        // strings show in the info colour, empty text in the normal colour, and any other text,
        // such as settings_not_updated, in the error colour.
        int textColor = R.color.mainText;
        if (message.equals(getString(R.string.settings_updated)) || message.equals(getString(R.string.settings_fetched))) {
            textColor = R.color.info;
        } else if (!message.isEmpty()) {
            textColor = R.color.error;
        }
        infoView.setTextColor(ContextCompat.getColor(this, textColor));
    }
}
