/*
 * Shows a yes/no system alert built from title, message and icon resource ids, and forwards only a
 * yes tap to the caller's callback. Both buttons close the dialog. The fragment lifecycle drives
 * it: onCreate checks for a callback, onCreateDialog builds the alert, and the fragment itself
 * listens to both buttons.
 */
package com.telvolia.bleepaper.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvolia.bleepaper.R;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * These are resource ids, not text; a fragment rebuilt through the no-argument constructor has
     * all three at 0.
     */
    private int title;
    private int message;
    private int icon;
    private AlertDialogCallback alertDialogCallback;

    public AlertDialogFragment(int title, int message, int icon, AlertDialogCallback alertDialogCallback) {
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.alertDialogCallback = alertDialogCallback;
    }

    /**
     * Used by the fragment manager to restore a shown dialog after its activity was recreated. The
     * caller's callback is not restored with it, so that dialog closes itself in onCreate.
     */
    public AlertDialogFragment() {
    }

    /**
     * Without a callback, showsDialog is turned off before dismiss, so no dialog is built for a
     * fragment that could not answer a yes tap.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (alertDialogCallback == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setPositiveButton(R.string.text_bt_yes, this)
                .setNegativeButton(R.string.text_bt_no, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                // The callback runs before the dialog closes.
                alertDialogCallback.onPositiveButtonClicked();
                dialog.cancel();
                break;
            case Dialog.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
            default:
                break;
        }
    }
}
