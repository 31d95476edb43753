/*
 * Tests the network modules and the path that permission results take from the activity to them.
 * Signal strength, Wi-Fi RSSI and connection type are each reported as events, with phone state
 * both denied and granted. The start's combined permission request is checked too, whose later
 * grants change the device id and register a phone-state listener.
 */
package lib.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

public class NetworkTest extends AppTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    /** A GSM signal of the strength, as the phone reports it. */
    private static SignalStrength gsm(int rssi) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build();
    }

    @Test
    public void signalWifiAndNoPermission() {
        // a new process, before the phone-state grant
        NetSignalStrength.mInstance = null;
        // These calls run while phone state is not granted; the denial then arrives for code
        // 300601 and is reported as NoPermission.
        NetSignalStrength.RefreshPhoneState();
        NetSignalStrength.WifiRssi();
        NetSignalStrength.IsWifi();
        app.onRequestPermissionsResult(300601, new String[]{PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("NoPermission", event("GsmSignalStrengthPermission"));

        shadowOf(app.getApplication()).grantPermissions(PHONE);
        // After the grant, the result for the start's request code 600001 reaches the module, and
        // RefreshPhoneState makes a new signal set on the phone arrive as an event with no further
        // call.
        app.onRequestPermissionsResult(600001, new String[]{PHONE}, new int[]{GRANTED});
        NetSignalStrength.RefreshPhoneState();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSignalStrength(gsm(-73));
        assertEquals("-73", event("GsmSignalStrength"));
        // out of GSM's range: unknown
        phone.setSignalStrength(gsm(0));
        // The 0 reading yields no event, and -91 is reported both for the new reading and for the
        // refresh after it, which gives three entries in all.
        NetSignalStrength.RefreshPhoneState();
        phone.setSignalStrength(gsm(-91));
        NetSignalStrength.RefreshPhoneState();
        assertEquals(Arrays.asList("-73", "-91", "-91"), events("GsmSignalStrength"));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The -55 set on the connection info is what WifiRssi emits.
        shadowOf(wifi).setRssi(-55);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        NetSignalStrength.WifiRssi();
        assertEquals("-55", event("WifiRssi"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetSignalStrength.IsWifi();
        assertEquals("true", event("IsWifi"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NetSignalStrength.IsWifi();
        assertEquals("false", event("IsWifi"));
    }

    @Test
    public void permissionResultsReachTheModules() {
        // The start asked for all these permissions in one request with code 600001.
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(600001, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)));

        String idBefore = Device.DeviceId();
        shadowOf(app.getApplication()).grantPermissions(PHONE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        // With the phone-state grant and a device id on the telephony manager, the result for code
        // 300603 makes Device compute a new id, still 40 hex digits.
        app.onRequestPermissionsResult(300603, new String[]{PHONE}, new int[]{GRANTED});
        assertNotEquals(idBefore, Device.DeviceId());
        assertTrue(Device.DeviceId().matches("[0-9A-F]{40}"));

        app.onRequestPermissionsResult(600001, new String[]{PHONE, Manifest.permission.RECORD_AUDIO}, new int[]{GRANTED, GRANTED});
        // A grant that arrives for the start's request registers a listener on the telephony
        // manager, through which the signal events come.
        assertNotNull(shadowOf(telephony).getListener());
    }
}
