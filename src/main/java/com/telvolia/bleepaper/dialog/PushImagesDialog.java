/*
 * Builds a confirmation dialog that previews each selected image as one page for a display panel,
 * lets the user adjust each page, and hands the adjusted list to a PushImagesCallback on OK.
 * showDialog turns the selected files into DeviceParams entries held in deviceParamsList. The
 * inner DeviceAdapter binds that list into a one-row horizontal list and edits the entries in
 * place as the user changes page number, refresh flag or orientation. The three LED flags live on
 * the outer object and are toggled only from the first row's views. onClick reads that same list
 * and those flags, so it depends on showDialog having filled them.
 */
package com.telvolia.bleepaper.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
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
import com.telvolia.bleepaper.bean.DeviceParams;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.SelectFile;
import com.telvolia.bleepaper.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class PushImagesDialog implements DialogInterface.OnClickListener {
    private static final String TAG = "PushImagesDialog";

    private Context context;
    private PushImagesCallback pushImagesCallback;
    /**
     * Filled by showDialog and shared by reference with DeviceAdapter, so the edits made in the
     * rows are what onClick sends.
     */
    private List<DeviceParams> deviceParamsList = new ArrayList<>();

    private DeviceAdapter deviceAdapter;
    /**
     * Rotation angles indexed by each DeviceParams' indexDegree; with two entries the index only
     * alternates between 0 and 1, meaning 0° and 180°.
     */
    private int[] degrees = {0, 180};
    /**
     * LED toggles set from the first row's views and passed to the callback on OK; each starts
     * off.
     */
    private boolean isOpenLED1 = false;
    private boolean isOpenLED2 = false;
    private boolean isOpenLED3 = false;


    public PushImagesDialog(Context context, PushImagesCallback pushImagesCallback) {
        this.context = context;
        this.pushImagesCallback = pushImagesCallback;
    }

    /**
     * Creates one DeviceParams per selected file in list order, then shows the dialog and returns
     * it. Example: three files become pages 1, 2 and 3, and only the first gets action 1.
     */
    public AlertDialog showDialog(List<SelectFile> selectedFiles, PanelType panelType, String currentBroadcastKey) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_push_images, null);

        for (int i = 0; i < selectedFiles.size(); i++) {
            SelectFile sf = selectedFiles.get(i);
            DeviceParams deviceParams = new DeviceParams(currentBroadcastKey);
            // Only the first page starts with action 1, which its row shows as a checked refresh
            // box; the user can change any row afterwards.
            if (i == 0) {
                deviceParams.setAction(1);
            } else {
                deviceParams.setAction(0);
            }
            // Pages are 1-based, and the row spinner maps page n to position n-1.
            deviceParams.setPage(i + 1);
            deviceParams.setImage(sf.getBitmap());
            deviceParams.setTemplateName(sf.getTemplateName());
            deviceParams.setDirection(sf.getDirection());
            // Stored as the enum's string value, which is matched back to a PanelType both when
            // rows are bound and on OK.
            deviceParams.setPanelType(panelType.getValue());
            deviceParamsList.add(deviceParams);
        }

        RecyclerView rvPreviews = dialogView.findViewById(R.id.rvPreviews);
        // One span laid out horizontally, so the visible-position arrays read below have one
        // entry, and index 0 is the only one used.
        final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        rvPreviews.setLayoutManager(staggeredGridLayoutManager);
        deviceAdapter = new DeviceAdapter(context, deviceParamsList);
        rvPreviews.setAdapter(deviceAdapter);

        final ImageView leftArrow = dialogView.findViewById(R.id.leftArrow);
        final ImageView rightArrow = dialogView.findViewById(R.id.rightArrow);

        // The list opens at its start, so nothing lies to the left; with zero or one page there is
        // nothing to the right either.
        leftArrow.setVisibility(View.INVISIBLE);
        if (deviceParamsList.size() <= 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        }

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one item from the first visible one and stays at 0 at the start.
                // Example: with items 2 and 3 visible it scrolls to 1.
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
                // Steps forward one past the last visible item, clamped to the last index.
                // Example: with 5 pages and items 1 and 2 visible it scrolls to 3; with item 4
                // visible it stays on 4.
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

                // Arrow visibility is recomputed only when the scroll state changes, using the
                // last visible position. At either end that end's arrow is hidden and the other
                // one shown.
                int[] lastPositions = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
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

        builder.setView(dialogView);
        // Both buttons route to this object's onClick, which tells them apart by the which code.
        builder.setNegativeButton(R.string.text_bt_cancel, this);
        builder.setPositiveButton(R.string.text_bt_ok, this);

        AlertDialog dialog = builder.create();
        // The back key and taps outside do not close it, so the dialog ends only through the two
        // buttons and their callbacks.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false); //點選其他區域不自動關閉
        dialog.show();

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: //cancel
                pushImagesCallback.onNegativeButtonClicked();
                // Cancel hands nothing back; the edits made to deviceParamsList are left unused.
                dialog.cancel();
                break;

            case DialogInterface.BUTTON_POSITIVE: //ok
                for (DeviceParams deviceParams : deviceParamsList) {
                    // Falls back to EPD250 when the stored string matches no PanelType value.
                    PanelType panelType = PanelType.EPD250;
                    for (PanelType type : PanelType.values()) {
                        if (type.getValue().equals(deviceParams.getPanelType())) {
                            panelType = type;
                            break;
                        }
                    }

                    // For EPD250 and EPD252 the index is advanced once more before the image is
                    // rotated, so the image sent is turned 180° from the preview. Example: a
                    // preview at index 0 (0°) moves to index 1 and the image is rotated by 180; a
                    // preview at index 1 wraps to 0 and is sent unrotated. Other panels are sent
                    // as previewed.
                    switch (panelType) {
                        case EPD250:
                        case EPD252:
                            deviceParams.setIndexDegree(deviceParams.getIndexDegree() + 1);
                            if (deviceParams.getIndexDegree() >= degrees.length) {
                                deviceParams.setIndexDegree(0);
                            }
                            break;

                        default:
                            //do nothing
                    }

                    //rotate
                    deviceParams.setImage(Common.rotateImage(deviceParams.getImage(), degrees[deviceParams.getIndexDegree()]));
                }

                // Each image field now holds the rotated bitmap, so the callback receives the
                // oriented images together with the LED flags as the first row left them.
                pushImagesCallback.onPositiveButtonClicked(deviceParamsList, isOpenLED1, isOpenLED2, isOpenLED3);
                dialog.cancel();
                break;
        }
    }

    /**
     * Binds the outer deviceParamsList into rows; its listeners write straight into those
     * DeviceParams objects and into the outer LED flags, and read the outer degrees table.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyViewHolder> {
        private Context context;
        private List<DeviceParams> deviceParamsList;

        DeviceAdapter(Context context, List<DeviceParams> deviceParamsList) {
            this.context = context;
            this.deviceParamsList = deviceParamsList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.itemview_push_images, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final DeviceParams deviceParams = deviceParamsList.get(position);

            //set spiner num
            int spinnerNum = 5;

            //PanelType
            PanelType panelType = PanelType.EPD250;
            // Same string-to-enum lookup as onClick, defaulting to EPD250; the panel type decides
            // how many LEDs are shown and how many page numbers the spinner offers.
            String panelTypeStr = deviceParams.getPanelType();
            for (PanelType type : PanelType.values()) {
                if (type.getValue().equals(panelTypeStr)) {
                    panelType = type;
                    break;
                }
            }

            // EPD250 and EPD252 show all three LEDs and pages 1 to 5, and EPD353 shows LED 1 and
            // pages 1 to 2; any other type hides all LEDs and keeps the default of 5 pages.
            switch (panelType) {
                case EPD250:
                case EPD252:
                    holder.led1.setVisibility(View.VISIBLE);
                    holder.led2.setVisibility(View.VISIBLE);
                    holder.led3.setVisibility(View.VISIBLE);
                    spinnerNum = 5;
                    break;

                case EPD353:
                    holder.led1.setVisibility(View.VISIBLE);
                    holder.led2.setVisibility(View.INVISIBLE);
                    holder.led3.setVisibility(View.INVISIBLE);
                    spinnerNum = 2;
                    break;

                default:
                    holder.led1.setVisibility(View.INVISIBLE);
                    holder.led2.setVisibility(View.INVISIBLE);
                    holder.led3.setVisibility(View.INVISIBLE);
            }

            //set image
            Bitmap bitmap = Common.rotateImage(deviceParams.getImage(), degrees[deviceParams.getIndexDegree()]);
            // The preview is drawn from the stored image plus the current angle, so binding a row
            // again does not add rotations on top of each other.
            holder.ivPreview.setImageBitmap(bitmap);
            // The label is the page resource string followed directly by the number, for example
            // ending in 3 for page 3.
            holder.tvPage.setText(context.getResources().getString(R.string.device_page) + deviceParams.getPage());

            // The box is reset from the stored action on every bind, so a reused row never keeps
            // another page's state.
            if (deviceParams.getAction() == 1) {
                holder.cbRefresh.setChecked(true);
            } else {
                holder.cbRefresh.setChecked(false);
            }

            //Page
            List<String> list = new ArrayList<String>();
            // Entries are padded with spaces and cover 1 to spinnerNum, so spinner position p
            // stands for page p+1.
            for (int i = 1; i <= spinnerNum; i++) {
                list.add("    " + new Integer(i).toString() + "    ");
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.spPage.setAdapter(adapter);
            holder.spPage.setSelection(deviceParams.getPage()-1);


            // Reads the box after the click has toggled it and stores 1 for checked, 0 for
            // unchecked.
            holder.cbRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.cbRefresh.isChecked()) {
                        deviceParams.setAction(1);
                    } else {
                        deviceParams.setAction(0);
                    }
                }
            });

            holder.spPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Converts the 0-based spinner position back to a 1-based page and refreshes
                    // the label to match.
                    deviceParams.setPage(position+1);
                    holder.tvPage.setText(context.getResources().getString(R.string.device_page) + deviceParams.getPage());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            holder.ivPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the preview cycles indexDegree through the degrees table and redraws
                    // from the stored image. Example: index 0 goes to 1 and shows 180°; the next
                    // tap wraps 1 to 0 and shows 0°.
                    holder.ivPreview.setImageBitmap(null);

                    deviceParams.setIndexDegree(deviceParams.getIndexDegree() + 1);
                    if (deviceParams.getIndexDegree() >= degrees.length) {
                        deviceParams.setIndexDegree(0);
                    }

                    //rotate
                    Bitmap bitmap = Common.rotateImage(deviceParams.getImage(), degrees[deviceParams.getIndexDegree()]);
                    holder.ivPreview.setImageBitmap(bitmap);
                }
            });

            // Only the first row owns the LED controls; every other row hides its LED views even
            // when the panel switch above showed them.
            if (position == 0) {
                holder.led1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips the shared flag. Turning it on starts a blink that fades
                        // from opaque to clear over 500 ms and back, repeating without end;
                        // turning it off stops the blink.
                        if (!isOpenLED1) {
                            isOpenLED1 = true;
                            Animation animation = new AlphaAnimation(1.0f, 0.0f);
                            animation.setDuration(500);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setRepeatMode(Animation.REVERSE);
                            holder.led1.startAnimation(animation);
                        } else {
                            isOpenLED1 = false;
                            holder.led1.clearAnimation();
                        }
                    }
                });

                // Same toggle as LED 1, driving isOpenLED2.
                holder.led2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isOpenLED2) {
                            isOpenLED2 = true;
                            Animation animation = new AlphaAnimation(1.0f, 0.0f);
                            animation.setDuration(500);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setRepeatMode(Animation.REVERSE);
                            holder.led2.startAnimation(animation);
                        } else {
                            isOpenLED2 = false;
                            holder.led2.clearAnimation();
                        }
                    }
                });

                // Same toggle as LED 1, driving isOpenLED3.
                holder.led3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isOpenLED3) {
                            isOpenLED3 = true;
                            Animation animation = new AlphaAnimation(1.0f, 0.0f);
                            animation.setDuration(500);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setRepeatMode(Animation.REVERSE);
                            holder.led3.startAnimation(animation);
                        } else {
                            isOpenLED3 = false;
                            holder.led3.clearAnimation();
                        }
                    }
                });

            } else {
                holder.led1.setVisibility(View.INVISIBLE);
                holder.led2.setVisibility(View.INVISIBLE);
                holder.led3.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return deviceParamsList.size();
        }

        /**
         * Holds the row's views, looked up once per inflated row so onBindViewHolder can reuse
         * them.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivPreview;
            RelativeLayout led1;
            RelativeLayout led2;
            RelativeLayout led3;
            CheckBox cbRefresh;
            TextView tvPage;
            Spinner spPage;

            public MyViewHolder(View itemView) {
                super(itemView);

                ivPreview = itemView.findViewById(R.id.ivPreview);
                led1 = itemView.findViewById(R.id.led1);
                led2 = itemView.findViewById(R.id.led2);
                led3 = itemView.findViewById(R.id.led3);
                cbRefresh = itemView.findViewById(R.id.cbRefresh);
                tvPage = itemView.findViewById(R.id.tvPage);
                spPage = itemView.findViewById(R.id.spPage);
            }
        }
    }
}
