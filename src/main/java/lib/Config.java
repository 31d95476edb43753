/*
 * Supplies the values ThirdConfig asks for: three fixed strings, plus a client id read from app
 * resources, which needs GeneralActivity.app to be set before GooglesClientId() is called.
 */
package lib;

import com.eno.game.mdagsh.R;

import org.cocos2dx.javascript.GeneralActivity;

public class Config extends ThirdConfig {
    @Override
    public String BuglyAppId() {
        return "YOUR_BUGLY_APP_ID";
    }

    @Override
    public String UmengAppKey() {
        return "YOUR_UMENG_APP_KEY";
    }

    @Override
    public String AppsFlyerKey() {
        return "YOUR_APPSFLYER_DEV_KEY";
    }

    @Override
    public String GooglesClientId() {
        return GeneralActivity.app.getString(R.string.server_client_id);
    }
}
