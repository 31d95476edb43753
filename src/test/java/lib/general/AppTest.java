package lib.general;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.GeneralActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the game as Android does, then lets the tests call what the game's scripts call. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GeneralActivity app;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(GeneralActivity.class).setup().get();
        Bridge.Boot();
        scripts();
        ShadowLog.clear();
    }

    /** Runs what the UI and GL threads have queued; returns every script the engine evaluated. */
    public static List<String> scripts() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("evalString")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /** The data of the last cc.systemEvent.emit of the event, or null. */
    public static String event(String name) {
        String data = null;
        String head = "cc.systemEvent.emit('" + name + "','";
        for (String script : scripts()) {
            if (script.startsWith(head)) {
                data = script.substring(head.length(), script.length() - 2);
            }
        }
        return data;
    }
}
