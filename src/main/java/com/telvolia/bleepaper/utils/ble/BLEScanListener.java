package com.telvolia.bleepaper.utils.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Receives every advertisement of a scan and the scan's start and stop, on the main thread.
 */
public interface BLEScanListener {
    /**
     * One advertisement; scanRecord holds its raw bytes.
     */
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanStatusChanged(boolean isScanning);
}
