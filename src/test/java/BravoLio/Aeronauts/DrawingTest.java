/*
 * Runs the whole app in real time through Phone. Keys get it past the language and sound screens
 * to the main menu. The menu's pictures are then checked pixel by pixel against their assets. Keys
 * 6 and 4 move the menu strip, including its wrap from 0 to 7. Taps on the touch bar press RIGHT,
 * switch to the numbers layout, press 6 there and switch back.
 */
package BravoLio.Aeronauts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Drawing through the app: the main menu is drawn, its strip scrolls, the touch bar acts and switches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest
{
	// Polls every 50 ms, and Phone.wait runs the main looper in between; it fails after 40 s.
	static void until(String what, BooleanSupplier done)
	{
		for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Phone.wait(50))
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
	}

	/** Share of the asset's opaque pixels that the screen shows unchanged at x, y. */
	static double shown(String asset, int x, int y) throws Exception
	{
		// Only fully opaque asset pixels are compared, so edges blended with the background do not
		// count: 950 matches out of 1000 give 0.95, the threshold the test uses.
		Bitmap image = BitmapFactory.decodeStream(Setup.instance.getAssets().open(asset));
		Bitmap screen = Phone.screen();
		int opaque = 0, same = 0;
		for (int j = 0; j < image.getHeight(); j++)
			for (int i = 0; i < image.getWidth(); i++)
				if (image.getPixel(i, j) >>> 24 == 0xFF)
				{
					opaque++;
					// x + i and y + j must fall inside the screen bitmap, or getPixel throws.
					if (screen.getPixel(x + i, y + j) == image.getPixel(i, j))
						same++;
				}
		assertTrue(asset + " has no opaque pixels", opaque > 0);
		return (double) same / opaque;
	}

	@Test
	public void menuShowsScrollsAndTouchBarActs() throws Exception
	{
		Phone.start();
		until("language choice", () -> Aeronauts.loadScreen != null && Aeronauts.loadScreen.languageSequence);
		Phone.key("5");
		until("sound question", () -> Aeronauts.loadScreen != null && Aeronauts.loadScreen.soundSequence);
		Phone.key("back");
		until("main menu", () -> Aeronauts.loadScreen == null && Game.currentGameState == Game.STATE_MENU_MAIN
				&& !Game.menuTransition);
		Phone.wait(1500);
		// logo.png centred above splash.png in the 320 x 372 area, the arrows touch bar below it
		assertTrue("logo not shown", shown("logo.png", 40, 92) > 0.95);
		assertTrue("menu picture not shown", shown("splash.png", 20, 142) > 0.95);
		assertTrue("touch bar not shown", shown("TouchBar1.png", 0, 372) > 0.95);

		Phone.key("6");
		// Key 6 moves the strip right from entry 0 to 1; key 4 moves it back.
		until("strip right", () -> Game.currentSelectableMenu == 1);
		Phone.key("4");
		until("strip left", () -> Game.currentSelectableMenu == 0);
		Phone.key("4");
		// From entry 0, key 4 wraps to 7, the last entry.
		until("strip wraps to Exit", () -> Game.currentSelectableMenu == 7);

		// Taps use surface coordinates in the 320 x 505 surface; the touch bar starts at y 372.
		Phone.tap(200, 450); // RIGHT, bottom row of the arrows layout
		until("RIGHT key", () -> Game.currentSelectableMenu == 0);
		// The 123 button swaps the arrows layout for the numbers layout.
		Phone.tap(180, 390); // 123
		until("numbers layout", () -> Aeronauts.mainCanvas.touchBar2Shown);
		Phone.wait(500);
		assertTrue("numbers bar not shown", shown("TouchBar2.png", 0, 372) > 0.95);
		// The same bottom row in the numbers layout gives 6, which moves the strip from 0 to 1.
		Phone.tap(60, 450); // 6 in the numbers layout
		until("6 key", () -> Game.currentSelectableMenu == 1);
		Phone.tap(300, 450); // ARROWS
		until("arrows layout", () -> !Aeronauts.mainCanvas.touchBar2Shown);
		Phone.wait(500);
		assertTrue("arrows bar not back", shown("TouchBar1.png", 0, 372) > 0.95);
		assertEquals(Game.STATE_MENU_MAIN, Game.currentGameState);
	}
}
