/*
 * Base for the screen tests: each test starts Cartouche through Robolectric, types into its field
 * and reads back the bitmap the wall shows. AsyncTask work is held in a paused executor, so
 * nothing started in the background runs until a test calls finishTasks. Nine-patch frame draws go
 * through FrameShadow into one static list, which start empties before each test. glyphs recovers
 * the drawn signs, in drawing order, from the text Robolectric records of each draw on the wall
 * bitmap.
 */
package uk.org.garlebex.and.cartouche;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNinePatch;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app as a user does and reads what its wall shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CartoucheScreen.FrameShadow.class)
public abstract class CartoucheScreen {

    /** Records where nine-patch frames are drawn: the default graphics mode paints none. */
    @Implements(NinePatch.class)
    public static class FrameShadow extends ShadowNinePatch {
        /**
         * Static, so it is shared by every test in the run; tests may also clear it partway
         * through to count only the frames drawn after that point.
         */
        static final List<Rect> frames = new ArrayList<>();

        @Implementation
        protected void draw(Canvas canvas, Rect location, Paint paint) {
            // Copied so that later changes to the caller's Rect cannot alter the bounds already
            // recorded.
            frames.add(new Rect(location));
        }
    }

    /**
     * Group 1 is the drawable name: \w+ stops at the first character that is not a letter, digit
     * or underscore.
     */
    private static final Pattern DRAWN = Pattern.compile("drawable/(\\w+) at ");
    private final PausedExecutorService tasks = new PausedExecutorService();
    ActivityController<Cartouche> controller;
    Cartouche activity;

    @Before
    public void start() {
        // Must run before the activity is built, or tasks started while it is created would not be
        // held.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        FrameShadow.frames.clear();
        controller = Robolectric.buildActivity(Cartouche.class).setup();
        activity = controller.get();
    }

    void type(String text) {
        ((EditText) activity.findViewById(R.id.originalText)).setText(text);
    }

    Bitmap wall() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cartouche)).getDrawable()).getBitmap();
    }

    /** The glyphs drawn on the wall shown, in order, as drawable names. */
    List<String> glyphs() {
        List<String> names = new ArrayList<>();
        // For a description holding "drawable/sh3 at ..." followed by "drawable/e3 at ...", the
        // loop gives [sh3, e3].
        Matcher m = DRAWN.matcher(shadowOf(wall()).getDescription());
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    /** Pictures/Cartouche/Cartouche.jpg, where SaveImageTask writes the wall. */
    static File savedImage() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cartouche/Cartouche.jpg");
    }

    void finishTasks() {
        // Order matters: runAll runs the queued background work, then idling the main looper
        // delivers the results it posted back to the UI.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
