package com.telvolia.bleepaper.utils;

/**
 * Receives the date picked in a date picker; month is 1-based (January is 1).
 */
public interface DatePickerCallback {
    void onDateSet(int year, int month, int day);
}
