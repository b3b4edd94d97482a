/*
 * Turns hex-string requests into Commands for one of two GATT characteristics and hands them to
 * the Queue singleton, which sends them one at a time. The async methods return at once and report
 * through a ResponseListener. rw and test block the calling thread on a latch until the reply
 * comes or Queue.REPLY_TIMEOUT_MS passes, so callers run them off the UI thread, as
 * PasswordActivity does. The static btGatt, crRw and crTest are shared by all callers and must be
 * set before anything is sent.
 */
package net.galrorex.vervve.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.galrorex.vervve.helper.H;

public class BTC {


    public static BluetoothGatt btGatt = null;
    public static BluetoothGattCharacteristic crRw = null;
    public static BluetoothGattCharacteristic crTest = null;

    /**
     * When true, BTC.send answers each request from Simulator instead of writing to the device.
     */
    public static final boolean SIMULATE = false;

    // Placeholders: a real controller's service and characteristic UUIDs replace them.
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID RW_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID TEST_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Bluetooth Client Characteristic Configuration descriptor, which
     * switches notifications on for a characteristic.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    public static Command rwAsync(String sdata, ResponseListener resp) {
        Command cmd = new Command(H.byteArrayFromString(sdata), crRw);
        // The caller's listener is added before Queue adds its own advancing listener, so it sees
        // the reply first.
        cmd.addListener(resp);
        Queue.getInstance().send(cmd);
        return cmd;
    }

    public static Command writeTestWithResponse(String sdata, ResponseListener resp){
        Command cmd = new Command(H.byteArrayFromString(sdata), crTest);
        cmd.addListener(resp);
        Queue.getInstance().send(cmd);
        return cmd;
    }

    public static byte[] rw(int ... data) throws InterruptedException{
        byte[] bdata = new byte[data.length];
        for(int i = 0; i < data.length; i++){
            // Keeps the low eight bits of each int, so 0x1FF becomes (byte)0xFF, which is -1.
            bdata[i] = (byte)data[i];
        }
        return rw(H.byteArrayToHexString(bdata));
    }

    public static void test(int ... data) throws InterruptedException{
        byte[] bdata = new byte[data.length];
        for(int i = 0; i < data.length; i++){
            bdata[i] = (byte)data[i];
        }
        test(H.byteArrayToHexString(bdata));
    }

    public static void test(String sdata) throws InterruptedException {

        final CountDownLatch done = new CountDownLatch(1);
        final ArrayList<Byte> bytes = new ArrayList<>();

        writeTestWithResponse(sdata, new ResponseListener() {
            @Override
            public void received(byte[] data) {
                for (byte b : data) {
                    bytes.add(b);
                }
                done.countDown();
            }
        });
        // Unlike rw, a timeout here is not an error; the call just returns.
        done.await(Queue.REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        byte[] res = new byte[bytes.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = bytes.get(i);
        }
    }

    public static byte[] rw(String sdata) throws InterruptedException {

        final CountDownLatch done = new CountDownLatch(1);
        final ArrayList<Byte> bytes = new ArrayList<>();

        rwAsync(sdata, new ResponseListener() {
            @Override
            public void received(byte[] data) {
                for (byte b : data) {
                    bytes.add(b);
                }
                // The latch also makes the listener's writes to bytes visible to the thread once
                // await returns.
                done.countDown();
            }
        });
        // No reply within the queue's timeout is a failed read, not an empty one.
        if (!done.await(Queue.REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // await itself also throws InterruptedException if the waiting thread is interrupted,
            // so callers see both cases the same way.
            throw new InterruptedException("no reply to " + sdata);
        }

        byte[] res = new byte[bytes.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = bytes.get(i);
        }
        return res;
    }

    public static void writeRw(String sdata) {
        Command cmd = new Command(H.byteArrayFromString(sdata), crRw);
        // No listener is added, so the reply only serves to advance the queue.
        Queue.getInstance().send(cmd);
    }

    public static void writeTest(String sdata) {
        Command cmd = new Command(H.byteArrayFromString(sdata), crTest);
        Queue.getInstance().send(cmd);
    }

    public static void send(byte[] data, BluetoothGattCharacteristic cr) {
        if (SIMULATE) {
            // The simulated reply is handed straight to the waiting command, so it arrives before
            // send returns.
            Queue.getInstance().setResponseForWaiting(Simulator.resultFor(H.byteArrayToHexString(data)));
            return;
        }
        cr.setValue(data);
        // The reply is not read here; the command stays waiting in Queue until
        // Queue.setResponseForWaiting is called or its timeout fires.
        btGatt.writeCharacteristic(cr);
    }

}
