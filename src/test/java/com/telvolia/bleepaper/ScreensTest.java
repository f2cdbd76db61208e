package com.telvolia.bleepaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.telvolia.bleepaper.config.SystemConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Screen layouts (the view types the code casts to and their starting states), the swipe row
 * stand-in and the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private LoginActivity activity;
    private LayoutInflater inflater;
    private FrameLayout parent;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        inflater = LayoutInflater.from(activity);
        parent = new FrameLayout(activity);
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        SystemConfig.getInstance().setUserDir(null);
    }

    private View inflate(int layout) {
        return inflater.inflate(layout, parent, false);
    }

    private static <T> T find(View root, int id, Class<T> type) {
        View v = root.findViewById(id);
        assertNotNull(root.getResources().getResourceEntryName(id), v);
        assertTrue(root.getResources().getResourceEntryName(id) + " is " + v.getClass().getName(),
                type.isInstance(v));
        return type.cast(v);
    }

    private static void assertHorizontalMax100(ProgressBar bar) {
        assertFalse(bar.isIndeterminate());
        assertEquals(100, bar.getMax());
    }

    @Test
    public void mainAndFragmentLayouts() {
        View main = inflate(R.layout.activity_main);
        find(main, R.id.fragment_container, FrameLayout.class);
        BottomNavigationView nav = find(main, R.id.bottom_navigation, BottomNavigationView.class);
        int[] items = {R.id.nav_device, R.id.nav_storage, R.id.nav_template, R.id.nav_upgrade, R.id.nav_online};
        assertEquals(items.length, nav.getMenu().size());
        for (int item : items) {
            assertNotNull(nav.getMenu().findItem(item).getIcon());
        }

        View device = inflate(R.layout.fragment_device);
        find(device, R.id.lyButtons, LinearLayout.class);
        find(device, R.id.btnSelectAll, Button.class);
        find(device, R.id.btnPushImage, Button.class);
        find(device, R.id.tvDevices, TextView.class);
        find(device, R.id.rvDevices, RecyclerView.class);

        View detail = inflate(R.layout.fragment_device_detail);
        assertTrue(find(detail, R.id.tvMac, TextView.class).getText().length() > 0);
        find(detail, R.id.tvVersion, TextView.class);
        assertEquals(View.GONE, find(detail, R.id.tvPriority, TextView.class).getVisibility());
        find(detail, R.id.etMac, EditText.class);
        find(detail, R.id.etVersion, EditText.class);
        find(detail, R.id.swLED1, Switch.class);
        find(detail, R.id.swLED2, Switch.class);
        find(detail, R.id.swLED3, Switch.class);
        find(detail, R.id.spPanel, Spinner.class);
        find(detail, R.id.spGroup, Spinner.class);
        assertEquals(View.GONE, find(detail, R.id.spPriority, Spinner.class).getVisibility());
        assertEquals(View.INVISIBLE, find(detail, R.id.lyAlarm, LinearLayout.class).getVisibility());
        assertEquals(View.GONE, find(detail, R.id.lyButtons, LinearLayout.class).getVisibility());
        find(detail, R.id.btnClear, Button.class);
        find(detail, R.id.btnPushImage, Button.class);
        find(detail, R.id.rvImages, RecyclerView.class);

        View storage = inflate(R.layout.fragment_storage);
        find(storage, R.id.spPanel, Spinner.class);
        find(storage, R.id.spGroup, Spinner.class);
        find(storage, R.id.btnDelSel, Button.class);
        find(storage, R.id.btnDelAll, Button.class);
        find(storage, R.id.rvImages, RecyclerView.class);

        View template = inflate(R.layout.fragment_template);
        find(template, R.id.tvLabel2, TextView.class);
        find(template, R.id.spPanel, Spinner.class);
        find(template, R.id.gvTempOpt, RecyclerView.class);
        find(template, R.id.gvLastTemplate, RecyclerView.class);

        View item = inflate(R.layout.fragment_template_item);
        RelativeLayout rlDemo = find(item, R.id.rlDemo, RelativeLayout.class);
        assertNotNull(rlDemo.getLayoutParams());
        assertEquals(0, rlDemo.getPaddingLeft() + rlDemo.getPaddingTop());
        assertTrue(rlDemo.findViewById(R.id.ivDemo) instanceof ImageView);
        find(item, R.id.recylerView, RecyclerView.class);
        find(item, R.id.btnPushImage, Button.class);
        LinearLayout lyField = find(item, R.id.lyField, LinearLayout.class);
        assertEquals(LinearLayout.VERTICAL, lyField.getOrientation());
        assertTrue(lyField.getParent() instanceof ScrollView);

        View push = inflate(R.layout.fragment_template_push_image);
        find(push, R.id.lyButtons, LinearLayout.class);
        find(push, R.id.btnSelectAll, Button.class);
        find(push, R.id.btnPushImage, Button.class);
        find(push, R.id.tvDevices, TextView.class);
        find(push, R.id.rvDevices, RecyclerView.class);

        View upgrade = inflate(R.layout.fragment_upgrade);
        find(upgrade, R.id.lyButtons, LinearLayout.class);
        find(upgrade, R.id.btnUpload, Button.class);
        find(upgrade, R.id.btnSelectAll, Button.class);
        find(upgrade, R.id.btnUpgrade, Button.class);
        find(upgrade, R.id.btnGetVersion, Button.class);
        find(upgrade, R.id.tvFileName, TextView.class);
        find(upgrade, R.id.tvDevices, TextView.class);
        find(upgrade, R.id.rvDevices, RecyclerView.class);

        View online = inflate(R.layout.fragment_online);
        assertEquals(3, find(online, R.id.tabBar, TabLayout.class).getTabCount());
        find(online, R.id.viewPager, ViewPager.class);

        int[][] lists = {
                {R.layout.fragment_online_new, R.id.btnDownload},
                {R.layout.fragment_online_update, R.id.btnUpdate},
                {R.layout.fragment_online_delete, R.id.btnDelete}};
        for (int[] list : lists) {
            View v = inflate(list[0]);
            find(v, R.id.spPanel, Spinner.class);
            find(v, list[1], Button.class);
            find(v, R.id.pbLoader, ProgressBar.class);
            find(v, R.id.rvMain, RecyclerView.class);
        }

        View setting = inflate(R.layout.fragment_online_setting);
        find(setting, R.id.btnRegister, Button.class);
        find(setting, R.id.btnClear, Button.class);
        ImageView ivScan = find(setting, R.id.ivScan, ImageView.class);
        assertTrue(ivScan.isClickable());
        assertNotNull(ivScan.getDrawable());
        find(setting, R.id.etUrl, MaterialEditText.class);
        find(setting, R.id.etUsername, MaterialEditText.class);
        find(setting, R.id.etPassword, MaterialEditText.class);
        assertEquals(View.INVISIBLE, find(setting, R.id.pbLoader, ProgressBar.class).getVisibility());
        find(setting, R.id.tvMessage, TextView.class);
    }

    private static void checkDeviceRow(View row, boolean userChecks) {
        find(row, R.id.tvDevice, TextView.class);
        find(row, R.id.tvMac, TextView.class);
        find(row, R.id.tvRssi, TextView.class);
        find(row, R.id.tvStatus, TextView.class);
        assertNotNull(find(row, R.id.lyRssi, LinearLayout.class).getBackground());
        assertEquals(View.INVISIBLE, find(row, R.id.lyAlarm, LinearLayout.class).getVisibility());
        find(row, R.id.lyItem, LinearLayout.class);
        assertEquals(userChecks, find(row, R.id.cbDevice, CheckBox.class).isClickable());
        assertHorizontalMax100(find(row, R.id.pbProgress, ProgressBar.class));
    }

    @Test
    public void itemLayouts() {
        View device = inflate(R.layout.itemview_device);
        SwipeRevealLayout swipe = find(device, R.id.swipeLayout, SwipeRevealLayout.class);
        assertTrue(swipe.getChildAt(0).findViewById(R.id.ryBind) instanceof RelativeLayout);
        assertTrue(swipe.getChildAt(0).findViewById(R.id.ryDetail) instanceof RelativeLayout);
        assertEquals(R.id.lyItem, swipe.getChildAt(1).getId());
        find(device, R.id.ivBind, ImageView.class);
        checkDeviceRow(device, true);

        checkDeviceRow(inflate(R.layout.itemview_upgrade), false);
        View push = inflate(R.layout.itemview_template_push_image);
        checkDeviceRow(push, false);
        find(push, R.id.ctProgress, ConstraintLayout.class);

        View image = inflate(R.layout.itemview_device_image);
        find(image, R.id.ivMainImage, ImageView.class);
        assertEquals(View.INVISIBLE, find(image, R.id.lySelect, LinearLayout.class).getVisibility());
        find(image, R.id.tvPage, TextView.class);

        View stored = inflate(R.layout.itemview_storage);
        find(stored, R.id.ivMainImage, ImageView.class);
        find(stored, R.id.cbMainCheck, CheckBox.class);

        View online = inflate(R.layout.itemview_online);
        find(online, R.id.ivMainImage, ImageView.class);
        find(online, R.id.cbMainCheck, CheckBox.class);
        find(online, R.id.tvName, TextView.class);

        View option = inflate(R.layout.itemview_template);
        find(option, R.id.ivImage, ImageView.class);
        find(option, R.id.tvName, TextView.class);

        View recent = inflate(R.layout.itemview_template_item);
        find(recent, R.id.ivDemoImage, ImageView.class);
        assertEquals(View.GONE, find(recent, R.id.ivPhotoIcon, ImageView.class).getVisibility());
    }

    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 21, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 22, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 22, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 20, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void swipeRowRevealsBindAndDetail() {
        SwipeRevealLayout row0 = (SwipeRevealLayout) inflate(R.layout.itemview_device);
        SwipeRevealLayout row1 = (SwipeRevealLayout) inflate(R.layout.itemview_device);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(row0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.addView(row1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewBinderHelper helper = new ViewBinderHelper();
        helper.setOpenOnlyOne(true);
        helper.bind(row0, "0");
        helper.bind(row1, "1");
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();

        View secondary = row1.getChildAt(0);
        View main = row1.getChildAt(1);
        assertFalse(row1.isOpened());
        assertEquals(0f, main.getTranslationX(), 0.01f);
        assertEquals(View.INVISIBLE, secondary.getVisibility());

        // Closed: a tap where Bind sits reaches the main row, not Bind.
        final int[] clicks = {0};
        secondary.findViewById(R.id.ryBind).setOnClickListener(v -> clicks[0]++);
        float bindX = secondary.getLeft() + 10;
        tap(row1, bindX);
        assertEquals(0, clicks[0]);

        row0.open(false);
        assertTrue(row0.isOpened());
        assertEquals(-row0.getChildAt(0).getWidth(), row0.getChildAt(1).getTranslationX(), 0.01f);

        // Swipe left opens row 1 and, with openOnlyOne, closes row 0.
        swipe(row1, row1.getWidth() - 20, row1.getWidth() / 3f);
        assertTrue(row1.isOpened());
        assertFalse(row0.isOpened());
        assertEquals(-secondary.getWidth(), main.getTranslationX(), 0.01f);
        assertEquals(View.VISIBLE, secondary.getVisibility());
        tap(row1, bindX);
        assertEquals(1, clicks[0]);

        // Swipe right closes; close(true) from code does too.
        swipe(row1, row1.getWidth() / 3f, row1.getWidth() - 20);
        assertFalse(row1.isOpened());
        assertEquals(0f, main.getTranslationX(), 0.01f);
        row1.open(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row1.close(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(row1.isOpened());
        assertEquals(View.INVISIBLE, secondary.getVisibility());

        // A recycled row takes the state kept for its new key.
        row0.open(false);
        helper.bind(row0, "1");
        assertFalse(row0.isOpened());
        helper.bind(row1, "0");
        assertTrue(row1.isOpened());
    }

    @Test
    public void signInOpensMainWithUserFolder() {
        EditText email = activity.findViewById(R.id.etEmail);
        EditText password = activity.findViewById(R.id.etPassword);
        Button signIn = activity.findViewById(R.id.btnSignIn);

        email.setText("not-an-email");
        password.setText("secret");
        signIn.performClick();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        email.setText(" alice@example.com ");
        password.setText("");
        signIn.performClick();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        password.setText("secret");
        signIn.performClick();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.telvolia.bleepaper.MainActivity", started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("alice", SystemConfig.getInstance().getUserDir());
    }
}
