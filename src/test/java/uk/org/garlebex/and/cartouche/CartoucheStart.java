package uk.org.garlebex.and.cartouche;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start with Robolectric as its host: opens Cartouche as Android does, types the text
 * given on the command line, selects Save and copies Pictures/Cartouche/Cartouche.jpg into the
 * working folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CartoucheStart {

    public static void main(String[] args) {
        System.setProperty("cartouche.text", String.join(" ", args));
        Result result = JUnitCore.runClasses(CartoucheStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Cartouche activity = Robolectric.buildActivity(Cartouche.class).setup().get();
        ((EditText) activity.findViewById(R.id.originalText)).setText(System.getProperty("cartouche.text", ""));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cartouche/Cartouche.jpg");
        File copy = new File(System.getProperty("user.dir"), "Cartouche.jpg");
        Files.copy(saved.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println(copy.getAbsolutePath());
    }
}
