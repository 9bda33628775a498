/*
 * Turns MIDP-style drawing calls into calls on an android Canvas. setCanvas starts each frame by
 * saving the canvas state. setClip restores to that save and saves again, so each clip replaces
 * the one before. Colour is kept as 24-bit RGB and is always drawn opaque, except inside
 * fillAlphaRect. Text is drawn with the current Font's own paint, which is given the colour on
 * every draw.
 */
package BravoLio.Aeronauts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * MIDP-style drawing on an android Canvas: opaque colours, a replaceable clip, text placed by
 * the top-left corner of its box (anchors 0 and 20).
 */
public class Graphics {
	Canvas canvas;
	private final Paint paint = new Paint();
	private final RectF oval = new RectF();
	private int color;
	private Font font = Aeronauts.FONT_SMALL;
	private int saveCount;
	private int clipX, clipY, clipWidth, clipHeight;

	public Graphics(Canvas canvas) {
		setCanvas(canvas);
	}

	/**
	 * Starts a frame on the canvas; the clip is the whole canvas again.
	 */
	public void setCanvas(Canvas canvas) {
		// Restoring to the earlier save count drops a clip left over from the last frame before a
		// new save is taken.
		if (canvas == this.canvas) {
			canvas.restoreToCount(saveCount);
		}
		this.canvas = canvas;
		saveCount = canvas.save();
		clipX = 0;
		clipY = 0;
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
	}

	public void setColor(int rgb) {
		// The alpha byte is dropped, so getColor returns plain RGB and every draw is opaque.
		color = rgb & 0xFFFFFF;
		paint.setColor(0xFF000000 | color);
	}

	public int getColor() {
		return color;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Font getFont() {
		return font;
	}

	public void fillRect(int x, int y, int width, int height) {
		if (width > 0 && height > 0) {
			canvas.drawRect(x, y, x + width, y + height, paint);
		}
	}

	/**
	 * Fills with the current colour at the given opacity, from 0 (clear) to 255 (solid).
	 */
	public void fillAlphaRect(int x, int y, int width, int height, int alpha) {
		paint.setAlpha(alpha);
		fillRect(x, y, width, height);
		// Alpha goes back to 255 so that later fills stay solid.
		paint.setAlpha(0xFF);
	}

	/**
	 * Both end points are drawn, so a line from a point to itself sets one pixel.
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (x1 == x2 || y1 == y2) {
			// An axis-aligned line becomes a rectangle reaching one pixel past both ends. For
			// example, (2,5) to (2,1) fills x 2..3 and y 1..6, which covers five pixels.
			canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, paint);
		} else {
			// The half-pixel offset runs the line through pixel centres, and the rect after it
			// makes sure the end pixel is set.
			canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
			canvas.drawRect(x2, y2, x2 + 1, y2 + 1, paint);
		}
	}

	public void drawString(String s, int x, int y, int anchor) {
		drawSubstring(s, 0, s.length(), x, y, anchor);
	}

	/**
	 * x, y is the top-left corner of the text box (anchors 0 and 20).
	 */
	public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
		font.paint.setColor(0xFF000000 | color);
		// The anchor is not read; the baseline goes ascent pixels below y.
		canvas.drawText(s, offset, offset + len, x, y + font.ascent, font.paint);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		canvas.drawBitmap(img.bitmap, x, y, null);
	}

	/**
	 * Angles in degrees, counter-clockwise from 3 o'clock, as in MIDP.
	 */
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (arcAngle < 0) {
			// A negative sweep is turned into a positive one that starts from its other end. For
			// example, start 90 with arc -45 becomes start 45 with arc 45.
			startAngle += arcAngle;
			arcAngle = -arcAngle;
		}
		oval.set(x, y, x + width, y + height);
		// Android angles run clockwise because y grows downward. So the negated MIDP end angle is
		// the start, and the sweep runs clockwise back to the MIDP start: 45..90 becomes start
		// -90, sweep 45.
		canvas.drawArc(oval, -(startAngle + arcAngle), arcAngle, true, paint);
	}

	/**
	 * Replaces the clip; it is not intersected with the one before.
	 */
	public void setClip(int x, int y, int width, int height) {
		// Restoring first throws away the earlier clip, so the new clip is not intersected with
		// it. The new save lets the next setClip or setCanvas undo this one.
		canvas.restoreToCount(saveCount);
		saveCount = canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}
}
