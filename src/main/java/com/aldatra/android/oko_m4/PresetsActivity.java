/*
 * Lets the user keep up to five presets of board settings: a preset is selected, its values are
 * edited in the settings controls, validated, stored in SharedPreferences as text, and each preset
 * can be renamed. A BoardController built with uiHandler polls the connected board; handler
 * messages go to showStatus, or to fillSettingsFields when they carry BoardSettings. Validation
 * and loading messages collect in logBuffer through appendLog and appear in the errors view on
 * flushLog. A timed tap sequence over three screen zones toggles a developer-mode flag that shows
 * or hides the setting rows. onCreate must run first, since it builds appContext, the zones,
 * boardController and presets.
 */
package com.aldatra.android.oko_m4;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.SubscriptSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.board.parse.MessageHub;
import app.board.parse.core.BoardController;
import app.board.parse.BoardSettingCommand;
import app.board.parse.ByteUtil;
import app.board.parse.MessageDialog;
import app.board.parse.Preset;
import app.board.parse.PresetLoader;
import app.board.parse.PresetTimerTask;
import app.board.parse.ReadBoardTask;
import app.board.parse.SettingCheckListener;

import com.google.android.flexbox.FlexboxLayout;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

public class PresetsActivity extends AppCompatActivity {
    /**
     * Opened through appContext; holds the "oko_m4_developer_mode" flag that the tap sequence
     * toggles and that onCreate reads to show or hide the setting rows.
     */
    public SharedPreferences devicePrefs;

    /**
     * Captured when the activity object is constructed, so uiHandler handles its messages on the
     * thread that built the activity.
     */
    public Looper looper = Looper.myLooper();
    /**
     * One entry per stored preset, always found by matching Preset.name rather than by index;
     * onCreate fills it from PresetLoader before any method walks it.
     */
    public Preset[] presets;
    /**
     * Preset whose settings the controls belong to; NOT_SELECTED until selectPreset receives a
     * click from one of the five preset buttons.
     */
    public Preset.Name selectedPreset = Preset.Name.NOT_SELECTED;
    /**
     * Last settings received from the board. The first SHOW_BOARD_SETTINGS message stores its
     * object here; later ones copy their values into that same instance.
     */
    public BoardSettings pendingSettings = null;
    public SharedPreferences presetPrefs;
    /**
     * Collects validation and loading messages, one per line, until flushLog shows them in the
     * errors view and starts a new buffer.
     */
    public StringBuilder logBuffer = new StringBuilder();
    /**
     * True while fillSettingsFields writes into the controls with writeLog false; that method sets
     * it back to false before it returns.
     */
    public boolean suppressUpdates = false;
    /**
     * Created in onCreate; most handlers dereference it, so no view callback may run before
     * onCreate has finished.
     */
    public BoardController boardController;

    // Touch zones
    public int columnWidth = 0;
    /**
     * Preset-zone rectangle at the top left, columnWidth wide and columnWidth plus actionBarHeight
     * tall; it is the final target of the tap sequence. The 400 values hold only until onCreate
     * computes real bounds.
     */
    public int presetLeft = 0;
    public int presetRight = 400;
    public int presetTop = 0;
    public int presetBottom = 400;
    /**
     * Pixel height of the theme's actionBarSize, or 0 if the attribute does not resolve; it is the
     * boundary between the secret and title zones.
     */
    public int actionBarHeight = 0;
    /**
     * The secret* rectangle is the right-most columnWidth strip from y 0 down to actionBarHeight;
     * taps here must alternate with title-zone taps.
     */
    public int secretLeft = 0;
    public int secretTop = 0;
    public int secretRight = 0;
    public int secretBottom = 0;
    /**
     * unitLeft/unitRight with titleTop/titleBottom form the title zone: the same right-hand strip
     * as the secret zone, from actionBarHeight down to presetBottom. The first tap here starts the
     * sequence.
     */
    public int unitLeft = 0;
    public int unitRight = 0;
    public int titleTop = 0;
    public int titleBottom = 0;
    /**
     * Number of accepted title-zone taps in the current sequence, from 0 to 3.
     */
    public int tapStep = 0;
    /**
     * Number of accepted secret-zone taps; a secret tap is accepted only when this is exactly one
     * less than tapStep, which forces the two zones to alternate.
     */
    public int secondTapStep = 0;
    /**
     * Non-null only while a tap sequence is running; it is cancelled and cleared on success, on
     * any wrong press and in onDestroy.
     */
    public Timer hiddenTimer = null;
    /**
     * Keys whose label rows setSettingRowsVisibility shows or hides; empty until onCreate copies
     * BoardSettings.settingNames into it.
     */
    public String[] settingKeys = new String[0];

    /**
     * Context carrying the single-locale configuration built in onCreate; resource id lookups,
     * preferences, theme colors and toasts all go through it.
     */
    public Context appContext;

    /**
     * Each message carries a MessageHub code in arg1 and, in obj, either a BoardSettings or a
     * String, depending on that code.
     */
    public Handler uiHandler = new Handler(looper) {
        @Override
        public void handleMessage(Message replyMessage) {
            MessageHub.MessageType type = MessageHub.MessageType.fromCode(replyMessage.arg1);
            if (type == null) return; // unknown message type

            // SHOW_BOARD_SETTINGS carries a settings object, SHOW_SETTINGS is dropped, and every
            // other type is passed to showStatus with obj as its text.
            if (type == MessageHub.MessageType.SHOW_BOARD_SETTINGS) {
                // Settings read from the board
                BoardSettings receivedSettings = (BoardSettings) replyMessage.obj;
                // Fields are filled before pendingSettings changes; writeLog false raises
                // suppressUpdates for the duration, and init true stops updateSelfDestructTimer
                // from converting the countdown already in the field.
                fillSettingsFields(receivedSettings, false, true);
                // Keeping one instance after the first message means any code already holding
                // pendingSettings sees later board values as well.
                if (pendingSettings == null) {
                    pendingSettings = receivedSettings;
                } else {
                    pendingSettings.setAllSettings(receivedSettings);
                }
            } else if (type != MessageHub.MessageType.SHOW_SETTINGS) {
                // obj is cast to String here, so every message type that reaches this branch must
                // carry a String or null.
                showStatus((String) replyMessage.obj, type);
            }
        }
    };

