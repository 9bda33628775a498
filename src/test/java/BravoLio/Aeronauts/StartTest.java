/*
 * Starts the app and checks that frames are posted. It removes the surface for 300 ms to check
 * that the game skips drawing without showing an error dialog and draws again once the surface
 * returns. Finally it checks that a key press reaches MainCanvas.
 */
package BravoLio.Aeronauts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void startsDrawsAndTakesKeys() throws Exception
	{
		Phone.start();
		Phone.wait(3000);
		assertTrue("no frame posted", Phone.frames() > 0);
		ShadowGameSurface.present = false; // no surface for a while: those frames are skipped
		Phone.wait(300);
		ShadowGameSurface.present = true;
		// Counted after the surface is back, so only frames drawn since then can satisfy the later
		// check.
		int frames = Phone.frames();
		Phone.wait(300);
		assertNull("no error shown", ShadowAlertDialog.getLatestAlertDialog());
		assertTrue("drawing again", Phone.frames() > frames);
		Phone.key("6");
		assertEquals(KeyEvent.KEYCODE_6, MainCanvas.lastKeyPressed);
	}
}
