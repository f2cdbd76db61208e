/*
 * Shows a confirmation dialog for pushing one bitmap to a device with a given panel type.
 * showDialog configures the LED markers, page choices and rotation angles for that panel and
 * previews the image. The user's page, refresh action, rotation index and LED toggles are kept in
 * fields. Tapping the preview flips it between 0 and 180 degrees, and tapping an LED marker
 * toggles its flag and a blinking animation. OK rotates the original bitmap to its final angle and
 * passes it with the other choices to the callback, while Cancel only notifies the callback. These
 * fields are not reset, so a second showDialog on the same instance starts from the earlier
 * choices.
 */
package com.telvolia.bleepaper.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.bleepaper.R;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class PushImageDialog implements DialogInterface.OnClickListener {

    private static final String TAG = "PushImageDialog";
    /**
     * A 1-based page number, set from the spinner position. It starts at 1 to match the spinner's
     * first entry.
     */
    private int page = 1;
    /**
     * Sent as the action value: 1 when the refresh box was last clicked checked, 0 when unchecked.
     * It stays 1 until the box is clicked.
     */
    private int action = 1;
    int maxPage = 5;
    /**
     * Index into degrees. It wraps to 0 past the end, so it alternates 0 and 1.
     */
    private int indexDegree = 0;
    private int[] degrees;
    /**
     * The image as passed in. Every rotation, for the preview and for OK, starts from it.
     */
    private Bitmap bitmap = null;
    /**
     * The rotated result currently shown. It is recycled before each re-rotation triggered by a
     * preview tap.
     */
    private Bitmap finalBitmap = null;
    /**
     * LED flags, toggled by tapping the markers and passed to the callback as they stand.
     */
    private boolean isOpenLED1 = false;
    private boolean isOpenLED2 = false;
    private boolean isOpenLED3 = false;
    private Context context;
    private PushImageCallback pushImageCallback;
    private ImageView ivPreview;
    private CheckBox cbRefresh;
    private RelativeLayout led1, led2, led3;
    private Spinner spPage;
    private MySQLiteOpenHelper mySQLiteOpenHelper;
    private PanelType panelType;

    public PushImageDialog(Context context, PushImageCallback pushImageCallback) {
        this.context = context;
        this.pushImageCallback = pushImageCallback;
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
    }

    public AlertDialog showDialog(Bitmap bitmap, PanelType panelType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_push_image, null);

        ivPreview = view.findViewById(R.id.ivPreview);
        led1 = view.findViewById(R.id.led1);
        led2 = view.findViewById(R.id.led2);
        led3 = view.findViewById(R.id.led3);
        cbRefresh = view.findViewById(R.id.cbRefresh);
        spPage = view.findViewById(R.id.spPage);

        this.bitmap = bitmap;
        this.panelType = panelType;

        // EPD250 and EPD252 get three markers and five pages. EPD353 gets two markers and two
        // pages, with the third marker GONE so it takes no space. Any other panel gets no markers
        // and five pages. Every branch uses 0 and 180 degrees.
        switch (panelType) {
            case EPD250:
            case EPD252:
                led1.setVisibility(View.VISIBLE);
                led2.setVisibility(View.VISIBLE);
                led3.setVisibility(View.VISIBLE);
                maxPage = 5;
                degrees = new int[]{0, 180};
                break;
            case EPD353:
                led1.setVisibility(View.VISIBLE);
                led2.setVisibility(View.VISIBLE);
                led3.setVisibility(View.GONE);
                maxPage = 2;
                degrees = new int[]{0, 180};
                break;
            default:
                led1.setVisibility(View.GONE);
                led2.setVisibility(View.GONE);
                led3.setVisibility(View.GONE);
                maxPage = 5;
                degrees = new int[]{0, 180};
                break;
        }

        // The first preview uses the current indexDegree, which is 0 on a fresh instance.
        finalBitmap = Common.rotateImage(this.bitmap, degrees[indexDegree]);
        ivPreview.setImageBitmap(finalBitmap);

        List<String> spList = new ArrayList<String>();
        // Labels run from 1 to maxPage, space-padded, so spinner position p stands for page p + 1.
        for (int i = 1; i <= maxPage; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append("    ");
            sb.append(new Integer(i).toString());
            sb.append("    ");
            spList.add(sb.toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPage.setAdapter(adapter);

        // A click listener, so only user clicks change action.
        cbRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbRefresh.isChecked()) {
                    action = 1;
                } else {
                    action = 0;
                }
            }
        });

        spPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                page = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ivPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown result is recycled, then the original is rotated again. For example,
                // index 1 wraps to 0 and the image is redrawn at 0 degrees.
                if (finalBitmap != null) {
                    finalBitmap.recycle();
                }

                indexDegree += 1;
                if (indexDegree >= degrees.length) {
                    // Start from the first degree after it has been arrived the last
                    indexDegree = 0;
                }
                finalBitmap = Common.rotateImage(bitmap, degrees[indexDegree]);

                ivPreview.setImageBitmap(finalBitmap);
            }
        });

        led1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turning the LED on starts an alpha fade from 1 to 0 over 500 ms that reverses
                // forever, giving a one-second blink, and turning it off clears the animation. The
                // callback receives the flag, not the animation.
                if (!isOpenLED1) {
                    isOpenLED1 = true;
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(500);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(Animation.REVERSE);
                    led1.startAnimation(animation);
                } else {
                    isOpenLED1 = false;
                    led1.clearAnimation();
                }

            }
        });

        led2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle as the first marker, applied to the second LED flag.
                if (!isOpenLED2) {
                    isOpenLED2 = true;
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(500);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(Animation.REVERSE);
                    led2.startAnimation(animation);
                } else {
                    isOpenLED2 = false;
                    led2.clearAnimation();
                }

            }
        });

        led3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the first marker, applied to the third LED flag.
                if (!isOpenLED3) {
                    isOpenLED3 = true;
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(500);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(Animation.REVERSE);
                    led3.startAnimation(animation);
                } else {
                    isOpenLED3 = false;
                    led3.clearAnimation();
                }

            }
        });

        builder.setView(view);

        builder.setNegativeButton(R.string.text_bt_cancel, this);
        builder.setPositiveButton(R.string.text_bt_ok, this);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative notifies the callback and closes the dialog. Positive computes the final image
        // first.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                pushImageCallback.onNegativeButtonClicked();
                dialog.cancel();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // EPD250 and EPD252 advance the index once before rotating, so the sent image is
                // 180 degrees from the preview: previewed 0 sends 180, and previewed 180 sends 0.
                // EPD353 and other panels send the previewed angle.
                switch (panelType) {
                    case EPD250:
                    case EPD252:
                        indexDegree += 1;
                        if (indexDegree >= degrees.length) {
                            // Start from the first degree after is has been arrive the last
                            indexDegree = 0;
                        }
                        break;
                }
                finalBitmap = Common.rotateImage(bitmap, degrees[indexDegree]);
                // The rotated bitmap and all collected choices go to the callback before the
                // dialog closes.
                pushImageCallback.onPositiveButtonClicked(finalBitmap, page, action, isOpenLED1, isOpenLED2, isOpenLED3);
                dialog.cancel();
                break;
        }
    }
}