    /**
     * Sees every ACTION_DOWN before normal dispatch and always passes it on to super, so the taps
     * still reach the views beneath. The accepted order, all before the 10-second PresetTimerTask
     * delay runs out, is title, secret, title, secret, title, secret, then the preset zone;
     * tapStep and secondTapStep go 1, 1, 2, 2, 3, 3 and the preset tap toggles the flag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Zones are tested in the order title, secret, preset; a point at y equal to
            // actionBarHeight lies in both right-hand rectangles and counts as a title tap.
            int x = (int) ev.getX(), y = (int) ev.getY();
            boolean inAppTitleWidget = x >= unitLeft && x <= unitRight && y >= titleTop && y <= titleBottom;
            boolean inPresetTitleWidget = x >= secretLeft && x <= secretRight && y >= secretTop && y <= secretBottom;
            boolean inPresetButton = x >= presetLeft && x <= presetRight && y >= presetTop && y <= presetBottom;
            if (inAppTitleWidget) {
                if (tapStep < 2) {
                    // Only the first title tap starts the timer; if creating or scheduling it
                    // throws, the exception is swallowed and the tap is still counted.
                    if (tapStep == 0 && hiddenTimer == null) {
                        try {
                            hiddenTimer = new Timer();
                            PresetTimerTask hiddenTimerPresetTask = new PresetTimerTask(PresetsActivity.this);
                            hiddenTimer.schedule(hiddenTimerPresetTask, 10000);
                        } catch (Exception e) {
                            dismissDialogs();
                        }
                    }
                    tapStep = tapStep + 1;
                } else if (hiddenTimer != null && tapStep == 2) {
                    tapStep = tapStep + 1;
                } else {
                    tapStep = 0;
                    hiddenTimer.cancel();
                    hiddenTimer = null;
                }
            } else if (inPresetTitleWidget && (tapStep - 1 == secondTapStep) && hiddenTimer != null) {
                if (secondTapStep <= 2) {
                    secondTapStep = secondTapStep + 1;
                } else {
                    tapStep = 0;
                    secondTapStep = 0;
                    hiddenTimer.cancel();
                    hiddenTimer = null;
                }
            } else if (inPresetButton && tapStep == 3 && secondTapStep == 3 && hiddenTimer != null) {
                SharedPreferences.Editor prefEditor = devicePrefs.edit();
                if (devicePrefs.getBoolean("oko_m4_developer_mode", false)) {
                    prefEditor.putBoolean("oko_m4_developer_mode", false);
                } else {
                    prefEditor.putBoolean("oko_m4_developer_mode", true);
                }
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so the getBoolean just below already sees the new value.
                prefEditor.apply();
                if (devicePrefs.getBoolean("oko_m4_developer_mode", false)) {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.text = getString(R.string.msg_text_debug_mode_enabled);
                    messageDialog.title = getString(R.string.msg_title_debug_mode);
                    messageDialog.show(getSupportFragmentManager(), "Message");
                    setSettingRowsVisibility(View.VISIBLE);
                } else {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.text = getString(R.string.msg_text_debug_mode_disabled);
                    messageDialog.title = getString(R.string.msg_title_debug_mode);
                    messageDialog.show(getSupportFragmentManager(), "Message");
                    setSettingRowsVisibility(View.GONE);
                }
                // Counters and timer are cleared after a success so a later sequence starts from
                // the beginning.
                tapStep = 0;
                secondTapStep = 0;
                hiddenTimer.cancel();
                hiddenTimer = null;
            } else if (hiddenTimer != null) {
                tapStep = 0;
                secondTapStep = 0;
                hiddenTimer.cancel();
                hiddenTimer = null;
                dismissDialogs();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Order matters: settingKeys and appContext must exist before setSettingRowsVisibility, which
     * looks ids up through appContext; boardController must exist before PresetLoader reads its
     * firmwareVersion; presets must be loaded before updatePresetButtons walks them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presets);
        final String packageName = getPackageName();
        settingKeys = BoardSettings.settingNames;
        // The unit switch reports its changes through SettingCheckListener, which is given this
        // activity.
        SettingCheckListener checkListener = new SettingCheckListener(this);
        Switch checkControl = findViewById(R.id.unit_in_hours_for_t_tot);
        checkControl.setOnCheckedChangeListener(checkListener);
        // The first locale of the current configuration becomes the JVM default and the only
        // locale of appContext, so strings and ids resolved through appContext use it.
        Locale appLocale = getResources().getConfiguration().getLocales().get(0);
        Locale.setDefault(appLocale);
        LocaleList appLocaleList = new LocaleList(appLocale);
        Configuration config = getApplicationContext().getResources().getConfiguration();
        config.setLocales(appLocaleList);
        appContext = createConfigurationContext(config);
        // Uses the same file name as presetPrefs below; devicePrefs goes through appContext while
        // presetPrefs goes through the activity itself.
        devicePrefs = appContext.getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);
        setSettingRowsVisibility(devicePrefs.getBoolean("oko_m4_developer_mode", false) ? View.VISIBLE : View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String title = getString(R.string.app_name) + " " + ByteUtil.getVersion() + " " + getString(R.string.manage_presets);
            actionBar.setTitle(title);
            // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes
            // the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TypedValue tv = new TypedValue();
        // If the theme has no actionBarSize, actionBarHeight stays 0: the secret zone shrinks to
        // the top row of pixels and the title zone starts at the very top.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // From Android R the width comes from the current WindowMetrics bounds; older versions
        // read the default display's width in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager wm = appContext.getSystemService(WindowManager.class);
            Rect bounds = wm.getCurrentWindowMetrics().getBounds();
            columnWidth = bounds.width() / 5;
            unitRight = bounds.width();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            columnWidth = metrics.widthPixels / 5;
            unitRight = metrics.widthPixels;
        }
        // Each zone is one fifth of the width but never under 200 px: a 1080 px window gives 216,
        // a 720 px window gives 144, which is raised to 200.
        if (columnWidth < 200) columnWidth = 200;
        // Worked layout for width 1080 and actionBarHeight 147: preset zone x 0 to 216, y 0 to
        // 363; title zone x 864 to 1080, y 147 to 363; secret zone x 864 to 1080, y 0 to 147.
        presetRight = columnWidth;
        presetBottom = columnWidth + actionBarHeight;
        unitLeft = unitRight - columnWidth;
        titleTop = actionBarHeight;
        titleBottom = presetBottom;
        secretLeft = unitLeft;
        secretRight = unitRight;
        secretTop = 0;
        secretBottom = actionBarHeight;
        // This runs before boardController exists, so board-dependent defaults and ranges are
        // skipped. The descriptions are refreshed again when a VERSION message arrives in
        // showStatus.
        updateParamDescriptions();
        presets = new Preset[Preset.Name.values().length - 1];

        // The controller is handed uiHandler; polling starts here and is started again in
        // onResume.
        boardController = new BoardController(uiHandler, appContext);
        boardController.connection.startPolling();
        presetPrefs = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);
        PresetLoader presetLoader = new PresetLoader(appContext, boardController.connection.firmwareVersion);
        presets = presetLoader.load();
        presetLoader.attach(this);
        // The loader's log is moved into logBuffer and replaced with an empty builder, so the
        // loading messages are shown once by flushLog and the loader keeps none of them.
        StringBuilder errors = presetLoader.log;
        presetLoader.log =  new StringBuilder();
        logBuffer = errors;
        flushLog();
        updatePresetButtons();
    }

    /**
     * Resumes the controller and restarts the polling that onStop halted.
     */
    @Override
    public void onResume() {
        super.onResume();
        dismissDialogs();
        boardController.resume();
        dismissDialogs();
        resetPendingFlags();
        boardController.resume();
        resetPendingFlags();
        boardController.connection.startPolling();
    }

