/*
 * Checks the Weather screen. setUp opens it against factory data and notes the log size, so each
 * test sees only the rwLog requests that its own taps add. Sliders write only when the touch ends,
 * and boxes write a zero count and later restore the last one. The bolt window goes out as one
 * write and is read back, and the two test buttons go to the test characteristic instead.
 */
package net.galrorex.vervve.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galrorex.vervve.R;
import net.galrorex.vervve.activities.MainActivity;
import net.galrorex.vervve.stubs.LightController;
import net.galrorex.vervve.stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {

    private LightController controller;
    private MainActivity main;
    private int from;

    @Before
    public void setUp() throws Exception {
        controller = new LightController(Start.factoryData());
        main = Screens.open(controller, R.id.btnWeather);
        from = controller.rwLog.size();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * setProgress alone sends nothing; calling the stop-tracking listener plays the finger
     * lifting, which is where the screen writes.
     */
    private void release(int id, int progress) {
        SeekBar bar = main.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void openingShowsTheStoredValuesAndSlidersWriteOnRelease() {
        assertTrue(((CheckBox) main.findViewById(R.id.cbCloudEnabled)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.cbBoltsEnabled)).isChecked());
        assertEquals(" 10", text(R.id.tvCloudsPerDay));
        assertEquals("300", text(R.id.tvCloudDuration));
        assertEquals(" 50%", text(R.id.tvIntensity));
        assertEquals("  6", text(R.id.tvBoltsPerHour));
        assertEquals("06:00 - 22:00", text(R.id.btnBoltTimeWindow));

        // Expected below: clouds per day shows 255 and goes out as FF, and the duration of 500
        // goes out as F4 01 (0x01F4, low byte first). Zero bolts per hour also unticks the bolts
        // box.
        release(R.id.sbColudsPerDay, 1000);
        release(R.id.sbCloudDuration, 500);
        release(R.id.sbIntensity, 250);
        release(R.id.sbBoltsPerHour, 0);
        assertEquals(Arrays.asList("0500FF", "0400F401", "030019", "010000"), Screens.since(controller.rwLog, from));
        assertEquals("255", text(R.id.tvCloudsPerDay));
        assertFalse(((CheckBox) main.findViewById(R.id.cbBoltsEnabled)).isChecked());
    }

    @Test
    public void boxesWriteZeroAndRestoreTheLastCountWhenTickedAgain() {
        main.findViewById(R.id.cbCloudEnabled).performClick();
        main.findViewById(R.id.cbCloudEnabled).performClick();
        main.findViewById(R.id.cbBoltsEnabled).performClick();
        main.findViewById(R.id.cbBoltsEnabled).performClick();
        // Unticking writes a count of 0, and ticking again writes the count shown before: 10 (0A)
        // for clouds and 6 for bolts.
        assertEquals(Arrays.asList("050000", "05000A", "010000", "010006"), Screens.since(controller.rwLog, from));
        assertEquals(" 10", text(R.id.tvCloudsPerDay));
    }

    @Test
    public void theWindowIsWrittenAndReadBackAndTestsGoToTheTestCharacteristic() throws Exception {
        main.findViewById(R.id.btnBoltTimeWindow).performClick();
        Screens.time(7, 30);
        Screens.time(21, 15);
        // Both times go in one write as minutes, low byte first: 7:30 is 450 = 0x01C2 and 21:15 is
        // 1275 = 0x04FB. 8200 is the read-back.
        assertEquals(Arrays.asList("0200C201FB04", "8200"), Screens.since(controller.rwLog, from));
        assertEquals("07:30 - 21:15", text(R.id.btnBoltTimeWindow));

        main.findViewById(R.id.btnCloudTest).performClick();
        main.findViewById(R.id.btnBoltTest).performClick();
        assertEquals(Arrays.asList("0C00", "0B00"), controller.testLog);
    }

    @Test
    public void leavingBeforeTheRepliesComeStillStopsTheProgress() throws Exception {
        // Day is opened and settled first, so returning to Weather starts fresh reads that the
        // held controller leaves unanswered.
        main.findViewById(R.id.btnDay).performClick();
        Start.settle();
        controller.hold();
        main.findViewById(R.id.btnWeather).performClick();
        assertFalse(Screens.leave(main, controller).isShowing());
    }
}
