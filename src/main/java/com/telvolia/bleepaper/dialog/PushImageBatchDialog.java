/*
 * Builds a confirmation dialog for pushing images to several devices at once. For each device it
 * resolves the panel type and palette, then renders a preview bitmap from the stored item and
 * template. The previews are shown in a horizontal one-row list. Each row lets the user pick a
 * page, toggle refresh and tap the preview to flip it between 0 and 180 degrees, and these choices
 * are written straight into the shared DeviceParams objects. Arrow buttons and a scroll listener
 * step through the list and hide the arrows at either end. OK rotates every image to its final
 * angle and hands the whole list to the callback, while Cancel only notifies it.
 */
package com.telvolia.bleepaper.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.bleepaper.R;
import com.telvolia.bleepaper.bean.Device;
import com.telvolia.bleepaper.bean.DeviceParams;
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

/**
 * Acts as its own listener for both dialog buttons, so the onClick below receives the OK and
 * Cancel presses.
 */
public class PushImageBatchDialog implements DialogInterface.OnClickListener {

    private static final String TAG = "PushImageBatchDialog";
    private Context context;
    private PushImageBatchCallback pushImageBatchCallback;
    private DeviceAdapter deviceAdapter;
    private MySQLiteOpenHelper mySQLiteOpenHelper;
    /**
     * Filled by showDialog and shared by reference with the adapter and the OK handler, so edits
     * made in rows are what the callback receives. Each showDialog call appends to it, so a reused
     * instance still holds the devices from earlier calls.
     */
    private List<DeviceParams> deviceParamsList = new ArrayList<>();
    /**
     * Rotation angles indexed by each device's indexDegree. Stepping past the last entry wraps to
     * 0, so the index alternates 0, 1, 0.
     */
    private int[] degrees = {0, 180};

    public PushImageBatchDialog(Context context, PushImageBatchCallback pushImageBatchCallback) {
        this.context = context;
        this.pushImageBatchCallback = pushImageBatchCallback;
        // The database helper is created once here and used by showDialog to look up items and
        // templates.
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
    }

    /**
     * Inflates views and shows the dialog, so it runs on the UI thread. Every device's preview is
     * rendered synchronously in the loop below before the dialog appears.
     */
    public AlertDialog showDialog(List<Device> list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_push_image_batch, null);


