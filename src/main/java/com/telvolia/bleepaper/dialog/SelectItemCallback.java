/*
 * Receives the chosen Item from SelectItemDialog on OK, possibly null, or a cancel.
 */
package com.telvolia.bleepaper.dialog;

import com.telvolia.bleepaper.bean.Item;

public interface SelectItemCallback {
    void onPositiveButtonClicked(Item selectedItem);
    void onNegativeButtonClicked();
}
