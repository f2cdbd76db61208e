/*
 * Enumerates four task kinds: image push, firmware upgrade, status check and LED blink.
 */
package com.telvolia.bleepaper.bean;

public enum TaskType {
    PUSH_IMAGE,
    FIRMWARE_UPGRADE,
    CHECK_STATUS,
    LED_LIGHT_BLINK
}
