/*
 * Runs the game without its thread, with all of its state kept static and shared between tests.
 * start() builds the activity and the game once, with a fixed random seed and no surface. step()
 * then runs one pass of the loop body by hand and paints into an offscreen bitmap. key() and
 * menu() move through the menus in loop passes. race(), put(), driveAcross() and frame() set cars
 * up and run race frames without painting, so every test sees what the tests before it left.
 */
package BravoLio.Aeronauts;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test-side: the game without its thread and surface. Each step() is one pass of Game.run's loop
 * (update, keys, paint into a bitmap), so races run frame by frame, deterministically.
 */
final class Bench
{
	static Game game;
	static Level level;
	static Bitmap screen;
	private static Graphics g;
	private static Method keys;

	/** Once per test class: the methods share the game's static state. */
	static void start() throws Exception
	{
		// Later calls reuse everything the first call built.
		if (game != null)
			return;
		ShadowGameSurface.present = false; // no surface: customRepaint draws nothing
		Aeronauts.random.setSeed(1); // the opponents drive and fire alike on every run
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.buildActivity(Aeronauts.class).setup();
		GameAudio.loadSounds();
		// No real surface reports a size, so the canvas takes the shadow surface's size.
		MainCanvas.trueScreenWidth = ShadowGameSurface.WIDTH;
		MainCanvas.trueScreenHeight = ShadowGameSurface.HEIGHT;
		Aeronauts.mainCanvas = new MainCanvas();
		Aeronauts.mainCanvas.init();
		new LoadScreen().destroy(); // languages, menu icons
		Setup.loadLanguage("lan__en.txt");
		Aeronauts.game = game = new Game();
		game.running = true;
		level = game.level;
		screen = Bitmap.createBitmap(ShadowGameSurface.WIDTH, ShadowGameSurface.HEIGHT, Bitmap.Config.ARGB_8888);
		g = new Graphics(new Canvas(screen));
		// runKeyPressed is reached through reflection; setAccessible lets step() invoke it.
		keys = Game.class.getDeclaredMethod("runKeyPressed");
		keys.setAccessible(true);
	}

	/** n passes of the game loop. */
	static void step(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			game.updateGame();
			keys.invoke(game);
			g.setCanvas(new Canvas(screen));
			game.paint(g);
		}
	}

	/** Presses an Android key code for one loop pass, then lets n passes go by. */
	static void key(int code, int n) throws Exception
	{
		Aeronauts.mainCanvas.keyPressed(code);
		// The key stays down for exactly one update, so the game sees one press.
		step(1);
		Aeronauts.mainCanvas.keyReleased(code);
		step(n);
	}

	/**
	 * These codes go straight to MainCanvas.keyPressed, as the tests pass them, rather than
	 * Android KeyEvent codes; BACK is negative.
	 */
	static final int OK = 12, LEFT = 11, RIGHT = 13, UP = 9, DOWN = 15, BACK = -7;

	/** Back to the main menu as the game goes there, then picks entry (0 Grand Prix, 1 quick race). */
	static void menu(int entry) throws Exception
	{
		// Anywhere other than a settled main menu, this ends any race, clears pause and popup,
		// switches to the main menu and lets 40 passes finish the transition.
		if (Game.currentGameState != Game.STATE_MENU_MAIN || Game.paused || Game.menuTransition)
		{
			Level.ACTIVE_GAME = false;
			Game.paused = Game.showingPopUp = false;
			game.changeMenu(Game.STATE_MENU_MAIN, false, false, null);
			step(40);
		}
		// The entry is selected first; OK then confirms it, and 45 passes let the next menu
		// settle.
		Game.resetToStandardMainMenu(false, entry);
		key(OK, 45);
	}

	/** Loads a track for a rule test and skips ready and countdown. */
	static void race(int track) throws Exception
	{
		level.initGeneral(track);
		Level.ACTIVE_GAME = true;
		Game.currentGameState = Game.STATE_GAME_RUNNING;
		// The do-while runs at least one frame and stops on the first frame where both the ready
		// and countdown flags are clear.
		do
		{
			Game.curFrame++;
			level.runFrame();
		}
		while (Level.STATE_READY || Level.STATE_COUNTDOWN);
	}

	static boolean drivable(int x, int y)
	{
		// The collide layer's red byte (bits 16 to 23) below 72 counts as drivable.
		return ((Level.collideLayer(x, y) >> 16) & 0xff) < 72;
	}

	/** Puts the car at x, y heading degrees, moving at 7 px a frame. */
	static void put(Car car, int x, int y, int degrees)
	{
		// Positions are fixed point with 8 fractional bits: 100 px becomes 25600.
		car.resetPositions(x << 8, y << 8);
		car.realOldPosX = x;
		car.realOldPosY = y;
		car.directionDegrees = degrees;
		car.runRotate();
		car.currentSpeed_FIXED = 7 << 8;
		// rotatedPoint uses 100 for a full unit, so 100 * 7 * 256 / 100 = 1792, which is 7 << 8,
		// the same per-frame step as the speed.
		car.oldAddX = car.rotatedPoint[0] * 7 * 256 / 100;
		car.oldAddY = car.rotatedPoint[1] * 7 * 256 / 100;
	}

	/** Drives the car over checkpoint k's line through its middle, in track direction. */
	static void driveAcross(Car car, int k)
	{
		int n = Level.AIpoints.length;
		// Neighbours wrap around: for k 0 the previous point is n - 1.
		short[] m = Level.AIpoints[k], next = Level.AIpoints[(k + 1) % n], prev = Level.AIpoints[(k + n - 1) % n];
		double a = Math.atan2(next[1] - prev[1], next[0] - prev[0]);
		// The heading is rounded to a multiple of 9 degrees and brought into 0 to 359: -90 degrees
		// gives -10 * 9 + 360 = 270.
		int degrees = ((int) Math.round(Math.toDegrees(a) / 9) * 9 + 360) % 360;
		// The start is 12 px before the middle along the heading, so 5 frames at 7 px (35 px)
		// carry the car over the line.
		put(car, m[0] - (int) (12 * Math.cos(a)), m[1] - (int) (12 * Math.sin(a)), degrees);
		for (int i = 0; i < 5; i++)
			frame();
	}

	/** One race frame as Game's loop runs it, without painting. */
	static void frame()
	{
		Game.curFrame++;
		level.runFrame();
		level.runKeyPressed();
		// Clicks are cleared after keys are handled, so each click is seen by only one frame.
		MainCanvas.resetClicked();
	}
}
