/*
 * Callback handed the reply bytes of one queued command.
 */
package net.galrorex.vervve.bluetooth;

public interface ResponseListener {
    void received(byte[] data);
}
