/*
 * Receives the single-image push dialog's outcome: cancel, or the image with its page, action and
 * LED choices.
 */
package com.telvolia.bleepaper.dialog;

import android.graphics.Bitmap;

public interface PushImageCallback {
    void onNegativeButtonClicked();
    void onPositiveButtonClicked(Bitmap bitmap, int page, int action, boolean isOpenLED1, boolean isOpenLED2, boolean isOpenLED3);
}
