/*
 * Lets the user pick a template for a device's panel type and a data item from that template's
 * group, and previews the result before returning the choice. showDialog picks a color palette
 * from the panel type, loads matching templates from the local database and fills two spinners.
 * Choosing a template reloads the item spinner, and choosing an item renders the preview through
 * createPreview. The selection lives in shared fields (selTemplate, selItem, items, bitmap) that
 * the listeners overwrite and that onClick hands to the callback.
 */
package com.telvolia.bleepaper.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.bleepaper.R;
import com.telvolia.bleepaper.bean.Device;
import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;
import com.telvolia.bleepaper.utils.image.TemplateMaker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BindTemplateDialog implements DialogInterface.OnClickListener {
  private static final String TAG = BindTemplateDialog.class.getSimpleName();
  private Context context;
  private BindTemplateCallback bindTemplateCallback;
  private MySQLiteOpenHelper mySQLiteOpenHelper;
  private List<Template> templates;
  private List<Item> items;

  private Bitmap bitmap;
  private ImageView ivPreview;
  private PanelType selPanelType;
  private Template selTemplate;
  private Item selItem;
  private ArrayAdapter<String> spAdapterItem;

  /**
   * Starts as Dithering.bw; showDialog replaces it for the three panel types it knows and keeps
   * the current value for any other.
   */
  private RGBTriple[] palette = Dithering.bw;
  /**
   * Backing list of the item spinner's adapter. It is cleared and refilled in place so that
   * notifyDataSetChanged shows the new codes.
   */
  private List<String> arrItem = new ArrayList<>();
  /**
   * Stays true until the first template selection that finds items, so the device's bound item is
   * preselected only once.
   */
  private boolean isInitial = true;

  public BindTemplateDialog(Context context, BindTemplateCallback bindTemplateCallback) {
    this.context = context;
    this.bindTemplateCallback = bindTemplateCallback;
    mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
  }

  /**
   * Returns a dialog that is already shown. On a fresh instance with no template for this panel
   * type, both spinners stay empty and a finish tap reports a null template and a null item.
   */
  public AlertDialog showDialog(final Device device, PanelType panelType) {
    selPanelType = panelType;
    // A panel type outside these three keeps the palette set earlier, which is bw on a fresh
    // instance.
    switch (selPanelType) {
      case EPD250:
        palette = Dithering.bw;
        break;
      case EPD252:
        palette = Dithering.bwr;
        break;
      case EPD353:
        palette = Dithering.sevenColor;
        break;
      default:
        break;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    LayoutInflater inflater = LayoutInflater.from(this.context);
    View dialogView = inflater.inflate(R.layout.dialog_bind_template, null);
    ivPreview = dialogView.findViewById(R.id.ivPreview);
    final Spinner spTemplate = dialogView.findViewById(R.id.spTemplate);
    final Spinner spItem = dialogView.findViewById(R.id.spItem);

    templates = mySQLiteOpenHelper.findTemplatesByPanel(panelType.getValue());
    if (templates.size() > 0) {
      List<String> spList = new ArrayList<>();
      spList.add(context.getResources().getString(R.string.no_binding));
      for (Template template : templates) {
        spList.add(template.getName());
      }
      ArrayAdapter<String> spAdapterTemplate = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, spList);
      spAdapterTemplate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spTemplate.setAdapter(spAdapterTemplate);

      spAdapterItem =
          new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, arrItem);
      spAdapterItem
          .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spItem.setAdapter(spAdapterItem);

      spTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
          // Cleared first so that both branches start from an empty list of item codes.
          arrItem.clear();

          // Choosing no binding clears the selection and blanks the preview; items becomes empty,
          // so the preselection step below is skipped.
          if (position == 0) {
            items = new ArrayList<>();
            selTemplate = null;
            selItem = null;
            ivPreview.setImageBitmap(null);
            ivPreview.setBackgroundColor(Color.WHITE);
          } else {
            // Items come from the template's item group, and their codes fill arrItem in the same
            // order, so item spinner position i is items.get(i).
            selTemplate = templates.get(position - 1);
            items = mySQLiteOpenHelper.findItemsByItemGroup(selTemplate.getItemGroup());
            for (Item item : items) {
              arrItem.add(item.getCode());
            }
          }
          spAdapterItem.notifyDataSetChanged();

          if (items.size() > 0) {
            int selItemIndex = 0;
            // On first display, preselect the item already bound to the device
            if (isInitial) {
              if (device.getCode() != null) {
                for (int i = 0; i < items.size(); i++) {
                  if (items.get(i).getCode().equals(device.getCode())) {
                    selItemIndex = i;
                    break;
                  }
                }
              }
              isInitial = false;
            }
            // setSelection fires the item listener only when the position changes, so if the
            // wanted index is already selected the preview is drawn here; otherwise the listener
            // draws it.
            if (spItem.getSelectedItemPosition() == selItemIndex) {
              createPreview(selItemIndex);
            } else {
              spItem.setSelection(selItemIndex, true);
            }
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
      });

      spItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
          // The position indexes items directly, because arrItem holds the item codes in the same
          // order.
          createPreview(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
      });

      // Index 0 of the spinner is "no binding", so template indices are shifted by one
      int selTemplateIndex = 1;
      // Falls back to the first template when the device has no template name or no name matches;
      // a match at list index 2, for example, selects spinner position 3.
      if (device.getTemplateName() != null)
        for (int i = 0; i < templates.size(); i++) {
          if (templates.get(i).getName().equals(device.getTemplateName())) {
            selTemplateIndex = (i + 1);
            break;
          }
        }

      // Set before the selection so that selTemplate is already valid; the template listener sets
      // it again and loads its items once the new selection is delivered.
      selTemplate = templates.get(selTemplateIndex - 1);
      spTemplate.setSelection(selTemplateIndex, true);
    }


    builder.setView(dialogView);
    builder.setNegativeButton(R.string.text_bt_cancel, this);
    builder.setPositiveButton(R.string.text_bt_finish, this);
    final AlertDialog alertDialog = builder.create();
    // Neither the back key nor touches outside the dialog dismiss it.
    alertDialog.setCancelable(false);
    alertDialog.setCanceledOnTouchOutside(false);

    alertDialog.show();
    return alertDialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        // Passes the fields as they stand: both null after no binding is chosen, otherwise the
        // current template and the item last passed to createPreview.
        bindTemplateCallback.onPositiveButtonClicked(selTemplate, selItem);
        dialogInterface.cancel();
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        bindTemplateCallback.onNegativeButtonClicked();
        dialogInterface.cancel();
        break;
      default:
        break;
    }
  }

  /**
   * Recycles the previous bitmap before rendering a new one, so repeated selections keep only one
   * preview bitmap. Any failure, including invalid item JSON, clears the preview and is reported
   * as a toast.
   */
  private void createPreview(int index) {
    try {
      if (bitmap != null && !bitmap.isRecycled())
        bitmap.recycle();
      // selItem is updated before rendering, so it holds this item even when rendering then fails.
      selItem = items.get(index);
      JSONObject bindingJson = new JSONObject(selItem.getContent());
      bitmap = TemplateMaker.generateBitmap(selTemplate, bindingJson, selPanelType, palette, context);
      // A portrait template for the EPD353 panel is rotated 90 degrees for display; any other
      // template is shown as rendered.
      if ("portrait".equals(selTemplate.getDirection()) && PanelType.EPD353.getValue().equals(selTemplate.getPanelType())) {
        bitmap = Common.rotateImage(bitmap, 90);
      }
      ivPreview.setImageBitmap(bitmap);
    } catch (Exception e) {
      // The old bitmap is already recycled, so the view may not keep drawing it.
      ivPreview.setImageBitmap(null);
      Common.showToast(context, "error: " + e.getMessage());
    }
  }
}
