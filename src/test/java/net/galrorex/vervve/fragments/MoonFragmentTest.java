/*
 * Tests the Moon screen: the reads made on opening, the device and channel dialogs it opens, the
 * day and intensity sliders, the time window set with two time pickers, and leaving before the
 * replies come in.
 */
package net.galrorex.vervve.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galrorex.vervve.R;
import net.galrorex.vervve.activities.MainActivity;
import net.galrorex.vervve.controls.GraphicAdjustment;
import net.galrorex.vervve.stubs.LightController;
import net.galrorex.vervve.stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MoonFragmentTest {

    private LightController controller;
    private MainActivity main;
    private int from;

    @Before
    public void setUp() throws Exception {
        controller = new LightController(Start.factoryData());
        main = Screens.open(controller, R.id.btnMoon);
        // Log size after opening, so each test sees only the writes it causes.
        from = controller.rwLog.size();
    }

    private float peak() {
        // Point 10 of the drawn curve holds the peak; its y follows the intensity slider.
        return ((GraphicAdjustment) main.findViewById(R.id.moonAdjustment)).getValues(0).get(10).y;
    }

    private void slide(int id, int progress) {
        SeekBar bar = main.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Calls the listener as a user drag would, ending with the release, where the screen
        // writes.
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void openingReadsTheMoonAndTheDeviceDialogsWriteDevicesAndChannel() throws Exception {
        List<String> log = controller.rwLog;
        // The last five rw commands before the recorded size are the reads made on opening.
        assertEquals(Arrays.asList("8A00", "8700", "8701", "8800", "8900"), log.subList(from - 5, from));
        assertEquals(48, ((SeekBar) main.findViewById(R.id.sbMoonDay)).getProgress());
        assertEquals(60, peak(), 0.01f);
        assertEquals("20:00 - 06:00", ((TextView) main.findViewById(R.id.btnMoonTimeframe)).getText().toString());

        // Opening leaves a device dialog up with the first device checked; checking the second and
        // confirming leads to the channel dialog.
        ListView devices = Screens.dialog().getListView();
        assertTrue(devices.isItemChecked(0));
        assertFalse(devices.isItemChecked(1));
        Screens.pick(1);
        Screens.ok();
        assertEquals(Arrays.asList("White", "Blue", "Red"), Screens.items());
        Screens.pick(1);
        assertEquals(Arrays.asList("070001", "070101", "130001", "130101"), Screens.since(log, from));
    }

    @Test
    public void slidersRedrawAndWriteOnReleaseAndTheWindowIsWrittenAndReadBack() throws Exception {
        slide(R.id.sbMoonDay, 50);
        // After a release at 50, the screen moves the day slider to 52 instead of keeping the raw
        // value.
        assertEquals(52, ((SeekBar) main.findViewById(R.id.sbMoonDay)).getProgress());
        slide(R.id.sbMoonIntense, 80);
        assertEquals(80, peak(), 0.01f);

        main.findViewById(R.id.btnMoonTimeframe).performClick();
        Screens.time(19, 0);
        // The first picker sets the start of the window and the second sets its end; three writes
        // follow, and the window is then read back.
        Screens.time(7, 15);
        assertEquals(Arrays.asList("08000F", "090050", "0A007404B301", "8A00"), Screens.since(controller.rwLog, from));
        assertEquals("19:00 - 07:15", ((TextView) main.findViewById(R.id.btnMoonTimeframe)).getText().toString());
    }

    @Test
    public void leavingBeforeTheRepliesComeStopsTheProgressAndOpensNoDialog() throws Exception {
        main.findViewById(R.id.btnDay).performClick();
        Start.settle();
        controller.hold();
        main.findViewById(R.id.btnMoon).performClick();
        assertFalse(Screens.leave(main, controller).isShowing());
        // The list still starts with the all-devices entry, like the Day screen's device list, so
        // Moon put up no device list of its own.
        assertEquals("--all--", Screens.items().get(0));
    }
}
