/*
 * Grows a width and height to the largest values offered, so callers collect a bounding extent
 * across several drawn items.
 */
package uk.org.garlebex.and.cartouche;

public class WallSize {
    public int width;
    public int height;

    public WallSize(int width, int height) {
	this.width = width;
	this.height = height;
    }

    public void offerWidth(int w) {
	this.width = Math.max(this.width, w);
    }

    public void offerHeight(int h) {
	this.height = Math.max(this.height, h);
    }
}
