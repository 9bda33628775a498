/*
 * Simulates one racing craft per instance: fixed-point position and velocity (values ending in
 * _FIXED carry 8 fraction bits, so 7 << 8 is 7 pixels per frame), a heading in 9-degree steps,
 * fuel, health, shield, pickups and waypoint-following AI for computer cars. runFrame is the
 * per-frame entry: it clamps speed, runs runAI for computer cars, lets runRotate copy the
 * heading's vectors from the static tables, moves through updatePosition, decays speed and applies
 * the tile under the car. damage starts the kill-and-respawn cycle that runFrame completes 20 and
 * 40 frames later. Rotation tables, sprites, boosted top speed and AI difficulty are static and
 * shared by all cars.
 */
package BravoLio.Aeronauts;

public class Car {
    /**
     * Car type indices into carSprite and standardAttributes; note that the second and third types
     * sit at indices 2 and 1.
     */
    protected static final int Racer1 = 0;
    protected static final int Racer2 = 2;
    protected static final int Racer3 = 1;
    protected int currentType = Racer1;
    /**
     * Shield lifetime in frames, counted from shieldStartFrame by checkPickups.
     */
    protected static final int DURATION_SHIELD = 150;
    static final int arcticSlidePercent = 92;
    /**
     * Share of the previous frame's step that updatePosition keeps; reset lowers it by twice the
     * armor, so the type with armor 10 keeps 74 percent.
     */
    static final int standardSlidePercent = 94;
    /**
     * Top speed, 7 pixels per frame as 1792; reset sets 1842, and for computer cars the stupidity
     * methods rewrite it as 1792 minus 40 per stupidity point.
     */
    protected int max_velocity_FIXED = 7 << 8;
    static final int standard_max_velocity_FIXED = 7 << 8;
    /**
     * Nitro top speed of 9 pixels per frame; being static it is one value for every car, and reset
     * restores it from the standard copy.
     */
    protected static int max_velocity_BOOSTED = 9 << 8;
    protected static int max_velocity_BOOSTED_STANDARD = 9 << 8;
    static final int WEAPON_NONE = -1;
    protected int currentSpeed_FIXED = 0;
    protected int calcedTrackPosX = 0;
    protected int calcedTrackPosY = 0;
    /**
     * Static, so one difficulty applies to every computer car; it raises the fire chance in runAI
     * and lowers the stupidity floor in decreaseStupidity.
     */
    protected static int AIDifficultyLevel = 0;
    protected static int boundingSphereWidth = 10;
    protected static int aiLookaheadSphereWidth = 25;
    private boolean turned = false;
    boolean nonPlayer = false;
    protected int AIStupidity = 0;
    /**
     * Collision box that updatePosition keeps centred on the car; paint overlays intersected items
     * only when it meets the camera view.
     */
    protected Rectangle boundingBox = new Rectangle(20, 20);
    static int currentStandardSlidePercent = standardSlidePercent;
    int normalSlidePercent = standardSlidePercent;
    int currentSlidePercent = normalSlidePercent;
    protected int rotationCarFrame = 0;
    /**
     * Per-instance copies of the table entries for the current heading, refreshed by runRotate.
     */
    int[] rotatedCameraPoint = new int[2];
    int[] rotatedPoint = new int[2];
    int[] rotatedIntersectLookaheadPoint = new int[2];
    /**
     * Sprites indexed by car type, loaded by loadCarSprites and shared by all cars.
     */
    static Sprite[] carSprite = new Sprite[3];
    /**
     * Base x,y pairs for heading 0: a camera lead of 20 percent of the screen width, the heading
     * vector of length 100 used for speed and steering, and a lookahead point 25 + 10 + 10 = 45
     * pixels ahead.
     */
    static int[] standardPoints = {Game.getPercent(Aeronauts.SCREEN_WIDTH, 20), 0, 100, 0, aiLookaheadSphereWidth + boundingSphereWidth + 10, 0};
    /**
     * One entry per 9-degree heading, 40 in all, filled once in the static block; the index is
     * directionDegrees / 9.
     */
    static short[] rotatedCameraPointX = new short[360 / 9];
    static short[] rotatedCameraPointY = new short[360 / 9];
    static short[] rotatedPointX = new short[360 / 9];
    static short[] rotatedPointY = new short[360 / 9];
    static short[] rotatedIntersectLookaheadPointX = new short[360 / 9];
    static short[] rotatedIntersectLookaheadPointY = new short[360 / 9];
    int lastTurnStartFrame = -1;
    int oldAddX;
    int oldAddY;
    static Image shadow;
    /**
     * Vertical bob offsets for the hovering sprite; paintCarAndShadow moves one entry every two
     * frames, so a cycle lasts 28 frames.
     */
    protected static int[] airSinus = {
        -2, -2, -2, -1, -1, 0, 1, 2, 2, 2, 1, 0, -1, -1
    };
    protected int positionX = 0;
    protected int positionY = 0;
    protected int positionX_FIXED = 0;
    protected int positionY_FIXED = 0;
    protected int doubleOldPosX = 0;
    protected int doubleOldPosY = 0;
    protected int oldPosX = 0;
    protected int oldPosY = 0;
    protected int oldPosX_FIXED = 0;
    protected int oldPosY_FIXED = 0;
    protected int realOldPosX = 0;
    protected int realOldPosY = 0;
    protected int real_oldPosX_FIXED = 0;
    protected int real_oldPosY_FIXED = 0;
    protected int velocityX_FIXED;
    protected int velocityY_FIXED;
    /**
     * Kept in 0..359 and a multiple of 9 by turn, so runRotate's table index stays in 0..39.
     */
    protected int directionDegrees;
    /**
     * Point the AI steers at: an entry of one of the AI point lists, the escape tile while stuck,
     * or the AI point after the respawn position.
     */
    short[] targetPoint;
    /**
     * Draws the recorded items layer by layer; each list ends at the first row whose type column
     * is -1, which the add methods preserve by never filling the last of the 10 rows.
     */
    private void paintIntersectedItems(Graphics g) {
        int i;
        for (i = 0; intersectedItems[i][2] != -1; i++) {
            Level.paintStandardItem(intersectedItems[i][2], g, intersectedItems[i][0], intersectedItems[i][1], true);
        }
        for (i = 0; intersectedItemsLayer2[i][2] != -1; i++) {
            Level.paintStandardItem(intersectedItemsLayer2[i][2], g, intersectedItemsLayer2[i][0], intersectedItemsLayer2[i][1], true);
        }
        for (i = 0; intersectedItemsLayer3[i][2] != -1; i++) {
            Level.paintStandardItem(intersectedItemsLayer3[i][2], g, intersectedItemsLayer3[i][0], intersectedItemsLayer3[i][1], true);
        }
    }
    /**
     * Lane choices for the AI; runAI picks Level.AIpointsLeft, AIpoints or AIpointsRight from
     * currentStrategy.
     */
    static int STRATEGY_LEFT = -1;
    static int STRATEGY_MIDDLE = 0;
    static int STRATEGY_RIGHT = 1;
    int currentStrategy = STRATEGY_MIDDLE;
    int lastChangedStrategyNo = 0;
    /**
     * Frame of the last lane change; runAI falls back to the middle lane 35 frames later unless a
     * car ahead keeps it, and skips waypoint steering for 13 frames after it.
     */
    int lastChangedStrategyFrame = 0;
    int lastTurnDone = STRATEGY_MIDDLE;
    int lastFrameTurnPressed = -1000;
    boolean GOAL_REACHED = false;
    // nachster Checkpoint der angepeilt wird
    int currentCheckPoint = 0;
    /**
     * Checkpoint index within the track, compared with the cross checkpoint bytes in runFrame and
     * used by damage to choose the respawn point.
     */
    int currentCheckPointModulo = 0;
    // Anzahl erreichter Ziele
    int goalCount = 0;
    int nextGoal = 0;
    int currentAIpoint = 0;
    int lastCheckPointReachedFrame = -1;

