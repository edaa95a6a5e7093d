/*
 * Lays glyphs out as a list of rows, filling the current WallRow until it refuses a glyph, then
 * committing it and starting another. When the refusal comes inside a cartouche, the open
 * cartouche moves whole onto the next row. end must be called to commit the last row before
 * rowCount or draw include it.
 */
package uk.org.garlebex.and.cartouche;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;

/**
 * The HieroWall is a 'grid' of Hieroglyphs, laid out in rows.
 */
public class HieroWall {
    public static final int Y_PAD = 16;

    private int rowHeight;
    private WallRow row;
    private ArrayList<WallRow> rows;
    private int wallWidth;
    private Resources res;
    private boolean isHorizontal;

    public HieroWall(int wallWidth, int rowHeight, Resources res) {
	this.rowHeight = rowHeight;
	this.wallWidth = wallWidth;
	this.res = res;

	rows = new ArrayList<WallRow>();
	row = new WallRow(wallWidth, rowHeight);
	isHorizontal = Cartouche.isHorizontal();
    }

    /**
     * Returns false only if the new row refuses the glyph as well.
     */
    public boolean add(String h, Integer r, boolean inCartouche) {
	boolean added;

	if (!row.add(h, r, inCartouche, res)) {
	    if (inCartouche) {
		// Move the open cartouche onto a new row
		Log.i("HieroWall", "breaking row in cartouche");
		WallRow tmpRow = new WallRow(wallWidth, rowHeight);
		// Moves the cells from the last cartouche start onward into tmpRow; with no start after
		// the first cell, tmpRow stays empty.
		row.splitAtLastCartouche(tmpRow);
		rows.add(row);
		row = tmpRow;
	    } else {
		rows.add(row);
		row = new WallRow(wallWidth, rowHeight);
	    }
	    added = row.add(h, r, inCartouche, res);
	} else {
	    added = true;
	}

	return added;
    }

    public void end() {
	row.end();
	rows.add(row);
    }

    public String toString() {
	StringBuilder output = new StringBuilder();
	output.append(String.format("Wall contains %d rows\n", rows.size()));
	for (int i=0; i<rows.size(); i++) {
	    output.append(rows.get(i).toString());
	}
	return output.toString();
    }

    public int rowCount() {
	return rows.size();
    }

    public void draw(Canvas canvas, Resources res) {
	Paint paint = new Paint();
	int yp;

	paint.setStrokeWidth(2);
	paint.setColor(Color.BLACK);
	paint.setStyle(Paint.Style.STROKE);

	for (int i=0; i < rows.size(); i++) {
	    // Example: a rowHeight of 100 puts row 2 at y = 116*2 + 16 = 248, with its separator at
	    // 240.
	    yp = (rowHeight+Y_PAD)*i + Y_PAD;
	    rows.get(i).draw(canvas, yp, res);
	    // Draw a separator line except before the first row
	    if (i > 0) {
		if (isHorizontal) {
		    canvas.drawLine(30, yp-Y_PAD/2, wallWidth-30, yp-Y_PAD/2, paint);
		} else {
		    // In vertical mode the coordinates swap, so rows become columns and the separators run
		    // vertically.
		    canvas.drawLine(yp-Y_PAD/2, 30, yp-Y_PAD/2, wallWidth-30, paint);
		}
	    }
	}
    }

    public void startCartouche(Resources res) {
	// Document start of Cartouche
	row.startCartouche(res);
    }

    public void endCartouche(Resources res) {
	// Document end of Cartouche
	if (row.endCartouche(res)) {
	    // We have to add a new row to this wall
	    WallRow tmpRow = new WallRow(wallWidth, rowHeight);
	    // endCartouche reports that the row grew past maxWidth, so the finished cartouche is moved
	    // onto a fresh row.
	    row.splitAtLastCartouche(tmpRow);
	    rows.add(row);
	    row = tmpRow;
	}
    }
}
