// Stand-in for the Cocos2d-x engine's video helper: the engine's video views are not here, so
// stopAll only logs that it was asked to stop them all.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxVideoHelper {
    public static void stopAll() {
        Log.i("Cocos2dxVideoHelper", "stopAll");
    }
}
