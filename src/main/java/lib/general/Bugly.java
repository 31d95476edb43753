/*
 * Starts the Bugly crash reporter with the app ID from ThirdConfig and lets script callers report
 * a message as a caught exception.
 */
package lib.general;

import lib.ThirdConfig;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Bugly {
    public static Bugly mInstance;
    private Cocos2dxActivity app = null;

    public static Bugly obj() {
        if (Bugly.mInstance == null) {
            Bugly.mInstance = new Bugly();
        }
        return Bugly.mInstance;
    }

    public void Init(Cocos2dxActivity _app) {
        app = _app;
        com.tencent.bugly.crashreport.CrashReport.initCrashReport(app.getApplicationContext(), ThirdConfig.obj().BuglyAppId(), false);
    }

    public static void CrashReport(final String param) {
        // A new Exception records its stack trace here, so the report carries the message text
        // plus this call site.
        com.tencent.bugly.crashreport.CrashReport.postCatchedException(new Exception(param));
    }
}
