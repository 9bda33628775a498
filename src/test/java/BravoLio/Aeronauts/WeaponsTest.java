/*
 * Runs a bench race and exercises combat and track items frame by frame. It fires at a still
 * opponent until it dies and respawns, then checks the score at the finish. It also covers shot
 * range against a wall, stronger picked-up weapons, pickups, pads, push zones, magnets, hazards
 * and the particle pool's limit. lineUp turns the two opponents' AI off so that they stay where
 * Bench.put leaves them; restore turns the AI back on and releases keys after each test.
 */
package BravoLio.Aeronauts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Shots, pickups, pads, zones, magnets, hazards and particles, on the bench. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeaponsTest
{
	// Taken again after each race(0), so they always refer to the current race's cars with IDs 1
	// and 2.
	private Car player, target, other;

	@Before
	public void bench() throws Exception
	{
		Bench.start();
		// Key state is cleared before the race so that nothing held in an earlier test carries
		// over.
		MainCanvas.resetPressed();
		MainCanvas.resetClicked();
		Bench.race(0);
		player = Level.playerCar;
		target = Level.carsById[1];
		other = Level.carsById[2];
	}

	@After
	public void restore()
	{
		target.nonPlayer = other.nonPlayer = true;
		MainCanvas.resetPressed();
	}

	/** Level's rows of shots ("weapons") or particles, by type. */
	private static int count(String rows, int type) throws Exception
	{
		// Reflection reaches Level's private arrays; shots keep their type in column 4 and
		// particles in column 0.
		Field f = Level.class.getDeclaredField(rows);
		f.setAccessible(true);
		int n = 0;
		for (int[] row : (int[][]) f.get(Bench.level))
			if (row[rows.equals("weapons") ? 4 : 0] == type)
				n++;
		return n;
	}

	/** The player braking on the start straight, the target still, dx px ahead of it, the other car still behind. */
	private void lineUp(int dx)
	{
		// Holding DOWN brakes the player so that it does not roll into the target.
		Aeronauts.mainCanvas.keyPressed(Bench.DOWN);
		target.nonPlayer = other.nonPlayer = false; // no AI: they stay where they are put and do not fire
		// The other car goes 48 px behind the player, out of the line of fire.
		Bench.put(other, player.positionX - 48, player.positionY, 0);
		other.currentSpeed_FIXED = other.oldAddX = other.oldAddY = 0;
		Bench.put(player, player.positionX, player.positionY, 0);
		Bench.put(target, player.positionX + dx, player.positionY, 0);
		// Speeds and last movement are zeroed so that neither car drifts.
		for (Car car : new Car[] {player, target})
			car.currentSpeed_FIXED = car.oldAddX = car.oldAddY = 0;
	}

	// Holds OK for the given number of frames and returns the health the target lost; for example,
	// a drop from 100 to 88 returns 12.
	private int fire(int frames)
	{
		int health = target.currentHealth;
		Aeronauts.mainCanvas.keyPressed(Bench.OK);
		for (int i = 0; i < frames; i++)
			Bench.frame();
		Aeronauts.mainCanvas.keyReleased(Bench.OK);
		return health - target.currentHealth;
	}

	@Test
	public void theFireKeyShootsAnOpponentDeadAndTheKillIsCountedAndScored() throws Exception
	{
		lineUp(64);
		// Fires up to 20 bursts of 8 frames with up to 33 idle frames after each; both loops stop
		// as soon as killFrame leaves -1.
		for (int shots = 0; shots < 20 && target.killFrame == -1; shots++)
		{
			assertTrue("a hit takes health", fire(8) > 0);
			assertEquals("no shot hits its owner", Car.FULL_HEALTH, player.currentHealth);
			for (int i = 0; i < 33 && target.killFrame == -1; i++)
				Bench.frame();
		}
		assertNotEquals("killed", -1, target.killFrame);
		assertEquals(1, player.registeredKills);
		assertEquals(0, target.registeredKills);
		assertEquals("kill bonus", 1, count("particles", 19));
		assertTrue("explosion", count("particles", 2) > 0);
		// Forty frames after the kill, the target must be back at full health.
		for (int i = 0; i < 40; i++)
			Bench.frame();
		assertEquals("respawned", -1, target.killFrame);
		assertEquals(Car.FULL_HEALTH, target.currentHealth);
		assertTrue(target.justRespawned());

		MainCanvas.resetPressed();
		int n = Level.checkPoints.length;
		// Puts the player at the last checkpoint of the last lap, so driving across the finish
		// ends the race.
		player.currentCheckPoint = Level.LAPS * n - 1;
		player.currentCheckPointModulo = n - 1;
		Bench.driveAcross(player, n - 1);
		for (int i = 0; i < 40; i++)
			Bench.frame();
		assertFalse(Level.ACTIVE_GAME);
		// The single kill adds SCORE_KILL to the 1200 points.
		assertEquals(1200 + Level.SCORE_KILL, player.totalPoints);
	}

	@Test
	public void shotsEndOnWallsAndPickedUpWeaponsHitHarder() throws Exception
	{
		lineUp(64);
		int standard = fire(10);
		assertTrue(standard > 0);
		assertEquals("the shot is gone after its hit", 0, count("weapons", 1));
		// Weapon 5 must do more than twice the standard damage, and a single burst must use it up.
		player.pickedUpWeapon = 5;
		int strong = fire(10);
		assertTrue("picked-up weapon " + strong + " vs standard " + standard, strong > 2 * standard);
		assertEquals("used up", Car.WEAPON_NONE, player.pickedUpWeapon);

		Bench.put(target, player.positionX, player.positionY + 64, 0);
		// The target is moved below the player, out of the way. The player faces 270, the wall
		// above it, since y grows downwards.
		Bench.put(player, player.positionX, player.positionY, 270); // facing the wall above
		player.currentSpeed_FIXED = player.oldAddX = player.oldAddY = 0;
		int y = player.positionY;
		// Walks up from the player to the first pixel off the road, which is where the wall
		// begins.
		while (Bench.drivable(player.positionX, y))
			y--;
		// Moves curFrame 41 frames ahead so the last burst's firing time lies well behind.
		Game.curFrame += 41;
		Bench.frame();
		Aeronauts.mainCanvas.keyPressed(Bench.OK);
		Bench.frame();
		assertEquals(1, count("weapons", 1));
		int frames = 0;
		while (count("weapons", 1) > 0 && frames++ < 40)
			Bench.frame();
		// The shot must vanish within one frame per 12 px of distance plus one; for example, a
		// wall 60 px away allows 6 frames.
		assertTrue("ends at the wall, " + (player.positionY - y) + " px away, after " + frames + " frames", frames <= (player.positionY - y) / 12 + 1);

		int fired = player.lastFiredWeapon[5];
		// Eleven shots credited to the other car must not change the player's lastFiredWeapon[5].
		for (int i = 1; i < 12; i++)
			Bench.level.addWeapon((short) 0, 0, 0, 0, 0, other.ID, 0);
		assertEquals("other cars' shots leave the player's wait alone", fired, player.lastFiredWeapon[5]);
	}

	@Test
	public void pickupsActAndAreTakenFromTheTrack() throws Exception
	{
		// The items go on the player's row, two or more columns past the start column.
		int x = (Level.startGoalIndex[0] + 2) << 5, y = player.positionY;
		int[] items = {23, 28, 25};
		player.currentHealth = 50;
		// Lays items 23, 28 and 25 on three tiles in a row, and after each frame the tile's top
		// byte must be 0 again. Together they give a shield, full health from 50 and picked-up
		// weapon 4.
		for (int i = 0; i < items.length; i++)
		{
			int tx = (x >> 5) + i, ty = y >> 5;
			Level.addItemLayer3_new(items[i], tx, ty, true);
			Bench.put(player, (tx << 5) + 16, y, 0);
			player.currentSpeed_FIXED = player.oldAddX = player.oldAddY = 0;
			Bench.frame();
			assertEquals("item " + items[i] + " taken", 0, Level.collideLayer(tx << 5, ty << 5) >>> 24);
		}
		assertTrue(player.hasShield);
		assertEquals(Car.FULL_HEALTH, player.currentHealth);
		assertEquals(4, player.pickedUpWeapon);
		// With the shield up, 50 damage still leaves health full.
		player.damage(50, 1, false);
		assertEquals("the shield blocks damage", Car.FULL_HEALTH, player.currentHealth);
	}

	@Test
	public void padsAndPushZonesActOnTheCarDrivingOverThem() throws Exception
	{
		int tx = Level.startGoalIndex[0] + 2, ty = player.positionY >> 5;
		Level.addItemLayer3_new(Level.ITEM_BOOST, tx, ty, true);
		// Puts the car 4 px into the pad's tile, two columns past the start column.
		Bench.put(player, (tx << 5) + 4, player.positionY, 0);
		Bench.frame();
		assertEquals("boost pad: nitro", Game.curFrame, player.nitroStartFrame);

		Level.addItemLayer3_new(Level.ITEM_FUEL, tx + 1, ty, true);
		// 36 px from the boost tile's left edge is 4 px into the next tile, the fuel pad.
		Bench.put(player, (tx << 5) + 36, player.positionY, 0);
		player.FUEL = 50;
		Bench.frame();
		assertTrue("fuel pad refuels", player.FUEL > 50);

		for (int zone = 7; zone <= 8; zone++)
		{
			// Each zone sits one tile further on and the car is put 2 px into it. After three
			// frames zone 7 must have moved the car up and zone 8 down.
			Level.addItemLayer2_new(zone, tx + 2, ty, true);
			int y = player.positionY;
			Bench.put(player, (tx << 5) + 66, y, 0);
			Bench.frame();
			Bench.frame();
			Bench.frame();
			assertTrue("zone " + zone + " pushes", zone == 7 ? player.positionY < y : player.positionY > y);
		}
	}

	@Test
	public void magnetsPullAndHazardsCostFuelButNotThroughTheShield() throws Exception
	{
		// On track 1 the first special item is a magnet. The player, braking, starts at the AI
		// middle point nearest to it and must end at least 2 px closer after five frames.
		Bench.race(1);
		int[] magnet = Level.specialItems[0];
		assertEquals(Level.ITEM_MAGNET, magnet[2]);
		short[] near = Level.AIpoints[0];
		for (short[] p : Level.AIpoints)
			if (Car.length(p[0] - magnet[0], p[1] - magnet[1]) < Car.length(near[0] - magnet[0], near[1] - magnet[1]))
				near = p;
		Aeronauts.mainCanvas.keyPressed(Bench.DOWN);
		Bench.put(player, near[0], near[1], 0);
		player.currentSpeed_FIXED = player.oldAddX = player.oldAddY = 0;
		int before = Car.length(magnet[0] - player.positionX, magnet[1] - player.positionY);
		for (int i = 0; i < 5; i++)
			Bench.frame();
		assertTrue(player.nearMagnet);
		assertTrue("pulled", Car.length(magnet[0] - player.positionX, magnet[1] - player.positionY) < before - 2);

		// On track 2 the first special item is a hazard. One frame on it must cost at least 2
		// fuel, and with a fresh shield at most 1.
		Bench.race(2);
		int[] hazard = Level.specialItems[0];
		assertEquals(Level.ITEM_HAZARD, hazard[2]);
		Bench.put(player, hazard[0], hazard[1], 0);
		player.currentSpeed_FIXED = player.oldAddX = player.oldAddY = 0;
		int fuel = player.FUEL;
		Bench.frame();
		assertTrue("zapped", player.FUEL <= fuel - 2);
		player.hasShield = true;
		player.shieldStartFrame = Game.curFrame;
		fuel = player.FUEL;
		Bench.frame();
		assertTrue("shielded", player.FUEL >= fuel - 1);
	}

	@Test
	public void addParticleKeepsOnlyForcedParticlesWhenFull() throws Exception
	{
		// A thousand unforced type-0 particles fill the pool, and -1 marks a free row, so none is
		// left.
		for (int i = 0; i < 1000; i++)
			Bench.level.addParticle((short) 0, 100, 100, 0, 0, false);
		assertEquals("full", 0, count("particles", -1));
		int trail = count("particles", 0);
		// When the pool is full, an unforced particle is dropped, while a forced one takes the
		// place of one trail particle.
		Bench.level.addParticle((short) 5, 100, 100, 0, 0, false);
		assertEquals(0, count("particles", 5));
		Bench.level.addParticle((short) 19, 100, 100, 0, 0, true);
		assertEquals(1, count("particles", 19));
		assertEquals(trail - 1, count("particles", 0));
	}
}
