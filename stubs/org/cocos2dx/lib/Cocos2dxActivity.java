// Stand-in for the Cocos2d-x engine's activity (the engine is not served). It keeps only what the
// project calls: the activity that Cocos2dxHelper hands out, and runOnGLThread, which runs the
// script calls on a thread of their own named "GLThread", as the engine's GL thread does.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

public class Cocos2dxActivity extends Activity {
    private HandlerThread mGLThread;

    /**
     * Unlike the engine's activity, this one loads no native library and creates no GL view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        mGLThread = new HandlerThread("GLThread");
        mGLThread.start();
    }

    public void runOnGLThread(Runnable runnable) {
        new Handler(mGLThread.getLooper()).post(runnable);
    }
}
