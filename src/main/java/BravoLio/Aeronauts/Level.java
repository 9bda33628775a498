/*
 * Runs a race on a map of 32-pixel tiles. initGeneral loads the track, builds the AI lines from
 * the checkpoints and puts the cars on the grid. Each frame, runFrame moves the cars, pushes them
 * out of walls, counts checkpoints and meets items, then moves shots and particles, re-ranks the
 * cars and eases the camera. paint draws tiles, items, cars, shots, particles and the display in
 * that order. Most state is static and shared with Car, Setup and Game, and the race phase is
 * worked out from the frames since startFrame.
 */
package BravoLio.Aeronauts;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The race: the track's layers, the cars, shots and particles, the camera and the race display.
 * Tiles are 32 px, so world pixels shift by 5 to tiles.
 */
public class Level {
	static final int LAPS = 3;

	/** Race points for each kill. */
	static int SCORE_KILL = 100;

	/**
	 * endRace runs only while this is set and clears it, so a race ends once.
	 */
	static boolean ACTIVE_GAME = false;

	/**
	 * runFrame recomputes this every frame from the frames since startFrame; it is set for the
	 * first READY_FRAMES frames.
	 */
	static boolean STATE_READY = false;

	/**
	 * Set for the 3 * COUNT_FRAMES frames after Ready. The cars are not re-ranked while either
	 * this or STATE_READY is set.
	 */
	static boolean STATE_COUNTDOWN = false;

	/** Game.paint calls renderBackBuffer before the first race frame is drawn. */
	static boolean backbuffer = true;

	/** The cars in race order: cars[0] leads. */
	static Car[] cars;

	/**
	 * Stays in ID order while cars is re-sorted, so a shot's owner ID still finds its car.
	 */
	static Car[] carsById;

	static Car playerCar;

	/** The AI lines: the middle of each checkpoint line, and points halfway to its left and right ends. */
	static short[][] AIpoints, AIpointsLeft, AIpointsRight;

	/** Rows x, y, x1, y1: a line across the track, in track order; the last one is the finish line. */
	static int[][] checkPoints;

	static int[] startGoalIndex = new int[2];

	/**
	 * Ground tile id for each cell, in rows of mapWidth. Ids of GROUND_BLOCKED and up stop cars
	 * and shots.
	 */
	static int[] tileData;

	static int tileWidth, tileHeight, mapWidth, mapHeight;

	static int currentLoadedLevel = -1;

	/** Rows world x, y (centre) and item id of the magnets and hazards. */
	static int[][] specialItems = new int[0][3];

	/**
	 * Only its x and y follow the camera; its size is the screen's.
	 */
	static Rectangle cameraView;

	/**
	 * The world pixel at the screen's top-left corner, which updateCamera keeps inside the map.
	 */
	static int topLeftX, topLeftY;

	static Sprite tiles, specialStuff, specialEnemy, lavaParticle, pauseDither, positions, shieldBall;

	/** The in-game chunk, indexed by Setup's RES_ slots. */
	private static Sprite[] ingame;

	/** Layer-2 and layer-3 item ids by cell, 0 for none. */
	private static int[] layer2, layer3;

	/**
	 * Collects magnet and hazard rows while a level file loads; initGeneral then copies them into
	 * specialItems.
	 */
	private static Vector specialItemList = new Vector();

	static final int GROUND_BLOCKED = 72;

	static final int ITEM_START = 84, ITEM_MAGNET = 9, ITEM_HAZARD = 10, ITEM_BOOST = 85, ITEM_FUEL = 86;

	/**
	 * Half the side of the square a car takes up in wall tests.
	 */
	private static final int CAR_RADIUS = 8;

	/**
	 * Frame counts: 40 showing Ready, 20 for each countdown digit, and 40 after the player
	 * finishes before endRace runs.
	 */
	private static final int READY_FRAMES = 40, COUNT_FRAMES = 20, RACE_OVER_FRAMES = 40;

	private static final int PARTICLE_LAVA = 3;

	/**
	 * initGeneral sets this and renderBackBuffer clears it.
	 */
	boolean firstDraw = false;

	/**
	 * Game.curFrame at the moment the track was set up; every race phase is measured from it.
	 */
	private int startFrame;

	/**
	 * Cars finished so far; the next car to finish gets this plus one as its place.
	 */
	private int finishedCars;

	/**
	 * -1 until the player finishes, then the frame in which it did.
	 */
	private int raceOverFrame;

	/**
	 * Frames in a row in which the player has headed away from its next AI point.
	 */
	private int wrongWayFrames;

	/**
	 * -1 until the player starts its last lap.
	 */
	private int finalLapFrame;

	/** Shot rows: x, y, x velocity, y velocity (px per frame), type (-1 none), frame fired, owner ID, degrees. */
	private int[][] weapons = new int[12][10];

	/** Particle rows: type (-1 none), x and y (fixed point), x and y velocity (fixed point), start frame, life. */
	private int[][] particles = new int[48][7];

	/**
	 * Reused on every paint to sort a copy of cars without changing the race order.
	 */
	private Car[] paintOrder;

