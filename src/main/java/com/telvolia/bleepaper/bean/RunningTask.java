package com.telvolia.bleepaper.bean;

import com.telvolia.bleepaper.utils.ble.BLETaskHandler;

/**
 * A BLE task in progress for one device: its handler and its current status.
 */
public class RunningTask {
    private RunningTaskStatus status;
    private BLETaskHandler bleTaskHandler;

    public RunningTask(RunningTaskStatus status, BLETaskHandler bleTaskHandler) {
        this.status = status;
        this.bleTaskHandler = bleTaskHandler;
    }

    public RunningTaskStatus getStatus() {
        return status;
    }

    public void setStatus(RunningTaskStatus status) {
        this.status = status;
    }

    public BLETaskHandler getBleTaskHandler() {
        return bleTaskHandler;
    }
}
