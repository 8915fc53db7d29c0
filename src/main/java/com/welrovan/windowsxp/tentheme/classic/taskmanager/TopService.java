/*
 * Runs a bar drawn over other apps at the bottom-left of the screen, 70% of the display wide,
 * whose start button opens a panel with the enabled apps, a name search, Wi-Fi, Bluetooth and GPS
 * toggles, a brightness slider and a row of running apps. Its data comes from static state in
 * MainActivity: AppList supplies the entries, isListSaved tells the start button whether to
 * rebuild the list, and startButtonIcon picks the button image. onCreate must bind every view
 * before updateList, Init and addView run. The static instance behind getObject lets other code
 * reach the service while it is alive.
 */
package com.welrovan.windowsxp.tentheme.classic.taskmanager;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the start, settings, search and clear buttons and the three
 * toggle rows; onClick dispatches on the view id.
 */
public class TopService extends Service implements OnClickListener {
    private View mView;
    private WindowManager.LayoutParams params;
    private WindowManager wm;
    /**
     * Whether the panel is open; the start button flips it and closeList resets it to false.
     */
    private boolean expanded=false;
    private ListView applv;
    /**
     * Enabled apps as of the last updateList; both search paths filter this list, not
     * MainActivity.AppList.
     */
    private ArrayList<AppInfo> list;
    private LinearLayout MainLayout,WifiLayout,BtLayout,GpsLayout;
    private Button startButton,settingsButton,searchButton;
    private TextView wifiState,btState,gpsState;
    private ImageView wifiIcon,btIcon,gpsIcon,clearIcon;
    private EditText searchEdit;
    private SeekBar brightbar;
    /**
     * Set once onCreate has built the views and cleared at onDestroy, so callers get null outside that.
     */
    private static TopService ObjectService;
    /**
     * Static, so the first-tap clearing of the search field happens once per process, not once per
     * service instance.
     */
    private static boolean firstSearch=true;
    private HorizontalScrollView sv;

    public static TopService getObject(){
        return ObjectService;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.overlay_view, null);
        // TYPE_SYSTEM_ALERT places the view above other apps, and FLAG_NOT_TOUCH_MODAL lets
        // touches outside the window reach what lies beneath. The window starts without
        // FLAG_NOT_FOCUSABLE, so it can take key input until closeList first sets that flag.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.setTitle("Load Average");
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        //define width
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        // Width is 70% of the display width in pixels, for example 756 px on a 1080 px wide
        // display.
        params.width = (int) (width*0.7);

        //Initialize all the necessary Views
        WifiLayout = (LinearLayout)  mView.findViewById(R.id.wifiLayout);
        BtLayout = (LinearLayout)  mView.findViewById(R.id.BtLayout);
        MainLayout = (LinearLayout) mView.findViewById(R.id.mainLayout);
        GpsLayout = (LinearLayout) mView.findViewById(R.id.GpsLayout);
        startButton  = (Button) mView.findViewById(R.id.startButton);
        settingsButton = (Button) mView.findViewById(R.id.settingsButton);

        searchButton = (Button) mView.findViewById(R.id.searchButton);
        applv       = (ListView) mView.findViewById(R.id.appListView);

        wifiState  = (TextView) mView.findViewById(R.id.wifiState);
        btState  = (TextView) mView.findViewById(R.id.btState);
        gpsState = (TextView) mView.findViewById(R.id.gpsState);

        gpsIcon  = (ImageView) mView.findViewById(R.id.gpsIcon);
        wifiIcon = (ImageView) mView.findViewById(R.id.wifiIcon);
        btIcon   = (ImageView) mView.findViewById(R.id.btIcon);
        clearIcon = (ImageView) mView.findViewById(R.id.clearButton);
        brightbar = (SeekBar) mView.findViewById(R.id.brightbar);
        searchEdit = (EditText) mView.findViewById(R.id.searchEdit);

        sv = (HorizontalScrollView) mView.findViewById(R.id.appsScroll);

        searchEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap empties whatever text the field was inflated with; later taps
                // leave the text alone.
                if(firstSearch){
                    ((EditText) v).setText("");
                    firstSearch=false;
                }
            }
        });


        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps apps whose name starts with the query, ignoring case, and skips names
                // shorter than the query. So "Cam" matches "Camera" but not "Ca", and an empty
                // query matches every app. The query is lower-cased before the first comparison,
                // so every comparison is between lower-case strings.
                ArrayList matches = new ArrayList<AppInfo>();
                String query = searchEdit.getText().toString();
                String namePrefix;

                for(AppInfo appInfo : list){
                    if(appInfo.getName().length() >= query.length()){
                        namePrefix = appInfo.getName().substring(0, Math.min(query.length(), appInfo.getName().length())).toLowerCase();
                        query = query.toLowerCase();

                        if(query.equals(namePrefix))
                            matches.add(appInfo);
                    }
                }
                // Each text change swaps in an adapter over the matches and leaves list itself
                // unchanged.
                applv.setAdapter(new MyOverlayListViewAdapter(TopService.this, matches));
            }
        });

        settingsButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        WifiLayout.setOnClickListener(this);
        BtLayout.setOnClickListener(this);
        GpsLayout.setOnClickListener(this);
        clearIcon.setOnClickListener(this);

        // These calls need startButton and applv bound above, and ObjectService is published only
        // after the list is built.
        updateStartButton();
        updateList();
        ObjectService=this;

        // The bar spans 0 to 255, the range of the SCREEN_BRIGHTNESS setting that Init reads into
        // it.
        brightbar.setMax(255);
        brightbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness is applied only when the finger lifts, not on each progress step, and
                // is passed on as a fraction; for example, progress 255 gives 1.0.
                float progress = seekBar.getProgress();
                setBrightness(progress / 255);

            }
        });

        // Init copies the current Wi-Fi, Bluetooth, GPS and brightness states into the views and
        // fills the running-apps row.
        Init();

        // The window is added last, after every view has its content and listeners.
        wm.addView(mView, params);
    }

    /**
     * Rebuilds list from the enabled entries of MainActivity.AppList in their order, and resets
     * the list view to show all of them, which drops any search filter on screen.
     */
    public void updateList(){
        list = new ArrayList<AppInfo>();
        for(AppsObjectEnabled o : MainActivity.AppList)
            if(o.Enabled)
                list.add(o.appInfo);

        applv.setAdapter(new MyOverlayListViewAdapter(TopService.this, list));

    }

    public void updateStartButton(){
        // Reads MainActivity.startButtonIcon on each call, so it must be called again after that
        // value changes.
        startButton.setBackgroundResource(MainActivity.startButtonIcon);
    }

    private void Init(){
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if(wifiManager.isWifiEnabled()){
            wifiState.setText(" ON");
            wifiIcon.setImageResource(R.drawable.wifi_on);
        }
        else{
            wifiState.setText(" OFF");
            wifiIcon.setImageResource(R.drawable.wifi_off);
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // getDefaultAdapter returns null on devices without Bluetooth, and that case shows as OFF.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
            btState.setText(" ON");
            btIcon.setImageResource(R.drawable.bt_on);
        }
        else{
            btState.setText(" OFF");
            btIcon.setImageResource(R.drawable.bt_off);
        }

        if(isGpsEnabled()){
            gpsState.setText(" ON");
            gpsIcon.setImageResource(R.drawable.gps_on);
        }
        else{
            gpsState.setText(" OFF");
            gpsIcon.setImageResource(R.drawable.gps_off);
        }
        try {
            // If the setting is missing, the slider keeps its current position and the error is
            // only logged.
            brightbar.setProgress(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        updateListRunningApps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mView is set to null after removal, so a later call here does not try to remove it
        // again.
        if (mView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mView);
            mView = null;
        }
        ObjectService = null;
    }

    /**
     * Collapses the panel to a 1 px height instead of removing the window, and adds
     * FLAG_NOT_FOCUSABLE so key events go to the app behind the bar while the panel is closed.
     */
    public void closeList(){
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) MainLayout.getLayoutParams();
        lp.height = 1;
        MainLayout.setLayoutParams(lp);
        expanded=false;
        params.flags=WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        wm.updateViewLayout(mView, params);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.wifiLayout:
            {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // The label and icon follow the requested state at once, without waiting for the
                // Wi-Fi state change to complete.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                    wifiState.setText(" ON");
                    wifiIcon.setImageResource(R.drawable.wifi_on);
                } else {
                    wifiManager.setWifiEnabled(false);
                    wifiState.setText(" OFF");
                    wifiIcon.setImageResource(R.drawable.wifi_off);
                }
                break;
            }
            case R.id.BtLayout:
            {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // With no Bluetooth adapter the tap does nothing.
                if (mBluetoothAdapter == null)
                    break;

                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.disable();
                    btState.setText(" OFF");
                    btIcon.setImageResource(R.drawable.bt_off);
                } else {
                    mBluetoothAdapter.enable();
                    btState.setText(" ON");
                    btIcon.setImageResource(R.drawable.bt_on);
                }
                break;
            }
            case R.id.GpsLayout:
                // isGpsEnabled reads the allowed providers on each tap, so the branch follows the
                // setting at the moment of the tap.
                if (isGpsEnabled()) {
                    turnGPSOff();
                    gpsState.setText(" OFF");
                    gpsIcon.setImageResource(R.drawable.gps_off);
                } else {
                    turnGPSOn();
                    gpsState.setText(" ON");
                    gpsIcon.setImageResource(R.drawable.gps_on);
                }
                break;

            case R.id.clearButton:
                // Clearing the field fires afterTextChanged, whose empty query then shows every
                // app in list.
                searchEdit.setText("");
                break;

            // Runs the same case-insensitive prefix match as the text watcher, on demand.
            case R.id.searchButton: {
                ArrayList matches = new ArrayList<AppInfo>();
                String query = searchEdit.getText().toString();
                String namePrefix;

                for (AppInfo appInfo : list) {
                    if (appInfo.getName().length() >= query.length()) {
                        namePrefix = appInfo.getName().substring(0, Math.min(query.length(), appInfo.getName().length())).toLowerCase();
                        query = query.toLowerCase();

                        if (query.equals(namePrefix))
                            matches.add(appInfo);
                    }
                }
                applv.setAdapter(new MyOverlayListViewAdapter(TopService.this, matches));
                break;
            }
            case R.id.startButton: {
                // Checkbox changes in MainActivity clear isListSaved, so the list is rebuilt here
                // only on the next start press and only once per batch of changes.
                if (!MainActivity.isListSaved) {
                    updateList();
                    MainActivity.isListSaved = true;
                }

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) MainLayout.getLayoutParams();
                if (!expanded) {
                    // Opening drops FLAG_NOT_FOCUSABLE so the search field can take keyboard
                    // input; closeList puts the flag back.
                    params.flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                    wm.updateViewLayout(mView, params);

                    // The open panel is a fixed 600 px tall.
                    lp.height = 600;
                    expanded = true;
                } else
                    closeList();

                // lp is the same object closeList changes, so on the closing path this repeats its
                // 1 px height and on the opening path it applies 600 px.
                MainLayout.setLayoutParams(lp);
                // The running-apps row is refreshed on every open and close.
                updateListRunningApps();
                break;
            }

            case R.id.settingsButton: {
                // The panel is closed before MainActivity opens. FLAG_ACTIVITY_NEW_TASK is needed
                // because a Service has no task of its own to start an activity in.
                closeList();
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
        }
    }

    private void setBrightness(float brightness) {
        //convert to 0-255 and keep it at least 1
        int b = (int) (brightness * 255);

        // Worked numbers: progress 0 gives fraction 0 and b 0, which is raised to 1; progress 255
        // gives 1.0 and b 255.
        if (b < 1) {
            b = 1;
        }

        //set brightness mode to manual
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        //set brightness value
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, b);

        //start DummyBrightnessActivity with the new value
        Intent intent = new Intent (getBaseContext(), DummyBrightnessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity receives the 0 to 1 fraction, not the 0 to 255 value written to the
        // setting.
        intent.putExtra("brightness value", brightness);

        getApplication().startActivity(intent);

    }

    /**
     * A provider string such as "network,gps" counts as enabled because it contains "gps".
     */
    private boolean isGpsEnabled(){
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if(!provider.contains("gps")){ //if gps is disabled
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * turnGPSOn and turnGPSOff send the same broadcast and differ only in the check before it,
     * which keeps a call from sending it when the provider list already shows the requested state.
     */
    private void turnGPSOn(){
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if(!provider.contains("gps")){ //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }

    /**
     * Mirrors turnGPSOn with the check inverted.
     */
    private void turnGPSOff(){
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if(provider.contains("gps")){ //if gps is enabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }

    /**
     * Rebuilds the horizontal row of running apps: each running task whose top activity's package
     * appears in MainActivity.AppList, enabled or not, gets an icon-and-name cell that launches
     * the app. Cells follow the order getRunningTasks returns, and two tasks from one package give
     * two cells.
     */
    private void updateListRunningApps(){
        LinearLayout.LayoutParams LLlp;
        LinearLayout.LayoutParams tvlp;
        LinearLayout.LayoutParams ivlp;

        // HorizontalScrollView accepts a single direct child, so the old row must be removed
        // before LL is added at the end.
        sv.removeAllViews();

        LLlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Fixed pixel widths: 90 for the name and 30 for the icon; every cell shares these params
        // objects.
        tvlp = new LinearLayout.LayoutParams(90, LinearLayout.LayoutParams.WRAP_CONTENT);
        ivlp = new LinearLayout.LayoutParams(30, LinearLayout.LayoutParams.WRAP_CONTENT);

        ActivityManager activityManager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
        List< ActivityManager.RunningTaskInfo > recentTasks =
                activityManager.getRunningTasks(Integer.MAX_VALUE);

        LinearLayout LL = new LinearLayout(this);
        ArrayList<String> runningLaunchers = new ArrayList<String>();
        ArrayList<AppInfo> applist = new ArrayList<AppInfo>();

        //get all running tasks
        for(int i = 0; i < recentTasks.size(); i++){
            //check if the task's app is in the user list
            boolean inUserList=false;
            // Linear search in which the first AppList entry with the same package wins and is
            // appended to applist; each comparison is logged.
            for(AppsObjectEnabled aoe : MainActivity.AppList){
                Log.d("Executed app", "*******\n" + aoe.appInfo.getPackageName() + "\n" +  recentTasks.get(i).topActivity.getPackageName() + "\n*******\n");
                if(aoe.appInfo.getPackageName().equals(recentTasks.get(i).topActivity.getPackageName())){
                    applist.add(aoe.appInfo);
                    inUserList=true;
                    break;
                }
            }

            if(inUserList){
                LinearLayout innerLL = new LinearLayout(this);
                innerLL.setLayoutParams(LLlp);
                innerLL.setOrientation(LinearLayout.HORIZONTAL);

                ImageView iv = new ImageView(this);
                TextView tv = new TextView(this);

                iv.setLayoutParams(ivlp);
                tv.setLayoutParams(tvlp);

                // The last element of applist is the entry matched in this iteration.
                tv.setText(applist.get(applist.size()-1).getName());
                iv.setImageDrawable(applist.get(applist.size()-1).getIcon());

                innerLL.addView(iv);
                innerLL.addView(tv);

                // The launch intent is fetched now and kept by the listener, not looked up at tap
                // time.
                innerLL.setOnClickListener(new MyOnClickListener(applist.get(applist.size() - 1).getLaunchIntent(this)));
                LL.addView(innerLL);
            }
        }

        sv.addView(LL);
    }

    /**
     * Handles taps on running-app cells. It adds FLAG_ACTIVITY_NEW_TASK because a Service context
     * can only start activities in a new task, then collapses the panel.
     */
    private class MyOnClickListener implements OnClickListener{

        private Intent launchIntent;

        public MyOnClickListener(Intent launchIntent) {
            this.launchIntent = launchIntent;
        }

        @Override
        public void onClick(View v) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
            closeList();
        }
    }
}
