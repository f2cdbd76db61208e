/*
 * Drives one job on a single tag as a chain of events from BLEUtil through the private listener.
 * The connection's status reads arrive version first, then LEDs, so versionRead is already set
 * when the first LED read starts the job. Transfer progress is passed through, and the job then
 * finishes in one of three ways: a firmware upgrade re-reads the status to compare versions,
 * action 1 waits for the tag's refresh notice, and any other job finishes at once. When lightLEDs
 * is set, an LED write comes between finishing and the success report. The done flag stops all
 * reports and the released flag makes the teardown run at most once.
 */
package com.telvolia.bleepaper.utils.ble;

import android.bluetooth.BluetoothProfile;
import android.graphics.Bitmap;

import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.TaskType;

import java.nio.charset.StandardCharsets;

/**
 * Runs one job on one tag through {@link BLEUtil}: connects, waits for the status reads, does the
 * job and reports onReady, onProgress, then exactly one of onSuccess or onError. Nothing is
 * reported after {@link #disconnect()}.
 */
public class BLETaskHandler {
    private final String mac;
    private final BLETaskHandlerCallback callback;
    private final BLEUtil bleUtil = BLEUtil.getInstance();

    private TaskType taskType;
    private PanelType panelType;
    private Bitmap image;
    private int page;
    private int action;
    private byte[] firmware;
    private String version;
    private boolean disconnectWhenDone;
    private boolean lightLEDs;

    /**
     * Set once start has registered the listener and connect has been accepted. Teardown touches
     * BLEUtil only when it is set.
     */
    private boolean started;
    /**
     * Only the first LED read starts the job. Later LED reads come from re-reads, such as the
     * check after a firmware upgrade.
     */
    private boolean jobStarted;
    private boolean verifying;
    private boolean awaitingRefresh;
    private boolean awaitingLEDs;
    private String successMessage;
    private boolean done;
    private boolean released;
    private String versionRead;

    /**
     * BLEUtil keeps one listener per MAC, so a second handler for the same tag replaces this one.
     */
    private final BLEConnectListener listener = new BLEConnectListener() {
        @Override
        public void onConnectionStateChange(int state) {
            if (state == BluetoothProfile.STATE_CONNECTING) {
                ready("Connecting");
            } else if (state == BluetoothProfile.STATE_CONNECTED) {
                ready("Connected");
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                error("Disconnected");
            }
        }

        @Override
        public void onConnectionTimeout(String mac) {
            error("Connection timeout");
        }

        @Override
        public void onServicesDiscovered(int status) {
        }

        @Override
        public void onImageRefresh(boolean result, int page) {
            // Refresh notices for other pages are ignored. For example, after pushing page 3, a
            // notice for page 1 changes nothing.
            if (done || !awaitingRefresh || page != BLETaskHandler.this.page) {
                return;
            }
            awaitingRefresh = false;
            if (result) {
                finishJob("Image shown");
            } else {
                error("Refresh failed");
            }
        }

        @Override
        public void onFirmwareRead(int status, byte[] data) {
            // Every read replaces the value, so after an upgrade it holds the version read from
            // the fresh re-read. A failed read leaves null, which makes CHECK_STATUS fail.
            versionRead = status == 0 && data != null ? new String(data, StandardCharsets.UTF_8) : null;
        }

        @Override
        public void onLEDRead(int status, byte[] data) {
            if (done) {
                return;
            }
            // A failed LED read is not passed on, but it still starts the job, because BLEUtil
            // marks the connection ready on this read whatever its status.
            if (status == 0 && data != null) {
                callback.onLEDRead(data);
            }
            if (!jobStarted) {
                jobStarted = true;
                runJob();
            } else if (verifying) {
                // verifying is only set for FIRMWARE_UPGRADE, whose startTask rejects a null
                // version, so the equals call has a non-null receiver.
                verifying = false;
                if (version.equals(versionRead)) {
                    finishJob("Upgraded to " + version);
                } else {
                    error("Upgrade not taken");
                }
            }
        }

        @Override
        public void onLEDWrite(int status, byte[] data) {
            if (done || !awaitingLEDs) {
                return;
            }
            awaitingLEDs = false;
            if (status == 0) {
                success(successMessage);
            } else {
                error("LED write failed");
            }
        }

        @Override
        public void onImageWrite(BLEImageWriteStatus status, int percent, String message) {
            if (done) {
                return;
            }
            switch (status) {
                case START:
                case IN_PROGRESS:
                    callback.onProgress(percent);
                    break;
                case FINISH:
                    callback.onProgress(100);
                    if (taskType == TaskType.FIRMWARE_UPGRADE) {
                        verifying = true;
                        // The connection is still open and ready, so connect only queues the
                        // version and LED reads again, and the resulting LED read runs the
                        // comparison.
                        bleUtil.connect(mac, false);
                    } else if (action == 1) {
                        // Completion waits for onImageRefresh with this page.
                        awaitingRefresh = true;
                    } else {
                        finishJob("Image sent");
                    }
                    break;
                // TIMEOUT and ERROR both end the job with the tag's message.
                default:
                    error(message);
                    break;
            }
        }

        @Override
        public void onAlarmDetected(boolean alarm) {
        }
    };