    String lapString = "";
    String creditsString = "";

    int currentRank = 1;
    int currentScoreRank = 1;
    int ID = 0;
    int speedArrowsEnteredFrame = -1;

    /**
     * Items overlapping this car, one list per layer, rows of {x, y, type}; runFrame clears them
     * each frame and the add methods refill them.
     */
    int[][] intersectedItems = new int[10][3];
    int[][] intersectedItemsLayer2 = new int[10][3];
    int[][] intersectedItemsLayer3 = new int[10][3];

    int intersectedItemsCount = 0;
    int intersectedItemsLayer2Count = 0;
    int intersectedItemsLayer3Count = 0;

    /**
     * Respawn position chosen by damage on a kill and applied by runFrame 20 frames later; -1 when
     * none is set.
     */
    protected int respawnX_FIXED = -1;
    protected int respawnY_FIXED = -1;
    /**
     * Frame of death, -1 while alive; runFrame takes its respawn branch while this is set outside
     * the pre-race states.
     */
    protected int killFrame = -1;
    protected int respawnFrame = -1;
    protected boolean doNotMove = false;
    /**
     * Frame nitro started, -1 when no nitro runs.
     */
    protected int nitroStartFrame = -1;
    protected int shieldStartFrame = -1;
    protected boolean hasShield = false;
    private int[] shieldPos = new int[8];
    protected boolean nearMagnet = false;
    /**
     * Indexes into Level.specialItems of magnets pulling the car; magnetCounter is -1 after
     * runFrame's per-frame reset and counts entries once addNearMagnet runs.
     */
    protected int[] magnetPos = new int[10];
    protected int magnetCounter = 0;

    protected int FIREPOWER = 0;
    protected int SPEED = 0;
    protected int SPEED_ATTRIBUTE = 0;
    protected int ARMOR = 0;
    protected int FULL_FUEL = 100;
    protected int FUEL = FULL_FUEL;
    /**
     * One row per car type: {firepower, base fuel, armor}; reset adds 50 to the fuel value, giving
     * full tanks of 100, 130 and 150.
     */
    protected static int[][] standardAttributes = {{6, 50, 10}, {9, 80, 5}, {4, 100, 7}};
    protected static int REDUCTION_PERCENT_FUEL = 10;
    /**
     * Frames per fuel unit burned: 100 / 10 = 10, so runFrame takes one fuel every 10 frames.
     */
    protected static int REDUCTION_FUEL = 100 / REDUCTION_PERCENT_FUEL;
    protected int pickedUpWeapon = WEAPON_NONE;
    protected int[] lastFiredWeapon = new int[10];
    protected int totalPoints = 0;
    protected int alltimeTotalPoints = 0;
    protected int registeredKills = 0;
    protected static int FULL_HEALTH = 200;
    protected int currentHealth = FULL_HEALTH;
    /**
     * Set on every living frame from level.carAhead; runAI fires and changes lane only while it is
     * non-null.
     */
    protected Car carInFrontOfMe = null;

    protected boolean justRespawned() {
        // True for 50 frames after a respawn; during them damage and reduceFuel do nothing and
        // paint blinks the car.
        return (Game.curFrame - respawnFrame < 50);
    }
    /**
     * Consecutive AI frames in which the car moved less than 250 fixed units on both axes, under
     * one pixel; past 30, runAI looks for a free tile.
     */
    private int lowSpeedFrames = 0;
    /**
     * Centre of the free tile used as a temporary AI target while activeStuckPos is set.
     */
    private short[] tempStuckPos = new short[2];
    private boolean activeStuckPos = false;
    private boolean slowmo = false;
    protected boolean emergencyBrake = false;

    /**
     * Scans a 3 by 3 block of 32-pixel tiles shifted away from the heading, so it searches behind
     * and beside a blocked car: a positive heading x scans offsets -2 to 0, a negative one 0 to 2,
     * zero -1 to 1, and the same for y. The first tile whose ground byte (bits 16 to 23 of the
     * collide value) is below GROUND_BLOCKED becomes the escape target; offset 0,0 is included, so
     * the car's own tile can be chosen.
     */
    private void searchEmptyTile() {
        boolean found = false;
        int xStart = -1;
        int xEnd = 2;
        int yStart = -1;
        int yEnd = 2;
        if (rotatedPoint[0] > 0) {
            xStart = -2;
            xEnd = 1;
        } else if (rotatedPoint[0] < 0) {
            xStart = 0;
            xEnd = 3;
        }

        if (rotatedPoint[1] > 0) {
            yStart = -2;
            yEnd = 1;
        } else if (rotatedPoint[1] < 0) {
            yStart = 0;
            yEnd = 3;
        }

        for (int x = xStart; x < xEnd && !found; x++) {
            for (int y = yStart; y < yEnd && !found; y++) {
                if (((Level.collideLayer(positionX + (x << 5), positionY + (y << 5)) & 0xffffff) >> 16) < Level.GROUND_BLOCKED) {
                    found = true;
                    activeStuckPos = true;
                    tempStuckPos[0] = (short) (positionX + (x << 5));
                    tempStuckPos[1] = (short) (positionY + (y << 5));
                    lowSpeedFrames = 0;

                    // Within 60 pixels of the current AI point, step back one point, wrapping from
                    // 0 to the last, so the escape does not count as reaching it.
                    if (length(positionX - Level.AIpoints[currentAIpoint][0], positionY - Level.AIpoints[currentAIpoint][1]) < 60) {
                        currentAIpoint = (Level.AIpoints.length + currentAIpoint - 1) % Level.AIpoints.length;
                    }
                }
            }
        }
    }

