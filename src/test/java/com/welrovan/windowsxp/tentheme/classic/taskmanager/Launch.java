/*
 * Drives one app start from beginning to end and writes two screenshots. The package's own launch
 * intent opens MainActivity through setup, and the service intent that its onCreate recorded is
 * then used to create TopService. The newest window held by the service's window manager is taken
 * as the overlay, and save draws each root view offscreen.
 */
package com.welrovan.windowsxp.tentheme.classic.taskmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric, which stands in for the device: run with
 * {@code mvn -B test -Dtest=Launch}. It launches MainActivity as the launcher does, creates
 * TopService from the intent that MainActivity started, and saves what the settings screen and the
 * taskbar overlay show as PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TopService service = Robolectric.buildService(TopService.class,
                shadowOf(app).getNextStartedService()).create().get();
        WindowManager wm = (WindowManager) service.getSystemService(Application.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The overlay is the newest view that the service's window manager holds; if the service
        // added none, get(-1) throws.
        View overlay = windows.get(windows.size() - 1);

        save(activity.getWindow().getDecorView(), "settings.png");
        save(overlay, "taskbar.png");
    }

    private static void save(View view, String name) throws Exception {
        // A window added only through the window manager may not have been laid out yet, and
        // createBitmap rejects a zero width. So the view is measured to the pixel width in its
        // layout params and to its own height, then laid out at the origin.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream cannot be opened if
        // target/ does not exist there. PNG is lossless, so the quality value of 100 has no
        // effect.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