    public BLETaskHandler(String mac, BLETaskHandlerCallback callback) {
        this.mac = mac;
        this.callback = callback;
    }

    /**
     * PUSH_IMAGE: sends the image as the page (action 1 also refreshes the display). False when
     * the tag is out of reach or the image is missing.
     */
    public boolean startTask(TaskType taskType, PanelType panelType, Bitmap image, int page, int action,
                             boolean disconnectWhenDone) {
        if (taskType != TaskType.PUSH_IMAGE || panelType == null || image == null) {
            return false;
        }
        this.panelType = panelType;
        this.image = image;
        this.page = page;
        this.action = action;
        return start(taskType, disconnectWhenDone, false);
    }

    /**
     * FIRMWARE_UPGRADE: sends the package and checks that the tag then reports the version.
     */
    public boolean startTask(TaskType taskType, byte[] firmware, String version, boolean disconnectWhenDone) {
        if (taskType != TaskType.FIRMWARE_UPGRADE || firmware == null || firmware.length == 0 || version == null) {
            return false;
        }
        this.firmware = firmware;
        this.version = version;
        return start(taskType, disconnectWhenDone, false);
    }

    /**
     * LED_LIGHT_BLINK or CHECK_STATUS (whose result is onFirmwareRead). lightLEDs switches all
     * LEDs on before the success is reported.
     */
    public boolean startTask(TaskType taskType, boolean disconnectWhenDone, boolean lightLEDs) {
        if (taskType != TaskType.LED_LIGHT_BLINK && taskType != TaskType.CHECK_STATUS) {
            return false;
        }
        return start(taskType, disconnectWhenDone, lightLEDs);
    }

    /**
     * Drops the connection; nothing is reported afterwards.
     */
    public void disconnect() {
        done = true;
        release();
    }

    /**
     * Switches the LEDs off, then drops the connection. Later calls do nothing.
     */
    public void disconnectAfterCloseLEDLights() {
        if (released) {
            return;
        }
        done = true;
        if (started) {
            // The write is queued before release, and BLEUtil closes only after queued requests,
            // so the LEDs go off before the link drops. Its result is not reported, because
            // release removes the listener.
            bleUtil.writeLED(mac, false, false, false);
        }
        release();
    }

    private boolean start(TaskType taskType, boolean disconnectWhenDone, boolean lightLEDs) {
        // Fails when a job was already started or the handler was torn down. It also fails when
        // the tag has not advertised since the last scan began.
        if (started || released || !bleUtil.isValid() || !bleUtil.isReachable(mac)) {
            return false;
        }
        this.taskType = taskType;
        this.disconnectWhenDone = disconnectWhenDone;
        this.lightLEDs = lightLEDs;
        // The listener is registered before connect so that the CONNECTING report connect posts
        // reaches it.
        bleUtil.addConnectListener(mac, listener);
        if (!bleUtil.connect(mac, false)) {
            // Unregisters on failure, so BLEUtil does not hold a listener for a handler that never
            // started.
            bleUtil.removeConnectListener(mac);
            return false;
        }
        started = true;
        return true;
    }

    private void runJob() {
        switch (taskType) {
            case PUSH_IMAGE:
                // pushImage refuses if the tag is not ready, a transfer is already running, or the
                // page is outside 1 to 255.
                if (!bleUtil.pushImage(mac, panelType, image, page, action)) {
                    error("Send image command error");
                }
                break;
            case FIRMWARE_UPGRADE:
                if (!bleUtil.upgradeFirmware(mac, firmware, version)) {
                    error("Send firmware command error");
                }
                break;
            case CHECK_STATUS:
                if (versionRead == null) {
                    error("Version read failed");
                } else {
                    finishJob(versionRead);
                }
                break;
            // LED_LIGHT_BLINK lands here. It has no work of its own beyond the optional LED write.
            default:
                finishJob(lightLEDs ? "LED lights on" : "Connected");
                break;
        }
    }

    /**
     * The job is done: lights the LEDs first if asked, then reports the success.
     */
    private void finishJob(String message) {
        if (!lightLEDs) {
            success(message);
        } else if (bleUtil.writeLED(mac, true, true, true)) {
            awaitingLEDs = true;
            successMessage = message;
        } else {
            error("LED write failed");
        }
    }

    private void ready(String message) {
        if (!done) {
            callback.onReady(message);
        }
    }

    private void success(String message) {
        done = true;
        if (taskType == TaskType.CHECK_STATUS) {
            callback.onFirmwareRead(versionRead);
        } else {
            callback.onSuccess(message);
        }
        // Without disconnectWhenDone, the connection and the listener stay in place until
        // disconnect or disconnectAfterCloseLEDLights is called. done keeps later events, such as
        // a disconnect, from producing reports.
        if (disconnectWhenDone) {
            release();
        }
    }

    private void error(String message) {
        if (done) {
            return;
        }
        done = true;
        callback.onError(message);
        // A failure always tears the connection down, whatever disconnectWhenDone says.
        release();
    }

    private void release() {
        if (released) {
            return;
        }
        released = true;
        // When start never succeeded, there is no listener to remove and no connection to drop.
        if (started) {
            bleUtil.removeConnectListener(mac);
            bleUtil.disconnect(mac);
        }
    }
}