	public Level(boolean loadSprites) {
		if (loadSprites) {
			// The in-game sprites and Game.spriteArray are filled only when loadSprites is set; a
			// Level built without them has no sprites to paint.
			Setup.loadChunk(Setup.RES_CHUNK_GENERAL_INGAME);
			ingame = Setup.currentLoadedChunk;
			pauseDither = ingame[Setup.RES_pauseDither];
			positions = ingame[Setup.RES_positions];
			shieldBall = ingame[Setup.RES_shieldBall];
			Game.spriteArray = new Sprite[] { ingame[Setup.RES_pick_health], ingame[Setup.RES_pick_shield], ingame[Setup.RES_pick_blue], ingame[Setup.RES_pick_red], ingame[Setup.RES_pick_yellow], ingame[Setup.RES_genRoad], ingame[Setup.RES_genRoad] };
		}
		// The player and two opponents, each of another car type. Their IDs index carsById.
		cars = new Car[3];
		carsById = new Car[cars.length];
		for (int i = 0; i < cars.length; i++) {
			cars[i] = new Car(i != 0, i + 1, i);
			cars[i].ID = i;
			carsById[i] = cars[i];
		}
		playerCar = cars[0];
		paintOrder = new Car[cars.length];
		// Marks every shot row and particle row as free.
		clearShotsAndParticles();
	}

	/**
	 * Called while a level file loads. The layer is made on first use at the current mapWidth *
	 * mapHeight, so the map size must be set before the first item arrives.
	 */
	static void addItemLayer2_new(int tileID, int x, int y, boolean active) {
		if (layer2 == null) {
			layer2 = new int[mapWidth * mapHeight];
		}
		if (tileID == ITEM_MAGNET || tileID == ITEM_HAZARD) {
			// Magnets and hazards are listed by their tile centre even when inactive. For example,
			// tile (3, 2) gives world (112, 80).
			specialItemList.addElement(new int[] { (x << 5) + 16, (y << 5) + 16, tileID });
		}
		if (active) {
			layer2[y * mapWidth + x] = tileID;
		}
	}

	static void addItemLayer3_new(int tileID, int x, int y, boolean active) {
		if (layer3 == null) {
			layer3 = new int[mapWidth * mapHeight];
		}
		if (active) {
			layer3[y * mapWidth + x] = tileID;
		}
	}

	/**
	 * Bits 24-31: the layer-3 item under the point, 16-23: the ground (72 and up blocked), 8-15:
	 * the layer-2 item. Outside the map the ground is blocked.
	 */
	static int collideLayer(int worldX, int worldY) {
		// Shifting by 5 divides by 32, so world (70, 40) is tile (2, 1).
		int x = worldX >> 5;
		int y = worldY >> 5;
		if (worldX < 0 || worldY < 0 || x >= mapWidth || y >= mapHeight) {
			return GROUND_BLOCKED << 16;
		}
		int i = y * mapWidth + x;
		return (layer3[i] << 24) | ((tileData[i] & 0xff) << 16) | (layer2[i] << 8);
	}

	private static boolean blockedPoint(int x, int y) {
		return ((collideLayer(x, y) >> 16) & 0xff) >= GROUND_BLOCKED;
	}

	/**
	 * True when the car's box around (x, y) touches a blocked tile.
	 */
	private static boolean blocked(int x, int y) {
		// Only the four corners of the 16-pixel square around the point are tested.
		return blockedPoint(x - CAR_RADIUS, y - CAR_RADIUS) || blockedPoint(x + CAR_RADIUS, y - CAR_RADIUS) || blockedPoint(x - CAR_RADIUS, y + CAR_RADIUS) || blockedPoint(x + CAR_RADIUS, y + CAR_RADIUS);
	}

	/**
	 * Paints an item, or a wall tile, by its id at x, y (its tile's top-left corner), in world
	 * pixels when inWorld is set, else on the screen.
	 */
	static void paintStandardItem(int type, Graphics g, int x, int y, boolean inWorld) {
		if (inWorld) {
			x -= topLeftX;
			y -= topLeftY;
		}
		// Halving the frame counter makes the animations step every second frame.
		int anim = Game.curFrame >> 1;
		Sprite s = null;
		int frame = 0;
		// An id with no case, 0 among them, leaves s null and paints nothing, so empty cells are
		// skipped.
		switch (type) {
			case GROUND_BLOCKED:
			case GROUND_BLOCKED + 1:
				s = tiles;
				// Wall tiles use the tile-sheet frame equal to their id.
				frame = type;
				break;
			case 7:
			case 8:
				s = ingame[Setup.RES_zones];
				frame = type - 7;
				break;
			case ITEM_MAGNET:
				s = specialStuff;
				break;
			case ITEM_HAZARD:
				s = specialEnemy;
				frame = anim % s.frameCount;
				break;
			case ITEM_START:
				s = ingame[Setup.RES_genericStuff];
				break;
			case ITEM_BOOST:
				s = ingame[Setup.RES_genRoad];
				frame = 6 + anim % 5;
				break;
			case ITEM_FUEL:
				s = ingame[Setup.RES_genRoad];
				frame = 1 + anim % 5;
				break;
			case 23:
				s = ingame[Setup.RES_pick_shield];
				break;
			case 24:
				s = ingame[Setup.RES_pick_blue];
				break;
			case 25:
				s = ingame[Setup.RES_pick_red];
				break;
			case 27:
				s = ingame[Setup.RES_pick_yellow];
				break;
			case 28:
				s = ingame[Setup.RES_pick_health];
				break;
		}
		if (s == null) {
			return;
		}
		if (type >= 23 && type <= 28) {
			// pickups pulse through all their frames
			frame = anim % s.frameCount;
		}
		s.setFrame(frame);
		s.setPosition(x, y);
		s.paint(g);
	}

	/**
	 * The pause screen's button bar: OK picks the menu entry.
	 */
	static void paintButtons(Graphics g) {
		g.setColor(Game.COLOR_MAIN_MENU_DARKER);
		g.fillRect(0, Aeronauts.SCREEN_HEIGHT - Game.BOTTOM_BUTTON_BAR_HEIGHT, Aeronauts.SCREEN_WIDTH, Game.BOTTOM_BUTTON_BAR_HEIGHT);
		Game.paintImageButton(g, Game.BUTTON_OK, Game.BUTTON_POS_LEFT);
	}

