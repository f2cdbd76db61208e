/*
 * Enumerates three task states: INITIAL, SUCCESS and ERROR.
 */
package com.telvolia.bleepaper.bean;

public enum RunningTaskStatus {
    INITIAL,
    SUCCESS,
    ERROR
}
