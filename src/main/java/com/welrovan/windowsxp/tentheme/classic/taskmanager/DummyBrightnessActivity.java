package com.welrovan.windowsxp.tentheme.classic.taskmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by TopService.setBrightness: applies the brightness it is given (0..1) to its own window,
 * which makes the new setting take effect, and finishes.
 */
public class DummyBrightnessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The key must match the extra's name as the sender writes it. Without the extra, the
        // window keeps BRIGHTNESS_OVERRIDE_NONE and follows the system setting.
        lp.screenBrightness = getIntent().getFloatExtra("brightness value",
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        getWindow().setAttributes(lp);
        finish();
    }
}
