/*
 * Drives the Online tab of MainActivity against a local TemplateServer that serves a JSON file.
 * Registration is tested by typing and by a scanned QR code, and the New, Update and Delete pages
 * are tested for downloading, refreshing and removing templates. Each test starts a fresh server
 * and app, mostly saves a registration directly into preferences, opens a page through the real
 * tabs, and then waits on the asynchronous lists with AppStartTest.waitFor and settle. Results are
 * checked through MySQLiteOpenHelper and the template bitmaps saved under the template directory.
 */
package com.telvolia.bleepaper;

import static com.telvolia.bleepaper.AppStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.config.ServerConfig;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.standin.TemplateServer;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.encrypt.AESEncryption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Online tab's jobs, each run from MainActivity against the stand-in template server: settings
 * by hand and by QR code, then downloading new templates, updating stored ones and deleting them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineJobsTest {

    /**
     * JSON data the server returns. One test serves an edited copy of it instead.
     */
    private static final File DATA = new File("stubs/test-java/com/telvolia/bleepaper/standin/templates.json");
    /**
     * Template bitmap directory, read once when the class loads; the app's template lookups are
     * checked against the same location.
     */
    private static final String TEMPLATES = SystemConfig.getInstance().getUserDirTemplate();

    private TemplateServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final Context app = RuntimeEnvironment.getApplication();
    private final MySQLiteOpenHelper db = new MySQLiteOpenHelper(app);

    @Before
    public void startServerAndApp() throws Exception {
        // Started with port argument 0. Tests only take the address from getUrl.
        server = TemplateServer.start(0, DATA);
        // Launches MainActivity through AppStartTest and keeps the controller so tests can pause
        // and resume it.
        controller = AppStartTest.start();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        // Stopped after each test so the next test's server starts fresh.
        server.stop();
    }

    @Test
    public void settingsRegisterShowsVersionFailsOnWrongPasswordAndClears() {
        View screen = openOnline().getView();
        // A wrong password should show the failure toast and leave server_config unwritten, so the
        // preference still reads as the "" default.
        type(screen, server.getUrl(), "admin", "wrong");
        screen.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> app.getString(R.string.register_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs().getString("server_config", ""));

        type(screen, server.getUrl(), "admin", "admin123");
        screen.findViewById(R.id.btnRegister).performClick();
        // Success is visible only once tvMessage shows the server version, so the test waits for
        // that text before reading preferences.
        waitFor(() -> text(screen, R.id.tvMessage).equals("Version 1.10.3"));
        ServerConfig saved = savedConfig();
        assertEquals(Arrays.asList(server.getUrl(), "admin", "admin123", "1.10.3", true), Arrays.asList(
                saved.getUrl(), saved.getUsername(), saved.getPassword(), saved.getVersion(), saved.getRabbitMQConnect()));

        // Clear asks for confirmation. Afterwards the saved config is an empty JSON object and the
        // URL field is blank.
        screen.findViewById(R.id.btnClear).performClick();
        confirm();
        assertEquals("{}", prefs().getString("server_config", ""));
        assertEquals("", text(screen, R.id.etUrl));
    }

    @Test
    public void settingsByQrFillsTheFieldsAndRegisters() {
        Fragment setting = openOnline();
        // The QR payload is the encrypted form of "url?user=...&password=...". It is fed back as a
        // scanner result under the SCAN_RESULT extra with the scanner's request code.
        String code = AESEncryption.encrypt(server.getUrl() + "?user=admin&password=admin123");
        setting.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        View screen = setting.getView();
        assertEquals(Arrays.asList(server.getUrl(), "admin", "admin123"),
                Arrays.asList(text(screen, R.id.etUrl), text(screen, R.id.etUsername), text(screen, R.id.etPassword)));
        // savedConfig is null until something is written, so the null check comes first while
        // registration finishes in the background.
        waitFor(() -> savedConfig() != null && "1.10.3".equals(savedConfig().getVersion()));
        assertEquals(server.getUrl(), savedConfig().getUrl());
    }

    @Test
    public void aSwipedPageSelectsItsTabSoThatTabCanBeTappedAgain() {
        register();
        View screen = openOnline().getView();
        TabLayout tabs = screen.findViewById(R.id.tabBar);
        ViewPager pager = screen.findViewById(R.id.viewPager);
        pager.beginFakeDrag();
        // Dragging left by 60% of the width moves the pager to page 1. Its tab must follow, so
        // tapping tab 0 then moves the pager back.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        AppStartTest.settle(500);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getSelectedTabPosition());
        tabs.getTabAt(0).select();
        AppStartTest.settle(500);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aResumeWhileTheListsLoadListsEachTemplateOnce() {
        register();
        // With Price Tag already stored, New should list only Shelf Strip and Update only Price
        // Tag.
        storeOld(Common.makePrefix(server.getUrl()), "Price Tag", "EPD-250");
        Fragment online = openOnline();
        RecyclerView fresh = list(online, OnlineNewFragment.class), stored = list(online, OnlineUpdateFragment.class);
        waitFor(() -> names(fresh).equals(Arrays.asList("Shelf Strip")) && names(stored).equals(Arrays.asList("Price Tag")));
        // Two pause and resume cycles while the lists are still loading; after they settle, each
        // name must appear exactly once.
        controller.pause().resume();
        controller.pause().resume();
        waitFor(() -> !names(fresh).isEmpty() && !names(stored).isEmpty());
        AppStartTest.settle(1000);
        assertEquals(Arrays.asList("Shelf Strip"), names(fresh));
        assertEquals(Arrays.asList("Price Tag"), names(stored));
    }

    @Test
    public void newListsUnstoredTemplatesAndDownloadsThemToTheTemplateTab() throws Exception {
        register();
        Fragment page = page(0);
        RecyclerView list = page.getView().findViewById(R.id.rvMain);
        // On the first panel, New shows both EPD-250 templates. Checking both changes the button
        // label to "Download (2)".
        waitFor(() -> names(list).equals(Arrays.asList("Price Tag", "Shelf Strip")));
        check(list, 0);
        check(list, 1);
        assertEquals("Download (2)", text(page.getView(), R.id.btnDownload));
        page.getView().findViewById(R.id.btnDownload).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 0);

        String pre = Common.makePrefix(server.getUrl());
        List<String> stored = new ArrayList<>();
        // Downloaded templates are stored under the server's prefix plus their title, with the
        // item group from the server and a bitmap the size of the panel.
        for (Template t : db.findTemplatesByPanel("EPD-250")) {
            stored.add(t.getName());
            assertEquals("Grocery", t.getItemGroup());
            Bitmap bmp = Common.openBMP(app, TEMPLATES, t.getName() + ".bmp");
            assertEquals(PanelType.EPD250.getWidth() + "x" + PanelType.EPD250.getHeight(), bmp.getWidth() + "x" + bmp.getHeight());
        }
        assertEquals(Arrays.asList(pre + "Price Tag", pre + "Shelf Strip"), stored);
        // The download also fetches the group's items, for example G002 whose productName is Milk.
        assertEquals("Milk", new JSONObject(db.findItemByItemCode("G002").getContent()).getString("productName"));
        assertEquals(2, db.findItemsByItemGroup("Grocery").size());

        Spinner panel = page.getView().findViewById(R.id.spPanel);
        // Panel position 1 lists Sale Tag only. Returning to position 0 shows an empty list,
        // because both of its templates are now stored.
        choose(panel, 1);
        waitFor(() -> names(list).equals(Arrays.asList("Sale Tag")));
        choose(panel, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 0);

        nav(R.id.nav_template);
        RecyclerView options = shown().getView().findViewById(R.id.gvTempOpt);
        // Opens the last entry of the Template tab's option grid, where the downloaded templates
        // are expected to appear.
        options.findViewHolderForAdapterPosition(options.getAdapter().getItemCount() - 1).itemView.performClick();
        AppStartTest.settle(1000);
        RecyclerView strip = shown().getView().findViewById(R.id.recylerView);
        int found = 0;
        for (String name : stored) {
            Bitmap bmp = Common.openBMP(app, TEMPLATES, name + ".bmp");
            // Each row is scrolled into view before it is read. The count goes up for each row
            // whose picture matches a saved bitmap, so exactly 2 matches means both templates
            // appear once.
            for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
                strip.scrollToPosition(i);
                AppStartTest.settle(100);
                ImageView iv = strip.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ivDemoImage);
                if (iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().sameAs(bmp))
                    found++;
            }
        }
        assertEquals(2, found);
    }

    @Test
    public void newDownloadsOnlyTheTemplatesCheckedOnTheChosenPanel() {
        register();
        Fragment page = page(0);
        RecyclerView list = page.getView().findViewById(R.id.rvMain);
        waitFor(() -> names(list).equals(Arrays.asList("Price Tag", "Shelf Strip")));
        // The helper checks Shelf Strip, switches to the second panel and checks Sale Tag. The
        // label counts 1, and only Sale Tag reaches the database, so the check left on the other
        // panel is dropped.
        checkOnBothPanelsAndConfirm(page, list, Arrays.asList("Sale Tag"), R.id.btnDownload, "Download (1)");
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(1, db.findTemplatesByPanel("EPD-252").size());
        assertTrue(db.findTemplatesByPanel("EPD-250").isEmpty());
    }

    @Test
    public void newDownloadsTheItemsOfAGroupWhoseNameHoldsAnAmpersand() throws Exception {
        // Copies the server data with the group renamed to "Fruit & Veg" and restarts the server
        // on that copy before registering.
        File data = File.createTempFile("templates", ".json");
        data.deleteOnExit();
        String json = new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.replace("Grocery", "Fruit & Veg").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = TemplateServer.start(0, data);
        register();
        Fragment page = page(0);
        RecyclerView list = page.getView().findViewById(R.id.rvMain);
        waitFor(() -> names(list).equals(Arrays.asList("Price Tag", "Shelf Strip")));
        check(list, 0);
        page.getView().findViewById(R.id.btnDownload).performClick();
        confirm();
        // Only Price Tag was checked, so Shelf Strip stays in the list.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Fruit & Veg", db.findTemplateByName(Common.makePrefix(server.getUrl()) + "Price Tag").getItemGroup());
        // Both items of the ampersand group must arrive, stored under the full name.
        assertEquals(2, db.findItemsByItemGroup("Fruit & Veg").size());
    }

    @Test
    public void updateListsStoredTemplatesAndDownloadsThemAgain() throws Exception {
        register();
        String name = Common.makePrefix(server.getUrl()) + "Price Tag";
        // Outdated copy: the stored content has value "old" and no items, the bitmap is 8x8, and
        // G001 is an old item.
        Template old = new Template(0, name, 0, "landscape", new ArrayList<>(), "EPD-250", "Grocery");
        old.setContent("{\"name\":\"Price Tag\",\"value\":\"old\",\"direction\":\"landscape\",\"itemGroup\":\"Grocery\",\"backgroundcolor\":\"#FFFFFF\",\"items\":[]}");
        db.bulkInsertOrUpdateTemplates(Arrays.asList(old));
        Common.saveBMP(app, TEMPLATES, name + ".bmp", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        db.bulkInsertOrUpdateItems(Arrays.asList(new Item("G001", "Grocery", "", "{\"productName\":\"Old\"}")));

        Fragment page = page(1);
        RecyclerView list = page.getView().findViewById(R.id.rvMain);
        waitFor(() -> names(list).equals(Arrays.asList("Price Tag")));
        check(list, 0);
        page.getView().findViewById(R.id.btnUpdate).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 0);

        assertEquals(1, db.findTemplatesByPanel("EPD-250").size());
        // After the update the stored content has the server's six items, the bitmap is redrawn at
        // the panel width of 296, G001 is overwritten and G002 is added.
        assertEquals(6, new JSONObject(db.findTemplateByName(name).getContent()).getJSONArray("items").length());
        assertEquals(296, Common.openBMP(app, TEMPLATES, name + ".bmp").getWidth());
        assertEquals("Apple", new JSONObject(db.findItemByItemCode("G001").getContent()).getString("productName"));
        assertNotNull(db.findItemByItemCode("G002"));
    }

    @Test
    public void updateDownloadsOnlyTheTemplatesCheckedOnTheChosenPanel() throws Exception {
        register();
        String pre = Common.makePrefix(server.getUrl());
        // All three templates are stored, so Update lists both EPD-250 templates on the first
        // panel.
        storeOld(pre, "Price Tag", "EPD-250");
        storeOld(pre, "Shelf Strip", "EPD-250");
        storeOld(pre, "Sale Tag", "EPD-252");
        Fragment page = page(1);
        RecyclerView list = page.getView().findViewById(R.id.rvMain);
        waitFor(() -> names(list).equals(Arrays.asList("Price Tag", "Shelf Strip")));
        // Only Sale Tag is refreshed with the server's value. Shelf Strip, checked before the
        // panel switch, keeps "old".
        checkOnBothPanelsAndConfirm(page, list, Arrays.asList("Sale Tag"), R.id.btnUpdate, "Update (1)");
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("tpl-sale-tag", new JSONObject(db.findTemplateByName(pre + "Sale Tag").getContent()).getString("value"));
        assertEquals("old", new JSONObject(db.findTemplateByName(pre + "Shelf Strip").getContent()).getString("value"));
    }

    @Test
    public void deleteRemovesTheChosenTemplatesTheirImagesAndUnusedItems() throws Exception {
        register();
        List<Template> rows = new ArrayList<>();
        // 17 templates; T16 is the last row and needs scrolling to reach. T3 is the only template
        // in the group Solo.
        for (int i = 0; i < 17; i++) {
            String group = i == 3 ? "Solo" : "Grocery";
            Template t = new Template(0, "T" + i, 0, "landscape", new ArrayList<>(), "EPD-250", group);
            t.setContent("{\"name\":\"T" + i + "\",\"value\":\"v\",\"direction\":\"landscape\",\"itemGroup\":\"" + group
                    + "\",\"backgroundcolor\":\"#FFFFFF\",\"items\":[]}");
            rows.add(t);
            Common.saveBMP(app, TEMPLATES, "T" + i + ".bmp", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        db.bulkInsertOrUpdateTemplates(rows);
        db.bulkInsertOrUpdateItems(Arrays.asList(new Item("S1", "Solo", "", "{}"), new Item("G001", "Grocery", "", "{}")));
        String user = SystemConfig.getInstance().getUserDir();
        Bitmap dot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // An image made from T3: its bitmap goes in the user directory and its picture field's
        // file goes in the directory named with a "__" prefix.
        Common.saveBMP(app, user, "img3.bmp", dot);
        Common.saveBMP(app, "__" + user, "pic3.bmp", dot);
        db.insertImage("img3.bmp", "EPD-250", -1, 16, 0, "[{\"type\":\"Image\",\"value\":\"pic3.bmp\"}]", "T3", "landscape");

        Fragment page = page(2);
        RecyclerView list = page.getView().findViewById(R.id.rvMain);
        waitFor(() -> list.getAdapter().getItemCount() == 17);
        // Deletes T3 and the last row, T16.
        check(list, 3);
        check(list, 16);
        page.getView().findViewById(R.id.btnDelete).performClick();
        confirm();

        List<String> left = new ArrayList<>();
        for (Template t : db.findTemplatesByPanel("EPD-250"))
            left.add(t.getName());
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 17; i++)
            if (i != 3 && i != 16)
                expected.add("T" + i);
        // Both the database and the list must keep the other 15 templates in their original order.
        assertEquals(expected, left);
        assertEquals(expected, names(list));
        assertNull(Common.openBMP(app, TEMPLATES, "T3.bmp"));
        assertNull(Common.openBMP(app, TEMPLATES, "T16.bmp"));
        assertNotNull(Common.openBMP(app, TEMPLATES, "T4.bmp"));
        // Deleting T3 also removes the images made from it, their bitmaps and picture files, and
        // item S1, whose group no remaining template uses. G001 stays because other templates
        // still use Grocery.
        assertTrue(db.findImagesByTemplateName("T3").isEmpty());
        assertNull(Common.openBMP(app, user, "img3.bmp"));
        assertNull(Common.openBMP(app, "__" + user, "pic3.bmp"));
        assertNull(db.findItemByItemCode("S1"));
        assertNotNull(db.findItemByItemCode("G001"));
    }

    @Test
    public void deleteRemovesOnlyTheTemplatesCheckedOnTheChosenPanel() {
        register();
        // Empty prefix, so the stored names are exactly the names the Delete page shows.
        for (String name : Arrays.asList("A0", "A1", "A2"))
            storeOld("", name, "EPD-250");
        for (String name : Arrays.asList("B0", "B1"))
            storeOld("", name, "EPD-252");
        Fragment page = page(2);
        RecyclerView list = page.getView().findViewById(R.id.rvMain);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // A1 and B0 are checked, but the label counts 1 and only B0 is deleted. All three EPD-250
        // templates stay.
        checkOnBothPanelsAndConfirm(page, list, Arrays.asList("B0", "B1"), R.id.btnDelete, "Delete (1)");
        assertEquals(Arrays.asList("B1"), names(list));
        assertEquals(1, db.findTemplatesByPanel("EPD-252").size());
        assertEquals(3, db.findTemplatesByPanel("EPD-250").size());
    }

    /** Opens the Online tab; returns what it shows. */
    private Fragment openOnline() {
        nav(R.id.nav_online);
        return shown();
    }

    /** Opens the Online tab with a saved registration, picks the tab at position and returns its page. */
    private Fragment page(int position) {
        Fragment online = openOnline();
        ((TabLayout) online.getView().findViewById(R.id.tabBar)).getTabAt(position).select();
        AppStartTest.settle(500);
        Class<?> type = new Class<?>[]{OnlineNewFragment.class, OnlineUpdateFragment.class, OnlineDeleteFragment.class}[position];
        for (Fragment f : online.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return f;
        // Thrown when the page at that position is not attached to the Online fragment.
        throw new AssertionError("no page " + position);
    }

    /**
     * Checks the page's second row, switches its panel to the next one, checks that list's first row
     * and confirms the page's button, which counts that one row alone.
     */
    private void checkOnBothPanelsAndConfirm(Fragment page, RecyclerView list, List<String> next, int button, String label) {
        // Row 1 is checked first, then the panel changes and the test waits until the list shows
        // next, so row 0 belongs to the new panel when it is checked.
        check(list, 1);
        choose(page.getView().findViewById(R.id.spPanel), 1);
        waitFor(() -> names(list).equals(next));
        check(list, 0);
        assertEquals(label, text(page.getView(), button));
        page.getView().findViewById(button).performClick();
        confirm();
    }

    /** The list of the Online tab's page of that type. */
    private static RecyclerView list(Fragment online, Class<?> type) {
        // Searches the Online fragment's attached child pages for one of the given type and
        // returns its list.
        for (Fragment f : online.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView().findViewById(R.id.rvMain);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void nav(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        AppStartTest.settle(1000);
    }

    private Fragment shown() {
        // The fragment currently shown in the main container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void register() {
        // Saves a registration as if the server had answered, including the version and connection
        // flag. commit writes synchronously, so the value is in place before any fragment reads
        // it.
        ServerConfig config = new ServerConfig(server.getUrl(), "admin", "admin123");
        config.setVersion("1.10.3");
        config.setRabbitMQConnect(true);
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("server_config", new Gson().toJson(config)).commit();
    }

    /** Stores a template row named prefix + title for the panel, with value "old" and no items. */
    private void storeOld(String prefix, String title, String panel) {
        // The stored content has value "old" and no items, so a later update can be told apart
        // from the stored copy.
        Template t = new Template(0, prefix + title, 0, "landscape", new ArrayList<>(), panel, "Grocery");
        t.setContent("{\"name\":\"" + title + "\",\"value\":\"old\",\"direction\":\"landscape\",\"itemGroup\":\"Grocery\","
                + "\"backgroundcolor\":\"#FFFFFF\",\"items\":[]}");
        db.bulkInsertOrUpdateTemplates(Arrays.asList(t));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private ServerConfig savedConfig() {
        // Parses whatever is saved under server_config. Tests check for null before registration
        // is written.
        return new Gson().fromJson(prefs().getString("server_config", ""), ServerConfig.class);
    }

    /**
     * Fills the three registration fields without pressing any button.
     */
    private static void type(View screen, String url, String user, String password) {
        ((EditText) screen.findViewById(R.id.etUrl)).setText(url);
        ((EditText) screen.findViewById(R.id.etUsername)).setText(user);
        ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a row's picture, which toggles its check box. */
    private static void check(RecyclerView list, int position) {
        // Scrolls first, because findViewHolderForAdapterPosition returns null for rows that are
        // not laid out.
        list.scrollToPosition(position);
        AppStartTest.settle(200);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivMainImage).performClick();
    }

    /** The names the rows show, scrolling through the list. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Measuring and laying out after each scroll binds the row right away instead of on a
            // later frame.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // A row that is still unbound gives null, which makes list comparisons fail instead of
            // throwing.
            names.add(row == null ? null : text(row.itemView, R.id.tvName));
        }
        return names;
    }

    private static void choose(Spinner spinner, int position) {
        // Waits after selecting so the page can reload its list for the new panel.
        spinner.setSelection(position);
        AppStartTest.settle(300);
    }

    private static void confirm() {
        // Settles first so the dialog is showing, presses its positive button, then settles again
        // so the work that button starts has run.
        AppStartTest.settle(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStartTest.settle(300);
    }

}