    /**
     * Triggered by one of the presetN_save buttons. Every BoardSettingCommand control is read into
     * a map and validated; only if every entry got a value is a BoardSettings built, written as
     * text into presetPrefs under the preset's key and stored on the matching Preset. The outcome
     * goes to the communication line and collected errors to the errors view.
     */
    public void savePreset(View view ) {
        clearLog();
        // The communication line, error log and highlights are reset first so only this save's
        // results are visible.
        showStatus("", MessageHub.MessageType.COMMUNICATION_STATUS);
        highlightPresetRows();
        clearPendingFlags();
        highlightSettingLabels();
        boolean isValid = true;
        BoardSettings newSettings = null;
        Preset.Name preset = Preset.Name.NOT_SELECTED;
        String settingsKey = "";
        // Keys are the setting key plus its value type; a key k of type Integer becomes "k
        // (Integer)". Every entry starts as null and is overwritten only by an accepted value, so
        // a missing view, unparsable text or an out-of-range number all leave a null and block the
        // save.
        HashMap<String, Object> presetSettings = new HashMap<>();
        for (BoardSettingCommand setting : BoardSettingCommand.values()) {
            String fullKey = setting.key + " (" + setting.valueType.getSimpleName() + ")";
            presetSettings.put(fullKey, null);
            // getId gives 0 when no view of that name exists; a setting is read only when both its
            // control and its _label view exist.
            int id = ByteUtil.getId(appContext, setting.key);
            int label_id = ByteUtil.getId(appContext, setting.key + "_label");
            try {
                if (id != 0 && label_id != 0) {
                    if (setting.valueType==Integer.class) {
                        EditText editText = findViewById(id);
                        String value = editText.getText().toString();
                        int valueId = ByteUtil.getStringId(appContext, setting.key);
                        ByteUtil.reportDefault(boardController.connection.firmwareVersion, setting);
                        if (valueId != 0) {
                            String entity = getString(valueId);
                            // parseIntField logs and highlights bad text itself and returns null,
                            // which leaves this setting's map entry null.
                            Integer newValue = parseIntField(value, entity, label_id);
                            int minValue=setting.displayMin;
                            int maxValue=setting.displayMax;
                            // The bounds start at displayMin/displayMax and are replaced only when
                            // getRange returns both ends non-null.
                            Integer[] validRange = ByteUtil.getRange(setting, boardController);
                            if (validRange[0] != null && validRange[1] != null) {
                                minValue = validRange[0];
                                maxValue = validRange[1];
                            }
                            // Only some settings are checked against their allowed range
                            if (newValue != null) {
                                BoardSettingCommand[] rangeList = {BoardSettingCommand.STEADY_STATE_TIMEOUT, BoardSettingCommand.LOW_BAT_VOLTAGE, BoardSettingCommand.LOW_BAT_WARNING_THRESHOLD, BoardSettingCommand.MAGNETIC_FIELD_CHANGE_INTERVAL, BoardSettingCommand.SENSITIVITY};
                                // Worked case with bounds 1 and 10: a value 12 for SENSITIVITY
                                // logs not_in_range_error, marks its label with bg_error and
                                // clears isValid; the same 12 for a command outside rangeList is
                                // accepted unchanged.
                                if (Arrays.asList(rangeList).contains(setting) && !(newValue >= minValue && newValue <= maxValue)) {
                                    isValid = false;
                                    String message = getString(R.string.not_in_range_error, entity, minValue, maxValue, newValue);
                                    appendLog(message);
                                    highlightErrorField(label_id);
                                } else {
                                    presetSettings.put(fullKey, newValue);
                                }
                            }
                        }
                    } else if (setting.valueType==Boolean.class) { // !! BOOLEAN
                        Switch switchControl = findViewById(id);
                        boolean newValue = switchControl.isChecked();
                        // A switch always yields true or false, so boolean settings never block a
                        // save.
                        presetSettings.put(fullKey, newValue);
                    }
                } else {
                    dismissDialogs();
                }
            } catch (Exception e) {
                dismissDialogs();
            }
        }
        // containsValue(null) is true if even one setting was not read, so a partial preset is
        // never built.
        if (!presetSettings.containsValue(null) && isValid) {
            newSettings = new BoardSettings();
            BoardSettings.fillFromMap(presetSettings, newSettings);
        }
        dismissDialogs();
        // The clicked button's id picks the preset; any other id leaves settingsKey empty and
        // nothing is stored.
        switch(view.getId()) {
            case R.id.preset1_save :
                preset = Preset.Name.FIRST;
                settingsKey = Preset.Name.FIRST.presetKey;
                break;
            case R.id.preset2_save :
                preset = Preset.Name.SECOND;
                settingsKey = Preset.Name.SECOND.presetKey;
                break;
            case R.id.preset3_save :
                preset = Preset.Name.THIRD;
                settingsKey = Preset.Name.THIRD.presetKey;
                break;
            case R.id.preset4_save :
                preset = Preset.Name.FOURTH;
                settingsKey = Preset.Name.FOURTH.presetKey;
                break;
            case R.id.preset5_save :
                preset = Preset.Name.FIFTH;
                settingsKey = Preset.Name.FIFTH.presetKey;
                break;
        }
        String fullMessage;
        if (!settingsKey.equals("") && newSettings != null) {
            SharedPreferences.Editor presetEditor = presetPrefs.edit();
            StringBuilder presetSettingsStringBuilder = new StringBuilder();
            for (BoardSettingCommand setting : BoardSettingCommand.values()) {
                // Each setting whose read value is non-null becomes one line: its format pattern
                // filled with "@" and the value, upper-cased and ended with a newline.
                Integer value = setting.read(newSettings);
                if(value != null) {
                    String data = String.format(setting.format, "@", value);
                    presetSettingsStringBuilder.append(data.toUpperCase()).append("\n");
                }
            }
            // The whole preset is one string under presetKey, replacing whatever was stored there
            // before.
            presetEditor.putString(settingsKey, presetSettingsStringBuilder.toString());
            presetEditor.apply();
            String presetName = "";
            // Only the matching preset takes the new settings; one with no stored name gets the
            // "unnamed" text both in memory and in presetPrefs under its nameKey, so the status
            // message always has a name to quote.
            for (Preset itemPreset : presets) {
                if (itemPreset.name == preset) {
                    TextView textView = findViewById(getResources().getIdentifier(preset.viewName, "id", getPackageName()));
                    itemPreset.settings = newSettings;
                    if (itemPreset.wrappedName!=null && !itemPreset.wrappedName.equals("")) {
                        presetName = itemPreset.wrappedName;
                    } else {
                        presetName = getString(R.string.unnamed);
                        itemPreset.wrappedName = getString(R.string.unnamed);
                        String nameKey = preset.nameKey;
                        SharedPreferences.Editor editor = presetPrefs.edit();
                        editor.putString(nameKey, presetName);
                        editor.apply();
                        dismissDialogs();
                    }
                    if (textView!=null) textView.setText(presetName);
                }
            }
            // Refreshed so the saved preset's select button becomes enabled now that it has
            // settings.
            updatePresetButtons();
            fullMessage = "\"" + presetName + "\" " + getString(R.string.preset_updated);
        } else {
            // settings_not_updated is one of the texts that showStatus colors as an error.
            fullMessage = getString(R.string.settings_not_updated);
        }
        showStatus(fullMessage, MessageHub.MessageType.COMMUNICATION_STATUS);
        flushLog();
    }

    /**
     * With no connected board this only clears highlights and the communication line. Otherwise
     * the wrapper is disabled and ReadBoardTask runs on a new thread so the UI thread is not
     * blocked; only an ENABLE_SCREEN status enables the wrapper again.
     */
    public void readBoard(View view ) {
        highlightPresetRows();
        showStatus("", MessageHub.MessageType.COMMUNICATION_STATUS);
        if (boardController != null && boardController.isConnected()) {
            highlightSettingLabels();
            showStatus("", MessageHub.MessageType.DISABLE_SCREEN);
            new Thread(new ReadBoardTask(boardController)).start();
        }
    }

    /**
     * Maps the clicked presetN button to selectedPreset; any other view gives NOT_SELECTED and
     * nothing is loaded. For a real preset the controls are enabled, firmware limits are applied,
     * and the fields get the preset's stored settings or, if it has none,
     * BoardSettings.fromState(boardController).
     */
    public void selectPreset(View view) {
        Preset.Name current = Preset.Name.NOT_SELECTED;
        showStatus("", MessageHub.MessageType.COMMUNICATION_STATUS);
        highlightPresetRows();
        clearPendingFlags();
        clearLog();
        highlightSettingLabels();
        switch (view.getId()) {
            case R.id.preset1: selectedPreset = Preset.Name.FIRST; break;
            case R.id.preset2: selectedPreset = Preset.Name.SECOND; break;
            case R.id.preset3: selectedPreset = Preset.Name.THIRD; break;
            case R.id.preset4: selectedPreset = Preset.Name.FOURTH; break;
            case R.id.preset5: selectedPreset = Preset.Name.FIFTH; break;
            default: selectedPreset = current;
        }
        if (selectedPreset != current) {
            setLayoutEnabled(findViewById(R.id.settings), true);
            updateSettingsVisibility();
            BoardSettings settingsToLoad = BoardSettings.fromState(boardController);
            for (Preset itemPreset : presets) {
                if (itemPreset.name == selectedPreset) {
                    if (itemPreset.settings != null) settingsToLoad = itemPreset.settings;
                }
            }
            fillSettingsFields(settingsToLoad, false, true);
        }
    }