    /**
     * Steers a computer car for one frame: rubber-bands speed against the player's rank, detects
     * being stuck, fires at random, chooses a lane around the car ahead, then turns toward the
     * target and accelerates. It changes heading only through turn and calls accelerate once;
     * runFrame calls runRotate and updatePosition after it, so a turn affects this frame's
     * movement.
     */
    protected void runAI() {
        // Every 6th frame: a worse (higher) rank than the player lowers stupidity and so raises
        // top speed, a better one raises it.
        if (Game.curFrame % 6 == 0) {
            if (currentRank > Level.playerCar.currentRank) {
                decreaseStupidity();
            }

            if (currentRank < Level.playerCar.currentRank) {
                increaseStupidity();
            }

        }

        turned = false;

        // oldPosX_FIXED holds the position from before the last updatePosition, so this measures
        // the last frame's movement.
        if (Math.abs(oldPosX_FIXED - positionX_FIXED) < 250
                && Math.abs(oldPosY_FIXED - positionY_FIXED) < 250) {
            lowSpeedFrames++;
        } else {
            lowSpeedFrames = 0;
        }

        if (lowSpeedFrames > 30) {
            searchEmptyTile();
        }

        boolean carAhead = false;
        // randomInt is 0..99; with AIDifficultyLevel 2, fire holds below 7 and fire2 below 4, so
        // about 7 and 4 percent of frames.
        int randomInt = Math.abs(Aeronauts.random.nextInt() % 100);
        boolean fire = randomInt < (3 + AIDifficultyLevel * 2);
        boolean fire2 = randomInt < (3 + AIDifficultyLevel / 2);
        if (carInFrontOfMe != null
                && !activeStuckPos
                && fire) {
            carAhead = true;
            fireWeapon();
        }
        // A second chance to use a carried pickup weapon when the car at index currentRank of
        // Level.cars reports this car as the one in front of it.
        if (pickedUpWeapon != WEAPON_NONE
                && currentRank < Level.cars.length
                && Level.cars[currentRank].carInFrontOfMe != null
                && Level.cars[currentRank].carInFrontOfMe == this
                && fire2) {
            fireWeapon();
        }

        // While escaping, ignore obstacles so the zig-zag below does not fight the escape
        // steering.
        if (activeStuckPos) {
            objectAhead = false;
        }

        // Without a target car, the lane choice lapses to the middle 35 frames after the last
        // change.
        if (!carAhead) {
            if (Game.curFrame - lastChangedStrategyFrame > 35) {
                currentStrategy = STRATEGY_MIDDLE;
                lastChangedStrategyNo = -1;
            }
        }

        // Obstacle avoidance: turn left during the first 50 frames of each 100-frame cycle and
        // right during the rest.
        if (!turned && objectAhead) {
            int cycleFrame = (Game.curFrame % 100);
            if (cycleFrame < 50) {
                turn(-1);
            } else {
                turn(1);
            }
            turned = true;
        }

        // Chooses a lane relative to the car ahead. The opponent's signed distance from the line
        // along this car's heading (positionX + rotatedPoint[0] << 8 shifts the sum, as + binds
        // tighter than <<) is compared with twice the distance to it; when within that, the middle
        // lane moves to the side the sign selects, and a side lane returns to the middle if the
        // opponent is on the other side or else turns further outward.
        if (carAhead) {
            if (!turned) {
                int opponentX_FIXED = carInFrontOfMe.positionX_FIXED;
                int opponentY_FIXED = carInFrontOfMe.positionY_FIXED;
                int ownX_FIXED = positionX << 8;
                int ownY_FIXED = positionY << 8;
                carAhead = false;
                int distanceFromLine = Game.pointToLineDistance(opponentX_FIXED, opponentY_FIXED, ownX_FIXED, ownY_FIXED, positionX + rotatedPoint[0] << 8, positionY + rotatedPoint[1] << 8);
                // Drop the 8 fraction bits so the line distance is in pixels like
                // distanceToOpponentCar.
                distanceFromLine >>= 8;
                final int distanceToOpponentCar = length(positionX - carInFrontOfMe.positionX, positionY - carInFrontOfMe.positionY);
                if (Math.abs(distanceFromLine) < distanceToOpponentCar << 1) {
                    lastChangedStrategyNo = currentAIpoint;
                    lastChangedStrategyFrame = Game.curFrame;
                    if (currentStrategy == STRATEGY_MIDDLE) {
                        if (distanceFromLine > 0) {
                            currentStrategy = STRATEGY_RIGHT;
                        } else if (distanceFromLine <= 0) {
                            currentStrategy = STRATEGY_LEFT;
                        }
                    } else if (currentStrategy == STRATEGY_LEFT) {
                        if (distanceFromLine > 0) {
                            currentStrategy = STRATEGY_MIDDLE;
                        } else {
                            turn(-1);
                            turned = true;
                        }
                    } else if (currentStrategy == STRATEGY_RIGHT) {
                        if (distanceFromLine < 0) {
                            currentStrategy = STRATEGY_MIDDLE;
                        } else {
                            turn(1);
                            turned = true;
                        }
                    }
                }
            }
        }
        // All three lane lists are indexed by the same currentAIpoint, while the wrap below uses
        // the length of Level.AIpoints.
        short[][] currentAiPoints = Level.AIpoints;
        if (currentStrategy == STRATEGY_LEFT) {
            currentAiPoints = Level.AIpointsLeft;
        } else if (currentStrategy == STRATEGY_RIGHT) {
            currentAiPoints = Level.AIpointsRight;
        }

        targetPoint = currentAiPoints[currentAIpoint];
        if (activeStuckPos) {
            targetPoint = tempStuckPos;
        }

        // distance is the target's signed fixed-point offset from the heading line; nextDistance
        // is the squared distance after a quarter step, 25 pixels, along the heading. Example: 200
        // pixels from the target, steering stops while the offset is at most 200 >> 3 = 25 pixels
        // and the quarter step brings the car closer; otherwise the car turns one 9-degree step to
        // the side the sign of distance gives.
        int distance = Game.pointToLineDistance(targetPoint[0] << 8, targetPoint[1] << 8, positionX << 8, positionY << 8, (positionX + rotatedPoint[0]) << 8, (positionY + rotatedPoint[1]) << 8);
        int distanceToCurrentAiPoint = length(positionX - targetPoint[0], positionY - targetPoint[1]);
        int nextDistX = positionX + (rotatedPoint[0] >> 2) - targetPoint[0];
        int nextDistY = positionY + (rotatedPoint[1] >> 2) - targetPoint[1];
        int nextDistance = nextDistX * nextDistX + nextDistY * nextDistY;
        boolean longerAway = nextDistance >= distanceToCurrentAiPoint * distanceToCurrentAiPoint;
        // No waypoint steering if the car already turned this frame or changed lane within the
        // last 13 frames.
        if (((Math.abs(distance) >> 8) <= distanceToCurrentAiPoint >> 3
                && !longerAway)
                || turned
                || Game.curFrame - lastChangedStrategyFrame <= 13) {
            lastTurnDone = STRATEGY_MIDDLE;
        } else {
            if (distance > 0) {
                turn(-1);
            } else if (distance < 0) {
                turn(1);
            }

            turned = true;
        }
        // accelerate itself limits turning or stuck computer cars to gaining speed on every third
        // frame.
        accelerate();
        if (!activeStuckPos) {
            // Within 55 pixels a waypoint counts as reached and the next one, wrapping to 0,
            // becomes the target; an escape tile is released once within 10 pixels.
            if (distanceToCurrentAiPoint < 55) {
                currentAIpoint++;
                currentAIpoint %= Level.AIpoints.length;
            }
        } else {
            if (distanceToCurrentAiPoint < 10) {
                activeStuckPos = false;
            }
        }
    }

    /**
     * Raises stupidity up to 11 minus this car's checkpoint lead over the player (lead counted at
     * most 15), so a leading car has a lower cap. For computer cars top speed becomes 1792 - 40 *
     * stupidity, e.g. 11 gives 1352, about 5.3 pixels per frame.
     */
    protected void increaseStupidity() {
        if (AIStupidity < 11 - Math.min(15, (currentCheckPoint - Level.playerCar.currentCheckPoint))) {
            AIStupidity++;
        }
        if (nonPlayer) {
            max_velocity_FIXED = 0x700 - (AIStupidity * 40);
        }
    }

    /**
     * Lowers stupidity down to -2 minus AIDifficultyLevel minus the player's checkpoint lead
     * (counted at most 2); negative values lift top speed above 1792, e.g. difficulty 2 with a
     * lead of 2 allows -6, giving 2032.
     */
    protected void decreaseStupidity() {
        if (AIStupidity > -2 - AIDifficultyLevel - Math.min(2, (Level.playerCar.currentCheckPoint - currentCheckPoint))) {
            AIStupidity--;
        }
        if (nonPlayer) {
            max_velocity_FIXED = 0x700 - (AIStupidity * 40);
        }
    }
    static byte[] crossCheckpointsX;
    static byte[] crossCheckpointsY;

    /**
     * Ends the shield 150 frames after pickup; with shieldStartFrame at -1 the test also passes
     * and just keeps the shield off.
     */
    protected void checkPickups() {
        if (Game.curFrame - shieldStartFrame >= DURATION_SHIELD) {
            shieldStartFrame = -1;
            hasShield = false;
        }
    }
    protected boolean nearCrossX;
    protected boolean nearCrossY;
    protected int crossPointX = -1;
    protected int crossPointY = -1;

