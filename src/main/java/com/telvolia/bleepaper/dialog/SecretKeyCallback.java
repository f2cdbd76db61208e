/*
 * Receives the trimmed key from SecretKeyDialog on OK, or a cancel.
 */
package com.telvolia.bleepaper.dialog;

public interface SecretKeyCallback {
    void onPositiveButtonClicked(String secretKey);
    void onNegativeButtonClicked();
}
