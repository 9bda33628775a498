/*
 * Drives the app from a cold start through the language, sound and quick-race menus into the first
 * race. It then reads the posted screen bitmap to check the track, the three cars and the centred
 * ready and countdown text. The helpers poll a condition, crop the bitmap to the game area and
 * count exact or yellowish pixels. The test also checks that the player's car stays put during the
 * countdown and moves after it. The fixed waits between keys give each menu transition time to
 * finish, so a shorter wait can make a key land on the wrong screen.
 */
package BravoLio.Aeronauts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** As a new user plays it: a quick race through the menus into a race on the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceTest
{
	// Polls up to 300 times at 50 ms, about 15 seconds, then checks once more so that a timeout
	// fails with the given message.
	private static void until(String what, java.util.function.BooleanSupplier condition)
	{
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Phone.wait(50);
		assertTrue(what, condition.getAsBoolean());
	}

	/** The game area's pixels (above the touch bar), as RGB. */
	private static int[] pixels(Bitmap screen)
	{
		// Only the top SCREEN_HEIGHT rows are read, which leaves out the touch bar.
		int[] p = new int[screen.getWidth() * Aeronauts.SCREEN_HEIGHT];
		screen.getPixels(p, 0, screen.getWidth(), 0, 0, screen.getWidth(), Aeronauts.SCREEN_HEIGHT);
		// Masks off the alpha byte so that plain 0xRRGGBB constants compare equal.
		for (int i = 0; i < p.length; i++)
			p[i] &= 0xFFFFFF;
		return p;
	}

	private static int count(int[] pixels, int rgb)
	{
		int n = 0;
		for (int c : pixels)
			if (c == rgb)
				n++;
		return n;
	}

	/** Yellow pixels (not a car's) in the middle of the game area, where ready and the countdown show. */
	private static int yellowInTheMiddle(int[] pixels)
	{
		int n = 0;
		for (int y = Aeronauts.SCREEN_HEIGHT / 2 - 30; y < Aeronauts.SCREEN_HEIGHT / 2 + 30; y++)
			for (int x = 100; x < 220; x++)
			{
				// Rows are 320 pixels wide, the shadow surface's width; the window is 60 rows by
				// 120 columns around the centre.
				int c = pixels[y * 320 + x];
				// Counts strong yellow, with red above 200, green above 150 and blue below 120,
				// and leaves out the yellow car's exact colour.
				if ((c >> 16) > 200 && (c >> 8 & 0xff) > 150 && (c & 0xff) < 120 && c != 0xE0C020)
					n++;
			}
		return n;
	}

	@Test
	public void quickRaceShowsTheTrackTheCarsReadyAndTheCountdown() throws Exception
	{
		Phone.start();
		Phone.wait(3000);
		Phone.key("5"); // language
		Phone.wait(4500);
		Phone.key("back"); // no sound
		Phone.wait(3000);
		Phone.key("6"); // quick race
		Phone.key("5");
		Phone.wait(2500);
		Phone.key("5"); // easy
		Phone.wait(2500);
		Phone.key("5"); // car
		Phone.wait(3000);
		Phone.key("5"); // track
		until("the race is loaded", () -> Level.ACTIVE_GAME && !Game.menuTransition);
		assertEquals(Game.STATE_GAME_RUNNING, Game.currentGameState);
		assertEquals(Game.GPtracks[0], Level.currentLoadedLevel);
		// The start position is kept to prove that the car is held through the countdown and then
		// moves.
		int x = Level.playerCar.positionX, y = Level.playerCar.positionY;
		// In the first race the cars blink while ready (Car.paint: frames before respawnFrame + 50),
		// so look at a few frames.
		int red = 0, blue = 0, yellow = 0;
		for (int i = 0; i < 4; i++)
		{
			Phone.wait(40);
			int[] ready = pixels(Phone.screen());
			assertTrue("beach road", count(ready, 0x8A8A80) > 2000);
			assertTrue("beach water", count(ready, 0x2A7FD0) > 2000);
			assertTrue("ready", yellowInTheMiddle(ready) > 50);
			// Each count keeps its maximum over the four frames, so a car that blinked off in one
			// frame still counts.
			red = Math.max(red, count(ready, 0xD03030));
			blue = Math.max(blue, count(ready, 0x3060E0));
			yellow = Math.max(yellow, count(ready, 0xE0C020));
		}
		assertTrue("the red player's car", red > 30);
		assertTrue("the blue opponent", blue > 30);
		assertTrue("the yellow opponent", yellow > 30);
		assertTrue("still ready", Level.STATE_READY);

		until("the countdown", () -> Level.STATE_COUNTDOWN);
		// Lets a countdown frame be posted before the screen is read.
		Phone.wait(200);
		int[] countdown = pixels(Phone.screen());
		assertTrue("still counting down", Level.STATE_COUNTDOWN);
		assertTrue("3-2-1", yellowInTheMiddle(countdown) > 50);
		assertEquals("held at the start", x, Level.playerCar.positionX);
		assertEquals(y, Level.playerCar.positionY);
		until("the start", () -> !Level.STATE_COUNTDOWN);
		Phone.wait(500);
		// Half a second after the start the player's x has grown.
		assertTrue("off it goes", Level.playerCar.positionX > x);
	}
}