    /**
     * Per-frame update. While alive, or before the race starts, it refreshes the cross-checkpoint
     * flags, clears the overlap lists, clamps speed, runs the AI, rotates, moves, decays speed and
     * applies tiles, nitro and fuel. While dead it waits: 20 frames after the kill it places the
     * car at the respawn point facing the next AI point, and at 40 frames it restores fuel, health
     * and control.
     */
    protected void runFrame() {
        checkPickups();

        if (killFrame == -1 || Level.STATE_COUNTDOWN
                || Level.STATE_READY) {
            int i = 0;
            // Find the first cross checkpoint within 3 of the current checkpoint; setting i to 500
            // ends the loop. If none matches, nearCrossX ends false while crossPointX keeps its
            // previous value.
            for (i = 0; i < crossCheckpointsX.length; i++) {
                nearCrossX = Math.abs(crossCheckpointsX[i] - currentCheckPointModulo) < 3;
                if (nearCrossX) {
                    crossPointX = i;
                    i = 500;
                }
            }
            for (i = 0; i < crossCheckpointsY.length; i++) {
                nearCrossY = Math.abs(crossCheckpointsY[i] - currentCheckPointModulo) < 3;
                if (nearCrossY) {
                    crossPointY = i;
                    i = 500;
                }
            }

            // Write -1 over the filled rows and reset the counts so this frame's add calls start
            // again at row 0.
            if (intersectedItems[0][2] != -1
                    || intersectedItemsLayer2[0][2] != -1
                    || intersectedItemsLayer3[0][2] != -1) {
                intersectedItemsCount = 0;
                intersectedItemsLayer2Count = 0;
                intersectedItemsLayer3Count = 0;
                for (i = 0; intersectedItems[i][2] != -1; i++) {
                    intersectedItems[i][2] = -1;
                }
                for (i = 0; intersectedItemsLayer2[i][2] != -1; i++) {
                    intersectedItemsLayer2[i][2] = -1;
                }
                for (i = 0; intersectedItemsLayer3[i][2] != -1; i++) {
                    intersectedItemsLayer3[i][2] = -1;
                }
            }

            // Clamp first, since the limit may have dropped since the last frame through stupidity
            // changes or the end of nitro.
            if (nitroStartFrame == -1) {
                if (currentSpeed_FIXED > max_velocity_FIXED) {
                    currentSpeed_FIXED = max_velocity_FIXED;
                }
            } else {
                if (currentSpeed_FIXED > max_velocity_BOOSTED) {
                    currentSpeed_FIXED = max_velocity_BOOSTED;
                }
            }

            carInFrontOfMe = Aeronauts.game.level.carAhead(this);


            if (nonPlayer) {
                if (!GOAL_REACHED && !Level.STATE_COUNTDOWN && !Level.STATE_READY) {
                    runAI();
                }
            }

            // runRotate refreshes rotatedPoint after any AI turn, updatePosition uses it, then
            // speed loses 1/16, e.g. 1792 becomes 1680; below 256, one pixel per frame, it snaps
            // to 0.
            runRotate();
            updatePosition();
            currentSpeed_FIXED -= currentSpeed_FIXED >> 4;
            if (currentSpeed_FIXED < 1 << 8 || doNotMove
                    || emergencyBrake) {
                currentSpeed_FIXED = 0;
                // A frozen car also drops its carried-over step so it does not keep sliding.
                if (doNotMove) {
                    oldAddX = 0;
                    oldAddY = 0;
                }
            }

            updateRotationFrame();

            if (!GOAL_REACHED) {
                // Bits 24 to 31 of the collide value hold the layer-3 item (pickups), bits 8 to 15
                // the layer-1 floor effect.
                int collideItem3 = (Level.collideLayer(positionX, positionY) & 0xff000000) >>> 24;
                int collideItem1 = (Level.collideLayer(positionX, positionY) & 0xffff) >> 8;

                // Floor codes 7 and 8 push the carried-over vertical step up or down by 256, one
                // pixel per frame, or 384 on levels above 5; updatePosition blends it into the
                // next frame's movement.
                switch (collideItem1) {
                    case 7:
                        if (Level.currentLoadedLevel > 5) {
                            oldAddY -= 384;
                        } else {
                            oldAddY -= 1 << 8;
                        }
                        break;
                    case 8:
                        if (Level.currentLoadedLevel > 5) {
                            oldAddY += 384;
                        } else {
                            oldAddY += 1 << 8;
                        }
                        break;
                    default:
                        break;
                }

                switch (collideItem3) {
                    case Level.ITEM_BOOST:
                        boost();
                        break;
                    // Fuel tiles are not removed, so they add 2 per frame while the car stays on
                    // them, stopping once FUEL is within one unit of FULL_FUEL, without exceeding
                    // it.
                    case Level.ITEM_FUEL:
                        if (FUEL < FULL_FUEL - 1) {
                            playSoundOnlyPlayer(GameAudio.SFX_FUEL);
                            FUEL += 2;
                        }
                        break;
                    case 24:
                        // Pickup tiles give a weapon, shield or full health and remove the item at
                        // the car's 32-pixel tile so it is taken once.
                        playSoundOnlyPlayer(GameAudio.SFX_PICKUP);
                        pickedUpWeapon = 5;
                        Aeronauts.game.level.removeActiveItem((positionX) >> 5, (positionY) >> 5);
                        break;
                    case 25:
                        playSoundOnlyPlayer(GameAudio.SFX_PICKUP);
                        pickedUpWeapon = 4;
                        Aeronauts.game.level.removeActiveItem((positionX) >> 5, (positionY) >> 5);
                        break;
                    case 23:
                        playSoundOnlyPlayer(GameAudio.SFX_PICKUP);
                        shieldStartFrame = Game.curFrame;
                        hasShield = true;
                        Aeronauts.game.level.removeActiveItem((positionX) >> 5, (positionY) >> 5);
                        break;
                    case 27:
                        playSoundOnlyPlayer(GameAudio.SFX_PICKUP);
                        pickedUpWeapon = 6;
                        Aeronauts.game.level.removeActiveItem((positionX) >> 5, (positionY) >> 5);
                        break;
                    case 28:
                        playSoundOnlyPlayer(GameAudio.SFX_PICKUP);
                        currentHealth = FULL_HEALTH;
                        Aeronauts.game.level.removeActiveItem((positionX) >> 5, (positionY) >> 5);
                        break;
                }

            }
            // Per-frame resets: the obstacle flag and magnet list must be set again before the
            // next runAI and updatePosition use them.
            objectAhead = false;
            magnetCounter = -1;

            if (nitroStartFrame != -1) {
                accelerate();
                Aeronauts.game.level.addParticle((short) 5, positionX, positionY, -1, -1, false);
                // Nitro lasts 30 frames and adds one extra accelerate call per frame.
                if (Game.curFrame - nitroStartFrame >= 30) {
                    nitroStartFrame = -1;
                }
            }

            // Leaves a trail particle and burns one fuel every REDUCTION_FUEL frames; an empty
            // tank deals damage that ignores the shield and is large enough to destroy the car,
            // and the frame ends there.
            if (this.killFrame == -1 && !GOAL_REACHED) {
                Aeronauts.game.level.addParticle((short) 0, positionX, positionY, oldPosX, oldPosY, false);
                if (Game.curFrame % REDUCTION_FUEL == 0) {
                    FUEL--;
                }
                if (FUEL <= 0) {
                    damage(5000 * 10, -1, true);
                    return;
                }
            }
        } else {
            // distanceToCurrentAiPoint is computed once because the car only turns in place in the
            // loop below.
            if (Game.curFrame - this.killFrame == 20) {
                positionX_FIXED = respawnX_FIXED;
                positionY_FIXED = respawnY_FIXED;
                positionX = positionX_FIXED >> 8;
                positionY = positionY_FIXED >> 8;
                // turn the car until it points towards the next AI point
                int currentTargetAIPoint = (currentCheckPointModulo + 1) % Level.checkPoints.length;
                int distance = Game.pointToLineDistance(Level.AIpoints[currentTargetAIPoint][0] << 8, Level.AIpoints[currentTargetAIPoint][1] << 8,
                        positionX << 8, positionY << 8,
                        (positionX + rotatedPoint[0]) << 8, (positionY + rotatedPoint[1]) << 8);
                int distanceToCurrentAiPoint = length(positionX - Level.AIpoints[currentTargetAIPoint][0], positionY - Level.AIpoints[currentTargetAIPoint][1]);
                int nextDistX = positionX + (rotatedPoint[0] >> 2) - Level.AIpoints[currentTargetAIPoint][0];
                int nextDistY = positionY + (rotatedPoint[1] >> 2) - Level.AIpoints[currentTargetAIPoint][1];
                int nextDistance = nextDistX * nextDistX + nextDistY * nextDistY;
                boolean longerAway = nextDistance >= distanceToCurrentAiPoint * distanceToCurrentAiPoint;
                // Each pass turns one step: right while the target is on the negative side and
                // ahead, left when it is on the positive side or behind; runRotate refreshes
                // rotatedPoint before the test is redone.
                while (((Math.abs(distance) >> 8) > distanceToCurrentAiPoint >> 3) || longerAway) {
                    if (distance <= 0 && !longerAway) {
                        if (distance < 0) {
                            turn(1);
                        }
                    } else {
                        turn(-1);
                    }
                    runRotate();
                    distance = Game.pointToLineDistance(Level.AIpoints[currentTargetAIPoint][0] << 8, Level.AIpoints[currentTargetAIPoint][1] << 8,
                            positionX << 8, positionY << 8,
                            (positionX + rotatedPoint[0]) << 8, (positionY + rotatedPoint[1]) << 8);
                    nextDistX = positionX + (rotatedPoint[0] >> 2) - Level.AIpoints[currentTargetAIPoint][0];
                    nextDistY = positionY + (rotatedPoint[1] >> 2) - Level.AIpoints[currentTargetAIPoint][1];
                    nextDistance = nextDistX * nextDistX + nextDistY * nextDistY;
                    longerAway = nextDistance >= distanceToCurrentAiPoint * distanceToCurrentAiPoint;
                }
                updateRotationFrame();
                // Restore normal sliding for the restart.
                currentSlidePercent = normalSlidePercent;
            }
            // 40 frames after death: refill fuel and health, clear all motion and the connected
            // weapon, and start the 50-frame respawn grace period.
            if (Game.curFrame - this.killFrame == 40) {
                FUEL = FULL_FUEL;
                this.currentHealth = FULL_HEALTH;
                xAdd = 0;
                yAdd = 0;
                oldAddX = 0;
                oldAddY = 0;
                currentSpeed_FIXED = 0;
                killFrame = -1;
                respawnFrame = Game.curFrame;
                doNotMove = false;
                this.connectedWeapon = null;
            }
        }
    }

