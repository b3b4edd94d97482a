/*
 * Covers the Info screen: the first load of channels, presets, the controller name and details,
 * and setting the clock through a time picker and then a date picker. It also checks that fields
 * and progress stay correct when a read fails, when replies are held, or when the screen is left
 * early.
 */
package net.galrorex.vervve.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.galrorex.vervve.R;
import net.galrorex.vervve.activities.MainActivity;
import net.galrorex.vervve.activities.PasswordActivity;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.stubs.LightController;
import net.galrorex.vervve.stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void firstOpenLoadsListsAndShowsTheControllerAndTheClockCanBeSet() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        Activity main = Start.launch(controller);

        // Three channels and six presets come from the factory data; the last preset is the custom
        // one.
        assertEquals(3, Globlas.cntChannels());
        assertEquals("Red", Globlas.getChannel(2).getName());
        assertEquals(Color.BLUE, Globlas.getChannel(1).getColor());
        assertEquals(6, Globlas.cntPresets());
        assertEquals("Custom", Globlas.getPreset(5).getName());
        assertEquals("Reef Tank", Globlas.getNameFromDevice(main, LightController.ADDRESS));
        assertEquals("1", text(main, R.id.tvSlaves));
        assertEquals("0123456789ABCDEF", text(main, R.id.tvSerialNo));
        assertEquals("V2.10", text(main, R.id.tvFirmware));
        assertEquals("2026-12-17 12:30", text(main, R.id.btnDateTime));
        // The progress dialog shown during the load must be closed once the load ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        main.findViewById(R.id.btnDateTime).performClick();
        // The time picker is answered first, then the date picker; the whole clock then goes out
        // in a single rw write.
        Screens.time(7, 5);
        Screens.date(2027, 0, 31);
        assertEquals("1100000507001F011B", controller.rwLog.get(controller.rwLog.size() - 1));
        assertEquals("2027-01-31 07:05", text(main, R.id.btnDateTime));
    }

    @Test
    public void aFailedReadKeepsTheFieldsAndStopsTheProgress() throws Exception {
        List<String> data = new ArrayList<>(Start.factoryData());
        // With this extra entry a read fails, as the checks below show: the serial and slave
        // fields stay empty and the progress is closed.
        data.add("10 00");
        Activity main = Start.launch(new LightController(data));

        assertEquals("", text(main, R.id.tvSerialNo));
        assertEquals("", text(main, R.id.tvSlaves));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Unlocks and opens the main screen while the controller holds its replies. */
    private static MainActivity openHeld(LightController controller) throws Exception {
        PasswordActivity form = Start.connect(Start.scan(controller));
        Start.unlock(form, "89ABCDEF");
        controller.hold();
        return Start.next(form, MainActivity.class);
    }

    @Test
    public void theClockButtonWaitsForTheClockReply() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        Activity main = openHeld(controller);
        main.findViewById(R.id.btnDateTime).performClick();
        // No time picker may open while the reply is held.
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);

        controller.release();
        Start.settle();
        // After release the button still shows the controller's clock, because no new time was
        // picked.
        assertEquals("2026-12-17 12:30", text(main, R.id.btnDateTime));
    }

    @Test
    public void leavingBeforeTheFirstLoadEndsStillStopsTheProgressAndKeepsTheName() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        MainActivity main = openHeld(controller);
        // The progress closes even though replies were still held when the screen was left, and
        // the lists and the stored name are still in place.
        assertFalse(Screens.leave(main, controller).isShowing());
        assertEquals(3, Globlas.cntChannels());
        assertEquals("Reef Tank", Globlas.getNameFromDevice(main, LightController.ADDRESS));
    }
}
