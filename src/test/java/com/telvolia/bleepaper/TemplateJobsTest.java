/*
 * Drives MainActivity's Template and Storage tabs under Robolectric and checks what each job
 * leaves behind: preview pixels, stored bitmaps, database rows and the pages written to StandInTag
 * objects. Each test calls start() to get a running activity, seeds files and rows through Common
 * and the MySQLiteOpenHelper, then taps views inside whichever fragment fills the fragment
 * container. The private helpers below find that fragment, its views and the latest dialog, and
 * call settle between steps before the next lookup. tearDown resets the shared SystemConfig user
 * folder and destroys the activity if a test has not already done so.
 */
package com.telvolia.bleepaper;

import static com.telvolia.bleepaper.AppStartTest.settle;
import static com.telvolia.bleepaper.AppStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.telvolia.bleepaper.bean.History;
import com.telvolia.bleepaper.bean.Image;
import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.dialog.AlertDialogFragment;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.standin.StandInTag;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;
import com.telvolia.bleepaper.utils.image.TemplateMaker;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The Template, Storage and template-push jobs, each run from MainActivity's Template or Storage
 * tab on input made for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateJobsTest {
    /**
     * Shared by every test and helper, so the database helper and the saveBMP/openBMP calls all
     * act on this one application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed rows through this helper before opening a screen, and read rows through it
     * afterwards to check what a job saved or deleted.
     */
    private final MySQLiteOpenHelper db = new MySQLiteOpenHelper(app);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs after each test, including ones that fail part way, so no folder setting or live
     * activity carries into the next test.
     */
    @After
    public void tearDown() {
        // SystemConfig is a process-wide singleton and the sign-in test sets its user folder, so
        // it is cleared here.
        SystemConfig.getInstance().setUserDir(null);
        // A test that has already destroyed the activity sets controller to null, which skips a
        // second pause/stop/destroy here.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The Template tab lists categories for the chosen panel, opens a category's editor, and
     * reopens a recent template from history.
     */
    @Test
    public void templateTabOpensCategoriesAndHistory() {
        start();
        // Seeds one history row so that the recent-template list has an entry at position 0.
        db.insertOrUpdateHistory(5, 2, "EPD-250", "INTERNAL");
        tab(R.id.nav_template);
        ((Spinner) view(R.id.spPanel)).setSelection(2);
        settle(300);
        RecyclerView options = view(R.id.gvTempOpt);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            names.add(((TextView) item(options, i).findViewById(R.id.tvName)).getText().toString());
        }
        // The five names are read in adapter order, so this checks their order as well as the set.
        assertEquals(Arrays.asList("Invitation", "Production", "Retail", "Bulletin", "Playground"), names);
        item(options, 2).performClick();
        settle(300);
        assertEquals(TemplateItemFragment.class, shown().getClass());
        // A category opens on its first design, and the demo image must come from that exact
        // drawable resource.
        assertEquals(R.drawable.retail_epd353_1, shownResource(R.id.ivDemo));

        // Returns to the category screen, which also shows the history list seeded above.
        activity.onBackPressed();
        settle(300);
        item(view(R.id.gvLastTemplate), 0).findViewById(R.id.ivDemoImage).performClick();
        settle(300);
        assertEquals(R.drawable.business_3, shownResource(R.id.ivDemo));
        // Only MaterialEditText children of lyField count as fields, so these are the editable
        // text fields in their layout order.
        assertEquals(Arrays.asList("Opening time", "Closing time"), hints());
    }

    /**
     * Text, QR, barcode, date and time fields each change the rendered preview, and picking a
     * stored item fills every field of a downloaded template.
     */
    @Test
    public void editorFieldsUpdateThePreview() throws Exception {
        start();
        // Creates the template that appears at position 5 of the Playground list used just below.
        storeDownloadedTemplate("landscape");
        tab(R.id.nav_template);
        openCategory(1, "Playground");
        item(view(R.id.recylerView), 5).performClick();
        settle(300);
        assertEquals(Arrays.asList("Name", "Link", "Code"), hints());
        Bitmap before = preview();
        // Each check compares the preview with the one taken before the edit and then keeps the
        // new one, so every edit must change some pixel.
        enterCode(1, "http://pear.example");
        assertFalse(before.sameAs(before = preview()));
        enterCode(2, "PEAR-7");
        assertFalse(before.sameAs(before = preview()));
        ((LinearLayout) view(R.id.lyField)).getChildAt(0).performClick();
        // Tapping the first lyField child opens a selection dialog built from the seeded Item row.
        AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back must not dismiss this dialog; the check after settle proves it stays open.
        select.onBackPressed();
        settle(100);
        assertTrue(select.isShowing());
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        // The three values come from the Item's JSON, matched to the fields through their Name,
        // Link and Code keys.
        assertEquals(Arrays.asList("Apple", "http://apple.example", "APL1"), texts());
        assertFalse(before.sameAs(preview()));

        activity.onBackPressed();
        settle(300);
        // Panel position 1 is the same list that holds the downloaded template, so Nameplate
        // designs are for that panel.
        openCategory(1, "Nameplate");
        assertEquals(R.drawable.nameplate_epd252_1, shownResource(R.id.ivDemo));
        // Choosing the second design swaps both the demo image and the field set.
        item(view(R.id.recylerView), 1).performClick();
        settle(300);
        assertEquals(R.drawable.nameplate_epd252_2, shownResource(R.id.ivDemo));
        assertEquals(Arrays.asList("Report to", "Company", "Start date"), hints());
        before = preview();
        field(0).setText("Ann Lee");
        assertFalse(before.sameAs(before = preview()));
        field(2).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 here shows as 05 in the field text.
        date.updateDate(2024, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        // The date field is written year/month/day with zero-padded parts.
        assertEquals("2024/05/17", field(2).getText().toString());
        assertFalse(before.sameAs(preview()));

        activity.onBackPressed();
        settle(300);
        openCategory(0, "Business Hours");
        field(0).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 15:05 is a 24-hour time; the field shows it as PM 03:05, with the marker first and a
        // 12-hour, zero-padded hour.
        time.updateTime(15, 5);
        // The preview is taken before OK so that the comparison covers only what OK changes.
        before = preview();
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("PM 03:05", field(0).getText().toString());
        assertFalse(before.sameAs(preview()));
    }

    /**
     * A picture from the album, then one from the camera, goes through the adjust dialog and must
     * land in the preview as palette colours, with a copy kept on disk.
     */
    @Test
    public void pictureFromAlbumOrCameraIsAdjustedAndDithered() throws Exception {
        start();
        tab(R.id.nav_template);
        openCategory(2, "Bulletin");
        Fragment editor = shown();
        // A 200 by 100 picture whose left half (x below 100) is blue and right half red, so any
        // turn or mirror shows up as a change of colour at a known spot.
        int[] halves = new int[200 * 100];
        for (int i = 0; i < halves.length; i++) {
            halves[i] = i % 200 < 100 ? Color.BLUE : Color.RED;
        }
        Bitmap picture = Bitmap.createBitmap(halves, 200, 100, Bitmap.Config.ARGB_8888);
        File png = new File(app.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first lyField child is an image field; the dialog's negative button picks the album.
        chooseSource(0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
        // The chosen file's URI goes straight into the editor, as the picker's result would.
        editor.onActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle(100);
        AlertDialog adjust = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picture being adjusted is the second child of the dialog's rlDemo layout.
        ImageView shown = (ImageView) ((RelativeLayout) adjust.findViewById(R.id.rlDemo)).getChildAt(1);
        assertEquals(Color.BLUE, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(1, 20));
        // After two rotate taps the pixel at (1, 20) reads red, so the two halves have swapped
        // sides, as a half turn does.
        adjust.findViewById(R.id.btnRotate).performClick();
        adjust.findViewById(R.id.btnRotate).performClick();
        assertEquals(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(1, 20));
        // Dithering is switched off then on again, so the picture is placed with dithering on.
        adjust.findViewById(R.id.btnZoomIn).performClick();
        ((CheckBox) adjust.findViewById(R.id.cbDithering)).setChecked(false);
        ((CheckBox) adjust.findViewById(R.id.cbDithering)).setChecked(true);
        adjust.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        // Also checks that every pixel is in the palette and that exactly one picture file has
        // been stored.
        Bitmap placed = placedPicture(1);
        assertEquals(110, placed.getWidth());
        assertEquals(120, placed.getHeight());
        // The half turn holds in the placed 110 by 120 picture: red on the left, blue at the right
        // edge.
        assertEquals(Color.RED, placed.getPixel(5, 60));
        assertEquals(Color.BLUE, placed.getPixel(104, 60));

        // Camera permission is refused at first so that the request path runs; the resolve info
        // makes the capture intent resolvable.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
        chooseSource(1, DialogInterface.BUTTON_POSITIVE);
        // The camera choice has to ask for the permission before starting any activity.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Granting and delivering the result makes the editor go on and start the capture intent.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        // A camera result carries a small bitmap in the data extra; its bright green fill must
        // come out as pure green after dithering.
        Bitmap thumbnail = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.rgb(40, 230, 30));
        editor.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        // This is the second stored picture, so the helper expects two files in the folder.
        assertEquals(Color.GREEN, placedPicture(2).getPixel(55, 60));
    }

    /**
     * Saving an edited template writes the panel bitmap and an Image row under a new or existing
     * label, counts the template in history, and opens the push screen.
     */
    @Test
    public void saveStoresThePanelImageUnderALabelAndOpensThePush() throws Exception {
        start();
        tab(R.id.nav_template);
        openCategory(0, "Parking");
        field(0).setText("Bay 7");
        // The save dialog is opened by the same btnPushImage view used on the push screen.
        AlertDialog save = saveDialog();
        ((EditText) save.findViewById(R.id.etNewGroup)).setText("Shelf");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        assertEquals(TemplatePushImageFragment.class, shown().getClass());
        // Typing a name in etNewGroup created a label, which the saved row points to by its id.
        int lid = db.findLabelByName("Shelf").getLid();
        Image row = db.findImagesByPanelTypeAndLid(PanelType.EPD250, lid).get(0);
        // The content keeps one entry per field, in order; the untouched second field is stored
        // with an empty value.
        assertEquals("[{\"type\":\"Text\",\"value\":\"Bay 7\"},{\"type\":\"Text\",\"value\":\"\"}]", row.getContent());
        Bitmap card = Common.openBMP(app, "Default", row.getName());
        Bitmap template = BitmapFactory.decodeResource(app.getResources(), R.drawable.parking_demo1);
        assertEquals(296, card.getWidth());
        assertEquals(128, card.getHeight());
        // Rows 48 to 100 may differ from the template; outside them the saved card must match it
        // pixel for pixel. Inside the band, dark pixels (red below 128) are counted.
        int written = 0;
        for (int x = 0; x < 296; x++) {
            for (int y = 0; y < 128; y++) {
                if (y < 48 || y > 100) {
                    assertEquals(template.getPixel(x, y), card.getPixel(x, y));
                } else if (Color.red(card.getPixel(x, y)) < 128) {
                    written++;
                }
            }
        }
        // More than 50 dark pixels show that the typed text was drawn into the band.
        assertTrue(written > 50);
        // The newest history row records this template, and the count of 1 is the first use.
        History history = db.findTop10History().get(0);
        assertEquals(Arrays.asList(0, 0, "EPD-250", "INTERNAL", 1), Arrays.asList(history.getOptid(),
                history.getTmpid(), history.getPanel(), history.getTemplatename(), history.getCount()));

        activity.onBackPressed();
        settle(300);
        // Spinner position 1 is taken to be the Shelf label created above, which the image count
        // under its id confirms.
        save = saveDialog();
        ((Spinner) save.findViewById(R.id.spGroup)).setSelection(1);
        settle(100);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        assertEquals(TemplatePushImageFragment.class, shown().getClass());
        // The second save adds a row under the same label, creates no new label and raises the
        // history count to 2.
        assertEquals(2, db.findImagesByPanelTypeAndLid(PanelType.EPD250, lid).size());
        assertEquals(1, db.getAllLabels().size());
        assertEquals(2, db.findTop10History().get(0).getCount());

        activity.onBackPressed();
        settle(300);
        save = saveDialog();
        ((Spinner) save.findViewById(R.id.spGroup)).setSelection(1);
        settle(100);
        ((EditText) save.findViewById(R.id.etNewGroup)).setText("B");
        settle(100);
        // A spinner choice and a typed name are both set; the row lands under the typed label B.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        assertEquals(1, db.findImagesByPanelTypeAndLid(PanelType.EPD250, db.findLabelByName("B").getLid()).size());
    }

    /**
     * A delete question that is open when the activity is recreated must be gone afterwards, and
     * nothing may have been deleted.
     */
    @Test
    public void deleteQuestionOpenWhenTheScreenIsRecreatedClosesAndDeletesNothing() {
        start();
        store("card_park01.bmp", Color.RED, "EPD-250", "Shelf", 0, 0, "[]");
        tab(R.id.nav_storage);
        // Delete-all first asks for confirmation in a dialog fragment, which is left unanswered.
        view(R.id.btnDelAll).performClick();
        settle(100);
        // recreate replaces the activity object, so the field is refreshed before any further
        // lookups.
        controller.recreate();
        activity = controller.get();
        settle(300);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof AlertDialogFragment);
        }
        // The one stored EPD-250 row is still there when queried with lid -1.
        assertEquals(1, db.findImagesByPanelTypeAndLid(PanelType.EPD250, -1).size());
    }

    /**
     * A push sends a stored EPD-252 image to the chosen page of every selected tag of that panel,
     * with colours reduced to black, white and red.
     */
    @Test
    public void pushSendsTheStoredImageToTheChosenPageOfEachTag() throws Exception {
        StandInTag[] tags = {new StandInTag("AA:BB:CC:00:00:11", PanelType.EPD252, 11),
                new StandInTag("AA:BB:CC:00:00:12", PanelType.EPD252, 12)};
        // Seeded noise with every alpha forced to 0xFF, so the pixels are opaque, random and the
        // same on every run.
        int[] noise = new Random(5).ints(296 * 128).map(c -> c | 0xFF000000).toArray();
        Bitmap image = Bitmap.createBitmap(noise, 296, 128, Bitmap.Config.ARGB_8888);
        // The third tag is an EPD-250 and must never be listed for an EPD-252 image.
        start(tags[0], tags[1], new StandInTag("AA:BB:CC:00:00:13", PanelType.EPD250, 13));
        RecyclerView list = openPushScreen(image);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Waiting 1.5 s more and still counting 2 shows the EPD-250 tag was not added late.
        settle(1500);
        assertEquals(2, list.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            item(list, i).findViewById(R.id.cbDevice).performClick();
        }
        view(R.id.btnPushImage).performClick();
        settle(100);
        // The push dialog only appears after this call, so the latest dialog read next is the push
        // dialog.
        BehindSecretKey.enter();
        settle(100);
        AlertDialog push = (AlertDialog) ShadowDialog.getLatestDialog();
        push.findViewById(R.id.ivPreview).performClick();
        ((Spinner) push.findViewById(R.id.spPage)).setSelection(2);
        settle(100);
        push.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each tag's row leaves the list once its push completes, so an empty list means both are
        // done.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        for (StandInTag tag : tags) {
            assertEquals(3, tag.getDisplayedPage());
            for (int x = 0; x < 296; x += 3) {
                for (int y = 0; y < 128; y += 3) {
                    int p = image.getPixel(x, y);
                    // Each sampled pixel, taken every third row and column, must equal the bwr
                    // palette colour nearest to the source pixel.
                    RGBTriple c = Dithering.bwr[Dithering.findNearestColor(Color.red(p), Color.green(p), Color.blue(p), Dithering.bwr)];
                    assertEquals(Color.rgb(c.channels[0], c.channels[1], c.channels[2]), tag.getPage(3).getPixel(x, y));
                }
            }
        }
    }

    /**
     * A portrait template pushed to one tag and then, after a cancelled attempt, to a second tag
     * must give both tags the same page.
     */
    @Test
    public void aPortraitTemplatePushedAgainAfterACancelIsTurnedAsTheFirstPush() throws Exception {
        StandInTag[] tags = {new StandInTag("AA:BB:CC:00:00:11", PanelType.EPD252, 11),
                new StandInTag("AA:BB:CC:00:00:12", PanelType.EPD252, 12)};
        start(tags);
        // A portrait template is used because its saved image has to be turned before it is
        // pushed.
        storeDownloadedTemplate("portrait");
        tab(R.id.nav_template);
        openCategory(1, "Playground");
        item(view(R.id.recylerView), 5).performClick();
        settle(300);
        AlertDialog save = saveDialog();
        ((EditText) save.findViewById(R.id.etNewGroup)).setText("Shelf");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        // Saving opens the push screen, whose device list is rvDevices.
        RecyclerView list = view(R.id.rvDevices);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Sorting by MAC fixes which tag is row 0.
        shown().onOptionsItemSelected(new RoboMenuItem(R.id.nav_sort_mac));
        item(list, 0).findViewById(R.id.cbDevice).performClick();
        push(DialogInterface.BUTTON_POSITIVE);
        // The pushed tag's row leaves the list, so the other tag is now row 0.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        item(list, 0).findViewById(R.id.cbDevice).performClick();
        // A cancelled push dialog comes before the real push, and must not change how the next
        // push turns the image.
        push(DialogInterface.BUTTON_NEGATIVE);
        push(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // Equal first pages show that the second push was turned exactly as the first.
        assertTrue(tags[0].getPage(1).sameAs(tags[1].getPage(1)));
    }

    /**
     * Selections made before the QR scanner opens survive its return, and a push skips a tag that
     * is out of range while still reaching the other.
     */
    @Test
    public void pushAfterTheQrScannerKeepsTheSelectionAndGoesOnPastATagOutOfRange() throws Exception {
        StandInTag[] tags = {new StandInTag("AA:BB:CC:00:00:11", PanelType.EPD252, 11),
                new StandInTag("AA:BB:CC:00:00:12", PanelType.EPD252, 12)};
        start(tags);
        RecyclerView list = openPushScreen(Bitmap.createBitmap(296, 128, Bitmap.Config.ARGB_8888));
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Sort by MAC so that row 0 is tags[0], the one taken out of range below.
        shown().onOptionsItemSelected(new RoboMenuItem(R.id.nav_sort_mac));
        for (int i = 0; i < 2; i++) {
            item(list, i).findViewById(R.id.cbDevice).performClick();
        }
        shown().onOptionsItemSelected(new RoboMenuItem(R.id.nav_qrcode));
        // The tag goes out of range while the activity is paused, and the scanner then returns
        // with a cancel.
        controller.pause();
        tags[0].setInRange(false);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        controller.resume();
        settle(1500);
        // No boxes are ticked again, so only selections kept from before the scanner are pushed.
        push(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        View row = item(list, 0);
        // The failed tag stays listed with this status, while the tag that took the push has left
        // the list.
        assertEquals("The device is not ready.", ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(tags[0].getMac(), ((TextView) row.findViewById(R.id.tvMac)).getText().toString());
        // The in-range tag was written despite the earlier failure.
        assertTrue(tags[1].getPage(1) != null);
    }

    /**
     * When a push fails after its activity was destroyed behind the QR scanner, it must leave no
     * page on the tag and must not break the test run.
     */
    @Test
    public void aPushThatFailsAfterTheScreenIsDestroyedWhileTheQrScannerIsOpenIsIgnored() throws Exception {
        StandInTag tag = new StandInTag("AA:BB:CC:00:00:11", PanelType.EPD252, 11);
        start(tag);
        RecyclerView list = openPushScreen(Bitmap.createBitmap(296, 128, Bitmap.Config.ARGB_8888));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        item(list, 0).findViewById(R.id.cbDevice).performClick();
        // Out of range, so the push started next cannot succeed.
        tag.setInRange(false);
        push(DialogInterface.BUTTON_POSITIVE);
        settle(100);
        shown().onOptionsItemSelected(new RoboMenuItem(R.id.nav_qrcode));
        // Destroys the activity while the push is still pending; nulling the controller keeps
        // tearDown from destroying it twice.
        controller.pause().stop().destroy();
        controller = null;
        // Twenty seconds of main-looper time let any delayed failure handling run after the
        // destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(tag.getPage(1));
    }

    /**
     * The Storage tab filters stored images by label and panel, reopens one in its editor with its
     * saved values, and deletes selected or all shown images with their files.
     */
    @Test
    public void storageShowsReopensAndDeletesStoredImages() throws Exception {
        start();
        // Each card is a solid colour, so a row in the list is known by its thumbnail's top-left
        // pixel.
        store("card_park01.bmp", Color.RED, "EPD-250", "Shelf", 0, 0, "[{\"type\":\"Text\",\"value\":\"Bay 7\"},{\"type\":\"Text\",\"value\":\"555\"}]");
        // This card's content names an Image field whose file is saved under __Default just below,
        // so deleting the card should delete that file as well.
        store("card_play01.bmp", Color.BLUE, "EPD-250", "Door", 16, 1, "[{\"type\":\"Text\",\"value\":\"Kim\"},{\"type\":\"Image\",\"value\":\"card_pic001.bmp\"}]");
        // The EPD-252 card only shows once the panel spinner is moved to position 1.
        store("card_sign01.bmp", Color.GREEN, "EPD-252", "", 16, 4, "[]");
        Common.saveBMP(app, "__Default", "card_pic001.bmp", Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888));
        tab(R.id.nav_storage);
        // Compared as sets, so the order of the two EPD-250 cards does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Color.RED, Color.BLUE)), new HashSet<>(shownColours()));
        ((Spinner) view(R.id.spGroup)).setSelection(1);
        settle(300);
        assertEquals(Arrays.asList(Color.RED), shownColours());
        ((Spinner) view(R.id.spGroup)).setSelection(0);
        ((Spinner) view(R.id.spPanel)).setSelection(1);
        settle(300);
        assertEquals(Arrays.asList(Color.GREEN), shownColours());

        // Selecting the tab again puts the filter back on the EPD-250 cards, as the later single
        // red card shows.
        tab(R.id.nav_storage);
        storedItem(Color.RED).findViewById(R.id.ivMainImage).performClick();
        settle(300);
        assertEquals(R.drawable.parking_demo1, shownResource(R.id.ivDemo));
        // Values from the stored content are put back into the fields in order.
        assertEquals(Arrays.asList("Bay 7", "555"), texts());

        activity.onBackPressed();
        settle(300);
        storedItem(Color.BLUE).findViewById(R.id.cbMainCheck).performClick();
        view(R.id.btnDelSel).performClick();
        confirm();
        assertEquals(Arrays.asList(Color.RED), shownColours());
        // Deleting the selected card removes its bitmap and the picture named in its content.
        assertNull(Common.openBMP(app, "Default", "card_play01.bmp"));
        assertNull(Common.openBMP(app, "__Default", "card_pic001.bmp"));
        assertEquals(1, db.findImagesByPanelTypeAndLid(PanelType.EPD250, -1).size());

        // Delete-all removes only the cards in the list; the EPD-252 row is still there
        // afterwards.
        view(R.id.btnDelAll).performClick();
        confirm();
        assertEquals(0, ((RecyclerView) view(R.id.rvImages)).getAdapter().getItemCount());
        assertNull(Common.openBMP(app, "Default", "card_park01.bmp"));
        assertEquals(0, db.findImagesByPanelTypeAndLid(PanelType.EPD250, -1).size());
        assertEquals(1, db.findImagesByPanelTypeAndLid(PanelType.EPD252, -1).size());
    }

    /**
     * Signing out finishes MainActivity and opens LoginActivity; signing in there sets the user
     * folder and starts MainActivity again.
     */
    @Test
    public void signOutLeadsToSignInWhichSetsTheUserFolder() {
        start();
        tab(R.id.nav_template);
        // The menu call goes straight to the fragment, as choosing the item would.
        shown().onOptionsItemSelected(new RoboMenuItem(R.id.nav_sign_out));
        confirm();
        // The confirm helper answers a platform AlertDialog, not the androidx one used elsewhere.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The sign-in screen is built from the very intent that sign-out started.
        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) signIn.findViewById(R.id.etEmail)).setText("ann.lee@example.com");
        ((EditText) signIn.findViewById(R.id.etPassword)).setText("secret");
        signIn.findViewById(R.id.btnSignIn).performClick();
        // The user folder becomes the part of the email before the @.
        assertEquals("ann.lee", SystemConfig.getInstance().getUserDir());
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signIn.isFinishing());
    }

    /**
     * AppStartTest builds and runs the activity with the given tags, and the fresh activity is
     * kept for the helpers.
     */
    private void start(StandInTag... tags) {
        controller = AppStartTest.start(tags);
        activity = controller.get();
    }

    /**
     * Chooses a tab by its menu id and waits for its fragment.
     */
    private void tab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        settle(300);
    }

    /**
     * Whatever fragment currently fills the container; every view lookup below goes through it.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The cast is unchecked, so a wrong type only fails where the result is used as that type.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) shown().getView().findViewById(id);
    }

    /**
     * Scrolling first and then waiting lets the row get bound; findViewHolderForAdapterPosition
     * returns null for a row that is not laid out, which would throw here.
     */
    private static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }


    /**
     * The Robolectric shadow gives the resource id a drawable was made from, so tests compare ids,
     * not pixels.
     */
    private int shownResource(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Picks the panel by spinner position, then taps the option whose label equals the name.
     */
    private void openCategory(int panel, String name) {
        ((Spinner) view(R.id.spPanel)).setSelection(panel);
        settle(300);
        RecyclerView options = view(R.id.gvTempOpt);
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            View option = item(options, i);
            if (name.equals(((TextView) option.findViewById(R.id.tvName)).getText().toString())) {
                option.performClick();
                settle(300);
                return;
            }
        }
        // No option had that label, so the test fails with the name as its message.
        throw new AssertionError(name);
    }

    /**
     * Non-text children of lyField, such as image fields, are skipped, so field(i) counts text
     * fields only and may not match the child index.
     */
    private List<MaterialEditText> fields() {
        List<MaterialEditText> fields = new ArrayList<>();
        LinearLayout layout = view(R.id.lyField);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof MaterialEditText) {
                fields.add((MaterialEditText) layout.getChildAt(i));
            }
        }
        return fields;
    }

    private MaterialEditText field(int index) {
        return fields().get(index);
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (MaterialEditText field : fields()) {
            texts.add(field.getText().toString());
        }
        return texts;
    }

    private List<String> hints() {
        List<String> hints = new ArrayList<>();
        for (MaterialEditText field : fields()) {
            hints.add(field.getHint().toString());
        }
        return hints;
    }

    /**
     * Focus is gained before the text is set and lost after it, so any handling tied to focus
     * change also runs.
     */
    private void enterCode(int index, String code) {
        field(index).requestFocus();
        field(index).setText(code);
        field(index).clearFocus();
        settle(100);
    }

    /**
     * Draws rlDemo into a new bitmap of its size, for pixel comparison; the layout must already
     * give it a non-zero size.
     */
    private Bitmap preview() {
        settle(100);
        View demo = view(R.id.rlDemo);
        Bitmap bitmap = Bitmap.createBitmap(demo.getWidth(), demo.getHeight(), Bitmap.Config.ARGB_8888);
        demo.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The template has one text, one QR and one barcode item, whose value names are the field
     * hints and the keys of the Item JSON.
     */
    private void storeDownloadedTemplate(String direction) throws Exception {
        JSONObject content = new JSONObject("{\"name\":\"Menu\",\"value\":\"1\",\"direction\":\"" + direction + "\","
                + "\"itemGroup\":\"fruit\",\"backgroundcolor\":\"#FFFFFF\",\"items\":["
                + "{\"type\":\"eslText\",\"left\":\"10px\",\"top\":\"10px\",\"width\":\"150px\",\"height\":\"30px\","
                + "\"value\":\"Name\",\"show\":\"true\",\"fontsize\":\"20px\",\"color\":\"#000000\","
                + "\"backgroundcolor\":\"transparent\",\"textalign\":\"left\",\"fontweight\":\"bold\"},"
                + "{\"type\":\"eslQrcode\",\"left\":\"200px\",\"top\":\"10px\",\"width\":\"80px\",\"height\":\"80px\","
                + "\"value\":\"Link\",\"show\":\"true\",\"sample\":\"http://a.b\"},"
                + "{\"type\":\"eslBarcode\",\"left\":\"10px\",\"top\":\"60px\",\"width\":\"180px\",\"height\":\"50px\","
                + "\"value\":\"Code\",\"show\":\"true\",\"sample\":\"CAR001\",\"barcodetype\":\"code128\"}]}");
        // The background is rendered for EPD-252 in the bwr palette and saved in the user's
        // template folder under the template's name.
        Bitmap background = TemplateMaker.makeTemplate(content, new ArrayList<>(), PanelType.EPD252, Dithering.bwr);
        Common.saveBMP(app, SystemConfig.getInstance().getUserDirTemplate(), "srv_Menu.bmp", background);
        // The template and item share the item group, which links the selection dialog's values to
        // this template.
        db.bulkInsertOrUpdateTemplates(Arrays.asList(new Template(0, "srv_Menu", 0, direction, "EPD-252", "fruit", content.toString())));
        db.bulkInsertOrUpdateItems(Arrays.asList(new Item("A1", "fruit", "shelf 1",
                "{\"Name\":\"Apple\",\"Link\":\"http://apple.example\",\"Code\":\"APL1\"}")));
    }

    /**
     * Taps the given lyField child, then answers the dialog it opens with the given button.
     */
    private void chooseSource(int field, int button) {
        ((LinearLayout) view(R.id.lyField)).getChildAt(field).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle(100);
    }

    /**
     * The picture the preview shows in the given image field, checked to be the stored one and to
     * hold only colours of the EPD-353 palette.
     */
    private Bitmap placedPicture(int field) {
        RelativeLayout demo = view(R.id.rlDemo);
        Bitmap shown = ((BitmapDrawable) ((ImageView) demo.getChildAt(field)).getDrawable()).getBitmap();
        Set<Integer> palette = new HashSet<>();
        // Every pixel of the placed picture must be one of the sevenColor palette colours.
        for (RGBTriple c : Dithering.sevenColor) {
            palette.add(Color.rgb(c.channels[0], c.channels[1], c.channels[2]));
        }
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        for (int pixel : pixels) {
            assertTrue(palette.contains(pixel));
        }
        // Picture files are counted in the __Default folder of external pictures.
        File[] stored = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "__Default").listFiles();
        // The count has to equal the field argument, so calls made with 1 and then 2 expect each
        // placed picture to add one file.
        assertEquals(field, stored.length);
        boolean found = false;
        for (File file : stored) {
            // At least one stored file must decode to exactly the shown bitmap.
            found |= BitmapFactory.decodeFile(file.getPath()).sameAs(shown);
        }
        assertTrue(found);
        return shown;
    }

    /**
     * Taps btnPushImage and returns the dialog it opens: the save dialog in the editor, the push
     * dialog on the push screen.
     */
    private AlertDialog saveDialog() {
        view(R.id.btnPushImage).performClick();
        settle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Stores the picture as an EPD-252 card and opens the push screen for it from the Storage tab.
     */
    private RecyclerView openPushScreen(Bitmap image) {
        // Saved under the default folder with an empty label, then opened from Storage with the
        // panel spinner at position 1, where EPD-252 cards are listed.
        Common.saveBMP(app, "Default", "card_push01.bmp", image);
        db.saveImage("card_push01.bmp", "EPD-252", "", 16, 4, "[]", "INTERNAL", "landscape");
        tab(R.id.nav_storage);
        ((Spinner) view(R.id.spPanel)).setSelection(1);
        settle(300);
        item(view(R.id.rvImages), 0).findViewById(R.id.ivMainImage).performClick();
        settle(300);
        // On a reopened card, the save dialog's neutral button leads to the push screen.
        saveDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(300);
        return view(R.id.rvDevices);
    }

    /**
     * Taps push on the push screen, passes the key check and answers the push dialog.
     */
    private void push(int button) throws Exception {
        // Throws whatever BehindSecretKey.enter throws.
        view(R.id.btnPushImage).performClick();
        settle(100);
        BehindSecretKey.enter();
        settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * Writes a solid 296 by 128 card and its Image row, so that shownColours can find the card by
     * colour.
     */
    private void store(String name, int colour, String panel, String label, int optId, int tmpId, String content) {
        Bitmap card = Bitmap.createBitmap(296, 128, Bitmap.Config.ARGB_8888);
        card.eraseColor(colour);
        Common.saveBMP(app, "Default", name, card);
        db.saveImage(name, panel, label, optId, tmpId, content, "INTERNAL", "landscape");
    }

    /**
     * Reads the top-left pixel of each row's thumbnail, in adapter order.
     */
    private List<Integer> shownColours() {
        List<Integer> colours = new ArrayList<>();
        RecyclerView list = view(R.id.rvImages);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ImageView image = item(list, i).findViewById(R.id.ivMainImage);
            colours.add(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        }
        return colours;
    }

    /**
     * indexOf gives -1 for a colour not in the list, and item then fails.
     */
    private View storedItem(int colour) {
        RecyclerView list = view(R.id.rvImages);
        return item(list, shownColours().indexOf(colour));
    }

    /**
     * Settles before and after answering, so the dialog exists first and the list is refreshed
     * after.
     */
    private void confirm() {
        settle(100);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
    }
}
