/*
 * Robolectric tests of the path from scan to unlock against a simulated light controller. They
 * cover listing and naming the device, linking the GATT, a right and a wrong unlock code, and how
 * the command queue behaves when replies are held back. The controller's rwLog and the GATT shadow
 * show what was written and whether the link is still open.
 */
package net.galrorex.vervve.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import net.galrorex.vervve.R;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.stubs.LightController;
import net.galrorex.vervve.stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @Test
    public void connectListsTheControllerUnderItsStoredNameAndLinksIt() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        ScanActivity scan = Start.scan(controller);
        ListView list = scan.findViewById(R.id.lvDevices);
        assertEquals(1, list.getCount());
        // Before anything is stored, the row shows the name the device advertises.
        assertEquals("Vervve", list.getItemAtPosition(0));

        PasswordActivity form = Start.connect(scan);
        assertEquals(LightController.ADDRESS, Globlas.deviceId);
        assertEquals(BTC.RW_UUID, BTC.crRw.getUuid());
        assertEquals(BTC.TEST_UUID, BTC.crTest.getUuid());
        assertTrue(shadowOf(BTC.btGatt).isConnected());
        assertEquals(View.VISIBLE, form.findViewById(R.id.etPassword).getVisibility());
        // Connecting sends a single rw command before any code is typed.
        assertEquals(List.of("9C00"), controller.rwLog);

        // Info stores the controller's own name, which the list shows from then on.
        Start.launch(controller);
        list = (ListView) Start.scan(controller).findViewById(R.id.lvDevices);
        assertEquals("Reef Tank", list.getItemAtPosition(0));
    }

    @Test
    public void theRightCodeOpensMainAndIsRemembered() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        // Launching once first stores the unlock, so the next connect hides the code field and
        // goes straight on to the main screen.
        Start.launch(controller);

        PasswordActivity form = Start.connect(Start.scan(controller));
        assertEquals(View.INVISIBLE, form.findViewById(R.id.etPassword).getVisibility());
        Start.next(form, MainActivity.class);
        assertTrue(form.isFinishing());
    }

    @Test
    public void aWrongCodeDisconnectsAndClosesTheGatt() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        PasswordActivity form = Start.connect(Start.scan(controller));
        // This code differs from the one that unlocks in the other tests, so the link is dropped
        // and nothing is remembered.
        Start.unlock(form, "89ABCDEE");

        ShadowBluetoothGatt gatt = shadowOf(BTC.btGatt);
        assertFalse(gatt.isConnected());
        assertTrue(gatt.isClosed());
        assertTrue(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        // After the wrong code, only one more rw write follows the connect command.
        assertEquals(List.of("9C00", "120000"), controller.rwLog);
        assertFalse(Globlas.isDeviceUnlocked(form, LightController.ADDRESS));
    }

    @Test
    public void theUnlockFormWaitsForTheSerialWithoutHoldingTheMainThread() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        ScanActivity scan = Start.scan(controller);
        // While the controller holds its replies, the item click must still return and the form
        // must start, with its field hidden until the reply comes.
        controller.hold();
        shadowOf((ListView) scan.findViewById(R.id.lvDevices)).performItemClick(0);
        PasswordActivity form = Start.next(scan, PasswordActivity.class);
        assertEquals(View.INVISIBLE, form.findViewById(R.id.etPassword).getVisibility());

        controller.release();
        // Releasing alone is not enough; Start.settle has to run before the field becomes visible.
        Start.settle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.etPassword).getVisibility());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aReadWithoutReplyFailsAndTheQueueSendsOnAfterFiveSeconds() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        Start.launch(controller);
        controller.hold();
        // A read whose reply is held ends in InterruptedException instead of blocking the test.
        assertThrows(InterruptedException.class, () -> BTC.rw("9C00"));

        BTC.writeRw("120000");
        // The next write has not gone out yet: the log still ends with the command that got no
        // answer.
        assertEquals("9C00", controller.rwLog.get(controller.rwLog.size() - 1));
        // Only after five seconds of main-looper time does the queue stop waiting for the missing
        // reply and send the write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("120000", controller.rwLog.get(controller.rwLog.size() - 1));
        controller.release();
    }
}
