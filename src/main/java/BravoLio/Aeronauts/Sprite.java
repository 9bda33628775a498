/*
 * Draws one frame of a Sprite2Data strip with its top-left corner at the position. Frame f is the
 * source rectangle starting f * width pixels into the strip.
 */
package BravoLio.Aeronauts;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * An animated picture: one frame of a strip, drawn with its top-left corner at the position.
 */
public class Sprite {
	int width;
	int height;
	int frameCount;
	int positionX;
	int positionY;
	private int frame;
	private final Bitmap strip;
	private final Rect src = new Rect();
	private final Rect dst = new Rect();

	public Sprite(Sprite2Data data) {
		width = data.frameWidth;
		height = data.frameHeight;
		frameCount = data.frameCount;
		strip = data.strip;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void setPosition(int x, int y) {
		positionX = x;
		positionY = y;
	}

	public void paint(Graphics g) {
		// With width 4, frame 1 takes columns 4 to 7 of the strip.
		src.set(frame * width, 0, frame * width + width, height);
		// The frame is copied at its own size, with no scaling.
		dst.set(positionX, positionY, positionX + width, positionY + height);
		g.canvas.drawBitmap(strip, src, dst, null);
	}
}
