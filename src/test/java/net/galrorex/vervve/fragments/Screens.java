/*
 * Drives the app's screens in Robolectric tests. open launches the app against a LightController,
 * taps a navigation button and settles, and the other helpers answer whatever dialog was shown
 * last. Each helper that taps something ends with Start.settle, so background replies and what
 * they post to the main thread have run before the caller asserts. since slices a request log from
 * a size noted before an action, which leaves just that action's requests.
 */
package net.galrorex.vervve.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.galrorex.vervve.R;
import net.galrorex.vervve.activities.MainActivity;
import net.galrorex.vervve.stubs.LightController;
import net.galrorex.vervve.stubs.Start;

/** Opens a screen against the controller stand-in and answers the dialogs it shows. */
final class Screens {

    static MainActivity open(LightController controller, int button) throws Exception {
        MainActivity main = Start.launch(controller);
        main.findViewById(button).performClick();
        Start.settle();
        return main;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Collects the labels of the latest alert dialog's list through toString, in adapter order, so
     * a test can assert the choices offered.
     */
    static List<String> items() {
        ListAdapter adapter = dialog().getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).toString());
        return items;
    }

    static void pick(int item) throws Exception {
        shadowOf(dialog()).clickOnItem(item);
        Start.settle();
    }

    static void ok() throws Exception {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    /**
     * The picker is set directly and then confirmed, so the app sees the time as if the user had
     * chosen it and tapped OK.
     */
    static void time(int hour, int minute) throws Exception {
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        ok();
    }

    static void date(int year, int month, int day) throws Exception {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        ok();
    }

    static List<String> since(List<String> log, int from) {
        return log.subList(from, log.size());
    }

    /**
     * Switches to Live while the controller still holds the replies to the reads just started,
     * then lets them come. Returns the progress dialog those reads showed.
     */
    static Dialog leave(MainActivity main, LightController controller) throws Exception {
        // Idling first lets the reads' progress dialog appear before it is captured. Live is
        // tapped while the replies are still held, and only then are they released.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.btnLive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.release();
        Start.settle();
        return progress;
    }
}
