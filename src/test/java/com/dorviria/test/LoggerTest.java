/*
 * Tests Logger under Robolectric's log capture for the [XENGINE] tag. While disabled nothing is
 * written, an empty mark is ignored and check returns 0. Once enabled, d writes each argument
 * followed by a space, mark and check time a named span, and an empty mark name throws. tearDown
 * disables logging after the test.
 */
package com.dorviria.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void tearDown() {
        Logger.setEnable(false);
    }

    @Test
    public void nothingIsLoggedOrTimedUntilEnabled() throws Exception {
        Logger.setEnable(false);
        Logger.p("p");
        Logger.d("d");
        Logger.e("e");
        Logger.mark("");
        // Checking a name that was never marked gives 0 while logging is off.
        assertEquals(0, Logger.check("never"));
        assertTrue(ShadowLog.getLogsForTag("[XENGINE]").isEmpty());

        Logger.setEnable(true);
        // Each argument, null included, is written with a trailing space: 60 and null give "fps 60
        // null ".
        Logger.d("fps", 60, null);
        Logger.mark("load");
        Thread.sleep(20);
        // After a 20 ms sleep the elapsed value for "load" must be at least 20.
        assertTrue(Logger.check("load") >= 20);
        // Once logging is on, an empty mark name throws, where the same call was silently ignored
        // while logging was off.
        assertThrows(IllegalArgumentException.class, () -> Logger.mark(""));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("[XENGINE]");
        assertEquals("fps 60 null ", logs.get(0).msg);
        assertTrue(logs.get(1).msg.startsWith("time consume with mark_load===> "));
    }
}
