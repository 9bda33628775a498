/*
 * Runs the app on Robolectric as a device would. start() can link the app's shared_prefs to a
 * folder on disk, and in tests it installs a SecurityManager that refuses the app's own
 * System.exit. It then builds the activity and gives its SurfaceView a created surface of the
 * shadow's size. key(), tap() and wait() drive the app in real time, and wait() runs the main
 * looper so posted work happens. session(), started through main(), runs commands read from
 * standard input and closes the app when input ends.
 */
package BravoLio.Aeronauts;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test-side stand-in for the phone: starts the app on Robolectric's Android with a 320 x 505
 * surface (ShadowGameSurface), sends keys and taps, keeps the app's data between starts.
 * main() runs a session that reads commands from standard input (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone
{
	/** The phone's app data (shared_prefs) kept between starts; null: a fresh phone. */
	public static File dir;
	/** In tests: true once the app called System.exit (refused there). */
	public static volatile boolean exited;
	// Kept so end() can take the activity through its shutdown.
	static ActivityController<Aeronauts> controller;
	// The content view's first child; every key and touch is dispatched to it.
	static SurfaceView view;
	/** In tests the app's System.exit is refused so the JVM lives on; a session lets it end the JVM. */
	private static boolean trapExit = true;

	// Runs session() as a JUnit test, prints each failure's trace, and exits with 0 on success or
	// 1 on failure.
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception
	{
		// A session lets the app's System.exit end the JVM.
		trapExit = false;
		// The phone.dir system property picks the folder, target/phone by default.
		dir = new File(System.getProperty("phone.dir", "target/phone"));
		start();
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		// Standard input is read on its own thread, so a blocking readLine never stops the loop
		// below from running the main looper.
		Thread reader = new Thread()
		{
			public void run()
			{
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String line; (line = in.readLine()) != null;)
						lines.add(line);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// "\0" marks the end of input or a read error, and ends the session.
				lines.add("\0");
			}
		};
		// Daemon, so a reader still blocked on input does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		for (String line; !(line = next(lines)).equals("\0");)
		{
			try
			{
				// A failing command is printed and the session goes on with the next line.
				command(line.trim().split("\\s+"));
			}
			catch (Exception e)
			{
				System.err.println(line + ": " + e);
			}
		}
		end();
	}

	private static String next(LinkedBlockingQueue<String> lines)
	{
		String line;
		// Polls with wait(10) instead of blocking, so the app keeps running between commands.
		while ((line = lines.poll()) == null)
			wait(10);
		return line;
	}

	static void command(String[] c) throws Exception
	{
		// Blank lines split to a single empty word; these and lines starting with // are skipped.
		if (c[0].isEmpty() || c[0].startsWith("//"))
			return;
		if (c[0].equals("tap"))
			tap(Integer.parseInt(c[1]), Integer.parseInt(c[2]));
		else if (c[0].equals("wait"))
			wait(Integer.parseInt(c[1]));
		else if (c[0].equals("shot"))
			shot(c[1]);
		else
			key(c[0], c.length > 1 ? Integer.parseInt(c[1]) : 100);
	}

	/** Starts the app as the launcher does and gives it its surface. */
	public static Aeronauts start() throws Exception
	{
		// Every media source gets a 1000 ms length and no preparation delay, so the app's sounds
		// can load under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		if (dir != null)
		{
			// The app's preferences live in the phone folder itself.
			File prefs = new File(dir, "shared_prefs").getAbsoluteFile();
			prefs.mkdirs();
			Path link = RuntimeEnvironment.getApplication().getDataDir().toPath().resolve("shared_prefs");
			// Removes a link or empty folder left from before; a non-empty real folder makes
			// deleteIfExists throw.
			Files.deleteIfExists(link);
			Files.createSymbolicLink(link, prefs.toPath());
		}
		if (trapExit)
		{
			// checkPermission allows everything, so only exits are vetted.
			System.setSecurityManager(new SecurityManager()
			{
				public void checkPermission(Permission perm)
				{
				}

				public void checkExit(int status)
				{
					// Only the app's own exits are refused; the test JVM may still end.
					for (StackTraceElement e : new Throwable().getStackTrace())
						if (e.getClassName().startsWith("BravoLio.Aeronauts.")
								&& !e.getClassName().startsWith("BravoLio.Aeronauts.Phone"))
						{
							// Set before throwing, so end() can tell that later failures follow a
							// refused exit.
							exited = true;
							throw new SecurityException("exit " + status);
						}
				}
			});
		}
		controller = Robolectric.buildActivity(Aeronauts.class).setup();
		view = (SurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		SurfaceHolder holder = view.getHolder();
		// Iterates a copy, so callbacks that register or unregister while being called do not
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
				((ShadowGameSurface.Holder) holder).getCallbacks()))
		{
			// Created, then changed with the shadow's size, the order in which a device reports a
			// new surface.
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, ShadowGameSurface.WIDTH, ShadowGameSurface.HEIGHT);
		}
		return controller.get();
	}

	/** Presses a phone key ("0"-"9", "*", "#", "back") for holdMs. */
	public static void key(String phoneKey, int holdMs)
	{
		int code;
		if (phoneKey.equals("back"))
			code = KeyEvent.KEYCODE_BACK;
		else if (phoneKey.equals("*"))
			code = KeyEvent.KEYCODE_STAR;
		else if (phoneKey.equals("#"))
			code = KeyEvent.KEYCODE_POUND;
		else if (phoneKey.length() == 1 && Character.isDigit(phoneKey.charAt(0)))
			code = KeyEvent.KEYCODE_0 + phoneKey.charAt(0) - '0';
		else
			throw new IllegalArgumentException("no such key");
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// Down and up are separate events with real time between them, so the app sees the key
		// held for holdMs.
		wait(holdMs);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	public static void key(String phoneKey)
	{
		key(phoneKey, 100);
	}

	/** Touches the screen at x, y for 100 ms. */
	public static void tap(int x, int y)
	{
		long down = SystemClock.uptimeMillis();
		// Both events share the same down time, so the app reads them as one touch gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		wait(100);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Lets ms go by while the main thread runs what is posted to it. */
	public static void wait(int ms)
	{
		// Each round moves the looper's clock 10 ms and sleeps 10 ms, so posted work and the app's
		// own threads advance together; the final idle runs whatever is left due.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// On interruption it returns at once, skipping the final idle.
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A copy of what the screen shows now. */
	public static Bitmap screen()
	{
		synchronized (ShadowGameSurface.class)
		{
			// The copy is taken while holding ShadowGameSurface's class lock and is immutable,
			// since copy is called with false.
			return ShadowGameSurface.screen().copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/** How many frames the app has posted. */
	public static int frames()
	{
		synchronized (ShadowGameSurface.class)
		{
			return ShadowGameSurface.frames;
		}
	}

	/** Saves the screen as a PNG file. */
	public static void shot(String file) throws Exception
	{
		File f = new File(file).getAbsoluteFile();
		// The path is absolute, so it always has a parent folder.
		f.getParentFile().mkdirs();
		Bitmap bitmap = screen();
		OutputStream out = new FileOutputStream(f);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			out.close();
		}
	}

	/** Closes the app as the phone does: the surface goes, then pause, stop, destroy. */
	public static void end()
	{
		// As in Bench, with present false the app draws nothing while it shuts down.
		ShadowGameSurface.present = false;
		try
		{
			controller.pause().stop().destroy();
		}
		catch (RuntimeException e)
		{
			// Failures are swallowed only after the app tried to exit.
			if (!exited)
				throw e;
		}
	}
}
