/*
 * Runs when the user confirms an AlertDialogFragment with its yes button.
 */
package com.telvolia.bleepaper.dialog;

public interface AlertDialogCallback {
    void onPositiveButtonClicked();
}
