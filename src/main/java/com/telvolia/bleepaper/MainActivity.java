/*
 * Runs the main screen. It forces day mode, requests any missing location and storage permissions,
 * and closes the activity if the device has no BLE support or BLEUtil fails to start. Otherwise it
 * wires the bottom navigation so that each tab puts a new fragment into one container, starting on
 * the device tab. Each resume checks that the GPS provider is on and offers the location settings
 * if it is not. The byPass flag skips that check for the one resume after a permission request.
 * Permission results close the activity on any denial, and for request code 2 they also notify the
 * listeners held by PermissionFragmentManager.
 */
package com.telvolia.bleepaper;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.PermissionFragmentListener;
import com.telvolia.bleepaper.utils.PermissionFragmentManager;
import com.telvolia.bleepaper.utils.ble.BLEUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    
    private static final String TAG = "MainActivity";
    private Context context;
    /**
     * Shared singleton whose registered listeners are called after a request with code 2 grants
     * everything.
     */
    private PermissionFragmentManager permissionManager = PermissionFragmentManager.getInstance();
    /**
     * Shared singleton; its initial(context) must return true in onCreate or the activity
     * finishes.
     */
    private BLEUtil bleUtil = BLEUtil.getInstance();
    /**
     * Set when askPermissions sends a request; the next onResume clears it and returns early, so
     * one GPS check is skipped.
     */
    private boolean byPass = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // day mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    
        setContentView(R.layout.activity_main);
        
        // Kept so the dialog's button listener can reach the activity, since this inside the
        // anonymous class is the listener.
        context = this;
        
        // Runs before the BLE checks, so the request goes out even when the activity then finishes
        // below.
        askPermissions();
    
        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getBaseContext(), R.string.no_sup_BLE, Toast.LENGTH_SHORT).show();
            finish();
            // Without the return, the rest of onCreate would go on to set up navigation on an
            // activity that is already finishing.
            return;
        }
        
        if (!bleUtil.initial(context)) {
            Toast.makeText(getBaseContext(), R.string.no_sup_Bluetooth, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(navListener);
        
        // Selecting the item in code runs navListener, so DeviceFragment is the first fragment
        // shown.
        bottomNavigationView.setSelectedItemId(R.id.nav_device);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (byPass) {
            byPass = false;
            return;
        }
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so location from the network alone still brings up the
        // dialog.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
    }
    
    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    Fragment selectedFragment = null;
                    
                    // Each tab press builds a new fragment instance, so a tab's state is not kept
                    // when the user switches away and back.
                    switch (item.getItemId()) {
                        case R.id.nav_device:
                            selectedFragment = new DeviceFragment();
                            break;
                        case R.id.nav_storage:
                            selectedFragment = new StorageFragment();
                            break;
                        case R.id.nav_template:
                            selectedFragment = new TemplateFragment();
                            break;
                        case R.id.nav_upgrade:
                            selectedFragment = new UpgradeFragment();
                            break;
                        case R.id.nav_online:
                            selectedFragment = new OnlineFragment();
                            break;
                    }
                    
                    // Replaces without addToBackStack, so tab changes add no back stack entries
                    // and onBackPressed cannot undo them.
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                            selectedFragment).commit();
                    
                    // Returning true lets the navigation view show the item as selected.
                    return true;
                }
            };
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home arrow goes through the same back handling as the system back key.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Back only pops fragment back stack entries; with none left, the activity stays open and
        // a toast appears instead of the default exit.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            Toast.makeText(this, R.string.main_page, Toast.LENGTH_SHORT).show();
        }
    }
    
    // Requests the location and storage permissions that are not granted yet
    private void askPermissions() {
        String[] permPlease = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        
        // Collects only the permissions not yet granted, so an empty set means no request and
        // byPass stays false.
        Set<String> unPermission = new HashSet<>();
        for (String p : permPlease) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, p);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                unPermission.add(p);
        }
        
        if (!unPermission.isEmpty()) {
            byPass = true;
            String[] reqList = new String[unPermission.size()];
            // The array is sized to the set, so toArray fills it and returns that same array.
            reqList = unPermission.toArray(reqList);
            // Request code 0 sends the answer to the first case of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, reqList, 0);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                String denied = "";
                // Any denied permission closes the activity. A cancelled request gives empty
                // arrays, leaves denied empty, and the activity stays open.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] !=PermissionChecker.PERMISSION_GRANTED)
                        denied += permissions[i] + "\n";
                }
                if (!denied.isEmpty()) {
                    Toast.makeText(this, R.string.permission_ble, Toast.LENGTH_SHORT).show();
                    finish();
                }
                
                break;
            }
            case 2: {
                // An interrupted request comes back with no results: neither granted nor denied.
                if (grantResults.length == 0) {
                    break;
                }
                // A single denied result closes the activity, and the return skips notifying the
                // listeners.
                for (int r : grantResults) {
                    if (r !=PermissionChecker.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.permission_camera, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                // Listeners run only when every result was granted, and each gets the call with no
                // arguments.
                for (PermissionFragmentListener listener : permissionManager.getFragmentListeners()) {
                    listener.onPermissionReturnResult();
                }
                break;
            }
        }
    }
    
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setMessage(R.string.ask_for_gps)
                .setCancelable(false)
                .setPositiveButton(R.string.text_bt_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // When the user comes back from the settings screen, onResume checks again
                        // and shows the dialog again if GPS is still off.
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.text_bt_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Declining only closes the dialog and shows a toast; the activity stays
                        // open.
                        dialog.cancel();
                        Common.showToast(context, R.string.sorry_for_deny_gps);
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
}
