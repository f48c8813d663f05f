/*
 * A TimerTask whose run moves to the UI thread before it touches PresetsActivity's tap counters
 * and hiddenTimer, so these fields are changed only there.
 */
package app.board.parse;

import com.aldatra.android.oko_m4.PresetsActivity;

import java.util.TimerTask;

/**
 * Ends an unfinished developer-mode tap sequence once its time is up.
 */
public class PresetTimerTask extends TimerTask {
    public final PresetsActivity activity;

    public PresetTimerTask(PresetsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.tapStep = 0;
                activity.secondTapStep = 0;
                // The null check covers a timer that was already cleared. Cancelling a Timer also
                // drops its pending tasks.
                if (activity.hiddenTimer != null) {
                    activity.hiddenTimer.cancel();
                    activity.hiddenTimer = null;
                }
            }
        });
    }
}
