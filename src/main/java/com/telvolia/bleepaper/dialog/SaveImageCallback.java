/*
 * Receives the outcome of SaveImageDialog's three buttons, with the chosen label name on OK.
 */
package com.telvolia.bleepaper.dialog;

public interface SaveImageCallback {
    void onPositiveButtonClicked(String labelName);
    void onNegativeButtonClicked();
    void onNeutralButtonClicked();
}
