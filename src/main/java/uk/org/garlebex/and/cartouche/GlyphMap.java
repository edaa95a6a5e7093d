package uk.org.garlebex.and.cartouche;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.HashMap;

/**
 * The GlyphMap class maintains a cache of glyphs using simple HashMaps.
 */

public class GlyphMap {
    private static GlyphMap _instance = null;

    /**
     * Maps a resource id to a bitmap
     */
    private HashMap<Integer,Bitmap> hash;
    private HashMap<String,Integer> textHash;

    /**
     * A singleton instance of GlyphMap is maintained so that caching persists across the UI
     */
    public static GlyphMap getInstance() {
	// Created on the first call; every later caller shares the same cache.
	if (_instance == null) _instance = new GlyphMap();
	return _instance;
    }

    /**
     * Creates an empty GlyphMap
     */
    public GlyphMap() {
	hash = new HashMap<Integer,Bitmap>();
	textHash = new HashMap<String,Integer>();
    }

    /**
     * Retrieves a bitmap by attaching to an id in R.Drawable.
     *
     * @param glyph The glyph
     * @param r     The resource id
     * @param res   The Resources object
     */
    public Bitmap getBmp(String glyph, Integer r, Resources res) {
	// Same "text:resource" form as Hiero.getKey, e.g. glyph "a" with resource 42 gives "a:42", so
	// the one-argument getBmp can find this entry later.
	String key = String.format("%s:%d",glyph,r);

	// Decodes again if the resource was never cached, this glyph/resource pair was never recorded,
	// or the cached bitmap is null.
	if (!hash.containsKey(r) || (!textHash.containsKey(key)) || hash.get(r) == null) {
	    Bitmap bmp = BitmapFactory.decodeResource(res, r);
	    
	    if (bmp != null) {
		hash.put(r,bmp);
	    } else {
		Log.e("GlyphMap", "getBmp('"+glyph+"',r,res) is null");
	    }
	    
	    // The pair is recorded even when decoding failed, so a later text lookup can still find
	    // the resource id and retry.
	    textHash.put(key, r);
	}

	// Null when decoding failed and nothing was cached for this resource before.
	return hash.get(r);
    }

    /**
     * Retrieves a bitmap assuming we've already loaded it...
     */
    public Bitmap getBmp(String text, Resources res) {
	Bitmap bmp = null;

	// Gives null for any key that the three-argument getBmp has never recorded.
	if (textHash.containsKey(text)) {
	    int r = textHash.get(text);
	    bmp = hash.get(r);
	    if (bmp == null) {
		// Reload it
		bmp = getBmp(text, r, res);
		if (bmp == null) {
		    Log.e("GlyphMap", String.format("Final getBmp failed for %s, %d, %s", text, r, res.toString()));
		}
	    }
	}
	return bmp;
    }
}