    /**
     * Refills the controls from BoardSettings.fromState(boardController) and clears the error log;
     * the stored preset itself is not touched.
     */
    public void restoreFactoryDefaults(View view) {
        clearLog();
        fillSettingsFields(BoardSettings.fromState(boardController), false, true);
    }

    /**
     * Reloads the selected preset's stored settings into the controls, discarding edits. With no
     * preset selected, or one without settings, settingsToLoad stays null and fillSettingsFields
     * empties the number fields and resets switches to their defaults.
     */
    public void cancelSettingsChange(View view) {
        flushLog();
        highlightSettingLabels();
        BoardSettings settingsToLoad = null;
        for (Preset itemPreset : presets) {
            if (itemPreset.name == selectedPreset) {
                if (itemPreset.settings != null) {
                    settingsToLoad = itemPreset.settings;
                }
            }
        }
        fillSettingsFields(settingsToLoad, false, true);
    }

    /**
     * Passes an empty STATUS message through showStatus, which also re-runs
     * updateSettingsVisibility, and resets label backgrounds.
     */
    public void clearScreen(View view) {
        showStatus("", MessageHub.MessageType.STATUS);
        highlightSettingLabels();
    }

    /**
     * Stops the controller while the screen is hidden; onResume resumes it.
     */
    @Override
    public void onStop() {
        super.onStop();
        dismissDialogs();
        resetPendingFlags();
        boardController.stop();
    }

    /**
     * The controller is released and then stopped before the tap timer is dealt with.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialogs();
        resetPendingFlags();
        boardController.release();
        boardController.stop();
        // An unfinished developer-mode tap sequence ends with the screen.
        if (hiddenTimer != null) {
            hiddenTimer.cancel();
            hiddenTimer = null;
        }
    }

    /**
     * Handles a presetN_edit_name button: checks the text in that row's name field, stores it in
     * presetPrefs under the preset's nameKey, updates the matching Preset's wrappedName and
     * returns the row to normal mode. A rejected name is reported in the errors view and the row
     * stays in edit mode.
     */
    public void editName(View view) {
        showStatus("", MessageHub.MessageType.COMMUNICATION_STATUS);
        highlightPresetRows();
        highlightSettingLabels();
        String presetKey = "";
        EditText name = null;
        Button cancelButton = null;
        Button editNameButton = null;
        Button saveNameButton = null;
        Button activateButton = null;
        Button switchButton = null;
        Preset.Name current = Preset.Name.NOT_SELECTED;
        switch(view.getId()) {
            case R.id.preset1_edit_name :
                current = Preset.Name.FIRST;
                presetKey = Preset.Name.FIRST.nameKey;
                name = findViewById(getResources().getIdentifier(current.viewName, "id", getPackageName()));
                cancelButton = findViewById(R.id.preset1_cancel);
                editNameButton = findViewById(R.id.preset1_edit_name);
                saveNameButton = findViewById(R.id.preset1_save);
                activateButton = findViewById(R.id.preset1);
                switchButton = findViewById(R.id.preset1_switch_buttons);
                break;
            case R.id.preset2_edit_name :
                current = Preset.Name.SECOND;
                presetKey = Preset.Name.SECOND.nameKey;
                name = findViewById(getResources().getIdentifier(current.viewName, "id", getPackageName()));
                cancelButton = findViewById(R.id.preset2_cancel);
                editNameButton = findViewById(R.id.preset2_edit_name);
                saveNameButton = findViewById(R.id.preset2_save);
                activateButton = findViewById(R.id.preset2);
                switchButton = findViewById(R.id.preset2_switch_buttons);
                break;
            case R.id.preset3_edit_name :
                current = Preset.Name.THIRD;
                presetKey = Preset.Name.THIRD.nameKey;
                name = findViewById(getResources().getIdentifier(current.viewName, "id", getPackageName()));
                cancelButton = findViewById(R.id.preset3_cancel);
                editNameButton = findViewById(R.id.preset3_edit_name);
                saveNameButton = findViewById(R.id.preset3_save);
                activateButton = findViewById(R.id.preset3);
                switchButton = findViewById(R.id.preset3_switch_buttons);
                break;
            case R.id.preset4_edit_name :
                current = Preset.Name.FOURTH;
                presetKey = Preset.Name.FOURTH.nameKey;
                name = findViewById(getResources().getIdentifier(current.viewName, "id", getPackageName()));
                cancelButton = findViewById(R.id.preset4_cancel);
                editNameButton = findViewById(R.id.preset4_edit_name);
                saveNameButton = findViewById(R.id.preset4_save);
                activateButton = findViewById(R.id.preset4);
                switchButton = findViewById(R.id.preset4_switch_buttons);
                break;
            case R.id.preset5_edit_name :
                current = Preset.Name.FIFTH;
                presetKey = Preset.Name.FIFTH.nameKey;
                name = findViewById(getResources().getIdentifier(current.viewName, "id", getPackageName()));
                cancelButton = findViewById(R.id.preset5_cancel);
                editNameButton = findViewById(R.id.preset5_edit_name);
                saveNameButton = findViewById(R.id.preset5_save);
                activateButton = findViewById(R.id.preset5);
                switchButton = findViewById(R.id.preset5_switch_buttons);
                break;
        }
        if (!presetKey.equals("") && name != null) {
            String fullMessage;
            String newName = name.getText().toString();
            // A fresh buffer drops any messages not yet shown, so the errors view reports only on
            // this name.
            logBuffer = new StringBuilder();
            // Text equal to the R.string.empty resource counts as no name and is replaced by the
            // "unnamed" text; a truly empty string is rejected; 30 characters pass while 31 fail
            // with name_to_long.
            if (newName.equals(getString(R.string.empty))) {
                newName = getString(R.string.unnamed);
                name.setText(newName);
            } else if (newName.equals("")) {
                fullMessage = getString(R.string.name_empty);
                appendLog(fullMessage);
                flushLog();
                return;
            } else if (newName.length() > 30) {
                fullMessage = getString(R.string.name_to_long, newName.length(), 30);
                appendLog(fullMessage);
                flushLog();
                return;
            }
            SharedPreferences.Editor editor = presetPrefs.edit();
            editor.putString(presetKey, newName);
            editor.apply();
            for (Preset itemPreset : presets) {
                if (itemPreset.name == current) {
                    itemPreset.wrappedName = newName;
                }
            }
            // Same reset as resetPresetRows performs, for this one row: only save and select stay
            // visible, the name is locked and the switch button reads "name".
            if (cancelButton != null && editNameButton != null && saveNameButton != null && activateButton != null && switchButton != null) {
                cancelButton.setVisibility(View.GONE);
                editNameButton.setVisibility(View.GONE);
                saveNameButton.setVisibility(View.VISIBLE);
                activateButton.setVisibility(View.VISIBLE);
                name.setEnabled(false);
                switchButton.setText(getString(R.string.name));
            }
            // This text is not a string resource, so showStatus leaves it in the default colors.
            fullMessage = "Name updated: " + newName;
            showStatus(fullMessage, MessageHub.MessageType.COMMUNICATION_STATUS);
            flushLog();
        }
    }

