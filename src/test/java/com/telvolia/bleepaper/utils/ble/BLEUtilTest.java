/*
 * Tests BLEUtil and BLETaskHandler end to end against StandInTag devices on Robolectric's
 * Bluetooth shadows, all driven by advancing the main looper's clock. Each test builds its tags,
 * often runs a short scan, starts a job or a direct BLEUtil call, then idles for some seconds. It
 * checks the short lines the Recorder has appended to events, and the state the tags kept.
 */
package com.telvolia.bleepaper.utils.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.TaskType;
import com.telvolia.bleepaper.standin.StandInTag;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The rules the BLE jobs rest on, against stand-in tags.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEUtilTest {
    private final BLEUtil ble = BLEUtil.getInstance();
    /**
     * Filled in callback order by Recorder, so last() is the most recent report and the
     * index-based checks depend on that order.
     */
    private final List<String> events = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        assertTrue(ble.initial(app));
    }

    @Test
    public void pushedImageComesBackMappedToThePalette() {
        // Covers every panel type; number ordinal + 1 together with the ordinal in tag() gives
        // each tag its own MAC.
        for (PanelType panel : PanelType.values()) {
            StandInTag tag = tag(panel, panel.ordinal() + 1, true);
            Bitmap image = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
            int[] pixels = new int[panel.getWidth() * panel.getHeight()];
            // Seeded with the ordinal so the image repeats from run to run; OR-ing 0xFF000000
            // makes every random 24-bit colour opaque.
            Random random = new Random(panel.ordinal());
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
            }
            image.setPixels(pixels, 0, panel.getWidth(), 0, 0, panel.getWidth(), panel.getHeight());
            // Like the other jobs here, the push is started only after scan() has let the tag
            // advertise for a second.
            scan();
            assertTrue(new BLETaskHandler(tag.getMac(), recorder).startTask(TaskType.PUSH_IMAGE, panel, image, 2, 1, true));
            idle(2);
            assertEquals("success Image shown", last());
            // The expected image is the plain nearest-colour mapping of each source pixel to the
            // panel's palette. EPD250 uses black/white, EPD252 black/white/red, and the rest seven
            // colours. The stored page must equal it exactly.
            RGBTriple[] palette = panel == PanelType.EPD250 ? Dithering.bw
                    : panel == PanelType.EPD252 ? Dithering.bwr : Dithering.sevenColor;
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                RGBTriple c = palette[Dithering.findNearestColor(Color.red(p), Color.green(p), Color.blue(p), palette)];
                pixels[i] = Color.rgb(c.channels[0], c.channels[1], c.channels[2]);
            }
            int[] shown = new int[pixels.length];
            tag.getPage(2).getPixels(shown, 0, panel.getWidth(), 0, 0, panel.getWidth(), panel.getHeight());
            assertArrayEquals(panel.getValue(), pixels, shown);
            // The push asked for page 2, and the tag must now be showing that page, not just
            // storing it.
            assertEquals(2, tag.getDisplayedPage());
        }
    }

    @Test
    public void firmwareUpgradeIsReadBackByCheckStatus() {
        StandInTag tag = tag(PanelType.EPD252, 1, true);
        byte[] firmware = new byte[1000];
        // Seeded, so the 1000-byte package is the same on every run and can be compared byte for
        // byte after the upgrade.
        new Random(1).nextBytes(firmware);
        scan();
        assertTrue(new BLETaskHandler(tag.getMac(), recorder).startTask(TaskType.FIRMWARE_UPGRADE, firmware, "2.1.0", true));
        idle(2);
        assertEquals("success Upgraded to 2.1.0", last());
        assertEquals("2.1.0", tag.getVersion());
        assertArrayEquals(firmware, tag.getFirmware());
        // A fresh handler's status check must read back the version the upgrade just wrote,
        // reported through onFirmwareRead(String).
        assertTrue(new BLETaskHandler(tag.getMac(), recorder).startTask(TaskType.CHECK_STATUS, true, false));
        idle(2);
        assertEquals("firmware 2.1.0", last());
    }

    @Test
    public void ledWriteThenReadAgrees() {
        StandInTag tag = tag(PanelType.EPD353, 1, true);
        ble.addConnectListener(tag.getMac(), recorder);
        ble.connect(tag.getMac(), false);
        idle(1);
        // On connecting, the listener gets an LED read; a new tag starts with its LED byte at 0.
        assertEquals("ledRead 0 0", last());
        ble.writeLED(tag.getMac(), true, false, true);
        idle(1);
        assertEquals("ledWrite 0 17", last());
        ble.reconnect(tag.getMac(), false);
        idle(1);
        assertEquals("ledRead 0 5", last());
        assertEquals(5, tag.getLed());
    }

    @Test
    public void scanReportsPanelTypesAndAlarms() {
        StandInTag plain = tag(PanelType.EPD250, 1, true);
        StandInTag alarmed = tag(PanelType.EPD353, 2, true);
        alarmed.setAlarm(true);
        ble.addScanListener(recorder);
        ble.startScan(60);
        idle(1);
        // The scanning-started report must come before any scan result.
        assertEquals("scanning true", events.get(0));
        assertTrue(events.contains("scan " + plain.getMac() + " EPD250 false"));
        assertTrue(events.contains("scan " + alarmed.getMac() + " EPD353 true"));
        // The alarm is raised without restarting the scan; the next advertisement within the idle
        // second must carry it.
        plain.setAlarm(true);
        idle(1);
        assertTrue(events.contains("scan " + plain.getMac() + " EPD250 true"));
        idle(60);
        // Once the 60-second scan runs out, the last report must be that scanning stopped.
        assertEquals("scanning false", last());
    }

    @Test
    public void unreachableTagOrMissingImageIsNotStarted() {
        StandInTag away = tag(PanelType.EPD250, 1, false);
        StandInTag near = tag(PanelType.EPD250, 2, true);
        scan();
        // The away tag never advertises or accepts a connection, so the start must fail.
        assertFalse(new BLETaskHandler(away.getMac(), recorder).startTask(TaskType.LED_LIGHT_BLINK, false, true));
        // The near tag is reachable, but a push with a null image must also be refused at start.
        assertFalse(new BLETaskHandler(near.getMac(), recorder).startTask(TaskType.PUSH_IMAGE, PanelType.EPD250, null, 1, 1, true));
        idle(30);
        // Thirty seconds later nothing at all was reported: no error, timeout or success for
        // either refused job.
        assertTrue(events.isEmpty());
    }

    private StandInTag tag(PanelType panel, int number, boolean inRange) {
        // For example, ordinal 1 and number 2 give 00:11:22:33:01:02.
        StandInTag tag = new StandInTag(String.format("00:11:22:33:%02X:%02X", panel.ordinal(), number), panel, number);
        tag.setInRange(inRange);
        return tag;
    }

    private void scan() {
        ble.startScan(60);
        idle(1);
        // One second of a 60-second scan is enough for the 500 ms advertisements. idle(0) then
        // runs whatever stopScan posted for the current time.
        ble.stopScan();
        idle(0);
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward and runs every task due by then, including the
        // tags' advertising and replies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    /**
     * Records the terminal and status reports as short lines.
     */
    private class Recorder implements BLETaskHandlerCallback, BLEConnectListener, BLEScanListener {
        @Override public void onSuccess(String msg) { events.add("success " + msg); }
        @Override public void onProgress(int progress) { }
        @Override public void onReady(String msg) { }
        @Override public void onError(String msg) { events.add("error " + msg); }
        @Override public void onFirmwareRead(String firmware) { events.add("firmware " + firmware); }
        @Override public void onLEDRead(byte[] ledMask) { }
        @Override public void onConnectionStateChange(int state) { }
        @Override public void onConnectionTimeout(String mac) { events.add("timeout"); }
        @Override public void onServicesDiscovered(int status) { }
        @Override public void onImageRefresh(boolean result, int page) { }
        @Override public void onFirmwareRead(int status, byte[] data) { }
        @Override public void onLEDRead(int status, byte[] data) { events.add("ledRead " + status + " " + data[0]); }
        @Override public void onLEDWrite(int status, byte[] data) { events.add("ledWrite " + status + " " + data[0]); }
        @Override public void onImageWrite(BLEImageWriteStatus status, int percent, String message) { }
        @Override public void onAlarmDetected(boolean alarm) { }
        @Override public void onScanStatusChanged(boolean isScanning) { events.add("scanning " + isScanning); }
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The alarm flag is the first byte of the parsed manufacturer data, with 1 meaning
            // raised.
            events.add("scan " + device.getAddress() + " " + Common.getPanelTypeByDeviceName(device.getName())
                    + " " + (Common.parseManufacturerData(scanRecord)[0] == 1));
        }
    }
}
