/*
 * Plays one e-paper tag on Robolectric's Bluetooth shadows. While it is in range, it posts scan
 * results to the adapter's registered LeScanCallbacks every 500 ms on the main looper. Its
 * connection interceptor wraps the app's GATT callback in a Session, which forwards each callback
 * and watches the app's writes. A write to the LED characteristic sets the LED bits. Other writes
 * are either a header, whose first byte is 1 and which opens an image or firmware transfer, or
 * data chunks, whose bytes after the first are collected until the length the header announced is
 * reached. Each step is answered by a status notification, sent only once the app has enabled
 * notifications on the client config descriptor and only while the connection holds. A finished
 * image is unpacked into a bitmap for its page, and a finished firmware package replaces the
 * version the tag reports.
 */
package com.telvolia.bleepaper.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.utils.ble.BLEUtil;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN, not a real device: one e-paper tag played on Robolectric's Bluetooth shadows for the
 * tests and the app's start. It speaks the protocol written at the top of {@link BLEUtil}: it
 * advertises its name, RSSI and alarm flag to the adapter's LeScanCallbacks every
 * {@link #ADVERTISING_INTERVAL_MS} while in range, takes GATT connections through the device's
 * connection interceptor, watches the app's writes by wrapping its BluetoothGattCallback and
 * answers with notifications. It keeps what it is sent: the pages as bitmaps, the LED byte, the
 * firmware package and its version. Everything runs on the main looper; the phone's adapter must
 * be switched on (ShadowBluetoothAdapter.setEnabled(true)).
 */
public class StandInTag {
    public static final long ADVERTISING_INTERVAL_MS = 500;

    private final String mac;
    private final PanelType panelType;
    private final String name;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(BLEUtil.SERVICE,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic version = characteristic(BLEUtil.VERSION,
            BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic led = characteristic(BLEUtil.LED,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic status = characteristic(BLEUtil.STATUS,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final Map<BluetoothGatt, Session> sessions = new HashMap<>();
    private final Bitmap[] pages;

    private boolean inRange;
    private boolean alarm;
    private int rssi = -60;
    private int ledState;
    private int displayedPage;
    private String firmwareVersion = "1.0.0";
    private byte[] firmware;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, rssi, scanRecord());
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /**
     * A tag named "Telvolia_&lt;panel value&gt;_&lt;number, 4 digits&gt;" on version 1.0.0, out of
     * range until {@link #setInRange(boolean)}.
     */
    public StandInTag(String mac, PanelType panelType, int number) {
        this.mac = mac;
        this.panelType = panelType;
        this.name = String.format("Telvolia_%s_%04d", panelType.getValue(), number);
        this.pages = new Bitmap[panelType == PanelType.EPD353 ? 2 : 5];
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        status.addDescriptor(new BluetoothGattDescriptor(BLEUtil.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(version);
        service.addCharacteristic(led);
        service.addCharacteristic(characteristic(BLEUtil.IMAGE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(characteristic(BLEUtil.FIRMWARE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(status);
        setValue(version, firmwareVersion.getBytes(StandardCharsets.UTF_8));
        setValue(led, new byte[1]);
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    /**
     * In range the tag advertises and takes connections; out of range it drops them.
     */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        handler.removeCallbacks(advertise);
        if (inRange) {
            handler.post(advertise);
            return;
        }
        for (BluetoothGatt gatt : new ArrayList<>(sessions.keySet())) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
        sessions.clear();
    }

    /**
     * Raises or clears the alarm flag in the advertisements and on open connections.
     */
    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
        for (Session session : new ArrayList<>(sessions.values())) {
            session.notifyApp((byte) 3, (byte) (alarm ? 1 : 0));
        }
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * The stored page (1-based) as the panel shows it, or null when none was sent.
     */
    public Bitmap getPage(int page) {
        return pages[page - 1];
    }

    /**
     * The page on the display, 0 before the first refresh.
     */
    public int getDisplayedPage() {
        return displayedPage;
    }

    /**
     * LED1, LED2 and LED3 at bits 0, 1 and 2.
     */
    public int getLed() {
        return ledState;
    }

    public String getVersion() {
        return firmwareVersion;
    }

    /**
     * The last firmware package received, or null.
     */
    public byte[] getFirmware() {
        return firmware;
    }

    private void accept(BluetoothGatt gatt) {
        if (!inRange) {
            return;
        }
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        Session session = new Session(gatt, shadow.getGattCallback());
        shadow.setGattCallback(session);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(status);
        sessions.put(gatt, session);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (inRange && !shadow.isClosed()) {
                    shadow.notifyConnection(mac);
                }
            }
        });
    }

    private byte[] scanRecord() {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[62];
        byte[] flags = {2, 0x01, 0x06};
        System.arraycopy(flags, 0, record, 0, 3);
        record[3] = (byte) (text.length + 1);
        record[4] = 0x09;
        System.arraycopy(text, 0, record, 5, text.length);
        int at = 5 + text.length;
        record[at] = 2;
        record[at + 1] = (byte) 0xFF;
        record[at + 2] = (byte) (alarm ? 1 : 0);
        return record;
    }

    private int length() {
        int count = panelType.getWidth() * panelType.getHeight();
        int plane = (count + 7) / 8;
        return panelType == PanelType.EPD353 ? (count + 1) / 2 : panelType == PanelType.EPD252 ? 2 * plane : plane;
    }

    /**
     * Turns the received planes back into the panel's colours.
     */
    private Bitmap unpack(byte[] data) {
        int width = panelType.getWidth();
        int height = panelType.getHeight();
        int count = width * height;
        int plane = (count + 7) / 8;
        int[] pixels = new int[count];
        for (int i = 0; i < count; i++) {
            RGBTriple colour;
            if (panelType == PanelType.EPD353) {
                int index = (data[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
                colour = Dithering.sevenColor[Math.min(index, Dithering.sevenColor.length - 1)];
            } else {
                boolean black = (data[i / 8] & (0x80 >> (i % 8))) != 0;
                boolean red = panelType == PanelType.EPD252 && (data[plane + i / 8] & (0x80 >> (i % 8))) != 0;
                colour = red ? Dithering.bwr[2] : black ? Dithering.bw[0] : Dithering.bw[1];
            }
            pixels[i] = Color.rgb(colour.channels[0], colour.channels[1], colour.channels[2]);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    @SuppressWarnings("deprecation")
    private static void setValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
    }

    private static int getInt(byte[] bytes, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * One app connection: forwards the app's callbacks and holds the transfer under way.
     */
    private class Session extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        boolean notifying;
        UUID target;
        int expected;
        int page;
        int action;
        String newVersion;
        ByteArrayOutputStream received;

        Session(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int state, int newState) {
            if (newState == 0) {
                sessions.remove(gatt);
            }
            app.onConnectionStateChange(g, state, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int state) {
            app.onServicesDiscovered(g, state);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int state) {
            app.onCharacteristicRead(g, c, value, state);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int state) {
            app.onCharacteristicRead(g, c, state);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int state) {
            @SuppressWarnings("deprecation")
            byte[] value = d.getValue();
            notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, state);
            notifyApp((byte) 3, (byte) (alarm ? 1 : 0));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int state) {
            @SuppressWarnings("deprecation")
            byte[] value = c.getValue().clone();
            UUID uuid = c.getUuid();
            app.onCharacteristicWrite(g, c, state);
            if (BLEUtil.LED.equals(uuid)) {
                ledState = (value[0] & 0x01) | ((value[0] >> 1) & 0x02) | ((value[0] >> 2) & 0x04);
                setValue(led, new byte[]{(byte) ledState});
            } else if (value[0] == 1) {
                header(uuid, value);
            } else {
                data(uuid, value);
            }
        }

        void header(UUID uuid, byte[] value) {
            received = null;
            if (BLEUtil.IMAGE.equals(uuid) && value.length >= 8) {
                page = value[1] & 0xFF;
                action = value[2];
                expected = getInt(value, 4);
                if (value[3] != panelType.ordinal() || page < 1 || page > pages.length || expected != length()) {
                    acknowledge(1, 0);
                    return;
                }
            } else if (BLEUtil.FIRMWARE.equals(uuid) && value.length >= 6) {
                expected = getInt(value, 1);
                newVersion = new String(value, 5, value.length - 5, StandardCharsets.UTF_8);
            } else {
                acknowledge(1, 0);
                return;
            }
            target = uuid;
            received = new ByteArrayOutputStream();
            acknowledge(0, 0);
        }

        void data(UUID uuid, byte[] value) {
            if (received == null || !uuid.equals(target) || received.size() + value.length - 1 > expected) {
                received = null;
                acknowledge(1, 0);
                return;
            }
            received.write(value, 1, value.length - 1);
            int size = received.size();
            if (size < expected) {
                acknowledge(0, size);
                return;
            }
            byte[] all = received.toByteArray();
            received = null;
            if (BLEUtil.FIRMWARE.equals(uuid)) {
                firmware = all;
                firmwareVersion = newVersion;
                setValue(version, newVersion.getBytes(StandardCharsets.UTF_8));
                acknowledge(0, size);
                return;
            }
            pages[page - 1] = unpack(all);
            acknowledge(0, size);
            if (action == 1) {
                displayedPage = page;
                notifyApp((byte) 2, (byte) page, (byte) 1);
            }
        }

        void acknowledge(int state, int size) {
            notifyApp((byte) 1, (byte) state, (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size);
        }

        @SuppressWarnings("deprecation")
        void notifyApp(byte... value) {
            if (!notifying || !shadowOf(gatt).isConnected()) {
                return;
            }
            setValue(status, value);
            if (Build.VERSION.SDK_INT >= 33) {
                app.onCharacteristicChanged(gatt, status, value.clone());
            } else {
                app.onCharacteristicChanged(gatt, status);
            }
        }
    }
}
