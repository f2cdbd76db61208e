package com.telvolia.bleepaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.standin.StandInTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start under Robolectric, its host here. It does the host's part: grants the
 * permissions a user grants, reports Bluetooth LE present and on, GPS on and storage mounted, and
 * puts two stand-in tags of different panel types in range; then it starts MainActivity. The test
 * opens each bottom tab and writes a picture of the screen to target/screens/&lt;tab&gt;.png.
 * Run it alone with: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Host setup, then MainActivity started and resumed; returns its controller.
     */
    public static ActivityController<MainActivity> start(StandInTag... tags) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (StandInTag tag : tags) {
            tag.setInRange(true);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(1500);
        return controller;
    }

    /**
     * Lets the app's real-time timers and worker threads run while the main looper advances.
     */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Settles until the condition holds, for at most 30 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor("condition", condition);
    }

    @Test
    public void opensEachTab() throws Exception {
        MainActivity activity = start(new StandInTag("AA:BB:CC:00:00:01", PanelType.EPD250, 1),
                new StandInTag("AA:BB:CC:00:00:02", PanelType.EPD252, 2)).get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        int[] tabs = {R.id.nav_device, R.id.nav_storage, R.id.nav_template, R.id.nav_upgrade, R.id.nav_online};
        Class<?>[] screens = {DeviceFragment.class, StorageFragment.class, TemplateFragment.class,
                UpgradeFragment.class, OnlineSettingFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            settle(1500);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(screens[i], shown.getClass());
            if (tabs[i] == R.id.nav_device) {
                RecyclerView devices = shown.getView().findViewById(R.id.rvDevices);
                assertEquals(2, devices.getAdapter().getItemCount());
            }
            snapshot(activity.getWindow().getDecorView(), activity.getResources().getResourceEntryName(tabs[i]));
        }
    }

    private static void snapshot(View root, String name) throws Exception {
        File dir = new File("target/screens");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
