/*
 * Keeps Hiero cells in insertion order with indexed access; get throws IndexOutOfBoundsException
 * for an index outside 0 to size()-1.
 */
package uk.org.garlebex.and.cartouche;

import java.util.ArrayList;

public class HieroRow {
    private ArrayList<Hiero> cells;
    private int maxWidth, maxHeight;

    public HieroRow(int maxWidth, int maxHeight) {
	cells = new ArrayList<Hiero>();
	this.maxWidth = maxWidth;
	this.maxHeight = maxHeight;
    }

    public void add(Hiero h) {
	cells.add(h);
    }

    public int size() {
	return cells.size();
    }

    public Hiero get(int i) {
	return cells.get(i);
    }
}
