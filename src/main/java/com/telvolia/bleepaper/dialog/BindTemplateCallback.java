/*
 * Receives the template and item chosen in the binding dialog, or a cancel.
 */
package com.telvolia.bleepaper.dialog;

import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.bean.Template;

public interface BindTemplateCallback {
  void onPositiveButtonClicked(Template template, Item item);
  void onNegativeButtonClicked();
}
