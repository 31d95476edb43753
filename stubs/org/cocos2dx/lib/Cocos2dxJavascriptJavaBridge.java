// Stand-in for the Cocos2d-x script engine's bridge: it runs no script, it logs each one (tag
// "evalString") so that a run shows what the game's scripts receive.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static int evalString(String value) {
        Log.i("evalString", value);
        // Always 0, since no script runs.
        return 0;
    }
}
