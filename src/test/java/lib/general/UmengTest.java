/*
 * Checks that the Umeng SDK starts with the key from ThirdConfig and the device's channel, and
 * that reported events reach its local database once the activity is paused and stopped.
 */
package lib.general;

import static org.junit.Assert.assertEquals;

import com.umeng.commonsdk.utils.UMUtils;

import lib.ThirdConfig;

import org.junit.Test;

public class UmengTest extends AppTest {
    @Test
    public void umengStartsWithItsKeyAndStoresEvents() throws Exception {
        assertEquals(ThirdConfig.obj().UmengAppKey(), UMUtils.getAppkey(app));
        assertEquals(Device.Channel(), UMUtils.getChannel(app));
        Umeng.Report("level", "level,bonus", "7,");
        Umeng.Report("buy", "item,count", "sword,2");
        // Umeng keeps the session's events when the game goes to the background
        controller.pause().stop();
        // await holds until the query on the __et table of ua.db returns text containing buy.
        await(() -> stored("ua.db", "select __e from __et").contains("buy"));
    }
}
