/*
 * Sets up AppsFlyer tracking and lets the app log events and set a customer user id. Init must run
 * before the other methods. It stores the activity, makes the SDK wait for a customer user id,
 * registers a listener that forwards attribution and conversion callbacks as Bridge events, sets
 * the device id as the customer user id, starts the SDK and caches its UID. Report and
 * SetCustomerUserId post their work to the UI thread, and UserId returns the cached UID.
 */
package lib.general;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import lib.ThirdConfig;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppsFlyer {
    /**
     * Cached AppsFlyer UID; "" means it has not been obtained yet.
     */
    private static String id = "";
    public static AppsFlyer mInstance = null;
    private Cocos2dxActivity app = null;

    /**
     * Replaces the device id that Init set as the customer user id.
     */
    public static void SetCustomerUserId(final String userId) {
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppsFlyerLib.getInstance().setCustomerUserId(userId);
            }
        });
    }

    public static void Report(final String eventName, final String keys, final String values) {
        obj().app.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AppsFlyer.obj().ReportFun(eventName, keys, values);
            }
        });
    }

    // Keys and values arrive as parallel comma-separated lists
    private void ReportFun(String eventName, String keys, String values) {
        String[] keysArr = keys.split(",");
        String[] valuesArr = values.split(",");
        HashMap<String, Object> map = new HashMap<>();
        // The key count drives the loop; a key without a value gets "", as split drops trailing
        // empty entries, so "a,b," yields two keys. Extra values are ignored. Every value is sent
        // as a string.
        for (int i = 0; i < keysArr.length; i++) {
            // Example: keys "level,score" with values "3" log {level="3", score=""}.
            map.put(keysArr[i], i < valuesArr.length ? valuesArr[i] : "");
        }
        AppsFlyerLib.getInstance().logEvent(this.app, eventName, map);
    }

    public void Init(Cocos2dxActivity cocos2dxActivity) {
        this.app = cocos2dxActivity;
        // With waitForCustomerUserId(true) the SDK holds back its reporting until a customer user
        // id is set, which the setCustomerUserId call below supplies before start.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);
        AppsFlyerLib.getInstance().init(ThirdConfig.obj().AppsFlyerKey(), new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                for (String key : map.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + key + " = " + map.get(key));
                }
                // The payload is Map.toString(), in the form {key=value, ...}, not JSON.
                Bridge.obj().Emit("AppsFlyerOpenAttribution", map.toString());
            }

            @Override
            public void onAttributionFailure(String error) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + error);
                Bridge.obj().Emit("AppsFlyerAttributionFailure", error);
            }

            @Override
            public void onConversionDataFail(String error) {
                Log.d("LOG_TAG", "error getting conversion data: " + error);
                Bridge.obj().Emit("AppsFlyerConversionDataFail", error);
            }

            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                for (String key : map.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + key + " = " + map.get(key));
                }
                // Same toString form as the open-attribution event; the values are Objects and are
                // printed by their own toString.
                Bridge.obj().Emit("AppsFlyerConversionDataSuccess", map.toString());
            }
        }, this.app.getApplicationContext());
        // The device id becomes the customer user id by default; SetCustomerUserId can replace it
        // later.
        AppsFlyerLib.getInstance().setCustomerUserId(Device.DeviceId());
        AppsFlyerLib.getInstance().start(this.app);
        // Read after start; if it comes back empty, UserId asks again on its next call.
        id = AppsFlyerLib.getInstance().getAppsFlyerUID(obj().app);
    }

    /**
     * Fetches again on every call while the cached value is still "", and stops once a non-empty
     * UID has been stored.
     */
    public static String UserId() {
        if (id.equals("")) {
            id = AppsFlyerLib.getInstance().getAppsFlyerUID(obj().app);
        }
        return id;
    }

    /**
     * Lazily creates the shared instance whose app field every static method reads.
     */
    public static AppsFlyer obj() {
        if (mInstance == null) {
            mInstance = new AppsFlyer();
        }
        return mInstance;
    }
}
