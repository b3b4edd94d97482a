/*
 * Tests the Live screen for one picked device. Its channel sliders and the direction buttons write
 * to the test characteristic, and while a write waits for its reply only the newest slider value
 * is sent on.
 */
package net.galrorex.vervve.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCallback;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import net.galrorex.vervve.R;
import net.galrorex.vervve.activities.MainActivity;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.bluetooth.Queue;
import net.galrorex.vervve.stubs.LightController;
import net.galrorex.vervve.stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class LiveFragmentTest {

    private LightController controller;
    private MainActivity main;
    private LinearLayout rows;

    @Before
    public void setUp() throws Exception {
        controller = new LightController(Start.factoryData());
        main = Screens.open(controller, R.id.btnLive);
        // Picks item 2 of the device list, which is Slave#1 in the Day tests.
        Screens.pick(2);
        rows = main.findViewById(R.id.linLayLive);
    }

    @Test
    public void deviceChannelsAndButtonsGoToTheTestCharacteristic() throws Exception {
        assertEquals("120002", controller.rwLog.get(controller.rwLog.size() - 1));
        // Opening sends one rw command and one test write per channel.
        assertEquals(Arrays.asList("0A010000", "0A010100", "0A010200"), controller.testLog);

        assertEquals(7, rows.getChildCount());
        assertEquals("Blue", ((TextView) rows.getChildAt(2)).getText().toString());
        ((SeekBar) rows.getChildAt(3)).setProgress(40);
        main.findViewById(R.id.btnLeft).performClick();
        main.findViewById(R.id.btnRight).performClick();
        main.findViewById(R.id.btnPress).performClick();
        main.findViewById(R.id.btnLong).performClick();
        // One slider write, then one test write per button in click order; the first three log
        // entries are the opening writes.
        assertEquals(Arrays.asList("0A010166", "0105", "0106", "0108", "0109"), Screens.since(controller.testLog, 3));
    }

    @Test
    public void whileAValueWaitsForItsReplyOnlyTheNewestIsKept() {
        ShadowBluetoothGatt gatt = shadowOf(BTC.btGatt);
        BluetoothGattCallback standIn = gatt.getGattCallback();
        // With a callback that does nothing, no reply reaches the queue while the slider is moved
        // three times.
        gatt.setGattCallback(new BluetoothGattCallback() {
        });
        SeekBar red = (SeekBar) rows.getChildAt(5);
        red.setProgress(10);
        red.setProgress(20);
        red.setProgress(100);

        gatt.setGattCallback(standIn);
        // One reply is fed to the queue by hand; after it, only the write for the last value, 100,
        // appears in the log.
        Queue.getInstance().setResponseForWaiting(new byte[]{0x0A});
        List<String> sent = Screens.since(controller.testLog, 3);
        assertEquals(Arrays.asList("0A0102FF"), sent);
    }
}
