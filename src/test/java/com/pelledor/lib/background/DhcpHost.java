package com.pelledor.lib.background;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, not a test: starts the service as Android does, created and then started with an
 * Intent whose flags are 1, and waits for its threads. The README's command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class DhcpHost {
    @Test
    public void startService() throws Exception {
        DhcpTest.start(org.robolectric.Robolectric.buildService(dhcp.class).create(), 1);
    }
}
