package net.galrorex.vervve.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.helper.H;

/**
 * Stand-in for the LED light controller, a device that can't be had here. It plays the controller
 * over Robolectric's Bluetooth shadows, so the app's own scan, GATT and queue code runs unchanged.
 *
 * The rw characteristic is a plain register memory: a request whose first byte is below 0x80 is
 * a write and is kept; a request c a1..ak with c from 0x80 on is a read and answers c, then the
 * bytes after the address of the newest write that begins (c - 0x80) a1..ak, or 16 zero bytes
 * for a register never written. The test characteristic keeps each request in order. Both reply
 * with a notification, as the device does.
 */
public class LightController extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    /** Every request on the rw and on the test characteristic, in hex, oldest first. */
    public final List<String> rwLog = new CopyOnWriteArrayList<>();
    public final List<String> testLog = new CopyOnWriteArrayList<>();

    private final List<byte[]> writes = new ArrayList<>();
    private List<Runnable> held = null;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic crRw, crTest;

    /** The factory data: one write request a line, in hex, spaces allowed. */
    public LightController(List<String> factoryLines) {
        for (String line : factoryLines)
            writes.add(H.byteArrayFromString(line.replace(" ", "")));
    }

    /** From now on keeps every reply back until release, as a controller that answers late. */
    public synchronized void hold() {
        held = new ArrayList<>();
    }

    /** Sends the replies kept back, in order, and answers at once again. */
    public void release() {
        List<Runnable> replies;
        synchronized (this) {
            replies = held;
            held = null;
        }
        for (Runnable reply : replies)
            reply.run();
    }

    /** Puts the controller in the app's next scan under the given advertised name. */
    public void advertise(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BTC.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        crRw = characteristic(BTC.RW_UUID);
        crTest = characteristic(BTC.TEST_UUID);
        service.addCharacteristic(crRw);
        service.addCharacteristic(crTest);

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(crRw);
        shadow.allowCharacteristicNotification(crTest);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        shadow.notifyConnection(ADDRESS);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BTC.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] request = characteristic.getValue();
        byte[] reply;
        if (characteristic == crTest) {
            testLog.add(H.byteArrayToHexString(request));
            reply = new byte[]{request[0]};
        } else {
            rwLog.add(H.byteArrayToHexString(request));
            reply = answer(request);
        }
        final byte[] value = reply;
        Runnable notify = () -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        };
        synchronized (this) {
            if (held != null) {
                held.add(notify);
                return;
            }
        }
        notify.run();
    }

    private synchronized byte[] answer(byte[] request) {
        int c = H.byteToInt(request[0]);
        if (c < 0x80) {
            writes.add(request.clone());
            return new byte[]{request[0]};
        }
        byte[] address = request.clone();
        address[0] = (byte) (c - 0x80);
        for (int i = writes.size() - 1; i >= 0; i--) {
            byte[] write = writes.get(i);
            if (write.length >= address.length
                    && Arrays.equals(Arrays.copyOf(write, address.length), address)) {
                byte[] reply = Arrays.copyOfRange(write, address.length - 1, write.length);
                reply[0] = request[0];
                return reply;
            }
        }
        byte[] reply = new byte[17];
        reply[0] = request[0];
        return reply;
    }
}
