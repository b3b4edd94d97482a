/*
 * Scans for Bluetooth LE devices and lists each one once, under a stored name when there is one;
 * tapping an entry stops the scan and opens a GATT link. The GATT callbacks then run a fixed
 * chain: discover services, keep the rw and test characteristics in BTC, enable notifications on
 * rw and then on test, publish the gatt and start the unlock screen. After that, every
 * notification goes to the shared Queue as the reply to the waiting command.
 */
package net.galrorex.vervve.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.galrorex.vervve.R;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.bluetooth.Queue;
import net.galrorex.vervve.helper.Globlas;

/**
 * Lists the Bluetooth LE devices around, connects GATT to the one tapped, hands its rw and test
 * characteristics to BTC and opens the unlock screen.
 */
public class ScanActivity extends Activity {

    /**
     * Kept in the same order as the adapter's labels, so a list position picks its device
     * directly.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BluetoothLeScanner scanner = null;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A device is reported many times during a scan; only its first result adds a row.
            if (devices.contains(device))
                return;
            devices.add(device);

            // The name stored for this controller, else the advertised one, else the address.
            String label = Globlas.getNameFromDevice(ScanActivity.this, device.getAddress());
            if (label == null)
                label = device.getName();
            adapter.add(label != null ? label : device.getAddress());
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED)
                gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BTC.SERVICE_UUID);
            // Without the expected service the chain stops here and the screen stays on the list.
            if (service == null)
                return;
            BTC.crRw = service.getCharacteristic(BTC.RW_UUID);
            BTC.crTest = service.getCharacteristic(BTC.TEST_UUID);
            // Notifications are enabled one characteristic at a time because Android allows only
            // one pending GATT descriptor write; onDescriptorWrite starts the next one.
            enableNotification(gatt, BTC.crRw);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // One descriptor write after the other: rw first, then test, then the link is up.
            if (descriptor.getCharacteristic() == BTC.crRw) {
                enableNotification(gatt, BTC.crTest);
                return;
            }
            // Set only after both descriptor writes finish, so the unlock screen starts with
            // notifications on for both characteristics.
            BTC.btGatt = gatt;
            // GATT callbacks arrive off the main thread, so the activity is started on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(ScanActivity.this, PasswordActivity.class));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification is the reply to the command that waits in the queue.
            Queue.getInstance().setResponseForWaiting(characteristic.getValue());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In simulation mode there is no scan, permission request or GATT work; the unlock screen
        // opens at once and this screen never sets a layout.
        if (BTC.SIMULATE) {
            startActivity(new Intent(this, PasswordActivity.class));
            return;
        }

        setContentView(R.layout.activity_scan);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lvDevices = findViewById(R.id.lvDevices);
        lvDevices.setAdapter(adapter);
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(devices.get(position));
            }
        });

        // Android 12 and later use the Bluetooth scan and connect permissions; older versions need
        // fine location to get scan results.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole set is requested as soon as one permission is missing, and the scan
                // waits for onRequestPermissionsResult.
                requestPermissions(permissions, 0);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission leaves the list empty, with no scan and no second request.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return;
        }
        startScan();
    }

    private void startScan() {
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off, and then nothing is scanned.
        if (scanner != null)
            scanner.startScan(scanCallback);
    }

    private void stopScan() {
        if (scanner != null)
            scanner.stopScan(scanCallback);
        scanner = null;
    }

    private void connect(BluetoothDevice device) {
        // Stopping here means no more rows are added once a device is chosen.
        stopScan();
        // Stored as soon as a device is picked, even if the link later fails.
        Globlas.deviceId = device.getAddress();
        // autoConnect false asks for a direct connection now, over the LE transport.
        device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private static void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
        // The device sends notifications only once its client configuration descriptor is written;
        // setCharacteristicNotification alone only turns on delivery inside the app.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BTC.CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    @Override
    protected void onDestroy() {
        // Stops a scan that is still running when the screen closes.
        stopScan();
        super.onDestroy();
    }
}
