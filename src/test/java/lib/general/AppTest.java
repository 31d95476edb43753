/*
 * Base of every test. Before each test it resets FileProvider's cached roots, moves external
 * storage to the Pictures directory's parent, grants the install-time permissions and an install
 * source, and starts GeneralActivity through its lifecycle. It then boots the bridge, keeps the
 * scripts the start produced, clears the log and drains the start's result requests. Tests call
 * the modules' static entry points and read the outcome from the log: scripts() runs every live
 * looper and gathers the evalString logs, and events() and event() parse the emitted events out of
 * those scripts.
 */
package lib.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.GeneralActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the game as Android does, then lets the tests call what the game's scripts call. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<GeneralActivity> controller;
    /**
     * The started activity; BridgeTest checks that the modules hold this same instance.
     */
    protected GeneralActivity app;
    /** The scripts that the start gave the engine. */
    protected List<String> launched;

    @Before
    public void launch() throws Exception {
        // Each test is a new process on Android: its storage is new, so FileProvider's roots are too
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so reflection opens it; clearing it makes FileProvider
        // build its roots again from this test's directories.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // As on a device, the public Pictures directory lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Android grants these at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE);
        // installed from the Play store, as AppsFlyer asks
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo("com.eno.game.mdagsh", "com.android.vending", "com.android.vending");
        // setup drives the activity through create, start and resume to visible, so onCreate has
        // already initialised the bridge when it returns.
        controller = Robolectric.buildActivity(GeneralActivity.class).setup();
        app = controller.get();
        // Boot releases what the bridge held back during the start; launched keeps those scripts
        // because the log is cleared right after.
        Bridge.Boot();
        launched = scripts();
        // Clearing the log lets event() see only the test's own scripts, and the loop below
        // empties the queue of activities started for a result, so that started() meets the test's
        // own request first.
        ShadowLog.clear();
        // the permission requests of the start
        while (shadowOf(app).getNextStartedActivityForResult() != null) {
        }
    }

    /** The next activity started for a result, which must be for the request code. */
    protected IntentForResult started(int requestCode) {
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // Fails on a wrong code, and with a NullPointerException when nothing was started.
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** The result that the started activity gives back, as Android brings it. */
    protected void answer(IntentForResult started, int resultCode, Intent data) {
        // Robolectric delivers this to the activity's onActivityResult, which passes it on to
        // Bridge.
        shadowOf(app).receiveResult(started.intent, resultCode, data);
    }

    /** Runs what the UI and GL threads have queued; returns every script the engine evaluated. */
    public static List<String> scripts() {
        // Three passes are made because idling one looper can post work to a looper that was
        // already idled in the same pass.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only the loopers of live threads are idled.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        List<String> scripts = new ArrayList<>();
        // Each call returns every script logged since the last clear, not just new ones, so
        // repeated calls see the same scripts again.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("evalString")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /** The data of each cc.systemEvent.emit of the event, in order, as the script receives it. */
    public static List<String> events(String name) {
        List<String> data = new ArrayList<>();
        String head = "cc.systemEvent.emit('" + name + "','";
        for (String script : scripts()) {
            // For example, cc.systemEvent.emit('Later','2') starts with the head for Later;
            // dropping the last two characters cuts the closing quote and parenthesis, leaving 2.
            // The replaceAll then turns each backslash pair such as \' into its second character.
            if (script.startsWith(head)) {
                // undoes the escapes of the script's '...' literal
                data.add(script.substring(head.length(), script.length() - 2).replaceAll("\\\\(.)", "$1"));
            }
        }
        return data;
    }

    /** The data of the last cc.systemEvent.emit of the event, or null. */
    public static String event(String name) {
        List<String> data = events(name);
        // Gives null when the event never fired, which lets tests wait for it with await.
        return data.isEmpty() ? null : data.get(data.size() - 1);
    }

    /** Runs a call that ends the process, with the exit refused so that the test goes on. */
    public static void refusingExit(Runnable call) {
        // The manager in place before the call is restored in finally, whether or not the call
        // exited.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other check is allowed, so exit is the only thing refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown from inside System.exit, this stops the exit and unwinds the call to the
                // catch below.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            call.run();
            // Reached only when the call returns without trying to exit; the AssertionError is not
            // a SecurityException, so it fails the test.
            fail("the call did not exit");
        } catch (SecurityException exited) {
            // as expected
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Waits up to thirty seconds for what the SDKs' own threads bring about. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 600 tries of 50 ms make the thirty seconds, and each try also runs the loopers, so
        // results posted back to the UI or GL thread are seen.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            scripts();
        }
        // Checks once more, so a condition met on the last try passes and a timeout fails the
        // test.
        assertTrue(done.getAsBoolean());
    }

    /** Whether a log of the tag has the text. */
    public static boolean logged(String tagStart, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The tag is matched by prefix, so "AppsFlyer" also matches any longer tag that starts
            // with it.
            if (item.tag.startsWith(tagStart) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The first column of the rows that an SDK keeps in its database, one a line. */
    public String stored(String database, String query) {
        StringBuilder rows = new StringBuilder();
        // The database is opened read-only from the path it has under this app, and
        // try-with-resources closes the cursor.
        try (Cursor cursor = SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY)
                .rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                // The first column is read as a blob and decoded as ISO-8859-1, which maps each
                // byte to one char, so text and binary columns both come out without decoding
                // errors.
                rows.append(new String(cursor.getBlob(0), StandardCharsets.ISO_8859_1)).append('\n');
            }
        } catch (SQLiteException notYet) {
            // the SDK has not made it yet
        }
        // An empty string means no rows or no database yet, so callers poll with await until the
        // text appears.
        return rows.toString();
    }
}
