/*
 * Receives the multi-device push outcome: cancel, or the device list with three LED toggles.
 */
package com.telvolia.bleepaper.dialog;

import com.telvolia.bleepaper.bean.DeviceParams;

import java.util.List;

public interface PushImagesCallback {
    void onNegativeButtonClicked();
    void onPositiveButtonClicked(List<DeviceParams> deviceParamsList, boolean isOpenLED1, boolean isOpenLED2, boolean isOpenLED3);
}
