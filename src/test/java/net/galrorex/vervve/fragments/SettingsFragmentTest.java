package net.galrorex.vervve.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galrorex.vervve.R;
import net.galrorex.vervve.activities.MainActivity;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.stubs.LightController;
import net.galrorex.vervve.stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void showsNameEndlessAndDemoAndTheNameDialogWritesAndReadsItBack() throws Exception {
        List<String> data = new ArrayList<>(Start.factoryData());
        // Reads answer from the newest matching write, so these lines, placed after the factory
        // data, decide the endless and demo boxes, and both start ticked.
        data.addAll(Arrays.asList("06 00 01", "12 00 03"));
        LightController controller = new LightController(data);
        MainActivity main = Screens.open(controller, R.id.btnSettings);
        TextView name = main.findViewById(R.id.btnName);
        assertEquals("Reef Tank", name.getText().toString());
        assertTrue(((CheckBox) main.findViewById(R.id.cbEndless)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.cbRunning)).isChecked());

        name.performClick();
        // The name dialog's view is a FrameLayout whose first child is the text field.
        EditText input = (EditText) ((FrameLayout) shadowOf(Screens.dialog()).getView()).getChildAt(0);
        assertEquals("Reef Tank", input.getText().toString());
        input.setText("Coral Garden Tank");
        int from = controller.rwLog.size();
        Screens.ok();
        // The name goes out as two writes, to the registers starting 0B and 0C, and each is read
        // back with its first byte plus 0x80.
        assertEquals(Arrays.asList("0B00436F72616C2047617264656E", "0CB81DEF9803B812C9B46695AB87", "8B00", "8C00"),
                Screens.since(controller.rwLog, from));
        assertEquals("Coral Garden Tank", name.getText().toString());
        assertEquals("Coral Garden Tank", Globlas.getNameFromDevice(main, LightController.ADDRESS));
    }

    @Test
    public void boxesWriteEndlessAndDemoAndComingBackReadsTheDemoAgain() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        MainActivity main = Screens.open(controller, R.id.btnSettings);
        CheckBox demo = main.findViewById(R.id.cbRunning);
        assertFalse(demo.isChecked());
        assertFalse(((CheckBox) main.findViewById(R.id.cbEndless)).isChecked());

        int from = controller.rwLog.size();
        main.findViewById(R.id.cbEndless).performClick();
        // Ticking and then unticking endless writes 01 and then 00 to the same register, so the
        // log shows both states in order.
        main.findViewById(R.id.cbEndless).performClick();
        demo.performClick();
        assertEquals(Arrays.asList("060001", "060000", "120003"), Screens.since(controller.rwLog, from));

        // Live switches the preview off when it is left, which ends the demo as well.
        main.findViewById(R.id.btnLive).performClick();
        Start.settle();
        // Coming back to Settings reads the demo flag again, so the box follows what leaving Live
        // did on the controller.
        main.findViewById(R.id.btnSettings).performClick();
        Start.settle();
        assertFalse(((CheckBox) main.findViewById(R.id.cbRunning)).isChecked());
    }

    @Test
    public void leavingBeforeTheRepliesComeStillStopsTheProgress() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        MainActivity main = Start.launch(controller);
        controller.hold();
        main.findViewById(R.id.btnSettings).performClick();
        assertFalse(Screens.leave(main, controller).isShowing());
    }
}