    /**
     * Takes 2 fuel only when the car is alive, unshielded, racing, unfinished and past its respawn
     * grace; returns whether fuel was taken.
     */
    protected boolean reduceFuel() {
        if (killFrame == -1 && !hasShield
                && !GOAL_REACHED && !justRespawned()
                && !Level.STATE_COUNTDOWN
                && !Level.STATE_READY
                ) {
            FUEL -= 2;
            return true;
        }
        return false;
    }

    /**
     * Maps the heading to one of 32 sprite frames of about 11.25 degrees in 16-bit fixed point,
     * the added 5 roughly centring each frame on its heading. Example: 90 degrees gives (95 << 16)
     * / 1125 = 5534, times 100 = 553400, >> 16 = frame 8; 351 degrees gives frame 31.
     */
    private void updateRotationFrame() {
        final int fixedDegrees = ((directionDegrees + 5) % 360);
        final int degreesSliceDirection = (fixedDegrees << 16) / (125 * 9) * 100;
        rotationCarFrame = degreesSliceDirection >> 16;
    }

    protected void playSoundOnlyPlayer(int soundNo) {
        if (!nonPlayer) {
            GameAudio.playSound(soundNo);
        }
    }
    /**
     * Last frame's intended step, heading times speed, and its actual step after sliding and
     * magnets, both written by updatePosition.
     */
    int[] pointingDirection = new int[]{0, 0};
    int[] slidingDirection = new int[]{0, 0};

    /**
     * Moves the car one frame. The intended step is the speed scaled by the heading vector; the
     * actual step keeps currentSlidePercent of the last step and takes the rest from the intended
     * one, so a higher percentage drifts more. Example with 74: last step 1000 right, new heading
     * wanting 1000 down, gives about 740 right and 260 down. Magnets then add their pull, and the
     * result becomes the last step for the next call.
     */
    protected void updatePosition() {
        xAdd = Game.getPercent(currentSpeed_FIXED, rotatedPoint[0]);
        yAdd = Game.getPercent(currentSpeed_FIXED, rotatedPoint[1]);
        int originalXAdd = xAdd;
        int originalYAdd = yAdd;
        // Shift the position history: the double-old position takes the old one before the old one
        // takes the current one.
        doubleOldPosX = oldPosX;
        doubleOldPosY = oldPosY;
        oldPosX = positionX;
        oldPosY = positionY;
        realOldPosX = positionX;
        realOldPosY = positionY;
        oldPosX_FIXED = positionX_FIXED;
        oldPosY_FIXED = positionY_FIXED;
        real_oldPosX_FIXED = positionX_FIXED;
        real_oldPosY_FIXED = positionY_FIXED;

        xAdd = Game.getPercent(xAdd, (100 - currentSlidePercent))
                + Game.getPercent(oldAddX, currentSlidePercent);
        yAdd = Game.getPercent(yAdd, (100 - currentSlidePercent))
                + Game.getPercent(oldAddY, currentSlidePercent);


        // Each recorded magnet adds a pull toward it: the normalized direction times 8, divided by
        // the third element of normalizeVector's result shifted right by 4 and floored at 10, so
        // farther magnets pull less.
        if (nearMagnet) {
            for (int i = 0; i < magnetCounter; i++) {
                int distX = Level.specialItems[magnetPos[i]][0] - positionX;
                int distY = Level.specialItems[magnetPos[i]][1] - positionY;
                int[] normalVector = Game.normalizeVector(distX, distY);
                int tempLength = normalVector[2] >> 4;
                if (tempLength < 10) {
                    tempLength = 10;
                }
                xAdd += (normalVector[0] << 3) / tempLength;
                yAdd += (normalVector[1] << 3) / tempLength;
            }
        }
        positionX_FIXED += xAdd;
        positionY_FIXED += yAdd;
        positionX = positionX_FIXED >> 8;
        positionY = positionY_FIXED >> 8;
        pointingDirection[0] = originalXAdd;
        pointingDirection[1] = originalYAdd;
        slidingDirection[0] = xAdd;
        slidingDirection[1] = yAdd;
        oldAddX = xAdd;
        oldAddY = yAdd;
        boundingBox.x = positionX - boundingBox.width / 2;
        boundingBox.y = positionY - boundingBox.height / 2;
    }
    int xAdd;
    int yAdd;

    /**
     * Handles a wall hit along x: pushes the car back by the given fixed-point distance, deals
     * damage equal to the horizontal step in whole pixels, then reverses that step and stores it
     * as oldAddX so the next updatePosition's blend carries the bounce, and stops the speed.
     * Sparks appear only above 2 pixels per frame (512).
     */
    protected void bumpX(int backTrackDistance_FIXED) {
        if (currentSpeed_FIXED > (1 << 9)) {
            Aeronauts.game.level.addParticle((short) 1, positionX, positionY, xAdd, yAdd, true);
            Aeronauts.game.level.addParticle((short) 1, positionX, positionY, xAdd, yAdd, true);
            Aeronauts.game.level.addParticle((short) 1, positionX, positionY, xAdd, yAdd, true);
            Aeronauts.game.level.addParticle((short) 1, positionX, positionY, xAdd, yAdd, true);
        }
        positionX_FIXED += backTrackDistance_FIXED;

        damage(Math.abs(xAdd >> 8), -1, false);
        if (!this.nonPlayer) {
            Setup.playVibra(200);
            GameAudio.playSound(GameAudio.SFX_HIT);
        }
        xAdd *= -1;
        oldAddX = xAdd;
        positionX = positionX_FIXED >> 8;
        currentSpeed_FIXED = 0;
    }

