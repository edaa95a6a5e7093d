/*
 * A cell is one vertical stack of glyphs within a row. add accepts a glyph only if it fits the
 * remaining row width, shares the cartouche state of the glyphs already present, and the stacked
 * heights fit the cell. draw centres a lone glyph or spaces several evenly, and measure runs the
 * same code without painting. Bitmaps come from the shared GlyphMap, loaded in add and looked up
 * again by key in draw.
 */
package uk.org.garlebex.and.cartouche;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;

public class WallCell {
    public static final int Y_PAD = 2;
    public static final int X_PAD = 2;
    public static final int CARTOUCHE_PAD = 16;

    private ArrayList<Hiero> hieros;
    private int cellWidth;
    private int cellHeight;
    private GlyphMap glyphmap;
    private boolean isHorizontal;

    public WallCell(int cellHeight) {
	this.cellHeight = cellHeight;
	cellWidth = 0;
	hieros = new ArrayList<Hiero>();
	isHorizontal = Cartouche.isHorizontal();
    }

    public boolean add(String h, Integer r, boolean inCartouche, Resources res,
		       int maxWidth) {
	// This call also stores the glyph:resource key that draw later looks up; a null bitmap
	// measures 0 by 0.
	CartoucheBitmap bmp = new CartoucheBitmap(GlyphMap.getInstance().getBmp(h, r, res));

	if (bmp.getWidth() > maxWidth) return false;

	Hiero hiero = new Hiero(h, r, bmp.getWidth(), bmp.getHeight(), inCartouche);

	int totalHeight = hiero.getHeight();

	for (int i=0; i<hieros.size(); i++) {
	    Hiero h2 = hieros.get(i);
	    // A cell never mixes glyphs inside and outside a cartouche, so crossing that boundary
	    // needs a new cell.
	    if (h2.isInCartouche() != inCartouche) return false;
	    totalHeight += h2.getHeight() + Y_PAD;
	}
	// Example: with cellHeight 100, a 30-high glyph over one 40 high totals 30 + 40 + 2 = 72,
	// which is under the cartouche limit of 84.
	if (totalHeight > cellHeight - ((inCartouche) ? CARTOUCHE_PAD : 0)) return false;
	hieros.add(hiero);
	// X_PAD is added here and again in getWidth, so a lone 20-wide glyph reports a width of 24.
	cellWidth = Math.max(cellWidth, hiero.getWidth() + X_PAD);
	return true;
    }

    public int getWidth() {
	return cellWidth + X_PAD;
    }

    public void end() {
    }

    public String toString() {
	StringBuilder output = new StringBuilder();
	output.append(String.format("Cell contains %d hieros: ", hieros.size()));
	for (int i=0; i<hieros.size(); i++) {
	    output.append(hieros.get(i).getText());
	    output.append(" ");
	}
	output.append("\n");
	return output.toString();
    }

    public WallSize measure(int x_offset, int y_offset, Resources res) {
	// A null canvas skips every drawBitmap call but keeps the size bookkeeping.
	return draw(null, x_offset, y_offset, res);
    }

