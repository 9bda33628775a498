/*
 * Plays the first Grand Prix track twice on the bench. A loss gives third place and 400 points; OK
 * brings the retry popup, and accepting it reloads the same track with those points taken back and
 * nothing unlocked. A win then gives 1200 points, moves on to the second track's screen, and
 * stores the unlock, stage and points in RMS. finish() puts every car on its last checkpoint and
 * runs loop passes until the player is over the line.
 */
package BravoLio.Aeronauts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A Grand Prix through Game's menus, on the bench. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrandPrixTest
{
	/** The cars start their last checkpoint; the player brakes until the others are over the line if it is to lose. */
	private static void finish(Car... order) throws Exception
	{
		int n = Level.checkPoints.length;
		for (Car car : order)
		{
			car.currentCheckPoint = Level.LAPS * n - 1;
			car.currentCheckPointModulo = n - 1;
		}
		// The player brakes only when it is not meant to win; DOWN stays held across the passes
		// below.
		boolean braking = order[0] != Level.playerCar;
		if (braking)
			Aeronauts.mainCanvas.keyPressed(Bench.DOWN);
		// At most 300 passes, so a race that never finishes fails on the assertion instead of
		// hanging.
		for (int i = 0; i < 300 && !Level.playerCar.GOAL_REACHED; i++)
		{
			Bench.step(1);
			// order[order.length - 2] is the car just before the last, so with the player last,
			// braking stops once both others are in.
			if (braking && order[order.length - 2].GOAL_REACHED)
			{
				Aeronauts.mainCanvas.keyReleased(Bench.DOWN);
				braking = false;
			}
		}
		// nextGoal is the finishing place: last of 3 gives 3.
		assertEquals(java.util.Arrays.asList(order).indexOf(Level.playerCar) + 1, Level.playerCar.nextGoal);
		Bench.step(80); // race over, then the rank screen
		assertEquals(Game.STATE_MENU_SHOW_RANK, Game.currentGameState);
	}

	@Test
	public void aWinAdvancesUnlocksAndSavesALossOffersTheRetryWhichTakesThePointsBack() throws Exception
	{
		Bench.start();
		// A fresh start holds -1 under sg.
		assertEquals(-1, RMS.getAsInteger("sg"));
		Bench.menu(0); // Grand Prix
		Bench.key(Bench.OK, 45); // car
		Bench.key(Bench.OK, 45); // first track: the race
		assertEquals(Game.STATE_GAME_RUNNING, Game.currentGameState);
		assertEquals(Game.GPtracks[0], Level.currentLoadedLevel);
		Car player = Level.playerCar, a = Level.carsById[1], b = Level.carsById[2];

		finish(a, b, player);
		assertEquals(3, player.currentScoreRank);
		// Third place scores 400 here and first place 1200.
		assertEquals(400, player.alltimeTotalPoints);
		// OK on the rank screen after a loss brings the retry popup.
		Bench.key(Bench.OK, 5);
		assertTrue("retry?", Game.showingPopUp);
		Bench.key(Bench.OK, 45);
		assertEquals(Game.STATE_GAME_RUNNING, Game.currentGameState);
		assertTrue(Level.ACTIVE_GAME);
		assertEquals(Game.GPtracks[0], Level.currentLoadedLevel);
		assertEquals("the lost race's points are taken back", 0, player.alltimeTotalPoints);
		// The retry leaves ul at 0: nothing is unlocked by a lost race.
		assertEquals(0, RMS.getAsInteger("ul"));

		finish(player, a, b);
		assertEquals(1, player.currentScoreRank);
		assertEquals(1200, player.alltimeTotalPoints);
		Bench.key(Bench.OK, 45);
		// State 30 is the next track's screen.
		assertEquals("the next track's screen", 30, Game.currentGameState); // Game.STATE_MENU_SHOW_TRACK
		assertEquals(1, Game.currentGPtrack);
		assertEquals(Game.GPtracks[1], Game.currentShownTrack);
		assertEquals("unlocked", 1, RMS.getAsInteger("ul"));
		assertEquals("saved", 1, RMS.getAsInteger("sg"));
		assertEquals(1200, RMS.getAsInteger("sgac"));
		Bench.key(Bench.OK, 45);
		// The asserted value is 1 - 5, that is -4, once the second stage starts.
		assertEquals("the opponents get harder by stage", 1 - 5, Car.AIDifficultyLevel);
	}
}
