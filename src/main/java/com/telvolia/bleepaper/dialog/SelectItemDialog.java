/*
 * Lets the user pick one Item from the database group named by itemGroup, showing each item's code
 * in a spinner. Spinner positions match indices in the items list because the labels are built
 * from it in the same order, and the selection listener keeps selectedIndex in step. On OK the
 * item at that index, or null when the group is empty, goes to SelectItemCallback.
 */
package com.telvolia.bleepaper.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.bleepaper.R;
import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectItemDialog implements DialogInterface.OnClickListener {

    private static final String TAG = "SelectItemDialog";

    private Context context;
    private SelectItemCallback selectItemCallback;
    private MySQLiteOpenHelper mySQLiteOpenHelper;

    private Spinner spItem;

    private List<Item> items;
    /**
     * Defaults to the first item, so OK without touching the spinner returns the item at index 0;
     * -1 marks an empty group.
     */
    private int selectedIndex = 0;

    public SelectItemDialog(Context context, SelectItemCallback selectItemCallback) {
        this.context = context;
        this.selectItemCallback = selectItemCallback;
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
    }

    public AlertDialog showDialog(String itemGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_select_item, null);

        spItem = dialogView.findViewById(R.id.spItem);

        // Loaded once per showDialog and kept so onClick can index into it.
        items = mySQLiteOpenHelper.findItemsByItemGroup(itemGroup);
        if (items.size() == 0) {
            selectedIndex = -1; //no item to select
        }

        List<String> list = new ArrayList<String>();
        for(Item item : items) {
            // Only the code is shown, so two items with the same code look alike in the spinner
            // but keep their own positions.
            list.add(item.getCode());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spItem.setAdapter(adapter);
        spItem.setSelection(selectedIndex, true);
        spItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.text_bt_cancel, this);
        builder.setPositiveButton(R.string.text_bt_ok, this);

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
                selectItemCallback.onNegativeButtonClicked();
                dialog.cancel();
                break;

            case DialogInterface.BUTTON_POSITIVE: // ok
                Item item = null;
                // An empty group yields null, so callback implementations have to handle a null
                // item.
                if (selectedIndex != -1) {
                    item = items.get(selectedIndex);
                }
                selectItemCallback.onPositiveButtonClicked(item);
                dialog.cancel();
                break;
        }
    }
}
