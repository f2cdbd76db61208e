/*
 * Shows a dialog with one key input field and reports the entered text to a SecretKeyCallback when
 * OK is pressed, or a cancel otherwise. The text watcher updates the secret field on every edit,
 * and onClick reads that field, so the value passed is the trimmed text as of the last edit.
 */
package com.telvolia.bleepaper.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.bleepaper.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class SecretKeyDialog implements DialogInterface.OnClickListener {

    private static final String TAG = "SecretKeyDialog";

    private Context context;
    private SecretKeyCallback secretKeyCallback;

    /**
     * Stays empty if the field is never edited, so OK then passes an empty string.
     */
    private String secret = "";

    public SecretKeyDialog(Context context, SecretKeyCallback secretKeyCallback) {
        this.context = context;
        this.secretKeyCallback = secretKeyCallback;
    }

    public AlertDialog showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_secret_key, null);

        //key
        MaterialEditText etKey = (MaterialEditText) dialogView.findViewById(R.id.etKey);
        etKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed so leading and trailing spaces never reach the callback; a null sequence
                // leaves the previous value in place.
                if (null != s) {
                    secret = s.toString().trim();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.text_bt_cancel, this);
        builder.setPositiveButton(R.string.text_bt_ok, this);

        AlertDialog dialog = builder.create();
        builder.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false); //點選其他區域不自動關閉
        dialog.show();

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: //cancel
                secretKeyCallback.onNegativeButtonClicked();
                dialog.cancel();
                break;

            case DialogInterface.BUTTON_POSITIVE: // ok
                // Sends the trimmed key as it is; no length or content check happens here.
                secretKeyCallback.onPositiveButtonClicked(secret);
                dialog.cancel();
                break;
        }
    }
}
