/*
 * Drives the Device and Upgrade tabs end to end under Robolectric. Every test builds tags with
 * tag, starts MainActivity on them through AppStartTest.start, then acts through menu items, touch
 * events, buttons and dialogs, and polls with waitFor until rows, tag state or database records
 * match. Database rows, template bitmaps and items are often seeded directly through db before or
 * after start. Secret-key prompts are passed with BehindSecretKey.enter just before the dialog
 * they guard appears. Pushed pages are compared pixel by pixel in assertPage against renders from
 * the same TemplateMaker and Dithering code the app uses.
 */
package com.telvolia.bleepaper;

import static com.telvolia.bleepaper.AppStartTest.settle;
import static com.telvolia.bleepaper.AppStartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.client.android.Intents;
import com.telvolia.bleepaper.bean.Device;
import com.telvolia.bleepaper.bean.Image;
import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.standin.StandInTag;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;
import com.telvolia.bleepaper.utils.image.TemplateMaker;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Device and Upgrade jobs, each run from its tab against stand-in tags.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceJobsTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own helper over the
     * application's database and uses it to seed rows and read back what the app saved.
     */
    private final MySQLiteOpenHelper db = new MySQLiteOpenHelper(RuntimeEnvironment.getApplication());

    /**
     * Three tags differ in panel type, signal strength, stored update time and alarm, so that each
     * sort key gives a distinct order of the three rows.
     */
    @Test
    public void scanListsTagsAndSearchAndSortOrderThem() {
        StandInTag t1 = tag(1, PanelType.EPD252, -80);
        StandInTag t2 = tag(2, PanelType.EPD353, -40);
        StandInTag t3 = tag(3, PanelType.EPD250, -60);
        // Only t2 raises the alarm, so only its row should show lyAlarm and it should lead the
        // alarm sort.
        t2.setAlarm(true);
        // The last argument is the update time that getUpdatets returns; t2 gets no stored row at
        // all, which places it last in the update sort.
        db.insertOrUpdateDevices(t1.getMac(), null, null, null, 3000L);
        db.insertOrUpdateDevices(t3.getMac(), null, null, null, 1000L);
        MainActivity activity = AppStartTest.start(t1, t2, t3).get();
        RecyclerView rv = activity.findViewById(R.id.rvDevices);
        // Rows that are not yet bound read as null in column, so the wait also needs every MAC
        // present before the rows are compared.
        waitFor("three rows", () -> !column(rv, R.id.tvMac).contains(null) && rv.getAdapter().getItemCount() == 3);
        // Rows are matched to tags by MAC rather than by position, because the scan order of the
        // list is not fixed.
        List<String> macs = column(rv, R.id.tvMac);
        for (StandInTag t : new StandInTag[]{t1, t2, t3}) {
            View row = row(rv, macs.indexOf(t.getMac()));
            assertEquals(t.getName(), text(row, R.id.tvDevice));
            // Shows the signal strength as a plain number, for example -80 for t1, with no unit
            // added.
            assertEquals(t == t1 ? "-80" : t == t2 ? "-40" : "-60", text(row, R.id.tvRssi));
            assertEquals(t == t2 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.lyAlarm).getVisibility());
        }

        // Builds the result a barcode scanner would return, carrying t2's MAC as the scanned text.
        Intent scanned = new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, t2.getMac())
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadowOf(activity).clickMenuItem(R.id.nav_qrcode);
        // Answers the scanner activity started by the QR menu item, which should put the MAC into
        // the search box and filter the list.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, scanned);
        waitFor("QR filter", () -> column(rv, R.id.tvMac).equals(Arrays.asList(t2.getMac())));
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.nav_search).getActionView();
        assertEquals(t2.getMac(), search.getQuery().toString());
        // A partial, lower-case MAC still matches t3, so the filter is a substring match that
        // ignores case.
        search.setQuery("cc:00:00:03", false);
        waitFor("typed filter", () -> column(rv, R.id.tvMac).equals(Arrays.asList(t3.getMac())));
        // Clearing the query must bring all three rows back before the sorts are checked on the
        // full list.
        search.setQuery("", false);
        waitFor("no filter", () -> rv.getAdapter().getItemCount() == 3);

        int[] sorts = {R.id.nav_sort_mac, R.id.nav_sort_mac_rev, R.id.nav_sort_type, R.id.nav_sort_type_rev,
                R.id.nav_sort_update, R.id.nav_sort_rssi, R.id.nav_sort_rssi_rev, R.id.nav_sort_alarm};
        // Each string lists tag numbers in the expected row order for the sort at the same index:
        // by MAC 1,2,3; by type EPD-250, EPD-252, EPD-353 gives 3,1,2; by update 1 (3000) before 3
        // (1000) before 2 (none); by RSSI -40, -60, -80 gives 2,3,1; by alarm the alarmed 2 comes
        // first.
        String[] orders = {"123", "321", "312", "213", "132", "231", "132", "213"};
        for (int i = 0; i < sorts.length; i++) {
            shadowOf(activity).clickMenuItem(sorts[i]);
            List<String> expected = new ArrayList<>();
            for (char c : orders[i].toCharArray()) {
                // Rebuilds the full MAC from the digit, the same way tag builds it, for example
                // '3' gives AA:BB:CC:00:00:03.
                expected.add("AA:BB:CC:00:00:0" + c);
            }
            waitFor(orders[i], () -> column(rv, R.id.tvMac).equals(expected));
        }
    }

    /**
     * Touch down on the row and hold; the LED state is a bit mask, and 7 means all three LEDs are
     * lit.
     */
    @Test
    public void longPressBlinksTheTagAndReleaseSwitchesItOff() {
        StandInTag tag = tag(1, PanelType.EPD250, -50);
        MainActivity activity = AppStartTest.start(tag).get();
        RecyclerView rv = activity.findViewById(R.id.rvDevices);
        waitFor("row", () -> row(rv, 0) != null);
        View row = row(rv, 0);
        // The touch lands at the centre of the row in RecyclerView coordinates, since the events
        // are dispatched to rv itself.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor("LEDs on", () -> tag.getLed() == 7);
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Robolectric records every GATT connection made to the device, which shows how many links
        // the blink used.
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tag.getMac()))
                .getBluetoothGatts();
        waitFor("LEDs off, link closed", () -> tag.getLed() == 0 && shadowOf(links.get(0)).isClosed());
        // Switching the LEDs on and off goes over one connection, and that connection is closed
        // once the touch is released.
        assertEquals(1, links.size());
    }

    /**
     * The binding dialog is opened from the row's swipe menu, and the first item's preview must
     * appear before the selection changes.
     */
    @Test
    public void bindSavesTheChosenTemplateAndItemAndNoBindingUnbinds() throws Exception {
        StandInTag tag = tag(1, PanelType.EPD252, -50);
        MainActivity activity = AppStartTest.start(tag).get();
        // Stores template Shelf for EPD-252 with items Apple and Pear in group Fruit, so the item
        // spinner holds two entries.
        template("Shelf", PanelType.EPD252, "Fruit", "Apple", "Pear");
        RecyclerView rv = activity.findViewById(R.id.rvDevices);
        waitFor("row", () -> row(rv, 0) != null);

        Dialog dialog = swipeAndClick(row(rv, 0), R.id.ryBind);
        Spinner items = dialog.findViewById(R.id.spItem);
        ImageView preview = dialog.findViewById(R.id.ivPreview);
        waitFor("first item's preview", () -> items.getCount() == 2 && preview.getDrawable() != null);
        Drawable first = preview.getDrawable();
        items.setSelection(1);
        // The preview must be replaced by a new drawable when a different item is chosen, so
        // identity against the first drawable shows the redraw.
        waitFor("second item's preview", () -> preview.getDrawable() != first);
        ok(dialog);
        Device saved = db.findDeviceByMac(tag.getMac());
        // Confirming stores template name, item code and panel type on the device row; the panel
        // type uses the dashed form, EPD-252.
        assertEquals(Arrays.asList("Shelf", "Pear", "EPD-252"),
                Arrays.asList(saved.getTemplateName(), saved.getCode(), saved.getPanelType()));
        waitFor("bound mark", () -> row(rv, 0).findViewById(R.id.ivBind).getVisibility() == View.VISIBLE);

        // Quince's content is a lone brace, which is not valid JSON, so rendering its preview
        // should fail and surface a toast.
        db.bulkInsertOrUpdateItems(Collections.singletonList(new Item("Quince", "Fruit", "", "{")));
        dialog = swipeAndClick(row(rv, 0), R.id.ryBind);
        Spinner templates = dialog.findViewById(R.id.spTemplate);
        ImageView bound = dialog.findViewById(R.id.ivPreview);
        waitFor("bound item's preview", () -> bound.getDrawable() != null);
        ((Spinner) dialog.findViewById(R.id.spItem)).setSelection(2);
        // The failure is reported as a toast whose text begins with error:, and the dialog stays
        // open.
        waitFor("unreadable item", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("error:"));
        // Drawing the preview into a bitmap after the failed render exercises whatever drawable is
        // left in the view; the size is at least 1 by 1 because the view may not be measured.
        bound.draw(new Canvas(Bitmap.createBitmap(Math.max(1, bound.getWidth()), Math.max(1, bound.getHeight()),
                Bitmap.Config.ARGB_8888)));
        // Position 0 of the template spinner is the no-binding choice: the preview becomes an
        // empty BitmapDrawable and confirming clears the stored template name.
        templates.setSelection(0);
        waitFor("no preview", () -> ((BitmapDrawable) bound.getDrawable()).getBitmap() == null);
        ok(dialog);
        assertEquals(null, db.findDeviceByMac(tag.getMac()).getTemplateName());
        waitFor("unbound mark", () -> row(rv, 0).findViewById(R.id.ivBind).getVisibility() == View.INVISIBLE);
    }

    /**
     * Both tags are bound in the database before start, each to a template whose single item is
     * known, so the rendered page can be predicted exactly.
     */
    @Test
    public void batchPushSendsEachTagItsRenderedTemplateOnTheChosenPage() throws Exception {
        StandInTag a = tag(1, PanelType.EPD250, -50);
        StandInTag b = tag(2, PanelType.EPD252, -50);
        db.insertOrUpdateDevices(a.getMac(), "Name", "Ann", "EPD-250", 1000L);
        db.insertOrUpdateDevices(b.getMac(), "Sale", "Plum", "EPD-252", 1000L);
        MainActivity activity = AppStartTest.start(a, b).get();
        Template ta = template("Name", PanelType.EPD250, "People", "Ann");
        Template tb = template("Sale", PanelType.EPD252, "Fruit", "Plum");
        RecyclerView rv = activity.findViewById(R.id.rvDevices);
        waitFor("rows", () -> rv.getAdapter().getItemCount() == 2);
        // Selecting all rows and pushing first asks for the secret key, then opens the batch
        // dialog with one preview row per tag.
        activity.findViewById(R.id.btnSelectAll).performClick();
        activity.findViewById(R.id.btnPushImage).performClick();
        BehindSecretKey.enter();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView previews = dialog.findViewById(R.id.rvPreviews);
        for (int i = 0; i < 2; i++) {
            // Preview rows are bound only when visible, so each is scrolled to and awaited before
            // its page spinner is touched.
            previews.scrollToPosition(i);
            int at = i;
            waitFor("preview", () -> row(previews, at) != null);
            View preview = row(previews, i);
            Spinner page = preview.findViewById(R.id.spPage);
            // Spinner positions are zero-based: position 2 puts tag a's image on page 3 and
            // position 4 puts tag b's on page 5.
            page.setSelection(text(preview, R.id.tvMac).equals(a.getMac()) ? 2 : 4);
            // Waits until the spinner's shown view carries the chosen entry's text, so the choice
            // is laid out before the dialog is confirmed.
            waitFor("page chosen", () -> page.getSelectedView() != null
                    && page.getSelectedItem().equals(((TextView) page.getSelectedView()).getText().toString()));
        }
        ok(dialog);
        waitFor("pages shown", () -> a.getDisplayedPage() == 3 && b.getDisplayedPage() == 5);
        // Both pages are turned by 180 degrees; the EPD-250 page is mapped to the two-colour
        // palette bw and the EPD-252 page to bwr.
        assertPage(rendered(ta, "Ann", PanelType.EPD250), true, a.getPage(3), Dithering.bw);
        assertPage(rendered(tb, "Plum", PanelType.EPD252), true, b.getPage(5), Dithering.bwr);
        waitFor("rows report", () -> column(rv, R.id.tvStatus).equals(Arrays.asList("Image shown", "Image shown")));
        // A successful push stamps a new update time, later than the 1000 the rows were seeded
        // with.
        assertTrue(db.findDeviceByMac(a.getMac()).getUpdatets() > 1000L);
        assertTrue(db.findDeviceByMac(b.getMac()).getUpdatets() > 1000L);
    }

    /**
     * Five rows make the preview list longer than the screen, so scrolling away and back recycles
     * row views and tests that each row keeps its own state.
     */
    @Test
    public void batchPushRowsKeepTheirPageAndRefreshWhenScrolledBackTo() throws Exception {
        StandInTag[] tags = new StandInTag[5];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = tag(i + 1, PanelType.EPD250, -50);
            db.insertOrUpdateDevices(tags[i].getMac(), "Name", "Ann", "EPD-250", 1000L);
        }
        MainActivity activity = AppStartTest.start(tags).get();
        template("Name", PanelType.EPD250, "People", "Ann");
        RecyclerView rv = activity.findViewById(R.id.rvDevices);
        waitFor("rows", () -> rv.getAdapter().getItemCount() == 5);
        activity.findViewById(R.id.btnSelectAll).performClick();
        activity.findViewById(R.id.btnPushImage).performClick();
        BehindSecretKey.enter();
        RecyclerView previews = ShadowDialog.getLatestDialog().findViewById(R.id.rvPreviews);
        waitFor("first preview", () -> row(previews, 0) != null);
        ((Spinner) row(previews, 0).findViewById(R.id.spPage)).setSelection(2);
        // Unchecks refresh on the first row only; every other row starts checked.
        row(previews, 0).findViewById(R.id.cbRefresh).performClick();
        settle(300);
        // Scrolls out to the last row and back to the first, checking on each row that only row 0
        // lost its refresh mark.
        for (int i : new int[]{1, 2, 3, 4, 3, 2, 1, 0}) {
            previews.scrollToPosition(i);
            waitFor("preview " + i, () -> row(previews, i) != null);
            assertEquals(i != 0, ((CheckBox) row(previews, i).findViewById(R.id.cbRefresh)).isChecked());
        }
        // The page choice of row 0 survives the scrolling as well, still at position 2.
        assertEquals(2, ((Spinner) row(previews, 0).findViewById(R.id.spPage)).getSelectedItemPosition());
    }

    /**
     * Tag a is bound to a template named Gone that is never stored, so its task cannot start; the
     * batch must still reach tag b.
     */
    @Test
    public void batchPushGoesOnPastATagWhoseTaskCannotStart() throws Exception {
        StandInTag a = tag(1, PanelType.EPD250, -50);
        StandInTag b = tag(2, PanelType.EPD250, -50);
        db.insertOrUpdateDevices(a.getMac(), "Gone", "Ann", "EPD-250", 1000L);
        db.insertOrUpdateDevices(b.getMac(), "Name", "Ann", "EPD-250", 1000L);
        MainActivity activity = AppStartTest.start(a, b).get();
        template("Name", PanelType.EPD250, "People", "Ann");
        RecyclerView rv = activity.findViewById(R.id.rvDevices);
        waitFor("rows", () -> rv.getAdapter().getItemCount() == 2);
        // Sorting by MAC fixes the row order as a then b, which the status list below depends on.
        shadowOf(activity).clickMenuItem(R.id.nav_sort_mac);
        activity.findViewById(R.id.btnSelectAll).performClick();
        activity.findViewById(R.id.btnPushImage).performClick();
        BehindSecretKey.enter();
        ok(ShadowDialog.getLatestDialog());
        waitFor("second tag shown", () -> b.getDisplayedPage() == 1);
        waitFor("rows report", () -> column(rv, R.id.tvStatus).equals(
                Arrays.asList("The device is not ready.", "Image shown")));
        // Nothing was written to tag a, not even page 1.
        assertEquals(null, a.getPage(1));
    }

    /**
     * Tag a is taken out of range before the push, so its task is still running when the scanner
     * is opened and cancelled.
     */
    @Test
    public void batchPushKeepsItsRowsWhenTheQrScannerReturnsMidway() throws Exception {
        StandInTag a = tag(1, PanelType.EPD250, -50);
        db.insertOrUpdateDevices(a.getMac(), "Name", "Ann", "EPD-250", 1000L);
        ActivityController<MainActivity> controller = AppStartTest.start(a);
        MainActivity activity = controller.get();
        template("Name", PanelType.EPD250, "People", "Ann");
        RecyclerView rv = activity.findViewById(R.id.rvDevices);
        waitFor("row", () -> rv.getAdapter().getItemCount() == 1);
        activity.findViewById(R.id.btnSelectAll).performClick();
        a.setInRange(false);
        activity.findViewById(R.id.btnPushImage).performClick();
        BehindSecretKey.enter();
        ok(ShadowDialog.getLatestDialog());
        shadowOf(activity).clickMenuItem(R.id.nav_qrcode);
        // Pausing before the result and resuming after mirrors the activity leaving the screen
        // while the scanner runs.
        controller.pause();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        controller.resume();
        // Advances the main looper clock by 20 seconds so the pending push can finish or time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The row must still be listed for tag a and show a status once the activity is back.
        waitFor("row reports", () -> column(rv, R.id.tvMac).equals(Arrays.asList(a.getMac()))
                && !text(row(rv, 0), R.id.tvStatus).isEmpty());
    }

    /**
     * Two 296 by 128 cards are stored for EPD-250, each with a black bar at a different offset so
     * the two pages can be told apart.
     */
    @Test
    public void detailShowsVersionAndLedsSwitchesLedsPushesStoredPagesAndReconnects() throws Exception {
        StandInTag tag = tag(1, PanelType.EPD250, -50);
        MainActivity activity = AppStartTest.start(tag).get();
        Map<String, Bitmap> stored = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            Bitmap picture = Bitmap.createBitmap(296, 128, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.WHITE);
            // Card 0 gets a bar from x 0 to 150 and card 1 from x 100 to 250, both from y 10 to
            // 90.
            new Canvas(picture).drawRect(100 * i, 10, 100 * i + 150, 90, new Paint());
            Common.saveBMP(activity, SystemConfig.getInstance().getUserDir(), "card_" + i + ".bmp", picture);
            // The card is filed as landscape, which makes the detail push turn it by 180 degrees.
            db.saveImage("card_" + i + ".bmp", "EPD-250", "", 0, 0, "", "Name", "landscape");
            stored.put("card_" + i + ".bmp", picture);
        }
        RecyclerView rv = activity.findViewById(R.id.rvDevices);
        waitFor("row", () -> row(rv, 0) != null);
        swipeAndClick(row(rv, 0), R.id.ryDetail);
        BehindSecretKey.enter();
        // The detail screen opens only after the key check, so its views are looked up once it
        // appears.
        waitFor("detail", () -> activity.findViewById(R.id.swLED1) != null);
        Switch[] leds = {activity.findViewById(R.id.swLED1), activity.findViewById(R.id.swLED2),
                activity.findViewById(R.id.swLED3)};
        // The version field is read from the tag, 1.0.0 here, and the switches become clickable
        // only after the LED state is read.
        waitFor("version and LEDs read", () -> "1.0.0".equals(text(activity.getWindow().getDecorView(), R.id.etVersion))
                && leds[0].isClickable());
        assertFalse(leds[0].isChecked() || leds[1].isChecked() || leds[2].isChecked());
        leds[0].performClick();
        // Each switch is disabled while its command runs, so the next click waits until it is
        // clickable again; LED1 alone gives mask 1, adding LED3 gives 5.
        waitFor("LED1", () -> tag.getLed() == 1 && leds[2].isClickable());
        leds[2].performClick();
        waitFor("LED1 and LED3", () -> tag.getLed() == 5 && leds[1].isClickable());

        RecyclerView cards = activity.findViewById(R.id.rvImages);
        waitFor("cards", () -> row(cards, 1) != null);
        // The database order for EPD-250 cards is read so that page 1 can be matched to the first
        // card shown and page 2 to the second.
        List<Image> order = db.findImagesByPanelTypeAndLid(PanelType.EPD250, -1);
        row(cards, 0).findViewById(R.id.ivMainImage).performClick();
        row(cards, 1).findViewById(R.id.ivMainImage).performClick();
        activity.findViewById(R.id.btnPushImage).performClick();
        ok(ShadowDialog.getLatestDialog());
        // The progress dialog reveals buttonOk when the whole transfer is done, at which point it
        // must read 100%.
        waitFor("pages sent", () -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).getVisibility() == View.VISIBLE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("100%", text(progress.getWindow().getDecorView(), R.id.tv_progress));
        assertPage(stored.get(order.get(0).getName()), true, tag.getPage(1), Dithering.bw);
        assertPage(stored.get(order.get(1).getName()), true, tag.getPage(2), Dithering.bw);
        // After uploading both pages the tag displays page 1.
        assertEquals(1, tag.getDisplayedPage());

        tag.setInRange(false);
        // Losing the tag turns the status icon to red_led; the nav_status item then reconnects and
        // turns it green_led.
        waitFor("link lost", () -> icon(activity) == R.drawable.red_led);
        tag.setInRange(true);
        shadowOf(activity).clickMenuItem(R.id.nav_status);
        waitFor("reconnected", () -> icon(activity) == R.drawable.green_led && leds[1].isClickable());
        leds[1].performClick();
        // Only bit 2 is checked, as LED1 and LED3 may still be lit from before.
        waitFor("LED2", () -> (tag.getLed() & 2) == 2);
    }

    /**
     * The card is filed as portrait; a first push is cancelled with the negative button before the
     * real push, which must still send it unturned.
     */
    @Test
    public void detailPushOfAPortraitCardAfterACancelIsTurnedAsTheFirstPush() throws Exception {
        StandInTag tag = tag(1, PanelType.EPD250, -50);
        MainActivity activity = AppStartTest.start(tag).get();
        Bitmap picture = Bitmap.createBitmap(296, 128, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        new Canvas(picture).drawRect(10, 10, 120, 60, new Paint());
        Common.saveBMP(activity, SystemConfig.getInstance().getUserDir(), "card_p.bmp", picture);
        db.saveImage("card_p.bmp", "EPD-250", "", 0, 0, "", "Name", "portrait");
        RecyclerView rv = activity.findViewById(R.id.rvDevices);
        waitFor("row", () -> row(rv, 0) != null);
        swipeAndClick(row(rv, 0), R.id.ryDetail);
        BehindSecretKey.enter();
        waitFor("detail", () -> activity.findViewById(R.id.swLED1) != null);
        Switch led = activity.findViewById(R.id.swLED1);
        waitFor("LEDs read", led::isClickable);
        RecyclerView cards = activity.findViewById(R.id.rvImages);
        waitFor("card", () -> row(cards, 0) != null);
        row(cards, 0).findViewById(R.id.ivMainImage).performClick();
        activity.findViewById(R.id.btnPushImage).performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.findViewById(android.R.id.button2).performClick();
        waitFor("dialog closed", () -> !cancelled.isShowing());
        activity.findViewById(R.id.btnPushImage).performClick();
        ok(ShadowDialog.getLatestDialog());
        waitFor("page shown", () -> tag.getDisplayedPage() == 1);
        // False means page pixels are compared in the image's own order, with no 180 degree turn.
        assertPage(picture, false, tag.getPage(1), Dithering.bw);
    }

    /**
     * Two EPD-252 tags and one EPD-250 tag, so the package below must narrow the list to the two
     * EPD-252 rows.
     */
    @Test
    public void upgradeReadsVersionsLoadsThePackageAndUpgradesTheTags() throws Exception {
        StandInTag a = tag(1, PanelType.EPD252, -50);
        StandInTag b = tag(2, PanelType.EPD252, -50);
        StandInTag c = tag(3, PanelType.EPD250, -50);
        MainActivity activity = AppStartTest.start(a, b, c).get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_upgrade);
        waitFor("Upgrade tab", () -> activity.findViewById(R.id.btnUpload) != null);
        RecyclerView rv = activity.findViewById(R.id.rvDevices);
        waitFor("rows", () -> rv.getAdapter().getItemCount() == 3 && !column(rv, R.id.tvMac).contains(null));
        activity.findViewById(R.id.btnSelectAll).performClick();
        activity.findViewById(R.id.btnGetVersion).performClick();
        // Reading versions passes the key check, then a confirmation dialog, before each row
        // reports 1.0.0.
        confirmBehindSecretKey();
        waitFor("versions", () -> column(rv, R.id.tvStatus).equals(Arrays.asList("1.0.0", "1.0.0", "1.0.0")));

        // The package holds a version file and a firmware file under an EPD-252 folder; the
        // firmware is 3000 random bytes from a fixed seed, so the run repeats.
        File zip = new File(activity.getCacheDir(), "EPD-252.zip");
        byte[] firmware = new byte[3000];
        new Random(7).nextBytes(firmware);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("EPD-252/VersionInfo.txt"));
            out.write("Version:2.0.1\nEPD-252 tags\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("EPD-252/EPD-252_OAD.bin"));
            out.write(firmware);
        }
        activity.findViewById(R.id.btnUpload).performClick();
        // Answers the file picker with the zip's file URI; the version line of VersionInfo.txt,
        // 2.0.1, is then shown as the file name.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertEquals("2.0.1", text(activity.getWindow().getDecorView(), R.id.tvFileName));
        // After the package loads only tags of its panel type remain, compared as a set because
        // their order is not fixed.
        waitFor("tags of the package", () -> rv.getAdapter().getItemCount() == 2
                && new HashSet<>(column(rv, R.id.tvMac)).equals(new HashSet<>(Arrays.asList(a.getMac(), b.getMac()))));

        activity.findViewById(R.id.btnSelectAll).performClick();
        activity.findViewById(R.id.btnUpgrade).performClick();
        confirmBehindSecretKey();
        // Upgraded rows leave the list, so an empty list together with both new versions marks the
        // end of the job.
        waitFor("upgraded", () -> rv.getAdapter().getItemCount() == 0 && "2.0.1".equals(a.getVersion())
                && "2.0.1".equals(b.getVersion()));
        // Each upgraded tag must have received the firmware bytes unchanged, while tag c is left
        // on 1.0.0.
        assertArrayEquals(firmware, a.getFirmware());
        assertArrayEquals(firmware, b.getFirmware());
        assertEquals("1.0.0", c.getVersion());
    }

    /**
     * The number forms the last MAC digit, so it must stay from 1 to 9 for the MAC to keep its
     * pattern and for the sort strings to decode.
     */
    private static StandInTag tag(int number, PanelType panel, int rssi) {
        StandInTag tag = new StandInTag("AA:BB:CC:00:00:0" + number, panel, number);
        tag.setRssi(rssi);
        return tag;
    }

    /**
     * A landscape template with one text bound to the item's "name", stored as the Online tab
     * stores a download (base picture, template row, items).
     */
    private Template template(String name, PanelType panel, String group, String... codes) throws Exception {
        // The one eslText element takes its value from the item field name, so each item's name is
        // drawn in red bold at 8,8; the same content is rendered as the stored base picture.
        JSONObject content = new JSONObject().put("name", name).put("direction", "landscape").put("itemGroup", group)
                .put("backgroundcolor", "#FFFFFF").put("items", new JSONArray().put(new JSONObject()
                        .put("type", "eslText").put("left", "8px").put("top", "8px").put("width", "280px")
                        .put("height", "100px").put("value", "name").put("show", "true").put("fontsize", "48px")
                        .put("color", "#FF0000").put("backgroundcolor", "transparent").put("textalign", "left")
                        .put("fontweight", "bold")));
        // The template starts with an empty property list, which TemplateMaker.makeTemplate
        // receives through getProps.
        Template template = new Template(0, name, 0, "landscape", new ArrayList<>(), panel.getValue(), group);
        Common.saveBMP(RuntimeEnvironment.getApplication(), SystemConfig.getInstance().getUserDirTemplate(),
                name + ".bmp", TemplateMaker.makeTemplate(content, template.getProps(), panel, Dithering.bw));
        template.setContent(content.toString());
        db.bulkInsertOrUpdateTemplates(Collections.singletonList(template));
        List<Item> items = new ArrayList<>();
        for (String code : codes) {
            // Each item's content is JSON with only its name, matching what rendered feeds to the
            // template.
            items.add(new Item(code, group, "", new JSONObject().put("name", code).toString()));
        }
        db.bulkInsertOrUpdateItems(items);
        return template;
    }

    private static Bitmap rendered(Template template, String code, PanelType panel) throws Exception {
        // Renders with the same item JSON that template stored, so the result equals what the app
        // should send for that item.
        return TemplateMaker.generateBitmap(template, new JSONObject().put("name", code), panel, Dithering.bw,
                RuntimeEnvironment.getApplication());
    }

    /**
     * The tag's page is the image, turned by 180 degrees when asked, mapped to the palette.
     */
    private static void assertPage(Bitmap image, boolean turned, Bitmap page, RGBTriple[] palette) {
        // Pixels are read row by row; with turned set, index i of the page is compared with index
        // n-1-i of the image, which turns it by 180 degrees, so for 296 by 128 page pixel 0 takes
        // image pixel 37887.
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        int[] shown = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        page.getPixels(shown, 0, w, 0, 0, w, h);
        int[] expected = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[turned ? pixels.length - 1 - i : i];
            // Each expected pixel is the palette colour nearest to the source pixel, with no error
            // diffusion, so the page must show plain nearest-colour mapping.
            RGBTriple c = palette[Dithering.findNearestColor(Color.red(p), Color.green(p), Color.blue(p), palette)];
            expected[i] = Color.rgb(c.channels[0], c.channels[1], c.channels[2]);
        }
        assertArrayEquals(expected, shown);
    }

    private static Dialog swipeAndClick(View row, int button) {
        ((SwipeRevealLayout) row.findViewById(R.id.swipeLayout)).open(false);
        row.findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void confirmBehindSecretKey() throws Exception {
        // The key dialog is remembered so the wait can tell when the following confirmation dialog
        // has replaced it as the latest dialog.
        Dialog secretKey = ShadowDialog.getLatestDialog();
        BehindSecretKey.enter();
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() != secretKey);
        ok(ShadowDialog.getLatestDialog());
    }

    /**
     * Presses the dialog's positive button; the dialog passes the press on through its handler.
     */
    private static void ok(Dialog dialog) {
        // android.R.id.button1 is the positive button of the platform alert layout.
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor("dialog closed", () -> !dialog.isShowing());
    }

    private static int icon(Activity activity) {
        // The icon is identified by the resource it was created from, such as red_led or
        // green_led.
        return shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.nav_status).getIcon()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The text of one view in each row, in list order; null for a row not laid out.
     */
    private static List<String> column(RecyclerView rv, int id) {
        // Iterates over adapter positions, not child views, so the list length always equals the
        // item count even when rows are off screen.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            texts.add(row(rv, i) == null ? null : text(row(rv, i), id));
        }
        return texts;
    }

    private static View row(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition yields null until that position is bound and laid out,
        // which is why callers poll with waitFor.
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
