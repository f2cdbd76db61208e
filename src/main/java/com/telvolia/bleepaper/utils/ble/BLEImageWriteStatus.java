package com.telvolia.bleepaper.utils.ble;

/**
 * Stages of a transfer reported by {@link BLEConnectListener#onImageWrite}: START first, then
 * IN_PROGRESS, then exactly one of FINISH, TIMEOUT or ERROR.
 */
public enum BLEImageWriteStatus {
    START,
    IN_PROGRESS,
    FINISH,
    TIMEOUT,
    ERROR
}
