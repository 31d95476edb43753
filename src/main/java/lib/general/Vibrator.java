/*
 * Plays a vibration pattern given as a comma-separated list of milliseconds, either once or on
 * repeat. Init fetches the system vibrator, and Go posts the call to the UI thread.
 */
package lib.general;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Vibrator {
    public final class Vibrato {
    }

    private Cocos2dxActivity app = null;
    private android.os.Vibrator vibrato;
    public static Vibrator mInstance = null;

    public static Vibrator obj() {
        if (mInstance == null)
            mInstance = new Vibrator();
        return mInstance;
    }

    public void Init(Cocos2dxActivity _app) {
        app = _app;
        vibrato = (android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void Go(final String interval, final String repeat) {
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                obj().VibratorFun(interval, repeat);
            }
        });
    }

    public void VibratorFun(String interval, String repeat) {
        boolean isRepeat = (repeat.equals("true"));
        // Android reads the pattern as a wait followed by alternating on and off times, so
        // "0,200,100,200" buzzes 200 ms, pauses 100 ms, then buzzes 200 ms. A blank or non-numeric
        // entry makes Long.valueOf throw NumberFormatException.
        String[] intervalArr = interval.split(",");
        long[] times = new long[intervalArr.length];
        for (int i = 0; i < intervalArr.length; i += 1) {
            times[i] = Long.valueOf(intervalArr[i]).longValue();
        }
        // Repeats from the start of the pattern, or vibrates it once (-1).
        vibrato.vibrate(times, isRepeat ? 0 : -1);
    }
}
