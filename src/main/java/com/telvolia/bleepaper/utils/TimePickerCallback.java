package com.telvolia.bleepaper.utils;

/**
 * Receives the time picked in a time picker; hour runs from 0 to 23.
 */
public interface TimePickerCallback {
    void onTimeSet(int hour, int minute);
}
