/*
 * Describes one glyph group: its text, drawable resource id and pixel size, which stack grows
 * downward and join grows sideways. The int constructor builds cartouche markers, recognised later
 * by their negative resource values.
 */
package uk.org.garlebex.and.cartouche;

import android.util.Log;

public class Hiero {
    public static final int STARTCARTOUCHE = -1;
    public static final int ENDCARTOUCHE = -2;

    private String text;
    private int chars;
    private int resource;
    private int width;
    private int height;
    private boolean inCartouche;
    private boolean isHorizontal;

    Hiero(String text, int resource, int width, int height, boolean inCartouche) {
	this.text = text;
	this.resource = resource;
	this.width = width;
	this.height = height;
	this.inCartouche = inCartouche;
	this.chars = 1;
	isHorizontal = Cartouche.isHorizontal();
    }

    /**
     * Markers get width 16 and height 0, with chars 0 and inCartouche false; any other type leaves
     * text null and resource 0.
     */
    public Hiero(int type) {
	switch(type) {
	case STARTCARTOUCHE:
	    Log.i("Hiero", "Constructor for startCartouche");
	    text = "Start Cartouche";
	    resource = STARTCARTOUCHE;
	    width = 16;
	    height = 0;
	    break;
	case ENDCARTOUCHE:
	    text = "End Cartouche";
	    resource = ENDCARTOUCHE;
	    width = 16;
	    height = 0;
	    break;
	}
    }

    int getHeight() {
	return this.height;
    }

    int getWidth() {
	return this.width;
    }

    int getChars() {
	return this.chars;
    }

    void stack(String text, int width, int height) {
	this.text += text;
	chars++;
	this.width = Math.max(this.width, width);
	// Example: if padding were 4, stacking a 20-high glyph onto a 30-high Hiero gives a height of
	// 54, while the width takes the larger of the two.
	this.height += Cartouche.padding + height;
    }

    void join(String text, int width, int height) {
	this.text += text;
	chars++;
	this.height = Math.max(this.height, height);
	this.width += Cartouche.padding + width;
    }

    public String getText() {
	return text;
    }

    public String getKey() {
	// Uses the same glyph:resource format as GlyphMap, so the two-argument getBmp can find a
	// bitmap cached by the three-argument one.
	return String.format("%s:%d",text,resource);
    }

    public boolean isInCartouche() {
	return (inCartouche);
    }

    public boolean isStartCartouche() {
	Log.i("Hiero", "isStartCartouche, resource="+resource);
	return (resource == STARTCARTOUCHE);
    }

    public boolean isEndCartouche() {
	return (resource == ENDCARTOUCHE);
    }
}