    /**
     * Puts the preset's stored wrappedName back into that row's name field, undoing unsaved
     * typing; an unknown button leaves current as NOT_SELECTED and no field changes.
     */
    public void cancelName(View view) {
        Preset.Name current = Preset.Name.NOT_SELECTED;
        EditText name = null;
        switch(view.getId()) {
            case R.id.preset1_cancel :
                name = findViewById(R.id.preset1_name);
                current = Preset.Name.FIRST;
                break;
            case R.id.preset2_cancel :
                name = findViewById(R.id.preset2_name);
                current = Preset.Name.SECOND;
                break;
            case R.id.preset3_cancel :
                name = findViewById(R.id.preset3_name);
                current = Preset.Name.THIRD;
                break;
            case R.id.preset4_cancel :
                name = findViewById(R.id.preset4_name);
                current = Preset.Name.FOURTH;
                break;
            case R.id.preset5_cancel :
                name = findViewById(R.id.preset5_name);
                current = Preset.Name.FIFTH;
                break;
        }
        for (Preset itemPreset : presets) {
            if (itemPreset.name == current) {
                if (name != null) name.setText(itemPreset.wrappedName);
            }
        }
    }

    /**
     * Toggles one preset row between normal mode (save and select visible, name locked, switch
     * labelled "name") and edit mode (edit_name visible, name editable, switch labelled "cancel");
     * every other row is put back into normal mode.
     */
    public void switchButtons(View view) {
        highlightPresetRows();
        clearPendingFlags();
        Button switchButton = ((Button)view);
        Button cancelButton = null;
        Button editNameButton = null;
        Button saveNameButton = null;
        Button activateButton = null;
        EditText name = null;
        switch(view.getId()) {
            case R.id.preset1_switch_buttons:
                cancelButton = findViewById(R.id.preset1_cancel);
                editNameButton = findViewById(R.id.preset1_edit_name);
                saveNameButton = findViewById(R.id.preset1_save);
                activateButton = findViewById(R.id.preset1);
                name = findViewById(R.id.preset1_name);
                break;
            case R.id.preset2_switch_buttons:
                cancelButton = findViewById(R.id.preset2_cancel);
                editNameButton = findViewById(R.id.preset2_edit_name);
                saveNameButton = findViewById(R.id.preset2_save);
                activateButton = findViewById(R.id.preset2);
                name = findViewById(R.id.preset2_name);
                break;
            case R.id.preset3_switch_buttons:
                cancelButton = findViewById(R.id.preset3_cancel);
                editNameButton = findViewById(R.id.preset3_edit_name);
                saveNameButton = findViewById(R.id.preset3_save);
                activateButton = findViewById(R.id.preset3);
                name = findViewById(R.id.preset3_name);
                break;
            case R.id.preset4_switch_buttons:
                cancelButton = findViewById(R.id.preset4_cancel);
                editNameButton = findViewById(R.id.preset4_edit_name);
                saveNameButton = findViewById(R.id.preset4_save);
                activateButton = findViewById(R.id.preset4);
                name = findViewById(R.id.preset4_name);
                break;
            case R.id.preset5_switch_buttons:
                cancelButton = findViewById(R.id.preset5_cancel);
                editNameButton = findViewById(R.id.preset5_edit_name);
                saveNameButton = findViewById(R.id.preset5_save);
                activateButton = findViewById(R.id.preset5);
                name = findViewById(R.id.preset5_name);
                break;
        }
        if (cancelButton != null && editNameButton != null && saveNameButton != null && activateButton != null && name != null) {
            // Visibility is read before resetPresetRows, which hides every edit_name button; read
            // afterwards it would always be GONE and the row would always enter edit mode, never
            // leave it.
            int editNameVisibility = editNameButton.getVisibility();
            resetPresetRows();
            cancelButton.setVisibility(View.GONE);
            if (editNameVisibility == View.VISIBLE) {
                editNameButton.setVisibility(View.GONE);
                saveNameButton.setVisibility(View.VISIBLE);
                activateButton.setVisibility(View.VISIBLE);
                name.setEnabled(false);
                switchButton.setText(getString(R.string.name));
            } else {
                editNameButton.setVisibility(View.VISIBLE);
                saveNameButton.setVisibility(View.GONE);
                activateButton.setVisibility(View.GONE);
                name.setEnabled(true);
                switchButton.setText(getString(R.string.cancel));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); // go previous activity
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each message ends with a newline and stays buffered until flushLog.
     */
    public void appendLog(String message) {
        logBuffer.append(message).append("\n");
    }

    /**
     * Flushing the empty buffer is what clears the errors view.
     */
    public void clearLog() {
        logBuffer = new StringBuilder();
        flushLog();
    }

    /**
     * Compares the connection's firmware version with each setting's minValue and maxValue. With
     * minValue 5 and maxValue 8: firmware 3 disables the row and flags it for the details comment;
     * firmware 9 disables and hides the row; firmware 6 enables it. While no firmware version is
     * known every row is enabled.
     */
    public final void updateSettingsVisibility() {
        // Adjust visibility for all settings
        boolean hasSettingsOutOfRange = false;
        Integer firmwareVersion = boardController.connection.firmwareVersion;
        for (BoardSettingCommand setting : BoardSettingCommand.values()) {
            try {
                final int label_id = ByteUtil.getId(appContext, setting.key + "_label");
                if (label_id > 0) {
                    TextView labelTextView = findViewById(label_id);
                    if (labelTextView != null) {
                        // The label's parent is taken as the whole setting row, so enabling or
                        // hiding it covers the control too.
                        LinearLayout settingLayout = (LinearLayout) labelTextView.getParent();
                        if (firmwareVersion != null && (firmwareVersion < setting.minValue || (setting.maxValue != null && firmwareVersion > setting.maxValue))) {
                            setLayoutEnabled(settingLayout, false);
                            // need to show message if some setting is out of range
                            if (setting.maxValue != null && (firmwareVersion >= setting.maxValue)) {
                                settingLayout.setVisibility(View.GONE);
                            } else {
                                hasSettingsOutOfRange = true;
                            }
                        } else {
                            setLayoutEnabled(settingLayout, true);
                        }
                    }
                }
            } catch (Exception e) {
                // do nothing, if key is not found
            }
        }
        // The comment label is rewritten on every call, so it empties again once no row is
        // flagged.
        TextView detailsCommentLabel = findViewById(R.id.preset_details_title_comment);
        if (hasSettingsOutOfRange) {
            String text = getString(R.string.settings_details_comment);
            detailsCommentLabel.setText(text);
            detailsCommentLabel.setTextColor(getThemeColor(R.color.error));
        } else {
            detailsCommentLabel.setText("");
            detailsCommentLabel.setTextColor(getThemeColor(R.color.mainText));
        }
    }

    public final void clearPendingFlags() {
    }

    /**
     * Returns the parsed number or null after logging why. Empty text gives value_is_empty; text
     * of up to 5 characters is trimmed and parsed; longer text gives value_to_big. " 42 " becomes
     * 42, "4a" logs not_int_exception, "123456" logs value_to_big. Every null result marks the
     * label with bg_error.
     */
    public Integer parseIntField(String valueString, String fieldName, int labelId) {
        Integer value = null;
        String message;
        String trimmed = valueString.trim();
        if (valueString.length() == 0) {
            message = getString(R.string.value_is_empty, fieldName);
            resetPendingFlags();
            dismissDialogs();
            appendLog(message);
        }
        else if (valueString.length() <= 5) {
            try {
                value = Integer.parseInt(trimmed);
            } catch (Exception error) {
                message = getString(R.string.not_int_exception, fieldName, trimmed);
                resetPendingFlags();
                dismissDialogs();
                appendLog(message);
            }
        } else {
            message = getString(R.string.value_to_big, fieldName, trimmed);
            appendLog(message);
        }
        if (value == null) {
            highlightErrorField(labelId);
        }
        return value;
    }

    /**
     * Single entry point for MessageHub types, called both from uiHandler and from the activity's
     * own methods.
     */
    public void showStatus(String message, MessageHub.MessageType displayMessageType) {
        LinearLayout settingsLayout = findViewById(R.id.settings);
        LinearLayout wrapperLayout = findViewById(R.id.wrapper);
        Button readBoardButton = findViewById(R.id.read_board);
        // Only STATUS and ENABLE_SCREEN break out to the updateSettingsVisibility() call at the
        // end; all others return.
        switch (displayMessageType) {
            case STATUS: {
                // Board status line
                TextView statusView = findViewById(R.id.status);
                statusView.setText(message);
                TypedValue typedValue = new TypedValue();
                appContext.getTheme().resolveAttribute(R.attr.textBackground, typedValue, true);
                // Defaults come from the textBackground theme attribute and the mainText color;
                // the branches below may override both.
                int backgroundColor = typedValue.data;
                int textColor = getThemeColor(R.color.mainText);
                // The message text is matched against BoardStatus, and the status picks both
                // colors and the shown text. Statuses not listed here end up with an empty
                // status line.
                SetBoardConfigActivity.BoardStatus boardStatus = SetBoardConfigActivity.BoardStatus.fromText(message);
                // A recognised status decides the shown text and colors below; an unrecognised
                // message stays as written with the default colors.
                if (boardStatus != null) {
                    String statusText = "";
                    if (boardStatus == SetBoardConfigActivity.BoardStatus.DETECTED) {
                        textColor = getThemeColor(R.color.info);
                        backgroundColor = getThemeColor(R.color.bg_success);
                        statusText = getString(R.string.device_detected);
                    } else if (boardStatus == SetBoardConfigActivity.BoardStatus.DISCONNECTED) {
                        textColor = getThemeColor(R.color.warning);
                        backgroundColor = getThemeColor(R.color.bg_warning);
                        statusText = getString(R.string.device_disconnected);
                    } else if (boardStatus == SetBoardConfigActivity.BoardStatus.NOT_DETECTED
                            || boardStatus == SetBoardConfigActivity.BoardStatus.NOT_ACCEL
                            || boardStatus == SetBoardConfigActivity.BoardStatus.WRONG_PRODUCT_VERSION
                            || boardStatus == SetBoardConfigActivity.BoardStatus.UNKNOWN_FIRMWARE_VERSION) {
                        switch (boardStatus) {
                            case NOT_DETECTED:
                                statusText = getString(R.string.device_not_detected);
                                break;
                            case NOT_ACCEL:
                                statusText = getString(R.string.device_not_accel);
                                break;
                            case WRONG_PRODUCT_VERSION:
                                statusText = getString(R.string.device_wrong_version) + ": " + boardController.connection.productType;
                                break;
                            case UNKNOWN_FIRMWARE_VERSION:
                                statusText = getString(R.string.device_wrong_firmware_version) + ": " + (boardController.connection.firmwareVersion != null ? boardController.connection.firmwareVersion : getString(R.string.unknown));
                                break;
                        }
                        // Every error status shares the error colors and also blanks the
                        // communication line through a nested COMMUNICATION_STATUS call, which
                        // returns without touching the status view.
                        textColor = getThemeColor(R.color.error);
                        backgroundColor = getThemeColor(R.color.bg_error);
                        if (boardStatus == SetBoardConfigActivity.BoardStatus.WRONG_PRODUCT_VERSION) {
                            statusView.setText(message + ": " + boardController.connection.productType);
                        }
                        showStatus("", MessageHub.MessageType.COMMUNICATION_STATUS);
                    } else {
                        resetPendingFlags();
                        dismissDialogs();
                    }
                    statusView.setTextColor(textColor);
                    statusView.setBackgroundColor(backgroundColor);
                    statusView.setText(statusText);
                } else {
                    statusView.setTextColor(textColor);
                    statusView.setBackgroundColor(backgroundColor);
                    resetPendingFlags();
                    dismissDialogs();
                }
                break;
            }
            case ENABLE_READ_BOARD_BTN:
                readBoardButton.setEnabled(true);
                return;
            case DISABLE_READ_BOARD_BTN:
                readBoardButton.setEnabled(false);
                return;
            case DISABLE_SCREEN:
                // Visibility is recomputed before the whole wrapper is disabled; it stays disabled
                // until ENABLE_SCREEN.
                updateSettingsVisibility();
                setLayoutEnabled(wrapperLayout, false);
                return;
            case ENABLE_SCREEN:
                // Enabling the wrapper enables every preset button, so updatePresetButtons runs
                // afterwards to disable those without settings; the break then reaches
                // updateSettingsVisibility, which disables out-of-range rows again.
                setLayoutEnabled(wrapperLayout, true);
                updatePresetButtons();
                break;
            case TOAST:
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                return;
            case COMMUNICATION_STATUS: {
                // Communication status line
                TextView commentView = findViewById(R.id.info_view);
                commentView.setText(message);
                TypedValue typedValue = new TypedValue();
                appContext.getTheme().resolveAttribute(R.attr.textBackground, typedValue, true);
                int backgroundColor = typedValue.data;
                int textColor = getThemeColor(R.color.mainText);
                // Only exact matches with these resource strings change the colors: the two
                // success texts get success colors, the three failure texts error colors, and
                // anything else, such as "" or a preset-updated message, keeps the defaults.
                if (message.equals(getString(R.string.settings_updated)) || message.equals(getString(R.string.settings_fetched))) {
                    textColor = getThemeColor(R.color.info);
                    backgroundColor = getThemeColor(R.color.bg_success);
                } else if (message.equals(getString(R.string.settings_not_updated)) || message.equals(getString(R.string.settings_not_fetched)) || message.equals(getString(R.string.failed_fetch_settings))) {
                    textColor = getThemeColor(R.color.error);
                    backgroundColor = getThemeColor(R.color.bg_error);
                }
                commentView.setTextColor(textColor);
                commentView.setBackgroundColor(backgroundColor);
                return;
            }
            case VERSION: {
                TextView versionView = findViewById(R.id.version);
                String versionText = getString(R.string.version, message);
                versionView.setText(versionText);
                updateParamDescriptions();
                return;
            }
            case ERRORS: {
                // Receives logBuffer's text from flushLog; an empty message clears the view.
                TextView errorsView = findViewById(R.id.errors);
                errorsView.setText(message);
                return;
            }
            default:
                return;
        }
        updateSettingsVisibility();
    }

    /**
     * Writes a BoardSettings into the controls. A null argument empties every number field and
     * sets every switch to its command's defaultValue; otherwise each value is read by reflection
     * from the public field named like the command's key, with defaultValue used where that field
     * is null. init is passed on as updateSelfDestructTimer's noFill.
     */
    public final void fillSettingsFields(BoardSettings settings, boolean writeLog, boolean init) {
        // suppressUpdates is raised only when writeLog is false; every call in this activity
        // passes false.
        if (!writeLog) suppressUpdates = true;

        // Clear controls
        if (settings == null) {
            suppressUpdates = true;
            for (BoardSettingCommand setting : BoardSettingCommand.values()) {
                int key_id = ByteUtil.getId(appContext, setting.key);
                int label_id =  ByteUtil.getId(appContext, setting.key + "_label");
                if (key_id != 0 && label_id != 0) {
                    try {
                        if (setting.valueType==Integer.class) {
                            EditText editText = findViewById(key_id);
                            editText.setText("");
                        } else if (setting.valueType==Boolean.class) { // !! BOOLEAN
                            Switch switchControl = findViewById(key_id);
                            // Switches are reset to the command's defaultValue cast to Boolean.
                            Object value = setting.defaultValue;
                            if (boardController!=null) ByteUtil.reportDefault(boardController.connection.firmwareVersion, setting);
                            switchControl.setChecked((Boolean) value);
                        }
                    } catch (Exception e) {
                        dismissDialogs();
                    }
                }
            }
            suppressUpdates = false;
            dismissDialogs();
            flushLog();
            if (!writeLog) suppressUpdates = false;
            return;
        }
        // Fill controls
        for (BoardSettingCommand setting : BoardSettingCommand.values()) {
            int id = ByteUtil.getId(appContext, setting.key);
            try {
                // getField finds only public fields, inherited ones included; a key with no such
                // field throws, is caught, and its control keeps its old content.
                Field field = settings.getClass().getField(setting.key);
                if (id != 0) {
                    if (setting.valueType==Integer.class) {
                        View view = findViewById(id);
                        Integer value = (Integer) field.get(settings);
                        if (value==null) {
                            value = (Integer) setting.defaultValue;
                            if (boardController!=null) ByteUtil.reportDefault(boardController.connection.firmwareVersion, setting);
                        }
                        if (view instanceof EditText) {
                            EditText editText = (EditText) view;
                            // Numbers are formatted through the R.string.value resource before
                            // being shown.
                            editText.setText(getString(R.string.value, value));
                        }
                    } else if (setting.valueType==Boolean.class) { // !! BOOLEAN
                        Switch switchControl = findViewById(id);
                        Boolean value = (Boolean) field.get(settings);
                        if (value==null) {
                            value = (Boolean) setting.defaultValue;
                            if (boardController!=null) ByteUtil.reportDefault(boardController.connection.firmwareVersion, setting);
                        }
                        switchControl.setChecked(value);
                    }
                }
            } catch (Exception e) {
                dismissDialogs();
            }
        }
        // Runs after every field is set, so with init false it converts the countdown the loop has
        // just written; a null unit_in_hours_for_t_tot makes it do nothing.
        updateSelfDestructTimer(settings.unit_in_hours_for_t_tot, init);
        suppressUpdates = false;
    }

    public void dismissDialogs() {
    }

    public final void resetPendingFlags() {
    }

    /**
     * NumberPicker is tested before LinearLayout because NumberPicker is itself a LinearLayout; it
     * is switched as one control instead of having its inner children walked. FlexboxLayout
     * children are visited one by one; for a LinearLayout only its children change, not the
     * layout.
     */
    public final void setViewEnabled(View view, boolean enabled) {
        if (view instanceof NumberPicker) {
            view.setEnabled(enabled);
        } else if (view instanceof FlexboxLayout) {
            ViewGroup group = (FlexboxLayout) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                setViewEnabled(child, enabled);
            }
        } else if (view instanceof LinearLayout) {
            setLayoutEnabled((LinearLayout) view, enabled);
        } else {
            view.setEnabled(enabled);
        }
    }

    /**
     * Recurses through nested LinearLayouts and FlexboxLayouts via setViewEnabled; the layout
     * passed in keeps its own enabled state.
     */
    public final void setLayoutEnabled(LinearLayout layout, boolean enabled) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            setViewEnabled(child, enabled);
        }
    }

    /**
     * A preset's select button is enabled exactly when the preset has settings; a name matching no
     * case leaves button null and changes nothing.
     */
    public final void updatePresetButtons() {
        for (Preset itemPreset : presets) {
            Button button = null;
            try {
                switch (itemPreset.name) {
                    case FIRST:
                        button = findViewById(R.id.preset1);
                        break;
                    case SECOND:
                        button = findViewById(R.id.preset2);
                        break;
                    case THIRD:
                        button = findViewById(R.id.preset3);
                        break;
                    case FOURTH:
                        button = findViewById(R.id.preset4);
                        break;
                    case FIFTH:
                        button = findViewById(R.id.preset5);
                        break;
                }
                if (button != null) {
                    if (itemPreset.settings != null) {
                        button.setEnabled(true);
                    } else {
                        button.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                dismissDialogs();
            }
        }
    }

    public final void handleTimerFailure() {
    }

    /**
     * Paints every found label with highlight_bg, which also removes the bg_error marks set by
     * highlightErrorField; callers run it before validating or loading new values.
     */
    public void highlightSettingLabels() {
        for (BoardSettingCommand setting : BoardSettingCommand.values()) {
            final int label_id = ByteUtil.getId(appContext, setting.key + "_label");
            if (label_id != 0) {
                try {
                    View view = findViewById(label_id);
                    if (view != null) {
                        int colorId = getColor(R.color.highlight_bg);
                        view.setBackgroundColor(colorId);
                    }
                } catch (Exception e) {
                    dismissDialogs();
                }
            }
        }
    }

    /**
     * Builds each label from param_default_min_max with the setting's name, default and bounds.
     * Integer defaults come from defaultValue, and SELF_DESTRUCT_COUNTDOWN shows 1488 instead when
     * the connection's batteryType equals 2477. A name resource that getStringId cannot find makes
     * getString throw, and that label is left as it was.
     */
    public final void updateParamDescriptions() {
        dismissDialogs();
        for (BoardSettingCommand setting: BoardSettingCommand.values()) {
            final int label_id = ByteUtil.getId(appContext, setting.key + "_label");
            try {
                if (label_id != 0) {
                    TextView labelTextView = findViewById(label_id);
                    Integer defValue = null;
                    if (setting.valueType==Integer.class) {
                        defValue = (Integer) setting.defaultValue;
                        if (setting == BoardSettingCommand.SELF_DESTRUCT_COUNTDOWN && boardController != null && boardController.connection.batteryType != null && boardController.connection.batteryType == 2477) {
                            defValue = 1488;
                        }

                    } else if (setting.valueType==Boolean.class) { // !! BOOLEAN
                        // true becomes 1 and false 0, so switches fit the same numeric template.
                        defValue = (Boolean) setting.defaultValue?1:0;
                    }
                    final String key = setting.key;
                    if (boardController!=null) ByteUtil.reportDefault(boardController.connection.firmwareVersion, setting);
                    Integer min_value = setting.displayMin;
                    Integer max_value = setting.displayMax;
                    Integer[] validRange = ByteUtil.getRange(setting, boardController);
                    // Same bound rule as in savePreset: both ends come from getRange or neither
                    // does.
                    if (validRange[0] != null && validRange[1] != null) {
                        min_value = validRange[0];
                        max_value = validRange[1];
                    }
                    final String keyName = getString(ByteUtil.getStringId(appContext, key));
                    String descriptionText = getString(R.string.param_default_min_max, keyName, defValue, min_value, max_value);
                    // The unit switch shows its unit choices instead of numeric bounds.
                    if (setting==BoardSettingCommand.UNIT_IN_HOURS_FOR_T_TOT) {
                        descriptionText = getString(R.string.param_default_units, keyName, getString(R.string.hours), getString(R.string.minutes), getString(R.string.hours));
                    }
                    SpannableString ss;
                    // Fixed character ranges of the finished text become subscript, end exclusive:
                    // 1 to 3 for SELF_DESTRUCT_COUNTDOWN, 3 to 5 for LOW_BAT_VOLTAGE, 3 to 6 for
                    // LOW_BAT_WARNING_THRESHOLD, so they depend on where the name sits in the
                    // localized template.
                    if (setting==BoardSettingCommand.SELF_DESTRUCT_COUNTDOWN) {
                        ss = new SpannableString(descriptionText);
                        ss.setSpan(new SubscriptSpan(), 1, 4, 0);
                    } else if (setting==BoardSettingCommand.LOW_BAT_VOLTAGE) {
                        ss = new SpannableString(descriptionText);
                        ss.setSpan(new SubscriptSpan(), 3, 6, 0);
                    } else if (setting==BoardSettingCommand.LOW_BAT_WARNING_THRESHOLD) {
                        ss = new SpannableString(descriptionText);
                        ss.setSpan(new SubscriptSpan(), 3, 7, 0);
                    } else {
                        labelTextView.setText(descriptionText);
                        // Settings without a subscript take the plain string and skip the span
                        // step below.
                        continue;
                    }
                    labelTextView.setText(ss);
                } else {
                    dismissDialogs();
                }
            } catch (Exception e) {
                dismissDialogs();
            }
        }
    }

    /**
     * Switches the countdown between hour and minute units; a null inHours does nothing. Unless
     * noFill, the entered value is converted: to hours it is divided by 60 with truncation (125
     * becomes 2), to minutes multiplied by 60 (2 becomes 120). The unit label and description are
     * rewritten either way.
     */
    public final void updateSelfDestructTimer(Boolean inHours, boolean noFill) {
        if (inHours != null) {
            TextView units_label = findViewById(R.id.t_tot_units);
            TextView descriptionTextView = findViewById(R.id.self_destruct_timer_label);
            BoardSettingCommand setting = BoardSettingCommand.SELF_DESTRUCT_COUNTDOWN;
            final String key = setting.key;
            Integer defValue = (Integer) setting.defaultValue;
            if (boardController != null) {
                // Same battery-type default as in updateParamDescriptions; only the default
                // changes, the bounds still come from getRange.
                if (boardController.connection.batteryType != null && boardController.connection.batteryType == 2477) {
                    defValue = 1488;
                }
                ByteUtil.reportDefault(boardController.connection.firmwareVersion, setting);
            }
            String keyName = getString(ByteUtil.getStringId(appContext, key));
            Integer min_value = setting.displayMin;
            Integer max_value = setting.displayMax;
            Integer[] validRange = ByteUtil.getRange(setting, boardController);
            if (validRange[0] != null && validRange[1] != null) {
                min_value = validRange[0];
                max_value = validRange[1];
            }
            if (!noFill) {
                try {
                    View view = findViewById(ByteUtil.getId(appContext, setting.key));
                    EditText editText = (EditText) view;
                    String stringValue = editText.getText().toString();
                    Object value = stringValue;
                    String entity = getString(ByteUtil.getStringId(appContext, setting.key));
                    Integer newValue = null;
                    try {
                        // Text that does not parse logs not_int_exception with the raw text,
                        // leaves the field as typed and skips conversion; the message appears only
                        // at a later flushLog.
                        newValue = Integer.parseInt(stringValue);
                        value = newValue;
                    } catch (Exception error) {
                        String message = getString(R.string.not_int_exception, entity, value);
                        resetPendingFlags();
                        appendLog(message);
                        value = null;
                    }
                    if (inHours) {
                        if (value != null) {
                            // Convert minutes to hours
                            value = newValue / 60;
                        }
                    } else {
                        if (value != null) {
                            // Convert hours to minutes
                            value = newValue * 60;
                        }
                    }
                    if (value != null) {
                        // Update edittext control with adjusted value
                        editText.setText(getString(R.string.value, value));
                    }
                } catch (Exception e) {
                    handleTimerFailure();
                }
            }
            int valueUnitsRes;
            if (inHours) {
                valueUnitsRes = R.string.hours;
            } else {
                // In minutes the description uses the "_minutes" name and a default 60 times
                // larger, capped at 0xFFFF (65535): 1000 becomes 60000, 1488 becomes 89280 and is
                // cut to 65535. The min and max shown are not scaled.
                final String targetKey = setting.key + "_minutes";
                String multiplyKeyName = getString(ByteUtil.getStringId(appContext, targetKey));
                defValue = defValue * 60;
                if (defValue > 0xFFFF) defValue = 0xFFFF;
                valueUnitsRes = R.string.minutes;
                keyName = multiplyKeyName;
            }
            units_label.setText(getString(valueUnitsRes));
            String descriptionText = getString(R.string.param_default_min_max, keyName, defValue, min_value, max_value);
            SpannableString ss = new SpannableString(descriptionText);
            // The subscript covers characters 1 to 3, matching updateParamDescriptions for this
            // setting.
            ss.setSpan(new SubscriptSpan(), 1, 4, 0);
            descriptionTextView.setText(ss);
        }
    }

    /**
     * Shows or hides the row holding each key's label. A key with no label view makes findViewById
     * return null, the getParent call throws, and the catch skips that key.
     */
    public final void setSettingRowsVisibility(int visibility) {
        for (String key : settingKeys) {
            final int id = ByteUtil.getId(appContext, key + "_label");
            try {
                View view = findViewById(id);
                TextView labelView = (TextView) view;
                ViewParent parentLabel = labelView.getParent();
                if (parentLabel instanceof LinearLayout) {
                    LinearLayout layoutLabel = (LinearLayout) parentLabel;
                    layoutLabel.setVisibility(visibility);
                }
            } catch (Exception e) {
                dismissDialogs();
            }
        }
    }

    /**
     * Each preset row is the parent of its name view, found through the Name's viewName; every row
     * gets highlight_bg, replacing any earlier background.
     */
    public final void highlightPresetRows() {
        for (Preset.Name preset : Preset.Name.values()) {
            if (preset != Preset.Name.NOT_SELECTED) {
                View nameView = findViewById(getResources().getIdentifier(preset.viewName, "id", getPackageName()));
                LinearLayout presetLayout = (LinearLayout) nameView.getParent();
                int bg = getColor(R.color.highlight_bg);
                presetLayout.setBackgroundColor(bg);
            }
        }
    }

    /**
     * Resolves the color through appContext, the locale context built in onCreate.
     */
    public final int getThemeColor(int resId) {
        return ContextCompat.getColor(appContext, resId);
    }

    /**
     * Puts every preset row back into normal mode. counter numbers the Names in declaration order,
     * skipping NOT_SELECTED, so the n-th other constant must match views named presetn_name,
     * presetn_cancel and so on.
     */
    public final void resetPresetRows() {
        int counter = 1;
        for (Preset.Name preset : Preset.Name.values()) {
            if (preset != Preset.Name.NOT_SELECTED) {
                EditText name = findViewById(ByteUtil.getId(appContext, "preset" + counter + "_name"));
                Button cancelButton = findViewById(ByteUtil.getId(appContext, "preset" + counter + "_cancel"));
                Button editNameButton = findViewById(ByteUtil.getId(appContext, "preset" + counter + "_edit_name"));
                Button saveNameButton = findViewById(ByteUtil.getId(appContext, "preset" + counter + "_save"));
                Button activateButton = findViewById(ByteUtil.getId(appContext, "preset" + counter));
                Button switchButton = findViewById(ByteUtil.getId(appContext, "preset" + counter + "_switch_buttons"));
                if (cancelButton != null && editNameButton != null && saveNameButton != null && activateButton != null && switchButton != null && name != null) {
                    cancelButton.setVisibility(View.GONE);
                    editNameButton.setVisibility(View.GONE);
                    saveNameButton.setVisibility(View.VISIBLE);
                    activateButton.setVisibility(View.VISIBLE);
                    name.setEnabled(false);
                    switchButton.setText(getString(R.string.name));
                }
                counter++;
            }
        }
    }

    /**
     * Called with label ids; an id with no view is ignored.
     */
    public final void highlightErrorField(int id) {
        View field = findViewById(id);
        if (field!=null) field.setBackgroundColor(getColor(R.color.bg_error));
    }

    /**
     * Writes the buffer into the errors view and starts a new one; with nothing appended this
     * empties the view.
     */
    public void flushLog() {
        showStatus(logBuffer.toString(), MessageHub.MessageType.ERRORS);
        logBuffer = new StringBuilder();
    }


}
