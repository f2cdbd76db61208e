/*
 * Receives a list of DeviceParams on confirmation, or a cancel.
 */
package com.telvolia.bleepaper.dialog;

import com.telvolia.bleepaper.bean.DeviceParams;

import java.util.List;

public interface PushImageBatchCallback {
    void onPositiveButtonClicked(List<DeviceParams> deviceParams);

    void onNegativeButtonClicked();
}
