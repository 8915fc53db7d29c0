/*
 * Tests the app from the outside. setUp installs two user apps in the shadow package manager, and
 * start() launches MainActivity, creates TopService from the intent it started, and keeps the
 * service's newest window as the overlay. The small helpers then read views by id from the overlay
 * or the settings list, and each test drives them by clicks. It checks the results in shadow
 * system services and in Settings. Any device state the overlay reads when it is built has to be
 * set before start() is called.
 */
package com.welrovan.windowsxp.tentheme.classic.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One test a job of the app, each through MainActivity and the TopService that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskbarTest {
    private Application app;
    private ContentResolver resolver;
    private MainActivity activity;
    /**
     * Kept as a controller rather than a bare service, so that tests can destroy the service and
     * start a second one.
     */
    private ServiceController<TopService> service;
    private View overlay;

    @Before
    public void setUp() throws Exception {
        // MainActivity fills AppList only when it is null, so clearing it here stops apps and
        // checkbox choices left over from another test from carrying into this one.
        MainActivity.AppList = null;
        MainActivity.isListSaved = true;
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // beta is installed first and in lower case. The expected order "Alpha", "beta", "Classic
        // Taskbar" therefore shows that the list is sorted by name with case ignored, not by
        // install order or by raw character codes.
        install("com.example.beta", "beta", 0, true);
        install("com.example.alpha", "Alpha", 0, true);
    }

    /**
     * With launcher set, also registers an activity named pkg + ".Main" with a MAIN/LAUNCHER
     * filter. The first test shows that an app with FLAG_SYSTEM, or one without such an activity,
     * is left out of the settings list.
     */
    private void install(String pkg, String label, int flags, boolean launcher) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // The activity component is registered first, so the intent filter has an activity to
            // attach to.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** The launcher opens MainActivity; the system creates the service that it started. */
    private void start() {
        // setup runs create, start and resume, so onCreate has filled AppList and called
        // startService before the service is built.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // create() runs only onCreate, and the overlay window already exists after it.
        service = Robolectric.buildService(TopService.class, shadowOf(app).getNextStartedService()).create();
        List<View> windows = windows();
        overlay = windows.get(windows.size() - 1);
    }

    /**
     * Reads the live list each time, so after destroy it shows whether the overlay window is still
     * attached.
     */
    private List<View> windows() {
        WindowManager wm = (WindowManager) service.get().getSystemService(Application.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private View view(int id) {
        return overlay.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Asks the adapter for a fresh row with no convertView. The row is not attached to the
     * ListView, so clicks on it act only through listeners that the adapter set.
     */
    private View settingsRow(int position) {
        ListView list = (ListView) activity.findViewById(R.id.appsListView);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the checkbox of a row of the settings list. */
    private void pick(int position) {
        settingsRow(position).findViewById(R.id.app_enabled).performClick();
    }

    /** Asserts a toggle's text and icon. */
    private void assertShows(int stateId, String state, int iconId, int drawable) {
        assertEquals(state, text(stateId));
        // getCreatedFromResId gives the resource the drawable was loaded from, so the icon is
        // compared by resource id rather than by pixels.
        assertEquals(drawable, shadowOf(((ImageView) view(iconId)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Reads the adapter's items rather than drawn rows, so it reflects the menu's current filtered
     * contents.
     */
    private List<String> menuNames() {
        List<String> names = new ArrayList<String>();
        ListView list = (ListView) view(R.id.appListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((AppInfo) list.getAdapter().getItem(i)).getName());
        return names;
    }

    /**
     * The tests see the start menu open or closed through this height: 600 when open, 1 when
     * closed.
     */
    private int menuHeight() {
        return view(R.id.mainLayout).getLayoutParams().height;
    }

    /**
     * True when FLAG_NOT_FOCUSABLE is clear. The tests expect this only while the menu is open.
     */
    private boolean focusable() {
        return (((WindowManager.LayoutParams) overlay.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    /**
     * Fills the list that the shadow activity manager reports as running tasks, one per package in
     * the given order, each with a top activity pkg + ".Main".
     */
    private void setTasks(String... packages) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        for (String pkg : packages) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(pkg, pkg + ".Main");
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /**
     * The first child inside appsScroll holds one entry for each running app that the strip shows.
     */
    private ViewGroup strip() {
        return (ViewGroup) ((ViewGroup) view(R.id.appsScroll)).getChildAt(0);
    }

    @Test
    public void settingsScreenListsUserAppsByNameAndStartsTheOverlay() throws Exception {
        // Neither of these two apps may reach the settings list: one carries the system flag, and
        // the other has no launcher activity.
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.example.nolauncher", "NoLauncher", 0, false);
        start();

        List<String> names = new ArrayList<String>();
        for (AppsObjectEnabled o : MainActivity.AppList)
            names.add(o.appInfo.getName());
        assertEquals(Arrays.asList("Alpha", "beta", "Classic Taskbar"), names);
        View row = settingsRow(1);
        assertEquals("beta", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.app_icon)).getDrawable() != null);
        // A newly listed app starts unpicked, which is also why the menu starts empty in the next
        // test.
        assertFalse(((CheckBox) row.findViewById(R.id.app_enabled)).isChecked());
        assertTrue(view(R.id.startButton) != null);
    }

    @Test
    public void checkboxPicksTheStartMenuApps() {
        start();
        assertEquals(Arrays.asList(), menuNames());
        ListView list = (ListView) activity.findViewById(R.id.appsListView);
        View row = settingsRow(1);
        row.findViewById(R.id.app_enabled).performClick();
        assertTrue(MainActivity.AppList.get(1).Enabled);
        // A checkbox change marks the start menu as stale until the start button rebuilds it.
        assertFalse(MainActivity.isListSaved);
        // The row, recycled for an unpicked app, leaves the picked one alone.
        list.getAdapter().getView(0, row, list);
        assertTrue(MainActivity.AppList.get(1).Enabled);

        // The start button rebuilds the menu from the apps that are picked, in the settings list's
        // order.
        view(R.id.startButton).performClick();
        assertEquals(Arrays.asList("beta"), menuNames());
    }

    @Test
    public void overlayShowsTheDeviceState() {
        ((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Any provider string that includes gps counts as ON.
        Settings.Secure.putString(resolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        start();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(android.view.Gravity.BOTTOM | android.view.Gravity.LEFT, params.gravity);
        // The overlay takes 70% of the display width, truncated to whole pixels; on a 480 px wide
        // display that is 336.
        assertEquals((int) (app.getResources().getDisplayMetrics().widthPixels * 0.7), params.width);
        assertEquals(R.drawable.start_button, shadowOf(view(R.id.startButton).getBackground()).getCreatedFromResId());
        assertShows(R.id.wifiState, " OFF", R.id.wifiIcon, R.drawable.wifi_off);
        assertShows(R.id.btState, " ON", R.id.btIcon, R.drawable.bt_on);
        assertShows(R.id.gpsState, " ON", R.id.gpsIcon, R.drawable.gps_on);
        assertEquals(100, ((SeekBar) view(R.id.brightbar)).getProgress());
    }

    @Test
    public void startButtonOpensAndClosesTheMenu() {
        start();
        view(R.id.startButton).performClick();
        // The first tap opens the menu and makes the overlay focusable.
        assertEquals(600, menuHeight());
        assertTrue(focusable());

        // The task list is set after the overlay exists; the strip still shows alpha once the menu
        // closes, so closing the menu rebuilds the strip from the current tasks.
        setTasks("com.example.alpha");
        view(R.id.startButton).performClick();
        assertEquals(1, menuHeight());
        assertFalse(focusable());
        assertEquals(1, strip().getChildCount());
    }

    @Test
    public void tappingAMenuRowStartsTheAppAndClosesTheMenu() {
        start();
        // Row 0 is Alpha, so after the rebuild the menu holds only Alpha, and tapping it launches
        // that package and closes the menu.
        pick(0);
        view(R.id.startButton).performClick();

        ListView menu = (ListView) view(R.id.appListView);
        menu.getAdapter().getView(0, null, menu).performClick();
        assertEquals("com.example.alpha", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, menuHeight());
    }

    @Test
    public void searchFiltersTheMenuByNamePrefix() {
        start();
        // Picks all three listed apps, so that filtering has something to remove.
        for (int i = 0; i < 3; i++)
            pick(i);
        view(R.id.startButton).performClick();
        EditText search = (EditText) view(R.id.searchEdit);
        search.performClick();
        assertEquals("", text(R.id.searchEdit));

        // Matching is a case-insensitive prefix test of the name. "AL" keeps Alpha, while
        // "alphabetical", which Alpha's name does not start with, leaves nothing.
        search.setText("AL");
        assertEquals(Arrays.asList("Alpha"), menuNames());
        search.setText("alphabetical");
        assertEquals(Arrays.asList(), menuNames());
        // Clearing the field restores every picked app, not just the earlier matches.
        view(R.id.clearButton).performClick();
        assertEquals("", text(R.id.searchEdit));
        assertEquals(Arrays.asList("Alpha", "beta", "Classic Taskbar"), menuNames());

        // The start button rebuilds the whole menu after a settings change; the search button
        // filters it again.
        search.setText("cL");
        // A second tap on row 0 unchecks Alpha, leaving beta and Classic Taskbar. "cL" still in
        // the field then narrows these to Classic Taskbar only once the search button is pressed.
        pick(0);
        view(R.id.startButton).performClick();
        assertEquals(Arrays.asList("beta", "Classic Taskbar"), menuNames());
        view(R.id.searchButton).performClick();
        assertEquals(Arrays.asList("Classic Taskbar"), menuNames());
    }

    @Test
    public void wifiToggle() {
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        start();
        // One tap both changes the adapter state and updates the label and icon at once.
        view(R.id.wifiLayout).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertShows(R.id.wifiState, " ON", R.id.wifiIcon, R.drawable.wifi_on);

        view(R.id.wifiLayout).performClick();
        assertFalse(wifi.isWifiEnabled());
        assertShows(R.id.wifiState, " OFF", R.id.wifiIcon, R.drawable.wifi_off);
    }

    @Test
    public void bluetoothToggle() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        start();
        view(R.id.BtLayout).performClick();
        assertTrue(bluetooth.isEnabled());
        assertShows(R.id.btState, " ON", R.id.btIcon, R.drawable.bt_on);

        view(R.id.BtLayout).performClick();
        assertFalse(bluetooth.isEnabled());
        assertShows(R.id.btState, " OFF", R.id.btIcon, R.drawable.bt_off);

        // Without Bluetooth hardware the toggle shows OFF and a tap changes nothing.
        service.destroy();
        // With Bluetooth reported as unsupported, the new overlay must show OFF and ignore taps
        // instead of failing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertShows(R.id.btState, " OFF", R.id.btIcon, R.drawable.bt_off);
        view(R.id.BtLayout).performClick();
        assertShows(R.id.btState, " OFF", R.id.btIcon, R.drawable.bt_off);
    }

    @Test
    public void gpsToggleSendsTheSettingsWidgetBroadcast() {
        // An empty provider string means GPS is off before the overlay is built.
        Settings.Secure.putString(resolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        start();
        // The tap does not change the setting itself. It sends one broadcast to the settings
        // widget provider and shows the opposite of the setting it read, so "" gives ON.
        view(R.id.GpsLayout).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.settings.widget.SettingsAppWidgetProvider", sent.get(0).getComponent().getClassName());
        assertShows(R.id.gpsState, " ON", R.id.gpsIcon, R.drawable.gps_on);

        // The settings widget has turned GPS on.
        Settings.Secure.putString(resolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
        // With the setting now "gps", the same tap sends a second broadcast and shows OFF.
        view(R.id.GpsLayout).performClick();
        assertEquals(2, sent.size());
        assertShows(R.id.gpsState, " OFF", R.id.gpsIcon, R.drawable.gps_off);
    }

    @Test
    public void releasingTheBrightnessBarSetsTheBrightness() throws Exception {
        start();
        SeekBar bar = (SeekBar) view(R.id.brightbar);
        // setProgress does not end a touch, so the test calls onStopTrackingTouch itself to run
        // the release handler.
        bar.setProgress(255);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Releasing the bar switches brightness to manual mode before writing the value, and the
        // system value is the bar's 0..255 progress.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // create() runs only onCreate, which applies the brightness and finishes; 255 arrives as
        // 255 / 255 = 1.0.
        DummyBrightnessActivity dummy = Robolectric.buildActivity(DummyBrightnessActivity.class, intent).create().get();
        assertEquals(1f, dummy.getWindow().getAttributes().screenBrightness, 0);
        assertTrue(dummy.isFinishing());

        // 0 on the bar is written as 1.
        bar.setProgress(0);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void runningAppsStripShowsListedAppsOnly() {
        // com.example.other is not in the settings list, so only beta gets an entry, even though
        // it was never picked for the menu.
        setTasks("com.example.other", "com.example.beta");
        start();
        assertEquals(1, strip().getChildCount());
        ViewGroup entry = (ViewGroup) strip().getChildAt(0);
        // The entry's second child holds the app name.
        assertEquals("beta", ((TextView) entry.getChildAt(1)).getText().toString());

        // Tapping an entry launches that package, and the menu stays closed with height 1.
        entry.performClick();
        assertEquals("com.example.beta", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, menuHeight());
    }

    @Test
    public void settingsButtonReopensTheSettingsScreenWithTheChoicesKept() {
        start();
        pick(0);
        view(R.id.startButton).performClick();
        // The settings button closes the menu and starts MainActivity. FLAG_ACTIVITY_NEW_TASK is
        // needed because the start comes from the service, not from an activity.
        view(R.id.settingsButton).performClick();
        assertEquals(1, menuHeight());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The new activity finds AppList already filled, so Alpha's check from before is still
        // there.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(((CheckBox) settingsRow(0).findViewById(R.id.app_enabled)).isChecked());
    }

    @Test
    public void stoppingTheServiceRemovesTheOverlay() {
        start();
        // Destroying the service must remove its overlay window from the window manager.
        service.destroy();
        assertFalse(windows().contains(overlay));
    }
}
