/*
 * Checks that the test run starts the app as MainApplication and that ActivityMgr reports the
 * inherited activity as the current one.
 */
package com.unity3d.player;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends BridgeTest {
    @Test
    public void appStartsAndActivityIsCurrent() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertSame(activity, ActivityMgr.getCurrentActivity());
    }
}
