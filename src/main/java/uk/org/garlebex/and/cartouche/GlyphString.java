/*
 * Wraps a mutable string that replaceAll and toLowerCase rewrite in place, returning this so calls
 * can be chained.
 */
package uk.org.garlebex.and.cartouche;

import android.util.Log;

public class GlyphString {
    public String str;

    public GlyphString(String str) {
	this.str = str;
    }

    public GlyphString replaceAll(String glyph, String replacement_glyph) {
	// A replacement absent from the glyph table, or a uniliteral one, is always applied; the other
	// types each depend on a preference.
	GlyphSet gs = Cartouche.glyphs.get(replacement_glyph);
	if (gs == null) {
	    // String.replaceAll treats glyph as a regular expression, not literal text.
	    str = str.replaceAll(glyph, replacement_glyph);
	} else {
	    switch(gs.glyphType()) {
	    case GlyphSet.GLYPHSET_UNILITERAL:
		Log.d("GlyphString", "replaceAll UNI "+replacement_glyph);
		str = str.replaceAll(glyph, replacement_glyph);
		break;
	    case GlyphSet.GLYPHSET_BILITERAL:
		// Each preference defaults to true, so an unset one still replaces; a type matching no
		// case leaves str unchanged.
		if (Cartouche.sharedPref.getBoolean("pref_biliteral", true)) {
		    Log.d("GlyphString", "replaceAll BI "+replacement_glyph);
		    str = str.replaceAll(glyph, replacement_glyph);
		}
		break;
	    case GlyphSet.GLYPHSET_TRILITERAL:
		if (Cartouche.sharedPref.getBoolean("pref_triliteral", true)) {
		    Log.d("GlyphString", "replaceAll TRI "+replacement_glyph);
		    str = str.replaceAll(glyph, replacement_glyph);
		}
		break;
	    case GlyphSet.GLYPHSET_LOGOGRAM:
		if (Cartouche.sharedPref.getBoolean("pref_logogram", true)) {
		    Log.d("GlyphString", "replaceAll LOGO "+replacement_glyph);
		    str = str.replaceAll(glyph, replacement_glyph);
		}
		break;
	    }
	}
	return this;
    }

    public GlyphString toLowerCase() {
	str = str.toLowerCase();
	return this;
    }
}
