/*
 * Shows a progress dialog with a bar, a percentage label, a message and a hidden OK button, then
 * lets the caller update progress and finally reveal the button. showDialog must run first,
 * because it looks up the views that updateProgress, showOkButton and finishAndShowButton write
 * to.
 */
package com.telvolia.bleepaper.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.bleepaper.R;
import com.telvolia.bleepaper.utils.Common;

public class ProgressBarDialog {
    ProgressBar progress_bar;
    TextView tv_progress;
    TextView tv_message;
    Button buttonOk;

    Context context;

    public ProgressBarDialog(Context context) {
        this.context = context;
    }

    public AlertDialog showDialog(int progressVal, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.dialog_progress_bar, null);

        progress_bar = view.findViewById(R.id.progress_bar);
        tv_progress = view.findViewById(R.id.tv_progress);
        tv_message = view.findViewById(R.id.tv_message);
        buttonOk = view.findViewById(R.id.buttonOk);
        // INVISIBLE keeps the button's space, so revealing it later does not shift the layout.
        buttonOk.setVisibility(View.INVISIBLE);

        updateProgress(progressVal, message);

        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        builder.setCancelable(false);
        // A touch outside the dialog cancels it, even while progress is still running.
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK only closes the dialog; no result is passed back.
                alertDialog.cancel();
            }
        });
        return alertDialog;
    }

    public void showOkButton() {
        buttonOk.setVisibility(View.VISIBLE);
    }

    public void updateProgress(int progressVal, String message) {
        progress_bar.setProgress(progressVal);
        // The label shows the raw value with a percent sign, so 42 gives "42%"; the value is not
        // clamped to the bar's range.
        tv_progress.setText(progressVal + "%");
        tv_message.setText(message);
    }

    /**
     * Ends the run: it replaces the message, reveals OK and calls Common.ringTheBell, while the
     * bar and percentage keep their last values.
     */
    public void finishAndShowButton(String message) {
        tv_message.setText(message);
        buttonOk.setVisibility(View.VISIBLE);
        Common.ringTheBell(context);
    }
}
