/*
 * Holds one glyph group: a type code from the four constants, its drawable resource ids, and an
 * optional complements string whose presence hasComplements reports.
 */
package uk.org.garlebex.and.cartouche;

public class GlyphSet {
    public final static int GLYPHSET_UNILITERAL = 1;
    public final static int GLYPHSET_BILITERAL = 2;
    public final static int GLYPHSET_TRILITERAL = 3;
    public final static int GLYPHSET_LOGOGRAM = 4;
    private int glyphType;
    private Integer[] glyphList;
    private String complements;

    public GlyphSet(int glyphType, Integer[] glyphList) {
	this(glyphType, glyphList, null);
    }

    public GlyphSet(int glyphType, Integer[] glyphList, String complements) {
	this.glyphType = glyphType;
	this.glyphList = glyphList;
	this.complements = complements;
    }

    public int glyphType() {
	return glyphType;
    }

    public Integer glyph(int n) {
	// There is no bounds check, so an n outside 0 to length()-1 throws
	// ArrayIndexOutOfBoundsException, and a null list throws on any call.
	return glyphList[n];
    }

    public int length() {
	return glyphList.length;
    }

    public boolean hasComplements() {
	return (complements != null);
    }

    public String getComplements() {
	return complements;
    }
}
