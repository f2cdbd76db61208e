/*
 * Asks the user for a label to file an image under: either an existing one picked from a spinner
 * filled from the database, or a new name typed in. The spinner listener and the text watcher both
 * write the shared labelName field, and whichever fired last decides what OK passes to
 * SaveImageCallback. A third button, added only when the constructor's notSaved flag is true,
 * reports a separate choice through onNeutralButtonClicked.
 */
package com.telvolia.bleepaper.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.bleepaper.R;
import com.telvolia.bleepaper.bean.Label;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SaveImageDialog implements DialogInterface.OnClickListener {

    private static final String TAG = "SaveImageDialog";

    private Context context;
    private SaveImageCallback saveImageCallback;
    private MySQLiteOpenHelper mySQLiteOpenHelper;

    private Spinner spGroup;
    private EditText etNewGroup;
    /**
     * Empty until the user picks or types something, so pressing OK straight away passes an empty
     * string.
     */
    private String labelName = "";
    private boolean notSaved = false;


    /**
     * notSaved decides whether showDialog adds the neutral button; the database helper created
     * here serves the label query.
     */
    public SaveImageDialog(Context context, SaveImageCallback saveImageCallback, boolean notSaved) {
        this.context = context;
        this.saveImageCallback = saveImageCallback;
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
        this.notSaved = notSaved;
    }

    public AlertDialog showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_save_picture, null);
        spGroup = dialogView.findViewById(R.id.spGroup);
        etNewGroup = dialogView.findViewById(R.id.etNewGroup);

        // Position 0 is an empty entry, so stored labels sit at positions 1 to n and position 0
        // means the typed name is used.
        List<Label> labelList = mySQLiteOpenHelper.getAllLabels();
        List<String> list = new ArrayList<String>();
        list.add(""); //add empty
        for(Label label : labelList) {
            list.add(label.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGroup.setAdapter(adapter);
        // Starts on the empty entry.
        spGroup.setSelection(0, true);

        spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The empty entry picks no stored group, so the typed name stands. Typing moves the
                // spinner to it, and that selection is reported only after the text was read.
                labelName = position == 0 ? etNewGroup.getText().toString().trim() : parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        etNewGroup.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typed text is trimmed, and a non-blank name moves the spinner back to the empty
                // entry so that a group picked earlier is dropped. Example: pick Home, then type "
                // Shop " and labelName becomes Shop while the spinner shows the blank entry. Blank
                // text leaves the spinner where it is.
                labelName = s.toString().trim();
                if (!"".equals(labelName)) {
                    spGroup.setSelection(0, true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.text_bt_cancel, this);
        builder.setPositiveButton(R.string.text_bt_ok, this);

        if (notSaved) {
            // Only dialogs built with notSaved true get this third button.
            builder.setNeutralButton(R.string.text_bt_no, this);
        }

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false); //點選其他區域不自動關閉
        dialog.show();

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: //cancel
                saveImageCallback.onNegativeButtonClicked();
                dialog.cancel();
                break;

            case DialogInterface.BUTTON_NEUTRAL: //no
                saveImageCallback.onNeutralButtonClicked();
                dialog.cancel();
                break;

            case DialogInterface.BUTTON_POSITIVE: // ok
                // Passes whatever labelName holds at this moment: trimmed typed text, a group name
                // or an empty string.
                saveImageCallback.onPositiveButtonClicked(labelName);
                dialog.cancel();
                break;
        }
    }
}
