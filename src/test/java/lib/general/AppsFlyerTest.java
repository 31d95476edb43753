/*
 * Checks that the AppsFlyer module starts the SDK with the device id as its customer user id and
 * replaces that id through SetCustomerUserId. It also checks that the module exposes the SDK's own
 * uid, sends reported events, and emits the attribution failure as an event.
 */
package lib.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import org.junit.Test;

public class AppsFlyerTest extends AppTest {
    @Test
    public void appsFlyerStartsWithTheDeviceIdAndReports() throws Exception {
        assertEquals(Device.DeviceId(), AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        AppsFlyer.SetCustomerUserId("player-7");
        assertEquals("player-7", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        // The SDK's uid is two runs of digits joined by a hyphen.
        assertTrue(AppsFlyer.UserId().matches("\\d+-\\d+"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), AppsFlyer.UserId());

        AppsFlyerLib.getInstance().setDebugLog(true);
        AppsFlyer.Report("af_level", "af_level,af_bonus", "7,");
        AppsFlyer.Report("af_purchase", "af_revenue,af_currency", "9.99,USD");
        await(() -> logged("AppsFlyer", "sendTrackingWithEvent: af_purchase"));
        // the attribution server is not reachable here: the SDK's callback says so, from the start on
        await(() -> (launched.toString() + scripts()).contains("emit('AppsFlyerConversionDataFail','"));
    }
}
