/*
 * Checks that NetworkSettings remembers the last saved host and port and that isAddressChanged
 * compares both against it.
 */
package com.dorderex.sdk.android.code.b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsTest {

    @Test
    public void addressCountsAsChangedUntilTheSameOneIsSaved() {
        Context context = RuntimeEnvironment.getApplication();
        // Before any save, every address counts as changed.
        assertTrue(NetworkSettings.isAddressChanged(context, "game.example", 11111));

        NetworkSettings.saveAddress(context, "game.example", 11111);
        assertFalse(NetworkSettings.isAddressChanged(context, "game.example", 11111));
        // A different host alone, or a different port alone, counts as a change.
        assertTrue(NetworkSettings.isAddressChanged(context, "sandbox.example", 11111));
        assertTrue(NetworkSettings.isAddressChanged(context, "game.example", 11998));
    }
}
