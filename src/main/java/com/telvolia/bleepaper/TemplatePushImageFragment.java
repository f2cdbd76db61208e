/*
 * Lists nearby Bluetooth LE panels of the chosen panel type and pushes one stored template image
 * to each device the user ticks. Scan results from BLEUtil go into deviceListFull and the shown
 * deviceList; the adapter's filter narrows deviceList, and touches on rows change selectDevices.
 * Pushing runs a secret check, then PushImageDialog, then one BLETaskHandler per selected device,
 * all tracked in runningTasks. checkTasksFinished ends the run once no task is still INITIAL, and
 * removes the devices that succeeded. The isLocked flag blocks scanning, selection and a second
 * push until that run ends.
 */
package com.telvolia.bleepaper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.bleepaper.bean.Device;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.RunningTask;
import com.telvolia.bleepaper.bean.RunningTaskStatus;
import com.telvolia.bleepaper.bean.TaskType;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.dialog.PushImageCallback;
import com.telvolia.bleepaper.dialog.PushImageDialog;
import com.telvolia.bleepaper.dialog.SecretKeyFinalCallback;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.RecyclerItemClickListener;
import com.telvolia.bleepaper.utils.WrapContentStaggeredGridLayoutManager;
import com.telvolia.bleepaper.utils.ble.BLEScanListener;
import com.telvolia.bleepaper.utils.ble.BLETaskHandler;
import com.telvolia.bleepaper.utils.ble.BLETaskHandlerCallback;
import com.telvolia.bleepaper.utils.ble.BLEUtil;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TemplatePushImageFragment extends Fragment {

    public final static String TAG = "TemplatePushImage";

    /**
     * Request code for the Bluetooth enable prompt, told apart from the QR scanner result in
     * onActivityResult.
     */
    private static final int REQ_ENABLE_BT = 0x001;

    private Context context;
    private Activity mainActivity;
    /**
     * Template picture loaded in onCreate; it is never changed, so each push rotates a copy of it.
     */
    private Bitmap bitmap;
    /**
     * Image the dialog returned, rotated for portrait; startRunningTasks sends this one to every
     * device.
     */
    private Bitmap finalBitmap;
    private Button btnPushImage;
    private Fragment self;
    private DeviceAdapter deviceAdapter;
    private LinearLayout lyButtons;
    private TextView tvDevices;

    /**
     * Kept as EPD250 unless the "panelType" argument matches the value of some PanelType; scan
     * results of any other type are dropped.
     */
    private PanelType selPanelType = PanelType.EPD250;
    private String userDir;
    private String preTitle = "", direction = "", templateName = "";
    private int page = 1;
    private int action = 1;
    private Handler qrCodeHandler;
    int maxPage = 5;
    private int degrees[];
    private int indexDegree = 0;

    private BLEUtil bleUtil = BLEUtil.getInstance();
    private Timer timer = null;
    private boolean isLocked = false; // tasks are running

    /**
     * Devices on screen, which the search filter narrows; the adapter holds this same list object,
     * so clearing it here empties the view.
     */
    private ArrayList<Device> deviceList = new ArrayList<>();
    /**
     * Every device found by the current scan, whatever the filter shows; the filter and the sort
     * both start from it.
     */
    private ArrayList<Device> deviceListFull = new ArrayList<>();
    /**
     * MAC addresses whose push succeeded; the scan listener skips them, and nothing in this class
     * removes entries, so they stay hidden for the fragment's life.
     */
    private Set<String> deviceMacsTaskDone = new HashSet<>(); // pushed images successfully
    /**
     * Ticked devices keyed by MAC, so ticking the same device twice keeps one entry.
     */
    private Map<String, Device> selectDevices = new HashMap<>();
    /**
     * One task per MAC for the current push; setLocked replaces it with an empty map both when a
     * run starts and when it ends.
     */
    private Map<String, RunningTask> runningTasks = new HashMap<>();
    private MenuItem navSearch, navScan;
    private SearchView searchView;
    /**
     * Last sort menu chosen, or -1 if none; reused to order the push queue.
     */
    private int currentMenuId = -1; // current sort type
    /**
     * Set while the QR scanner activity is open, so onPause keeps the lists and selection.
     */
    private boolean isQRCodeScanning = false;
    /**
     * Text of the last QR result, read later by qrCodeRunnable.
     */
    private String contentQRCode = new String();

    public TemplatePushImageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields hold the hosting activity, which must be an AppCompatActivity because
        // onCreateView casts it for the action bar.
        context = getActivity();
        mainActivity = getActivity();
        self = this;
        setHasOptionsMenu(true);
        userDir = SystemConfig.getInstance().getUserDir();
        qrCodeHandler = new Handler();

        if (getArguments() != null) {
            Bundle args = getArguments();
            // Each argument is read with getSerializable and cast to String; a missing key leaves
            // that value null.
            preTitle = (String) args.getSerializable("preTitle");
            String filename = (String) args.getSerializable("filename");
            direction = (String) args.getSerializable("direction");
            templateName = (String) args.getSerializable("templateName");
            // The bitmap stays null if the file cannot be opened; the push button then shows
            // image_missing and stops.
            bitmap = Common.openBMP(context, userDir, filename);

            String selPanelTypeName = (String) args.getSerializable("panelType");
            if (selPanelTypeName != null) {
                // Linear search over the enum values; the first whose getValue equals the argument
                // wins, and no match keeps the default.
                for (PanelType panelType : PanelType.values()) {
                    if (panelType.getValue().equals(selPanelTypeName)) {
                        selPanelType = panelType;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar bar = ((AppCompatActivity) context).getSupportActionBar();
        // The title joins the caller's preTitle with the push-image label, e.g. "Shop A | Push
        // image".
        bar.setTitle(preTitle + " | " + getResources().getString(R.string.title_push_image));
        ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        View view = inflater.inflate(R.layout.fragment_template_push_image, container, false);

        lyButtons = view.findViewById(R.id.lyButtons);
        Button btnSelectAll = view.findViewById(R.id.btnSelectAll);
        btnPushImage = view.findViewById(R.id.btnPushImage);
        tvDevices = view.findViewById(R.id.tvDevices);

        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocked) {
                    Common.showToast(context, R.string.please_wait);
                    return;
                }

                // Selects only the devices currently shown, so with a filter active the hidden
                // ones are not added.
                for (int i=0; i<deviceList.size(); ++i) {
                    Device device = deviceList.get(i);
                    selectDevices.put(device.getMac(), device);
                }
                // Rebinding ticks each box from selectDevices, and its listener then writes the
                // new count on the push button.
                deviceAdapter.notifyDataSetChanged();
            }
        });

        btnPushImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1. check if is locked
                if (isLocked) {
                    Common.showToast(context, R.string.please_wait);
                    return;
                }
                // 2. check if bitmap is null
                if (bitmap == null) {
                    Common.showToast(context, R.string.image_missing);
                    return;
                }
                // 3. check if selectedDevices > 0
                if (selectDevices.keySet().size() == 0) {
                    Common.showToast(context, R.string.at_least_select_one_device);
                    return;
                }

                // 4. check if secret key is correct

                //5. push image
                Common.secretChecker(context, new SecretKeyFinalCallback() {
                    @Override
                    public void onFinished(boolean result) {
                        if (!result) {
                            return;
                        }

                        // target direction: a turned copy, so each push starts from the stored
                        // picture
                        Bitmap pushBitmap = bitmap;
                        // The INTERNAL template and landscape templates are shown in the dialog as
                        // stored.
                        if (!"INTERNAL".equals(templateName)) {
                            if ("portrait".equalsIgnoreCase(direction)) {
                                pushBitmap = Common.rotateImage(bitmap, 90);
                            }
                        }

                        PushImageDialog pushDialog = new PushImageDialog(context, new PushImageCallback() {
                            @Override
                            public void onPositiveButtonClicked(Bitmap finalBMP, int page, int action, boolean isOpenLED1, boolean isOpenLED2, boolean isOpenLED3) {
                                // target direction
                                finalBitmap = finalBMP;
                                // Portrait images are turned 90 degrees again, whatever the
                                // template, before being sent; a landscape image is sent as the
                                // dialog returned it.
                                if ("portrait".equalsIgnoreCase(direction)) {
                                    finalBitmap = Common.rotateImage(finalBitmap, 90);
                                }
                                // Locking first also resets runningTasks, so startRunningTasks
                                // fills a fresh map; stopping the scan keeps its timer from
                                // refreshing while tasks run.
                                setLocked(true);
                                stopScan();
                                startRunningTasks(page, action);
                                // The toast shows the number of selected devices, e.g. "Task start
                                // 3".
                                Common.showToast(context, getResources().getString(R.string.task_start) + " " + selectDevices.keySet().size());
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        });
                        pushDialog.showDialog(pushBitmap, selPanelType);
                    }
                });

            }
        });


        // Device List
        RecyclerView rvDevices = view.findViewById(R.id.rvDevices);
        rvDevices.setLayoutManager(new WrapContentStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        deviceAdapter = new DeviceAdapter(context, deviceList, deviceListFull);
        rvDevices.setAdapter(deviceAdapter);

        rvDevices.addOnItemTouchListener(new RecyclerItemClickListener(context, rvDevices, new RecyclerItemClickListener.OnItemClickListener() {

            // Shared by every row; it holds the handler of the last long-pressed device, which
            // onTouchUp later tells to close the lights.
            BLETaskHandler bleTaskHandler = null;

            @Override
            public void onLongItemClick(View view, int position) {
                Log.e(TAG, "onLongItemClick: position: " + position);

                // Touch positions can be -1 or past the end after the list changed, so they are
                // checked before indexing.
                if (position < 0 || position >= deviceList.size()) {
                    return;
                }

                if (isLocked) {
                    Common.showToast(context, R.string.please_wait);
                    return;
                }

                LinearLayout lyItem = view.findViewById(R.id.lyItem);
                if (lyItem == null) {
                    return;
                }

                // Grey marks the row whose device is blinking, until onTouchUp turns it white
                // again.
                lyItem.setBackgroundColor(Color.LTGRAY);

                Device device = deviceList.get(position);
                // Starts LED blinking on the pressed device; the handler is kept so the release
                // can close it.
                bleTaskHandler = startOpenLEDLights(device);
            }

            @Override
            public void onTouchDown(View view, int position) {
                Log.e(TAG, "onTouchDown: position: " + position);
            }

            @Override
            public void onTouchUp(View view, int position) {
                Log.e(TAG, "onTouchUp: position: " + position);

                if (position < 0 || position >= deviceList.size()) {
                    return;
                }

                if (isLocked) {
                    Common.showToast(context, R.string.please_wait);
                    return;
                }

                LinearLayout lyItem = view.findViewById(R.id.lyItem);
                CheckBox cbDevice = view.findViewById(R.id.cbDevice);
                if (lyItem == null || cbDevice == null) {
                    return;
                }

                lyItem.setBackgroundColor(Color.WHITE);
                if (bleTaskHandler != null) {
                    // Switches the lights off and disconnects the device blinked by the last long
                    // press, if any.
                    bleTaskHandler.disconnectAfterCloseLEDLights();
                }
                // Clears the status text the LED task left on this row.
                deviceList.get(position).setMessage("");
                refreshDeviceAdapterUI();

                // Flipping the box fires the adapter's listener, which adds or removes the device
                // in selectDevices and updates the button count.
                if (cbDevice.isChecked()) {
                    cbDevice.setChecked(false);
                } else {
                    cbDevice.setChecked(true);
                }
            }

        }));

        // Scan results only reach this fragment while the listener is added; onDestroyView removes
        // it.
        bleUtil.addScanListener(bleScanListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unlocking also empties runningTasks, so task callbacks arriving afterwards find no entry
        // and are ignored by checkTasksFinished.
        setLocked(false);
        selectDevices = new HashMap<>();
        bleUtil.removeScanListener(bleScanListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When Bluetooth is not usable the system asks to enable it, and the scan waits for
        // onActivityResult.
        if (!bleUtil.isValid()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQ_ENABLE_BT);
            return;
        }
        // Lists and selection that onPause kept for the QR scanner stay; after any other pause
        // they are empty and the scan starts clear.
        startScan(deviceListFull.isEmpty());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_ENABLE_BT) {
            // A refused request closes the whole activity; any other result starts a fresh scan
            // with cleared lists.
            if (resultCode == Activity.RESULT_CANCELED) {
                // Bluetooth was not enabled, close the activity
                mainActivity.finish();
            } else {
                startScan();
            }
        } else {
            // handle qr code result
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                isQRCodeScanning = false;
                // Null contents mean the scan was cancelled, so the search stays as it was.
                if (result.getContents() != null) {
                    contentQRCode = result.getContents();
                    removeHandler();
                    // The query is applied after 500 ms, and removing first keeps only one pending
                    // run, so the latest result wins.
                    qrCodeHandler.postDelayed(qrCodeRunnable, 500);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void removeHandler() {
        qrCodeHandler.removeCallbacks(qrCodeRunnable);
    }

    private Runnable qrCodeRunnable = new Runnable() {
        @Override
        public void run() {
            removeHandler();
            // The menu may not exist yet after returning from the scanner; without it the result
            // is not applied.
            if (navSearch != null && searchView != null) {
                navSearch.expandActionView();
                // Setting the query without submitting still calls onQueryTextChange, so the list
                // is filtered by the scanned text.
                searchView.setQuery(contentQRCode, false);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Scanning stops on every pause, including the trip to the QR scanner.
        stopScan();

        if (isQRCodeScanning) {
            return;
        }

        // Leaving the screen during a push disconnects every running device, and the toast tells
        // the user the jobs were ended.
        if (runningTasks.keySet().size() > 0) { // terminate all jobs
            for (String mac : runningTasks.keySet()) {
                runningTasks.get(mac).getBleTaskHandler().disconnect();
            }
            Common.showToast(context, R.string.terminate_all_jobs);
        }

        // Cleared lists make onResume start a new scan from nothing.
        deviceList.clear();
        deviceListFull.clear();
        selectDevices = new HashMap<>();
        setLocked(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_search, menu);

        navSearch = menu.findItem(R.id.nav_search);
        navScan = menu.findItem(R.id.nav_scan);
        MenuItem sortType = menu.findItem(R.id.nav_sort_type);
        MenuItem sortTypeRev = menu.findItem(R.id.nav_sort_type_rev);
        MenuItem sortUpdate = menu.findItem(R.id.nav_sort_update);
        // Type and update sorts are hidden on this screen; the RSSI, MAC and alarm sorts stay
        // available.
        sortType.setVisible(false);
        sortTypeRev.setVisible(false);
        sortUpdate.setVisible(false);

        searchView = (SearchView) navSearch.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.hint_search_here));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return true; // handled
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                deviceAdapter.getFilter().filter(newText);
                return true; // handled
            }
        });

        // The button row is hidden while the search field is open and shown again when it closes.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                lyButtons.setVisibility(View.GONE);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                lyButtons.setVisibility(View.VISIBLE);
            }
        });
        // The scan item first shows a spinner; onScanStatusChanged removes it when scanning stops.
        createLoadingBar();
    }

    private void createLoadingBar() {
        ProgressBar pb = new ProgressBar(context);
        // Sizes are in pixels: a 70 by 70 spinner with 20 px of right padding.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(70, 70);
        pb.setLayoutParams(layoutParams);
        navScan.setActionView(pb);
        pb.setPadding(0,0,20,0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_qrcode: {
                // Marks the scan as running before the camera activity pauses this fragment.
                isQRCodeScanning = true;
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(self);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                integrator.setCaptureActivity(CustomScannerActivity.class);
                integrator.setCameraId(0);
                integrator.setBeepEnabled(true);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
                return true;
            }
            case R.id.nav_scan: {
                // A rescan would clear the lists and selection in the middle of a push, so it is
                // refused while locked.
                if (isLocked) {
                    Common.showToast(context, R.string.please_wait);
                    return true;
                }

                startScan();
                return true;
            }
            case R.id.nav_sort_type:
            case R.id.nav_sort_type_rev:
            case R.id.nav_sort_update:
            case R.id.nav_sort_rssi:
            case R.id.nav_sort_rssi_rev:
            case R.id.nav_sort_mac:
            case R.id.nav_sort_mac_rev:
            case R.id.nav_sort_alarm:
                // Both lists are sorted, so the order holds when the filter later rebuilds the
                // shown list from the full one.
                int currentMenuId = item.getItemId();
                this.currentMenuId = currentMenuId; // keep for next time

                // sort deviceListFull
                Common.sortByCurrentMenu(deviceListFull, currentMenuId);

                // sort deviceList
                if (Common.sortByCurrentMenu(deviceList, this.currentMenuId)) {
                    // The view is refreshed only when sortByCurrentMenu reports true for the shown
                    // list.
                    refreshDeviceAdapterUI();
                }
                return true;
        }
        return false;
    }

    private void startScan() {
        // Plain calls always start from empty lists and an empty selection.
        startScan(true);
    }

    private void startScan(boolean clear) {
        if (clear) {
            // Clearing also drops every tick and shows the "no devices" text until a match
            // arrives.
            deviceList.clear();
            deviceListFull.clear();
            selectDevices = new HashMap<>();
            tvDevices.setVisibility(View.VISIBLE);
        }

        bleUtil.startScan(60);

        // Only one timer runs at a time; onScanStatusChanged cancels it and sets it to null when
        // scanning stops, so the next scan creates a new one.
        if (timer == null) {
            timer = new Timer();
            // Refreshes the list once a second from the first moment, but skips while a push is
            // running because task callbacks refresh rows themselves.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // update UI
                    if (isLocked) {
                        return;
                    }
                    refreshDeviceAdapterUI();
                }
            }, 0, 1000);
        }
    }

    private void stopScan() {
        bleUtil.stopScan();
    }

    private void setLocked(boolean isLocked) {
        TemplatePushImageFragment.this.isLocked = isLocked;
        // Any task map of an earlier run is dropped whenever the lock changes, whichever way.
        runningTasks = new HashMap<>();
    }

    // Push Images
    private void startRunningTasks(int page, int action) {
        // 1. deviceList to devicesToPush
        // 2. sort device list
        List<Device> devicesToPush = new ArrayList<>();
        // The selection is copied to a list so it can be sorted and walked without touching the
        // map.
        for (String devMac : selectDevices.keySet()) {
            Device dev = selectDevices.get(devMac);
            devicesToPush.add(dev);
        }
        // Devices are started in the order of the last chosen sort, e.g. strongest RSSI first.
        Common.sortByCurrentMenu(devicesToPush, currentMenuId);

        // Every task is registered as INITIAL before any starts, so one that fails to start at
        // once does not end the run before the others are in.
        for (Device device : devicesToPush) {
            runningTasks.put(device.getMac(), new RunningTask(RunningTaskStatus.INITIAL, null));
        }

        // 3. start each ble task handler
        for (Device device : devicesToPush) {
            // Captured for the callbacks, which run later and report this device's result through
            // checkTasksFinished.
            final String mac = device.getMac();
            device.setNormal(true);
            BLETaskHandler bleTaskHandler = new BLETaskHandler(device.getMac(), new BLETaskHandlerCallback() {

                @Override
                public void onSuccess(String message) {
                    // Progress, ready and success keep the status text normal (blue); only errors
                    // turn it red.
                    device.setNormal(true);
                    device.setMessage(message);
                    checkTasksFinished(mac, RunningTaskStatus.SUCCESS);
                }

                @Override
                public void onProgress(int progress) {
                    device.setNormal(true);
                    device.setProgress(progress);
                    // Progress is shown as text too, e.g. 42 becomes "42%".
                    device.setMessage(progress + "%");
                    refreshDeviceAdapterUI();
                }

                @Override
                public void onReady(String message) {
                    device.setNormal(true);
                    device.setMessage(message);
                    refreshDeviceAdapterUI();
                }

                @Override
                public void onError(String errorMsg) {
                    device.setMessage(errorMsg);
                    device.setNormal(false);
                    // An error counts as finished, so one failed device does not hold up the end
                    // of the run.
                    checkTasksFinished(mac, RunningTaskStatus.ERROR);
                }

                @Override
                public void onFirmwareRead(String value) {

                }

                @Override
                public void onLEDRead(byte[] value) {

                }
            });

            // create a new running task and push it to list
            RunningTask runningTask = new RunningTask(RunningTaskStatus.INITIAL, bleTaskHandler);
            // Replaces the placeholder with a task that holds its handler, which onPause needs to
            // disconnect it.
            runningTasks.put(mac, runningTask);
            // The final true argument and the page and action chosen in the dialog are passed
            // straight to the handler, along with the rotated finalBitmap.
            boolean isTaskReady = bleTaskHandler.startTask(TaskType.PUSH_IMAGE, selPanelType, finalBitmap, page, action, true);

            // mark the device as failed if the task could not start
            if (!isTaskReady) {    // device not ready
                // A false return gives no callback, so the failure is recorded here as an error.
                device.setMessage(getResources().getString(R.string.device_not_ready));
                device.setNormal(false);
                checkTasksFinished(mac, RunningTaskStatus.ERROR);
            }
        }
    }

    private void checkTasksFinished(String mac, RunningTaskStatus newStatus) {
        // Callbacks for one MAC update its own entry; the map is keyed by MAC, so one device has
        // one task per run.
        RunningTask runningTask = runningTasks.get(mac);
        // A task whose run was already dropped (on destroy) is ignored.
        if (runningTask == null) {
            return;
        }
        runningTask.setStatus(newStatus);
        runningTasks.put(mac, runningTask);

        // 1. check if all tasks are done
        boolean isAllTasksFinished = true;
        // The run is finished when no task is INITIAL; e.g. two SUCCESS and one ERROR end it,
        // while one task still INITIAL keeps it going.
        for (String address : runningTasks.keySet()) {
            RunningTask task = runningTasks.get(address);
            if (task.getStatus() == RunningTaskStatus.INITIAL) {
                isAllTasksFinished = false;
            }
        }

        // 2. collect the devices whose task succeeded
        if (isAllTasksFinished) {

            Set<Device> doneDevices = new HashSet<>();
            // Only selected devices with a SUCCESS task count; failed ones stay listed and can be
            // pushed again.
            for (String macDone : selectDevices.keySet()) {
                // select done device
                RunningTask task = runningTasks.get(macDone);
                if (task != null && task.getStatus() == RunningTaskStatus.SUCCESS) {
                    Device device = selectDevices.get(macDone);
                    // Recording the MAC keeps later scan results for it out of the list.
                    deviceMacsTaskDone.add(device.getMac());
                    doneDevices.add(device);
                }
            }

            // remove done devices
            for (Device device : doneDevices) {
                // Removal goes through Device.equals, the same comparison the scan listener's
                // indexOf uses.
                deviceList.remove(device);
                deviceListFull.remove(device);
            }
            // The selection is reset after every run, so failed devices must be ticked again.
            selectDevices = new HashMap<>();

            // The final refresh also unlocks on the UI thread, which empties runningTasks.
            refreshDeviceAdapterUIAndDone();
            // no more devices on list
            if (deviceListFull.size() == 0) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvDevices.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            refreshDeviceAdapterUI();
        }
    }

    private void refreshDeviceAdapterUI() {
        // Callbacks and the scan timer run off the UI thread, so the adapter is notified through
        // runOnUiThread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    private void refreshDeviceAdapterUIAndDone() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets the button label, dropping the "(n)" count of the finished selection.
                btnPushImage.setText(getResources().getString(R.string.btn_push_image));
                deviceAdapter.notifyDataSetChanged();
                Common.showToast(context, R.string.task_all_finished);
                // Unlocking here, after the notify, lets scanning, selection and pushing start
                // again.
                setLocked(false);
                Common.ringTheBell(context);
            }
        });
    }

    private BLEScanListener bleScanListener = new BLEScanListener() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only devices whose name contains "Telvolia_" are listed; devices with no name are
            // skipped.
            if (device.getName() == null || device.getName().indexOf("Telvolia_") == -1) {
                return;
            }

            // filter panel type by selected panel type
            if (selPanelType != null) {
                // A name that maps to no panel type, or to another one, is dropped, so only
                // devices fitting the selected panel type appear.
                PanelType panelType = Common.getPanelTypeByDeviceName(device.getName());
                if (panelType == null) {
                    return;
                }
                if (!selPanelType.getValue().equals(panelType.getValue())) {
                    return;
                }
            }

            // filter device by devices which are pushed images successfully
            if (deviceMacsTaskDone.contains(device.getAddress())) {
                return;
            }

            // The first byte of the parsed manufacturer data is read as the alarm flag: 1 means
            // alarm, any other value none.
            byte[] mdRawByte = Common.parseManufacturerData(scanRecord);

            Device dev = new Device(device.getAddress());
            // The lookup goes through Device.equals with a Device built from the address alone, so
            // a repeat advert updates the listed entry instead of adding a second one.
            int index = deviceListFull.indexOf(dev);
            if (index == -1) {
                dev.setDeviceName(device.getName());
                dev.setRssi(rssi);
                dev.setAlarm(mdRawByte[0] == 1);
                dev.setProgress(0);
                dev.setMessage("");
                dev.setNormal(true);

                // add to device lists
                deviceListFull.add(dev);
                // New devices go to both lists, so they appear even while a search filter is
                // active until the filter is run again.
                deviceList.add(dev);

                tvDevices.setVisibility(View.GONE);
            } else {
                // update RSSI and alarm
                Device listedDevice = deviceListFull.get(index);
                listedDevice.setRssi(rssi);
                listedDevice.setAlarm(mdRawByte[0] == 1);
            }
        }

        @Override
        public void onScanStatusChanged(boolean isScanning) {
            // The refresh timer lives only while scanning, so it stops with the scan.
            if (!isScanning && timer != null) {
                timer.cancel();
                timer = null;
            }

            if (isScanning) {
                // The menu may not be built yet when status changes arrive, so navScan is checked
                // first.
                if (navScan != null) {
                    createLoadingBar();
                }
            } else {
                if (navScan != null) {
                    navScan.setActionView(null);
                }
            }
        }
    };

    private BLETaskHandler startOpenLEDLights(Device device) {
        // Unlike a push, this task does not go through runningTasks or the lock; its callbacks
        // only update the row.
        device.setNormal(true);
        BLETaskHandler bleTaskHandler = new BLETaskHandler(device.getMac(), new BLETaskHandlerCallback() {

            @Override
            public void onSuccess(String value) {
                device.setMessage(value);
                device.setNormal(true);
                refreshDeviceAdapterUI();
            }

            @Override
            public void onProgress(int progressCode) {

            }

            @Override
            public void onReady(String message) {
                device.setMessage(message);
                device.setNormal(true);
                refreshDeviceAdapterUI();
            }

            @Override
            public void onError(String errorMsg) {
                device.setMessage(errorMsg);
                device.setNormal(false);
                refreshDeviceAdapterUI();
            }

            @Override
            public void onFirmwareRead(String value) {

            }

            @Override
            public void onLEDRead(byte[] value) {

            }
        });

        // Asks the device to blink its LED; the returned handler lets onTouchUp close the lights
        // and disconnect.
        bleTaskHandler.startTask(TaskType.LED_LIGHT_BLINK, false, true);
        return bleTaskHandler;
    }

    /**
     * Shows deviceList and filters it by MAC, reading and writing selectDevices and the push
     * button label of the enclosing fragment.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyViewHolder> implements Filterable {

        private Context context;
        private List<Device> deviceList;
        private List<Device> deviceListFull;
        /**
         * Snapshot of deviceListFull that the filter reads, taken on each getFilter call.
         */
        private List<Device> filterSource = new ArrayList<>();

        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView tvDevice, tvMac, tvRssi, tvStatus;
            LinearLayout lyAlarm, lyRssi, lyItem;
            ConstraintLayout ctProgress;
            CheckBox cbDevice;
            ProgressBar pbProgress;

            public MyViewHolder(View view) {
                super(view);
                tvDevice = view.findViewById(R.id.tvDevice);
                tvMac = view.findViewById(R.id.tvMac);
                tvRssi = view.findViewById(R.id.tvRssi);
                tvStatus = view.findViewById(R.id.tvStatus);
                lyAlarm = view.findViewById(R.id.lyAlarm);
                lyRssi = view.findViewById(R.id.lyRssi);
                lyItem = view.findViewById(R.id.lyItem);
                ctProgress = view.findViewById(R.id.ctProgress);
                cbDevice = view.findViewById(R.id.cbDevice);
                pbProgress = view.findViewById(R.id.pbProgress);
            }
        }

        DeviceAdapter(Context context, List<Device> deviceList, List<Device> deviceListFull) {
            this.context = context;
            // Keeps the fragment's own lists, not copies, so the filter's changes to deviceList
            // are seen by the fragment too.
            this.deviceList = deviceList;
            this.deviceListFull = deviceListFull;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.itemview_template_push_image, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            Device device = deviceList.get(position);
            String mac = device.getMac();
            holder.tvDevice.setText(device.getDeviceName());
            holder.tvMac.setText(mac);
            int rssi = device.getRssi();
            holder.tvRssi.setText("" + rssi);

            Drawable background = holder.lyRssi.getBackground();
            int color;
            // RSSI bands in dBm: -40 and above is dark green, each lower band shifts toward
            // yellow, and below -90 is deep yellow; e.g. -85 falls in -90 to -80, giving washed
            // out yellow.
            if (rssi >= -40) {
                color = Color.parseColor("#1E9600"); // dark green
            } else if (rssi < -40 && rssi >= -60) {
                color = Color.parseColor("#39a000"); // green
            } else if (rssi < -60 && rssi >= -70) {
                color = Color.parseColor("#60af01"); // soft green
            } else if (rssi < -70 && rssi >= -80) {
                color = Color.parseColor("#96c703"); // brownish yellow
            } else if (rssi < -80 && rssi >= -90) {
                color = Color.parseColor("#c5da02"); // washed out yellow
            } else {
                color = Color.parseColor("#FFF200"); // deep yellow
            }

            // The colour is applied to the drawable the layout gave the RSSI box; other drawable
            // kinds keep their colour.
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(color);
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(color);
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(color);
            }

            if (device.isAlarm()) {
                holder.lyAlarm.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same with or without an
                // alarm.
                holder.lyAlarm.setVisibility(View.INVISIBLE);
            }

            holder.pbProgress.setProgress(device.getProgress());

            // A null or empty message hides the status line; the LED release clears it this way.
            if (device.getMessage() != null && !"".equals(device.getMessage())) {
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(device.getMessage());

                if (device.isNormal()) {
                    holder.tvStatus.setTextColor(Color.parseColor("#FF00427F")); // dark blue
                } else {
                    holder.tvStatus.setTextColor(Color.RED);
                }
            } else {
                holder.tvStatus.setVisibility(View.GONE);
            }

            // The listener is set before the checked state is restored, so a recycled row never
            // reports to the device it showed before.
            holder.cbDevice.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked){
                    if (isChecked) {
                        // Adding a device already in the map only replaces its entry, so the count
                        // shown stays right when rebinding ticks a box again.
                        selectDevices.put(mac, device);
                        btnPushImage.setText(getResources().getString(R.string.btn_push_image) + " (" + selectDevices.size() + ")");
                    } else {
                        selectDevices.remove(mac);
                        if (selectDevices.size() > 0) {
                            btnPushImage.setText(getResources().getString(R.string.btn_push_image) + " (" + selectDevices.size() + ")");
                        } else {
                            btnPushImage.setText(getResources().getString(R.string.btn_push_image));
                        }
                    }
                }
            });

            // restore the checked state from the selection
            if (selectDevices != null && selectDevices.containsKey(mac)) {
                holder.cbDevice.setChecked(true);
            } else {
                holder.cbDevice.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            return deviceList.size();
        }

        @Override
        public Filter getFilter() {
            // The filter runs on a worker thread, so it walks a copy of the list taken here, on
            // the UI thread, where scan results change it.
            filterSource = new ArrayList<>(deviceListFull);
            return myFilter;
        }

        private Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Device> filteredList = new ArrayList<>();
                // An empty query shows every device found so far.
                if (constraint == null || constraint.length() == 0) {
                    filteredList.addAll(filterSource);
                } else {
                    // Matching ignores case and surrounding spaces; e.g. " ab:cd" matches a MAC
                    // containing "AB:CD".
                    String filterPattern = constraint.toString().toLowerCase().trim();

                    // match by MAC address
                    for (Device device : filterSource) {
                        if (device.getMac().toLowerCase().contains(filterPattern)){
                            filteredList.add(device);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The results replace the fragment's shown list in place, since deviceList is that
                // same object.
                deviceList.clear();
                deviceList.addAll((List)results.values);
                notifyDataSetChanged();
            }
        };

    }
}
