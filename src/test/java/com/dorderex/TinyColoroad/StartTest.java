/*
 * Boots the game through the Host rule, checks that a bridge call answers with the version string,
 * and checks that back asks for confirmation before exiting.
 */
package com.dorderex.TinyColoroad;

import static org.junit.Assert.assertEquals;

import com.dorderex.TinyColoroad.host.Host;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public Host host = new Host();

    @Test
    public void theGameBootsAnswersABridgeCallAndAsksBeforeExit() throws Exception {
        host.launch();
        // Drains the launch events, so the exit dialog is the only event compared.
        host.events();

        assertEquals("1.5.5", host.call("CAVersionSting"));
        host.back();
        assertEquals(Arrays.asList("dialog \"Tips\" \"Exit the TinyColoroad?\" [Yes] [No]"), host.events());
    }
}
