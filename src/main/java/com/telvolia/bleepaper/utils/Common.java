package com.telvolia.bleepaper.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telvolia.bleepaper.R;
import com.telvolia.bleepaper.bean.Device;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.dialog.SecretKeyCallback;
import com.telvolia.bleepaper.dialog.SecretKeyDialog;
import com.telvolia.bleepaper.dialog.SecretKeyFinalCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the fragments and dialogs: toasts, bitmap files, device sorting, BLE
 * advertisement parsing, the server request, the secret-key check and the date/time pickers.
 */
public class Common {

    private static final String TAG = "Common";

    private static final String ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    /**
     * Short toast of a string resource. Safe from any thread: off the main thread it is posted to
     * the main Looper.
     */
    public static void showToast(final Context context, final int resId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Short toast of a text. Safe from any thread: off the main thread it is posted to the main
     * Looper.
     */
    public static void showToast(final Context context, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the soft keyboard of the view's window. Nothing happens when it is not shown.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks for the secret key with SecretKeyDialog. OK reports whether the key is exactly 32
     * digits, Cancel reports false. Nothing is stored, so the dialog shows on every call. Must run
     * on the UI thread.
     */
    public static void secretChecker(Context context, final SecretKeyFinalCallback callback) {
        new SecretKeyDialog(context, new SecretKeyCallback() {
            @Override
            public void onPositiveButtonClicked(String secretKey) {
                callback.onFinished(secretKey != null && secretKey.matches("[0-9]{32}"));
            }

            @Override
            public void onNegativeButtonClicked() {
                callback.onFinished(false);
            }
        }).showDialog();
    }

    /**
     * Blocking HTTP call with Basic auth; call it off the UI thread. Returns {"status": HTTP code,
     * "result": the body's "result" object, or {} when absent or not JSON}. On a network failure
     * nothing is thrown and the object holds only {"status": -1}, without "result". Never null.
     */
    public static JSONObject request(String url, String method, String user, String password) {
        JSONObject response = new JSONObject();
        HttpURLConnection connection = null;
        try {
            // The path is percent-encoded here. The callers encode the values they put in the query
            // (an item-group name may hold "&" or "="), so the query is sent as given.
            URL raw = new URL(url);
            URL encoded = new URL(new URI(raw.getProtocol(), raw.getAuthority(), raw.getPath(), null, null)
                    + (raw.getQuery() == null ? "" : "?" + raw.getQuery()));
            connection = (HttpURLConnection) encoded.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String credentials = user + ":" + password;
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            connection.setRequestProperty("Accept", "application/json");

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = readText(in);

            JSONObject result = null;
            try {
                result = new JSONObject(body).optJSONObject("result");
            } catch (JSONException e) {
                Log.w(TAG, "response body is not a JSON object");
            }
            response.put("status", status);
            response.put("result", result != null ? result : new JSONObject());
        } catch (Exception e) {
            Log.e(TAG, "request failed: " + e);
            response = new JSONObject();
            try {
                response.put("status", -1);
            } catch (JSONException ignored) {
                // cannot happen for a finite int
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /** Reads the stream as UTF-8 and closes it. A null stream gives "". */
    private static String readText(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * File-name prefix for templates downloaded from a server: the lower-case host, "_" and the
     * port if one is given, then "_", e.g. "http://192.168.1.10:8080/" gives "192.168.1.10_8080_".
     * Only letters, digits, '.', '-' and '_' remain and ".." never does. Never null.
     */
    public static String makePrefix(String serverUrl) {
        String hostPort = serverUrl == null ? "" : serverUrl.trim();
        int scheme = hostPort.indexOf("://");
        if (scheme >= 0) {
            hostPort = hostPort.substring(scheme + 3);
        }
        for (char c : new char[]{'/', '?', '#', '\\'}) {
            int end = hostPort.indexOf(c);
            if (end >= 0) {
                hostPort = hostPort.substring(0, end);
            }
        }
        int at = hostPort.lastIndexOf('@');
        if (at >= 0) {
            hostPort = hostPort.substring(at + 1);
        }
        String prefix = hostPort.toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9.\\-]", "_")
                .replaceAll("\\.{2,}", "_");
        if (prefix.isEmpty()) {
            prefix = "server";
        }
        return prefix + "_";
    }

    /**
     * getExternalFilesDir(PICTURES)/dir, not created here. Null, after a toast, when external
     * storage is missing or has no pictures folder.
     */
    private static File pictureFolder(Context context, String dir) {
        if (!mediaMounted()) {
            showToast(context, R.string.external_storage_not_found);
            return null;
        }
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (base == null) {
            showToast(context, R.string.external_storage_directory_not_created);
            return null;
        }
        return new File(base, dir);
    }

    /**
     * Decodes getExternalFilesDir(PICTURES)/dir/fileName into a new bitmap on every call. Returns
     * null when fileName is null or empty, or the file is missing or unreadable.
     */
    public static Bitmap openBMP(Context context, String dir, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        try {
            File folder = pictureFolder(context, dir);
            if (folder == null) {
                return null;
            }
            File file = new File(folder, fileName);
            if (!file.isFile()) {
                return null;
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * Writes the bitmap losslessly (PNG bytes, whatever the extension) to
     * getExternalFilesDir(PICTURES)/dir/fileName, creating dir when missing. Returns fileName, the
     * value openBMP and deleteBMPfile take with the same dir, or null on failure. The bitmap is
     * not recycled.
     */
    public static String saveBMP(Context context, String dir, String fileName, Bitmap bitmap) {
        if (bitmap == null || fileName == null || fileName.isEmpty()) {
            return null;
        }
        FileOutputStream out = null;
        try {
            File folder = pictureFolder(context, dir);
            if (folder == null) {
                return null;
            }
            if (!folder.exists() && !folder.mkdirs()) {
                showToast(context, R.string.external_storage_directory_not_created);
                return null;
            }
            out = new FileOutputStream(new File(folder, fileName));
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            out.flush();
            return fileName;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Deletes getExternalFilesDir(PICTURES)/dir/fileName. Returns true only when a file was
     * deleted; false when fileName is null or empty, the file is missing, or storage is missing.
     */
    public static boolean deleteBMPfile(Context context, String dir, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        try {
            File folder = pictureFolder(context, dir);
            if (folder == null) {
                return false;
            }
            File file = new File(folder, fileName);
            return file.isFile() && file.delete();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Rotates clockwise by degrees into a new bitmap, also for 0 degrees. Returns null for a null
     * source. The source is never recycled.
     */
    public static Bitmap rotateImage(Bitmap source, int degrees) {
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (rotated == source) {
            Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
            rotated = source.copy(config, true);
        }
        return rotated;
    }

    /**
     * Scales to exactly width x height with filtering. The result is always a new, mutable
     * ARGB_8888 bitmap, so it can back a Canvas and be dithered. The source is left alone.
     */
    public static Bitmap resizeBitmap(Bitmap source, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaled == source || !scaled.isMutable() || scaled.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap copy = scaled.copy(Bitmap.Config.ARGB_8888, true);
            if (scaled != source) {
                scaled.recycle();
            }
            scaled = copy;
        }
        return scaled;
    }

    /**
     * Sorts the list in place by the sort menu item: MAC up or down, panel type (from the device
     * name) up or down with unknown types last, last update newest first with none last, RSSI
     * strongest or weakest first, or alarms first. Returns false, leaving the list alone, for -1
     * or an unknown id. A copy is sorted and written back, so rows appended meanwhile by the scan
     * thread stay at the end.
     */
    public static boolean sortByCurrentMenu(List<Device> list, final int menuId) {
        if (menuId != R.id.nav_sort_mac && menuId != R.id.nav_sort_mac_rev
                && menuId != R.id.nav_sort_type && menuId != R.id.nav_sort_type_rev
                && menuId != R.id.nav_sort_update && menuId != R.id.nav_sort_rssi
                && menuId != R.id.nav_sort_rssi_rev && menuId != R.id.nav_sort_alarm) {
            return false;
        }
        Comparator<Device> comparator = new Comparator<Device>() {
            @Override
            public int compare(Device a, Device b) {
                if (menuId == R.id.nav_sort_mac || menuId == R.id.nav_sort_mac_rev) {
                    return compareNullsLast(a.getMac(), b.getMac(), menuId == R.id.nav_sort_mac_rev);
                } else if (menuId == R.id.nav_sort_type || menuId == R.id.nav_sort_type_rev) {
                    return compareNullsLast(getPanelTypeByDeviceName(a.getDeviceName()),
                            getPanelTypeByDeviceName(b.getDeviceName()), menuId == R.id.nav_sort_type_rev);
                } else if (menuId == R.id.nav_sort_update) {
                    return compareNullsLast(a.getUpdatets(), b.getUpdatets(), true);
                } else if (menuId == R.id.nav_sort_rssi) {
                    return Integer.compare(b.getRssi(), a.getRssi());
                } else if (menuId == R.id.nav_sort_rssi_rev) {
                    return Integer.compare(a.getRssi(), b.getRssi());
                }
                return Boolean.compare(b.isAlarm(), a.isAlarm());
            }
        };

        List<Device> sorted = new ArrayList<>(list);
        Collections.sort(sorted, comparator);
        for (int i = 0; i < sorted.size() && i < list.size(); i++) {
            list.set(i, sorted.get(i));
        }
        return true;
    }

    /** Natural order, or reversed when descending; nulls go last either way. */
    private static <T extends Comparable<T>> int compareNullsLast(T a, T b, boolean descending) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return descending ? b.compareTo(a) : a.compareTo(b);
    }

    /**
     * Walks the AD structures (length, type, data) of a scan record and returns a copy of the data
     * after the type byte of the first non-empty manufacturer specific structure (type 0xFF). No
     * company id is stripped, so byte 0 is the alarm flag. Returns null when there is none or the
     * record is malformed before it; never an empty array.
     */
    public static byte[] parseManufacturerData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0xFF && length > 1) {
                return Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
            }
            i += length + 1;
        }
        return null;
    }

    /**
     * The panel named in an advertised name that contains "Telvolia_", e.g.
     * "Telvolia_EPD-252_0001" or "Telvolia_EPD252_0001" gives EPD252. Null otherwise, also for a
     * null name.
     */
    public static PanelType getPanelTypeByDeviceName(String deviceName) {
        if (deviceName == null || !deviceName.contains("Telvolia_")) {
            return null;
        }
        for (PanelType panelType : PanelType.values()) {
            String value = panelType.getValue();
            if (deviceName.contains(value) || deviceName.contains(value.replace("-", ""))) {
                return panelType;
            }
        }
        return null;
    }

    /**
     * Display name of a picked file (OpenableColumns.DISPLAY_NAME), else the last path segment,
     * else "". Never null.
     */
    public static String getUriFileName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        return name != null ? name : "";
    }

    /** Whether the external storage is mounted read/write. */
    public static boolean mediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Plays the default notification sound without waiting for it. Silently does nothing when no
     * sound is available.
     */
    public static void ringTheBell(Context context) {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /** Random string of [A-Za-z0-9] with the given length. */
    public static String randomStr(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /** At least two digits: 5 gives "05", 12 gives "12". */
    public static String paddingLeftZero(int value) {
        return (value >= 0 && value < 10) ? "0" + value : String.valueOf(value);
    }

    /** Date picker preset to today. The callback gets a 1-based month. */
    public static void showDatePicker(Context context, DatePickerCallback callback) {
        Calendar now = Calendar.getInstance();
        showDatePicker(context, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), callback);
    }

    /** Date picker preset to year, 0-based month and day. The callback gets a 1-based month. */
    public static void showDatePicker(Context context, int year, int month, int day,
                                      final DatePickerCallback callback) {
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                callback.onDateSet(y, m + 1, d);
            }
        }, year, month, day).show();
    }

    /** Time picker preset to now. The callback gets the hour as 0-23. */
    public static void showTimePicker(Context context, TimePickerCallback callback) {
        Calendar now = Calendar.getInstance();
        showTimePicker(context, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), callback);
    }

    /**
     * Time picker preset to hour (0-23) and minute, in the device's 12/24-hour style. The callback
     * gets the hour as 0-23.
     */
    public static void showTimePicker(Context context, int hour, int minute,
                                      final TimePickerCallback callback) {
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h, int m) {
                callback.onTimeSet(h, m);
            }
        }, hour, minute, DateFormat.is24HourFormat(context)).show();
    }
}
