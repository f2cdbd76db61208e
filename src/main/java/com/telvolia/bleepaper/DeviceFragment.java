/*
 * Lists the BLE devices found by scanning and pushes images to a chosen set of them as one batch.
 * A device is listed when its name contains a fixed marker and its scan record yields manufacturer
 * data. Users can search by MAC, typed or read from a QR code, sort the list, press and hold a row
 * to blink its LEDs, and swipe a row to bind a template or open its detail page. Scan results go
 * through bleScanListener into deviceListFull and deviceList. A one-second timer refreshes the
 * list while the fragment is unlocked. A push locks the fragment, stops the scan and starts one
 * BLETaskHandler per device; checkTasksFinished records each outcome in runningTasks and unlocks
 * once no entry is INITIAL.
 */
package com.telvolia.bleepaper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.bleepaper.bean.Device;
import com.telvolia.bleepaper.bean.DeviceParams;
import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.RunningTask;
import com.telvolia.bleepaper.bean.RunningTaskStatus;
import com.telvolia.bleepaper.bean.TaskType;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.dialog.BindTemplateCallback;
import com.telvolia.bleepaper.dialog.BindTemplateDialog;
import com.telvolia.bleepaper.dialog.PushImageBatchCallback;
import com.telvolia.bleepaper.dialog.PushImageBatchDialog;
import com.telvolia.bleepaper.dialog.SecretKeyFinalCallback;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.RecyclerItemClickListener;
import com.telvolia.bleepaper.utils.WrapContentStaggeredGridLayoutManager;
import com.telvolia.bleepaper.utils.ble.BLEScanListener;
import com.telvolia.bleepaper.utils.ble.BLETaskHandler;
import com.telvolia.bleepaper.utils.ble.BLETaskHandlerCallback;
import com.telvolia.bleepaper.utils.ble.BLEUtil;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceFragment extends Fragment {

    private final static String TAG = "DeviceFragment";
    /**
     * Shared BLE singleton: the scan listener is added to it in onCreateView and removed in
     * onDestroyView, so results only reach this fragment while its view exists.
     */
    private BLEUtil bleUtil = BLEUtil.getInstance();
    private LinearLayout lyButtons;
    private Button btnSelectAll, btnPushImage;
    private TextView tvDevices;
    private RecyclerView recyclerView;
    /**
     * Non-null only while the refresh task is scheduled; onScanStatusChanged cancels and nulls it
     * when scanning stops, so startScan creates at most one timer at a time.
     */
    private Timer timer = null;
    /**
     * True from the start of a push batch until every task ends, or until pause or view
     * destruction. While true, the buttons, row touches and rescan item only show a please-wait
     * toast, and the timer skips its refreshes.
     */
    private boolean isLocked = false;
    /**
     * deviceListFull holds every device seen in this scan and deviceList the filtered subset the
     * adapter shows. Both hold the same Device objects, so setter calls show in either. The
     * adapter keeps references to these two lists, so they are only ever changed in place and
     * never reassigned.
     */
    private ArrayList<Device> deviceList = new ArrayList<>(), deviceListFull = new ArrayList<>();
    private DeviceAdapter deviceAdapter;

    /**
     * Selected devices keyed by MAC. Resets replace the map rather than clear it; the adapter and
     * task code read the field each time, so they always see the current map.
     */
    private Map<String, Device> selectDevices = new HashMap<>();

    private Context context;
    private Fragment self;
    private Activity mainActivity;
    private MySQLiteOpenHelper mySQLiteOpenHelper;
    private MenuItem navSearch, navScan;
    private SearchView searchView;
    /**
     * One entry per MAC in the current push batch. The batch counts as finished when no entry
     * still has status INITIAL.
     */
    private Map<String, RunningTask> runningTasks = new HashMap<>();
    /**
     * Push parameters per MAC for the current batch, filled in startRunningTasks and read back
     * there when each task starts.
     */
    private Map<String, DeviceParams> deviceParamsMap = new HashMap<>();
    /**
     * Stays -1 until a sort item is picked; passed to Common.sortByCurrentMenu both for the list
     * and for the order of devices shown in the push dialog.
     */
    private int currentMenuId = -1;

    // for QR code scan.
    private boolean isQRCodeScanning = false;
    /**
     * Text of the last QR scan, read later by qrCodeRunnable.
     */
    private String contentQRCode = new String();
    private Handler qrCodeHandler;
    /**
     * Runs 500 ms after a QR result. It expands the search item and sets the scanned text as the
     * query without submitting it, so the query listener filters the list by that text.
     */
    private Runnable qrCodeRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending post of this runnable so that only one run takes effect.
            removeHandler();
            // navSearch and searchView stay null until onCreateOptionsMenu has run, so a result
            // that arrives earlier is dropped.
            if (navSearch != null) {
                if (searchView != null) {
                    navSearch.expandActionView();
                    searchView.setQuery(contentQRCode, false);
                }
            }
        }
    };

    // Device Activity Setup
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        // context and mainActivity are both the host activity; onCreateView casts context to
        // AppCompatActivity to reach the action bar.
        context = getActivity();
        mainActivity = getActivity();
        self = this;
        // Database helper used to look up a device's binding when it is first scanned, to bind or
        // unbind templates, and to stamp the update time when a task ends.
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);

        // A Handler created here is bound to the looper of the thread running onCreate, so
        // qrCodeRunnable runs on that thread.
        qrCodeHandler = new Handler();
    }

    // Inflate Views into Layout and Obtain Views
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((AppCompatActivity) context).getSupportActionBar().setTitle(R.string.title_device_management);
        ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Inflated without attaching to container; the fragment manager adds the view to it.
        View view = inflater.inflate(R.layout.fragment_device, container, false);

        // lyButtons holds the two action buttons; it is hidden while the search view is attached.
        lyButtons = view.findViewById(R.id.lyButtons);
        btnSelectAll = view.findViewById(R.id.btnSelectAll);
        btnPushImage = view.findViewById(R.id.btnPushImage);
        tvDevices = view.findViewById(R.id.tvDevices);

        // Select-all adds only the rows currently shown (deviceList, after filtering) and keeps
        // every earlier selection.
        btnSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isLocked) {

                    Common.showToast(context, R.string.please_wait);
                    return;
                }

                for (int i = 0; i < deviceList.size(); i++) {

                    Device device = deviceList.get(i);
                    // Rows without a bound template are skipped because a push needs a template.
                    if (device.getTemplateName() != null)
                        selectDevices.put(device.getMac(), device);
                }

                // update view
                deviceAdapter.notifyDataSetChanged();
            }
        });

        // Push flow: check the lock, require a non-empty selection in which every device has a
        // template name and a code, pass the secret-key check, then show the batch dialog; its
        // positive button starts the tasks.
        btnPushImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isLocked) {

                    Common.showToast(context, R.string.please_wait);
                    return;
                }

                // Counting keys: the same MAC cannot be selected twice.
                int selectCount = selectDevices.keySet().size();
                if (selectCount == 0) {
                    Common.showToast(context, R.string.at_least_select_one_device);
                    return;
                }

                // Check all selected device with NA.
                Set<String> deviceKeys = selectDevices.keySet();
                // One device missing a template name or code cancels the whole push with a single
                // toast, before the secret check runs.
                for (String mac : deviceKeys) {

                    Device device = selectDevices.get(mac);
                    if (device.getTemplateName() == null || device.getCode() == null) {
                        Common.showToast(context, R.string.some_devices_no_binding_data);
                        return;
                    }
                }

                // check secret key before push.
                Common.secretChecker(context, new SecretKeyFinalCallback() {

                    @Override
                    public void onFinished(boolean isSuccess) {

                        // A failed or cancelled secret check leaves everything unchanged.
                        if (!isSuccess) return;

                        // The dialog returns one list of DeviceParams; the fragment is locked and
                        // scanning stopped before the tasks start.
                        PushImageBatchDialog pushImageBatchDialog =
                                new PushImageBatchDialog(context,
                                        new PushImageBatchCallback() {

                                            @Override
                                            public void onPositiveButtonClicked(List<DeviceParams> deviceParamsList) {

                                                // lock device(s) list and stop ble scan.
                                                setLocked(true);
                                                stopScan();

                                                //簡易方法,只有EPD353 rotate
                                                for (DeviceParams deviceParams: deviceParamsList) {
                                                    // Only images for a portrait direction (matched
                                                    // ignoring case) on an EPD353 panel (matched
                                                    // exactly) are turned 90 degrees before sending;
                                                    // every other image is sent unchanged.
                                                    if(("portrait").equalsIgnoreCase(deviceParams.getDirection())) {
                                                        if(PanelType.EPD353.getValue().equals(deviceParams.getPanelType())) {
                                                            deviceParams.setImage(Common.rotateImage(deviceParams.getImage(), 90));
                                                        }
                                                    }
                                                }

                                                // start job(s) on selected devices.
                                                startRunningTasks(deviceParamsList);

                                                // report number of started tasks.
                                                Common.showToast(context,
                                                        getResources().getString(R.string.task_start) + " " +
                                                                deviceParamsList.size());
                                            }

                                            @Override
                                            public void onNegativeButtonClicked() {

                                                // do nothing.
                                            }
                                        });

                        // The map has no stable order, so its values are copied into a list and
                        // sorted by the current menu choice before the dialog shows them.
                        List<Device> selectDeviceList = new ArrayList<>();
                        Set<String> deviceKeys = selectDevices.keySet();
                        for (String mac : deviceKeys) {

                            selectDeviceList.add(selectDevices.get(mac));
                        }

                        // sort device list.
                        Common.sortByCurrentMenu(selectDeviceList, currentMenuId);

                        // show push image dialog.
                        pushImageBatchDialog.showDialog(selectDeviceList);
                    }
                });
            }
        });

        // Configure RecyclerView
        recyclerView = view.findViewById(R.id.rvDevices);
        // A staggered grid with a single vertical span lays the rows out as a plain list.
        final StaggeredGridLayoutManager sGridLayoutManager =
                new WrapContentStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(sGridLayoutManager);

        // set adapter.
        deviceAdapter = new DeviceAdapter(context, deviceList, deviceListFull);
        recyclerView.setAdapter(deviceAdapter);

        // 註冊點擊事件
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

                    // Shared by both callbacks: a long press stores the handler of the LED blink
                    // it started, and the following touch-up uses it to stop the blink, so the
                    // LEDs blink while the row is held.
                    private BLETaskHandler bleTaskHandler = null;

                    @Override
                    public void onLongItemClick(View view, int position) {

                        Log.e(TAG, "onLongItemClick: position: " + position);

                        // Ignores positions outside the current list, which can change between the
                        // touch and this call.
                        if (position < 0 || position >= deviceList.size())
                            return;

                        if (isLocked) {

                            Common.showToast(context, R.string.please_wait);
                            return;
                        }

                        // The pressed row turns light gray while the blink runs and goes back to
                        // white on release or when the task cannot start.
                        LinearLayout lyItem = view.findViewById(R.id.lyItem);
                        if (lyItem == null)
                            return;

                        lyItem.setBackgroundColor(Color.LTGRAY);
                        Device device = deviceList.get(position);
                        // startOpenLEDLights returns null when the task did not start.
                        bleTaskHandler = startOpenLEDLights(device);
                        if (bleTaskHandler == null) {

                            // showToasts posts the toast to the UI thread.
                            showToasts(R.string.device_not_ready);
                            lyItem.setBackgroundColor(Color.WHITE);
                        }
                    }

                    @Override
                    public void onTouchDown(View view, int position) {

                        Log.e(TAG, "onTouchDown: position: " + position);
                    }

                    @Override
                    public void onTouchUp(View view, int position) {

                        Log.e(TAG, "onTouchUp: position: " + position);

                        if (position < 0 || position >= deviceList.size())
                            return;

                        if (isLocked) {

                            Common.showToast(context, R.string.please_wait);
                            return;
                        }

                        LinearLayout lyItem = view.findViewById(R.id.lyItem);
                        CheckBox cbDevice = view.findViewById(R.id.cbDevice);
                        if (lyItem == null || cbDevice == null)
                            return;

                        lyItem.setBackgroundColor(Color.WHITE);
                        // Ends the blink from the last long press and closes the connection after
                        // the LEDs are switched off.
                        if (bleTaskHandler != null) {

                            bleTaskHandler.disconnectAfterCloseLEDLights();
                        }

                        Device device = deviceList.get(position);
                        // An empty message hides the row's status line at its next bind.
                        device.setMessage("");
                    }
                })
        );

        // add listener.
        bleUtil.addScanListener(bleScanListener);

        return view;
    }

    // Remove Listener
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Unlocking also replaces runningTasks and deviceParamsMap, so callbacks from tasks still
        // running find no entry in checkTasksFinished.
        setLocked(false);

        // A new empty selection so a recreated view starts with nothing checked.
        selectDevices = new HashMap<>();

        bleUtil.removeScanListener(bleScanListener);
    }

    // Open Bluetooth Buletooth Adapter and Start Scan
    @Override
    public void onResume() {

        super.onResume();

        // When Bluetooth is not usable, the user is asked to enable it; the scan starts from
        // onActivityResult instead.
        if (!bleUtil.isValid()) {

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 marks this request so onActivityResult can tell it apart from QR
            // scanner results.
            startActivityForResult(enableBtIntent, 1);
            return;
        }

        startScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {

            // Declining to enable Bluetooth closes the host activity.
            if (resultCode == Activity.RESULT_CANCELED) {

                getActivity().finish();
                return;
            }

            startScan();
        } else {

            // Every other request code goes to the barcode library's parser; a null result means
            // the result is not a scan and is passed to super.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {

                // The scanner has returned, so later pauses go back to stopping tasks.
                isQRCodeScanning = false;
                if (scanResult.getContents() != null) {

                    // Contents are null when the user leaves the scanner without reading a code.
                    contentQRCode = scanResult.getContents();

                    // Using a runnable to remove previous callbacks and then post
                    // new delayed.We only want one and the latest to be effective.
                    removeHandler();
                    // Posted with a 500 ms delay after cancelling any pending post, so only the
                    // latest code reaches the search view.
                    qrCodeHandler.postDelayed(qrCodeRunnable, 500);
                }

            } else {

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Cancels any pending qrCodeRunnable post.
     */
    private void removeHandler() {

        qrCodeHandler.removeCallbacks(qrCodeRunnable);
    }

    // Stop Scan and Clear Device List
    @Override
    public void onPause() {

        super.onPause();

        // Scanning stops on every pause, including the one caused by opening the QR scanner.
        stopScan();

        // Opening the QR scanner pauses this fragment; skipping the rest keeps the running tasks,
        // lists, lock and selection for when it returns.
        if (isQRCodeScanning) {

            // Do nothing. Not disconnect any tasks.
            return;
        }

        // stop all running task(s) and clear connections.
        if (runningTasks.keySet().size() > 0) {

            // Every running task's connection is closed, and one toast reports it.
            Set<String> runningTaskKeys = runningTasks.keySet();
            for (String mac : runningTaskKeys) {

                RunningTask runningTask = runningTasks.get(mac);
                BLETaskHandler bleTaskHandler = runningTask.getBleTaskHandler();
                bleTaskHandler.disconnect();
            }

            Common.showToast(context, R.string.terminate_all_jobs);
        }

        // Cleared in place because the adapter holds references to these lists.
        deviceList.clear();
        deviceListFull.clear();

        // Also replaces runningTasks and deviceParamsMap, so callbacks from the dropped tasks are
        // ignored.
        setLocked(false);

        selectDevices = new HashMap<>();
    }

    // Initialise Ble Scanning Object
    private void startScan() {

        // Each scan starts from empty lists and an empty selection, including rescans from the
        // menu. Only a return from the QR scanner during a push keeps them, for its tasks.
        if (!isLocked) {

            deviceList.clear();
            deviceListFull.clear();

            // default.
            selectDevices = new HashMap<>();

            // Shows the empty-list text; the first device accepted by the scan listener hides it
            // again.
            tvDevices.setVisibility(View.VISIBLE);
        }

        // scan with timeout.
        bleUtil.startScan(60);

        // Schedules the refresh task once, starting at once and repeating every 1000 ms. It runs
        // on the timer's own thread, so refreshDeviceAdapterUI posts the actual update to the UI
        // thread.
        if (timer == null) {

            // note : default refresh updated job every seconds.
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {

                    // While a batch runs, task callbacks drive the refreshes instead.
                    if (isLocked) return;

                    refreshDeviceAdapterUI();
                }
            }, 0, 1000);
        }
    }

    // Stop BLE Scanning
    private void stopScan() {

        bleUtil.stopScan();
    }

    // Inflate Options Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Called once setHasOptionsMenu(true) is in effect; it sets up search and puts the
        // progress indicator on the scan item.
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate Menu
        inflater.inflate(R.menu.action_search, menu);

        //Obtain menu item objects
        navSearch = menu.findItem(R.id.nav_search);
        navScan = menu.findItem(R.id.nav_scan);

        // Configure Search View in Action Bar
        searchView = (SearchView) navSearch.getActionView();
        // Hint text shown in the empty search field.
        searchView.setQueryHint(
                getResources().getString(R.string.hint_search_here));
        // The list is filtered on every text change; submit is consumed and does nothing more.
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        // getFilter takes a fresh copy of deviceListFull before each filter run.
                        deviceAdapter.getFilter().filter(newText);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // Returning true marks the submit as handled so the search view takes no
                        // default action.
                        return true;
                    }
                });

        // hide the buttons while the search view is shown.
        searchView.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {

                    // Attached means the search field is open; the action buttons are hidden until
                    // it closes.
                    @Override
                    public void onViewAttachedToWindow(View v) {

                        lyButtons.setVisibility(View.GONE);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {

                        lyButtons.setVisibility(View.VISIBLE);
                    }
                });

        // 加載中...(刷藍芽資訊)
        createLoadingBar();
    }

    /**
     * Puts an indeterminate progress bar in place of the scan item's icon. onScanStatusChanged
     * calls it when a scan starts and sets the action view back to null when it stops.
     */
    private void createLoadingBar() {

        ProgressBar progressBar = new ProgressBar(context);
        // Sizes and padding are plain pixel counts: 70 by 70 with 20 on the right, so they are not
        // scaled for screen density.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(70, 70);
        progressBar.setLayoutParams(layoutParams);

        int px = 0;
        progressBar.setPadding(px, px, 20, px);
        navScan.setActionView(progressBar);
    }

    // Process Menu Item Click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for each handled item; any other id returns false so other handlers can
        // take it.
        switch (item.getItemId()) {

            case R.id.nav_scan:

                // A rescan would clear the lists during a push, so it is refused while locked.
                if (isLocked) {

                    Common.showToast(context, R.string.please_wait);
                    return true;
                }

                startScan();
                return true;
            case R.id.nav_qrcode:

                // Set before launching so that the pause caused by the scanner keeps the running
                // tasks.
                isQRCodeScanning = true;

                // Built for a support fragment, so the scan result comes back to this fragment's
                // onActivityResult.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(self);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                integrator.setCaptureActivity(CustomScannerActivity.class); // set captureActivity.
                // Camera id 0 asks for the first camera.
                integrator.setCameraId(0);
                integrator.setBeepEnabled(true);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
                return true;
            // Each sort item sorts both lists, so the chosen order also holds after the filter
            // rebuilds deviceList from deviceListFull.
            case R.id.nav_sort_mac:
            case R.id.nav_sort_mac_rev:
            case R.id.nav_sort_type:
            case R.id.nav_sort_type_rev:
            case R.id.nav_sort_update:
            case R.id.nav_sort_rssi:
            case R.id.nav_sort_rssi_rev:
            case R.id.nav_sort_alarm:

                // The adapter is refreshed only when the call on deviceList returns true.
                currentMenuId = item.getItemId();
                Common.sortByCurrentMenu(deviceListFull, currentMenuId);
                if (Common.sortByCurrentMenu(deviceList, currentMenuId))
                    refreshDeviceAdapterUI();
                return true;
        }
        return false;
    }

    /**
     * Used both to start a batch and to end one; each time the task and parameter maps are
     * replaced with empty ones, so no batch carries over into the next.
     */
    private void setLocked(boolean isLocked) {

        this.isLocked = isLocked;
        runningTasks = new HashMap<>();
        deviceParamsMap = new HashMap<>();
    }

    /**
     * Builds one BLETaskHandler per selected device in the dialog's list and starts a PUSH_IMAGE
     * task on each; outcomes arrive through the callbacks in checkTasksFinished.
     */
    private void startRunningTasks(List<DeviceParams> deviceParamsList) {

        // Every selected task is registered as INITIAL before any starts, so one that fails to
        // start at once does not end the batch before the others are in.
        for (DeviceParams deviceParams : deviceParamsList) {

            // Parameters for a MAC that is not selected get no entry and are skipped in the loop
            // below.
            if (selectDevices.containsKey(deviceParams.getMac()))
                runningTasks.put(deviceParams.getMac(), new RunningTask(RunningTaskStatus.INITIAL, null));
        }

        int size = deviceParamsList.size();
        for (int index = 0; index < size; index++) {

            String mac = deviceParamsList.get(index).getMac();
            Device device = selectDevices.get(mac);
            if (device == null)
                continue;

            // Clears any earlier error flag so the status text is drawn in the normal color.
            device.setNormal(true);

            // 設備參數,後需使用.
            this.deviceParamsMap.put(mac, deviceParamsList.get(index));

            // Each callback captures this iteration's device and mac. Ready and progress only
            // redraw the list; success and error record the outcome through checkTasksFinished.
            BLETaskHandler bleTaskHandler = new BLETaskHandler(device.getMac(), new BLETaskHandlerCallback() {

                // 任務 完成
                @Override
                public void onSuccess(String msg) {

                    device.setNormal(true);
                    device.setMessage(msg);

                    checkTasksFinished(mac, RunningTaskStatus.SUCCESS);
                }

                // 任務 進行時 紀錄 百分比
                @Override
                public void onProgress(int progress) {

                    device.setNormal(true);
                    device.setProgress(progress);
                    // The progress value is also the status text, for example 42 shows as "42%".
                    device.setMessage(progress + "%");

                    refreshDeviceAdapterUI();
                }

                // ble 連接狀態
                @Override
                public void onReady(String msg) {

                    device.setNormal(true);
                    device.setProgress(0);
                    device.setMessage(msg);

                    refreshDeviceAdapterUI();
                }

                // 任務 錯誤
                @Override
                public void onError(String msg) {

                    device.setMessage(msg);
                    // Marking the device not normal draws its status text in the error color.
                    device.setNormal(false);

                    checkTasksFinished(mac, RunningTaskStatus.ERROR);
                }

                @Override
                public void onFirmwareRead(String firmware) {

                    /* ignore. */
                }

                @Override
                public void onLEDRead(byte[] ledMask) {

                    /* ignore. */
                }
            });

            // Reads back the parameters just stored for this MAC.
            DeviceParams deviceParams = this.deviceParamsMap.get(mac);
            String panelType = deviceParams.getPanelType();
            // EPD250 is the fallback when no enum value's string equals the panel type, so a type
            // string that matches nothing is sent as EPD250.
            PanelType panelTypeEnum = PanelType.EPD250;
            for (PanelType type : PanelType.values()) {

                if (type.getValue().equals(panelType)) {

                    panelTypeEnum = type;
                    break;
                }
            }

            // Replaces the placeholder with an entry holding the handler, still INITIAL, so
            // onPause can reach this handler to disconnect it.
            runningTasks.put(mac, new RunningTask(RunningTaskStatus.INITIAL, bleTaskHandler));
            boolean isStarted = bleTaskHandler.startTask(
                    TaskType.PUSH_IMAGE,
                    panelTypeEnum,
                    deviceParams.getImage(), deviceParams.getPage(),
                    deviceParams.getAction(),
                    true);
            // A task that cannot start is marked as an error at once; any entries still INITIAL
            // keep the batch open.
            if (!isStarted) {

                device.setMessage(getResources().getString(R.string.device_not_ready));
                device.setNormal(false);

                checkTasksFinished(mac, RunningTaskStatus.ERROR);
            }
        }
    }

    /**
     * Records one task's final status, stamps the device's update time in the database, then
     * checks whether any task is still INITIAL: if none is, it resets the batch, otherwise it only
     * redraws the list.
     */
    private void checkTasksFinished(String mac, RunningTaskStatus runningTaskStatus) {

        RunningTask runningTask = runningTasks.get(mac);
        // A task whose batch was already dropped (on destroy) is ignored.
        if (runningTask == null)
            return;
        // Writes the status into the entry and stores it back under its MAC.
        runningTask.setStatus(runningTaskStatus);
        runningTasks.put(mac, runningTask);

        // update updated timestamp to device and sqlite.
        Device device = selectDevices.get(mac);
        // Done for success and error alike; the device's current template, code and panel type are
        // saved again with the new time.
        if (device != null) {

            // Milliseconds since the epoch; the device's in-memory timestamp changes only when the
            // database write succeeds.
            Long currDT = new Date().getTime();
            boolean isSuccess = mySQLiteOpenHelper.insertOrUpdateDevices(
                    mac,
                    device.getTemplateName(),
                    device.getCode(),
                    device.getPanelType(), currDT);
            if (isSuccess) {

                device.setUpdatets(currDT);
            }
        }

        // check running task(s) done.
        boolean isAllDone = true;
        // Any entry still INITIAL means a task has not finished; for example SUCCESS, ERROR and
        // INITIAL give false, and SUCCESS with ERROR gives true.
        Set<String> runningTaskKeys = runningTasks.keySet();
        for (String keyMac : runningTaskKeys) {

            RunningTask currRunningTask = runningTasks.get(keyMac);
            if (currRunningTask.getStatus() == RunningTaskStatus.INITIAL) {

                isAllDone = false;
            }
        }

        // Once all tasks are finished, the selection is cleared and progress bars are reset in
        // both lists, since deviceListFull can hold devices that the current filter hides.
        if (isAllDone) {

            // reset selected device(s).
            selectDevices = new HashMap<>();
            for (Device item : deviceListFull) {

                item.setProgress(0);
            }

            for (Device item : deviceList) {

                item.setProgress(0);
            }

            // The redraw, completion toast, unlock and bell all run together on the UI thread.
            refreshDeviceAdapterUIAndDone();
        } else {

            refreshDeviceAdapterUI();
        }
    }

    /**
     * Safe to call from the timer thread or from task callbacks; the redraw is always posted to
     * the UI thread.
     */
    private void refreshDeviceAdapterUI() {

        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Unlocks on the UI thread after the redraw, which also clears runningTasks and
     * deviceParamsMap.
     */
    private void refreshDeviceAdapterUIAndDone() {

        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                deviceAdapter.notifyDataSetChanged();

                Common.showToast(context, R.string.task_all_finished);

                setLocked(false);

                Common.ringTheBell(context);
            }
        });
    }


    // ble device adapter.
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyViewHolder> implements Filterable {

        /**
         * These fields hide the fragment's fields of the same names but point to the same two list
         * objects.
         */
        private Context context;
        private List<Device> deviceList;
        private List<Device> deviceListFull;
        /**
         * Snapshot of deviceListFull taken by getFilter; performFiltering reads only this copy.
         */
        private List<Device> filterSource = new ArrayList<>();
        /**
         * Tracks the open or closed swipe state of each row by key.
         */
        private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

        // ViewHolder Class Represents Each Row in RecyclerView
        class MyViewHolder extends RecyclerView.ViewHolder {

            /**
             * Views of one row; lyItem and cbDevice are also looked up by id from the touch
             * listener.
             */
            TextView tvDevice, tvMac, tvRssi, tvStatus;
            LinearLayout lyAlarm, lyRssi, lyItem;
            CheckBox cbDevice;
            ProgressBar pbProgress;
            RelativeLayout ryBind, ryDetail;
            SwipeRevealLayout swipeRevealLayout;
            ImageView ivBind;

            public MyViewHolder(View view) {

                super(view);
                ivBind = view.findViewById(R.id.ivBind);
                tvDevice = view.findViewById(R.id.tvDevice);
                tvMac = view.findViewById(R.id.tvMac);
                tvRssi = view.findViewById(R.id.tvRssi);
                tvStatus = view.findViewById(R.id.tvStatus);
                lyAlarm = view.findViewById(R.id.lyAlarm);
                lyRssi = view.findViewById(R.id.lyRssi);
                lyItem = view.findViewById(R.id.lyItem);
                cbDevice = view.findViewById(R.id.cbDevice);
                pbProgress = view.findViewById(R.id.pbProgress);
                ryBind = view.findViewById(R.id.ryBind);
                ryDetail = view.findViewById(R.id.ryDetail);

                swipeRevealLayout = view.findViewById(R.id.swipeLayout);
            }
        }

        // Class Constructor
        DeviceAdapter(Context context, List<Device> deviceList, List<Device> deviceListFull) {

            this.context = context;
            this.deviceList = deviceList;
            this.deviceListFull = deviceListFull;
        }

        // Inflate Item Layout and Return ViewHolder
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflated without attaching; the RecyclerView adds the row itself.
            View view = LayoutInflater.
                    from(context).
                    inflate(R.layout.itemview_device, parent, false);
            return new MyViewHolder(view);
        }

        // Update Data of View Holder
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            // position indexes the filtered list that getItemCount reports.
            Device device = deviceList.get(position);
            String mac = device.getMac();

            holder.tvDevice.setText(device.getDeviceName());
            holder.tvMac.setText(mac);
            // The signal bar color comes from RSSI bands 10 dBm wide, with the first band
            // everything at -40 or above: for example -65 falls in the band from -60 to -70 and
            // -95 falls in the last band.
            int rssi = device.getRssi();
            holder.tvRssi.setText(rssi + "");
            Drawable bgDrawable = holder.lyRssi.getBackground();
            int color;
            if (rssi >= -40) {
                color = Color.parseColor("#1E9600");
            } else if (rssi < -40 && rssi >= -60) {
                color = Color.parseColor("#39a000");
            } else if (rssi < -60 && rssi >= -70) {
                color = Color.parseColor("#60af01");
            } else if (rssi < -70 && rssi >= -80) {
                color = Color.parseColor("#96c703");
            } else if (rssi < -80 && rssi >= -90) {
                color = Color.parseColor("#c5da02");
            } else {
                color = Color.parseColor("#FFF200");
            }

            // Only these three drawable kinds are recolored; any other background keeps its color.
            if (bgDrawable instanceof ShapeDrawable) {
                ((ShapeDrawable) bgDrawable).getPaint().setColor(color);
            } else if (bgDrawable instanceof GradientDrawable) {
                ((GradientDrawable) bgDrawable).setColor(color);
            } else if (bgDrawable instanceof ColorDrawable) {
                ((ColorDrawable) bgDrawable).setColor(color);
            }

            // INVISIBLE rather than GONE keeps the row layout the same whether or not the device
            // is alarmed.
            if (device.isAlarm()) {
                holder.lyAlarm.setVisibility(View.VISIBLE);
            } else {
                holder.lyAlarm.setVisibility(View.INVISIBLE);
            }

            holder.pbProgress.setProgress(device.getProgress());

            // Message log : success or error.
            String deviceMsg = device.getMessage();
            // The status line is hidden when the message is null or empty.
            if (deviceMsg == null || "".equals(deviceMsg)) {

                holder.tvStatus.setVisibility(View.GONE);
            } else {

                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(deviceMsg);

                // Normal messages and error messages use different text colors.
                if (device.isNormal()) {

                    holder.tvStatus.setTextColor(Color.parseColor("#FF00427F"));
                } else {

                    holder.tvStatus.setTextColor(Color.parseColor("#FFFF0000"));
                }
            }

            // Shows the bound icon only for devices with a template name.
            if(device.getTemplateName() != null) {
                holder.ivBind.setVisibility(View.VISIBLE);
            } else {
                holder.ivBind.setVisibility(View.INVISIBLE);
            }
            // Handle check/uncheck registration. if registration then add to selectDevices else remove from selectDevices
            holder.cbDevice.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                            // The push button label shows the selection count, for example "(3)",
                            // and drops it when the selection is empty.
                            if (isChecked) {

                                selectDevices.put(mac, device);
                                btnPushImage.setText(getResources().
                                        getString(R.string.btn_push_image) +
                                        " (" +
                                        selectDevices.size() +
                                        ")");
                            } else {

                                selectDevices.remove(mac);
                                if (selectDevices.size() > 0) {

                                    btnPushImage.setText(getResources().
                                            getString(R.string.btn_push_image) +
                                            " (" +
                                            selectDevices.size() +
                                            ")");
                                } else {

                                    btnPushImage.setText(getResources().
                                            getString(R.string.btn_push_image));
                                }
                            }
                        }
                    });

            // The listener is attached before the checked state is set, so a state change here
            // runs this row's listener and keeps selectDevices and the button label in step, for
            // example after select-all.
            if (null != selectDevices && selectDevices.containsKey(mac)) {

                holder.cbDevice.setChecked(true);
            } else {

                holder.cbDevice.setChecked(false);
            }

            // binding overlay menu.
            viewBinderHelper.setOpenOnlyOne(true);
            // The swipe state is keyed by adapter position, so it follows the position and not the
            // device.
            viewBinderHelper.bind(holder.swipeRevealLayout, String.valueOf(position));
            // bind listener
            holder.ryBind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Closes the swipe menu before the dialog opens.
                    holder.swipeRevealLayout.close(true);

                    // device obj.
                    Device itemDevice = deviceList.get(position);

                    // Template Binding Diag.
                    PanelType devicePanel = Common.getPanelTypeByDeviceName(itemDevice.getDeviceName());
                    // The dialog result chooses the action: a template together with an item binds
                    // the device, anything else unbinds it. Both write to the database first and
                    // change the in-memory device only if that write succeeds.
                    BindTemplateDialog bindTemplateDialog =
                            new BindTemplateDialog(context, new BindTemplateCallback() {

                                @Override
                                public void onPositiveButtonClicked(Template template, Item currItem) {

                                    if (template != null && currItem != null) {

                                        String templateName = template.getName();
                                        String templateCode = currItem.getCode();
                                        // The panel type comes from the device name through
                                        // Common.getPanelTypeByDeviceName, not from any stored
                                        // binding.
                                        String panelType = devicePanel.getValue();
                                        long currDT = new Date().getTime();

                                        boolean isSuccess = mySQLiteOpenHelper.insertOrUpdateDevices(
                                                mac, templateName, templateCode, panelType, currDT);
                                        if (isSuccess) {

                                            itemDevice.setTemplateName(templateName);
                                            itemDevice.setCode(templateCode);
                                            itemDevice.setPanelType(panelType);
                                            itemDevice.setUpdatets(currDT);

                                            // update device list & item view.
                                            notifyDataSetChanged();

                                            Common.showToast(context, R.string.bind_success);
                                        } else {

                                            Common.showToast(context, R.string.bind_error);
                                        }
                                    } else {

                                        // Unbinding stores null template, code and panel type with
                                        // the current time.
                                        long currDT = new Date().getTime();
                                        boolean isSuccess = mySQLiteOpenHelper.insertOrUpdateDevices(
                                                mac, null, null, null, currDT);
                                        if (isSuccess) {

                                            itemDevice.setTemplateName(null);
                                            itemDevice.setCode(null);
                                            itemDevice.setPanelType(null);
                                            itemDevice.setUpdatets(currDT);

                                            // update device list & item view.
                                            notifyDataSetChanged();

                                            // Removes this holder's listeners; the next bind
                                            // attaches a new checkbox listener.
                                            holder.cbDevice.setOnCheckedChangeListener(null);
                                            holder.tvDevice.setOnClickListener(null);
                                            holder.tvMac.setOnClickListener(null);

                                            // unbinding device should remove from selectDevices.
                                            selectDevices.remove(mac);

                                            // Sets a white background on the whole row view.
                                            holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));

                                            Common.showToast(context, R.string.unbind_success);
                                        } else {

                                            Common.showToast(context, R.string.unbind_error);
                                        }
                                    }
                                }

                                @Override
                                public void onNegativeButtonClicked() {

                                    // do nothing.
                                }
                            });
                    bindTemplateDialog.showDialog(itemDevice, devicePanel);
                }
            });
            // The detail page opens only after the secret-key check passes.
            holder.ryDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Common.secretChecker(context, new SecretKeyFinalCallback() {

                        @Override
                        public void onFinished(boolean isSuccess) {

                            if (!isSuccess) return;

                            holder.swipeRevealLayout.close(true);
                            // Reads the device at the position this row was bound with.
                            Device itemDevice = deviceList.get(position);

                            // build DeviceDetailFragment.
                            DeviceDetailFragment deviceDetailFragment = new DeviceDetailFragment();
                            Bundle bundle = new Bundle();
                            // The device is passed whole as a Serializable argument.
                            bundle.putSerializable("device", itemDevice);
                            deviceDetailFragment.setArguments(bundle);
                            // Replacing this fragment pauses it and destroys its view, so onPause
                            // ends any tasks and clears the lists; the back stack entry lets Back
                            // return here.
                            FragmentTransaction fragmentTransactionDevice = getFragmentManager().beginTransaction();
                            fragmentTransactionDevice.replace(R.id.fragment_container, deviceDetailFragment);
                            fragmentTransactionDevice.addToBackStack("DeviceFragment");
                            fragmentTransactionDevice.commit();
                        }
                    });
                }
            });
        }

        // Return Filter
        @Override
        public Filter getFilter() {

            // The filter runs on a worker thread, so it walks a copy of the list taken here, on
            // the UI thread, where scan results change it.
            filterSource = new ArrayList<>(deviceListFull);
            // Returns the same Filter instance every time.
            return myFilter;
        }

        // Return Filtered Results
        private Filter myFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Create List of Filtered Device List
                List<Device> filteredDeviceList = new ArrayList<>();
                // An empty or null query restores every scanned device.
                if (constraint == null || constraint.length() == 0) {

                    // No Filtering => All Device List
                    filteredDeviceList.addAll(filterSource);
                } else {

                    // Search String
                    String searchString = constraint.toString().toLowerCase().trim();

                    // Add Device to List If MAC Contains String
                    for (Device device : filterSource) {

                        // Check Device Mac for Whether It Contains Search String
                        if (device.getMac().toLowerCase().contains(searchString)) {

                            // Matches anywhere in the MAC, ignoring case and surrounding spaces: "
                            // ab:cd " matches a device whose MAC is "AB:CD:EF:01:23:45".
                            filteredDeviceList.add(device);
                        }
                    }
                }

                // Create FilterResults Whose Valus is Set to Filtered Device List
                FilterResults filterResults = new FilterResults();
                // The filtered list is handed to publishResults through values.
                filterResults.values = filteredDeviceList;
                return filterResults;
            }

            // Update Devices in View with Filtered Results
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread and rewrites deviceList in place, so the adapter's
                // reference stays valid.
                deviceList.clear();
                deviceList.addAll((List) results.values);
                notifyDataSetChanged();
            }
        };

        @Override
        public int getItemCount() {

            // Counts only the filtered rows.
            return deviceList.size();
        }
    }

    // BleScan Listener
    private BLEScanListener bleScanListener = new BLEScanListener() {

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

            // Devices with no name, or whose name lacks the fixed marker, are ignored.
            if (bluetoothDevice.getName() == null) return;
            if (bluetoothDevice.getName().indexOf("Telvolia_") == -1) return;

            // Devices whose scan record yields no manufacturer data are ignored; the first byte of
            // that data equal to 1 sets the alarm flag.
            byte[] manufacturerByteArray = Common.parseManufacturerData(scanRecord);
            if (manufacturerByteArray == null) return;

            String btMacAddress = bluetoothDevice.getAddress();

            // A Device built from the address alone is used as the key for indexOf.
            Device btDevice = new Device(btMacAddress);
            int index = deviceListFull.indexOf(btDevice);
            // On first sighting the device is loaded from the database by MAC, filled in from the
            // scan and added to both lists, even when the current filter would hide it.
            if (index == -1) {

                // 設備參數.
                Device device = mySQLiteOpenHelper.findDeviceByMac(bluetoothDevice.getAddress());

                device.setDeviceName(bluetoothDevice.getName());
                device.setRssi(rssi);
                device.setAlarm(manufacturerByteArray[0] == 1);
                device.setProgress(0);
                device.setMessage("");
                device.setNormal(true);

                deviceListFull.add(device);
                deviceList.add(device);

                // Hides the empty-list text once a device has been accepted.
                tvDevices.setVisibility(View.GONE);
            } else {

                // Later sightings only update the signal strength and alarm flag; the timer's next
                // refresh shows them.
                Device existDeviceInList = deviceListFull.get(index);
                existDeviceInList.setRssi(rssi);
                existDeviceInList.setAlarm(manufacturerByteArray[0] == 1);
            }
        }

        @Override
        public void onScanStatusChanged(boolean isScanning) {

            // Stopping the timer when scanning ends means the next startScan schedules a new one.
            if (!isScanning) {
                if (timer != null) {

                    timer.cancel();
                    timer = null;
                }
            }

            if (isScanning) {

                // navScan is null until the options menu exists.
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

    // start led lights.
    private BLETaskHandler startOpenLEDLights(Device device) {

        // Clears any earlier error flag before the blink task starts.
        device.setNormal(true);

        // Callbacks only set the status text and redraw the list; this task has no progress and
        // never touches runningTasks.
        BLETaskHandler bleTaskHandler = new BLETaskHandler(device.getMac(), new BLETaskHandlerCallback() {

            // open led lights done.
            @Override
            public void onSuccess(String msg) {

                device.setNormal(true);
                device.setMessage(msg);
                refreshDeviceAdapterUI();
            }

            @Override
            public void onReady(String msg) {

                device.setNormal(true);
                device.setMessage(msg);
                refreshDeviceAdapterUI();
            }

            @Override
            public void onError(String msg) {

                device.setNormal(false);
                device.setMessage(msg);
                refreshDeviceAdapterUI();
            }

            @Override
            public void onProgress(int progress) {

                // ignore it.
            }

            @Override
            public void onFirmwareRead(String firmware) {

                // ignore it.
            }

            @Override
            public void onLEDRead(byte[] ledMask) {

                /* ignore. */
            }
        });

        // Returns the handler only when the task actually started, so callers treat null as the
        // device not being ready.
        boolean isStarted = bleTaskHandler.startTask(
                TaskType.LED_LIGHT_BLINK,
                false, true);
        return (isStarted) ? bleTaskHandler : null;
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    private void showToasts(Integer msgId) {

        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Common.showToast(context, msgId);
            }
        });
    }
}
