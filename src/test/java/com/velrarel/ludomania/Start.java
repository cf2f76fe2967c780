/*
 * Runs the app's launcher activity under Robolectric with the billing service bound in-process,
 * then drains the main looper so posted work has run. It then renders the decor view into a PNG
 * and walks the view tree depth-first, printing each visible spinner's selection and each visible
 * text view's text.
 */
package com.velrarel.ludomania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test; surefire's default includes leave it out): runs the app in Robolectric
 * the way the launcher does, with the Play Store billing stand-in bound as a phone would bind it,
 * writes target/start.png and prints what the menu shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService call naming this component then receives this binder in the same
        // process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new PlayStoreBillingService());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent resolved from the manifest names the launcher class; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks posted to the main thread during setup, so the screen reflects them before
        // drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Layout during setup gives the decor view its size; a zero width or height would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launched " + launcher.getSimpleName() + ", screen written to " + png.getAbsolutePath());
        print(root);
    }

    /**
     * Hidden or gone views are skipped along with their whole subtree; children are visited in
     * index order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is itself a ViewGroup, so it must be tested first; its children are not visited.
        if (view instanceof Spinner) {
            System.out.println("spinner: " + ((Spinner) view).getSelectedItem() + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "hint: " + text.getHint();
            // Button and EditText are TextViews, so a button prints as "button: " followed by its
            // label.
            System.out.println(view.getClass().getSimpleName().toLowerCase() + ": " + shown + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
