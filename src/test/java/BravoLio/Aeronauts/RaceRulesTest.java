/*
 * Checks the race's rules through Bench, mostly with frame() and no painting, on the one static
 * game that every test shares. The @Before method makes sure the game is built and clears held
 * keys, clicks and pause left by the previous test. Tests cover a quick race from the menus to the
 * rank screen, the start hold during ready and countdown, steering, brake, boost, fire and pause,
 * sound after hiding, wall bumps, checkpoint order and laps, ranking, scoring with kills, and
 * point resets.
 */
package BravoLio.Aeronauts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The race, frame by frame on the bench. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceRulesTest
{
	@Before
	public void bench() throws Exception
	{
		// Bench builds the game only once, so the lines after it reset what earlier tests left
		// behind.
		Bench.start();
		MainCanvas.resetPressed();
		MainCanvas.resetClicked();
		Game.paused = false;
	}

	// The key goes down before the first frame and up after the last, so it is held for exactly
	// that many frames.
	private static void hold(int code, int frames)
	{
		Aeronauts.mainCanvas.keyPressed(code);
		for (int i = 0; i < frames; i++)
			Bench.frame();
		Aeronauts.mainCanvas.keyReleased(code);
	}

	@Test
	public void quickRaceRunsThroughTheMenusToTheFinishAndTheRankScreen() throws Exception
	{
		Bench.menu(1); // quick race
		Bench.key(Bench.OK, 45); // difficulty
		Bench.key(Bench.OK, 45); // car
		Bench.key(Bench.OK, 45); // track: the race
		assertEquals(Game.STATE_GAME_RUNNING, Game.currentGameState);
		assertTrue(Level.ACTIVE_GAME);
		assertEquals(Game.GPtracks[0], Level.currentLoadedLevel);
		Car player = Level.playerCar;
		int n = Level.checkPoints.length;
		// The player starts its last checkpoint: the finish line just ahead of the grid.
		player.currentCheckPoint = Level.LAPS * n - 1;
		player.currentCheckPointModulo = n - 1;
		// At most 400 passes, so a race that never finishes fails on the assertion instead of
		// hanging.
		for (int i = 0; i < 400 && !player.GOAL_REACHED; i++)
			Bench.step(1);
		assertTrue(player.GOAL_REACHED);
		assertEquals(Game.STATE_GAME_RUNNING, Game.currentGameState);
		// 80 passes take the game from the finish to the rank screen.
		Bench.step(80);
		assertEquals(Game.STATE_MENU_SHOW_RANK, Game.currentGameState);
		assertFalse(Level.ACTIVE_GAME);
		// First place scores 1200. The others' points are sorted before comparing, because
		// Level.cars follows race order.
		assertEquals(1200, player.totalPoints);
		assertEquals(1200, player.alltimeTotalPoints);
		assertEquals(1, player.currentScoreRank);
		int[] points = {Level.cars[0].totalPoints, Level.cars[1].totalPoints, Level.cars[2].totalPoints};
		Arrays.sort(points);
		assertArrayEquals(new int[] {400, 800, 1200}, points);
		// In a quick race, OK on the rank screen goes back to the main menu.
		Bench.key(Bench.OK, 45);
		assertEquals(Game.STATE_MENU_MAIN, Game.currentGameState);
	}

	@Test
	public void readyAndCountdownHoldEveryCarThenTheRaceStarts() throws Exception
	{
		// Loads the track directly instead of through Bench.race, so the ready phase is seen from
		// its first frame; start positions are kept by car ID.
		Bench.level.initGeneral(0);
		Level.ACTIVE_GAME = true;
		Game.currentGameState = Game.STATE_GAME_RUNNING;
		int[] x = new int[3], y = new int[3];
		for (Car car : Level.cars)
		{
			x[car.ID] = car.positionX;
			y[car.ID] = car.positionY;
		}
		// LEFT is held from the start and UP is pressed every frame; during ready and countdown
		// neither may turn a car or start nitro.
		Aeronauts.mainCanvas.keyPressed(Bench.LEFT);
		int ready = 0, countdown = 0;
		// t == 0 lets the first pass run even if neither flag is set before the first frame.
		for (int t = 0; t < 400 && (t == 0 || Level.STATE_READY || Level.STATE_COUNTDOWN); t++)
		{
			assertTrue(Level.STATE_READY != Level.STATE_COUNTDOWN);
			// Ready frames must all come before the first countdown frame.
			assertTrue("ready, then the countdown", Level.STATE_READY ? countdown == 0 : ready > 0);
			ready += Level.STATE_READY ? 1 : 0;
			countdown += Level.STATE_COUNTDOWN ? 1 : 0;
			for (Car car : Level.cars)
			{
				assertEquals(x[car.ID], car.positionX);
				assertEquals(y[car.ID], car.positionY);
				assertEquals(0, car.directionDegrees);
				assertEquals(-1, car.nitroStartFrame);
			}
			Aeronauts.mainCanvas.keyPressed(Bench.UP);
			Bench.frame();
		}
		assertTrue("3-2-1", countdown >= 3);
		assertFalse(Level.STATE_READY || Level.STATE_COUNTDOWN);
		// LEFT, still held when the race starts, turns the player one 9-degree step: 0 - 9 wraps
		// to 351.
		assertEquals(351, Level.playerCar.directionDegrees);
		Aeronauts.mainCanvas.keyReleased(Bench.LEFT);
		for (int t = 0; t < 20; t++)
			Bench.frame();
		for (Car car : Level.cars)
			assertTrue("car " + car.ID + " drives", Car.length(car.positionX - x[car.ID], car.positionY - y[car.ID]) > 10);
	}

	@Test
	public void keysSteerBrakeBoostFireAndPause() throws Exception
	{
		Bench.race(0);
		Car player = Level.playerCar;
		hold(Bench.LEFT, 1);
		// Each frame of LEFT or RIGHT turns 9 degrees: one LEFT gives 351, then two RIGHT frames
		// give 360, which wraps to 0, then 9.
		assertEquals(351, player.directionDegrees);
		hold(Bench.RIGHT, 2);
		assertEquals(9, player.directionDegrees);
		for (int i = 0; i < 10; i++)
			Bench.frame();
		// Speed is fixed point: 2 << 8 = 512 is 2 px a frame, so the car gains speed with no key
		// held.
		assertTrue("drives by itself", player.currentSpeed_FIXED > 2 << 8);
		Aeronauts.mainCanvas.keyPressed(Bench.DOWN);
		Bench.frame();
		// DOWN sets the emergency brake on its first frame, and speed is 0 on the next.
		assertTrue(player.emergencyBrake);
		Bench.frame();
		assertEquals(0, player.currentSpeed_FIXED);
		Bench.frame();
		assertEquals("held: stays stopped", 0, player.currentSpeed_FIXED);
		Aeronauts.mainCanvas.keyReleased(Bench.DOWN);
		Bench.frame();
		Bench.frame();
		// Two frames after DOWN is released, the car is moving again.
		assertTrue(player.currentSpeed_FIXED > 0);
		hold(Bench.UP, 1);
		// UP starts nitro on the frame it is handled.
		assertEquals(Game.curFrame, player.nitroStartFrame);
		hold(Bench.OK, 1);
		// lastFiredWeapon[4] holds the shot type and [5] the frame it was fired.
		assertEquals(1, player.lastFiredWeapon[4]); // car type 0 fires shot type 1
		assertEquals(Game.curFrame, player.lastFiredWeapon[5]);
		assertFalse(Game.paused);
		hold(Bench.BACK, 1);
		assertTrue(Game.paused);
	}

	@Test
	public void aSoundCutWhenTheAppIsHiddenPlaysOnWhenItIsBack() throws Exception
	{
		Bench.menu(1); // quick race: the difficulty menu
		// Each new player gets a 1000 ms length, so it can play under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		GameAudio.stopSounds(); // new players, none playing
		Aeronauts.mainCanvas.showNotify();
		assertTrue(GameAudio.playSound(GameAudio.SFX_PICKUP));
		android.media.MediaPlayer sound = GameAudio.currentPlayer;
		// The same player object must stop on hide and resume on show, not be replaced by a new
		// one.
		Aeronauts.mainCanvas.hideNotify();
		assertFalse(sound.isPlaying());
		Aeronauts.mainCanvas.showNotify();
		assertTrue("plays on", sound.isPlaying());
	}

	@Test
	public void aWallBumpBacksOutOnTheBlockedAxisAndTheCarSlidesOn() throws Exception
	{
		Bench.race(0);
		Car player = Level.playerCar;
		// Tiles are 32 px (<< 5), so x is 48 px into the start tile's column; y climbs until both
		// points 8 px above, at x and at x + 32, are blocked.
		int x = (Level.startGoalIndex[0] << 5) + 48, y = player.positionY;
		while (Bench.drivable(x, y - 8) || Bench.drivable(x + 32, y - 8))
			y--;
		y += 2; // the car's box is 2 px below the wall
		Bench.put(player, x, y, 315); // up and right, into the wall
		Bench.frame();
		// The blocked y move is undone while x still advances, so the car slides along the wall.
		assertEquals("backed out of the wall", y, player.positionY);
		assertTrue("slides on along it", player.positionX > x + 2);
		// The bump stops the car and costs health.
		assertEquals(0, player.currentSpeed_FIXED);
		assertTrue("the bump hurts", player.currentHealth < Car.FULL_HEALTH);
	}

	@Test
	public void checkpointsCountInOrderAndLapsEndInTheGoal() throws Exception
	{
		Bench.race(0);
		Car player = Level.playerCar;
		int n = Level.checkPoints.length;
		Bench.driveAcross(player, 1);
		// Lines count only in order: crossing 1 while at 0 is ignored.
		assertEquals("checkpoint 1 before 0 does not count", 0, player.currentCheckPoint);
		Bench.driveAcross(player, 0);
		assertEquals(1, player.currentCheckPoint);
		assertEquals(1, player.currentCheckPointModulo);
		// Crossing the last passed line again adds nothing.
		Bench.driveAcross(player, 0);
		assertEquals("a passed line does not count again", 1, player.currentCheckPoint);
		Bench.driveAcross(player, 1);
		assertEquals(2, player.currentCheckPoint);

		player.currentCheckPoint = n - 1;
		player.currentCheckPointModulo = n - 1;
		Bench.driveAcross(player, n - 1);
		// currentCheckPoint counts lines over the whole race and currentCheckPointModulo is the
		// index within the lap; finishing a lap wraps the index to 0 while the count reaches n.
		assertEquals("a lap wraps to checkpoint 0", 0, player.currentCheckPointModulo);
		assertEquals(n, player.currentCheckPoint);
		assertFalse(player.GOAL_REACHED);

		player.currentCheckPoint = Level.LAPS * n - 1;
		player.currentCheckPointModulo = n - 1;
		Bench.driveAcross(player, n - 1);
		// The goal is reached when the count hits LAPS * n; with LAPS 3 and 10 checkpoints that
		// would be 30.
		assertEquals(Level.LAPS * n, player.currentCheckPoint);
		assertTrue(player.GOAL_REACHED);
		assertEquals("first to finish", 1, player.nextGoal);
		// The race stays active after the player finishes; it ends later, when the loop passes run
		// on.
		assertTrue(Level.ACTIVE_GAME);
	}

	@Test
	public void raceOrderFollowsProgressAndFinishedCarsLead() throws Exception
	{
		Bench.race(0);
		Car player = Level.playerCar, a = Level.carsById[1], b = Level.carsById[2];
		// Race order compares checkpoint counts first, so a leads with 5; the player and b tie at
		// 3, and b, put at AIpoints[2], wins the tie by being nearer checkpoint 3.
		a.currentCheckPoint = a.currentCheckPointModulo = 5;
		player.currentCheckPoint = player.currentCheckPointModulo = 3;
		b.currentCheckPoint = b.currentCheckPointModulo = 3;
		short[] p = Level.AIpoints[2];
		Bench.put(b, p[0], p[1], 0); // nearer to checkpoint 3 than the player on the grid
		Bench.frame();
		assertSame(a, Level.cars[0]);
		assertSame(b, Level.cars[1]);
		// Level.cars is re-sorted into race order each frame, and currentRank is 1-based.
		assertSame(player, Level.cars[2]);
		assertEquals(1, a.currentRank);
		assertEquals(2, b.currentRank);
		assertEquals(3, player.currentRank);
		// A finished car ranks ahead of every car still racing, whatever its checkpoints.
		player.GOAL_REACHED = true;
		player.nextGoal = 1;
		Bench.frame();
		assertEquals(1, player.currentRank);
		assertEquals(2, a.currentRank);
	}

	@Test
	public void endRaceScoresPlacesAndKillsAndShowsTheRanks() throws Exception
	{
		Bench.menu(1); // a quick race from the menus, so Game is in the race
		Bench.key(Bench.OK, 45);
		Bench.key(Bench.OK, 45);
		Bench.key(Bench.OK, 45); // the race, still getting ready
		Car player = Level.playerCar, a = Level.carsById[1], b = Level.carsById[2];
		int n = Level.checkPoints.length;
		// 1000 earlier points plus 1200 for the win give 2200.
		player.alltimeTotalPoints = 1000;
		a.currentCheckPoint = a.currentCheckPointModulo = 10;
		b.currentCheckPoint = b.currentCheckPointModulo = 5;
		b.registeredKills = 5; // third, but its kills put it before the second
		player.currentCheckPoint = Level.LAPS * n - 1;
		player.currentCheckPointModulo = n - 1;
		for (int i = 0; i < 400 && !player.GOAL_REACHED; i++)
			Bench.step(1);
		assertTrue(player.GOAL_REACHED);
		assertTrue(Level.ACTIVE_GAME);
		Bench.step(80);
		assertFalse(Level.ACTIVE_GAME);
		assertEquals(Game.STATE_MENU_SHOW_RANK, Game.currentGameState);
		assertEquals(3, b.currentRank);
		assertEquals(1200, player.totalPoints);
		assertEquals(2200, player.alltimeTotalPoints);
		assertEquals(800, a.totalPoints);
		// Kill points are added on top of the place score.
		assertEquals(400 + 5 * Level.SCORE_KILL, b.totalPoints);
		// currentScoreRank orders by total points, so b's kill points lift it above a while its
		// place rank stays 3.
		assertEquals(1, player.currentScoreRank);
		assertEquals(2, b.currentScoreRank);
		assertEquals(3, a.currentScoreRank);
	}

	@Test
	public void resetCarsFullClearsAndResetCarsOneBackTakesTheLastRaceBack()
	{
		for (Car car : Level.cars)
		{
			car.totalPoints = 800;
			car.alltimeTotalPoints = 2000;
			car.registeredKills = 2;
		}
		// Taking the last race back subtracts its points from the all-time total, 2000 - 800 =
		// 1200, and clears the race's points.
		Level.resetCarsOneBack();
		for (Car car : Level.cars)
		{
			assertEquals(0, car.totalPoints);
			assertEquals(1200, car.alltimeTotalPoints);
		}
		// A full reset zeroes race points, all-time points and kills.
		Level.resetCarsFull();
		for (Car car : Level.cars)
		{
			assertEquals(0, car.totalPoints);
			assertEquals(0, car.alltimeTotalPoints);
			assertEquals(0, car.registeredKills);
		}
	}
}
