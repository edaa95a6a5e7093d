/*
 * Shows the preference screen inflated from R.xml.preferences; the key constants name the booleans
 * that GlyphString reads to enable biliteral, triliteral and logogram replacements.
 */
package uk.org.garlebex.and.cartouche;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity
{
    public static final String KEY_PREF_COMPLEMENTS = "pref_complements";
    public static final String KEY_PREF_TRILITERAL = "pref_triliteral";
    public static final String KEY_PREF_BILITERAL = "pref_biliteral";
    public static final String KEY_PREF_LOGOGRAM = "pref_logogram";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.preferences);
    }
}
