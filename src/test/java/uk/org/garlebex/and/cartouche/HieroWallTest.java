/*
 * Tests the layout classes directly, without the activity: a WallCell stacks glyphs within its
 * height, a WallRow accepts glyphs until its width is used up, and a HieroWall moves a cartouche
 * that overflows its row. The wall's rows are read back from its toString text, using the markers
 * it prints.
 */
package uk.org.garlebex.and.cartouche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layout rules of the wall: stacking in a cell, wrapping rows, moving a cartouche. */
@RunWith(RobolectricTestRunner.class)
public class HieroWallTest {
    // a uniliteral is 24x24, a biliteral 32x40; cells are 60 high
    static final int UNI = R.drawable.b3;
    static final int BI = R.drawable.sh3;
    final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void aCellStacksOnlyWhatFitsItsHeight() {
        WallCell cell = new WallCell(60);
        // Two 24-high uniliterals fit in a 60-high cell (48), but a third would need 72.
        assertTrue(cell.add("b", UNI, false, res, 300));
        assertTrue(cell.add("b", UNI, false, res, 300));
        assertFalse(cell.add("b", UNI, false, res, 300));

        WallCell mixed = new WallCell(60);
        assertTrue(mixed.add("b", UNI, false, res, 300));
        // A framed glyph is refused in a cell that already holds an unframed one, and a cell
        // holding one framed uniliteral refuses a second.
        assertFalse(mixed.add("b", UNI, true, res, 300));

        WallCell framed = new WallCell(60);
        assertTrue(framed.add("b", UNI, true, res, 300));
        assertFalse(framed.add("b", UNI, true, res, 300));

        // A 32-wide biliteral is refused when the last argument is 31.
        assertFalse(new WallCell(60).add("SH1", BI, false, res, 31));
    }

    @Test
    public void aFullRowRefusesTheNextGlyph() {
        WallRow row = new WallRow(100, 60);
        assertTrue(row.add("SH1", BI, false, res));
        assertTrue(row.add("SH1", BI, false, res));
        // A third biliteral is refused although the three glyph widths total only 96 of the row's
        // 100.
        assertFalse(row.add("SH1", BI, false, res));
    }

    /** The rows of a wall as its toString prints them. */
    static String[] rows(HieroWall wall) {
        // end is called before toString so the wall is finished before it prints; the split leaves
        // text before the first "Row is " as element 0, so three elements mean two rows.
        wall.end();
        return wall.toString().split("Row is ");
    }

    @Test
    public void aCartoucheThatOverflowsMovesWholeToTheNextRowOnce() {
        HieroWall full = new HieroWall(150, 60, res);
        full.add("SH1", BI, false);
        full.startCartouche(res);
        for (int i = 0; i < 3; i++) {
            assertTrue(full.add("SH1", BI, true));
        }
        full.endCartouche(res);
        String[] moved = rows(full);
        // After one biliteral, the three-sign cartouche does not fit on the first row, so the
        // whole of it moves to the second row.
        assertEquals(3, moved.length);
        assertFalse(moved[1].contains("Start Cartouche"));
        assertTrue(moved[2].contains("Start Cartouche") && moved[2].contains("End Cartouche"));

        HieroWall ended = new HieroWall(100, 60, res);
        ended.startCartouche(res);
        ended.add("SH1", BI, true);
        ended.add("SH1", BI, true);
        ended.endCartouche(res);
        String[] endMoved = rows(ended);
        // Both framed signs fit, yet the cartouche still moves when it is ended, so closing the
        // frame is also checked against the row width.
        assertEquals(3, endMoved.length);
        assertTrue(endMoved[2].contains("Start Cartouche") && endMoved[2].contains("End Cartouche"));

        HieroWall longer = new HieroWall(100, 60, res);
        longer.startCartouche(res);
        for (int i = 0; i < 4; i++) {
            longer.add("SH1", BI, true);
        }
        longer.endCartouche(res);
        String[] kept = rows(longer);
        // A cartouche too long for any row moves only once, to row 2, and then splits, ending on
        // row 3.
        assertEquals(4, kept.length);
        assertTrue(kept[2].contains("Start Cartouche") && kept[3].contains("End Cartouche"));
    }
}