        for (Device device : list) {
            DeviceParams deviceParams = new DeviceParams(device);

            String templateName = deviceParams.getTemplateName();
            String itemCode = deviceParams.getCode();
            String panelTypeStr = deviceParams.getPanelType();

            // An unmatched or null panel type string keeps the EPD250 default, and with it the bw
            // palette.
            PanelType panelType = PanelType.EPD250;
            RGBTriple[] palette = Dithering.bw;
            for (PanelType type : PanelType.values()) {
                if (type.getValue().equals(panelTypeStr)) {
                    panelType = type;
                    break;
                }
            }
            // Any panel value not listed in this switch keeps the bw palette set above.
            switch (panelType) {
                case EPD250:
                    palette = Dithering.bw;
                    break;
                case EPD252:
                    palette = Dithering.bwr;
                    break;
                case EPD353:
                    palette = Dithering.sevenColor;
                    break;
            }

            // A failure in the lookups, in the JSON parse of the item content or in rendering is
            // logged and swallowed. The device is still added below, but without an image from
            // this step.
            try {
                Item item = mySQLiteOpenHelper.findItemByItemCode(itemCode);
                Template template = mySQLiteOpenHelper.findTemplateByName(templateName);
                // A device whose item or template is not found is likewise listed without a
                // generated preview.
                if (item != null && template != null) {
                    Bitmap bitmap = TemplateMaker.generateBitmap(template, new JSONObject(item.getContent()), panelType, palette, context);

                    // Portrait EPD353 templates are rotated by 90 degrees
                    if ("portrait".equals(template.getDirection()) && PanelType.EPD353.getValue().equals(template.getPanelType())) {
                        bitmap = Common.rotateImage(bitmap, 90);
                    }
                    // This rendered, possibly rotated bitmap is the base image that the adapter
                    // rotates from for every preview.
                    deviceParams.setImage(bitmap);
                    deviceParams.setDirection(template.getDirection());
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            // Added whether or not rendering succeeded, so the list holds one entry per input
            // device, in input order.
            deviceParamsList.add(deviceParams);
        }

        RecyclerView rvPreviews = view.findViewById(R.id.rvPreviews);
        // With one span every position array from this manager has a single entry, so the code
        // reads element 0.
        final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        rvPreviews.setLayoutManager(staggeredGridLayoutManager);
        // The adapter gets the same list object, so per-row edits land in the entries that the OK
        // handler later reads.
        deviceAdapter = new DeviceAdapter(context, deviceParamsList);
        rvPreviews.setAdapter(deviceAdapter);

        final ImageView leftArrow = view.findViewById(R.id.leftArrow);
        final ImageView rightArrow = view.findViewById(R.id.rightArrow);

        // The list starts at position 0, so there is nothing to the left yet.
        leftArrow.setVisibility(View.INVISIBLE);
        if (deviceParamsList.size() <= 1) rightArrow.setVisibility(View.INVISIBLE);  // Nothing to scroll

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one card from the first visible one, clamping at 0. For example,
                // first visible 3 scrolls to 2, and first visible 0 stays at 0.
                int[] firstPositions = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);

                if (firstPositions[0] > 0) {
                    rvPreviews.smoothScrollToPosition(firstPositions[0] - 1);
                } else {
                    rvPreviews.smoothScrollToPosition(0);
                }
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward one card past the last visible one, clamping at the end. For
                // example, with 4 devices, last visible 1 scrolls to 2, and last visible 3 stays
                // at 3.
                int[] lastPositions = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
                if (lastPositions[0] < deviceParamsList.size() - 1) {
                    rvPreviews.smoothScrollToPosition(lastPositions[0] + 1);
                } else {
                    rvPreviews.smoothScrollToPosition(deviceParamsList.size() - 1);
                }
            }
        });

        rvPreviews.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Arrow visibility is recomputed from the last visible position on every scroll
                // state change. For example, with 3 devices, last visible 0 hides left and shows
                // right, 2 hides right and shows left, and 1 shows both.
                int[] lastPositions = staggeredGridLayoutManager.findLastVisibleItemPositions(null);

                // This branch is checked first, so with a single device (where 0 is also the last
                // index) the right arrow stays hidden as set above.
                if (lastPositions[0] == 0) {
                    leftArrow.setVisibility(View.INVISIBLE);
                    if (deviceParamsList.size() > 1) rightArrow.setVisibility(View.VISIBLE);
                } else if (lastPositions[0] == deviceParamsList.size() - 1) {
                    rightArrow.setVisibility(View.INVISIBLE);
                    leftArrow.setVisibility(View.VISIBLE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        builder.setView(view);

        builder.setNegativeButton(R.string.text_bt_cancel, this);
        builder.setPositiveButton(R.string.text_bt_ok, this);

        AlertDialog dialog = builder.create();
        // Neither a back press nor an outside touch dismisses the dialog, so it closes only
        // through the two buttons, and each of them reports to the callback.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                pushImageBatchCallback.onNegativeButtonClicked();
                dialog.cancel();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Rotates every entry to its final orientation. For EPD250 and EPD252 the index is
                // advanced one step first, so the pushed image is 180 degrees from the last
                // preview: index 0 previewed gives 180, and index 1 gives 0. Other panels push at
                // the previewed angle.
                for (DeviceParams deviceParams : deviceParamsList) {
                    PanelType panelType = PanelType.EPD250;
                    String panelTypeStr = deviceParams.getPanelType();
                    for (PanelType type : PanelType.values()) {
                        if (type.getValue().equals(panelTypeStr)) {
                            panelType = type;
                            break;
                        }
                    }
                    switch (panelType) {
                        case EPD250:
                        case EPD252:
                            deviceParams.setIndexDegree(deviceParams.getIndexDegree() + 1);
                            if (deviceParams.getIndexDegree() >= degrees.length) {
                                // Start from the first degree after is has been arrive the last
                                deviceParams.setIndexDegree(0);
                            }
                            break;
                    }
                    // Rotation starts from the entry's current image, and the result then replaces
                    // it.
                    Bitmap bitmap = Common.rotateImage(deviceParams.getImage(), degrees[deviceParams.getIndexDegree()]);

                    // Recycle unused memory bitmap
                    if (deviceParams.getImage() != null && !deviceParams.getImage().isRecycled()) deviceParams.getImage().recycle();

                    // From here on the entry holds the rotated bitmap, and its previous bitmap has
                    // been recycled.
                    deviceParams.setImage(bitmap);
                }
                // The callback receives the same list, carrying each row's page, action and index
                // choices plus the rotated images.
                pushImageBatchCallback.onPositiveButtonClicked(deviceParamsList);
                dialog.cancel();
                break;
        }
    }

    /**
     * Binds one card per DeviceParams. Rows are recycled, so every bind resets all per-device
     * widgets and listeners from the entry being bound.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyViewHolder> {
        private Context context;
        private List<DeviceParams> deviceParamsList;

        DeviceAdapter(Context context, List<DeviceParams> deviceParamsList) {
            this.context = context;
            this.deviceParamsList = deviceParamsList;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.itemview_push_image_batch, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // The listeners below capture this entry, so they write to the device bound now, and a
            // rebind installs fresh ones for the new device.
            final DeviceParams d = deviceParamsList.get(position);

            // Panel type
            PanelType panelType = PanelType.EPD250;
            // Number of page choices. Only the default branch below leaves it at this starting
            // value.
            int maxPage = 5;

            String panelTypeStr = d.getPanelType();
            for (PanelType type : PanelType.values()) {
                if (type.getValue().equals(panelTypeStr)) {
                    panelType = type;
                    break;
                }
            }

            // EPD250 and EPD252 show all three LED markers and five pages. EPD353 shows one marker
            // and two pages. Any other panel hides all markers and keeps five pages. INVISIBLE
            // keeps the hidden markers' space, so rows keep the same size.
            switch (panelType) {
                case EPD250:
                case EPD252:
                    holder.led1.setVisibility(View.VISIBLE);
                    holder.led2.setVisibility(View.VISIBLE);
                    holder.led3.setVisibility(View.VISIBLE);
                    maxPage = 5;
                    break;
                case EPD353:
                    holder.led1.setVisibility(View.VISIBLE);
                    holder.led2.setVisibility(View.INVISIBLE);
                    holder.led3.setVisibility(View.INVISIBLE);
                    maxPage = 2;
                    break;
                default:
                    holder.led1.setVisibility(View.INVISIBLE);
                    holder.led2.setVisibility(View.INVISIBLE);
                    holder.led3.setVisibility(View.INVISIBLE);
                    break;
            }

            // Each bind rotates the base image by the entry's current index, so a rebound row
            // shows the angle last chosen for that device.
            Bitmap bitmap = Common.rotateImage(d.getImage(), degrees[d.getIndexDegree()]);
            holder.ivPreview.setImageBitmap(bitmap);
            holder.tvMac.setText(d.getMac());

            // Labels run from 1 to maxPage, padded with four spaces on each side, so spinner
            // position p stands for page p + 1.
            List<String> spList = new ArrayList<String>();
            for (int i = 1; i <= maxPage; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append("    ");
                sb.append(new Integer(i).toString());
                sb.append("    ");
                spList.add(sb.toString());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.spPage.setAdapter(adapter);
            // A rebound row shows the device's own refresh choice, not the box state left by the
            // row's previous device.
            holder.cbRefresh.setChecked(d.getAction() == 1);

            // A click listener rather than a check-change listener, so the setChecked call above
            // does not write back to the entry.
            holder.cbRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.cbRefresh.isChecked()) {
                        d.setAction(1);
                    } else {
                        d.setAction(0);
                    }
                }
            });

            holder.spPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Spinner positions are zero-based, while pages start at 1.
                    d.setPage(position + 1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The new adapter starts at the first page, so a rebound row selects the device's own
            // page, through the listener of this device.
            holder.spPage.setSelection(d.getPage() - 1);

            // Clears the view, cycles the entry's angle 0, 180, 0 and redraws from the base image.
            // The index stays on the entry, so later binds and the OK handler use it.
            holder.ivPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.ivPreview.setImageBitmap(null);
                    d.setIndexDegree(d.getIndexDegree() + 1);
                    if (d.getIndexDegree() >= degrees.length) {
                        // Start from the first degree after it has been arrived the last
                        d.setIndexDegree(0);
                    }
                    Bitmap bitmap = Common.rotateImage(d.getImage(), degrees[d.getIndexDegree()]);
                    holder.ivPreview.setImageBitmap(bitmap);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per device, including devices that received no generated image.
            return deviceParamsList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivPreview;
            CheckBox cbRefresh;
            RelativeLayout led1, led2, led3;
            Spinner spPage;
            TextView tvMac;

            /**
             * Looks each child view up once per inflated row, so later binds reuse the references.
             */
            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                ivPreview = itemView.findViewById(R.id.ivPreview);
                led1 = itemView.findViewById(R.id.led1);
                led2 = itemView.findViewById(R.id.led2);
                led3 = itemView.findViewById(R.id.led3);
                cbRefresh = itemView.findViewById(R.id.cbRefresh);
                spPage = itemView.findViewById(R.id.spPage);
                tvMac = itemView.findViewById(R.id.tvMac);
            }
        }
    }
}
