/*
 * Supplies device, app and system facts to script callers, and performs device actions:
 * orientation changes, APK install and restart. Init stores the activity and channel, computes a
 * device ID, and requests READ_PHONE_STATE if it is not granted. Each permission callback
 * recomputes the ID, so DeviceId can change once the telephony ID becomes readable.
 * DeviceIdGenerator joins whichever identifiers it can read, hashes them with SHA-1, and falls
 * back to a random UUID when that yields nothing. Most static methods read the stored activity and
 * so need Init to have run.
 */
package lib.general;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.snail.antifake.jni.EmulatorDetectUtil;
import com.snail.antifake.jni.PropertiesGet;

import cpu.ProcCpuInfo;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Device {
    private Cocos2dxActivity app = null;
    private static Device mInstance;

    public static Device obj() {
        if(Device.mInstance == null) {
            Device.mInstance = new Device();
        }
        return  Device.mInstance;
    }

    public static String ApplicationID() {
        return Device.obj().app.getPackageName();
    }

    /**
     * Returns "-1" when the package lookup fails.
     */
    public static String AppVersion() {
        try {
            PackageInfo info = Device.obj().app.getPackageManager().getPackageInfo(ApplicationID(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "-1";
    }

    /**
     * 1 requests landscape and 2 requests portrait, each then emitting OnSetOrientation with the
     * same digit. Any other value changes nothing and emits nothing.
     */
    public static void SetOrientation(final int typeOrientation){
        Log.d("changedActivity", "changedActivityOrientation id:"+typeOrientation);
        Device.obj().app.runOnUiThread(new Runnable() {
            public final void run() {
                    switch (typeOrientation) {
                    case 1:
                        Device.obj().app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        Bridge.obj().Emit("OnSetOrientation", "1");
                        break;
                    case 2:
                        Device.obj().app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        Bridge.obj().Emit("OnSetOrientation", "2");
                        break;
                }

            }
        });
    }

    

    public static String Battery() {
        // The level is converted to a decimal string, for example 87 becomes "87".
        return String.valueOf(Battery.Level());
    }

    public static void VideoStopAll() {
        // Same effect as Bridge.VideoStopAll, but posted to the UI thread.
        Device.obj().app.runOnUiThread(new Runnable() {
            public final void run() {
                org.cocos2dx.lib.Cocos2dxVideoHelper.stopAll();
            }
        });
    }

    public static String Channel() {
        // Empty until Init stores the channel.
        return Device.obj().mChannel;
    }

    public static String DeviceId() {
        // Empty until Init. It may be replaced after a permission callback, so callers should not
        // cache an early value.
        return Device.obj().mDeviceId;
    }

    public static String DeviceUserName() {
        return android.os.Build.USER;
    }

    /**
     * Opens the system installer for the file at apkPath, then ends the process.
     */
    public static void InstallAPK(final String apkPath) {
        Device.obj().app.runOnUiThread(new Runnable() {
            public final void run() {
                File file = new File(apkPath);
                String type = "application/vnd.android.package-archive";

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                Uri data;
                // From API 24 a content URI from FileProvider is used; its authority is the
                // package name plus ".fileProvider" and must match a declared provider. Older
                // versions pass a plain file URI.
                if (Build.VERSION.SDK_INT >= 24) {
                    data = androidx.core.content.FileProvider.getUriForFile(Device.obj().app.getApplicationContext(), Device.obj().app.getPackageName() + ".fileProvider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //注意，此处必须有队Uri的读的权限
                } else {
                    data = Uri.fromFile(file);
                }
                intent.setDataAndType(data, type);
                Device.obj().app.getBaseContext().startActivity(intent);
                // The process exits right after the installer is started, so nothing after this
                // call runs.
                System.exit(0);
            }
        });
    }
    
    public static boolean isEmulator(){
        // Delegates entirely to the emulator-detection library, using the application context.
        return EmulatorDetectUtil.isEmulator(Device.obj().app.getApplicationContext());
    }

    public static String PhoneModel() {
        // Returns the manufacturer string; the model is available from RoModel.
        return android.os.Build.MANUFACTURER;
    }

    public static String PhoneName() {
        return android.os.Build.DEVICE;
    }

    public static String SystemVersion() {
        return  android.os.Build.VERSION.RELEASE;
    }

    public static String BluetoothName() {
        return Settings.Secure.getString(Device.obj().app.getContentResolver(), "bluetooth_name");
    }

    public static String CpuInfo() {
        return ProcCpuInfo.description();
    }

    public static String RoCpu() {
        // Each Ro method reads one system property by key through PropertiesGet.
        return PropertiesGet.read("ro.product.cpu.abi");
    }

    public static String RoName() {
        return PropertiesGet.read("ro.product.name");
    }


    public static String RoModel() {
        return PropertiesGet.read("ro.product.model");
    }
    public static String RoDevice() {
        return PropertiesGet.read("ro.product.device");
    }

    public static String RoManufacturer() {
        return PropertiesGet.read("ro.product.manufacturer");
    }

    public static String RoQemu() {
        return PropertiesGet.read("ro.kernel.qemu");
    }

    /**
     * The ID is computed before the permission check, so the first ID may lack the telephony part.
     */
    public void Init(Cocos2dxActivity _app, String channel) {
        app = _app;
        mChannel = channel;
        mDeviceId = DeviceIdGenerator.compute(app);
        // The flag is static so that the static compute can read it. It must be set before compute
        // runs to include the telephony ID.
        hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // The answer comes back through Bridge into OnRequestPermissionsResultCallback,
            // matched by this request code.
            ActivityCompat.requestPermissions(app, new String[]{permission}, PERMISSION_REQUEST_READ_PHONE_STATE);
        }
    }

    public static void Restart(final int millis) {
        // Schedules an RTC alarm that relaunches this activity class millis after now, then exits.
        // For example, 500 restarts it about half a second later.
        Device.obj().app.runOnUiThread(new Runnable() {
            public final void run() {
                Context context = Device.obj().app.getApplicationContext();
                Intent intent = new Intent(context, Device.obj().app.getClass());
                android.app.AlarmManager mgr = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                android.app.PendingIntent restartIntent = android.app.PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                mgr.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + millis, restartIntent);
                System.exit(0);
            }
        });
    }

    public void OnRequestPermissionsResultCallback(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, Cocos2dxActivity _app) {
        // Only a result carrying this request code refreshes the flag.
        if (PERMISSION_REQUEST_READ_PHONE_STATE == requestCode) {
            this.hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(_app, permission) == PackageManager.PERMISSION_GRANTED;
        }
        // Runs for every permission result, whatever its code, and uses the activity stored by
        // Init.
        mDeviceId = DeviceIdGenerator.compute(app);
    }

    //inner
    private DeviceIdGenerator mUtil = new DeviceIdGenerator();
    private String mDeviceId = "";
    private String mChannel = "";
    /**
     * Passed with the permission request and compared in the callback to recognize its result.
     */
    private final int PERMISSION_REQUEST_READ_PHONE_STATE = 300603;
    /**
     * False until Init checks it; read by DeviceIdGenerator to decide whether to query the
     * telephony ID.
     */
    private static boolean hasPermission;
    private static String permission = Manifest.permission.READ_PHONE_STATE;

    public final class DeviceIdGenerator {

        /**
         * Builds up to four parts: telephony ID, ANDROID_ID, serial and a Build-derived UUID.
         * Non-empty parts are joined with "|", so for example "abc|" followed by a UUID string,
         * and hashed with SHA-1 into 40 uppercase hex characters.
         */
        static public String compute(Context context) {
            StringBuilder sb = new StringBuilder();

            String str1, str2, str3, str4;
            UUID u;

            str1 = "";
            // Queried only with permission. A null or failed result leaves the part empty, and it
            // is then skipped.
            if (Device.hasPermission) {
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    str1 = tm.getDeviceId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            str2 = "";
            try {
                str2 = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            str3 = "";
            try {
                str3 = android.os.Build.SERIAL;
            } catch (Exception e) {
                e.printStackTrace();
            }

            str4 = "";
            try {
                // A fixed prefix followed by eight single digits, each the last digit of a Build
                // field's length. For example, BRAND "google" has length 6, giving 6.
                String s_dev = "3883756" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10) +
                        (Build.HARDWARE.length() % 10) + (Build.ID.length() % 10) + (Build.MODEL.length() % 10) +
                        (Build.PRODUCT.length() % 10) + (Build.SERIAL.length() % 10);
                // Each int hashCode is sign-extended into one 64-bit half of the UUID.
                u = new UUID(s_dev.hashCode(), Build.SERIAL.hashCode());
                str4 = u.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }



            // Removing the dashes leaves 32 hex characters.
            str4 = str4.replace("-", "");


            // Null or empty parts are left out, and the separator follows each of the first three
            // parts only.
            if (str1 != null && str1.length() > 0) {
                sb.append(str1).append("|");
            }
            if (str2 != null && str2.length() > 0) {
                sb.append(str2).append("|");
            }
            if (str3 != null && str3.length() > 0) {
                sb.append(str3).append("|");
            }
            if (str4 != null && str4.length() > 0) {
                sb.append(str4);
            }

            String digest = "";
            if (sb.length() > 0) {
                try {
                    byte[] hash;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA1");
                        md.reset();
                        md.update(sb.toString().getBytes("UTF-8"));
                        hash = md.digest();
                    } catch (Exception e) {
                        // If SHA-1 is unavailable, the empty hash gives an empty digest, and the
                        // random fallback below is used.
                        hash = "".getBytes();
                    }

                    sb = new StringBuilder();
                    for (int i = 0; i < hash.length; i++) {

                        // Masking with 0xFF turns a signed byte into 0–255, so -1 becomes "ff". A
                        // one-digit value such as 0xa is padded to "0a".
                        String x = Integer.toHexString(((int) hash[i]) & 0xFF);
                        if (x.length() == 1) sb.append("0");
                        sb.append(x);
                    }
                    digest = sb.toString().toUpperCase(Locale.CHINA);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (digest != null && digest.length() > 0) {
                return digest;
            }


            // Reached only when no digest was produced. The random value differs on every call, so
            // the ID is not stable in this case.
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

}
