/*
 * Covers the settings screen and the four switches it controls: two tests go through the real
 * preference screen or the activity, and two write Cartouche.sharedPref directly. Preference
 * writes are committed before the next text is typed or the next GlyphString is built, so each
 * change takes effect at once.
 */
package uk.org.garlebex.and.cartouche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings screen and the rules its four preferences switch. */
public class SettingsActivityTest extends CartoucheScreen {

    @Test
    public void settingsFromTheMenuChangeTheWallOnReturn() {
        type("ra nfr");
        assertEquals(List.of("re1", "nfr1"), glyphs());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Opening Settings from the menu only records the intent, so the settings activity is
        // built from that intent here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = settings.getListView();
        String[] keys = {SettingsActivity.KEY_PREF_COMPLEMENTS, SettingsActivity.KEY_PREF_BILITERAL,
                         SettingsActivity.KEY_PREF_TRILITERAL, SettingsActivity.KEY_PREF_LOGOGRAM};
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference preference = (CheckBoxPreference) list.getAdapter().getItem(i);
            assertEquals(keys[i], preference.getKey());
            // By default complements are off and biliterals, triliterals and logograms are on.
            assertEquals(i > 0, preference.isChecked());
        }
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(3);
        // Clicking rows 0 and 3 turns complements on and logograms off; pause then resume makes
        // the main screen apply the new settings on return.
        controller.pause().resume();

        // With logograms off, "ra" is spelled r3 a4; with complements on, nfr1 is followed by f3
        // r3.
        assertEquals(List.of("r3", "a4", "nfr1", "f3", "r3"), glyphs());
    }

    @Test
    public void replaceAllLeavesOutTheKindsOfSignThatAreOff() {
        String[][] kinds = {{"pref_biliteral", "sh", "SH1"}, {"pref_triliteral", "nfr", "NFR1"}, {"pref_logogram", "ra", "RE1"}};
        for (String[] kind : kinds) {
            assertEquals(kind[2], new GlyphString(kind[1]).replaceAll(kind[1], kind[2]).str);
            // sharedPref is static, so this write changes what the next GlyphString does.
            Cartouche.sharedPref.edit().putBoolean(kind[0], false).commit();
            assertEquals(kind[1], new GlyphString(kind[1]).replaceAll(kind[1], kind[2]).str);
        }
        // uniliterals, and replacements that name no sign, are applied whatever the settings
        assertEquals("u", new GlyphString("oo").replaceAll("oo", "u").str);
        assertEquals("sk", new GlyphString("sc").replaceAll("sc", "sk").str);
    }

    void assertDrawn(String text, String... glyphPatterns) {
        type(text);
        List<String> drawn = glyphs();
        assertEquals(text + " " + drawn, glyphPatterns.length, drawn.size());
        for (int i = 0; i < glyphPatterns.length; i++) {
            // Each expected entry is a regular expression, so "a[356]" accepts any of the signs
            // that may be chosen for that letter.
            assertTrue(text + " " + drawn, drawn.get(i).matches(glyphPatterns[i]));
        }
    }

    @Test
    public void complementsFollowTheirSignWithItsOwnLetters() {
        assertDrawn("nfr", "nfr1");
        Cartouche.sharedPref.edit().putBoolean("pref_complements", true).commit();
        assertDrawn("ra", "re1");
        // "jab" draws w10, then a3, a5 or a6, then b3.
        assertDrawn("jab", "w10", "a[356]", "b3");
        assertDrawn("wsh", "w10", "c3|v39", "h3");
        assertDrawn("hon", "f26", "n3|d35|s3");
    }
}
