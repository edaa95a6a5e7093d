/*
 * Wraps a glyph bitmap and reports its size in layout terms, swapping width and height when the
 * display is not horizontal and giving 0 for a null bitmap.
 */
package uk.org.garlebex.and.cartouche;

import android.graphics.Bitmap;

public class CartoucheBitmap {
    private boolean isHorizontal;
    private Bitmap bmp;
    
    CartoucheBitmap(Bitmap bmp) {
	this.bmp = bmp;
	isHorizontal = Cartouche.isHorizontal();
    }

    public int getWidth() {
	return (bmp == null) ? 0 : ( isHorizontal) ? bmp.getWidth() : bmp.getHeight();
    }

    public int getHeight() {
	return (bmp == null) ? 0 : ( isHorizontal) ? bmp.getHeight() : bmp.getWidth();
    }

    public Bitmap toBitmap() {
	return bmp;
    }
}
