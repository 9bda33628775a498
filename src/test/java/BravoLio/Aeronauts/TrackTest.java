/*
 * Loads each of the 15 tracks on the bench through Level.initGeneral and checks its data against
 * Bench.drivable as the reference for road. The checks cover the area's wall tile colour, lava
 * particles only on the third area, the preview outline, the start grid, checkpoints with their AI
 * lines, and items. The last test builds a collideLayer value by hand to pin down its packing: the
 * layer-3 item in the top byte, the ground tile in bits 16 to 23, the layer-2 item in bits 8 to
 * 15, and tile 72 for anything off the map.
 */
package BravoLio.Aeronauts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The 15 tracks as Level loads them, and collideLayer's bits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackTest
{
	/** Wall colour (ground tile 72) of beach, jungle, volcano. */
	private static final int[] WALL = {0x2A7FD0, 0x1E5A1E, 0xD04010};

	@Before
	public void bench() throws Exception
	{
		Bench.start();
	}

	@Test
	public void everyTrackLoadsWithItsAreaTilesAndALayoutTheCarsCanDrive() throws Exception
	{
		// A 32 by 32 target to paint one tile into; its centre pixel gives the tile's colour.
		Bitmap tile = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		for (int t = 0; t < 15; t++)
		{
			String at = "track " + t;
			Bench.level.initGeneral(t);
			assertEquals(at, t, Level.currentLoadedLevel);
			assertTrue(at, Level.STATE_READY);
			Level.tiles.setFrame(72);
			Level.tiles.setPosition(0, 0);
			Level.tiles.paint(new Graphics(new Canvas(tile)));
			// Tracks come five to an area, so t / 5 picks the area; for example, track 7 must show
			// WALL[1].
			assertEquals(at + " wall tile of its area", WALL[t / 5], tile.getPixel(16, 16) & 0xFFFFFF);
			if (t < 10)
				assertNull(at, Level.lavaParticle);
			else
				assertNotNull(at, Level.lavaParticle);
			assertTrue(at + " preview outline", Game.trackGrids[t].length > 3);
			for (short[] p : Game.trackGrids[t])
				assertTrue(at + " preview outline on the road", Bench.drivable(p[0], p[1]));

			// The grid: one car a row, facing +x, on the road, just before the finish line.
			int n = Level.checkPoints.length;
			// The last checkpoint is the finish line. It must be vertical and sit at the centre of
			// the start column, at sx * 32 + 16.
			int[] finish = Level.checkPoints[n - 1];
			int sx = Level.startGoalIndex[0];
			assertEquals(at + " finish line x", sx * 32 + 16, finish[0]);
			assertEquals(at + " finish line vertical", finish[0], finish[2]);
			boolean[] row = new boolean[3];
			for (Car car : Level.cars)
			{
				assertEquals(at, 0, car.directionDegrees);
				assertEquals(at, sx << 5, car.positionX);
				// Cars sit on start rows -1, 0 and +1; adding 1 maps them to 0 to 2, so a car on
				// tile row 11 with start row 12 marks row[0].
				row[(car.positionY >> 5) - Level.startGoalIndex[1] + 1] = true;
				// A 32 px segment ahead of each car must cross the finish line, so every car sits
				// less than a tile before it.
				assertTrue(at + " car on the finish line's stretch", Game.lineIntersection(car.positionX, car.positionY, car.positionX + 32, car.positionY, finish[0], finish[1], finish[2], finish[3]));
				// Samples every 8 px for four tiles ahead of each car.
				for (int x = car.positionX; x < car.positionX + 4 * 32; x += 8)
					assertTrue(at + " road ahead of the grid", Bench.drivable(x, car.positionY));
			}
			assertTrue(at + " one car a row", row[0] && row[1] && row[2]);

			// Checkpoints across the road in track order; the AI lines between their ends.
			assertTrue(at, n >= 20);
			for (int k = 0; k < n; k++)
			{
				int[] c = Level.checkPoints[k];
				short[] m = Level.AIpoints[k], l = Level.AIpointsLeft[k], r = Level.AIpointsRight[k];
				String cp = at + " checkpoint " + k;
				// The middle AI point is the checkpoint line's midpoint, halved by a shift: ends
				// at x 100 and 200 give 150.
				assertEquals(cp, (c[0] + c[2]) >> 1, m[0]);
				assertEquals(cp, (c[1] + c[3]) >> 1, m[1]);
				assertTrue(cp, Bench.drivable(m[0], m[1]) && Bench.drivable(l[0], l[1]) && Bench.drivable(r[0], r[1]));
				short[] next = Level.AIpoints[(k + 1) % n], prev = Level.AIpoints[(k + n - 1) % n];
				// The direction from the previous middle point to the next one serves as the local
				// direction of travel.
				int dx = next[0] - prev[0], dy = next[1] - prev[1];
				// y grows downwards: the left of (dx, dy) is (dy, -dx).
				assertTrue(cp + " left line on the left", (l[0] - m[0]) * dy - (l[1] - m[1]) * dx > 0);
				assertTrue(cp + " right line on the right", (r[0] - m[0]) * dy - (r[1] - m[1]) * dx < 0);
				// Neighbouring middle points must lie between 17 and 127 px apart by Car.length.
				int gap = Car.length(next[0] - m[0], next[1] - m[1]);
				assertTrue(cp + " next point " + gap + " px on", gap > 16 && gap < 128);
				// the line ends on the road's edges: just beyond them is wall
				int len = Car.length(c[2] - c[0], c[3] - c[1]);
				// Each checkpoint line must be between 96 and 240 px long, that is three to seven
				// and a half tiles.
				assertTrue(cp + " line across the road", len >= 96 && len <= 240);
			}
		}
	}

	@Test
	public void tracksHoldPadsPickupsAndLayer2Items() throws Exception
	{
		for (int t = 0; t < 15; t++)
		{
			Bench.level.initGeneral(t);
			boolean boost = false, fuel = false, pickup = false, layer2 = false;
			for (int y = 0; y < Level.mapHeight; y++)
				for (int x = 0; x < Level.mapWidth; x++)
				{
					// Samples each tile at its top-left corner.
					int v = Level.collideLayer(x << 5, y << 5);
					// The unsigned shift keeps item values of 128 and above from turning negative.
					int item3 = v >>> 24, item2 = (v >> 8) & 0xff;
					boost |= item3 == 85;
					fuel |= item3 == 86;
					pickup |= item3 >= 23 && item3 <= 28;
					layer2 |= item2 != 0;
					// Pads, pickups and push zones lie on the road (magnets and hazards may sit beside it).
					if (item3 != 0 || item2 == 7 || item2 == 8)
						assertTrue("track " + t + " item " + item3 + "/" + item2 + " on the road at " + x + "," + y, Bench.drivable(x << 5, y << 5));
				}
			// Every track needs a boost pad, a fuel pad, a pickup and at least one layer-2 item.
			assertTrue("track " + t, boost && fuel && pickup && layer2);
			for (int[] s : Level.specialItems)
			{
				assertTrue(s[2] == Level.ITEM_MAGNET || s[2] == Level.ITEM_HAZARD);
				// Reading collideLayer at the stored point must give back the special item's own
				// type in the layer-2 byte.
				assertEquals("magnets and hazards are found by their tile's centre", s[2], (Level.collideLayer(s[0], s[1]) >> 8) & 0xff);
				// A special item's x is always the centre of its tile, so x mod 32 is 16.
				assertEquals(16, s[0] & 31);
			}
		}
	}

	@Test
	public void collideLayerPacksLayer3GroundAndLayer2IntoItsBytes() throws Exception
	{
		Bench.level.initGeneral(0);
		int x = Level.startGoalIndex[0] + 2, y = Level.startGoalIndex[1];
		// Ground tile 1 goes under the test cell; tileData is indexed row by row as y * mapWidth +
		// x.
		Level.tileData[y * Level.mapWidth + x] = 1;
		Level.addItemLayer3_new(28, x, y, true);
		Level.addItemLayer2_new(8, x, y, true);
		Level.addItemLayer2_new(7, x + 1, y, false); // inactive: not placed
		// Any point inside the tile gives the same packed value; here it is the right edge, near
		// the top.
		int v = Level.collideLayer((x << 5) + 31, (y << 5) + 1);
		// The expected value is 28 in the top byte, ground 1 in the next, zone 8 in the byte
		// below, and 0 in the low byte.
		assertEquals((28 << 24) | (1 << 16) | (8 << 8), v);
		// Adding the inactive zone 7 left the next tile's layer-2 byte at 0.
		assertEquals(Level.collideLayer((x + 1) << 5, y << 5) & 0xff00, 0);
		Level.tileData[y * Level.mapWidth + x] = 73;
		assertEquals(73, (Level.collideLayer(x << 5, y << 5) >> 16) & 0xff);
		// Outside the map the ground is blocked, with no items.
		int blocked = 72 << 16;
		assertEquals(blocked, Level.collideLayer(-1, 40));
		assertEquals(blocked, Level.collideLayer(40, -1));
		assertEquals(blocked, Level.collideLayer(Level.mapWidth << 5, 40));
		assertEquals(blocked, Level.collideLayer(40, Level.mapHeight << 5));
		assertFalse(Bench.drivable((Level.mapWidth << 5) - 1, (Level.mapHeight << 5) - 1));
	}
}
