/*
 * Checks the per-device store in Globlas. Names and the unlock flag are both kept by device
 * address and matched without regard to case, and setting one leaves the other as it was.
 */
package net.galrorex.vervve.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GloblasTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void namesArePerDeviceAndIgnoreCase() {
        // A device with no stored name gives null.
        assertNull(Globlas.getNameFromDevice(ctx, "AA:BB"));
        Globlas.putNameForDevice(ctx, "Tank", "AA:BB");
        Globlas.putNameForDevice(ctx, "Pond", "cc:dd");
        assertEquals("Tank", Globlas.getNameFromDevice(ctx, "aa:bb"));
        assertEquals("Pond", Globlas.getNameFromDevice(ctx, "CC:DD"));
    }

    @Test
    public void unlockIsPerDeviceIgnoresCaseAndIsApartFromTheName() {
        Globlas.putNameForDevice(ctx, "Tank", "AA:BB");
        assertFalse(Globlas.isDeviceUnlocked(ctx, "AA:BB"));
        // Unlocking with the lower-case address is seen under the upper-case one, and under no
        // other address.
        Globlas.setDeviceUnlocked(ctx, "aa:bb");
        assertTrue(Globlas.isDeviceUnlocked(ctx, "AA:BB"));
        assertFalse(Globlas.isDeviceUnlocked(ctx, "CC:DD"));
        assertEquals("Tank", Globlas.getNameFromDevice(ctx, "AA:BB"));
    }
}
