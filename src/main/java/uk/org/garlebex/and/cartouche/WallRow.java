package uk.org.garlebex.and.cartouche;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;

import java.util.ArrayList;

/**
 * A row of cells laid out along the writing direction, limited to maxWidth.
 */
public class WallRow {
    public static final int X_PAD = 4;
    public static final int CARTOUCHE_PAD = 8;

    private ArrayList<WallCell> cells;
    private WallCell cell;
    private int maxWidth;
    private int rowHeight;
    private int rowWidth = 0;
    private boolean isHorizontal;

    public WallRow(int maxWidth, int rowHeight) {
	this.maxWidth = maxWidth;
	this.rowHeight = rowHeight;
	cells = new ArrayList<WallCell>();
	cell = new WallCell(rowHeight);
	isHorizontal = Cartouche.isHorizontal();
    }

    /**
     * Counts the committed cells and the open cell, each with X_PAD after it.
     */
    public int calculateWidth() {
	int width=0;

	for (int i=0; i<cells.size(); i++) {
	    width += cells.get(i).getWidth() + X_PAD;
	}

	return width + (cell.getWidth() + X_PAD);
    }

    /**
     * Tries the open cell with the remaining width. If it refuses, that cell is committed and the
     * glyph goes into a fresh cell.
     */
    public boolean add(String h, Integer r, boolean inCartouche, Resources res) {
	boolean added = false;
	int width = calculateWidth();
	added = cell.add(h, r, inCartouche, res, maxWidth - width);
	if (!added) {
	    WallCell tmp = new WallCell(rowHeight);
	    // An empty cell is 2 wide (its X_PAD), so this tests whether even a bare cell still fits.
	    if (tmp.getWidth() + width > maxWidth) {
		// We *can't* add a new cell - we can't fit it in.
		added = false;
	    } else {
		cells.add(cell);
		// rowWidth counts the measured extent of the glyphs, not the cell width.
		rowWidth += cell.measure(0, 0, res).width + X_PAD;
		cell = tmp;
		
		added = cell.add(h, r, inCartouche, res, maxWidth - width);
	    }
	} else {
	    added = true;
	}
	return added;
    }

    public void end() {
	cell.end();
	cells.add(cell);

	rowWidth += cell.getWidth();
    }

    public String toString() {
	StringBuilder output = new StringBuilder();
	output.append(String.format("Row is %d wide and contains %d cells\n", rowWidth, cells.size()));
	for (int i=0; i<cells.size(); i++) {
	    output.append(cells.get(i).toString());
	}
	return output.toString();
    }

    public void draw(Canvas canvas, int y_offset, Resources res) {
	WallCell cell;
	int x_offset = 0;
	int lastStart_x = -1;
	int lastStart_y = -1;

	// A start marker records where a cartouche begins. The matching end draws the frame only if a
	// start was seen in this row and the span exceeds 50. Otherwise the end cell is drawn as an
	// ordinary cell.
	for (int i=0; i < cells.size(); i++) {
	    cell = cells.get(i);
	    if (cell.isCartoucheStart()) {
		lastStart_x = x_offset;
		lastStart_y = y_offset;
		x_offset += cell.getWidth() + X_PAD;
	    } else if (cell.isCartoucheEnd() && (lastStart_x >= 0) && (x_offset > lastStart_x + 50)) {
		NinePatchDrawable cartouche =
		    (NinePatchDrawable) res.getDrawable((isHorizontal) ?
							R.drawable.cartouche :
							R.drawable.cartouche2);
		if (isHorizontal) {
		    // The frame reaches X_PAD beyond the start and 2*CARTOUCHE_PAD past the end cell's
		    // position.
		    cartouche.setBounds(lastStart_x - X_PAD, lastStart_y - X_PAD,
					x_offset + (CARTOUCHE_PAD * 2), rowHeight + y_offset + X_PAD);
		} else {
		    cartouche.setBounds(lastStart_y - X_PAD, lastStart_x - X_PAD, 
					rowHeight + y_offset + X_PAD, x_offset + (CARTOUCHE_PAD * 2));
		}
		cartouche.draw(canvas);
		x_offset += cell.getWidth() + X_PAD;
	    } else {
		cell.draw(canvas, x_offset, y_offset, res);
		x_offset += cell.getWidth() + X_PAD;
	    }
	}
    }

    public void startCartouche(Resources res) {
	// First, we need to check if the previous cell is a
	// Start of Cartouche...
	if (!cell.isCartoucheStart()) {
	    // This cell is somewhere else in a row, so start a new
	    // cell and add to it
	    cell.end();
	    rowWidth += cell.getWidth();
	    cells.add(cell);
	    
	    cell = new WallCell(rowHeight);
	    cell.startCartouche(res);
	    rowWidth += cell.getWidth();
	    
	    cell.end();
	    cells.add(cell);
	    cell = new WallCell(rowHeight);
	}
    }

    public boolean endCartouche(Resources res) {
	boolean exceededMaxWidth = false;

	// First, we need to check if the previous cell is an
	// End of Cartouche...
	if (!cell.isCartoucheEnd()) {
	    // This cell is somewhere else in a row, so start a new
	    // cell and add to it
	    cell.end();
	    rowWidth += cell.getWidth();
	    cells.add(cell);
	    
	    cell = new WallCell(rowHeight);
	    cell.endCartouche(res);
	    rowWidth += cell.getWidth();
	    
	    cell.end();
	    cells.add(cell);
	    cell = new WallCell(rowHeight);

	    // Only reports the overflow; HieroWall moves the cartouche to a new row.
	    if (rowWidth > maxWidth) {
		// We have exceeded the width of the row
		exceededMaxWidth = true;
	    }
	}

	return exceededMaxWidth;
    }

    public void append(WallCell c) {
	cells.add(c);
    }

    // Moves the cells from the last Start Cartouche (after the first cell)
    // onwards into 'newRow'. Does nothing if there is no such cell.
    public void splitAtLastCartouche(WallRow newRow) {
	int i;
	// Index 0 is never a split point, so this row always keeps its first cell.
	for (i = cells.size()-1; i>=1; i--) {
	    if (cells.get(i).isCartoucheStart()) break;
	}
	if (i < 1) return;

	// Copy all cells from here to end
	int j;
	// Cells keep their order in newRow.
	for (j = i; j < cells.size(); j++) {
	    newRow.append(cells.get(j));
	}

	// Then delete from the back down to i
	for (j = cells.size()-1; j>=i; j--) {
	    cells.remove(j);
	}
    }
}