	/**
	 * A new Grand Prix or quick race: all points to 0.
	 */
	static void resetCarsFull() {
		for (int i = 0; i < cars.length; i++) {
			cars[i].totalPoints = 0;
			cars[i].alltimeTotalPoints = 0;
			cars[i].registeredKills = 0;
		}
	}

	/**
	 * A retry of the first Grand Prix track takes back the points the failed race gave.
	 */
	static void resetCarsOneBack() {
		for (int i = 0; i < cars.length; i++) {
			// totalPoints holds the last race's points, so taking it away undoes what endRace
			// added. For example, 2400 all-time with 1200 from the last race goes back to 1200.
			cars[i].alltimeTotalPoints -= cars[i].totalPoints;
			cars[i].totalPoints = 0;
		}
	}

	/**
	 * Loads the track's tiles and level file, builds the AI lines and puts the cars on the start
	 * grid by rank, ready to race.
	 */
	void initGeneral(int track) {
		currentLoadedLevel = track;
		// Every five tracks share one area, so track 7 uses area 1, the second tile set.
		int area = track / 5;
		Setup.loadChunk(Setup.RES_CHUNK_BEACH_TILESET + area);
		tiles = Setup.getSprite(Setup.RES_beachRoad);
		specialStuff = Setup.getSprite(Setup.RES_beachStuff);
		specialEnemy = Setup.getSprite(Setup.RES_beachEnemies);
		lavaParticle = null;
		// Only the volcano area gets lava particles, and runFrame spawns them only when
		// lavaParticle is set.
		if (Setup.RES_CHUNK_BEACH_TILESET + area == Setup.RES_CHUNK_VOLCANO_TILESET) {
			lavaParticle = Setup.getSprite(Setup.RES_lavaParticle);
		}

		// Clearing the layers makes the item adders build new ones sized for the new map.
		layer2 = null;
		layer3 = null;
		specialItemList.removeAllElements();
		DataInputStream dis = Setup.openResource("level" + track + ".dat");
		Setup.loadLevel2(dis);
		Setup.closeResource(dis);
		// A level file with no items on a layer still gets an empty layer, because collideLayer
		// and paint read both layers without a check.
		if (layer2 == null) {
			layer2 = new int[mapWidth * mapHeight];
		}
		if (layer3 == null) {
			layer3 = new int[mapWidth * mapHeight];
		}
		specialItems = new int[specialItemList.size()][];
		specialItemList.copyInto(specialItems);

		int n = checkPoints.length;
		AIpoints = new short[n][2];
		AIpointsLeft = new short[n][2];
		AIpointsRight = new short[n][2];
		for (int k = 0; k < n; k++) {
			// The AI point is the midpoint of the line, so (100, 40) to (140, 80) gives (120, 60).
			AIpoints[k][0] = (short) ((checkPoints[k][0] + checkPoints[k][2]) >> 1);
			AIpoints[k][1] = (short) ((checkPoints[k][1] + checkPoints[k][3]) >> 1);
		}
		for (int k = 0; k < n; k++) {
			// Left of the driving direction (the next point less the previous one) is its normal
			// (dy, -dx), as y grows downwards.
			int dx = AIpoints[(k + 1) % n][0] - AIpoints[(k + n - 1) % n][0];
			int dy = AIpoints[(k + 1) % n][1] - AIpoints[(k + n - 1) % n][1];
			// The sign of the end's offset against the left normal picks the left end. Driving
			// along +x with dx 10 and dy 0, an end 5 px above the midpoint gives 0*0 - (-5)*10 =
			// 50, which is above 0, so index 0 is the left end.
			int leftEnd = (checkPoints[k][0] - AIpoints[k][0]) * dy - (checkPoints[k][1] - AIpoints[k][1]) * dx > 0 ? 0 : 2;
			int rightEnd = 2 - leftEnd;
			// The left and right points lie halfway from the midpoint to each end, which is a
			// quarter of the line's length from its middle.
			AIpointsLeft[k][0] = (short) ((AIpoints[k][0] + checkPoints[k][leftEnd]) >> 1);
			AIpointsLeft[k][1] = (short) ((AIpoints[k][1] + checkPoints[k][leftEnd + 1]) >> 1);
			AIpointsRight[k][0] = (short) ((AIpoints[k][0] + checkPoints[k][rightEnd]) >> 1);
			AIpointsRight[k][1] = (short) ((AIpoints[k][1] + checkPoints[k][rightEnd + 1]) >> 1);
		}
		// The tracks do not cross themselves.
		Car.crossCheckpointsX = new byte[0];
		Car.crossCheckpointsY = new byte[0];

		for (int i = 0; i < cars.length; i++) {
			// Each car is reset at its current rank, so the grid follows the standing carried over
			// from the last race.
			cars[i].reset(cars[i].currentRank, cars[i].currentType, false);
		}
		// Sorting by rank puts the cars in grid order and numbers the ranks 1 to 3 with no gaps.
		sortCars(false);
		clearShotsAndParticles();
		cameraView = new Rectangle(Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
		startFrame = Game.curFrame;
		STATE_READY = true;
		STATE_COUNTDOWN = false;
		finishedCars = 0;
		raceOverFrame = -1;
		wrongWayFrames = 0;
		finalLapFrame = -1;
		firstDraw = true;
	}

	private void clearShotsAndParticles() {
		for (int i = 0; i < weapons.length; i++) {
			weapons[i][4] = -1;
		}
		for (int i = 0; i < particles.length; i++) {
			particles[i][0] = -1;
		}
	}

	/**
	 * Orders the cars by their rank, or by the race when byRace is set, and ranks them so.
	 */
	private static void sortCars(boolean byRace) {
		// A stable insertion sort, so equal cars keep their order; with three cars it makes at
		// most three swaps.
		for (int i = 1; i < cars.length; i++) {
			for (int j = i; j > 0 && (byRace ? ahead(cars[j], cars[j - 1]) : cars[j].currentRank < cars[j - 1].currentRank); j--) {
				Car temp = cars[j];
				cars[j] = cars[j - 1];
				cars[j - 1] = temp;
			}
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i].currentRank = i + 1;
		}
	}