    /**
     * Same as bumpX for the vertical axis.
     */
    protected void bumpY(int backTrackDistance_FIXED) {
        if (currentSpeed_FIXED > (1 << 9)) {
            Aeronauts.game.level.addParticle((short) 1, positionX, positionY, xAdd, yAdd, true);
            Aeronauts.game.level.addParticle((short) 1, positionX, positionY, xAdd, yAdd, true);
            Aeronauts.game.level.addParticle((short) 1, positionX, positionY, xAdd, yAdd, true);
            Aeronauts.game.level.addParticle((short) 1, positionX, positionY, xAdd, yAdd, true);
        }

        positionY_FIXED += backTrackDistance_FIXED;
        damage(Math.abs(yAdd >> 8), -1, false);
        if (!this.nonPlayer) {
            GameAudio.playSound(GameAudio.SFX_HIT);
            Setup.playVibra(200);
        }
        yAdd *= -1;
        oldAddY = yAdd;
        positionY = positionY_FIXED >> 8;
        currentSpeed_FIXED = 0;
    }

    /**
     * Copies the three table vectors for the current heading into the instance arrays. The camera
     * lead stays unchanged only while doNotMove is set on a living car.
     */
    protected void runRotate() {
        int pos = directionDegrees / (360 / 40);
        if (!doNotMove || killFrame != -1) {
            this.rotatedCameraPoint[0] = rotatedCameraPointX[pos];
            this.rotatedCameraPoint[1] = rotatedCameraPointY[pos];
        }

        this.rotatedPoint[0] = rotatedPointX[pos];
        this.rotatedPoint[1] = rotatedPointY[pos];

        this.rotatedIntersectLookaheadPoint[0] = rotatedIntersectLookaheadPointX[pos];
        this.rotatedIntersectLookaheadPoint[1] = rotatedIntersectLookaheadPointY[pos];
    }

    /**
     * Loads each car type's sprite that is not yet loaded, except the type given, loading that
     * type's resource chunk first; -1 excludes none.
     */
    protected static void loadCarSprites(int leaveOut) {
        if (carSprite[Racer3] == null && leaveOut != Racer3) {
            Setup.loadChunk(Setup.RES_CHUNK_Racer3_VEHICLE);
            carSprite[Racer3] = Setup.getSprite(Setup.RES_Racer3_Racer);
        }
        if (carSprite[Racer1] == null && leaveOut != Racer1) {
            Setup.loadChunk(Setup.RES_CHUNK_Racer1_VEHICLE);
            carSprite[Racer1] = Setup.getSprite(Setup.RES_Racer1_Racer);
        }
        if (carSprite[Racer2] == null && leaveOut != Racer2) {
            Setup.loadChunk(Setup.RES_CHUNK_Racer2_VEHICLE);
            carSprite[Racer2] = Setup.getSprite(Setup.RES_Racer2_Racer);
        }
    }
    int shadowYOffset = 44;
    /**
     * Draws the shadow first so the car covers it, 14 pixels right and 24 pixels down, or 44 in an
     * active game; the car frame comes from rotationCarFrame and its height is offset by airSinus
     * indexed with the car type, so cars bob out of step.
     */
    protected void paintCarAndShadow(Graphics g, int centerX, int centerY) {
        shadowYOffset = 24;
        if (Level.ACTIVE_GAME) {
            shadowYOffset = 44;
        }
        g.drawImage(shadow, centerX - (carSprite[currentType].width >> 1) + 14, centerY - (carSprite[currentType].height >> 1) + shadowYOffset, 0);
        carSprite[currentType].setFrame(rotationCarFrame);
        carSprite[currentType].setPosition(centerX - (carSprite[currentType].width >> 1),
                airSinus[((Game.curFrame >> 1) + currentType) % airSinus.length]
                + centerY - (carSprite[currentType].height >> 1));
        carSprite[currentType].paint(g);
    }

    protected void paint(Graphics g) {
        // correct shieldpositions
        for (int i = 0; i < 4; i++) {
            // Four shield balls 10 table entries (90 degrees) apart, advancing one entry (9
            // degrees) per frame; the length-100 heading vector divided by 5 gives a 20-pixel
            // radius in x and, halved, 10 in y, a flattened orbit.
            shieldPos[i << 1] = (positionX - Level.topLeftX) + (rotatedPointX[(i * 10 + Game.curFrame) % rotatedPointX.length] / 5) - (Level.shieldBall.width >> 1);
            shieldPos[(i << 1) + 1] = (positionY - Level.topLeftY) + (rotatedPointY[(i * 10 + Game.curFrame) % rotatedPointY.length] / 5 >> 1) - (Level.shieldBall.height >> 1);
        }

        if (killFrame == -1) {

            // Balls more than 5 pixels above the car centre count as behind it and are drawn
            // before the car; the rest are drawn after.
            if (hasShield) {
                Level.shieldBall.setFrame((Game.curFrame >> 1) % Level.shieldBall.frameCount);
                for (int i = 0; i < 8; i += 2) {
                    if (shieldPos[i + 1] < (positionY - Level.topLeftY) - 5) {
                        Level.shieldBall.setPosition(shieldPos[i], shieldPos[i + 1]);
                        Level.shieldBall.paint(g);
                    }
                }
            }

            // For 50 frames after a respawn the car is drawn on even frames only, so it blinks.
            if ((Game.curFrame - respawnFrame) > 50 || Game.curFrame % 2 == 0) {
                paintCarAndShadow(g, positionX - Level.topLeftX, positionY - Level.topLeftY);
            }

            // Reset the sprite to the unbobbed position so the rank marker and bars below do not
            // bob.
            carSprite[currentType].setPosition(positionX - Level.topLeftX - (carSprite[currentType].width >> 1),
                    positionY - Level.topLeftY - (carSprite[currentType].height >> 1));

            if (hasShield) {
                for (int i = 0; i < 8; i += 2) {
                    if (shieldPos[i + 1] >= (positionY - Level.topLeftY) - 5) {
                        Level.shieldBall.setPosition(shieldPos[i], shieldPos[i + 1]);
                        Level.shieldBall.paint(g);
                    }
                }
            }

            // Rank marker frames come in pairs per rank, the second for the player: rank 3 uses
            // frame 4 for computer cars and 5 for the player.
            int frame = (currentRank - 1) << 1;

            if (!nonPlayer) {
                frame++;
            }
            Level.positions.setFrame(frame);

            if (!nonPlayer) {
                Level.positions.setPosition(positionX - (Level.positions.width >> 1) - Level.topLeftX, carSprite[currentType].positionY - Level.positions.height + 16);
            } else {
                Level.positions.setPosition(positionX - (Level.positions.width >> 1) - Level.topLeftX, carSprite[currentType].positionY - Level.positions.height + 6);
            }
            Level.positions.paint(g);

            // Computer cars show health and fuel bars; at 25 fuel or below the fuel bar blinks,
            // drawn only when curFrame % 10 is 6 to 9.
            if (nonPlayer) {

                Game.paintFilledBar(g, (carSprite[currentType].positionX + (carSprite[currentType].width >> 1)) - 8, carSprite[currentType].positionY + 10, 16 + 1, 4, currentHealth, FULL_HEALTH, 0x000000, 0xffffff);
                if ((FUEL > 25 || (Game.curFrame % 10) > 5)) {
                    Game.paintFilledBar(g, (carSprite[currentType].positionX + (carSprite[currentType].width >> 1)) - 8, carSprite[currentType].positionY + 10 + 6, 16 + 1, 4, FUEL, FULL_FUEL, 0x000000, 0xffff00);
                }
            }

            if (boundingBox.intersects(Level.cameraView)) {
                paintIntersectedItems(g);
            }

        }

    }
    boolean objectAhead = false;

