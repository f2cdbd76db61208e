/*
 * Lets the user scan for nearby BLE devices, pick some, load a firmware package, and then either
 * upgrade the picked devices or read their firmware version as one batch. A package comes from the
 * system file picker: it is copied into an app-specific temporary folder and unzipped, and its
 * version text and _OAD.bin bytes are kept in fields. The panel type taken from the bin's name
 * then limits which scan results are listed. Scan results fill a full list and a visible,
 * search-filtered list, which the inner adapter shares by reference, and checked rows go into a
 * selection map keyed by MAC. Starting a batch locks the screen, stops scanning and creates one
 * BLETaskHandler per selected device; each handler's callbacks record a status in runningTasks,
 * and the batch ends and unlocks once no task is still INITIAL.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.bleepaper.bean.Device;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.RunningTask;
import com.telvolia.bleepaper.bean.RunningTaskStatus;
import com.telvolia.bleepaper.bean.TaskType;
import com.telvolia.bleepaper.dialog.AlertDialogCallback;
import com.telvolia.bleepaper.dialog.AlertDialogFragment;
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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class UpgradeFragment extends Fragment {

    private static final String TAG = "UpgradeFragment";
    private Activity mainActivity;
    private Context context;
    /**
     * Reference to this fragment, handed to the QR integrator so that the scan result comes back
     * to this fragment's onActivityResult.
     */
    private Fragment self;
    /**
     * The handler and the last runnable posted to it; removeHandler uses the kept runnable to
     * cancel a pending search-box update before a new one is posted.
     */
    private Handler qrCodeHandler;
    private Runnable qrCodeRunnable;

    /**
     * Name of the subfolder, under the app's external downloads directory, that downloadFile
     * copies into and unzipFile extracts into, so both work on the same folder.
     */
    private static final String BLE_TMP_FOLDER = "BLE_TMP_FOLDER";
    /**
     * Set on the archive only when zip4j reports it as encrypted; plain archives extract without
     * it.
     */
    private static final String DECRYPT_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";

    private Button btnUpgrade;
    private LinearLayout lyButtons;
    private TextView tvFileName;
    private TextView tvDevices;
    /**
     * Set by isValidFile from the package's bin file name; while non-null, the scan listener drops
     * devices whose name maps to a different panel type.
     */
    private PanelType selPanelType = null;
    private String filePath = null;
    private BLEUtil bleUtil = BLEUtil.getInstance();
    private Timer timer = null;
    /**
     * Bytes of the loaded _OAD.bin. It stays null until a package is read, and the upgrade button
     * refuses to start while it is null.
     */
    private byte[] packageData = null;
    /**
     * True while a batch runs. Most buttons, row gestures and manual scans then only show a wait
     * toast, and startScan keeps the lists intact.
     */
    private boolean isLocked = false;

    /**
     * Rows currently shown, which is the full list narrowed by the search filter. The adapter
     * holds this same object, so it is cleared and refilled in place and never reassigned.
     */
    private ArrayList<Device> deviceList = new ArrayList<>();
    /**
     * Every device seen in the current scan, also shared with the adapter; the filter copies from
     * this list to rebuild deviceList.
     */
    private ArrayList<Device> deviceListFull = new ArrayList<>();
    /**
     * MACs of devices upgraded successfully. Nothing in this class clears it, so the scan listener
     * skips them for the fragment's lifetime.
     */
    private Set<String> deviceMacsTaskDone = new HashSet<>();
    /**
     * Checked devices keyed by MAC. Callers reset it by assigning a new map, so the checkbox
     * listeners always write into whatever map is current.
     */
    private Map<String, Device> selectDevices = new HashMap<>();
    /**
     * One RunningTask per device of the current batch, keyed by MAC. setLocked replaces it, which
     * is how a finished or aborted batch is forgotten.
     */
    private Map<String, RunningTask> runningTasks = new HashMap<>();

    /**
     * Id of the last sort menu item chosen, -1 until one is picked; batches use the same order to
     * start their tasks.
     */
    private int currentMenuId = -1;
    private DeviceAdapter deviceAdapter;

    private SearchView searchView;
    private MenuItem navSearch;
    private MenuItem navScan;

    /**
     * Set while the file picker is open, so that onResume on return does not start a scan before
     * onActivityResult has handled the chosen file.
     */
    private boolean isReadingFiles = false;
    /**
     * First-line text of the package's VersionInfo file, passed along with packageData to each
     * upgrade task.
     */
    private String firmwareVersion = new String();

    /**
     * Set before the QR scanner activity opens, so that onPause leaves running tasks and lists
     * alone while the scanner covers the screen.
     */
    private boolean isQRCodeScanning = false;
    private String contentQRCode = new String();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both context and mainActivity hold the same host activity; setHasOptionsMenu is needed
        // for onCreateOptionsMenu to be called and build the search and scan items.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getActivity();
        mainActivity = getActivity();
        self = this;

        qrCodeHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) context).getSupportActionBar().setTitle(getResources().getString(R.string.title_upgrade));
        ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);


        lyButtons = view.findViewById(R.id.lyButtons);
        Button btnUpload = view.findViewById(R.id.btnUpload);
        Button btnSelectAll = view.findViewById(R.id.btnSelectAll);
        btnUpgrade = view.findViewById(R.id.btnUpgrade);
        Button btnGetVersion = view.findViewById(R.id.btnGetVersion);
        tvFileName = view.findViewById(R.id.tvFileName);
        tvDevices = view.findViewById(R.id.tvDevices);


        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocked) {
                    Common.showToast(context, R.string.please_wait);
                    return;
                }

                // The flag is set before the picker opens; onActivityResult clears it for request
                // code 7 and restarts the scan itself.
                isReadingFiles = true;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, 7);
            }
        });

        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocked) {
                    Common.showToast(context, R.string.please_wait);
                    return;
                }

                // Selects only the rows visible through the current search filter, not every
                // scanned device.
                for (int i = 0; i < deviceList.size(); i++) {
                    Device device = deviceList.get(i);
                    selectDevices.put(device.getMac(), device);
                }
                // Rebinding makes each row's checkbox reflect the new selection map.
                deviceAdapter.notifyDataSetChanged();
            }
        });

        btnGetVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocked) {
                    Common.showToast(context, R.string.please_wait);
                    return;
                }

                // An empty selection is rejected here, before any secret check or dialog.
                if (selectDevices.keySet().size() == 0) {
                    Common.showToast(context, R.string.at_least_select_one_device);
                    return;
                }
                // The secret check gates the action, and the confirmation dialog opens only when
                // it reports success.
                Common.secretChecker(context, new SecretKeyFinalCallback() {
                    @Override
                    public void onFinished(boolean success) {
                        if (!success) {
                            return;
                        }

                        new AlertDialogFragment(R.string.info_title, R.string.are_you_sure_get_firmware_version, R.drawable.ic_info,
                                new AlertDialogCallback() {
                                    @Override
                                    public void onPositiveButtonClicked() {
                                        // Locking first blocks other buttons and gives a fresh
                                        // runningTasks map; the scan is stopped before the tasks
                                        // begin their BLE connections.
                                        setLocked(true);
                                        stopScan();
                                        startRunningTasksForRead();
                                        Common.showToast(context, getResources().getString(R.string.task_start) + " " + selectDevices.keySet().size());
                                    }
                                })
                                .show(getActivity().getSupportFragmentManager(), "alert");
                    }
                });
            }
        });

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocked) {
                    Common.showToast(context, R.string.please_wait);
                    return;
                }

                // The upgrade needs a loaded package as well as a selection, so it has one more
                // precondition than the version read.
                if (packageData == null) {
                    Common.showToast(context, R.string.must_upload_a_package);
                    return;
                }

                if (selectDevices.keySet().size() == 0) {
                    Common.showToast(context, R.string.at_least_select_one_device);
                    return;
                }

                Common.secretChecker(context, new SecretKeyFinalCallback() {
                    @Override
                    public void onFinished(boolean success) {
                        if (!success) {
                            return;
                        }

                        new AlertDialogFragment(R.string.info_title, R.string.are_you_sure_firmware_upgrade, R.drawable.ic_info,
                                new AlertDialogCallback() {
                                    @Override
                                    public void onPositiveButtonClicked() {
                                        setLocked(true);
                                        stopScan();
                                        startRunningTasks();
                                        Common.showToast(context, getResources().getString(R.string.task_start) + " " + selectDevices.keySet().size());
                                    }
                                })
                                .show(getActivity().getSupportFragmentManager(), "alert");
                    }
                });
            }
        });

        RecyclerView rvDevices = view.findViewById(R.id.rvDevices);
        // A single-column vertical grid, so rows stack like a list.
        WrapContentStaggeredGridLayoutManager staggeredGridLayoutManager = new WrapContentStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        rvDevices.setLayoutManager(staggeredGridLayoutManager);
        // The adapter receives the fragment's own list objects, so changes made here appear once
        // it is notified.
        deviceAdapter = new DeviceAdapter(context, deviceList, deviceListFull);
        rvDevices.setAdapter(deviceAdapter);


        // Long press starts an LED blink on the held device, and release stops it and toggles the
        // row's checkbox.
        rvDevices.addOnItemTouchListener(new RecyclerItemClickListener(context, rvDevices, new RecyclerItemClickListener.OnItemClickListener() {

            // Shared between the long-press and touch-up callbacks, so that the handler started on
            // a long press is the one told to close its LEDs on release.
            BLETaskHandler bleTaskHandler = null;

            @Override
            public void onLongItemClick(View view, int position) {
                Log.e(TAG, "onLongItemClick: position: " + position);
                // Positions can fall outside the list when it changes between the touch and the
                // callback, so such events are ignored.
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

                // Grey marks the held row until touch-up resets it to white.
                lyItem.setBackgroundColor(Color.LTGRAY);


                // Blink the device LEDs while the item is held
                Device item = deviceList.get(position);
                bleTaskHandler = startOpenLEDLights(item);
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

                // Restores the background set on long press.
                lyItem.setBackgroundColor(Color.WHITE);
                if (bleTaskHandler != null) {
                    bleTaskHandler.disconnectAfterCloseLEDLights();
                }

                Device item = deviceList.get(position);
                // Clears any LED status text so the row shows no message after release.
                item.setMessage("");
                refreshDeviceAdapterUI();

                // Toggling fires the checkbox listener set in onBindViewHolder, which adds the
                // device to selectDevices or removes it.
                if (cbDevice.isChecked()) {
                     cbDevice.setChecked(false);
                } else {
                    cbDevice.setChecked(true);
                }
            }
        }));


        // The listener stays registered until onDestroyView removes it, so results keep arriving
        // while the view exists.
        bleUtil.addScanListener(bleScanListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unlocking here also replaces runningTasks, so task callbacks that arrive later find no
        // entry and are ignored by the finish checks.
        super.onDestroyView();
        setLocked(false);
        selectDevices = new HashMap<>();
        bleUtil.removeScanListener(bleScanListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When BLE is not usable it asks the system to enable Bluetooth under request code 1;
        // otherwise it scans, unless the file picker is returning.
        if (!bleUtil.isValid()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        } else {
            if (!isReadingFiles) {
                startScan();
            }
        }
    }

    @Override
    public void onPause() {
        // Scanning always stops when the fragment leaves the foreground.
        super.onPause();

        stopScan();

        // While the QR scanner is open, tasks, lists and selection are kept so that the batch can
        // continue after the scan.
        if (isQRCodeScanning) {
            return;
        }

        // Each task handler is disconnected, which ends the batch on any other kind of pause; then
        // the lists, the lock and the selection are all reset.
        if (runningTasks != null && runningTasks.keySet().size() > 0) {
            for (String key : runningTasks.keySet()) {
                RunningTask runningTask = runningTasks.get(key);
                runningTask.getBleTaskHandler().disconnect();
            }
            Common.showToast(context, R.string.terminate_all_jobs);
        }

        deviceList.clear();
        deviceListFull.clear();
        setLocked(false);
        selectDevices = new HashMap<>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 1) {
            // Declining to enable Bluetooth closes the whole activity, because this screen cannot
            // work without it.
            if (resultCode == Activity.RESULT_CANCELED) {
                mainActivity.finish();
            } else {
                startScan();
            }
        } else if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = resultData.getData();
                String displayName = Common.getUriFileName(context, uri);

                // Any exception from the copy or the extraction, including a bad version line,
                // ends up here as a toast with its message.
                try {
                    File downloadedFile = downloadFile(uri, displayName);
                    unzipFile(downloadedFile, displayName);
                } catch (Exception e) {
                    Common.showToast(context, "Error! " + e.getMessage());
                }
            } else {
                Common.showToast(context, R.string.need_to_select_a_file);
            }

            // The scan restarts after every picker result, whether a file was chosen or not.
            isReadingFiles = false;
            startScan();
        } else {
            // parseActivityResult returns null for results that did not come from its scan, and
            // those go to the superclass.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
            if (result != null) {
                isQRCodeScanning = false;
                if (result.getContents() != null) {
                    contentQRCode = result.getContents();
                    // Cancels an earlier pending update so that only the newest QR content is
                    // written to the search box.
                    removeHandler();
                    // Put the scanned content into the search box once the menu is available
                    qrCodeHandler.postDelayed(qrCodeRunnable = new Runnable() {
                        @Override
                        public void run() {
                            removeHandler();
                            if (navSearch != null && searchView != null) {
                                navSearch.expandActionView();
                                searchView.setQuery(contentQRCode, false);
                            }
                        }
                    }, 500);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, resultData);
            }
        }
    }

    /**
     * Safe to call before anything has been posted, because it does nothing while qrCodeRunnable
     * is null.
     */
    private void removeHandler() {
        if (qrCodeRunnable != null) {
            qrCodeHandler.removeCallbacks(qrCodeRunnable);
        }
    }

    /**
     * Copies the picked content URI into BLE_TMP_FOLDER and returns the new file, or null when
     * external storage or the folders are unavailable. Exceptions during the copy are printed, not
     * rethrown.
     */
    private File downloadFile(Uri uri, String displayName) {
        if (!Common.mediaMounted()) {
            Common.showToast(context, R.string.external_storage_not_found);
            return null;
        }

        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        FileOutputStream fileOutputStream = null;
        File tempFile = null;
        try {
            File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Each directory is created when missing; a failed mkdirs aborts with a toast and
            // returns null.
            if (!externalFilesDir.exists() && !externalFilesDir.mkdirs()) {
                Common.showToast(context, R.string.external_storage_directory_not_created);
                return null;
            }

            String dirPath = externalFilesDir.getAbsolutePath() + File.separator + BLE_TMP_FOLDER;
            File tmpDir = new File(dirPath);
            if (!tmpDir.exists() && !tmpDir.mkdirs()) {
                Common.showToast(context, R.string.external_storage_directory_not_created);
                return null;
            }

            // Copy the selected content into a local temporary file
            tempFile = new File(tmpDir, new File(displayName).getName());
            fileOutputStream = new FileOutputStream(tempFile);
            inputStream = context.getContentResolver().openInputStream(uri);
            byteArrayOutputStream = new ByteArrayOutputStream();
            // The whole content is first gathered in memory, reading up to 4 bytes at a time, and
            // only then written to the file in a single writeTo.
            byte[] buffer = new byte[4];
            int read;
            while ((read = inputStream.read(buffer, 0, 4)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byteArrayOutputStream.writeTo(fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The memory buffer is closed first; the comment below covers the file and content
            // streams.
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The file and content streams are closed whether or not the copy got under way.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return tempFile;
    }

    /**
     * Checks the archive, applies the password when it is encrypted, makes sure every entry stays
     * inside the temp folder, extracts, then reads the version text and the bin from the folder
     * named after the zip.
     */
    private void unzipFile(File file, String displayName) throws ZipException {
        ZipFile zipFile = new ZipFile(file);
        if (!zipFile.isValidZipFile()) {
            Common.showToast(context, R.string.not_valid_zip);
            return;
        }

        if (zipFile.isEncrypted()) {
            zipFile.setPassword(DECRYPT_PASSWORD);
        }

        // The storage checks come after the zip checks here, because the zip file was already
        // copied into external storage.
        if (!Common.mediaMounted()) {
            Common.showToast(context, R.string.external_storage_not_found);
            return;
        }

        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!externalFilesDir.exists() && !externalFilesDir.mkdirs()) {
            Common.showToast(context, R.string.external_storage_directory_not_created);
            return;
        }
        String dirPath = externalFilesDir.getAbsolutePath() + File.separator + BLE_TMP_FOLDER;
        File tmpDir = new File(dirPath);
        if (!tmpDir.exists() && !tmpDir.mkdirs()) {
            Common.showToast(context, R.string.external_storage_directory_not_created);
            return;
        }
        // All entries are checked before extractAll, so an archive with even one entry that
        // escapes is not extracted at all.
        for (Object header : zipFile.getFileHeaders()) {
            if (!isInsideDirectory(tmpDir, ((FileHeader) header).getFileName())) {
                Common.showToast(context, R.string.not_valid_zip);
                return;
            }
        }
        zipFile.extractAll(dirPath);
        Log.e(TAG, "Unzip success!!");
        // The folder name is the zip's name without ".zip": "pkg.zip" gives BLE_TMP_FOLDER/pkg.
        // Files are read only when the archive has a top folder of that name.
        dirPath = dirPath + File.separator + new File(displayName).getName().split("\\.zip")[0];
        File dir = new File(dirPath);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                String fileName = f.getName();
                // A matching file sets firmwareVersion even when the read returns null; the label
                // is updated only for a non-null value.
                if (fileName.contains("VersionInfo")) {
                    String version = readFirmwareVersion(f);
                    firmwareVersion = version;
                    if (version != null) {
                        tvFileName.setText(version);
                    }
                } else if (fileName.contains("_OAD.bin")) {
                    if (isValidFile(fileName)) {
                        readFileContent(f);
                    } else {
                        Common.showToast(context, R.string.not_valid_file);
                    }
                }
            }
        }
    }

    /**
     * Resolves the entry against the base directory to its canonical path, then checks that it
     * still starts with the base path plus a separator. "../x" resolves to outside and fails; the
     * added separator keeps a sibling such as BLE_TMP_FOLDER2 from passing as a prefix match.
     */
    private boolean isInsideDirectory(File baseDir, String entryName) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return new File(baseDir, entryName).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void readFileContent(File file) {
        // The buffer size comes from the file length cast to int, and packageData is replaced
        // before the read.
        int length = (int) file.length();
        packageData = new byte[length];

        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // The bytes are taken with a single read call into the new array.
            in.read(packageData, 0, packageData.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.e(TAG, "Read File Success!");
    }

    /**
     * Returns the text after "Version:" on the file's first line, for example "Version:1.0.3"
     * gives "1.0.3". If the line lacks the marker, index 1 does not exist and the exception
     * reaches onActivityResult's catch.
     */
    private String readFirmwareVersion(File file) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String tempString;
            // Only the first line holds the version
            while ((tempString = br.readLine()) != null) {
                sb.append(tempString);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString().split("Version:")[1];
    }

    /**
     * Takes the part of the name before "_OAD.bin" ("X_OAD.bin" gives "X") and compares it with
     * each PanelType value; on a match it also stores that type in selPanelType.
     */
    private boolean isValidFile(String filename) {
        String name = filename.split("_OAD.bin")[0];
        for (PanelType panelType : PanelType.values()) {
            if (panelType.getValue().equals(name)) {
                selPanelType = panelType;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_search, menu);

        navSearch = menu.findItem(R.id.nav_search);
        navScan = menu.findItem(R.id.nav_scan);
        MenuItem navSort = menu.findItem(R.id.nav_sort_update);
        navSort.setVisible(false);

        searchView = (SearchView) navSearch.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.hint_search_here));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                deviceAdapter.getFilter().filter(newText);
                return true;
            }
        });

        // The button row is hidden while the search view is attached, which is while search is
        // expanded, and shown again when it detaches.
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

        // Shows the scan item's spinner straight away; onScanStatusChanged later removes it or
        // recreates it.
        createLoadingBar();
    }

    /**
     * Replaces the scan item's icon with a 70 by 70 pixel progress spinner padded on the right;
     * setActionView(null) in the scan listener restores the item.
     */
    private void createLoadingBar() {
        ProgressBar pbLoader = new ProgressBar(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(70, 70);
        pbLoader.setLayoutParams(layoutParams);
        navScan.setActionView(pbLoader);
        pbLoader.setPadding(0, 0, 20, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_qrcode:
                // Set before the scanner launches, so the onPause it causes keeps tasks and lists
                // alive.
                isQRCodeScanning = true;
                IntentIntegrator intentIntegrator = IntentIntegrator.forSupportFragment(self);
                intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                intentIntegrator.setCaptureActivity(CustomScannerActivity.class);
                intentIntegrator.setCameraId(0);
                intentIntegrator.setBeepEnabled(true);
                intentIntegrator.setOrientationLocked(false);
                intentIntegrator.initiateScan();
                return true;
            case R.id.nav_scan:
                if (isLocked) {
                    Common.showToast(context, R.string.please_wait);
                    return true;
                }

                startScan();
                return true;
            case R.id.nav_sort_mac:
            case R.id.nav_sort_mac_rev:
            case R.id.nav_sort_rssi:
            case R.id.nav_sort_rssi_rev:
            case R.id.nav_sort_alarm:
            case R.id.nav_sort_type:
            case R.id.nav_sort_type_rev:
            case R.id.nav_sort_update:
                currentMenuId = item.getItemId();
                // Both lists are sorted by the chosen order, but only the visible list's result
                // decides whether the rows are refreshed.
                Common.sortByCurrentMenu(deviceListFull, currentMenuId);
                boolean isUIChanged = Common.sortByCurrentMenu(deviceList, currentMenuId);
                if (isUIChanged) {
                    refreshDeviceAdapterUI();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Receives each scan hit and adds new devices to both lists, or updates RSSI and alarm for
     * known ones; it also tracks the scan state to drive the spinner and the refresh timer.
     */
    private BLEScanListener bleScanListener = new BLEScanListener() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Hits with no name, or without the required prefix, are dropped.
            if (bluetoothDevice.getName() == null || bluetoothDevice.getName().indexOf("Telvolia_") == -1) {
                return;
            }

            // Only keep devices matching the panel type of the loaded package
            if (selPanelType != null) {
                PanelType panelType = Common.getPanelTypeByDeviceName(bluetoothDevice.getName());
                if (!(panelType != null && selPanelType.getValue().equals(panelType.getValue()))) {
                    return;
                }
            }

            // Devices already upgraded in this fragment are not listed again.
            if (deviceMacsTaskDone.contains(bluetoothDevice.getAddress())) {
                return;
            }

            // The first byte of the parsed manufacturer data is read as the alarm flag, which is
            // on only when it equals 1.
            byte[] manufacturerData = Common.parseManufacturerData(scanRecord);

            // A probe built from the address alone; finding it in the list depends on Device's
            // equality.
            Device device = new Device(bluetoothDevice.getAddress());
            if (deviceListFull.indexOf(device) == -1) {
                device.setDeviceName(bluetoothDevice.getName());
                device.setRssi(rssi);
                device.setAlarm(manufacturerData[0] == 1);
                device.setProgress(0);
                device.setMessage("");
                device.setNormal(true);
                deviceListFull.add(device);
                // New devices go into the visible list too, even when a search filter is active.
                deviceList.add(device);
                tvDevices.setVisibility(View.GONE);
            } else {
                // Update the known device
                int index = deviceListFull.indexOf(device);
                Device existDevice = deviceListFull.get(index);
                existDevice.setRssi(rssi);
                existDevice.setAlarm(manufacturerData[0] == 1);
            }
        }

        @Override
        public void onScanStatusChanged(boolean isScanning) {
            if (!isScanning && timer != null) {
                timer.cancel();
                timer = null;
            }

            if (isScanning) {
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

    /**
     * Starts a BLE scan and a periodic UI refresh; outside a batch it also clears the lists and
     * the selection and shows the empty-list label.
     */
    private void startScan() {
        // Every scan start drops the device lists and the current selection, except a return from
        // the QR scanner while tasks run, which still use them.
        if (!isLocked) {
            deviceList.clear();
            deviceListFull.clear();
            selectDevices = new HashMap<>();

            tvDevices.setVisibility(View.VISIBLE);
        }
        // The value 60 is passed straight to BLEUtil.startScan.
        bleUtil.startScan(60);

        // At most one timer runs. It refreshes the rows at once and then every 3000 ms, but skips
        // while locked, when task callbacks refresh the rows themselves.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isLocked) {
                        return;
                    }
                    refreshDeviceAdapterUI();
                }
            }, 0, 3 * 1000);
        }
    }

    private void stopScan() {
        bleUtil.stopScan();
    }

    /**
     * Every lock change, on or off, also discards runningTasks, so a new batch always starts with
     * an empty map.
     */
    private void setLocked(boolean locked) {
        isLocked = locked;
        runningTasks = new HashMap<>();
    }

    /**
     * Snapshots the selection in the chosen sort order, registers a placeholder per device, then
     * creates and starts one firmware-upgrade handler per device; each handler reports back
     * through checkTasksFinished.
     */
    private void startRunningTasks() {
        List<Device> selectDeviceList = new ArrayList<>();
        for (String key : selectDevices.keySet()) {
            selectDeviceList.add(selectDevices.get(key));
        }

        // The sort order decides the order in which the tasks are started.
        Common.sortByCurrentMenu(selectDeviceList, currentMenuId);

        // Every task is registered as INITIAL before any starts, so one that fails to start at
        // once does not end the run before the others are in.
        for (Device device : selectDeviceList) {
            runningTasks.put(device.getMac(), new RunningTask(RunningTaskStatus.INITIAL, null));
        }

        RunningTask runningTask;
        for (final Device device : selectDeviceList) {
            final String mac = device.getMac();
            device.setNormal(true);
            BLETaskHandler bleTaskHandler = new BLETaskHandler(device.getMac(), new BLETaskHandlerCallback() {
                @Override
                public void onProgress(int progress) {
                    device.setNormal(true);
                    device.setProgress(progress);
                    device.setMessage(String.valueOf(progress) + "%");
                    refreshDeviceAdapterUI();
                }

                @Override
                public void onSuccess(String successMessage) {
                    device.setNormal(true);
                    device.setMessage(successMessage);
                    checkTasksFinished(mac, RunningTaskStatus.SUCCESS);
                }

                @Override
                public void onReady(String message) {
                    device.setNormal(true);
                    device.setMessage(message);
                    refreshDeviceAdapterUI();
                }

                @Override
                public void onError(String errorMessage) {
                    device.setMessage(errorMessage);
                    device.setNormal(false);
                    checkTasksFinished(mac, RunningTaskStatus.ERROR);
                }

                @Override
                public void onLEDRead(byte[] data) {
                }

                @Override
                public void onFirmwareRead(String version) {
                }
            });

            // Replaces the placeholder entry with one that holds the real handler, still INITIAL.
            runningTask = new RunningTask(RunningTaskStatus.INITIAL, bleTaskHandler);
            runningTasks.put(mac, runningTask);

            // Each device is sent the same package bytes and version text.
            boolean isAccepted = bleTaskHandler.startTask(TaskType.FIRMWARE_UPGRADE, packageData, firmwareVersion, true);
            // A rejected start counts as an error at once, so the batch can still finish.
            if (!isAccepted) {
                device.setMessage(getResources().getString(R.string.device_not_ready));
                device.setNormal(false);
                checkTasksFinished(mac, RunningTaskStatus.ERROR);
            }
        }
    }

    /**
     * Records one task's final status, then looks for any task still INITIAL. With tasks A, B and
     * C, where A succeeds and B fails, C is still INITIAL, so only the rows refresh; when C
     * reports, the batch ends.
     */
    private void checkTasksFinished(String mac, RunningTaskStatus status) {
        boolean allTasksFinished = true;
        RunningTask runningTask = runningTasks.get(mac);
        // A task whose run was already dropped (on destroy) is ignored.
        if (runningTask == null) {
            return;
        }
        // The status is set on the stored object and the same object is put back under its key.
        runningTask.setStatus(status);
        runningTasks.put(mac, runningTask);

        for (String key : runningTasks.keySet()) {
            if (runningTasks.get(key).getStatus() == RunningTaskStatus.INITIAL) {
                allTasksFinished = false;
            }
        }

        // On completion, devices that succeeded leave both lists and are remembered as done;
        // devices that failed stay listed with their red message.
        if (allTasksFinished) {
            // Drop successfully upgraded devices from the list and ignore them in later scans
            Set<Device> doneDevices = new HashSet<>();
            // Only devices that are still selected and whose task reached SUCCESS are collected.
            for (String key : selectDevices.keySet()) {
                RunningTask task = runningTasks.get(key);
                if (task != null && task.getStatus() == RunningTaskStatus.SUCCESS) {
                    Device device = selectDevices.get(key);
                    deviceMacsTaskDone.add(device.getMac());
                    doneDevices.add(device);
                }
            }

            for (Device device : doneDevices) {
                deviceList.remove(device);
                deviceListFull.remove(device);
            }
            // The selection is emptied, and the posted completion step unlocks the screen and
            // plays the bell.
            selectDevices = new HashMap<>();
            refreshDeviceAdapterUIAndDone();

            // The empty-list label is shown again when no devices remain, posted to the UI thread
            // like the adapter refreshes.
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

    /**
     * Same structure as startRunningTasks, but each handler runs a status check; a version
     * arriving through onFirmwareRead counts as success and is shown as the row's message.
     */
    private void startRunningTasksForRead() {
        List<Device> selectDeviceList = new ArrayList<>();
        for (String key : selectDevices.keySet()) {
            selectDeviceList.add(selectDevices.get(key));
        }

        Common.sortByCurrentMenu(selectDeviceList, currentMenuId);

        // Every task is registered as INITIAL before any starts, so one that fails to start at
        // once does not end the run before the others are in.
        for (Device device : selectDeviceList) {
            runningTasks.put(device.getMac(), new RunningTask(RunningTaskStatus.INITIAL, null));
        }

        RunningTask runningTask;
        for (final Device device : selectDeviceList) {
            final String mac = device.getMac();
            device.setNormal(true);
            BLETaskHandler bleTaskHandler = new BLETaskHandler(device.getMac(), new BLETaskHandlerCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onSuccess(String successMessage) {
                }

                @Override
                public void onReady(String message) {
                    device.setNormal(true);
                    device.setMessage(message);
                    refreshDeviceAdapterUI();
                }

                @Override
                public void onError(String errorMessage) {
                    device.setMessage(errorMessage);
                    device.setNormal(false);
                    checkTasksFinishedForRead(mac, RunningTaskStatus.ERROR);
                }

                @Override
                public void onLEDRead(byte[] data) {
                }

                @Override
                public void onFirmwareRead(String message) {
                    try {
                        device.setNormal(true);
                        device.setMessage(message);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    checkTasksFinishedForRead(mac, RunningTaskStatus.SUCCESS);
                }
            });

            runningTask = new RunningTask(RunningTaskStatus.INITIAL, bleTaskHandler);
            runningTasks.put(mac, runningTask);

            // CHECK_STATUS carries no package data; it reports back through onFirmwareRead or
            // onError.
            boolean isAccepted = bleTaskHandler.startTask(TaskType.CHECK_STATUS, true, false);
            if (!isAccepted) {
                device.setMessage(getResources().getString(R.string.device_not_ready));
                device.setNormal(false);
                checkTasksFinishedForRead(mac, RunningTaskStatus.ERROR);
            }
        }
    }

    /**
     * Like checkTasksFinished, but it disconnects each device's handler as soon as its status is
     * recorded, and completion removes no devices from the lists.
     */
    private void checkTasksFinishedForRead(String mac, RunningTaskStatus status) {
        boolean allTasksFinished = true;
        RunningTask runningTask = runningTasks.get(mac);
        // A task whose run was already dropped (on destroy) is ignored.
        if (runningTask == null) {
            return;
        }
        runningTask.setStatus(status);
        runningTask.getBleTaskHandler().disconnect();
        runningTasks.put(mac, runningTask);

        for (String key : runningTasks.keySet()) {
            if (runningTasks.get(key).getStatus() == RunningTaskStatus.INITIAL) {
                allTasksFinished = false;
            }
        }

        if (allTasksFinished) {
            selectDevices = new HashMap<>();
            refreshDeviceAdapterUIAndDone();
        } else {
            refreshDeviceAdapterUI();
        }
    }

    /**
     * Adapter updates are posted to the UI thread, because callers include the timer thread and
     * BLE callbacks.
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
     * The unlock runs inside the posted runnable, so the screen stays locked until the UI thread
     * has processed the completion.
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

    /**
     * Starts an LED blink task on one device and returns its handler, so that the touch-up
     * callback can close the lights and disconnect. The result of startTask is not checked here.
     */
    private BLETaskHandler startOpenLEDLights(Device device) {
        device.setNormal(true);
        BLETaskHandler bleTaskHandler = new BLETaskHandler(device.getMac(), new BLETaskHandlerCallback() {

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(String successMessage) {
                device.setNormal(true);
                device.setMessage(successMessage);
                refreshDeviceAdapterUI();
            }

            @Override
            public void onReady(String message) {
                device.setNormal(true);
                device.setMessage(message);
                refreshDeviceAdapterUI();
            }

            @Override
            public void onError(String errorMessage) {
                device.setNormal(false);
                device.setMessage(errorMessage);
                refreshDeviceAdapterUI();
            }

            @Override
            public void onLEDRead(byte[] data) {
            }

            @Override
            public void onFirmwareRead(String version) {
            }

        });
        bleTaskHandler.startTask(TaskType.LED_LIGHT_BLINK, false, true);
        return bleTaskHandler;
    }

    /**
     * Binds devices to rows and filters by MAC. It shares the fragment's lists, and its checkbox
     * listeners write into the fragment's selection map.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyViewHolder> implements Filterable {

        private Context context;
        private List<Device> deviceList;
        private List<Device> deviceListFull;
        /**
         * Snapshot of the full list that the worker-thread filter reads.
         */
        private List<Device> filterSource = new ArrayList<>();

        DeviceAdapter(Context context, List<Device> deviceList, List<Device> deviceListFull) {
            this.context = context;
            this.deviceList = deviceList;
            this.deviceListFull = deviceListFull;
        }

        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.itemview_upgrade, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final Device device = deviceList.get(position);
            final String mac = device.getMac();
            holder.tvDevice.setText(device.getDeviceName());
            holder.tvMac.setText(mac);
            int rssi = device.getRssi();
            holder.tvRssi.setText(rssi + "");

            int finalColor;
            Drawable drawable = holder.lyRssi.getBackground();

            // Signal strength color, from strong (green) to weak (yellow)
            if (rssi >= -40) {
                int colorCode = 0xff1E9600;
                // Masking with 0xFFFFFF drops the alpha byte and the result is formatted as
                // #RRGGBB, so the parsed colour is fully opaque.
                finalColor = Color.parseColor(String.format("#%06X", 0xFFFFFF & colorCode));
            } else if (rssi < -40 && rssi >= -60) {
                int colorCode = 0xff39a000;
                finalColor = Color.parseColor(String.format("#%06X", 0xFFFFFF & colorCode));
            } else if (rssi < -60 && rssi >= -70) {
                int colorCode = 0xff60af01;
                finalColor = Color.parseColor(String.format("#%06X", 0xFFFFFF & colorCode));
            } else if (rssi < -70 && rssi >= -80) {
                int colorCode = 0xff96c703;
                finalColor = Color.parseColor(String.format("#%06X", 0xFFFFFF & colorCode));
            } else if (rssi < -80 && rssi >= -90) {
                int colorCode = 0xffc5da02;
                finalColor = Color.parseColor(String.format("#%06X", 0xFFFFFF & colorCode));
            } else {
                int colorCode = 0xFFFFF200;
                finalColor = Color.parseColor(String.format("#%06X", 0xFFFFFF & colorCode));
            }

            // The colour is applied through whichever setter the background drawable's type
            // offers; other drawable types are left unchanged.
            if (drawable instanceof ShapeDrawable) {
                ((ShapeDrawable) drawable).getPaint().setColor(finalColor);
            } else if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(finalColor);
            } else if (drawable instanceof ColorDrawable) {
                ((ColorDrawable) drawable).setColor(finalColor);
            }

            if (device.isAlarm()) {
                holder.lyAlarm.setVisibility(View.VISIBLE);
            } else {
                holder.lyAlarm.setVisibility(View.INVISIBLE);
            }

            holder.pbProgress.setProgress(device.getProgress());

            // An empty or null message hides the status line; otherwise the text is shown in the
            // dark colour when normal and in red when not.
            if (device.getMessage() == null || "".equals(device.getMessage())) {
                holder.tvStatus.setVisibility(View.GONE);
            } else {
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(device.getMessage());
                if (device.isNormal()) {
                    holder.tvStatus.setTextColor(Color.parseColor("#FF00427F"));
                } else {
                    holder.tvStatus.setTextColor(Color.RED);
                }
            }

            // The listener is replaced before setChecked below, so on a recycled row the resulting
            // change event updates this row's device, not the one the view showed before.
            holder.cbDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        selectDevices.put(mac, device);
                    } else {
                        selectDevices.remove(mac);
                    }
                }
            });

            // The checkbox is synced to the selection map, and through the listener above this
            // re-puts or removes the same MAC.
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

        /**
         * Caches the row's views once per holder so that binding does not search the view tree
         * again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvDevice;
            TextView tvMac;
            TextView tvRssi;
            TextView tvStatus;
            LinearLayout lyRssi;
            LinearLayout lyAlarm;
            LinearLayout lyItem;
            CheckBox cbDevice;
            ProgressBar pbProgress;

            public MyViewHolder(View itemView) {
                super(itemView);
                tvDevice = itemView.findViewById(R.id.tvDevice);
                tvMac = itemView.findViewById(R.id.tvMac);
                tvRssi = itemView.findViewById(R.id.tvRssi);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                lyRssi = itemView.findViewById(R.id.lyRssi);
                lyAlarm = itemView.findViewById(R.id.lyAlarm);
                lyItem = itemView.findViewById(R.id.lyItem);
                cbDevice = itemView.findViewById(R.id.cbDevice);
                pbProgress = itemView.findViewById(R.id.pbProgress);
            }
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
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<Device> filteredList = new ArrayList<>();
                if (charSequence == null || charSequence.length() == 0) {
                    filteredList.addAll(filterSource);
                } else {
                    String filterPattern = charSequence.toString().toLowerCase().trim();
                    for (Device item : filterSource) {
                        if (item.getMac().toLowerCase().contains(filterPattern)) {
                            filteredList.add(item);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                deviceList.clear();
                deviceList.addAll((List<Device>) filterResults.values);
                deviceAdapter.notifyDataSetChanged();
            }
        };
    }
}
