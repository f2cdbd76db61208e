package com.telvolia.bleepaper.utils.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The app's Bluetooth LE side, one per process: scanning, one GATT connection per tag, LED, image
 * and firmware writes. Every listener call is posted to the main thread, in order.
 *
 * <p>The tag protocol. Tags advertise the name "Telvolia_&lt;panel value&gt;_&lt;number&gt;"
 * (e.g. "Telvolia_EPD-252_0001") and manufacturer data (AD type 0xFF) whose byte 0 is the alarm
 * flag (1 = alarm). A tag offers the service {@link #SERVICE} with these characteristics:
 * <ul>
 * <li>{@link #VERSION} (read): the firmware version, UTF-8.</li>
 * <li>{@link #LED} (read, write): one byte. Written with LED1, LED2, LED3 at bits 0, 2, 4; read
 * back with them at bits 0, 1, 2.</li>
 * <li>{@link #IMAGE} (write): a header {1, page, action, panel, length (4 bytes, big-endian)},
 * then data writes {2, at most 128 bytes}. page is 1-5 (1-2 on EPD-353); panel is 0, 1, 2 for
 * EPD-250, EPD-252, EPD-353 and must be the tag's; action 1 refreshes the display with the page
 * once it is complete, 0 only stores it. The
 * data is the W x H pixels, row by row from the top left, each mapped to the nearest colour of the
 * panel's palette (Dithering.bw, bwr, sevenColor; transparency over white) and packed most
 * significant bit first: EPD-250 one plane, 1 bit a pixel, 1 = black; EPD-252 that black plane,
 * then a red plane, 1 = red; EPD-353 4-bit indices into Dithering.sevenColor, two pixels a byte,
 * the first in the high nibble.</li>
 * <li>{@link #FIRMWARE} (write): a header {1, length (4 bytes), version (UTF-8)}, then data writes
 * {2, at most 128 bytes} of the package. The tag takes the version once all has come.</li>
 * <li>{@link #STATUS} (notify, switched on through its 0x2902 descriptor): {1, status, bytes
 * received (4 bytes)} acknowledges every IMAGE or FIRMWARE write, status 0 = accepted, anything
 * else drops the transfer; {2, page, result} once a page with action 1 is shown, result 1 = done;
 * {3, alarm} when notifications are switched on and whenever the alarm flag changes.</li>
 * </ul>
 * One GATT operation runs at a time. The next data write goes out only when the last one has been
 * acknowledged; a transfer stops with TIMEOUT after 5 s without an answer.
 */
public class BLEUtil {
    public static final UUID SERVICE = UUID.fromString("7e1a0001-3c6b-4f0e-9d2a-5f1e6b7a8c90");
    public static final UUID VERSION = UUID.fromString("7e1a0002-3c6b-4f0e-9d2a-5f1e6b7a8c90");
    public static final UUID LED = UUID.fromString("7e1a0003-3c6b-4f0e-9d2a-5f1e6b7a8c90");
    public static final UUID IMAGE = UUID.fromString("7e1a0004-3c6b-4f0e-9d2a-5f1e6b7a8c90");
    public static final UUID FIRMWARE = UUID.fromString("7e1a0005-3c6b-4f0e-9d2a-5f1e6b7a8c90");
    public static final UUID STATUS = UUID.fromString("7e1a0006-3c6b-4f0e-9d2a-5f1e6b7a8c90");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK_SIZE = 128;
    private static final long TIMEOUT_MS = 5000;

    private static final long CONNECT_TIMEOUT_MS = 15000;
    /**
     * Phones hold only a few GATT connections at once; further connects wait for a free one.
     */
    private static final int MAX_CONNECTIONS = 4;

    private static BLEUtil instance;

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private final List<BLEScanListener> scanListeners = new ArrayList<>();
    private final Map<String, BLEConnectListener> connectListeners = new HashMap<>();
    private final Map<String, Connection> connections = new HashMap<>();
    private final List<Connection> waiting = new ArrayList<>();
    private final Set<String> seen = new HashSet<>();
    private final List<Connection> opened = new ArrayList<>();
    private boolean scanning;

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    @SuppressWarnings("deprecation")
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!scanning) {
                        return;
                    }
                    seen.add(device.getAddress());
                    for (BLEScanListener listener : new ArrayList<>(scanListeners)) {
                        listener.onLeScan(device, rssi, scanRecord);
                    }
                }
            });
        }
    };

    private BLEUtil() {
    }

    public static synchronized BLEUtil getInstance() {
        if (instance == null) {
            instance = new BLEUtil();
        }
        return instance;
    }

    /**
     * Starts afresh on the phone's adapter: no scan, connection or listener is kept. False when
     * the phone has no Bluetooth.
     */
    public boolean initial(Context context) {
        if (scanning && adapter != null) {
            stopLeScan();
        }
        waiting.clear();
        for (Connection connection : new ArrayList<>(opened)) {
            connection.silent = true;
            connection.close();
        }
        handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());
        scanning = false;
        scanListeners.clear();
        connectListeners.clear();
        connections.clear();
        seen.clear();
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null;
    }

    /**
     * Bluetooth is there and switched on.
     */
    public boolean isValid() {
        return adapter != null && adapter.isEnabled();
    }

    public void addScanListener(BLEScanListener listener) {
        if (!scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }

    public void removeScanListener(BLEScanListener listener) {
        scanListeners.remove(listener);
    }

    /**
     * Scans for the given number of seconds, reporting every advertisement; a running scan starts
     * over. Tags seen by an earlier scan count as out of reach until they advertise again.
     */
    @SuppressWarnings("deprecation")
    public void startScan(int seconds) {
        if (!isValid()) {
            return;
        }
        if (scanning) {
            stopLeScan();
        }
        seen.clear();
        scanning = adapter.startLeScan(leScanCallback);
        reportScanStatus(scanning);
        if (scanning) {
            handler.postDelayed(scanTimeout, seconds * 1000L);
        }
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        stopLeScan();
        reportScanStatus(false);
    }

    public void addConnectListener(String mac, BLEConnectListener listener) {
        connectListeners.put(mac, listener);
    }

    public void removeConnectListener(String mac) {
        connectListeners.remove(mac);
    }

    /**
     * Opens the tag's connection; once it is up, reads the firmware version and the LED state.
     * On a connection that is already up it reads them again.
     */
    public boolean connect(String mac, boolean autoConnect) {
        if (!isValid() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        Connection connection = connections.get(mac);
        if (connection != null) {
            if (connection.ready) {
                connection.readStatus();
            }
            return true;
        }
        connection = new Connection(mac, autoConnect);
        connections.put(mac, connection);
        connection.reportState(BluetoothProfile.STATE_CONNECTING);
        if (opened.size() < MAX_CONNECTIONS) {
            connection.open();
        } else {
            waiting.add(connection);
        }
        return true;
    }

    /**
     * Drops the tag's connection at once and opens a new one.
     */
    public boolean reconnect(String mac, boolean autoConnect) {
        Connection connection = connections.remove(mac);
        if (connection != null) {
            connection.silent = true;
            connection.close();
        }
        return connect(mac, autoConnect);
    }

    /**
     * Closes the tag's connection once the writes already asked for are done. Nothing is
     * reported from it afterwards.
     */
    public void disconnect(String mac) {
        Connection connection = connections.remove(mac);
        if (connection != null) {
            connection.closeAfterQueue();
        }
    }

    /**
     * Sets the LEDs; the result comes through onLEDWrite. False when the tag is not ready.
     */
    public boolean writeLED(String mac, boolean led1, boolean led2, boolean led3) {
        final Connection connection = readyConnection(mac);
        if (connection == null) {
            return false;
        }
        final byte[] value = {(byte) ((led1 ? 0x01 : 0) | (led2 ? 0x04 : 0) | (led3 ? 0x10 : 0))};
        connection.write(LED, value, new Done() {
            @Override
            public void done(final int status, byte[] ignored) {
                connection.report(new Report() {
                    @Override
                    public void to(BLEConnectListener listener) {
                        listener.onLEDWrite(status, value);
                    }
                });
            }
        });
        return true;
    }

    /**
     * One of BluetoothGatt.CONNECTION_PRIORITY_BALANCED (0), HIGH (1) or LOW_POWER (2).
     */
    public void changeConnectionPriority(String mac, int priority) {
        Connection connection = connections.get(mac);
        if (connection != null && connection.gatt != null && connection.connected) {
            connection.gatt.requestConnectionPriority(priority);
        }
    }

    /**
     * Sends the bitmap as the page on the tag's open connection; progress comes through
     * onImageWrite and, for action 1, the refresh through onImageRefresh. A bitmap of another size
     * than the panel is scaled to it. False when the tag is not ready, a transfer is running or
     * the arguments are missing.
     */
    public boolean pushImage(String mac, PanelType panelType, Bitmap bitmap, int page, int action) {
        Connection connection = readyConnection(mac);
        if (connection == null || connection.transfer != null || panelType == null || bitmap == null
                || page < 1 || page > 255) {
            return false;
        }
        byte[] data = encode(panelType, bitmap);
        byte[] header = new byte[8];
        header[0] = 1;
        header[1] = (byte) page;
        header[2] = (byte) action;
        header[3] = (byte) panelType.ordinal();
        putInt(header, 4, data.length);
        connection.startTransfer(IMAGE, header, data);
        return true;
    }

    /**
     * Sends a firmware package on the tag's open connection; progress comes through onImageWrite.
     */
    boolean upgradeFirmware(String mac, byte[] firmware, String version) {
        Connection connection = readyConnection(mac);
        if (connection == null || connection.transfer != null || firmware == null || firmware.length == 0
                || version == null) {
            return false;
        }
        byte[] text = version.getBytes(StandardCharsets.UTF_8);
        byte[] header = new byte[5 + text.length];
        header[0] = 1;
        putInt(header, 1, firmware.length);
        System.arraycopy(text, 0, header, 5, text.length);
        connection.startTransfer(FIRMWARE, header, firmware);
        return true;
    }

    /**
     * The tag advertised since the last scan started.
     */
    boolean isReachable(String mac) {
        return seen.contains(mac);
    }

    private Connection readyConnection(String mac) {
        Connection connection = connections.get(mac);
        return connection != null && connection.ready ? connection : null;
    }

    @SuppressWarnings("deprecation")
    private void stopLeScan() {
        handler.removeCallbacks(scanTimeout);
        adapter.stopLeScan(leScanCallback);
    }

    private void reportScanStatus(final boolean isScanning) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BLEScanListener listener : new ArrayList<>(scanListeners)) {
                    listener.onScanStatusChanged(isScanning);
                }
            }
        });
    }

    private void startWaiting() {
        while (opened.size() < MAX_CONNECTIONS && !waiting.isEmpty()) {
            waiting.remove(0).open();
        }
    }

    /**
     * The pixels mapped to the panel's palette and packed as the protocol says.
     */
    private static byte[] encode(PanelType panelType, Bitmap bitmap) {
        int width = panelType.getWidth();
        int height = panelType.getHeight();
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
        int count = width * height;
        int[] pixels = new int[count];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBTriple[] palette = panelType == PanelType.EPD250 ? Dithering.bw
                : panelType == PanelType.EPD252 ? Dithering.bwr : Dithering.sevenColor;
        int plane = (count + 7) / 8;
        byte[] data = new byte[panelType == PanelType.EPD353 ? (count + 1) / 2
                : panelType == PanelType.EPD252 ? 2 * plane : plane];
        for (int i = 0; i < count; i++) {
            int pixel = pixels[i];
            int alpha = Color.alpha(pixel);
            int white = 255 * (255 - alpha);
            int index = Dithering.findNearestColor((Color.red(pixel) * alpha + white) / 255,
                    (Color.green(pixel) * alpha + white) / 255, (Color.blue(pixel) * alpha + white) / 255, palette);
            if (panelType == PanelType.EPD353) {
                data[i / 2] |= index << (i % 2 == 0 ? 4 : 0);
            } else if (index == 0) {
                data[i / 8] |= 0x80 >> (i % 8);
            } else if (index == 2) {
                data[plane + i / 8] |= 0x80 >> (i % 8);
            }
        }
        return data;
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    private static int getInt(byte[] bytes, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    private interface Report {
        void to(BLEConnectListener listener);
    }

    private interface Done {
        void done(int status, byte[] value);
    }

    /**
     * One GATT request: a read or write of a characteristic, the notification switch, or the
     * closing of the connection.
     */
    private static class Operation {
        final UUID uuid;
        final byte[] value;
        final boolean read;
        final Done done;

        Operation(UUID uuid, byte[] value, boolean read, Done done) {
            this.uuid = uuid;
            this.value = value;
            this.read = read;
            this.done = done;
        }
    }

    private static class Transfer {
        final UUID uuid;
        final byte[] data;
        int percent;

        Transfer(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }

    /**
     * One tag's GATT connection with its queue of requests. Reports reach the MAC's listener
     * until the app drops the connection.
     */
    private class Connection {
        final String mac;
        final boolean autoConnect;
        final ArrayDeque<Operation> queue = new ArrayDeque<>();
        BluetoothGatt gatt;
        Operation current;
        Transfer transfer;
        boolean connected;
        boolean ready;
        boolean closed;
        boolean silent;

        final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                report(new Report() {
                    @Override
                    public void to(BLEConnectListener listener) {
                        listener.onConnectionTimeout(mac);
                    }
                });
                lost();
            }
        };

        final Runnable operationTimeout = new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    finish(current.uuid, BluetoothGatt.GATT_FAILURE, null);
                }
            }
        };

        final Runnable transferTimeout = new Runnable() {
            @Override
            public void run() {
                failTransfer(BLEImageWriteStatus.TIMEOUT, "No answer from the tag");
            }
        };

        final BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onState(status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDiscovered(status);
                    }
                });
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                post(c.getUuid(), status, value);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                post(c.getUuid(), status, c.getValue());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                post(c.getUuid(), status, null);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                post(d.getUuid(), status, null);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                notified(value);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                notified(c.getValue());
            }

            private void post(final UUID uuid, final int status, byte[] value) {
                final byte[] copy = value == null ? null : value.clone();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(uuid, status, copy);
                    }
                });
            }

            private void notified(byte[] value) {
                if (value == null) {
                    return;
                }
                final byte[] copy = value.clone();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onNotification(copy);
                    }
                });
            }
        };

        Connection(String mac, boolean autoConnect) {
            this.mac = mac;
            this.autoConnect = autoConnect;
        }

        void open() {
            opened.add(this);
            handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(context, autoConnect, callback);
            if (gatt == null) {
                handler.removeCallbacks(connectTimeout);
                reportState(BluetoothProfile.STATE_DISCONNECTED);
                lost();
            }
        }

        void onState(int status, int newState) {
            if (closed) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                reportState(BluetoothProfile.STATE_CONNECTED);
                if (!gatt.discoverServices()) {
                    onDiscovered(BluetoothGatt.GATT_FAILURE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                reportState(BluetoothProfile.STATE_DISCONNECTED);
                lost();
            }
        }

        void onDiscovered(final int status) {
            if (closed) {
                return;
            }
            report(new Report() {
                @Override
                public void to(BLEConnectListener listener) {
                    listener.onServicesDiscovered(status);
                }
            });
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERVICE) : null;
            BluetoothGattCharacteristic notifying = service != null ? service.getCharacteristic(STATUS) : null;
            BluetoothGattDescriptor config = notifying != null ? notifying.getDescriptor(CLIENT_CONFIG) : null;
            if (config == null) {
                reportState(BluetoothProfile.STATE_DISCONNECTED);
                lost();
                return;
            }
            gatt.setCharacteristicNotification(notifying, true);
            enqueue(new Operation(CLIENT_CONFIG, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, false, null));
            readStatus();
        }

        /**
         * Reads the version, then the LED state; the first LED read makes the connection ready.
         */
        void readStatus() {
            enqueue(new Operation(VERSION, null, true, new Done() {
                @Override
                public void done(final int status, final byte[] value) {
                    report(new Report() {
                        @Override
                        public void to(BLEConnectListener listener) {
                            listener.onFirmwareRead(status, value);
                        }
                    });
                }
            }));
            enqueue(new Operation(LED, null, true, new Done() {
                @Override
                public void done(final int status, final byte[] value) {
                    ready = true;
                    handler.removeCallbacks(connectTimeout);
                    report(new Report() {
                        @Override
                        public void to(BLEConnectListener listener) {
                            listener.onLEDRead(status, value);
                        }
                    });
                }
            }));
        }

        void write(UUID uuid, byte[] value, Done done) {
            enqueue(new Operation(uuid, value, false, done));
        }

        void enqueue(Operation operation) {
            if (closed) {
                return;
            }
            queue.add(operation);
            next();
        }

        /**
         * Issues queued requests until one is under way; a null uuid closes the connection.
         */
        @SuppressWarnings("deprecation")
        void next() {
            while (current == null && !queue.isEmpty() && !closed) {
                Operation operation = queue.poll();
                if (operation.uuid == null) {
                    close();
                    return;
                }
                boolean issued;
                if (CLIENT_CONFIG.equals(operation.uuid)) {
                    BluetoothGattDescriptor descriptor = gatt.getService(SERVICE).getCharacteristic(STATUS)
                            .getDescriptor(CLIENT_CONFIG);
                    descriptor.setValue(operation.value);
                    issued = gatt.writeDescriptor(descriptor);
                } else {
                    BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(operation.uuid);
                    if (operation.read) {
                        issued = gatt.readCharacteristic(characteristic);
                    } else {
                        characteristic.setValue(operation.value);
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        issued = gatt.writeCharacteristic(characteristic);
                    }
                }
                if (issued) {
                    current = operation;
                    handler.postDelayed(operationTimeout, TIMEOUT_MS);
                } else if (operation.done != null) {
                    operation.done.done(BluetoothGatt.GATT_FAILURE, null);
                }
            }
        }

        void finish(UUID uuid, int status, byte[] value) {
            if (closed || current == null || !current.uuid.equals(uuid)) {
                return;
            }
            handler.removeCallbacks(operationTimeout);
            Operation operation = current;
            current = null;
            if (operation.done != null) {
                operation.done.done(status, value);
            }
            next();
        }

        void startTransfer(UUID uuid, byte[] header, byte[] data) {
            transfer = new Transfer(uuid, data);
            reportImageWrite(BLEImageWriteStatus.START, 0, "Start");
            send(header);
        }

        void send(byte[] value) {
            handler.removeCallbacks(transferTimeout);
            handler.postDelayed(transferTimeout, TIMEOUT_MS);
            write(transfer.uuid, value, new Done() {
                @Override
                public void done(int status, byte[] ignored) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failTransfer(BLEImageWriteStatus.ERROR, "Write failed");
                    }
                }
            });
        }

        void onNotification(final byte[] value) {
            if (closed || silent || value.length < 2) {
                return;
            }
            if (value[0] == 1 && value.length >= 6 && transfer != null) {
                if (value[1] != 0) {
                    failTransfer(BLEImageWriteStatus.ERROR, "Rejected by the tag");
                    return;
                }
                int received = getInt(value, 2);
                byte[] data = transfer.data;
                if (received >= data.length) {
                    handler.removeCallbacks(transferTimeout);
                    transfer = null;
                    reportImageWrite(BLEImageWriteStatus.FINISH, 100, "Done");
                    return;
                }
                int percent = (int) (received * 100L / data.length);
                if (percent != transfer.percent) {
                    transfer.percent = percent;
                    reportImageWrite(BLEImageWriteStatus.IN_PROGRESS, percent, "Sending");
                }
                int length = Math.min(CHUNK_SIZE, data.length - received);
                byte[] chunk = new byte[1 + length];
                chunk[0] = 2;
                System.arraycopy(data, received, chunk, 1, length);
                send(chunk);
            } else if (value[0] == 2 && value.length >= 3) {
                report(new Report() {
                    @Override
                    public void to(BLEConnectListener listener) {
                        listener.onImageRefresh(value[2] == 1, value[1] & 0xFF);
                    }
                });
            } else if (value[0] == 3) {
                report(new Report() {
                    @Override
                    public void to(BLEConnectListener listener) {
                        listener.onAlarmDetected(value[1] == 1);
                    }
                });
            }
        }

        void failTransfer(BLEImageWriteStatus status, String message) {
            if (transfer == null) {
                return;
            }
            handler.removeCallbacks(transferTimeout);
            int percent = transfer.percent;
            transfer = null;
            reportImageWrite(status, percent, message);
        }

        void reportImageWrite(final BLEImageWriteStatus status, final int percent, final String message) {
            report(new Report() {
                @Override
                public void to(BLEConnectListener listener) {
                    listener.onImageWrite(status, percent, message);
                }
            });
        }

        void reportState(final int state) {
            report(new Report() {
                @Override
                public void to(BLEConnectListener listener) {
                    listener.onConnectionStateChange(state);
                }
            });
        }

        /**
         * Posts the report to the MAC's listener, unless the app has dropped this connection by
         * then.
         */
        void report(final Report report) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BLEConnectListener listener = connectListeners.get(mac);
                    if (!silent && listener != null) {
                        report.to(listener);
                    }
                }
            });
        }

        /**
         * The link is gone or never came: a running transfer fails and the connection closes.
         */
        void lost() {
            failTransfer(BLEImageWriteStatus.ERROR, "Disconnected");
            if (connections.get(mac) == this) {
                connections.remove(mac);
            }
            close();
        }

        void closeAfterQueue() {
            silent = true;
            transfer = null;
            handler.removeCallbacks(transferTimeout);
            if (gatt == null) {
                waiting.remove(this);
                closed = true;
                return;
            }
            enqueue(new Operation(null, null, false, null));
        }

        void close() {
            if (closed) {
                return;
            }
            closed = true;
            waiting.remove(this);
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(operationTimeout);
            handler.removeCallbacks(transferTimeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                opened.remove(this);
                startWaiting();
            }
        }
    }
}
