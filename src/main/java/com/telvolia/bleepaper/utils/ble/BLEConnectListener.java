package com.telvolia.bleepaper.utils.ble;

/**
 * Receives what happens on one tag's connection, on the main thread and in order. Status 0 means
 * success.
 */
public interface BLEConnectListener {
    /**
     * A BluetoothProfile state: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting.
     */
    void onConnectionStateChange(int state);

    /**
     * The tag was not ready within the connect time; the connection is dropped.
     */
    void onConnectionTimeout(String mac);

    void onServicesDiscovered(int status);

    /**
     * The tag refreshed (true) or failed to refresh its display with the page.
     */
    void onImageRefresh(boolean result, int page);

    /**
     * The firmware version, UTF-8.
     */
    void onFirmwareRead(int status, byte[] data);

    /**
     * One byte: LED1, LED2 and LED3 at bits 0, 1 and 2.
     */
    void onLEDRead(int status, byte[] data);

    /**
     * The byte written: LED1, LED2 and LED3 at bits 0, 2 and 4.
     */
    void onLEDWrite(int status, byte[] data);

    /**
     * Progress of a transfer, percent 0-100.
     */
    void onImageWrite(BLEImageWriteStatus status, int percent, String message);

    void onAlarmDetected(boolean alarm);
}
