/*
 * Wraps an antialiased android Paint set to a typeface and pixel size, reads its integer font
 * metrics once when built, and answers width and height queries. Graphics draws text with this
 * same paint and puts the baseline ascent pixels below the given top.
 */
package BravoLio.Aeronauts;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * MIDP-style font: an antialiased Paint of the given pixel size, used for measuring and drawing.
 * The colour comes from Graphics.setColor, not from the font.
 */
public class Font {
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Distance from the top of the text box to the baseline. */
	final int ascent;

	private final int height;

	private Font(int style, int size) {
		paint.setTypeface(style == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setTextSize(size);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Android gives ascent as a negative offset above the baseline, so it is negated here, and
		// the height spans from ascent down to descent.
		ascent = -fm.ascent;
		height = fm.descent - fm.ascent;
	}

	/**
	 * Style 1 is bold; size is the text size in pixels. Face and colour are not used.
	 */
	public static Font getFont(int face, int style, int size, int color) {
		return new Font(style, size);
	}

	public int stringWidth(String s) {
		return (int) Math.ceil(paint.measureText(s));
	}

	public int getHeight() {
		return height;
	}
}
