/*
 * Shows one BLE e-paper device: its MAC, firmware version and three LED switches, plus a grid of
 * stored images that match the device's panel type, filtered by a label group. Cards tapped in the
 * grid, up to maxPage of them, go to PushImagesDialog, which hands back a list of DeviceParams
 * tasks. runImageTask sends these one at a time, and the FINISH, TIMEOUT and ERROR events in
 * onImageWrite advance currentIndex to start the next one. isLocked is shared by both flows: it
 * blocks image pushes while the switches wait for a device reply or a transfer runs. onResume
 * registers the listener and connects; onPause turns the LEDs off, removes the listener and
 * disconnects.
 */
package com.telvolia.bleepaper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.bleepaper.bean.Device;
import com.telvolia.bleepaper.bean.DeviceParams;
import com.telvolia.bleepaper.bean.Image;
import com.telvolia.bleepaper.bean.Label;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.SelectFile;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.dialog.ProgressBarDialog;
import com.telvolia.bleepaper.dialog.PushImagesCallback;
import com.telvolia.bleepaper.dialog.PushImagesDialog;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.ble.BLEConnectListener;
import com.telvolia.bleepaper.utils.ble.BLEImageWriteStatus;
import com.telvolia.bleepaper.utils.ble.BLEUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetailFragment extends Fragment {
    private static final String TAG = "DeviceDetailFragment";
    /**
     * Key for every bleUtil call and for the listener registration; taken from the Device argument
     * in onCreateView.
     */
    private String deviceMac;
    private EditText etMac;
    private EditText etVersion;
    private Switch swLED1;
    private Switch swLED2;
    private Switch swLED3;

    private RecyclerView recyclerView;
    private Button btnClear;
    private Button btnPushImage;
    private LinearLayout lyButtons;
    private LinearLayout lyAlarm;

    private BLEUtil bleUtil = BLEUtil.getInstance();
    private Device device;
    /**
     * Written by onConnectionStateChange and read by onPrepareOptionsMenu to pick the status icon.
     */
    private int connectStatus = BluetoothProfile.STATE_DISCONNECTED;
    private Context context;
    private Activity mainActivity;
    /**
     * The same list object is handed to CardAdapter, so getBMPfileNames can clear and refill it in
     * place and notifyDataSetChanged then redraws the grid; assigning a new list here would leave
     * the adapter showing the old one.
     */
    private List<Image> imageFiles = new ArrayList<>();
    private CardAdapter cardAdapter;
    /**
     * Selected cards in tap order; an entry's index plus one is the page number drawn on its card,
     * and each entry keeps its adapter position so its holder can be found again.
     */
    private List<SelectFile> selectFiles = new ArrayList<>();
    private String userDir;

    /**
     * Position of the device's panel in PanelType.values(); stays 0 when the device name maps to
     * no panel.
     */
    private int spPanelIndex = 0;
    /**
     * 0 is the "all" entry; any other value n refers to labels.get(n - 1).
     */
    private int spGroupIndex = 0;
    private List<Label> labels;
    private MySQLiteOpenHelper mySQLiteOpenHelper;

    /**
     * Stays null for an unknown device name; getBMPfileNames then returns early, so the grid stays
     * empty.
     */
    private PanelType devicePanel = null;
    private ProgressBarDialog progressBarDialog;

    /**
     * Cap on selected cards. It stays 0 when the panel is unknown, so every tap would hit the
     * limit.
     */
    private int maxPage = 0;

    /**
     * Milliseconds within which three taps on the MAC label must fall.
     */
    private long hiddenColumnDuration = 1000;
    /**
     * Uptimes of the last three taps, oldest first.
     */
    private long[] hiddenColumnHits = new long[3];

    /**
     * Starts true, so pushes are refused until the first LED read arrives.
     */
    private boolean isLocked = true;
    private boolean isInitial = true;

    /**
     * Seconds the LEDs stay on after a push before ledOffRunnable turns them off.
     */
    private int LED_CLOSE_TIME = 30;

    /**
     * Desired LED states. Each switch listener sends all three flags, so they must match the
     * switches; they are also set from the push dialog and from device reads.
     */
    private boolean isOpenLED1 = false;
    private boolean isOpenLED2 = false;
    private boolean isOpenLED3 = false;

    /**
     * Tasks of the current push run, consumed in order; currentIndex points at the task being
     * transferred.
     */
    private List<DeviceParams> currentTasks = new ArrayList<>();
    private int currentIndex = 0;
    /**
     * Bound to the main looper, so ledOffRunnable runs on the UI thread where it can touch the
     * switches.
     */
    private Handler ledLightHandler;
    /**
     * Turns every LED off and locks the switches; they come back only when onLEDWrite reports the
     * write.
     */
    private Runnable ledOffRunnable = new Runnable() {
        @Override
        public void run() {
            bleUtil.writeLED(deviceMac, false, false, false);
            disableSwitches();
        }
    };

    private BLEConnectListener bleConnectListener = new BLEConnectListener() {

        @Override
        public void onConnectionStateChange(int state) {
            connectStatus = state;
            // Forces onPrepareOptionsMenu to run again so the icon follows the new connectStatus.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onConnectionTimeout(String mac) {

        }

        @Override
        public void onServicesDiscovered(int status) {
        }

        @Override
        public void onImageRefresh(boolean result, int page) {
            Log.e(TAG, "result: " + result + " page: " + page);
            if(result) {
                // True only once the task list is used up; if the last task's action is 1, the
                // LEDs are lit here rather than in onImageWrite.
                if(currentIndex >= currentTasks.size()) {
                    if(currentTasks.get(currentTasks.size() - 1).getAction() == 1)
                        runLEDLight();
                }
            } else {
                Common.showToast(context, R.string.device_refresh_failure);
            }
        }

        @Override
        public void onFirmwareRead(final int status, final byte[] data) {
            // Status 0 is success; the version bytes are decoded as UTF-8, and a decoding error
            // leaves the field as it was.
            if(status == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            etVersion.setText( new String(data, "UTF-8") );
                        } catch (Exception e) {}
                    }
                });
            }
        }

        @Override
        public void onLEDRead(final int status, final byte[] data) {
            // Switches are set before their listeners are attached, both on the UI thread, so
            // showing the read sends no LED write back.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(status == 0) {
                        setSwitches(data);
                    }
                    // Switches are re-enabled even when the read fails.
                    enableSwitches();
                }
            });
            // The first read also clears isLocked, which is what first allows image pushes.
            if(isInitial) {
                isLocked = false;
                isInitial = false;
            }
        }

        @Override
        public void onLEDWrite(int status, final byte[] data) { // 0: success
            if(status == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // map the written state bits (0, 2, 4) to the switch bits (0, 1, 2)
                        int swLED1 = data[0] & 0x01;
                        int swLED2 = (data[0] >> 1) & 0x02;
                        int swLED3 = (data[0] >> 2) & 0x04;

                        // Example: a written byte 0x15 (bits 0, 2 and 4) gives 0x01 | 0x02 | 0x04
                        // = 0x07, all three switches on; 0x04 gives only 0x02, LED2 on.
                        int result = swLED3 | (swLED1 | swLED2);

                        byte[] led = new byte[1];
                        led[0] = (byte)(result & 0xFF);
                        setSwitches(led);
                        enableSwitches();
                    }
                });
            } else {
                // On a failed write the switches unlock with the positions the user gave them,
                // even though the device did not confirm the change.
                enableSwitches();
            }
        }

        @Override
        public void onImageWrite(final BLEImageWriteStatus status, final int percent, final String message) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Defaults to 1 when the index has run past the list. It is read before the
                    // index advances, so the label names the page just sent.
                    int page = 1;
                    if(currentIndex < currentTasks.size()) {
                        page = currentTasks.get(currentIndex).getPage();
                    }

                    switch(status) {
                        case START:
                            // Only the first task opens the dialog; later tasks reuse the open
                            // dialog through updateProgress.
                            if(currentIndex == 0) {
                                progressBarDialog.showDialog(percent, getResources().getString(R.string.device_page) + page + ": " +  message);
                            }
                            break;
                        case IN_PROGRESS:
                            progressBarDialog.updateProgress(percent, getResources().getString(R.string.device_page) + page + ": " + message);
                            break;
                        case FINISH:
                            progressBarDialog.updateProgress(percent, getResources().getString(R.string.device_page) + page + ": " + message);
                            // FINISH moves on to the next task. If the next push cannot start, the
                            // run stops: the OK button is shown, the low-power priority (the
                            // "Low Power" spinner entry) is restored and pushing is unlocked.
                            currentIndex++;
                            if(currentIndex < currentTasks.size()) {
                                if(!runImageTask()) {
                                    progressBarDialog.showOkButton();
                                    Common.showToast(context, getResources().getString(R.string.device_page) + currentTasks.get(currentIndex).getPage() + getResources().getString(R.string.device_failure));
                                    bleUtil.changeConnectionPriority(deviceMac, BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                                    isLocked = false;
                                }
                            } else {
                                // Last task done: the dialog shows its final button and the
                                // connection goes back to low power.
                                progressBarDialog.finishAndShowButton(getResources().getString(R.string.device_page) + page + ": " +  message);
                                Common.showToast(context, R.string.device_transmit_success);
                                bleUtil.changeConnectionPriority(deviceMac, BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                                // An action of 0 lights the LEDs now; an action of 1 waits for
                                // onImageRefresh.
                                if(currentTasks.get(currentTasks.size() - 1).getAction() == 0) {
                                    runLEDLight();
                                }
                            }
                            break;
                        case TIMEOUT:
                        // A timed-out or failed page is skipped and the run goes on with the next
                        // task, as after FINISH; at the end the message is shown instead of the
                        // success toast.
                        case ERROR:
                            progressBarDialog.updateProgress(percent, getResources().getString(R.string.device_page) + page + ": " +  message);
                            currentIndex++;
                            if(currentIndex < currentTasks.size()) {
                                if(!runImageTask()) {
                                    progressBarDialog.showOkButton();
                                    Common.showToast(context, getResources().getString(R.string.device_page) + currentTasks.get(currentIndex).getPage() + getResources().getString(R.string.device_failure));
                                    bleUtil.changeConnectionPriority(deviceMac, BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                                    isLocked = false;
                                }
                            } else {
                                progressBarDialog.showOkButton();
                                Common.showToast(context, message);
                                bleUtil.changeConnectionPriority(deviceMac, BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                                if(currentTasks.get(currentTasks.size() - 1).getAction() == 0) {
                                    runLEDLight();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        // Cancels any pending off timer so it restarts, then writes the chosen LED states.
        // disableSwitches sets isLocked back to true, so pushing stays blocked until onLEDWrite
        // re-enables the switches. The all-off runs after LED_CLOSE_TIME * 1000 = 30000 ms.
        private void runLEDLight() {
            isLocked = false;
            ledLightHandler.removeCallbacks(ledOffRunnable);
            bleUtil.writeLED(deviceMac, isOpenLED1, isOpenLED2, isOpenLED3);

            disableSwitches();
            ledLightHandler.postDelayed(ledOffRunnable, LED_CLOSE_TIME * 1000);
        }

        @Override
        public void onAlarmDetected(boolean alarm) {
            // Each alarm fades the banner in over 500 ms and hides it when the animation ends, so
            // it shows as a single flash.
            if(alarm) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lyAlarm.setVisibility(View.VISIBLE);
                        lyAlarm.setAlpha(0f);
                        lyAlarm.animate()
                                .alpha(1f)
                                .setDuration(500)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        lyAlarm.setVisibility(View.INVISIBLE);
                                    }
                                });
                    }
                });
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the alarm hides the banner and resets its alpha so the next
                        // flash starts from transparent.
                        lyAlarm.setVisibility(View.INVISIBLE);
                        lyAlarm.setAlpha(0f);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // this fragment adds items to the options menu
        // context and mainActivity both hold the host activity.
        context = getActivity();
        mainActivity = getActivity();
        userDir = SystemConfig.getInstance().getUserDir();
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
        ledLightHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below depends on the "device" argument; without arguments the bare layout is
        // returned and the view fields stay null.
        final View view = inflater.inflate(R.layout.fragment_device_detail, container, false);

        if(getArguments() != null) {
            device = (Device) getArguments().getSerializable("device");
            deviceMac = device.getMac();

            ((AppCompatActivity) context).getSupportActionBar().setTitle(device.getDeviceName());
            ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            TextView tvMac = view.findViewById(R.id.tvMac);
            TextView tvVersion = view.findViewById(R.id.tvVersion);
            final TextView tvPriority = view.findViewById(R.id.tvPriority);
            etMac = view.findViewById(R.id.etMac);
            etVersion = view.findViewById(R.id.etVersion);
            swLED1 = view.findViewById(R.id.swLED1);
            swLED2 = view.findViewById(R.id.swLED2);
            swLED3 = view.findViewById(R.id.swLED3);

            final Spinner spPanel = view.findViewById(R.id.spPanel);
            final Spinner spGroup = view.findViewById(R.id.spGroup);
            final Spinner spPriority = view.findViewById(R.id.spPriority);

            lyAlarm = view.findViewById(R.id.lyAlarm);
            lyButtons = view.findViewById(R.id.lyButtons);
            btnClear = view.findViewById(R.id.btnClear);
            btnPushImage = view.findViewById(R.id.btnPushImage);

            etMac.setText(deviceMac);

            // Switches start locked, which also keeps pushes blocked until the first LED read.
            disableSwitches();

            // init spinner
            labels = mySQLiteOpenHelper.getAllLabels();

            // Filled in PanelType.values() order, the same order the index search below walks.
            List<String> spData = new ArrayList<>();
            PanelType[] panels = PanelType.values();
            for(PanelType panel : panels) {
                spData.add(panel.getValue());
            }
            ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spData);
            spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spPanel.setAdapter(spAdapter);

            List<String> sgData = new ArrayList<>();
            sgData.add(getResources().getString(R.string.option_all));
            for(Label label : labels) {
                sgData.add(label.getName());
            }
            ArrayAdapter<String> sgAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, sgData);
            sgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spGroup.setAdapter(sgAdapter);

            List<String> spPriData = new ArrayList<>();
            spPriData.add("Balanced");
            spPriData.add("High");
            spPriData.add("Low Power");
            ArrayAdapter<String> spPriAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, spPriData);
            spPriAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spPriority.setAdapter(spPriAdapter);

            // init panel
            devicePanel = Common.getPanelTypeByDeviceName(device.getDeviceName());
            if(devicePanel == null) {
                Common.showToast(context, R.string.invalid_device);
            } else {
                PanelType[] pts = PanelType.values();
                // j always equals i, so spPanelIndex becomes the position of devicePanel's entry
                // in spPanel.
                for(int i = 0, j = 0; i < pts.length; i++) {
                    if(pts[i].getValue() == devicePanel.getValue()) {
                        spPanelIndex = j;
                        break;
                    }
                    j++;
                }
                // Page cap per panel: EPD353 allows 2 selections and every other panel 5.
                switch(devicePanel) {
                    case EPD250:
                        maxPage = 5;
                        break;
                    case EPD252:
                        maxPage = 5;
                        break;
                    case EPD353:
                        maxPage = 2;
                        break;
                    default:
                        maxPage = 5;
                }
            }
            spPanel.setSelection(spPanelIndex, true);
            // The panel comes from the device name, so the spinner only displays it.
            spPanel.setEnabled(false); // disable selection, because panel is fixed
            spPanel.setClickable(false); // disable selection

            spGroup.setSelection(0, true);
            spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    spGroupIndex = i;
                    // Selections hold positions in the old group's cards, so they go as on Clear.
                    btnClear.callOnClick();
                    // Reloads the images for the new group and redraws the grid.
                    getBMPfileNames();
                    cardAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            spPriority.setSelection(0, true);
            spPriority.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Positions follow spPriData: 0 Balanced, 1 High, 2 Low Power; any other
                    // position falls back to Balanced.
                    int priority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
                    switch(i) {
                        case 0:
                            priority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
                            break;
                        case 1:
                            priority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                            break;
                        case 2:
                            priority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
                            break;
                        default:
                            priority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
                    }

                    bleUtil.changeConnectionPriority(deviceMac, priority);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // three quick taps on the MAC label toggle developer mode
            tvMac.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shifts the timestamps left and appends this tap. Developer mode toggles when
                    // the oldest of the three is within 1000 ms of the newest; taps at 0, 400 and
                    // 900 ms give 900 ≤ 1000 and toggle.
                    System.arraycopy(hiddenColumnHits, 1, hiddenColumnHits, 0, hiddenColumnHits.length - 1);
                    hiddenColumnHits[hiddenColumnHits.length - 1] = SystemClock.uptimeMillis();
                    if(hiddenColumnHits[hiddenColumnHits.length - 1] - hiddenColumnHits[0] <= hiddenColumnDuration)
                    {
                        // Resetting the history means the next tap cannot complete a triple with
                        // taps that were already used.
                        hiddenColumnHits = new long[3];
                        if(tvPriority.getVisibility() == View.GONE) {
                            Common.showToast(context, "Start Developer Mode");
                            tvPriority.setVisibility(View.VISIBLE);
                            spPriority.setVisibility(View.VISIBLE);
                        } else {
                            Common.showToast(context, "Close Developer Mode");
                            tvPriority.setVisibility(View.GONE);
                            spPriority.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // clear selected items
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only cards on screen have a holder; for the others
                    // findViewHolderForAdapterPosition returns null and they are skipped.
                    for(int i = 0; i < selectFiles.size(); i++) {
                        int pos = selectFiles.get(i).getPosition();
                        CardAdapter.MyViewHolder holder = (CardAdapter.MyViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
                        if(holder != null) {
                            holder.lySelect.setVisibility(View.INVISIBLE);
                        }
                    }
                    selectFiles.clear();
                    lyButtons.setVisibility(View.GONE);
                }
            });

            // push image to the device
            btnPushImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set while switches await a reply or a transfer runs.
                    if(isLocked) {
                        Common.showToast(context, "Locked! Wait a while for loading job finished.");
                        return;
                    }

                    // rotate bitmap
                    for(SelectFile selectFile : selectFiles) {
                        String templateName = selectFile.getTemplateName();
                        // Portrait selections not from the INTERNAL template get a bitmap turned
                        // 90 degrees before the dialog builds its tasks.
                        if(!"INTERNAL".equals(templateName)) {
                            String direction = selectFile.getDirection();
                            if("portrait".equalsIgnoreCase(direction)) {
                                // From the stored file, so a second push is not turned twice.
                                Bitmap bitmap = Common.openBMP(context, userDir, selectFile.getFilename());
                                bitmap = Common.rotateImage(bitmap, 90);
                                selectFile.setBitmap(bitmap);
                            }
                        }
                    }

                    PushImagesDialog pushImagesDialog = new PushImagesDialog(context, new PushImagesCallback() {
                        @Override
                        public void onPositiveButtonClicked(final List<DeviceParams> tasks, boolean swLED1, boolean swLED2, boolean swLED3) {
                            // An empty task list starts nothing and leaves the previous run's
                            // state untouched.
                            if(tasks.size() == 0) return;

                            isOpenLED1 = swLED1;
                            isOpenLED2 = swLED2;
                            isOpenLED3 = swLED3;

                            // The result of runImageTask is not checked here; a refused first push
                            // only shows its own toast.
                            currentIndex = 0;
                            currentTasks = tasks;
                            runImageTask();

                            Common.showToast(context, getResources().getString(R.string.task_start) + " " + tasks.size());
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    });
                    pushImagesDialog.showDialog(selectFiles, devicePanel, deviceMac);
                }
            });

            // Created once per view and shared by every task of a run through onImageWrite.
            progressBarDialog = new ProgressBarDialog(context);

            // imageFiles is filled before the adapter is created, so the first layout already has
            // data.
            getBMPfileNames();
            recyclerView = view.findViewById(R.id.rvImages);
            // Three-column vertical staggered grid.
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            cardAdapter = new CardAdapter(getContext(), imageFiles);
            recyclerView.setAdapter(cardAdapter);
        }

        return view;
    }

    /**
     * Starts the task at currentIndex. Returns false when no task is left or the push command is
     * refused. Sets the high priority for the transfer and locks pushing while it runs.
     */
    private boolean runImageTask() {
        // Also guards the FINISH and ERROR paths, which call this after incrementing currentIndex.
        if(currentIndex >= currentTasks.size()) return false;

        DeviceParams task = currentTasks.get(currentIndex);

        // high priority during the transfer
        bleUtil.changeConnectionPriority(deviceMac, BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        Bitmap bitmap = task.getImage();
        String direction = task.getDirection();

        // Portrait tasks are turned 90 degrees here, just before sending.
        if("portrait".equalsIgnoreCase(direction)) {
            bitmap = Common.rotateImage(bitmap, 90);
        }

        // true only means the command was accepted; progress and the outcome arrive later through
        // onImageWrite.
        boolean result = bleUtil.pushImage(deviceMac, devicePanel, bitmap, task.getPage(), task.getAction());
        if(result) {
            isLocked = true;
        } else {
            Common.showToast(context, "Send image command error");
            return false;
        }

        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The flags are cleared; setSwitches fills them again when an LED read arrives.
        super.onResume();
        isOpenLED1 = false;
        isOpenLED2 = false;
        isOpenLED3 = false;
        // The listener is added before connect so no connection event is missed.
        bleUtil.addConnectListener(deviceMac, bleConnectListener);
        bleUtil.connect(deviceMac, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the off timer so it does not fire after the fragment leaves.
        ledLightHandler.removeCallbacks(ledOffRunnable);
        // The off write is sent before the listener is removed and the link dropped.
        bleUtil.writeLED(deviceMac, false, false, false);
        Common.showToast(context, "Disconnect! Turn Off LED Lights");
        bleUtil.removeConnectListener(deviceMac);
        bleUtil.disconnect(deviceMac);
    }

    /**
     * Bits 0, 1 and 2 map to LED1, LED2 and LED3; every byte overwrites the previous result, so
     * the last byte wins. Example: {0x05} checks LED1 and LED3 and clears LED2.
     */
    private void setSwitches(byte[] data) {
        for(int i = 0; i < data.length; i++) {
            int swLED1 = data[i] & 0x01;
            int swLED2 = data[i] & 0x02;
            int swLED3 = data[i] & 0x04;

            if(swLED1 == 0x01) {
                this.swLED1.setChecked(true);
                isOpenLED1 = true;
            } else {
                this.swLED1.setChecked(false);
                isOpenLED1 = false;
            }

            if(swLED2 == 0x02) {
                this.swLED2.setChecked(true);
                isOpenLED2 = true;
            } else {
                this.swLED2.setChecked(false);
                isOpenLED2 = false;
            }

            if(swLED3 == 0x04) {
                this.swLED3.setChecked(true);
                isOpenLED3 = true;
            } else {
                this.swLED3.setChecked(false);
                isOpenLED3 = false;
            }
        }
    }

    /**
     * Listeners are removed first so later setChecked calls send no writes; pushing is locked at
     * the same time.
     */
    private void disableSwitches() {
        isLocked = true;
        unregisterSwitchEvents();
        this.swLED1.setClickable(false);
        this.swLED2.setClickable(false);
        this.swLED3.setClickable(false);
    }

    /**
     * Re-attaches the listeners and unlocks pushing; called only from the LED read and write
     * callbacks.
     */
    private void enableSwitches() {
        isLocked = false;
        registerSwitchEvents();
        this.swLED1.setClickable(true);
        this.swLED2.setClickable(true);
        this.swLED3.setClickable(true);
    }
    /**
     * Each toggle sends all three states, taking the other two from the flags, then locks the
     * switches until onLEDWrite confirms and re-enables them.
     */
    public void registerSwitchEvents() {
        // switch LED1
        this.swLED1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
               isOpenLED1 = isChecked;
               bleUtil.writeLED(deviceMac, isOpenLED1, isOpenLED2, isOpenLED3);
               disableSwitches();
            }
        });

        // switch LED2
        this.swLED2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isOpenLED2 = isChecked;
                bleUtil.writeLED(deviceMac, isOpenLED1, isOpenLED2, isOpenLED3);
                disableSwitches();
            }
        });

        // switch LED3
        this.swLED3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isOpenLED3 = isChecked;
                bleUtil.writeLED(deviceMac, isOpenLED1, isOpenLED2, isOpenLED3);
                disableSwitches();
            }
        });
    }

    public void unregisterSwitchEvents() {
        this.swLED1.setOnCheckedChangeListener(null);
        this.swLED2.setOnCheckedChangeListener(null);
        this.swLED3.setOnCheckedChangeListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.nav_status:
                // Tapping the status icon reconnects the device.
                bleUtil.reconnect(deviceMac, false);
                Toast.makeText(context, R.string.reconnect_device, Toast.LENGTH_SHORT).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_status, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Connected shows green, connecting and disconnecting show yellow, and disconnected shows
        // red. Any other value keeps the previous icon.
        switch(connectStatus) {
            case BluetoothProfile.STATE_CONNECTED:
                menu.findItem(R.id.nav_status).setIcon(R.drawable.green_led);
                break;
            case BluetoothProfile.STATE_CONNECTING:
            case BluetoothProfile.STATE_DISCONNECTING:
                menu.findItem(R.id.nav_status).setIcon(R.drawable.yellow_led);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                menu.findItem(R.id.nav_status).setIcon(R.drawable.red_led);
                break;
        }

    }

    /**
     * lid -1 stands for the "all" entry; spGroupIndex 2, for example, uses labels.get(1).getLid().
     */
    private void getBMPfileNames() {
        if(devicePanel == null) return;

        imageFiles.clear();
        int lid = -1;
        if(spGroupIndex > 0) {
            lid = labels.get(spGroupIndex - 1).getLid();
        }

        // Copied into the existing imageFiles list so the adapter keeps its reference.
        List<Image> images = mySQLiteOpenHelper.findImagesByPanelTypeAndLid(devicePanel, lid);
        for(Image image : images) {
            imageFiles.add(image);
        }
    }

    /**
     * Holds the fragment's imageFiles list and reads selectFiles, maxPage and recyclerView from
     * the enclosing fragment.
     */
    private class CardAdapter extends RecyclerView.Adapter<CardAdapter.MyViewHolder> {
        private Context context;
        private List<Image> imageFiles;

        CardAdapter(Context context, List<Image> imageFiles) {
            this.context = context;
            this.imageFiles = imageFiles;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            LinearLayout lySelect;
            TextView tvPage;
            View itemView;

            public MyViewHolder(View itemView) {
                super(itemView);

                ivImage = itemView.findViewById(R.id.ivMainImage);
                lySelect = itemView.findViewById(R.id.lySelect);
                tvPage = itemView.findViewById(R.id.tvPage);
                this.itemView = itemView;
            }
        }

        @Override
        public CardAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.itemview_device_image, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Returns before any list lookup when there is nothing to bind.
            if(imageFiles.size() == 0) return;

            Image image = imageFiles.get(position);
            final String filename = image.getName();
            final String direction = image.getDirection();
            final String templateName = image.getTemplatename();
            // Reloaded from userDir on each bind; the unrotated bitmap is what goes into
            // SelectFile.
            final Bitmap bitmap = Common.openBMP(context, userDir, filename);
            if(bitmap != null) {
               // Only EPD353 portrait images not from the INTERNAL template get a rotated preview.
               if("portrait".equalsIgnoreCase(direction)
                       && PanelType.EPD353.getValue().equalsIgnoreCase(image.getPanel())
                       && !"INTERNAL".equalsIgnoreCase(templateName)) {
                   Bitmap bitmapRotate = Common.rotateImage(bitmap, 90);
                   holder.ivImage.setImageBitmap(bitmapRotate);
               } else {
                   holder.ivImage.setImageBitmap(bitmap);
               }
            }

            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectFile selectFile = new SelectFile(position, filename, bitmap, direction, templateName);
                    // indexOf matches using SelectFile's equals, so a tap on a selected card finds
                    // its entry.
                    int index = selectFiles.indexOf(selectFile);
                    if(index == -1) { // not selected
                        // Example: on an EPD353 panel with 2 cards already selected, a third tap
                        // only shows the limit toast.
                        if(selectFiles.size() >= maxPage) {
                            Common.showToast(context, R.string.reach_max_page);
                        } else {
                            // The new card's page number is the list size after it is added.
                            holder.tvPage.setText(""+(selectFiles.size() + 1));
                            holder.lySelect.setVisibility(View.VISIBLE);
                            selectFiles.add(selectFile);
                        }
                    } else { // selected
                        selectFiles.remove(index);
                        holder.lySelect.setVisibility(View.INVISIBLE);

                        // renumber the remaining selections
                        for(int i = 0; i < selectFiles.size(); i++) {

                            int pos = selectFiles.get(i).getPosition();
                            MyViewHolder selectedHolder = (MyViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
                            if(selectedHolder != null) {
                                selectedHolder.tvPage.setText("" + (i + 1));
                            }
                        }
                    }

                    // The action buttons are visible only while something is selected.
                    if(selectFiles.size() > 0) {
                        lyButtons.setVisibility(View.VISIBLE);
                    } else {
                        lyButtons.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return imageFiles.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every card its own view type, so RecyclerView never
            // reuses a holder across positions and a selection overlay stays on its own card.
            return position;
        }
    }
}
