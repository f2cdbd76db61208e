/*
 * Checks the app's storage, built-in templates, template rendering, picture adjustment, dithering
 * and the secret-key dialog by calling the app's classes directly under Robolectric. Native
 * graphics mode makes Bitmap pixel reads, PNG compression and resource decoding produce real
 * pixels, which the rendering and dithering assertions compare. Each test builds its own data. The
 * tests share only the app's database and storage through the Application context, and storage is
 * reported as mounted before each test.
 */
package com.telvolia.bleepaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telvolia.bleepaper.bean.BarcodeProperty;
import com.telvolia.bleepaper.bean.History;
import com.telvolia.bleepaper.bean.Image;
import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Property;
import com.telvolia.bleepaper.bean.QrcodeProperty;
import com.telvolia.bleepaper.bean.TempOpt;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.bean.TextProperty;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.model.TemplateData;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.image.BSCAdjuster;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;
import com.telvolia.bleepaper.utils.image.TemplateMaker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Storage, built-in templates, server-template rendering, dithering and the secret-key check,
 * through the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoundationTest {
    /**
     * Robolectric's Application, used as the Context for the database helper, string and drawable
     * resources, saved bitmaps and views.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Runs before every test so the saveBMP calls and template files below work with external
        // storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void databaseStoresAndReadsBackEveryTable() {
        MySQLiteOpenHelper db = new MySQLiteOpenHelper(app);
        // The second image has an empty label, so the lookup of "Shelf" and the panel-and-label
        // query below see only the first image.
        db.saveImage("card_a.bmp", "EPD-250", "Shelf", 3, 1, "[]", "INTERNAL", "landscape");
        db.saveImage("card_b.bmp", "EPD-252", "", 16, 0, "[]", "srv_Menu", "portrait");
        int lid = db.findLabelByName("Shelf").getLid();
        assertEquals("Shelf", db.getAllLabels().get(0).getName());
        // Only card_a.bmp is on EPD-250 with the Shelf label id, so exactly one row is expected.
        List<Image> images = db.findImagesByPanelTypeAndLid(PanelType.EPD250, lid);
        assertEquals(1, images.size());
        assertEquals("card_a.bmp", images.get(0).getName());
        assertEquals(3, images.get(0).getOptid());
        assertEquals("srv_Menu", db.findImagesByTemplateName("srv_Menu").get(0).getTemplatename());
        // deleteImageByIds is expected to return the number of rows it removed, here the one
        // image.
        assertEquals(1, db.deleteImageByIds(Arrays.asList(images.get(0).getIid())));

        // A1 is inserted before A0, yet the group query is expected to return A0 first, so its
        // order does not follow insertion order.
        db.bulkInsertOrUpdateItems(Arrays.asList(new Item("A1", "fruit", "shelf 1", "{\"Name\":\"Apple\"}"),
                new Item("A0", "fruit", "shelf 2", "{\"Name\":\"Pear\"}")));
        assertEquals("A0", db.findItemsByItemGroup("fruit").get(0).getCode());
        assertEquals("{\"Name\":\"Apple\"}", db.findItemByItemCode("A1").getContent());

        // The same template name is written twice with different directions; one row with the
        // later direction is expected, so the name acts as the key for insert-or-update.
        db.bulkInsertOrUpdateTemplates(Arrays.asList(new Template(0, "srv_Menu", 0, "landscape", "EPD-252", "fruit", "{}")));
        db.bulkInsertOrUpdateTemplates(Arrays.asList(new Template(0, "srv_Menu", 0, "portrait", "EPD-252", "fruit", "{}")));
        assertEquals(1, db.findTemplatesByPanel("EPD-252").size());
        assertEquals("portrait", db.findTemplateByName("srv_Menu").getDirection());

        // The device row is keyed by MAC, and the timestamp comes back as a Long equal to the 42
        // passed in.
        db.insertOrUpdateDevices("AA:BB:CC:00:00:01", "srv_Menu", "A1", "EPD-252", 42L);
        assertEquals("A1", db.findDeviceByMac("AA:BB:CC:00:00:01").getCode());
        assertEquals(Long.valueOf(42L), db.findDeviceByMac("AA:BB:CC:00:00:01").getUpdatets());

        // Recording the same history entry twice is expected to produce one top entry with count
        // 2, not two rows.
        db.insertOrUpdateHistory(3, 1, "EPD-250", "INTERNAL");
        db.insertOrUpdateHistory(3, 1, "EPD-250", "INTERNAL");
        History history = db.findTop10History().get(0);
        assertEquals(2, history.getCount());
    }

    @Test
    public void builtInTemplatesLoadWithPicturesAndFields() {
        List<TempOpt> options = TemplateData.getInstance().getTempOptList();
        // 17 built-in options are expected, each with an id equal to its position in the list.
        assertEquals(17, options.size());
        for (int i = 0; i < options.size(); i++) {
            assertEquals(i, options.get(i).getId());
            assertNotNull(app.getString(options.get(i).getName()));
            for (Template template : options.get(i).getTemplates()) {
                Bitmap picture = BitmapFactory.decodeResource(app.getResources(), template.getImage());
                // Panel strings such as "EPD-250" map to enum constants by removing the dash, for
                // example PanelType.EPD250.
                PanelType panel = PanelType.valueOf(template.getPanelType().replace("-", ""));
                boolean portrait = "portrait".equals(template.getDirection());
                // A portrait picture is as wide as the panel is tall; a landscape picture is as
                // wide as the panel is wide.
                assertEquals(portrait ? panel.getHeight() : panel.getWidth(), picture.getWidth());
            }
        }
        // The first template of the first option should have exactly two fields, the first a text
        // field whose hint is hint_name_2.
        List<Property> parking = options.get(0).getTemplates().get(0).getProps();
        assertEquals(R.string.hint_name_2, ((TextProperty) parking.get(0)).getHint());
        assertEquals(2, parking.size());
    }

    @Test
    public void serverTemplateRendersAndFillsFromItem() throws Exception {
        // An 8x8 pure red PNG, sent as a data URI, becomes the sample picture of the image item.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String picture = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // Four items: text, QR code and barcode bound to the item fields Name, Link and Code, and
        // a fixed picture whose value is __userDefined__.
        JSONObject content = new JSONObject("{\"name\":\"Menu\",\"value\":\"1\",\"direction\":\"landscape\","
                + "\"itemGroup\":\"fruit\",\"backgroundcolor\":\"#FFFFFF\",\"items\":["
                + item("eslText", 10, 10, 150, 30, "Name") + ",\"fontsize\":\"20px\",\"color\":\"#000000\","
                + "\"backgroundcolor\":\"transparent\",\"textalign\":\"left\",\"fontweight\":\"bold\"},"
                + item("eslQrcode", 200, 10, 80, 80, "Link") + ",\"sample\":\"http://a.b\"},"
                + item("eslBarcode", 10, 60, 180, 50, "Code") + ",\"sample\":\"CAR001\",\"barcodetype\":\"code128\"},"
                + item("eslImage", 240, 100, 20, 20, "__userDefined__") + ",\"sample\":\"" + picture + "\",\"dithering\":true}]}");
        List<Property> props = new ArrayList<>();
        // makeTemplate returns the panel-sized background and appends the fillable fields to
        // props. EPD252 in landscape gives 296x128, and pixel (250,110) lies inside the 20x20
        // picture at (240,100), which stays pure red under the bwr palette.
        Bitmap background = TemplateMaker.makeTemplate(content, props, PanelType.EPD252, Dithering.bwr);
        assertEquals(296, background.getWidth());
        assertEquals(128, background.getHeight());
        assertEquals(Color.RED, background.getPixel(250, 110));
        assertTrue(props.get(0) instanceof TextProperty);
        assertTrue(props.get(1) instanceof QrcodeProperty);
        assertTrue(props.get(2) instanceof BarcodeProperty);
        // The fixed picture adds no field, so only the three data-bound items are listed.
        assertEquals(3, props.size());

        String dir = SystemConfig.getInstance().getUserDirTemplate();
        // saveBMP is expected to return the file name it wrote.
        assertEquals("srv_Menu.bmp", Common.saveBMP(app, dir, "srv_Menu.bmp", background));
        Template template = new Template(0, "srv_Menu", 0, "landscape", "EPD-252", "fruit", content.toString());
        // The filled bitmap is compared with the background over each item's box, and drawn text,
        // QR code and barcode add dark pixels there.
        Bitmap filled = TemplateMaker.generateBitmap(template, new JSONObject("{\"Name\":\"Apple\",\"Link\":\"x\",\"Code\":\"A1\"}"),
                PanelType.EPD252, Dithering.bwr, app);
        assertEquals(296, filled.getWidth());
        assertTrue(darkPixels(filled, 10, 10, 150, 30) > darkPixels(background, 10, 10, 150, 30));
        assertTrue(darkPixels(filled, 200, 10, 80, 80) > 0);
        assertTrue(darkPixels(filled, 10, 60, 180, 50) > 0);

        // A picture without "dithering", which makeTemplate draws undithered, is read the same way
        // when the template's fields are listed and when its preview is drawn.
        content.getJSONArray("items").getJSONObject(3).remove("dithering");
        List<Property> listed = new ArrayList<>();
        // With dithering removed, the picture still adds no field and three are listed.
        TemplateMaker.fillTemplateProps(content, listed);
        assertEquals(3, listed.size());
        ImageView preview = new ImageView(app);
        TemplateMaker.makePreview(content, preview, PanelType.EPD252, Dithering.bwr, app);
        // The preview is expected to keep the picture undithered, so the same pixel is still pure
        // red.
        assertEquals(Color.RED, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(250, 110));
    }

    @Test
    public void pictureAdjustmentKeepsHueAndAZeroAdjustmentKeepsThePicture() {
        // Row 0 is a grey ramp from 0 to 255. Row 1 mixes channels so that all three change at
        // different rates.
        Bitmap ramp = Bitmap.createBitmap(256, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 256; x++) {
            ramp.setPixel(x, 0, Color.rgb(x, x, x));
            ramp.setPixel(x, 1, Color.rgb(x, x / 2, 255 - x));
        }
        Bitmap unchanged = ramp.copy(Bitmap.Config.ARGB_8888, true);
        // With all three adjustments at zero, sameAs expects the picture to be unchanged pixel for
        // pixel.
        BSCAdjuster.transform(unchanged, 0, 0, 0);
        assertTrue(ramp.sameAs(unchanged));

        Bitmap orange = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        orange.setPixel(0, 0, Color.rgb(255, 230, 25));
        // Adjusting with 35, 15 and 0 may change brightness or saturation, but the hue must stay
        // within 1 degree of the original.
        BSCAdjuster.transform(orange, 35, 15, 0);
        float[] before = new float[3];
        float[] after = new float[3];
        Color.colorToHSV(Color.rgb(255, 230, 25), before);
        Color.colorToHSV(orange.getPixel(0, 0), after);
        assertEquals(before[0], after[0], 1f);
    }

    @Test
    public void ditheringLeavesOnlyPaletteColours() {
        for (RGBTriple[] palette : Arrays.asList(Dithering.bw, Dithering.bwr, Dithering.sevenColor)) {
            Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 32; y++) {
                    // Channels span 0 to 252 across x and 0 to 248 down y, giving every palette
                    // several nearby colours to choose between.
                    bitmap.setPixel(x, y, Color.rgb(x * 4, y * 8, 255 - x * 4));
                }
            }
            Dithering.applyFloydSteinbergDithering(bitmap, palette);
            Set<Integer> allowed = new HashSet<>();
            for (RGBTriple c : palette) {
                // Color.rgb sets alpha to 255, so these values match the opaque pixels that
                // getPixel returns.
                allowed.add(Color.rgb(c.channels[0], c.channels[1], c.channels[2]));
            }
            Set<Integer> used = new HashSet<>();
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 32; y++) {
                    used.add(bitmap.getPixel(x, y));
                }
            }
            assertTrue(allowed.containsAll(used));
            // More than one colour must be used, which rules out a bitmap flattened to a single
            // palette entry.
            assertTrue(used.size() > 1);
        }
    }

    @Test
    public void wrongSecretKeyIsRefused() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        // One-element array so the callback lambda can store its result in it.
        final Boolean[] result = new Boolean[1];
        Common.secretChecker(activity, ok -> result[0] = ok);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etKey)).setText("1234567890");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, so the callback has fired before the assertion.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, result[0]);
    }

    /**
     * Returns an item object without its closing brace. Callers append their own fields and the
     * brace. Sizes are written as "px" strings, for example "10px".
     */
    private static String item(String type, int left, int top, int width, int height, String value) {
        return "{\"type\":\"" + type + "\",\"left\":\"" + left + "px\",\"top\":\"" + top + "px\",\"width\":\""
                + width + "px\",\"height\":\"" + height + "px\",\"value\":\"" + value + "\",\"show\":\"true\"";
    }

    /**
     * Counts pixels in the box whose red channel is below 128. Black counts and pure red (red 255)
     * does not, so the red picture never adds to the count.
     */
    private static int darkPixels(Bitmap bitmap, int left, int top, int width, int height) {
        int count = 0;
        for (int x = left; x < left + width; x++) {
            for (int y = top; y < top + height; y++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    count++;
                }
            }
        }
        return count;
    }
}
