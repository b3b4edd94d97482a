/*
 * Holds one request to the device: its bytes, the characteristic it is written to, and the
 * listeners told about its reply. Queue calls send first, then setResponse once a reply comes.
 */
package net.galrorex.vervve.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;

import net.galrorex.vervve.helper.H;

public class Command {


    private byte[] request = null;
    private BluetoothGattCharacteristic characteristic;

    List<ResponseListener> listeners = new ArrayList<>();

    public Command(byte[] req, BluetoothGattCharacteristic cr){
        request = req;
        characteristic = cr;
    }

    public byte[] getRequest() {
        return request;
    }

    public void addListener(ResponseListener l){
        listeners.add(l);
    }

    public void setResponse(byte[] res){
        H.d("->" + H.byteArrayToHexString(request) + " <- " + H.byteArrayToHexString(res));
        // Listeners run in the order they were added, on whichever thread delivers the reply.
        for(ResponseListener l: listeners){
            l.received(res);
        }
    }

    public void send(){
        H.d("->" + H.byteArrayToHexString(request) );
        BTC.send(request, characteristic);
    }

}
