/*
 * Walks the app's start-up chain under Robolectric with native graphics. start builds the launcher
 * activity from its intent, records its visible texts and a screenshot, then follows the activity
 * it started next. visibleTexts and writePng only read the decor view that start hands them. The
 * loop stops when no further activity is started or after ten screens.
 */
package de.blinkt.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the host's part, not a test. It launches the manifest's launcher activity as Android
 * would, brings up each activity that it starts in turn, prints each screen's visible texts and
 * writes a PNG of it to target/start/.
 * mvn test -Dtest=StartApp [-Dremoteconfig.file=config.json]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        File screens = new File("target/start");
        screens.mkdirs();
        // A null intent means the last activity started nothing. The cap of ten screens ends a
        // chain of activities that keep starting one another.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            // The class is loaded by the component name the intent carries; asSubclass throws
            // ClassCastException if it is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs queued main-looper work, such as posted layout or data updates, before the
            // screen is read.
            shadowOf(activity.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            visibleTexts(root, texts);
            System.out.println("== " + type.getSimpleName() + ": " + texts);
            writePng(root, new File(screens, screen + "-" + type.getSimpleName() + ".png"));
            // Only the first activity this one started is followed; any others stay queued on its
            // shadow.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void visibleTexts(View view, List<String> texts) {
        // An unshown view hides its whole subtree, so the walk stops here.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void writePng(View root, File file) throws IOException {
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
