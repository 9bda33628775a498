/*
 * Replaces SurfaceView's holder under Robolectric so that game drawing lands in an off-screen back
 * bitmap, which is copied whole into a shared screen bitmap on each post. Tests read screen() and
 * frames under the class lock. Setting present to false makes lockCanvas return null, as when the
 * surface is lost.
 */
package BravoLio.Aeronauts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test-side stand-in for the phone's surface: a 320 x 505 bitmap. Each posted frame is copied to
 * the screen bitmap, under the class lock, so a reader never sees half a frame.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView
{
	static final int WIDTH = 320, HEIGHT = 505;
	/**
	 * Created lazily by screen() and shared by every instance.
	 */
	private static Bitmap screen;
	static int frames;
	/** False once the surface is gone: lockCanvas gives null. */
	static volatile boolean present = true;
	private final Holder holder = new Holder();

	/** The screen as the phone shows it: black until the first frame. Lock the class to read it. */
	static synchronized Bitmap screen()
	{
		if (screen == null)
			screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		return screen;
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	static class Holder extends FakeSurfaceHolder
	{
		private Bitmap back;

		@Override
		public Canvas lockCanvas()
		{
			if (!present)
				return null;
			// There is one back bitmap per holder, reused from frame to frame, so whatever was
			// drawn before stays until it is painted over.
			if (back == null)
				back = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			return new Canvas(back);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			// Copies the pixels out before taking the lock, so the lock covers only setPixels and
			// the counter.
			int[] pixels = new int[WIDTH * HEIGHT];
			back.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
			synchronized (ShadowGameSurface.class)
			{
				screen().setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
				frames++;
			}
		}
	}
}
