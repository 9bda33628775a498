/*
 * Checks drawing rules on a fresh 60 x 60 bitmap and Graphics for each test. ink() finds the box
 * of non-clear pixels. record() builds a sprite record in the layout Sprite2Data reads and can cut
 * it short. The tests cover a zero-length line, clip replacement, text placement, sprite frame
 * choice, and the exceptions for broken records and for missing or non-image assets.
 */
package BravoLio.Aeronauts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the game's drawing rests on: Graphics, Sprite, Sprite2Data and Image on a bitmap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest
{
	// Opaque ARGB colours; setColor is given 0xFF0000 with no alpha, yet the pixel reads as RED,
	// so Graphics supplies full alpha.
	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
	final Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
	final Graphics g = new Graphics(new Canvas(bitmap));

	/** Bounding box of the pixels that are not clear: left, top, right, bottom (-1 when none). */
	int[] ink()
	{
		// Rows are scanned top to bottom, so the top edge is the first row with ink and the bottom
		// edge the last; left and right take the minimum and maximum x.
		int[] box = {-1, -1, -1, -1};
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < 60; x++)
				if (bitmap.getPixel(x, y) != 0)
				{
					if (box[0] < 0 || x < box[0])
						box[0] = x;
					if (box[1] < 0)
						box[1] = y;
					box[2] = Math.max(box[2], x);
					box[3] = y;
				}
		return box;
	}

	static byte[] record(int frameWidth, int frameHeight, int frames, Bitmap strip, int cut) throws IOException
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		strip.compress(Bitmap.CompressFormat.PNG, 100, png);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(frameWidth);
		out.writeShort(frameHeight);
		out.writeShort(frames);
		out.writeInt(png.size());
		out.write(png.toByteArray());
		byte[] all = bytes.toByteArray();
		// cut drops that many bytes from the end: cut 10 removes the PNG's last 10 bytes, so
		// readFully runs out of stream.
		return java.util.Arrays.copyOf(all, all.length - cut);
	}

	@Test
	public void lineFromAPointToItselfSetsThatPixel()
	{
		g.setColor(0xFF0000);
		g.drawLine(7, 9, 7, 9);
		assertEquals(RED, bitmap.getPixel(7, 9));
		assertEquals(7, ink()[0]);
		assertEquals(9, ink()[1]);
		assertEquals(7, ink()[2]);
		assertEquals(9, ink()[3]);
	}

	@Test
	public void setClipReplacesTheClipBefore()
	{
		g.setClip(0, 0, 10, 10);
		g.setClip(20, 20, 10, 10);
		g.setColor(0xFF0000);
		// Only the second clip, 20 to 29 on both axes, may receive paint; the first must leave no
		// trace.
		g.fillRect(0, 0, 60, 60);
		assertEquals(20, ink()[0]);
		assertEquals(20, ink()[1]);
		assertEquals(29, ink()[2]);
		assertEquals(29, ink()[3]);
	}

	@Test
	public void stringIsPlacedByItsTopLeftCorner()
	{
		g.setColor(0xFFFFFF);
		g.setFont(Aeronauts.FONT_LARGE);
		g.drawString("H", 10, 20, 20);
		int[] box = ink();
		// The checks leave room for glyph bearings: ink must start at or below y, within half the
		// font height, and at most 10 px right of x.
		assertTrue("ink above y: " + box[1], box[1] >= 20);
		assertTrue("no ink near y: " + box[1], box[1] < 20 + Aeronauts.FONT_LARGE.getHeight() / 2);
		assertTrue("text not right of x: " + box[0], box[0] >= 10 && box[0] < 20);
		assertTrue("text taller than the font", box[3] < 20 + Aeronauts.FONT_LARGE.getHeight());
	}

	@Test
	public void spritePaintsOnlyItsFrameAtItsPosition() throws Exception
	{
		Bitmap strip = Bitmap.createBitmap(8, 5, Bitmap.Config.ARGB_8888);
		// Frame 0 is blue (columns 0 to 3) and frame 1 red (columns 4 to 7), so any blue on screen
		// would mean the wrong frame was cut.
		strip.eraseColor(BLUE);
		for (int y = 0; y < 5; y++)
			for (int x = 4; x < 8; x++)
				strip.setPixel(x, y, RED);
		Sprite sprite = new Sprite(new Sprite2Data(new DataInputStream(new ByteArrayInputStream(record(4, 5, 2, strip, 0))), 0));
		sprite.setFrame(1);
		sprite.setPosition(30, 40);
		sprite.paint(g);
		int[] box = ink();
		// Frame 1 placed at 30, 40 with 4 x 5 frames covers x 30 to 33 and y 40 to 44, and nothing
		// else.
		assertEquals("[30, 40, 33, 44]", java.util.Arrays.toString(box));
		for (int y = 40; y < 45; y++)
			for (int x = 30; x < 34; x++)
				assertEquals(RED, bitmap.getPixel(x, y));
	}

	@Test
	public void brokenSpriteRecordsAndMissingImagesThrow() throws Exception
	{
		Bitmap strip = Bitmap.createBitmap(8, 5, Bitmap.Config.ARGB_8888);
		expectIOException(record(4, 5, 2, strip, 10)); // truncated PNG
		// 3 frames of 4 px need a 12 px strip, but the strip is 8 px wide.
		expectIOException(record(4, 5, 3, strip, 0)); // strip narrower than its frames
		Robolectric.buildActivity(Aeronauts.class).setup();
		try
		{
			Image.createImage("missing.png");
			fail("missing asset gave an image");
		}
		catch (IOException expected)
		{
		}
		try
		{
			// An existing asset that is not an image must fail as well, not just a missing one.
			Image.createImage("lang.txt");
			fail("text asset gave an image");
		}
		catch (IOException expected)
		{
		}
	}

	// Any IOException counts, including the EOFException of a cut record.
	static void expectIOException(byte[] record)
	{
		try
		{
			new Sprite2Data(new DataInputStream(new ByteArrayInputStream(record)), 0);
			fail("broken record read");
		}
		catch (IOException expected)
		{
		}
	}
}
