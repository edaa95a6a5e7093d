/*
 * Lets the app be run from the command line: main runs this class's single test through JUnitCore,
 * passing the text on to it in a system property. Failure traces go to stderr and the exit code is
 * 0 only when the test passed. The test saves the wall and copies the saved JPEG into the working
 * folder, then prints the copy's path.
 */
package uk.org.garlebex.and.cartouche;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The app's start with Robolectric as its host: opens Cartouche as Android does, types the text
 * given on the command line, selects Save and copies Pictures/Cartouche/Cartouche.jpg into the
 * working folder.
 */
public class CartoucheStart extends CartoucheScreen {

    public static void main(String[] args) {
        // Arguments are joined with spaces, so "Ramesses II" typed as two arguments is one text.
        System.setProperty("cartouche.text", String.join(" ", args));
        Result result = JUnitCore.runClasses(CartoucheStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void saveTypedText() throws Exception {
        // With no property set, the empty string is typed.
        type(System.getProperty("cartouche.text", ""));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Without this, the save task is still queued and the file to copy may not exist yet.
        finishTasks();
        File copy = new File(System.getProperty("user.dir"), "Cartouche.jpg");
        Files.copy(savedImage().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println(copy.getAbsolutePath());
    }
}
