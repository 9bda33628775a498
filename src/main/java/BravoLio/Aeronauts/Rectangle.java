/*
 * Box sized at construction and placed by setting x and y. intersects uses strict bounds, so boxes
 * at x 0 width 10 and at x 10 only touch and do not intersect.
 */
package BravoLio.Aeronauts;

/**
 * Axis-aligned box in world pixels: x, y is the top-left corner.
 */
public class Rectangle {
	int x;
	int y;
	int width;
	int height;

	public Rectangle(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * True when the two boxes share at least one pixel.
	 */
	public boolean intersects(Rectangle r) {
		return x < r.x + r.width && r.x < x + width && y < r.y + r.height && r.y < y + height;
	}
}
