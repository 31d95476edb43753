/*
 * Starts the game's activity: after the engine's own start it keeps this instance in a static
 * field, installs the SDK configuration and initialises Bridge with the channel string. It then
 * forwards every activity result and permission result to Bridge, so the modules started there
 * receive what Android brings back.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.eno.game.mdagsh.R;

import lib.Config;
import lib.ThirdConfig;
import lib.general.Bridge;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: it sets up the SDK keys and every native module, and hands the results
 * that Android brings back to Bridge.
 */
public class GeneralActivity extends Cocos2dxActivity {
    public static GeneralActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before the bridge's init, and BridgeTest checks that it holds the most
        // recently started activity.
        app = this;
        ThirdConfig.Init(new Config());
        Bridge.obj().Init(this, getString(R.string.channel));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bridge.obj().OnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Bridge.obj().OnRequestPermissionsResultCallback(requestCode, permissions, grantResults);
    }
}
