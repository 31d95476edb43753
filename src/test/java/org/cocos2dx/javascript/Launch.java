/*
 * Serves as a runnable example rather than a check: it asserts nothing and passes unless a step
 * throws. The scripts it prints are those AppTest.scripts() returns after the boot.
 */
package org.cocos2dx.javascript;

import android.content.Intent;

import lib.general.AppTest;
import lib.general.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: launches the game's launcher activity under Robolectric as Android does,
 * boots the bridge as the game's scripts do, and prints every script that the engine receives.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity; otherwise getLaunchIntentForPackage
        // returns null and the next line throws.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launching " + launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it is running before
        // Bridge.Boot.
        Robolectric.buildActivity(GeneralActivity.class, launcher).setup();
        Bridge.Boot();
        for (String script : AppTest.scripts()) {
            System.out.println("script: " + script);
        }
    }
}
