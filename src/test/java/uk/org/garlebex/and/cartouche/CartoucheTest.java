/*
 * Drives the main screen as a user would: typing into the field, clicking its buttons and menu
 * items, then checking the glyphs, frames and sizes that the wall bitmap shows. Each test gets a
 * fresh activity from CartoucheScreen.start. Saving and sharing run as background tasks, so those
 * tests call finishTasks before they look at files or intents.
 */
package uk.org.garlebex.and.cartouche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

/** The main screen's menu and field, each from the app's start as a user runs it. */
public class CartoucheTest extends CartoucheScreen {

    @Test
    public void startShowsFieldClearWallAndMenu() {
        assertNotNull(activity.findViewById(R.id.originalText));
        assertEquals("Clear", ((Button) activity.findViewById(R.id.clear)).getText().toString());
        assertTrue(activity.findViewById(R.id.wall) instanceof ScrollView);
        assertNotNull(wall());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[] {R.id.action_leftright, R.id.action_downright, R.id.action_save, R.id.action_settings}) {
            assertNotNull(menu.findItem(id));
        }
        assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share)) instanceof ShareActionProvider);
    }

    @Test
    public void writingANameDrawsItsGlyphsOverTheBackgroundAndWraps() {
        type("Sheila");
        // The six letters of "Sheila" give five signs, because "sh" becomes a single sign.
        assertEquals(List.of("sh3", "e3", "i3", "l3", "a4"), glyphs());
        assertTrue(shadowOf(wall()).getDescription().contains("drawable/background1"));
        assertEquals(0xFF1A3A8A, wall().getPixel(45, 20));
        // The height of one row of glyphs, kept to measure the wrap below.
        int oneRow = wall().getHeight();

        type("aaa kkk nnn mmm");
        List<String> chosen = glyphs();
        // Typing the same text again must give the same choice of signs, so the choice is
        // repeatable while the seed stays the same.
        type("aaa kkk nnn mmm");
        assertEquals(chosen, glyphs());

        type("bib bib bib bib bib bib bib bib bib bib");
        // Ten words of three signs each give 30 glyphs, and the wall grows by exactly one 60-high
        // row plus Y_PAD, so the text wraps onto a second row.
        assertEquals(30, glyphs().size());
        assertEquals(oneRow + 60 + HieroWall.Y_PAD, wall().getHeight());
    }

    @Test
    public void bracketsFrameACartoucheThatMovesWholeToTheNextRow() {
        type("(ra)");
        assertEquals(List.of("re1"), glyphs());
        // One pair of brackets gives exactly one frame, around the single sign re1.
        assertEquals(1, FrameShadow.frames.size());

        FrameShadow.frames.clear();
        type("bib bib bib bib (Tutankhamun)");
        assertEquals(1, FrameShadow.frames.size());
        Rect frame = FrameShadow.frames.get(0);
        // The frame starts below the first row and at the left edge, so the whole cartouche moved
        // to the second row.
        assertTrue(frame.top > 60 + HieroWall.Y_PAD);
        assertTrue(frame.left < 10);
    }

    @Test
    public void bracketsAreBalancedFromEitherEnd() {
        // Unbalanced brackets are completed: "(bb" gains a closing bracket at the end, and a stray
        // ")" gets "(" inserted just before it.
        assertEquals("(bb)", activity.remapText("(bb"));
        assertEquals("()bb", activity.remapText(")bb"));
        assertEquals("(bb)b", activity.remapText("(bb)b"));

        type("(Ramesses");
        assertEquals(1, FrameShadow.frames.size());
    }

    @Test
    public void clearEmptiesFieldAndWallAndDrawsANewSeed() throws Exception {
        // The seed field is private and is read by reflection, so renaming it breaks this test.
        Field seed = Cartouche.class.getDeclaredField("seed");
        seed.setAccessible(true);
        type("Sheila");
        long before = seed.getLong(activity);

        activity.findViewById(R.id.clear).performClick();

        assertEquals("", ((EditText) activity.findViewById(R.id.originalText)).getText().toString());
        assertTrue(glyphs().isEmpty());
        assertNotEquals(before, seed.getLong(activity));
    }

    @Test
    public void mirrorFlipsTheWallAndBack() {
        type("ra");
        shadowOf(activity).clickMenuItem(R.id.action_leftright);
        // A mirrored wall shows up in the draw description as a horizontal scale of -1.
        assertTrue(shadowOf(wall()).getDescription().contains("scale -1.0 1.0"));
        shadowOf(activity).clickMenuItem(R.id.action_leftright);
        assertEquals(List.of("re1"), glyphs());
        assertFalse(shadowOf(wall()).getDescription().contains("scale -1.0 1.0"));
    }

    @Test
    public void rowsOrColumnsSwitchesLayoutAndKeepsTheText() {
        type("bib bib");
        int rowsWidth = wall().getWidth();
        shadowOf(activity).clickMenuItem(R.id.action_downright);
        // The finally block switches back to rows even when an assertion fails, and the checks
        // after it confirm that switching back restores the rows layout and width.
        try {
            assertTrue(activity.findViewById(R.id.wall) instanceof HorizontalScrollView);
            assertEquals("bib bib", ((EditText) activity.findViewById(R.id.originalText)).getText().toString());
            assertEquals(6, glyphs().size());
            assertTrue(wall().getWidth() < rowsWidth);
            assertTrue(wall().getHeight() > wall().getWidth());
        } finally {
            shadowOf(activity).clickMenuItem(R.id.action_downright);
        }
        assertTrue(activity.findViewById(R.id.wall) instanceof ScrollView);
        assertEquals(rowsWidth, wall().getWidth());
    }

    @Test
    public void saveWritesTheWallAndATimestampedCopyEachTime() throws Exception {
        type("Ramesses");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        finishTasks();
        // The pause keeps the two saves' timestamps apart, so two distinct Cartouche_<digits>.jpg
        // copies are written.
        Thread.sleep(5);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        finishTasks();

        Bitmap saved = BitmapFactory.decodeFile(savedImage().getPath());
        assertEquals(wall().getWidth(), saved.getWidth());
        assertEquals(2, savedImage().getParentFile().list((dir, name) -> name.matches("Cartouche_\\d+\\.jpg")).length);
    }

    @Test
    public void shareIntentCarriesTheLatestImage() throws Exception {
        type("ra");
        // Typing starts a background save, which finishTasks completes before the share intent is
        // checked.
        finishTasks();

        // ActivityChooserModel.get is not public, so it is reached by reflection to read the
        // intent that the share menu item holds in its default history file.
        Method get = Class.forName("android.support.v7.widget.ActivityChooserModel")
            .getDeclaredMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method getIntent = model.getClass().getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(model);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(savedImage()), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(savedImage().length() > 0);
    }
}
