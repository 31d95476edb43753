// Stand-in for the Cocos2d-x engine's helper: the running activity and the game's writable path
// (the app's files directory, as the engine gives it).
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity sActivity;

    /**
     * Unlike the engine's init, this only keeps the activity.
     */
    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static String getWritablePath() {
        return sActivity.getFilesDir().getAbsolutePath();
    }
}
