/*
 * Loads a bitmap from an app asset through Setup.instance and wraps it. Graphics.drawImage draws
 * the bitmap directly, and the size getters read from it.
 */
package BravoLio.Aeronauts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * An immutable picture decoded from an app asset.
 */
public class Image {
	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Throws when the asset is missing or is no picture BitmapFactory can decode.
	 */
	public static Image createImage(String name) throws IOException {
		InputStream is = Setup.instance.getResourceAsStream(name);
		Bitmap b;
		try {
			b = BitmapFactory.decodeStream(is);
		} finally {
			// The stream is closed even when decoding throws.
			is.close();
		}
		// BitmapFactory returns null for data it cannot decode.
		if (b == null) {
			throw new IOException("cannot decode " + name);
		}
		return new Image(b);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