    /**
     * Adds a quarter to the speed, from a base of at least 256, then caps at top or nitro speed;
     * nothing happens before the race, when frozen, braking or finished. Computer cars that turned
     * or are escaping gain only every third frame; slow motion gains every second frame and above
     * half top speed then loses a quarter, so 1000 becomes 1250 then 938.
     */
    protected void accelerate() {
        if (!Level.STATE_READY && !Level.STATE_COUNTDOWN
                && !doNotMove && !emergencyBrake
                && !GOAL_REACHED) {
            if (currentSpeed_FIXED < 256) {
                currentSpeed_FIXED = 256;
            }
            if ((!activeStuckPos && !slowmo && !(nonPlayer && turned))
                    || (activeStuckPos && nonPlayer && Game.curFrame % 3 == 0)
                    || (nonPlayer && turned && Game.curFrame % 3 == 0)
                    || (slowmo && Game.curFrame % 2 == 0)) {
                currentSpeed_FIXED += currentSpeed_FIXED >> 2;
                if (slowmo) {
                    if (currentSpeed_FIXED > max_velocity_FIXED >> 1) {
                        currentSpeed_FIXED -= currentSpeed_FIXED >> 2;
                    }
                }
            }
            if (nitroStartFrame == -1) {
                if (currentSpeed_FIXED > max_velocity_FIXED) {
                    currentSpeed_FIXED = max_velocity_FIXED;
                }
            } else {
                if (currentSpeed_FIXED > max_velocity_BOOSTED) {
                    currentSpeed_FIXED = max_velocity_BOOSTED;
                }
            }
        }
    }

    /**
     * Turns 9 degrees, -1 lowering and 1 raising the heading with wrap-around (0 minus 9 gives
     * 351); lastTurnDone records the value even when it is neither. Ignored before the race
     * starts.
     */
    protected void turn(int direction) {
        if (!Level.STATE_READY && !Level.STATE_COUNTDOWN) {
            lastTurnDone = direction;
            if (direction == -1) {
                directionDegrees -= 9;
                directionDegrees = (directionDegrees + 360) % 360;
            }
            if (direction == 1) {
                directionDegrees += 9;
                directionDegrees %= 360;
            }
        }
    }

    /**
     * Places the car on the start grid through reset without clearing points.
     */
    public Car(boolean nonPlayer, int rank, int type) {
        this.nonPlayer = nonPlayer;
        reset(rank, type, false);
    }

    /**
     * Restores the start state for a rank and type, -1 keeping the current type. Stats come from
     * standardAttributes. Cars start in the start tile's column, stacked down from the row above
     * it: rank 1 at that row's centre (+16), each further rank 32 pixels lower, so rank 3 is 64
     * pixels below rank 1. The lane is chosen at random from -1, 0 and 1.
     */
    protected void reset(int rank, int type, boolean fullReset) {
        if (fullReset) {
            alltimeTotalPoints = 0;
            totalPoints = 0;
        }
        if (type == -1) {
            type = currentType;
        }
        FULL_FUEL = standardAttributes[type][1] + 50;
        FUEL = FULL_FUEL;
        FIREPOWER = standardAttributes[type][0];
        SPEED_ATTRIBUTE = 5;
        FUEL = standardAttributes[type][1] + 50;
        max_velocity_FIXED = 0x700 + 50;
        max_velocity_BOOSTED = max_velocity_BOOSTED_STANDARD;
        ARMOR = standardAttributes[type][2];
        registeredKills = 0;
        normalSlidePercent = currentStandardSlidePercent - ARMOR * 2;
        currentSlidePercent = normalSlidePercent;
        currentType = type;
        currentRank = rank;
        int startPosYadd = (rank - 1);
        positionX = Level.startGoalIndex[0] << 5;
        positionY = (Level.startGoalIndex[1] - 1) << 5;
        positionY += 16;
        positionY += startPosYadd * 32;

        positionX_FIXED = positionX << 8;
        positionY_FIXED = positionY << 8;
        oldPosX = 0;
        oldPosY = 0;
        doubleOldPosX = 0;
        doubleOldPosY = 0;
        realOldPosX = 0;
        realOldPosY = 0;
        real_oldPosX_FIXED = positionX_FIXED;
        real_oldPosY_FIXED = positionY_FIXED;

        calcedTrackPosX = 0;
        calcedTrackPosY = 0;
        respawnX_FIXED = -1;
        respawnY_FIXED = -1;
        lastFiredWeapon[4] = -1;
        // Mark every row free, including the last, which the add methods never fill so it stays a
        // terminator.
        for (int i = 0; i < intersectedItems.length; i++) {
            intersectedItems[i][2] = -1;
            intersectedItemsLayer2[i][2] = -1;
            intersectedItemsLayer3[i][2] = -1;
        }

        GOAL_REACHED = false;
        goalCount = 0;
        nextGoal = 0;
        currentAIpoint = 0;
        lastCheckPointReachedFrame = -1;
        currentHealth = FULL_HEALTH;
        pickedUpWeapon = WEAPON_NONE;
        nitroStartFrame = -1;
        shieldStartFrame = -1;
        hasShield = false;
        speedArrowsEnteredFrame = -1;
        directionDegrees = 0;
        boundingBox.width = 20;
        boundingBox.height = 20;
        objectAhead = false;
        nearMagnet = false;
        AIStupidity = 0;
        activeStuckPos = false;

        killFrame = -1;
        respawnFrame = -1;
        doNotMove = false;
        connectedWeapon = null;
        currentAIpoint = 0;
        currentCheckPointModulo = 0;

        currentCheckPoint = 0;
        currentStrategy = (Math.abs(Aeronauts.random.nextInt()) % 3) + STRATEGY_LEFT;
        lastChangedStrategyNo = currentStrategy;
        lastChangedStrategyFrame = Game.curFrame;
        currentSpeed_FIXED = 0;
        oldAddX = 0;
        oldAddY = 0;
        xAdd = 0;
        yAdd = 0;

        // Same frame mapping as updateRotationFrame; heading 0 gives frame 0.
        int fixedDegrees = (directionDegrees + 5) % 360;
        int degreesSliceDirection = ((fixedDegrees << 16) / (125 * 9) * 100);
        rotationCarFrame = degreesSliceDirection >> 16;
        // Fill the per-instance vectors for heading 0 before the first runFrame.
        runRotate();
    }

    protected static int dotProduct(int[] vector1, int[] vector2) {
        return (vector1[0] * vector2[0]) + (vector1[1] * vector2[1]);
    }

    /**
     * Distance in whole units through Setup.fpSqrtFast of the squared sum; the squares are int, so
     * x*x + y*y must fit an int, about 46340 per axis at most.
     */
    protected static int length(int vectorX, int vectorY) {

        return (int) Setup.fpSqrtFast((vectorX * vectorX) + (vectorY * vectorY));


    }
    protected int[] connectedWeapon;

    /**
     * Fires the carried pickup weapon, or the type's basic shot if none, from the car's position
     * with its ID as owner. A basic shot needs more than 40 frames since element 5 of the array
     * the previous basic shot returned; a pickup fires at once. Any call while alive and before
     * either this car or the player finishes uses up the pickup.
     */
    protected void fireWeapon() {
        if (killFrame == -1
                && !Level.playerCar.GOAL_REACHED && !GOAL_REACHED
                ) {
            if (Game.curFrame - lastFiredWeapon[5] > 40 || pickedUpWeapon != WEAPON_NONE) {
                // Shot speed is the top speed in pixels plus 5, split along the heading.
                // perpendicularDegrees is the heading turned 90 degrees.
                int xVel = Game.getPercent((max_velocity_FIXED >> 8) + 5, rotatedPoint[0]);
                int yVel = Game.getPercent((max_velocity_FIXED >> 8) + 5, rotatedPoint[1]);
                int perpendicularDegrees = (directionDegrees + 360 + 90) % 360;

                switch (pickedUpWeapon) {
                    case 4:
                        Aeronauts.game.level.addWeapon((short) 4, positionX, positionY, xVel, yVel, ID, 0);
                        break;
                    case 5:
                        Aeronauts.game.level.addWeapon((short) 5, positionX, positionY, xVel, yVel, ID, 0);
                        break;
                    case 6:
                        Aeronauts.game.level.addWeapon((short) 6, positionX, positionY, xVel, yVel, ID, 0);
                        break;
                    case WEAPON_NONE:
                        playSoundOnlyPlayer(GameAudio.SFX_SHOT);
                        // Basic shot per car type: type 0 fires weapon 1, type 1 fires 0, type 2
                        // fires 2; the returned array replaces lastFiredWeapon for the next
                        // cooldown test.
                        switch (currentType) {
                            case Racer1:
                                lastFiredWeapon = Aeronauts.game.level.addWeapon((short) 1, positionX, positionY, xVel, yVel, ID, perpendicularDegrees);
                                break;
                            case Racer3:
                                lastFiredWeapon = Aeronauts.game.level.addWeapon((short) 0, positionX, positionY, xVel, yVel, ID, perpendicularDegrees);
                                break;
                            case Racer2:
                                lastFiredWeapon = Aeronauts.game.level.addWeapon((short) 2, positionX, positionY, xVel, yVel, ID, perpendicularDegrees);
                                break;
                        }
                        break;

                }
            }
            pickedUpWeapon = WEAPON_NONE;
        }
    }

