/*
 * Checks the bridge's start and the form of its scripts. A fresh Bridge, reset through its static
 * field, must give the started activity to every module and hold emitted events and messages until
 * Boot. Boot then sends the battery refresh first, the held events next and the messages last.
 */
package lib.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.cocos2dx.javascript.GeneralActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BridgeTest extends AppTest {
    @Test
    public void startInitsEveryModuleAndReplaysQueuedEventsOnBoot() throws Exception {
        Field bridge = Bridge.class.getDeclaredField("mInstance");
        bridge.setAccessible(true);
        // Clearing the singleton makes the next activity start build a new Bridge, as a new
        // process would.
        bridge.set(null, null);
        GeneralActivity started = Robolectric.buildActivity(GeneralActivity.class).setup().get();
        assertSame(started, GeneralActivity.app);
        for (Class<?> module : new Class<?>[]{Device.class, AliOSS.class, AppsFlyer.class, Facebook.class, Firebase.class,
                GoogleLogin.class, Twitter.class, Vibrator.class, WhatsApp.class, Battery.class, Clipboard.class,
                AlbumCamera.class, Recorder.class, Bugly.class, Umeng.class}) {
            Field app = module.getDeclaredField("app");
            app.setAccessible(true);
            assertSame(module.getName(), started, app.get(module.getMethod("obj").invoke(null)));
        }
        Bridge.obj().sendMsgToJs("Gm", "1");
        Bridge.obj().Emit("Later", "2");
        // Nothing is evaluated before Boot.
        assertEquals(0, scripts().size());
        Bridge.Boot();
        assertEquals(Arrays.asList("cc.systemEvent.emit('RefreshBattery','" + Battery.Level() + "')",
                "cc.systemEvent.emit('Later','2')", "cc.GM.nativeMsg(\"Gm\",\"1\");"), scripts());
    }

    @Test
    public void scriptsEscapeQuotesBackslashesAndNewlines() {
        // Emit escapes quotes and backslashes and turns a newline into a space. sendMsgToJs uses
        // double quotes, escapes them and backslashes, keeps a newline as \n and leaves a single
        // quote as it is.
        Bridge.obj().Emit("It's", "a'b\\c\nd");
        Bridge.obj().sendMsgToJs("Say \"hi\"", "a\"b\\c\nd'");
        assertEquals(Arrays.asList("cc.systemEvent.emit('It\\'s','a\\'b\\\\c d')",
                "cc.GM.nativeMsg(\"Say \\\"hi\\\"\",\"a\\\"b\\\\c\\nd'\");"), scripts());
    }
}
