/*
 * Covers an activity with a dialog that shows the loading layout, until dismissDialog closes it.
 */
package com.telvolia.bleepaper.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;

import com.telvolia.bleepaper.R;

public class LoadingDialog {

    Activity activity;
    Dialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call creates a new Dialog and keeps only the latest one, so dismissDialog closes only
     * the dialog shown last.
     */
    public void startDialog() {
        LayoutInflater inflater = activity.getLayoutInflater();
        dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_NoActionBar);
        dialog.setContentView(inflater.inflate(R.layout.dialog_loading, null));
        dialog.show();

    }

    /**
     * Must follow startDialog, because the dialog field is null before it.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

}