    public WallSize draw(Canvas canvas, int x_offset, int y_offset, Resources res) {
	WallSize wallSize = new WallSize(0,0);
	if (hieros.size() == 0) {
	    // Nothing to draw
	} else if (hieros.size() == 1) {
	    Hiero h = hieros.get(0);
	    CartoucheBitmap bmp = new CartoucheBitmap(GlyphMap.getInstance().getBmp(h.getKey(), res));
	    // A glyph with no cached bitmap is neither drawn nor counted in the size.
	    if (bmp.toBitmap() != null) {
		if (canvas != null) {
		    if (isHorizontal) {
			canvas.drawBitmap(bmp.toBitmap(),
					  x_offset + (cellWidth - bmp.getWidth()) / 2,
					  y_offset + ((h.isInCartouche()) ? 5 : 0) + (cellHeight - bmp.getHeight()) / 2,
					  null);
		    } else {
			canvas.drawBitmap(bmp.toBitmap(),
					  y_offset + ((h.isInCartouche()) ? 5 : 0) + (cellHeight - bmp.getHeight()) / 2,
					  x_offset + (cellWidth - bmp.getWidth()) / 2,
					  null);	    
			
			Log.d("WallCell", String.format("Drawing 1 glyph at (%d,%d)", y_offset + ((h.isInCartouche()) ? 5 : 0) + (cellHeight - bmp.getHeight()) / 2, x_offset + (cellWidth - bmp.getWidth()) / 2 ));
		    }
		}

		wallSize.offerWidth(x_offset + (cellWidth - bmp.getWidth()) / 2 +
				    bmp.getWidth());
		wallSize.offerHeight(y_offset +
				     ((h.isInCartouche()) ? 5 : 0) +
				     (cellHeight - bmp.getHeight()) / 2 +
				     bmp.getHeight());
	    }
	} else {
	    int totalHeight = 0;
	    for (int i=0; i<hieros.size(); i++) {
		totalHeight += hieros.get(i).getHeight();
	    }
	    // Spare height is shared evenly plus Y_PAD, with the cartouche allowance judged by the
	    // first glyph only; two 30-high glyphs in a 100-high cell give a gap of 22, so the second
	    // starts at 52.
	    int y_pad = (cellHeight - totalHeight - ((hieros.get(0).isInCartouche()) ? CARTOUCHE_PAD/2 : 0)) / hieros.size() + Y_PAD;

	    int h_offset = 0;
	    for (int i=0; i<hieros.size(); i++) {
		Hiero h = hieros.get(i);
		CartoucheBitmap bmp = new CartoucheBitmap(GlyphMap.getInstance().getBmp(h.getKey(), res));
		if (bmp.toBitmap() != null) {
		    if (canvas != null) {
			if (isHorizontal) {
			    canvas.drawBitmap(bmp.toBitmap(),
					      x_offset + ((h.isInCartouche()) ? CARTOUCHE_PAD/2 : 0) + (cellWidth - bmp.getWidth()) / 2,
					      y_offset + ((h.isInCartouche()) ? CARTOUCHE_PAD/2 : 0) + h_offset,
					      null);
			} else {
			    canvas.drawBitmap(bmp.toBitmap(),
					      y_offset + ((h.isInCartouche()) ? CARTOUCHE_PAD/2 : 0) + h_offset,
					      x_offset + ((h.isInCartouche()) ? CARTOUCHE_PAD/2 : 0) + (cellWidth - bmp.getWidth()) / 2,
					      null);
			    Log.d("WallCell", String.format("Drawing glyph at (%d,%d)", y_offset + ((h.isInCartouche()) ? CARTOUCHE_PAD/2 : 0) + h_offset, x_offset + ((h.isInCartouche()) ? CARTOUCHE_PAD/2 : 0) + (cellWidth - bmp.getWidth()) / 2));
			}
		    }
		    wallSize.offerWidth(x_offset + ((h.isInCartouche()) ? CARTOUCHE_PAD/2 : 0) + (cellWidth - bmp.getWidth()) / 2 + bmp.getWidth());
		    wallSize.offerHeight(y_offset + ((h.isInCartouche()) ? CARTOUCHE_PAD/2 : 0) + h_offset + bmp.getHeight());
		}

		// The offset advances even for a missing bitmap, so later glyphs keep their slots.
		h_offset += h.getHeight() + y_pad;
	    }
	}
	return wallSize;
    }

    public boolean isCartoucheStart() {
	// Marker cells hold exactly one Hiero whose resource is a marker constant.
	return ((hieros.size() == 1) && hieros.get(0).isStartCartouche());
    }

    public boolean isCartoucheEnd() {
	return ((hieros.size() == 1) && hieros.get(0).isEndCartouche());
    }

    public void startCartouche(Resources res) {
	Hiero h = new Hiero(Hiero.STARTCARTOUCHE);
	hieros.add(h);
	// A marker cell's width becomes 16, which getWidth reports as 18.
	cellWidth = h.getWidth();
    }

    public void endCartouche(Resources res) {
	Hiero h = new Hiero(Hiero.ENDCARTOUCHE);
	hieros.add(h);
	cellWidth = h.getWidth();
    }
}