	/**
	 * True when car a is ahead of car b in the race: finished first, or more checkpoints passed,
	 * or nearer to the next one.
	 */
	private static boolean ahead(Car a, Car b) {
		if (a.GOAL_REACHED || b.GOAL_REACHED) {
			// A finished car beats an unfinished one, and between two finished cars the lower
			// place in nextGoal wins.
			return a.GOAL_REACHED && (!b.GOAL_REACHED || a.nextGoal < b.nextGoal);
		}
		if (a.currentCheckPoint != b.currentCheckPoint) {
			// currentCheckPoint counts every crossing over all laps, so comparing it compares laps
			// too.
			return a.currentCheckPoint > b.currentCheckPoint;
		}
		// The same count means both cars head for the same AI point, and the nearer one leads.
		short[] p = AIpoints[a.currentCheckPointModulo];
		return Car.length(a.positionX - p[0], a.positionY - p[1]) < Car.length(b.positionX - p[0], b.positionY - p[1]);
	}

	/**
	 * Places the camera on the player before the first frame of a race is drawn.
	 */
	void renderBackBuffer() {
		updateCamera(true);
		firstDraw = false;
	}

	private void updateCamera(boolean snap) {
		// The target puts the player's rotated camera point at the centre of the screen.
		int targetX = playerCar.positionX + playerCar.rotatedCameraPoint[0] - (Aeronauts.SCREEN_WIDTH >> 1);
		int targetY = playerCar.positionY + playerCar.rotatedCameraPoint[1] - (Aeronauts.SCREEN_HEIGHT >> 1);
		if (snap) {
			topLeftX = targetX;
			topLeftY = targetY;
		} else {
			// The camera closes a quarter of the gap each frame, so it eases in: 100 px away it
			// moves 25, then 18.
			topLeftX += (targetX - topLeftX) >> 2;
			topLeftY += (targetY - topLeftY) >> 2;
		}
		// Clamps to the map. Because max is applied last, a map narrower than the screen pins the
		// camera at 0.
		topLeftX = Math.max(0, Math.min(topLeftX, (mapWidth << 5) - Aeronauts.SCREEN_WIDTH));
		topLeftY = Math.max(0, Math.min(topLeftY, (mapHeight << 5) - Aeronauts.SCREEN_HEIGHT));
		cameraView.x = topLeftX;
		cameraView.y = topLeftY;
	}

	void runFrame() {
		// With t as the frames since startFrame: frames 0-39 show Ready, 40-99 are the countdown,
		// and racing follows.
		int t = Game.curFrame - startFrame;
		STATE_READY = t < READY_FRAMES;
		STATE_COUNTDOWN = !STATE_READY && t < READY_FRAMES + 3 * COUNT_FRAMES;

		playerCar.accelerate();
		for (int i = 0; i < cars.length; i++) {
			Car car = cars[i];
			car.runFrame();
			// A car whose killFrame is not -1 skips walls, checkpoints and items for the rest of
			// this frame.
			if (car.killFrame != -1) {
				continue;
			}
			if (blocked(car.positionX, car.positionY)) {
				// Back out on the blocked axis only, so the car slides along the wall.
				boolean blockedX = blocked(car.positionX, car.realOldPosY);
				boolean blockedY = blocked(car.realOldPosX, car.positionY);
				// If only X is blocked, X is backed out, and if only Y is blocked, Y is. If both
				// are blocked, or neither is alone but the diagonal step is, both are backed out,
				// which stops the car at the corner.
				if (blockedX || !blockedY) {
					car.bumpX(car.real_oldPosX_FIXED - car.positionX_FIXED);
				}
				if (blockedY || !blockedX) {
					car.bumpY(car.real_oldPosY_FIXED - car.positionY_FIXED);
				}
			}
			// Checkpoints are tested after the wall push, using the final position.
			passCheckPoint(car);
			meetItems(car);
		}
		runWeapons();
		runParticles();

		if (!STATE_READY && !STATE_COUNTDOWN) {
			// The cars keep their grid order until the countdown ends.
			sortCars(true);
		}
		for (int i = 0; i < cars.length; i++) {
			// A killFrame equal to the current frame means the car died this frame, so the sound
			// plays once.
			if (cars[i].killFrame == Game.curFrame) {
				GameAudio.playSound(GameAudio.SFX_EXPLOSION);
			}
		}

		// Wrong way: the player heads away from its next AI point.
		short[] next = AIpoints[playerCar.currentCheckPointModulo];
		// A negative dot product of the heading with the vector to the next AI point means that
		// point lies behind the car.
		if (playerCar.killFrame == -1 && !playerCar.GOAL_REACHED && (next[0] - playerCar.positionX) * playerCar.rotatedPoint[0] + (next[1] - playerCar.positionY) * playerCar.rotatedPoint[1] < 0) {
			wrongWayFrames++;
		} else {
			wrongWayFrames = 0;
		}
		// About one frame in four picks a random screen point and adds a lava particle there, but
		// only on blocked ground.
		if (lavaParticle != null && Aeronauts.random.nextInt() % 4 == 0) {
			int x = topLeftX + Math.abs(Aeronauts.random.nextInt() % Aeronauts.SCREEN_WIDTH);
			int y = topLeftY + Math.abs(Aeronauts.random.nextInt() % Aeronauts.SCREEN_HEIGHT);
			if (blockedPoint(x, y)) {
				addParticle((short) PARTICLE_LAVA, x, y, 0, -128, false);
			}
		}

		// The race ends RACE_OVER_FRAMES after the player finishes, whatever the other cars have
		// done.
		if (playerCar.GOAL_REACHED && raceOverFrame == -1) {
			raceOverFrame = Game.curFrame;
		}
		if (ACTIVE_GAME && raceOverFrame != -1 && Game.curFrame - raceOverFrame >= RACE_OVER_FRAMES) {
			endRace();
		}
		// The camera follows after all moves, so the frame is drawn around the new positions.
		updateCamera(false);
	}

