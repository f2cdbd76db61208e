/*
 * A single completion hook that carries one boolean, is32digits.
 */
package com.telvolia.bleepaper.dialog;

public interface SecretKeyFinalCallback {
    void onFinished(boolean is32digits);
}
