/*
 * Parses one sprite record from a big-endian stream and decodes its PNG into the strip bitmap that
 * Sprite cuts frames from. Every check failure surfaces as an IOException.
 */
package BravoLio.Aeronauts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One sprite record of a chunk file (big-endian): short frame width, short frame height,
 * short frame count, int PNG length, then the PNG, a horizontal strip of the frames.
 */
public class Sprite2Data {
	final int frameWidth;
	final int frameHeight;
	final int frameCount;
	final Bitmap strip;

	/**
	 * Reads one record; flags is not used. Throws on a short stream or a strip that does not fit.
	 */
	public Sprite2Data(DataInputStream dis, int flags) throws IOException {
		// readShort is signed, so a stored size above 32767 reads as negative and is refused by
		// the check below.
		frameWidth = dis.readShort();
		frameHeight = dis.readShort();
		frameCount = dis.readShort();
		int length = dis.readInt();
		// Non-positive sizes are refused before the length is used to allocate the PNG buffer.
		if (frameWidth <= 0 || frameHeight <= 0 || frameCount <= 0 || length <= 0) {
			throw new IOException("bad sprite record");
		}
		byte[] png = new byte[length];
		// readFully throws EOFException when the stream ends before length bytes, as it does for a
		// cut-off record.
		dis.readFully(png);
		// decodeByteArray returns null for bytes that are not an image.
		strip = BitmapFactory.decodeByteArray(png, 0, length);
		// The strip must hold every frame side by side: 3 frames 4 px wide need 12 px, so an 8 px
		// strip is refused.
		if (strip == null || strip.getWidth() < frameWidth * frameCount || strip.getHeight() < frameHeight) {
			throw new IOException("bad sprite strip");
		}
	}
}