	private void passCheckPoint(Car car) {
		int[] line = checkPoints[car.currentCheckPointModulo];
		// Counts a crossing when Game.lineIntersection reports that the car's step from its old to
		// its new position meets the line of its next checkpoint. At most one checkpoint counts
		// per frame.
		if (!car.GOAL_REACHED && Game.lineIntersection(car.realOldPosX, car.realOldPosY, car.positionX, car.positionY, line[0], line[1], line[2], line[3])) {
			car.currentCheckPoint++;
			car.currentCheckPointModulo = car.currentCheckPoint % checkPoints.length;
			car.lastCheckPointReachedFrame = Game.curFrame;
			// With n checkpoints, reaching 2n starts the last of three laps, and Final Lap shows
			// for 40 frames.
			if (car == playerCar && car.currentCheckPoint == (LAPS - 1) * checkPoints.length) {
				finalLapFrame = Game.curFrame;
			}
			// 3n crossings finish the race, so with 10 checkpoints the 30th crossing finishes it.
			if (car.currentCheckPoint == LAPS * checkPoints.length) {
				car.GOAL_REACHED = true;
				// nextGoal keeps the finishing place
				car.nextGoal = ++finishedCars;
			}
		}
	}

	/**
	 * Magnets near the car pull it, hazards it touches cost fuel, cars and hazards ahead make an
	 * AI car dodge, and the items in front of the car are painted over it.
	 */
	private void meetItems(Car car) {
		// The look-ahead point, taken from the car's rotated offset, is where obstacles are looked
		// for.
		int aheadX = car.positionX + car.rotatedIntersectLookaheadPoint[0];
		int aheadY = car.positionY + car.rotatedIntersectLookaheadPoint[1];
		for (int i = 0; i < specialItems.length; i++) {
			int dx = specialItems[i][0] - car.positionX;
			int dy = specialItems[i][1] - car.positionY;
			// Magnets pull within 128 px; the distance is compared squared, so no root is taken.
			if (specialItems[i][2] == ITEM_MAGNET && dx * dx + dy * dy < 128 * 128) {
				car.addNearMagnet(i);
				car.playSoundOnlyPlayer(GameAudio.SFX_MAGNET);
			}
			if (specialItems[i][2] == ITEM_HAZARD) {
				// The result of reduceFuel decides whether sparks and a zap follow this frame.
				if (Math.abs(dx) < 24 && Math.abs(dy) < 24 && car.reduceFuel()) {
					addParticle((short) 1, car.positionX, car.positionY, car.xAdd, car.yAdd, false);
					car.playSoundOnlyPlayer(GameAudio.SFX_ZAP);
				}
				// A hazard or another car within 24 px of the look-ahead point sets objectAhead.
				if (Math.abs(specialItems[i][0] - aheadX) < 24 && Math.abs(specialItems[i][1] - aheadY) < 24) {
					car.objectAhead = true;
				}
			}
		}
		for (int i = 0; i < cars.length; i++) {
			if (cars[i] != car && Math.abs(cars[i].positionX - aheadX) < 24 && Math.abs(cars[i].positionY - aheadY) < 24) {
				car.objectAhead = true;
			}
		}
		// What stands in front of the car (lower on the screen) is painted again over it: walls,
		// magnets and hazards, pickups.
		for (int y = (car.positionY >> 5) - 1; y <= (car.positionY >> 5) + 1; y++) {
			for (int x = (car.positionX >> 5) - 1; x <= (car.positionX >> 5) + 1; x++) {
				if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && (y << 5) + 16 > car.positionY) {
					int i = y * mapWidth + x;
					if (tileData[i] >= GROUND_BLOCKED) {
						car.addIntersectedItemLayer1(tileData[i], x << 5, y << 5);
					}
					if (layer2[i] == ITEM_MAGNET || layer2[i] == ITEM_HAZARD) {
						car.addIntersectedItemLayer2(layer2[i], x << 5, y << 5);
					}
					// Layer-3 ids from ITEM_START up are not overdrawn.
					if (layer3[i] != 0 && layer3[i] < ITEM_START) {
						car.addIntersectedItemLayer3(layer3[i], x << 5, y << 5);
					}
				}
			}
		}
	}

	void runKeyPressed() {
		if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
			// Pausing returns at once, so no steering or firing is read in that frame.
			Game.setPaused();
			return;
		}
		if (MainCanvas.keysPressed[MainCanvas.KEY_INGAME_LEFT]) {
			playerCar.turn(-1);
		}
		if (MainCanvas.keysPressed[MainCanvas.KEY_INGAME_RIGHT]) {
			playerCar.turn(1);
		}
		// The brake follows the key while it is held, while nitro and fire each take a single
		// click.
		playerCar.emergencyBrake = MainCanvas.keysPressed[MainCanvas.KEY_INGAME_PANIC_BRAKE];
		if (MainCanvas.keysClicked[MainCanvas.KEY_INGAME_NITRO]) {
			playerCar.boost();
		}
		if (MainCanvas.keysClicked[MainCanvas.KEY_INGAME_FIRE]) {
			playerCar.fireWeapon();
		}
	}

	/**
	 * The nearest other living car in front of the car, within 200 px and 48 px of its heading
	 * line, or null.
	 */
	Car carAhead(Car car) {
		Car found = null;
		int nearest = 200;
		for (int i = 0; i < cars.length; i++) {
			Car other = cars[i];
			int dx = other.positionX - car.positionX;
			int dy = other.positionY - car.positionY;
			// A positive dot product with the heading puts the other car in front.
			if (other != car && other.killFrame == -1 && dx * car.rotatedPoint[0] + dy * car.rotatedPoint[1] > 0) {
				int distance = Car.length(dx, dy);
				// Of those cars, the nearest one under 200 px is kept if its distance from the
				// heading line, as Game.pointToLineDistance gives it, is under 48.
				if (distance < nearest && Math.abs(Game.pointToLineDistance(other.positionX, other.positionY, car.positionX, car.positionY, car.positionX + car.rotatedPoint[0], car.positionY + car.rotatedPoint[1])) < 48) {
					nearest = distance;
					found = other;
				}
			}
		}
		return found;
	}

	/**
	 * Ends the race once the player has finished: place points and kills give each car's race
	 * points, and the cars are ranked by them.
	 */
	private void endRace() {
		for (int i = 0; i < cars.length; i++) {
			// Place points drop by 400 for each rank. First place with 2 kills gets 3*400 + 2*100
			// = 1400, and third with no kills gets 400.
			cars[i].totalPoints = (4 - cars[i].currentRank) * 400 + cars[i].registeredKills * SCORE_KILL;
			cars[i].alltimeTotalPoints += cars[i].totalPoints;
		}
		for (int i = 0; i < cars.length; i++) {
			// Score rank is 1 plus the number of cars with more points, with ties broken by race
			// rank, so the ranks run 1 to 3 with no repeats.
			cars[i].currentScoreRank = 1;
			for (int j = 0; j < cars.length; j++) {
				if (cars[j].totalPoints > cars[i].totalPoints || (cars[j].totalPoints == cars[i].totalPoints && cars[j].currentRank < cars[i].currentRank)) {
					cars[i].currentScoreRank++;
				}
			}
		}
		// Cleared before the menu changes, so runFrame does not end the race a second time.
		ACTIVE_GAME = false;
		Aeronauts.game.changeMenu(Game.STATE_MENU_SHOW_RANK, true, true, Setup.strings[Setup.lan_Rankings]);
	}

	/**
	 * Fires a shot. The car keeps the returned row: index 5 is the frame it was fired.
	 */
	int[] addWeapon(short type, int x, int y, int xVel, int yVel, int ownerID, int degrees) {
		// A free row before a flying shot, and of those the one fired longest ago: a car waits on
		// the row it was given, so a row fired again soon would make its owner wait longer.
		int slot = 0;
		for (int i = 1; i < weapons.length; i++) {
			boolean free = weapons[i][4] == -1;
			// If both rows are equally free or taken, the older fire frame wins; otherwise the
			// free row wins. With rows fired at frame 50 (free), 80 (flying) and 30 (free), row 2
			// is chosen.
			if (free == (weapons[slot][4] == -1) ? weapons[i][5] < weapons[slot][5] : free) {
				slot = i;
			}
		}
		int[] shot = weapons[slot];
		shot[0] = x;
		shot[1] = y;
		shot[2] = xVel;
		shot[3] = yVel;
		shot[4] = type;
		// The owner and runWeapons both time against this fire frame.
		shot[5] = Game.curFrame;
		shot[6] = ownerID;
		shot[7] = degrees;
		return shot;
	}

	private void runWeapons() {
		for (int i = 0; i < weapons.length; i++) {
			int[] shot = weapons[i];
			if (shot[4] == -1) {
				continue;
			}
			// Shots move by whole pixels each frame.
			shot[0] += shot[2];
			shot[1] += shot[3];
			// A shot ends on blocked ground or after 40 frames and leaves sparks. Its velocity is
			// shifted by 8 into the particles' fixed point.
			if (blockedPoint(shot[0], shot[1]) || Game.curFrame - shot[5] > 40) {
				addParticle((short) 1, shot[0], shot[1], shot[2] << 8, shot[3] << 8, false);
				shot[4] = -1;
				continue;
			}
			for (int j = 0; j < cars.length; j++) {
				Car car = cars[j];
				// The owner is skipped, and a hit uses a 14 px box around the car.
				if (car.ID != shot[6] && car.killFrame == -1 && Math.abs(car.positionX - shot[0]) < 14 && Math.abs(car.positionY - shot[1]) < 14) {
					// Standard shots hit with the owner's firepower, picked-up ones harder.
					int damage = shot[4] < 4 ? carsById[shot[6]].FIREPOWER * 3 : 20 * shot[4] - 20;
					// Types below 4 deal three times the owner's FIREPOWER; a type 5 shot deals
					// 20*5 - 20 = 80.
					car.damage(damage, shot[6], false);
					// Hit sparks are forced, so even a full particle table shows the hit.
					addParticle((short) 1, shot[0], shot[1], shot[2] << 8, shot[3] << 8, true);
					car.playSoundOnlyPlayer(GameAudio.SFX_HIT);
					shot[4] = -1;
					// A shot hits one car at most.
					break;
				}
			}
		}
	}

	/**
	 * Adds a particle: 0 exhaust trail, 1 sparks (a, b: the car's step, fixed point), 2
	 * explosion (a, b: where the car is), 5 nitro flame, 19 kill bonus, 3 lava. When all rows
	 * are taken, only a forced particle replaces the oldest.
	 */
	void addParticle(short type, int x, int y, int a, int b, boolean force) {
		int slot = -1;
		int oldest = 0;
		// Stops at the first free row. If there is none, oldest ends on the row with the lowest
		// start frame.
		for (int i = 0; i < particles.length && slot == -1; i++) {
			if (particles[i][0] == -1) {
				slot = i;
			} else if (particles[i][5] < particles[oldest][5]) {
				oldest = i;
			}
		}
		if (slot == -1) {
			if (!force) {
				return;
			}
			slot = oldest;
		}
		int[] p = particles[slot];
		p[0] = type;
		// Positions keep 8 bits of fraction, so 256 is one pixel.
		p[1] = x << 8;
		p[2] = y << 8;
		p[3] = 0;
		p[4] = 0;
		p[5] = Game.curFrame;
		p[6] = 8;
		switch (type) {
			case 1:
				// Sparks fly back at half the car's step, plus a random amount of up to about 3 px
				// each way.
				p[3] = -(a >> 1) + Aeronauts.random.nextInt() % 768;
				p[4] = -(b >> 1) + Aeronauts.random.nextInt() % 768;
				break;
			case 2:
				// Explosions scatter within about 12 px of (a, b), which take the place of x and
				// y.
				p[1] = (a << 8) + Aeronauts.random.nextInt() % (12 << 8);
				p[2] = (b << 8) + Aeronauts.random.nextInt() % (12 << 8);
				p[3] = Aeronauts.random.nextInt() % 256;
				p[4] = Aeronauts.random.nextInt() % 256;
				p[6] = 10;
				break;
			case 5:
				p[6] = 6;
				break;
			case 19:
				// The kill bonus rises one pixel each frame for 25 frames.
				p[4] = -256;
				p[6] = 25;
				break;
			case PARTICLE_LAVA:
				// Lava rises by b each frame; runFrame passes -128, which is half a pixel.
				p[4] = b;
				p[6] = 16;
				break;
		}
	}

	private void runParticles() {
		for (int i = 0; i < particles.length; i++) {
			int[] p = particles[i];
			if (p[0] != -1) {
				p[1] += p[3];
				p[2] += p[4];
				// A particle is freed once its life in frames has passed, so sparks go after 8
				// frames.
				if (Game.curFrame - p[5] >= p[6]) {
					p[0] = -1;
				}
			}
		}
	}

	/**
	 * A pickup is gone once taken, until the track is loaded again.
	 */
	void removeActiveItem(int tileX, int tileY) {
		// Only layer 3 is cleared, so collideLayer then reports no item in that cell.
		layer3[tileY * mapWidth + tileX] = 0;
	}

	void paint(Graphics g) {
		// Resetting the clip makes the whole screen drawable, whatever an earlier draw left
		// behind.
		g.setClip(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
		// Covers every tile the screen touches, going one past the edge on each axis, so the
		// partial tiles at the right and bottom show.
		for (int y = topLeftY >> 5; y <= (topLeftY + Aeronauts.SCREEN_HEIGHT) >> 5; y++) {
			for (int x = topLeftX >> 5; x <= (topLeftX + Aeronauts.SCREEN_WIDTH) >> 5; x++) {
				// Camera clamping keeps x and y at 0 or more, so only the far edges need a test,
				// and cells past them are drawn as wall.
				boolean inMap = x < mapWidth && y < mapHeight;
				tiles.setFrame(inMap ? tileData[y * mapWidth + x] : GROUND_BLOCKED);
				tiles.setPosition((x << 5) - topLeftX, (y << 5) - topLeftY);
				tiles.paint(g);
				if (inMap) {
					paintStandardItem(layer2[y * mapWidth + x], g, x << 5, y << 5, true);
					paintStandardItem(layer3[y * mapWidth + x], g, x << 5, y << 5, true);
				}
			}
		}
		paintParticles(g, true);
		// A copy is sorted, so the paint order never changes the race order.
		System.arraycopy(cars, 0, paintOrder, 0, cars.length);
		Game.bubbleSort(paintOrder);
		for (int i = 0; i < paintOrder.length; i++) {
			paintOrder[i].paint(g);
		}
		Sprite shots = ingame[Setup.RES_weapons];
		for (int i = 0; i < weapons.length; i++) {
			if (weapons[i][4] != -1) {
				shots.setFrame(weapons[i][4]);
				// Shots are drawn centred on their position.
				shots.setPosition(weapons[i][0] - topLeftX - (shots.width >> 1), weapons[i][1] - topLeftY - (shots.height >> 1));
				shots.paint(g);
			}
		}
		paintParticles(g, false);
		paintDisplay(g);
	}

	/**
	 * Exhaust and lava go under the cars, the rest over them.
	 */
	private void paintParticles(Graphics g, boolean low) {
		for (int i = 0; i < particles.length; i++) {
			int[] p = particles[i];
			// Type 0 and lava are drawn in the low pass, and every other type in the high pass.
			if (p[0] == -1 || (p[0] == 0 || p[0] == PARTICLE_LAVA) != low) {
				continue;
			}
			int x = (p[1] >> 8) - topLeftX;
			int y = (p[2] >> 8) - topLeftY;
			int age = Game.curFrame - p[5];
			Sprite s = ingame[Setup.RES_smoke];
			switch (p[0]) {
				case 0:
					s = ingame[Setup.RES_smokeSmall];
					break;
				case 1:
					g.setColor(0xFFE060);
					g.fillRect(x - 1, y - 1, 2, 2);
					continue;
				case 5:
					// Nitro starts one frame into its animation.
					age += 1;
					break;
				case 19:
					g.setFont(Aeronauts.FONT_SMALL_BOLD);
					g.setColor(0xFFE060);
					g.drawString("+" + SCORE_KILL, x - (Aeronauts.FONT_SMALL_BOLD.stringWidth("+" + SCORE_KILL) >> 1), y, 0);
					continue;
				case PARTICLE_LAVA:
					s = lavaParticle;
					break;
			}
			// The frame follows the particle's age across its life. With frameCount 4, life 8 and
			// age 5, it is 5*4/8 = 2, and the clamp holds the last frame.
			s.setFrame(Math.min(age * s.frameCount / p[6], s.frameCount - 1));
			s.setPosition(x - (s.width >> 1), y - (s.height >> 1));
			s.paint(g);
		}
	}

	/**
	 * The race display: lap, fuel, health and weapon along the top, and the texts of the race's
	 * states in the middle.
	 */
	private void paintDisplay(Graphics g) {
		Sprite border = ingame[Setup.RES_border];
		for (int x = 0; x < Aeronauts.SCREEN_WIDTH; x += border.width) {
			border.setPosition(x, 0);
			border.paint(g);
		}
		// The lap comes from the checkpoints crossed. With 10 checkpoints, 25 crossings give lap
		// 3; after the finish, 30 would give 4, which is capped at 3.
		int lap = Math.min(playerCar.currentCheckPoint / checkPoints.length + 1, LAPS);
		playerCar.lapString = lap + "/" + LAPS;
		Sprite lapSprite = ingame[Setup.RES_lap];
		lapSprite.setPosition(4, 3);
		lapSprite.paint(g);
		Sprite numerals = ingame[Setup.RES_numerals];
		int x = 8 + lapSprite.width;
		for (int i = 0; i < playerCar.lapString.length(); i++) {
			char c = playerCar.lapString.charAt(i);
			if (c == '/') {
				g.setColor(0xFFFFFF);
				// The slash has no numeral frame here and is drawn as a white line across its
				// cell.
				g.drawLine(x + 6, 3, x + 1, 3 + numerals.height);
			} else {
				numerals.setFrame(c - '0');
				numerals.setPosition(x, 3);
				numerals.paint(g);
			}
			x += numerals.width;
		}
		Sprite gui = ingame[Setup.RES_ingameGui];
		gui.setFrame(0);
		gui.setPosition(100, 2);
		gui.paint(g);
		Game.paintFilledBar(g, 100 + gui.width + 3, 6, 60, 8, playerCar.FUEL, playerCar.FULL_FUEL, 0x000000, 0xFFFF00);
		gui.setFrame(1);
		gui.setPosition(184, 2);
		gui.paint(g);
		Game.paintFilledBar(g, 184 + gui.width + 3, 6, 60, 8, playerCar.currentHealth, Car.FULL_HEALTH, 0x000000, 0xFF3030);
		gui.setFrame(2);
		gui.setPosition(Aeronauts.SCREEN_WIDTH - gui.width - 4, 2);
		gui.paint(g);
		if (playerCar.pickedUpWeapon != Car.WEAPON_NONE) {
			Sprite shots = ingame[Setup.RES_weapons];
			shots.setFrame(playerCar.pickedUpWeapon);
			// The picked-up weapon is centred in the box of the weapon slot.
			shots.setPosition(Aeronauts.SCREEN_WIDTH - 4 - ((gui.width + shots.width) >> 1), 2 + ((gui.height - shots.height) >> 1));
			shots.paint(g);
		}

		int t = Game.curFrame - startFrame;
		if (STATE_READY) {
			paintCenterText(g, Setup.strings[Setup.lan_Ready]);
		} else if (STATE_COUNTDOWN) {
			Sprite countdown = ingame[Setup.RES_countdown];
			// The digits count down: frame 2 for t 40-59, frame 1 for 60-79 and frame 0 for 80-99.
			countdown.setFrame(2 - (t - READY_FRAMES) / COUNT_FRAMES);
			countdown.setPosition((Aeronauts.SCREEN_WIDTH - countdown.width) >> 1, (Aeronauts.SCREEN_HEIGHT - countdown.height) >> 1);
			countdown.paint(g);
		} else if (playerCar.GOAL_REACHED) {
			paintCenterText(g, Setup.strings[Setup.lan_RaceOver]);
		} else if (wrongWayFrames > 15 && Game.curFrame % 10 < 6) {
			paintCenterText(g, Setup.strings[Setup.lan_WrongWay]);
		} else if (finalLapFrame != -1 && Game.curFrame - finalLapFrame < 40) {
			paintCenterText(g, Setup.strings[Setup.lan_FinLap]);
		}
	}

	private static void paintCenterText(Graphics g, String text) {
		g.setFont(Aeronauts.FONT_LARGE);
		int y = (Aeronauts.SCREEN_HEIGHT - Aeronauts.FONT_LARGE.getHeight()) >> 1;
		g.setColor(0x000000);
		// A black copy 2 px lower gives the yellow text a shadow.
		Game.paintScrollAbleStringCenter(g, text, y + 2, Aeronauts.SCREEN_WIDTH - 20);
		g.setColor(0xFFE060);
		Game.paintScrollAbleStringCenter(g, text, y, Aeronauts.SCREEN_WIDTH - 20);
	}
}
