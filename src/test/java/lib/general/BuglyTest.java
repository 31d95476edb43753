/*
 * Checks that Bugly starts with the configured app id and that a reported message lands in the
 * SDK's crash table along with java.lang.Exception, polling until the SDK's thread has written it.
 */
package lib.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.crashreport.CrashReport;

import lib.ThirdConfig;

import org.junit.Test;

public class BuglyTest extends AppTest {
    @Test
    public void buglyStartsWithItsAppIdAndKeepsCaughtExceptions() throws Exception {
        assertEquals(ThirdConfig.obj().BuglyAppId(), CrashReport.getAppID());
        Bugly.CrashReport("boom at level 7");
        await(() -> stored("bugly_db_", "select _dt from t_cr").contains("boom at level 7"));
        assertTrue(stored("bugly_db_", "select _dt from t_cr").contains("java.lang.Exception"));
    }
}