    /**
     * Appends an overlap row; at most 9 of the 10 rows are filled so the last keeps type -1 as the
     * terminator paintIntersectedItems and runFrame stop at, and further items in the same frame
     * are dropped.
     */
    protected void addIntersectedItemLayer1(int type, int x, int y) {
        if (intersectedItemsCount < intersectedItems.length - 1) {
            this.intersectedItems[intersectedItemsCount][2] = type;
            this.intersectedItems[intersectedItemsCount][0] = x;
            this.intersectedItems[intersectedItemsCount][1] = y;
            intersectedItemsCount++;
        }
    }

    /**
     * Same as addIntersectedItemLayer1 for layer 2.
     */
    protected void addIntersectedItemLayer2(int type, int x, int y) {
        if (intersectedItemsLayer2Count < intersectedItemsLayer2.length - 1) {
            this.intersectedItemsLayer2[intersectedItemsLayer2Count][2] = type;
            this.intersectedItemsLayer2[intersectedItemsLayer2Count][0] = x;
            this.intersectedItemsLayer2[intersectedItemsLayer2Count][1] = y;
            intersectedItemsLayer2Count++;
        }
    }

    /**
     * Same as addIntersectedItemLayer1 for layer 3.
     */
    protected void addIntersectedItemLayer3(int type, int x, int y) {
        if (intersectedItemsLayer3Count < intersectedItemsLayer3.length - 1) {
            this.intersectedItemsLayer3[intersectedItemsLayer3Count][2] = type;
            this.intersectedItemsLayer3[intersectedItemsLayer3Count][0] = x;
            this.intersectedItemsLayer3[intersectedItemsLayer3Count][1] = y;
            intersectedItemsLayer3Count++;
        }
    }

    /**
     * Records a magnet for the next updatePosition. The first call after runFrame's reset starts
     * the count at 0, and the count wraps to 0 after the tenth entry.
     */
    protected void addNearMagnet(int specialItemID) {
        nearMagnet = true;

        if (magnetCounter == -1) {
            magnetCounter = 0;
        }

        this.magnetPos[magnetCounter] = specialItemID;
        magnetCounter++;
        magnetCounter %= magnetPos.length;
    }

    /**
     * Doubles the damage, then scales it to 100 - 5 * ARMOR percent, so armor 10 halves it and 10
     * damage costs 10 health. At zero health the car dies: the source car, if any, gets a kill,
     * explosion particles are added, the car is frozen and a respawn point is set for runFrame.
     */
    protected void damage(int damage, int source, boolean overrideShield) {
        damage *= 2;

        // A dead car takes no damage, and a shielded car takes none unless overrideShield is
        // set.
        if (killFrame == -1 && (!hasShield || overrideShield)
                && !GOAL_REACHED && !justRespawned()
                && !Level.STATE_COUNTDOWN
                && !Level.STATE_READY
                ) {
            int damageFactor = 100 - ((ARMOR * 10) >> 1);
            currentHealth -= Game.getPercent(damage, damageFactor);
            if (currentHealth <= 0) {
                activeStuckPos = false;
                if (source != -1) {
                    Level.carsById[source].registeredKills++;
                    if (Level.playerCar.ID == source) {
                        Aeronauts.game.level.addParticle((short) 19, positionX, positionY, -1, -1, true);
                    }
                }

                Aeronauts.game.level.addParticle((short) 2, oldPosX, oldPosY, positionX, positionY, true);
                Aeronauts.game.level.addParticle((short) 2, oldPosX, oldPosY, positionX, positionY, true);
                Aeronauts.game.level.addParticle((short) 2, oldPosX, oldPosY, positionX, positionY, true);
                Aeronauts.game.level.addParticle((short) 2, oldPosX, oldPosY, positionX, positionY, true);
                killFrame = Game.curFrame;
                doNotMove = true;

                // Respawn at the AI point indexed by the previous checkpoint, wrapping from 0 to
                // the last checkpoint index, offset at random by under 1000 fixed units (under 4
                // pixels) on each axis; the car then targets the AI point after it.
                int startPosition = currentCheckPointModulo - 1;
                if (startPosition < 0) {
                    startPosition = Level.checkPoints.length - 1;
                }
                respawnX_FIXED = (Level.AIpoints[startPosition][0] << 8) + (Aeronauts.random.nextInt() % 1000);
                respawnY_FIXED = (Level.AIpoints[startPosition][1] << 8) + (Aeronauts.random.nextInt() % 1000);
                int startAIPoint = ((startPosition + 1 + Level.AIpoints.length) % Level.AIpoints.length);

                targetPoint = Level.AIpoints[startAIPoint];
            }
        }
    }

    /**
     * Moves the car to a fixed-point position and keeps the previous one as the old position;
     * steps, speed and bounding box are left as they are.
     */
    protected void resetPositions(int newX_FIXED, int newY_FIXED) {
        oldPosX_FIXED = positionX_FIXED;
        oldPosY_FIXED = positionY_FIXED;
        positionX_FIXED = newX_FIXED;
        positionY_FIXED = newY_FIXED;
        positionX = positionX_FIXED >> 8;
        positionY = positionY_FIXED >> 8;
    }

    /**
     * Starts a 30-frame nitro unless one is running; a boost during nitro does not extend it.
     */
    protected void boost() {
        if (!Level.STATE_COUNTDOWN
                && !Level.STATE_READY
                && nitroStartFrame == -1) {
            if (!nonPlayer) {
                GameAudio.playSound(GameAudio.SFX_NITRO);
            }
            nitroStartFrame = Game.curFrame;
        }
    }

    static {
        // Loads all three sprites and the shadow image; if the image fails to load the exception
        // is swallowed and shadow stays null.
        loadCarSprites(-1);
        try {
            shadow = Image.createImage("shadow.png");
        } catch (Exception e) {
        }
        // Builds the 40-entry heading tables by rotating the three base points of standardPoints
        // about the origin in 9-degree steps.
        int degrees = 0;
        for (int i = 0; i < rotatedCameraPointX.length; i++) {
            int[] rotated = Game.rotatePoint(0, 0, standardPoints[0], standardPoints[1], degrees);
            rotatedCameraPointX[i] = (short) rotated[0];
            rotatedCameraPointY[i] = (short) rotated[1];

            rotated = Game.rotatePoint(0, 0, standardPoints[2], standardPoints[3], degrees);
            rotatedPointX[i] = (short) rotated[0];
            rotatedPointY[i] = (short) rotated[1];

            rotated = Game.rotatePoint(0, 0, standardPoints[4], standardPoints[5], degrees);
            rotatedIntersectLookaheadPointX[i] = (short) rotated[0];
            rotatedIntersectLookaheadPointY[i] = (short) rotated[1];
            degrees += 360 / rotatedPointX.length;
        }
    }

}
