/*
 * Tests the device-facing modules through their static calls. It covers facts read from the build,
 * settings and battery, and system probes with overridden properties. It also covers orientation
 * changes, the APK install and restart calls, run under refusingExit because they end the process,
 * and the stopping of engine videos. The rest checks the battery level at start, the clipboard
 * round trip and vibration patterns.
 */
package lib.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.eno.game.mdagsh.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.cocos2dx.javascript.GeneralActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowVibrator;

public class DeviceTest extends AppTest {
    @Test
    public void deviceFacts() {
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_name", "Game Phone");
        assertEquals("com.eno.game.mdagsh", Device.ApplicationID());
        assertEquals("1.0", Device.AppVersion());
        assertEquals(app.getString(R.string.channel), Device.Channel());
        // The id is 40 upper-case hex digits, and computing it again from the context gives the
        // same value, so it stays stable within a run.
        assertTrue(Device.DeviceId().matches("[0-9A-F]{40}"));
        assertEquals(Device.DeviceId(), Device.DeviceIdGenerator.compute(app));
        assertEquals(Build.USER, Device.DeviceUserName());
        assertEquals(Build.MANUFACTURER, Device.PhoneModel());
        assertEquals(Build.DEVICE, Device.PhoneName());
        assertEquals(Build.VERSION.RELEASE, Device.SystemVersion());
        assertEquals("Game Phone", Device.BluetoothName());
        // Device reports the battery level as a decimal string.
        assertEquals(String.valueOf(Battery.Level()), Device.Battery());
    }

    @Test
    public void probesReadTheSystem() throws Exception {
        String cpu = Device.CpuInfo();
        assertFalse(cpu.isEmpty());
        // The cpu string must occur in the host's /proc/cpuinfo, so the probe reads that real
        // file.
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))).contains(cpu));
        ShadowSystemProperties.override("ro.product.cpu.abi", "arm64-v8a");
        assertEquals("arm64-v8a", Device.RoCpu());
        assertEquals(Build.PRODUCT, Device.RoName());
        assertEquals(Build.MODEL, Device.RoModel());
        assertEquals(Build.DEVICE, Device.RoDevice());
        assertEquals(Build.MANUFACTURER, Device.RoManufacturer());
        // A property that is not set reads as the empty string.
        assertEquals("", Device.RoQemu());
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        assertEquals("1", Device.RoQemu());
        // With the qemu property set to 1, isEmulator reports true.
        assertTrue(Device.isEmulator());
    }

    @Test
    public void setOrientationTakesOnlyOneAndTwo() {
        // 2 selects portrait, 1 selects landscape, and each of the two emits OnSetOrientation.
        Device.SetOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
        assertEquals("2", event("OnSetOrientation"));
        Device.SetOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        // 0 is ignored: the orientation stays landscape and no third script is evaluated.
        Device.SetOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        assertEquals(2, scripts().size());
    }

    @Test
    public void installApkHandsTheFileToTheInstaller() {
        // The file is never written; only the intent handed to the installer is checked.
        File apk = new File(Cocos2dxHelper.getWritablePath(), "update.apk");
        refusingExit(() -> Device.InstallAPK(apk.getAbsolutePath()));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The writable path maps to the provider's files root, so the Uri is the provider
        // authority, the files segment and the file name.
        assertEquals(Uri.parse("content://com.eno.game.mdagsh.fileProvider/files/update.apk"), intent.getData());
        // The read grant lets the installer open the file through the provider.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void restartSetsAnAlarmThatRelaunches() {
        long now = System.currentTimeMillis();
        // The alarm should fall 5000 ms after the call, so its trigger time is bounded by the
        // clock before and after the call plus 5000.
        refusingExit(() -> Device.Restart(5000));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= now + 5000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 5000);
        assertEquals(GeneralActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void videoStopAllStopsTheEngineVideos() {
        Device.VideoStopAll();
        Bridge.VideoStopAll();
        // Each of the two calls should lead to one log from the engine's video helper.
        assertEquals(2, ShadowLog.getLogsForTag("Cocos2dxVideoHelper").size());
    }

    @Test
    public void batteryLevelIsReadAtStart() {
        // The controller is built but not yet set up, so the battery capacity can be set before
        // onCreate reads it.
        ActivityController<GeneralActivity> controller = Robolectric.buildActivity(GeneralActivity.class);
        shadowOf((BatteryManager) controller.get().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        controller.setup();
        // The level read at start is both emitted and kept for Device.Battery.
        assertEquals("64", event("RefreshBattery"));
        assertEquals("64", Device.Battery());
    }

    @Test
    public void clipboardTextComesBackAsAnEvent() {
        Clipboard.SetText("code 42");
        // GetText gives its answer through the ClipboardText event, not as a return value.
        Clipboard.GetText();
        assertEquals("code 42", event("ClipboardText"));
    }

    @Test
    public void vibratorRepeatsOnlyForTrue() {
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // The pattern is a comma-separated list of milliseconds. Only the string "true" repeats
        // from index 0; anything else, such as "yes", gives -1, which means no repeat.
        Vibrator.Go("0,200,100,300", "true");
        assertArrayEquals(new long[]{0, 200, 100, 300}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        Vibrator.Go("100,50", "yes");
        assertEquals(-1, vibrator.getRepeat());
    }
}
