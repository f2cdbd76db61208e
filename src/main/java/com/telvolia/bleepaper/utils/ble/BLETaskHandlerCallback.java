package com.telvolia.bleepaper.utils.ble;

/**
 * Reports of one {@link BLETaskHandler} job, on the main thread: onReady for the connection
 * state, onProgress, then exactly one of onSuccess or onError (CHECK_STATUS reports its success
 * through onFirmwareRead instead).
 */
public interface BLETaskHandlerCallback {
    void onSuccess(String msg);

    /**
     * Percent 0-100.
     */
    void onProgress(int progress);

    void onReady(String msg);

    void onError(String msg);

    /**
     * The firmware version the tag reports.
     */
    void onFirmwareRead(String firmware);

    /**
     * One byte: LED1, LED2 and LED3 at bits 0, 1 and 2.
     */
    void onLEDRead(byte[] ledMask);
}
