/*
 * Starts Umeng analytics with the app's channel and sends named events whose attributes arrive as
 * two comma-separated strings. Init must run before Report, which posts ReportFun to the UI
 * thread.
 */
package lib.general;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Umeng {
    private Cocos2dxActivity app = null;

    public static Umeng mInstance = null;

    public static Umeng obj() {
        if (mInstance == null)
            mInstance = new Umeng();
        return mInstance;
    }

    public void Init(Cocos2dxActivity _app, String umengID) {
        app = _app;
        UMConfigure.init(app, umengID, Device.Channel(), UMConfigure.DEVICE_TYPE_PHONE, "");
    }

    public static void Report(final String name, final String keys, final String vals) {
        obj().app.runOnUiThread(new Runnable() {
            public void run() {
                obj().ReportFun(name, keys, vals);
            }
        });
    }

    public void ReportFun(String name, String keys, String vals) {
        // A key without a val gets "", as split drops trailing empties. An empty keys string still
        // yields one empty key.
        String[] keysArr = keys.split(",");
        String[] valsArr = vals.split(",");
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysArr.length; i += 1) {
            // For keys "a,b,c" and vals "1,2", the map becomes a=1, b=2, c="". Surplus vals are
            // dropped, and a repeated key keeps its last value.
            map.put(keysArr[i], i < valsArr.length ? valsArr[i] : "");
        }
        MobclickAgent.onEvent(app, name, map);
    }
}
