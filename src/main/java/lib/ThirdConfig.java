/*
 * Holds one process-wide configuration object: Init stores it and obj() returns it, so obj()
 * yields null until Init has run.
 */
package lib;

public abstract class ThirdConfig {
    private static ThirdConfig mInstance;

    public abstract String AppsFlyerKey();

    public abstract String BuglyAppId();

    public abstract String GooglesClientId();

    public abstract String UmengAppKey();

    public static void Init(ThirdConfig thirdConfig) {
        mInstance = thirdConfig;
    }

    public static ThirdConfig obj() {
        return mInstance;
    }
}
