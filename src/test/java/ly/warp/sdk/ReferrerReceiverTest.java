/*
 * Sends an INSTALL_REFERRER broadcast whose referrer holds three key=value pairs joined by '&'. It
 * idles the main looper so the receiver handles it, then collects what was logged under the tag
 * "parts is". The test expects exactly the three values, in the order they appear in the referrer.
 * This test runs without the stub server.
 */
package ly.warp.sdk;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The install referrer broadcast is split into its values.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    @Test
    public void referrerIsSplitIntoItsValues() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=newsletter&utm_medium=email&utm_campaign=june"));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        List<String> parts = new ArrayList<>();
        // The logs keep the order they were written in, so the parts line up with their places in
        // the referrer.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("parts is")) {
            parts.add(item.msg);
        }
        assertEquals(3, parts.size());
        assertEquals("newsletter", parts.get(0));
        assertEquals("email", parts.get(1));
        assertEquals("june", parts.get(2));
    }
}
