package net.galrorex.vervve.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.galrorex.vervve.R;
import net.galrorex.vervve.activities.MainActivity;
import net.galrorex.vervve.activities.PasswordActivity;
import net.galrorex.vervve.activities.ScanActivity;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.fragments.InfoFragment;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.helper.H;

/**
 * The start: sets the controller stand-in going with the factory data in stubs/factory.hex,
 * launches the app in Robolectric, taps the controller in the list, types the unlock code that
 * its serial gives and prints what the Info screen shows. Run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static List<String> factoryData() throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/factory.hex")))
            if (!line.isBlank() && !line.startsWith("#"))
                lines.add(line);
        return lines;
    }

    /** Grants the Bluetooth permissions, lets the controller advertise and opens the launcher. */
    public static ScanActivity scan(LightController controller) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        controller.advertise("Vervve");
        InfoFragment.isInitialized = false;
        Globlas.graphs = null;
        return Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    /** Builds the activity that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError(type.getSimpleName() + " was not started: " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the first device in the launcher's list, which connects and opens the unlock form. */
    public static PasswordActivity connect(ScanActivity scan) throws InterruptedException {
        shadowOf((ListView) scan.findViewById(R.id.lvDevices)).performItemClick(0);
        PasswordActivity form = next(scan, PasswordActivity.class);
        settle();
        return form;
    }

    /** Types a code into the unlock form and taps its button. */
    public static void unlock(PasswordActivity form, String code) {
        ((EditText) form.findViewById(R.id.etPassword)).setText(code);
        form.findViewById(R.id.btnCheckPassword).performClick();
    }

    /** Connects, unlocks with the code the serial gives and waits for the Info screen's reads. */
    public static MainActivity launch(LightController controller) throws Exception {
        PasswordActivity form = connect(scan(controller));
        String serial = H.longToHex(H.byteArrayToLong(BTC.rw("9C00")));
        unlock(form, serial.substring(serial.length() - 8));
        MainActivity main = next(form, MainActivity.class);
        settle();
        return main;
    }

    /** Waits for the background work queued so far and runs what it posted to the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            done.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        MainActivity main = launch(new LightController(factoryData()));
        System.out.println("Serial:   " + text(main, R.id.tvSerialNo));
        System.out.println("Firmware: " + text(main, R.id.tvFirmware));
        System.out.println("Slaves:   " + text(main, R.id.tvSlaves));
        System.out.println("Clock:    " + text(main, R.id.btnDateTime));
        System.out.println("Channels: " + Arrays.toString(Globlas.getChannels()));
    }
}
