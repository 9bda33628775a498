/*
 * Runs the game's frame loop and every menu screen around the race. run() calls updateGame (race
 * frame or menu animations), then runKeyPressed (clicked keys, dispatched on currentGameState),
 * then repaints; paint draws whatever the current state needs. Screen changes go through
 * changeMenu, which only records a pending state. runMenuTransition then grows a checkerboard of
 * boxes over the screen and, on the halfway frame, swaps currentGameState, loads or frees
 * resources and writes progress to RMS. Nearly all state is static and shared between these paths.
 * The rest of the class holds drawing, text-layout, color and fixed-point geometry helpers used by
 * the menus and other classes.
 */
package BravoLio.Aeronauts;

public class Game {
	/**
	 * Ten streak shades blended from 0x645A45 toward COLOR_MENU_BG at 0%, 10% … 90%, filled by the
	 * constructor and drawn as moving streaks by paintSTDMenuBackground.
	 */
	int[] COLOR_BG_GRADIENT = new int[10];

	/**
	 * Selector values for getColorComponent; blend code in getSemiColor passes them to pull single
	 * channels out of 0xRRGGBB colors.
	 */
	private static final int COLOR_COMPONENT_G = 1;

	private static final int COLOR_COMPONENT_B = 2;

	private static final int COLOR_COMPONENT_R = 0;

	/**
	 * Streak rows stored in 32-pixel units; paintSTDMenuBackground shifts them left by 5 to get
	 * the pixel row, and updateGradientPos re-rolls them.
	 */
	int[] gradientPosX = new int[3];

	/**
	 * Streak columns in the same 32-pixel units as gradientPosX, used for the vertically moving
	 * streaks.
	 */
	int[] gradientPosY = new int[3];

	protected static Sprite buttons;

	protected static Sprite menuGradients;

	protected static Sprite locations;

	private static Sprite carsLarge;

	/**
	 * Six animated streak offsets, recomputed every menu update from curAnimFrame and read by
	 * paintSTDMenuBackground.
	 */
	int[] gradientLineOffsets = new int[6];

	static Image menuLogo;

	static Image menuBG;

	/**
	 * Pixels a text field scrolls per update while up or down is held, see keyPressScrollText.
	 */
	private static final int SCROLL_SPEED = 20;

	/**
	 * Height of the soft-key bar at the bottom of every menu screen; layout, popups and button
	 * positions all subtract it.
	 */
	protected static final int BOTTOM_BUTTON_BAR_HEIGHT = 26;

	/**
	 * Set when the player picks retry on the rank screen's popup; the halfway frame of the next
	 * transition consumes it and resets it.
	 */
	protected boolean retryActive = false;

	/** Says if the thread is running */
	protected boolean running = false;

	/**
	 * True during the first half of a transition; runMenuTransition moves the transition blocks
	 * toward x = 0 only while it is set.
	 */
	private boolean transitionFromRight = true;

	/**
	 * Twelve rows of {x, y, width, height}; the constructor stacks them down the screen and
	 * runMenuTransition animates their x.
	 */
	private int[][] transitionBlocks;

	/**
	 * Edge length of one cell in the transition checkerboard; a box in transitionBoxes grows up to
	 * this size.
	 */
	private int transitionBoxSize = 96;

	/**
	 * Screen being shown. Values up to STATE_MENU_MAIN (50) are menu screens and take the menu
	 * branches; STATE_GAME_RUNNING (100) and above mean a race is on screen.
	 */
	protected static int currentGameState = 50;

	/**
	 * When not -1, run() quits the game once 3000 ms have passed since this stamp.
	 */
	private static long timeStamp = -1;

	protected static boolean showingPopUp = false;

	public static boolean VIBRATION_ENABLED = true;

	/**
	 * State that changeMenu asked for; runMenuTransition copies it into currentGameState on the
	 * halfway frame and sets it to -1 when the transition ends.
	 */
	private static int pendingGameState = 50;

	/**
	 * State shown before the last switch, kept so paint and the halfway logic can tell where a
	 * transition came from.
	 */
	private static int lastGameState = 50;

	/**
	 * curAnimFrame at which the current transition started; all transition timing is curAnimFrame
	 * minus this.
	 */
	private static int menuTransitionStartFrame = -100;

	/**
	 * Length of a transition; the state swaps at half of it, frame 18.
	 */
	private static int MENU_TRANSITION_LENGTH_IN_FRAMES = 36;

	/**
	 * True while a transition is running; most key handling is ignored until it ends.
	 */
	protected static boolean menuTransition = false;

	/**
	 * killMenu value to apply on the halfway frame, recorded by changeMenu.
	 */
	private static boolean pendingKillMenu = false;

	/**
	 * When true the top strip shows menuTitleString instead of the selectable entries.
	 */
	private static boolean killMenu = false;

	/**
	 * True from the halfway frame to the end of a transition; paint code uses it to fade the old
	 * screen out and the new one in.
	 */
	private static boolean menuTransitionHalf = false;

	/**
	 * Direction flag passed to changeMenu; paint and paintMenuScrollLine choose which entries fade
	 * and which screen is drawn during each half from it.
	 */
	private static boolean slideIn = false;

	protected static final int COLOR_MAIN_MENU_TEXT = 0xEBDEB2;

	protected static int COLOR_MAIN_MENU_TEXT_GHOSTED = 0x413A2B;

	protected static int COLOR_MAIN_MENU_DARKER = 0x292418;

	protected static int COLOR_MAIN_MENU_EVEN_DARKER = 0x1D1910;

	protected static final int COLOR_MENU_BG = 0x312918;

	protected static int COLOR_BAR_FILL = 0x8F6E3B;

	/**
	 * Highlighted row on the options, difficulty and resume-or-new screens; options rows index
	 * OPTIONS, the other screens use it as 0, 1 or 2.
	 */
	private int currentSelectedOption = 0;

	/**
	 * Title shown in the strip while killMenu is set; copied from pendingMenuTitleString on the
	 * halfway frame.
	 */
	private static String menuTitleString = "";

	private static String pendingMenuTitleString = "";

	/**
	 * Fifteen trophy-screen particles, five ints each: x, y in 1/256 pixels, brightness step 0 to
	 * 10, fall speed, brightness direction ±1.
	 */
	private static int[] glimmers = new int[15 * 5];

	/**
	 * Distance still left after the last scrollOptions step.
	 */
	private int optionLastMovement = 0;

	/**
	 * Not written by any code here; kept as shared state for other classes.
	 */
	protected static boolean hasFocus = true;

	protected static final int STATE_MENU_MAIN = 50;

	private static final int STATE_MENU_OPTIONS = 4;

	private static final int STATE_MENU_INSTRUCTIONS = 1;

	private static final int STATE_MENU_ABOUT = 3;

	private static final int STATE_MENU_SHOW_TRACK = 30;

	private static final int STATE_MENU_SELECT_PLAYER = 31;

	/**
	 * Top strip rectangle {x, y, width, height}; y is moved to the middle of the screen for the
	 * pause menu and highscore entry and back to 0 for the main menu.
	 */
	protected static int[] mainMenuArea;

	/**
	 * Localized labels indexed by the MENU_* constants, refilled by updateMenuText.
	 */
	protected static String[] menuNames = new String[17];

	/**
	 * Sprites that text tags IMG="n" refer to; arrangeText reads their heights and paintImageByTag
	 * draws them.
	 */
	protected static Sprite[] spriteArray;

	/**
	 * Entries of the top strip: MENU_* values, or 300 plus a letter index when the strip is the
	 * highscore alphabet.
	 */
	private static int[] currentMenu;

	/**
	 * Text field last laid out by arrangeText (or set for the highscore list); scroll limits and
	 * scroll arrows read it.
	 */
	private static int[] currentTextField;

	/**
	 * Width of each strip entry, rounded down to an even number so half widths are exact.
	 */
	private static int[] mainMenuTextWidths;

	/**
	 * Sum of all entry widths plus one gap per entry; the strip repeats every this many pixels so
	 * it can wrap around.
	 */
	private static int mainMenuTextsCompleteWidth;

	/**
	 * True while the strip shows letters for highscore entry instead of menu labels.
	 */
	protected static boolean alphabetMenu = false;

	/**
	 * Index into currentMenu of the entry under the cursor.
	 */
	static int currentSelectableMenu = 0;

	/**
	 * Corner x values of a full-screen quad: corners 1 and 2 sit at the right edge, 0 and 3 at x =
	 * 0.
	 */
	static int pausePolyX[] = new int[4];
	static {
		pausePolyX[1] = Aeronauts.SCREEN_WIDTH;
		pausePolyX[2] = Aeronauts.SCREEN_WIDTH;
	}

	/**
	 * Matching corner y values: corners 2 and 3 sit at the bottom edge, 0 and 1 at y = 0.
	 */
	static int pausePolyY[] = new int[4];
	static {
		pausePolyY[2] = Aeronauts.SCREEN_HEIGHT;
		pausePolyY[3] = Aeronauts.SCREEN_HEIGHT;
	}

	/** Is true while the game is paused */
	protected static boolean paused = false;

	/**
	 * Letters offered in highscore entry, filled by the constructor with 'A' upward; slots 26 and
	 * 27 are shown as "del" and "end" instead, because ALPHABET_BACK and ALPHABET_END use their
	 * codes.
	 */
	protected static char[] menuNamesAlphabet = new char[28];

	/**
	 * Strip code for deleting the last letter; strip letters are coded as 300 plus their index, so
	 * this is index 26.
	 */
	private static int ALPHABET_BACK = 300 + 26;

	/**
	 * Strip code that stores the typed name, index 27 of the alphabet.
	 */
	private static int ALPHABET_END = 300 + 27;

	protected static final int STATE_MENU_SELECT_DIF = 34;

	protected static final int STATE_MENU_RESUME_OR_NEW_GP = 40;

	protected static Sprite menuArrow;

	private static Sprite trophyShots;

	/**
	 * Gap in pixels between neighboring strip entries.
	 */
	private static int mainMenuTextSpaceWidth = 20;

	/**
	 * Strip scroll position actually drawn; scrollMainMenu eases it toward mainMenuNextXpos.
	 */
	private static int mainMenuCurrentXpos = 0;

	/**
	 * Strip scroll position the cursor wants; key handling adds or subtracts half widths to it.
	 */
	private static int mainMenuNextXpos = 0;

	/**
	 * Car shown on the select-player screen, cycled 0 to 2 by left and right.
	 */
	private static byte currentSelectablePlayer = 0;

	/**
	 * Version name from Setup.instance, appended to the about text.
	 */
	private static String JAD_VERSION_TEXT = "";

	protected static final int STATE_MENU_ABOUT_TO_EXIT = 41;

	/**
	 * Button slot values for paintImageButton and paintButton: left, middle, right in the bottom
	 * bar.
	 */
	protected static int BUTTON_POS_LEFT = 0;

	protected static int BUTTON_POS_MID = 1;

	protected static int BUTTON_POS_RIGHT = 2;

	/**
	 * Frame numbers in the buttons sprite for back, cancel and OK.
	 */
	protected static short BUTTON_BACK = 0;

	protected static short BUTTON_CANCEL = 1;

	protected static short BUTTON_OK = 2;

	protected static final int STATE_MENU_SHOW_RANK = 33;

	protected static final int STATE_MENU_ABOUT_TO_EXIT_TO_MG = 43;

	/** The credit value */
	protected static short creditValue = 200;

	protected static final int STATE_MENU_GAME_OVER = 36;

	protected static final int STATE_MENU_CHOOSE_MG_OR_EXIT = 42;

	/** Holds a number with the current frame of the game */
	protected static int curFrame = 1;

	/** Holds a number with the current frame of animations */
	protected static int curAnimFrame = 1;

	/** Target duration of one frame in ms */
	protected static long sleep = 45;

	/**
	 * Number of load steps the loading bar counts to, set before each blocking load.
	 */
	protected static int finalLoadings = 0;

	/**
	 * Single race or grand prix; decides which track, back-button and rank-screen rules apply.
	 */
	protected static int currentGameMode = 0;

	protected static final int GAME_MODE_SINGLE_RACE = 0;

	protected static final int GAME_MODE_GRANDPRIX = 1;

	protected static final int STATE_MENU_LOADING = 35;

	/**
	 * MENU_* values index menuNames and fill currentMenu; MENU_MAIN equals STATE_MENU_MAIN.
	 */
	protected static final int MENU_QUICK_GAME = 11;

	protected static final int MENU_TROPHY = 15;

	protected static final int MENU_SHOW_RANK = 10;

	private static final int MENU_INSTRUCTIONS = 1;

	private static final int MENU_SELECT_PLAYER = 8;

	protected static final int MENU_SELECT_DIF = 12;

	protected static final int STATE_MENU_ENTER_HIGHSCORE = 38;

	protected static final int MENU_ENTER_HIGHSCORES = 14;

	protected static final int STATE_MENU_SHOW_HIGHSCORE = 5;

	protected static final int MENU_SHOW_HIGHSCORES = 13;

	protected static final int STATE_MENU_TROPHY = 39;

	private static final int MENU_MG = 16;

	private static final int MENU_ABOUT = 3;

	private static final int MENU_EXIT = 6;

	protected static final int STATE_GAME_RUNNING = 100;

	private static final int MENU_OPTIONS = 2;

	private static final int MENU_RESUME = 4;

	private static final int MENU_END_CURRENT_GAME = 5;

	protected static final int MENU_GRANDPRIX = 0;

	private static final int MENU_MAIN = 50;

	protected static final int LANG_EN = 0;

	protected static final int LANG_FR = 1;

	protected static final int LANG_DE = 2;

	protected static final int LANG_IT = 3;

	protected static final int LANG_ES = 4;

	protected static final int LANG_CZ = 5;

	/**
	 * Timing of the last repaint, taken by run() and handed to MainCanvas.
	 */
	private static long timePre;

	private static long timePost;

	private static long timeDelta;

	/**
	 * Track ids 0 to 14, five per location; id / 5 gives the location frame (0 beach, 1 jungle, 2
	 * volcano) in paintShowTrack.
	 */
	protected static final int BEACH_TRACK_1 = 0;

	/** The Beach Grandprix track 2. */
	protected static final int BEACH_TRACK_2 = 1;

	protected static final int BEACH_TRACK_3 = 2;

	protected static final int BEACH_TRACK_4 = 3;

	protected static final int BEACH_TRACK_5 = 4;

	/** The jungleTracks. */
	protected static final int JUNGLE_TRACK_1 = 5;

	protected static final int JUNGLE_TRACK_2 = 6;

	protected static final int JUNGLE_TRACK_3 = 7;

	protected static final int JUNGLE_TRACK_4 = 8;

	protected static final int JUNGLE_TRACK_5 = 9;

	protected static final int VOLCANO_TRACK_1 = 10;

	protected static final int VOLCANO_TRACK_2 = 11;

	protected static final int VOLCANO_TRACK_3 = 12;

	protected static final int VOLCANO_TRACK_4 = 13;

	protected static final int VOLCANO_TRACK_5 = 14;

	/**
	 * Race order of the grand prix, cycling beach, jungle, volcano. The same order is used for
	 * browsing in single race and for unlocking: a track is open when its index here is at most
	 * RMS_UNLOCK_POS.
	 */
	protected static final short[] GPtracks = {

	BEACH_TRACK_4,

	JUNGLE_TRACK_5,

	VOLCANO_TRACK_3,

	BEACH_TRACK_1,

	JUNGLE_TRACK_2,

	VOLCANO_TRACK_4,

	BEACH_TRACK_5,

	JUNGLE_TRACK_4,

	VOLCANO_TRACK_5,

	BEACH_TRACK_2,

	JUNGLE_TRACK_1,

	VOLCANO_TRACK_2,

	BEACH_TRACK_3,

	JUNGLE_TRACK_3,

	VOLCANO_TRACK_1,

	};

	/**
	 * Index into GPtracks of the current grand prix race.
	 */
	protected static int currentGPtrack = 0;

	/**
	 * Per-track point lists, each point {x, y}, read by runRotate3DTrack for the preview outline.
	 */
	protected static short[][][] trackGrids = new short[15][][];

	/**
	 * Per-track bounds: [0] and [2] are the x limits, [1] and [3] the y limits; their midpoints
	 * give the preview's rotation center.
	 */
	protected static short[][] trackMax = new short[15][4];

	/**
	 * Center of the previewed track, recomputed each preview update from trackMax.
	 */
	protected static int trackCenterX = 0;

	protected static int trackCenterY = 0;

	/**
	 * Fifteen, one per GPtracks entry; bounds currentTrackVar in single-race browsing.
	 */
	protected static final int MAX_TRACKS = GPtracks.length;

	/**
	 * Track the preview is heading to; also the track level.initGeneral builds when a race starts.
	 */
	protected static int currentShownTrack = GPtracks[0];

	/**
	 * Index into GPtracks while browsing tracks in single race.
	 */
	protected static int currentTrackVar = 0;

	/**
	 * Track actually drawn in the preview; it only takes the value of currentShownTrack at the
	 * middle of a track change, so the old outline can shrink first.
	 */
	protected static int currentRotatedTrack = GPtracks[0];

	/**
	 * Frames a track change takes: shrink for the first half, grow for the second.
	 */
	protected static int changeTrackTransitionTicks = 10;

	/**
	 * Divisor applied to track points around the center; 1 draws full size, larger values shrink
	 * the outline.
	 */
	protected static int trackShrinkDivisor = 1;

	/**
	 * curAnimFrame at which the current track change began.
	 */
	protected static int trackTransitionStartFrame = 0;

	protected static Sprite lockedIcon;

	/**
	 * Visible size of the location picture; runRotate3DTrack shrinks and grows it with the track
	 * change.
	 */
	int locationsClipX = 0;

	int locationsClipY = 0;

	/**
	 * Option rows in order {sound, vibration, language}; the difficulty and resume screens reuse
	 * its values 0, 1 and 2 as row slots.
	 */
	private int[] OPTIONS;

	static boolean tuneEnabled = false;

	Level level;

	/**
	 * Index into availableLanguages and languageNames for the options screen.
	 */
	protected static short languageOption = 0;

	/**
	 * When non-null, the main strip gets the more-games entry and gotoMoreGames opens this
	 * address.
	 */
	protected static String MOREGAMES_URL = null;

	/**
	 * Main text area {x, y, width, height} under the strip; the constructor fills it from screen
	 * and font sizes.
	 */
	private static int[] TEXT_AREA_GENERAL_MENU = new int[4];

	/**
	 * Popup text area, a band centered vertically and about a quarter of the screen high.
	 */
	protected static int[] TEXT_AREA_POPUP = new int[4];

	protected static int[] TEXT_AREA_SCORE = new int[4];

	/**
	 * Margin used around text areas, boxes and popups.
	 */
	private static int BORDER_OVERALL = 20;

	/**
	 * Widest a soft-key label may draw before it scrolls.
	 */
	private static int MAX_BUTTON_LABEL_WIDTH = Aeronauts.SCREEN_WIDTH / 2 - 5;

	/**
	 * One horizontal marquee offset per overlong string drawn in a frame. run() resets
	 * currentScroll to 0 each frame, so a string keeps its slot as long as strings are drawn in
	 * the same order, and at most ten may scroll per frame.
	 */
	private static int[] xScrollOffset = new int[10];

	protected static int currentScroll = 0;

	/**
	 * Rotated and shrunk preview points of currentRotatedTrack; their length must equal that
	 * track's point count, so every switch of currentRotatedTrack also reallocates them.
	 */
	private static int[] currentTrackPointsX = new int[10];

	private static int[] currentTrackPointsY = new int[10];

	/**
	 * Frame loop: update, keys, paint, then sleep the rest of the 45 ms budget, at least 5 ms. If
	 * painting took 30 ms it sleeps 15; if it took 42 ms the remainder of 3 is too small and it
	 * sleeps 5. An exception in a frame is reported through Aeronauts.alert and the loop
	 * continues.
	 */
	public void run() {
		running = true;
		while (running) {
			// Marquee slots are handed out in draw order, so numbering restarts every frame.
			currentScroll = 0;
			// Local stamp that hides the static Game.timeStamp; it measures update plus key time
			// for MainCanvas.timeWentupdate.
			long timeStamp = System.currentTimeMillis();
			this.updateGame();
			runKeyPressed();
			try {
				timePre = System.currentTimeMillis();
				MainCanvas.timeWentupdate = (int) (timePre - timeStamp);
				Aeronauts.mainCanvas.customRepaint();
				timePost = System.currentTimeMillis();
				timeDelta = timePost - timePre;

				MainCanvas.timeWentPaint = (int) timeDelta;
				if (((sleep - timeDelta) > 5)) {
					GameThread.sleep(sleep - timeDelta);
				} else {
					GameThread.sleep(5);
				}
				// Uses the static stamp: once it is set, the game ends three seconds later.
				if (Game.timeStamp != -1 && System.currentTimeMillis() - Game.timeStamp >= 3000) {
					this.quitGame();
				}
			} catch (Exception e) {
				Aeronauts.alert(e.getMessage());
			}
		}

	}

	/**
	 * Re-rolls one streak's row (y false) or column (y true) in 32-pixel units. With a 240-pixel
	 * screen width the remainder lies in 0..239, giving units 0 to 7, which paintSTDMenuBackground
	 * draws at pixels 0 to 224.
	 */
	protected void updateGradientPos(int index, boolean y) {

		if (!y) {
			gradientPosX[index] = Math.abs(Aeronauts.random.nextInt() % Aeronauts.SCREEN_WIDTH) / 32;
		} else {
			gradientPosY[index] = Math.abs(Aeronauts.random.nextInt() % Aeronauts.SCREEN_WIDTH) / 32;
		}
	}

	/**
	 * Creates the game and loads the menu resources
	 */
	public Game() {
		// Twelve transition blocks, each {x, y, width, height}, laid out further below.
		transitionBlocks = new int[12][4];

		// Shade i is i*10 percent of the way from 0x645A45 to the menu background, so shade 0 is
		// the lightest.
		for (int i = 0; i < COLOR_BG_GRADIENT.length; i++) {
			COLOR_BG_GRADIENT[i] = getSemiColor(0x645A45, COLOR_MENU_BG, i * 10);
		}
		for (int i = 0; i < gradientPosX.length; i++) {
			updateGradientPos(i, false);
			updateGradientPos(i, true);
		}

		// One box per 96-pixel cell, with an extra row and column so partial cells at the edges
		// are covered; a 240x320 screen gives 3 by 4 boxes.
		transitionBoxes = new int[Aeronauts.SCREEN_WIDTH / transitionBoxSize + 1][Aeronauts.SCREEN_HEIGHT / transitionBoxSize + 1];
		// Fills 'A' onward by character code; see menuNamesAlphabet for the last two slots.
		for (int i = 0; i < menuNamesAlphabet.length; i++) {
			menuNamesAlphabet[i] = (char) (i + 65);
		}
		getSemiColor(0x000000, 0xFFFFFF, 10);

		// Resources load in a fixed order: grids, menu images, then the menu chunk, before sprites
		// are fetched from it with getSprite.
		Setup.loadGrids();
		loadMenuResources();

		Setup.loadChunk(Setup.RES_CHUNK_MENU);

		// These sprites come from the chunk loaded just above, so they must be fetched after
		// loadChunk.
		carsLarge = Setup.getSprite(Setup.RES_carsLarge);
		locations = Setup.getSprite(Setup.RES_locations);
		// Fills menuNames from the loaded language before any strip is built.
		updateMenuText();
		level = new Level(true);

		// Strip spans the full width and the large font's height plus 4.
		mainMenuArea = new int[] { 0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.FONT_LARGE.getHeight() + 4 };

		// General text area sits 20 px below the strip and 20 px in from each side, and stops
		// above the button bar; with a 240x320 screen and a 24-pixel strip it is {20, 45, 200,
		// 224}.
		TEXT_AREA_GENERAL_MENU = new int[] { BORDER_OVERALL, mainMenuArea[1] + mainMenuArea[3] + BORDER_OVERALL + 1,
		mainMenuArea[2] - BORDER_OVERALL * 2,
		Aeronauts.SCREEN_HEIGHT - mainMenuArea[3] - BORDER_OVERALL * 2 - BOTTOM_BUTTON_BAR_HEIGHT - 2 - 4 };
		// Popup band is about 25% of the screen high, centered vertically. For 320 px, getPercent
		// gives 79, so y = 160 − 39 = 121; x is 30 and width is the screen width minus 60.
		TEXT_AREA_POPUP = new int[] { BORDER_OVERALL + (BORDER_OVERALL >> 1), (Aeronauts.SCREEN_HEIGHT >> 1) - (getPercent(Aeronauts.SCREEN_HEIGHT, 25) >> 1), Aeronauts.SCREEN_WIDTH - BORDER_OVERALL * 3, getPercent(Aeronauts.SCREEN_HEIGHT, 25) };
		// Score box height: five bold lines minus the button bar and one margin, centered like the
		// popup.
		int textScoreHeight = Aeronauts.FONT_SMALL_BOLD.getHeight() * 5 - BOTTOM_BUTTON_BAR_HEIGHT - BORDER_OVERALL;
		TEXT_AREA_SCORE = new int[] { BORDER_OVERALL + (BORDER_OVERALL >> 1), (Aeronauts.SCREEN_HEIGHT >> 1) - (textScoreHeight >> 1), Aeronauts.SCREEN_WIDTH - BORDER_OVERALL * 3, textScoreHeight };

		// Splits the space below the strip among the 12 blocks, adding 5 px when the rounded-down
		// rows would leave a gap at the bottom.
		int averageHeight = (Aeronauts.SCREEN_HEIGHT - mainMenuArea[3]) / transitionBlocks.length;
		int potentialScreenHeight = transitionBlocks.length * averageHeight + mainMenuArea[3];
		if (potentialScreenHeight < Aeronauts.SCREEN_HEIGHT) {
			averageHeight += 5;
		}
		int yPos = 0;
		for (int i = 0; i < transitionBlocks.length; i++) {
			// Each block starts fully off-screen to the left, a random extra distance past the
			// width, so blocks arrive at different times.
			transitionBlocks[i][0] = (-Aeronauts.SCREEN_WIDTH) - Math.abs(Aeronauts.random.nextInt() % Aeronauts.SCREEN_WIDTH) - 30;
			transitionBlocks[i][1] = yPos;
			transitionBlocks[i][2] = Aeronauts.SCREEN_WIDTH + 30;
			// Block heights vary from half the average up to about two and a half times it, and y
			// accumulates so blocks stack without gaps.
			transitionBlocks[i][3] = (averageHeight >> 1) + Math.abs(Aeronauts.random.nextInt()) % (averageHeight * 2);
			yPos += transitionBlocks[i][3];
		}

		// Highlight box on option screens: text-area width minus 40, two bold lines plus 40 high.
		optionsSelectBox[0] = TEXT_AREA_GENERAL_MENU[2] - BORDER_OVERALL * 2;
		optionsSelectBox[1] = Aeronauts.FONT_SMALL_BOLD.getHeight() * 2 + BORDER_OVERALL * 2;

		OPTIONS = new int[] { OPTION_SOUND, OPTION_VIBRA, OPTION_LANGUAGE };

		// Spacing between option blocks: text height left after margins and three two-line blocks,
		// split into two gaps; with height 224 and a 14-pixel bold font it is (224 − 40 − 84) / 2
		// = 50.
		optionsblockDistance = (TEXT_AREA_GENERAL_MENU[3] - BORDER_OVERALL * 2 - OPTIONS.length * (Aeronauts.FONT_SMALL_BOLD.getHeight() * 2)) / (OPTIONS.length - 1);

		// Highlight starts on the first option row, with no slide animation pending.
		optionsSelectBoxCurrentY = TEXT_AREA_GENERAL_MENU[1];
		optionsSelectBoxNextY = TEXT_AREA_GENERAL_MENU[1];

		for (int i = 0; i < glimmers.length; i = i + 5) {
			glimmers[i] = Math.abs(Aeronauts.random.nextInt() % Aeronauts.SCREEN_WIDTH); // x
			// Particle y is kept in 1/256 pixels so fractional fall speeds add up; paintWonGP
			// shifts it back.
			glimmers[i + 1] = Math.abs(Aeronauts.random.nextInt() % TEXT_AREA_GENERAL_MENU[3] << 8); // ypos
			// Starting brightness step 1 to 9, so runGlimmer can step either way before reaching
			// the 0 or 10 bounce.
			glimmers[i + 2] = Math.abs(Aeronauts.random.nextInt() % 9) + 1; // alpha
			// Fall speed 300 to 499 in 1/256 pixels, about 1.2 to 1.9 px per frame; paintWonGP
			// also uses it as a sine phase.
			glimmers[i + 3] = Math.abs(Aeronauts.random.nextInt() % 200) + 300; // sinus
			// Brightness direction, +1 or −1 chosen at random.
			glimmers[i + 4] = 1;
			if (Aeronauts.random.nextInt() < 0) {
				glimmers[i + 4] = -1;
			}
		}

		JAD_VERSION_TEXT = Setup.instance.getVersionName();

		// Builds the first main strip with the first entry selected.
		resetToStandardMainMenu(false, -1);

		// Location picture starts fully visible; runRotate3DTrack shrinks this clip during track
		// changes.
		locationsClipX = locations.width;
		locationsClipY = locations.height;
	}

	/**
	 * Reloads every menu label from the current language's strings, so a language change shows up
	 * the next time a strip is built.
	 */
	private static void updateMenuText() {
		menuNames[MENU_GRANDPRIX] = Setup.strings[Setup.lan_GP];
		menuNames[MENU_INSTRUCTIONS] = Setup.strings[Setup.lan_Instructions];
		menuNames[MENU_OPTIONS] = Setup.strings[Setup.lan_Options];
		menuNames[MENU_ABOUT] = Setup.strings[Setup.lan_About];
		menuNames[MENU_RESUME] = Setup.strings[Setup.lan_ResumeGame];
		menuNames[MENU_END_CURRENT_GAME] = Setup.strings[Setup.lan_EndGame];
		menuNames[MENU_EXIT] = Setup.strings[Setup.lan_Exit];
		menuNames[MENU_SELECT_PLAYER] = Setup.strings[Setup.lan_SelPl];
		menuNames[MENU_SHOW_RANK] = Setup.strings[Setup.lan_Rankings];
		menuNames[MENU_QUICK_GAME] = Setup.strings[Setup.lan_QR];
		menuNames[MENU_SELECT_DIF] = Setup.strings[Setup.lan_SelDif];
		menuNames[MENU_SHOW_HIGHSCORES] = Setup.strings[Setup.lan_Highscore];
		menuNames[MENU_ENTER_HIGHSCORES] = Setup.strings[Setup.lan_EnterHS];
		menuNames[MENU_MG] = Setup.strings[Setup.lan_MG];
	}

	/**
	 * Resets the standard main menu to all its functions, after it has been changed
	 * 
	 * @param keepCurrentSelectable
	 *            boolean on whether to keep the current selectable cursor for this menu
	 * @param forceSelectAbleMenu
	 *            the index to force the menu cursor
	 */
	protected static void resetToStandardMainMenu(boolean keepCurrentSelectable, int forceSelectAbleMenu) {
		// The more-games entry is added only when an address is configured, giving eight entries
		// instead of seven. forceSelectAbleMenu indexes this list: 0 selects grand prix, 1 quick
		// race.
		if (MOREGAMES_URL != null) {
			updateMainMenu(new int[] { MENU_GRANDPRIX, MENU_QUICK_GAME, MENU_OPTIONS, MENU_SHOW_HIGHSCORES, MENU_INSTRUCTIONS, MENU_ABOUT, MENU_MG, MENU_EXIT }, false, keepCurrentSelectable, forceSelectAbleMenu);
		} else {
			updateMainMenu(new int[] { MENU_GRANDPRIX, MENU_QUICK_GAME, MENU_OPTIONS, MENU_SHOW_HIGHSCORES, MENU_INSTRUCTIONS, MENU_ABOUT, MENU_EXIT }, false, keepCurrentSelectable, forceSelectAbleMenu);

		}
	}

	private boolean unlockedNewTrack = false;

	/**
	 * Paint main menu
	 */
	private void paintMainMenu(Graphics g) {
		paintSTDMenuBackground(g);
		int yOffset = 10;
		int middle = (Aeronauts.SCREEN_HEIGHT >> 1) + yOffset;
		// Total height of the logo, the splash and the gap between them; half of it above the
		// shifted middle gives the logo's top.
		int fullHeight = menuLogo.getHeight() + menuBG.getHeight() + 10;
		int posLogoY = (middle - (fullHeight >> 1));
		g.setClip(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT - BOTTOM_BUTTON_BAR_HEIGHT);
		g.drawImage(menuLogo, (Aeronauts.SCREEN_WIDTH >> 1) - (menuLogo.getWidth() >> 1), posLogoY, 0);
		g.drawImage(menuBG, (Aeronauts.SCREEN_WIDTH >> 1) - (menuBG.getWidth() >> 1), menuLogo.getHeight() + posLogoY + 2, 0);
		g.setClip(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);

		paintMenuScrollLine(g);
	}

	/**
	 * Saves the current progression in Grand Prix to RMS
	 */
	protected static void saveGPGameToRMS() {
		// Flags saving so paint draws the saving bar, and counts steps for it; each repaint shows
		// the bar after one record is written.
		savingGame = true;
		saveGameCounter = 0;
		Aeronauts.mainCanvas.customRepaint();
		RMS.put(Aeronauts.RMS_SAVE_GAME_ALL_TIME_POINTS, Level.playerCar.alltimeTotalPoints);
		RMS.saveSingle(Aeronauts.RMS_SAVE_GAME_ALL_TIME_POINTS);
		saveGameCounter++;
		Aeronauts.mainCanvas.customRepaint();
		RMS.put(Aeronauts.RMS_SAVE_GAME_AVAILABLE, 1);
		RMS.saveSingle(Aeronauts.RMS_SAVE_GAME_AVAILABLE);
		saveGameCounter++;
		Aeronauts.mainCanvas.customRepaint();
		// Nine bytes: player type and rank, then type and rank of each non-player car, then the
		// grand prix index, which fits the player plus three opponents. loadSavedGP reads them
		// back in the same order.
		byte[] saveGame = new byte[9];
		int pos = 0;
		saveGame[pos++] = (byte) Level.playerCar.currentType;
		saveGame[pos++] = (byte) Level.playerCar.currentRank;
		for (int i = 0; i < Level.cars.length; i++) {
			if (Level.cars[i].nonPlayer) {
				saveGame[pos++] = (byte) Level.cars[i].currentType;
				saveGame[pos++] = (byte) Level.cars[i].currentRank;
			}
		}
		saveGame[pos] = (byte) currentGPtrack;
		RMS.put(Aeronauts.RMS_SAVE_GAME_VARS, saveGame);
		RMS.saveSingle(Aeronauts.RMS_SAVE_GAME_VARS);
		saveGameCounter++;
		Aeronauts.mainCanvas.customRepaint();
		savingGame = false;
	}

	/**
	 * Loads the GP game from the RMS
	 */
	private static void loadSavedGP() {
		// Must mirror saveGPGameToRMS byte for byte and walk Level.cars in the same order, or
		// types and ranks land on the wrong cars.
		Level.playerCar.alltimeTotalPoints = RMS.getAsInteger(Aeronauts.RMS_SAVE_GAME_ALL_TIME_POINTS);
		byte[] saveGame = RMS.getAsData(Aeronauts.RMS_SAVE_GAME_VARS);
		int pos = 0;
		Level.playerCar.currentType = saveGame[pos++];
		Level.playerCar.currentRank = saveGame[pos++];
		for (int i = 0; i < Level.cars.length; i++) {
			if (Level.cars[i].nonPlayer) {
				Level.cars[i].currentType = saveGame[pos++];
				Level.cars[i].currentRank = saveGame[pos++];
			}
		}
		currentGPtrack = saveGame[pos];
	}

	/**
	 * Draws the top strip. With killMenu set it shows the centered title; otherwise it shows the
	 * scrolling entries, repeated one full strip width left and right so wrapping looks seamless.
	 */
	private void paintMenuScrollLine(Graphics g) {
		// Bold text is centered vertically in the strip.
		int yPos = mainMenuArea[1] + (mainMenuArea[3] >> 1) - (Aeronauts.FONT_SMALL_BOLD.getHeight() >> 1);

		g.setColor(COLOR_MAIN_MENU_DARKER);
		g.fillRect(mainMenuArea[0], mainMenuArea[1], mainMenuArea[2], mainMenuArea[3]);
		menuGradients.setFrame(1);
		// Tiles gradient frame 1 along the strip's bottom edge across the whole width.
		for (int gradientXpos = 0; gradientXpos < Aeronauts.SCREEN_WIDTH; gradientXpos += menuGradients.width) {
			menuGradients.setPosition(gradientXpos, mainMenuArea[1] + mainMenuArea[3] - menuGradients.height);
			menuGradients.paint(g);
		}
		g.setFont(Aeronauts.FONT_SMALL_BOLD);

		int xPos = Aeronauts.SCREEN_WIDTH >> 1;
		if (killMenu) {
			g.setColor(COLOR_MAIN_MENU_TEXT);
			if (menuTransition && menuTransitionHalf) {
				// Second half of a transition fades the title in from the strip color.
				// getPercentOf(18, elapsed − 18) gives the percent; at elapsed 27 it is 50.
				g.setColor(getSemiColor(COLOR_MAIN_MENU_DARKER, COLOR_MAIN_MENU_TEXT, getPercentOf((MENU_TRANSITION_LENGTH_IN_FRAMES >> 1), (curAnimFrame - menuTransitionStartFrame - (MENU_TRANSITION_LENGTH_IN_FRAMES >> 1)))));
			}

			if (menuTransition && !menuTransitionHalf) {
				// First half fades the title out toward the strip color; at elapsed 9 the percent
				// is 50.
				g.setColor(getSemiColor(COLOR_MAIN_MENU_TEXT, COLOR_MAIN_MENU_DARKER, getPercentOf((MENU_TRANSITION_LENGTH_IN_FRAMES >> 1), (curAnimFrame - menuTransitionStartFrame))));
			}
			if (showingPopUp) {
				g.setColor(COLOR_MAIN_MENU_TEXT_GHOSTED);
			}
			g.setFont(Aeronauts.FONT_SMALL_BOLD);
			paintScrollAbleStringCenter(g, menuTitleString, yPos, Aeronauts.SCREEN_WIDTH);

		} else {
			boolean arrows = true;
			// xPos walks right one entry width plus gap each pass; each entry is drawn at xPos −
			// mainMenuCurrentXpos.
			for (int i = 0; i < currentMenu.length; i++) {
				g.setColor(COLOR_MAIN_MENU_TEXT_GHOSTED);
				if (i == currentSelectableMenu) {
					g.setColor(COLOR_MAIN_MENU_TEXT);
					if (menuTransition) {
						// Selected entry fades back in during the second half, except when
						// returning from state 5 or below.
						if (!slideIn && (menuTransitionHalf) && (lastGameState > 5)) {
							g.setColor(getSemiColor(COLOR_MAIN_MENU_DARKER, COLOR_MAIN_MENU_TEXT, getPercentOf((MENU_TRANSITION_LENGTH_IN_FRAMES >> 1), (curAnimFrame - menuTransitionStartFrame - (MENU_TRANSITION_LENGTH_IN_FRAMES >> 1)))));
						}
						// The selected entry fades out in the first half only when the next screen
						// will replace the strip with a title.
						if ((slideIn && !menuTransitionHalf) || (!slideIn && !menuTransitionHalf)) {
							if (pendingKillMenu) {
								g.setColor(getSemiColor(COLOR_MAIN_MENU_TEXT, COLOR_MAIN_MENU_DARKER, getPercentOf((MENU_TRANSITION_LENGTH_IN_FRAMES >> 1), (curAnimFrame - menuTransitionStartFrame))));
							}
						}
						arrows = false;
					}
				} else {
					g.setColor(COLOR_MAIN_MENU_TEXT_GHOSTED);
					// On sub-screens other entries are hidden in the strip color and the arrows
					// are dropped; the main menu, pause and highscore entry keep them.
					if (currentGameState != STATE_MENU_MAIN && !paused && currentGameState != STATE_MENU_ENTER_HIGHSCORE) {
						g.setColor(COLOR_MAIN_MENU_DARKER);
						arrows = false;
					}
					if (menuTransition) {
						// Entries fade from ghosted to hidden while sliding into a sub-screen and
						// reappear in the second half of a slide back.
						if (slideIn && !menuTransitionHalf) {
							g.setColor(getSemiColor(COLOR_MAIN_MENU_TEXT_GHOSTED, COLOR_MAIN_MENU_DARKER, getPercentOf((MENU_TRANSITION_LENGTH_IN_FRAMES >> 1), (curAnimFrame - menuTransitionStartFrame))));
							arrows = false;
						}

						if (slideIn && menuTransitionHalf) {
							g.setColor(COLOR_MAIN_MENU_DARKER);
							arrows = false;
						}
						if (!slideIn && menuTransitionHalf) {
							g.setColor(getSemiColor(COLOR_MAIN_MENU_DARKER, COLOR_MAIN_MENU_TEXT_GHOSTED, getPercentOf((MENU_TRANSITION_LENGTH_IN_FRAMES >> 1), (curAnimFrame - menuTransitionStartFrame - (MENU_TRANSITION_LENGTH_IN_FRAMES >> 1)))));
							arrows = false;
						}

					}
				}
				if (!alphabetMenu) {
					if (i == currentSelectableMenu && arrows) {

						menuArrow.setFrame(0);
						// Arrows bob outward by scrollArrowAnimOffset; the left arrow sits before
						// the entry's left edge and the right one after its width.
						menuArrow.setPosition(((xPos - mainMenuCurrentXpos) - menuArrow.width - scrollArrowAnimOffset[(curAnimFrame >> 1) % scrollArrowAnimOffset.length]) - 2, yPos + (g.getFont().getHeight() >> 1) - (menuArrow.height >> 1) - 4);
						menuArrow.paint(g);
						menuArrow.setFrame(1);
						menuArrow.setPosition(((xPos - mainMenuCurrentXpos) + mainMenuTextWidths[i] + scrollArrowAnimOffset[(curAnimFrame >> 1) % scrollArrowAnimOffset.length]) + 2, yPos + (g.getFont().getHeight() >> 1) - (menuArrow.height >> 1) - 4);
						menuArrow.paint(g);
					}
					// Entries colored the strip color are skipped, and the two extra copies at ±
					// the full strip width make the strip wrap.
					if (g.getColor() != COLOR_MAIN_MENU_DARKER) {
						g.drawString(menuNames[currentMenu[i]], xPos - mainMenuCurrentXpos, yPos, 0);
						g.drawString(menuNames[currentMenu[i]], xPos - mainMenuTextsCompleteWidth - mainMenuCurrentXpos, yPos, 0);
						g.drawString(menuNames[currentMenu[i]], xPos + mainMenuTextsCompleteWidth - mainMenuCurrentXpos, yPos, 0);
					}
				} else {
					for (int j = 0; j < 3; j++) {
						int xOffSet = 0;
						switch (j) {
							case 0:
								xOffSet = 0;
								break;
							case 1:
								xOffSet = -mainMenuTextsCompleteWidth;
								break;
							case 2:
								xOffSet = mainMenuTextsCompleteWidth;
								break;
						}
						// Letters are drawn only within 100 px of the screen edges, for the center
						// copy and the two wrapped copies.
						if ((xPos - mainMenuCurrentXpos + xOffSet > -100 && xPos - mainMenuCurrentXpos + xOffSet < Aeronauts.SCREEN_WIDTH + 100)) {
							if (currentMenu[i] == ALPHABET_BACK) {
								g.drawString("del", xPos - mainMenuCurrentXpos + xOffSet, yPos, 0);
							} else if (currentMenu[i] == ALPHABET_END) {
								g.drawString("end", xPos - mainMenuCurrentXpos + xOffSet, yPos, 0);
							} else {
								// Letter codes are 300 plus their alphabet index.
								g.drawString("" + menuNamesAlphabet[currentMenu[i] - 300], xPos - mainMenuCurrentXpos + xOffSet, yPos, 0);
							}
						}
					}
				}
				xPos += mainMenuTextWidths[i];
				xPos += mainMenuTextSpaceWidth;
			}

		}
	}

	private void paintInstructions(Graphics g) {
		paintSTDMenuBackground(g);
		paintText(Setup.strings[Setup.lan_InstrText], g, TEXT_AREA_GENERAL_MENU, 0xFFFFFF);
		paintImageButton(g, BUTTON_BACK, BUTTON_POS_RIGHT);
	}

	/**
	 * Blends two 0xRRGGBB colors per channel; 0 gives the source and 100 about the destination.
	 * Each channel's difference is scaled by 256 before dividing by 100 to keep fractions. For red
	 * 0x00 to 0xFF at 50: (255<<8)/100 = 652, times 50 = 32600, >>8 gives 127.
	 */
	public static int getSemiColor(int sourceColor, int destColor, int percent) {
		int red = getColorComponent(sourceColor, COLOR_COMPONENT_R);
		int green = getColorComponent(sourceColor, COLOR_COMPONENT_G);
		int blue = getColorComponent(sourceColor, COLOR_COMPONENT_B);
		int limitRed = getColorComponent(destColor, COLOR_COMPONENT_R);
		int limitGreen = getColorComponent(destColor, COLOR_COMPONENT_G);
		int limitBlue = getColorComponent(destColor, COLOR_COMPONENT_B);
		int redSlice = ((((limitRed - red) << 8) / 100) * percent);
		int greenSlice = ((((limitGreen - green) << 8) / 100) * percent);
		int blueSlice = ((((limitBlue - blue) << 8) / 100) * percent);
		red = ((red << 8) + redSlice) >> 8;
		green = ((green << 8) + greenSlice) >> 8;
		blue = ((blue << 8) + blueSlice) >> 8;

		// Clamps each channel to 0..255 so percents outside 0..100 still give a valid color.
		if (red > 0xFF) {
			red = 0xFF;
		}
		if (green > 0xFF) {
			green = 0xFF;
		}
		if (blue > 0xFF) {
			blue = 0xFF;
		}
		if (red < 0) {
			red = 0;
		}
		if (green < 0) {
			green = 0;
		}
		if (blue < 0) {
			blue = 0;
		}
		int color = (red << 16) + ((green << 8) + blue);
		return color;
	}

	private void paintWonGP(Graphics g) {
		// Trophy sits a third of the way down the text area.
		int centerYTop = TEXT_AREA_GENERAL_MENU[1] + TEXT_AREA_GENERAL_MENU[3] / 3;
		paintSTDMenuBackground(g);
		for (int i = 0; i < glimmers.length; i = i + 5) {
			// Each particle is drawn as three 2x2 dots with different y offsets, x offsets and
			// sine wobble, so fifteen entries give 45 dots. Brightness is the particle's step
			// times 10 percent toward 0xFFF330.
			g.setColor(getSemiColor(COLOR_MENU_BG, 0xFFF330, glimmers[i + 2] * 10));
			// Fixed-point y back to pixels, wrapped into the text area.
			int yPos = TEXT_AREA_GENERAL_MENU[1] + ((glimmers[i + 1] >> 8) % TEXT_AREA_GENERAL_MENU[3]);

			// x wobbles with the sine table entry picked by speed plus y, scaled down by 24.
			int xPos = ((glimmers[i]) % Aeronauts.SCREEN_WIDTH + Setup.sinus[((glimmers[i + 3] + (yPos)) * 2) % Setup.sinus.length] / 24);
			g.fillRect(xPos, yPos, 2, 2);
			g.setColor(getSemiColor(COLOR_MENU_BG, 0xFFF330, glimmers[i + 2] * 10));
			yPos = TEXT_AREA_GENERAL_MENU[1] + (((glimmers[i + 1] >> 8) + 80) % TEXT_AREA_GENERAL_MENU[3]);
			xPos = ((glimmers[i] + 150) % Aeronauts.SCREEN_WIDTH) + Setup.sinus[((glimmers[i + 3] + (yPos)) * 4) % Setup.sinus.length] / 18;
			g.fillRect(xPos, yPos, 2, 2);
			g.setColor(getSemiColor(COLOR_MENU_BG, 0xFFF330, glimmers[i + 2] * 10));
			yPos = TEXT_AREA_GENERAL_MENU[1] + (((glimmers[i + 1] >> 8) + 187) % TEXT_AREA_GENERAL_MENU[3]);
			xPos = ((glimmers[i] + 137) % Aeronauts.SCREEN_WIDTH) + Setup.sinus[((glimmers[i + 3] + (yPos)) * 5) % Setup.sinus.length] / 16;
			g.fillRect(xPos, yPos, 2, 2);
		}
		trophyShots.setFrame(0);
		// Puts the trophy sprite's vertical midpoint on centerYTop.
		trophyShots.setPosition((Aeronauts.SCREEN_WIDTH >> 1) - (trophyShots.width >> 1), centerYTop - (trophyShots.height - (trophyShots.height / 2)));
		trophyShots.paint(g);

		g.setColor(0xFFFFFF);
		g.setFont(Aeronauts.FONT_SMALL_BOLD);
		// Two congratulation lines three and two bold lines above the text area's bottom.
		paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_Congrats], TEXT_AREA_GENERAL_MENU[1] + TEXT_AREA_GENERAL_MENU[3] - g.getFont().getHeight() * 3, TEXT_AREA_GENERAL_MENU[2]);
		paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_ConExtra], TEXT_AREA_GENERAL_MENU[1] + TEXT_AREA_GENERAL_MENU[3] - g.getFont().getHeight() * 2, TEXT_AREA_GENERAL_MENU[2]);
		paintImageButton(g, BUTTON_OK, BUTTON_POS_LEFT);
	}

	/**
	 * Moves each particle down by its speed in 1/256 pixels, wrapping at the text-area height, and
	 * bounces brightness between 0 and 10. From 9 going +1 it reaches 10, the next update flips
	 * the direction, and it goes back to 9.
	 */
	private static void runGlimmer() {
		for (int i = 0; i < glimmers.length; i = i + 5) {
			glimmers[i + 1] += glimmers[i + 3];
			glimmers[i + 1] = glimmers[i + 1] % (TEXT_AREA_GENERAL_MENU[3] << 8);
			if (glimmers[i + 2] == 0 || glimmers[i + 2] == 10) {
				glimmers[i + 4] = glimmers[i + 4] * -1;

			}
			glimmers[i + 2] += glimmers[i + 4];

		}
	}

	/**
	 * Highscore list: two bold lines per entry, shifted up by currentScrollY and clipped to the
	 * text area. Ranks are right-aligned to the width of "10. ", names start after it, and values
	 * are right-aligned to the area's edge.
	 */
	private void paintHighscores(Graphics g) {
		paintSTDMenuBackground(g);
		g.setColor(0xFFFFFF);
		int xOffset = Aeronauts.FONT_SMALL_BOLD.stringWidth("10. ");
		// Names and values each get about half of the width left after the rank column.
		int maxTextWidth = (TEXT_AREA_GENERAL_MENU[2] - xOffset - 10 >> 1);
		for (int i = 0; i < HighscoreHandler.values.length; i++) {
			g.setClip(TEXT_AREA_GENERAL_MENU[0], TEXT_AREA_GENERAL_MENU[1], TEXT_AREA_GENERAL_MENU[2], TEXT_AREA_GENERAL_MENU[3]);
			g.setFont(Aeronauts.FONT_SMALL_BOLD);
			int yPos = TEXT_AREA_GENERAL_MENU[1] + (i << 1) * Aeronauts.FONT_SMALL_BOLD.getHeight() - currentScrollY;
			g.drawString((i + 1) + ". ", TEXT_AREA_GENERAL_MENU[0] + xOffset - Aeronauts.FONT_SMALL_BOLD.stringWidth((i + 1) + ". "), yPos, 0);
			paintScrollableString(g, HighscoreHandler.names[i], TEXT_AREA_GENERAL_MENU[0] + xOffset + 3, yPos, maxTextWidth);
			g.setFont(Aeronauts.FONT_SMALL);

			paintScrollableString(g, "" + HighscoreHandler.values[i], TEXT_AREA_GENERAL_MENU[0] + TEXT_AREA_GENERAL_MENU[2] - Aeronauts.FONT_SMALL.stringWidth("" + HighscoreHandler.values[i]), yPos, maxTextWidth);
		}
		g.setClip(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);

		// Scroll arrows use currentTextField, which the highscore entry in runKeyPressedMenu
		// points at the general text area.
		paintScrollArrows(g, ((currentTextField[0] + currentTextField[2]) - menuArrow.width) - 5, currentTextField[1] + currentTextField[3]);
		paintImageButton(g, BUTTON_BACK, BUTTON_POS_RIGHT);
	}

	/**
	 * Paints the loading bar
	 */
	private void paintLoading(Graphics g) {
		g.setClip(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);

		paintTransitionBackground(g);
		g.setColor(COLOR_MAIN_MENU_TEXT);
		paintFilledRoundBar(g, (Aeronauts.SCREEN_WIDTH) / 2 - ((Aeronauts.SCREEN_WIDTH - 70) / 2), Aeronauts.SCREEN_HEIGHT - 30, Aeronauts.SCREEN_WIDTH - 70, 6, Aeronauts.currentLoadings, finalLoadings, 0xDDDDDD, 0x202020);
		g.setColor(COLOR_MAIN_MENU_TEXT);
		paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_Loading], getPercent(Aeronauts.SCREEN_HEIGHT, 45), Aeronauts.SCREEN_WIDTH - BORDER_OVERALL * 2);
	}

	private int[][] transitionBoxes;

	/**
	 * Same layout as the loading screen, counting saveGameCounter against saveGameFinalCount.
	 */
	private void paintSavingGame(Graphics g) {
		paintTransitionBackground(g);
		g.setColor(COLOR_MAIN_MENU_TEXT);
		paintFilledRoundBar(g, (Aeronauts.SCREEN_WIDTH) / 2 - ((Aeronauts.SCREEN_WIDTH - 70) / 2), Aeronauts.SCREEN_HEIGHT - 30, Aeronauts.SCREEN_WIDTH - 70, 6, saveGameCounter, saveGameFinalCount, 0xDDDDDD, 0x202020);
		g.setColor(COLOR_MAIN_MENU_TEXT);
		paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_SaveG], getPercent(Aeronauts.SCREEN_HEIGHT, 45), Aeronauts.SCREEN_WIDTH - BORDER_OVERALL * 2);
	}

	private void paintGameOver(Graphics g) {
		paintSTDMenuBackground(g);
		paintText(Setup.strings[Setup.lan_GameOverText], g, TEXT_AREA_GENERAL_MENU, 0xFFFFFF);

		paintImageButton(g, BUTTON_OK, BUTTON_POS_LEFT);
	}

	/**
	 * Continue-or-new screen. The highlight box is drawn centered on optionsSelectBoxCurrentY, so
	 * it grows from its middle as scrollOptions widens optionsSelectBoxTransition. Only OPTIONS
	 * values 0 and 1 have rows here.
	 */
	private void paintSelectResumeOrNew(Graphics g) {
		paintSTDMenuBackground(g);
		// yOffset advances two bold lines plus optionsblockDistance per row, the same step the key
		// handler moves the highlight by.
		int yOffset = Aeronauts.FONT_SMALL_BOLD.getHeight() >> 1;
		g.setColor(COLOR_MAIN_MENU_EVEN_DARKER);

		fillRoundRect(g, (Aeronauts.SCREEN_WIDTH >> 1) - (optionsSelectBoxTransition[0] >> 1), optionsSelectBoxCurrentY + (optionsSelectBox[1] >> 1) - (optionsSelectBoxTransition[1] >> 1), optionsSelectBoxTransition[0], optionsSelectBoxTransition[1]);
		g.setColor(COLOR_MAIN_MENU_TEXT);
		paintRoundRect(g, (Aeronauts.SCREEN_WIDTH >> 1) - (optionsSelectBoxTransition[0] >> 1), optionsSelectBoxCurrentY + (optionsSelectBox[1] >> 1) - (optionsSelectBoxTransition[1] >> 1), optionsSelectBoxTransition[0], optionsSelectBoxTransition[1]);

		for (int k = 0; k < OPTIONS.length; k++) {
			switch (OPTIONS[k]) {
				case 0:
					g.setFont(Aeronauts.FONT_SMALL_BOLD);
					paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_ConSG], TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0] - 6);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					g.setFont(Aeronauts.FONT_SMALL);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					yOffset += optionsblockDistance;
					break;
				case 1:
					g.setFont(Aeronauts.FONT_SMALL_BOLD);
					paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_NewGP], TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0] - 6);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					g.setFont(Aeronauts.FONT_SMALL);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					yOffset += optionsblockDistance;
					break;
			}
		}
		// While the delete-progress question is up, the popup replaces the soft keys.
		if (showingPopUp) {
			paintPopup(g, Setup.strings[Setup.lan_PopDelGP], true, true);
		} else {
			paintImageButton(g, BUTTON_OK, BUTTON_POS_LEFT);
			paintImageButton(g, BUTTON_BACK, BUTTON_POS_RIGHT);
		}
	}

	/**
	 * Difficulty screen: easy, normal and hard rows laid out and highlighted the same way as the
	 * continue-or-new screen, one row per OPTIONS value.
	 */
	private void paintSelectDifficulty(Graphics g) {
		paintSTDMenuBackground(g);

		int yOffset = Aeronauts.FONT_SMALL_BOLD.getHeight() >> 1;
		g.setColor(COLOR_MAIN_MENU_EVEN_DARKER);

		fillRoundRect(g, (Aeronauts.SCREEN_WIDTH >> 1) - (optionsSelectBoxTransition[0] >> 1), optionsSelectBoxCurrentY + (optionsSelectBox[1] >> 1) - (optionsSelectBoxTransition[1] >> 1), optionsSelectBoxTransition[0], optionsSelectBoxTransition[1]);
		g.setColor(COLOR_MAIN_MENU_TEXT);
		paintRoundRect(g, (Aeronauts.SCREEN_WIDTH >> 1) - (optionsSelectBoxTransition[0] >> 1), optionsSelectBoxCurrentY + (optionsSelectBox[1] >> 1) - (optionsSelectBoxTransition[1] >> 1), optionsSelectBoxTransition[0], optionsSelectBoxTransition[1]);
		for (int k = 0; k < OPTIONS.length; k++) {
			switch (OPTIONS[k]) {
				case 0:
					g.setFont(Aeronauts.FONT_SMALL_BOLD);
					paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_Easy], TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0] - 6);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					g.setFont(Aeronauts.FONT_SMALL);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					yOffset += optionsblockDistance;
					break;
				case 1:
					g.setFont(Aeronauts.FONT_SMALL_BOLD);
					paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_Normal], TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0] - 6);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					g.setFont(Aeronauts.FONT_SMALL);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					yOffset += optionsblockDistance;
					break;
				case 2:
					g.setFont(Aeronauts.FONT_SMALL_BOLD);
					paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_Hard], TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0] - 6);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					g.setFont(Aeronauts.FONT_SMALL);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					yOffset += optionsblockDistance;
					break;
			}
		}
		paintImageButton(g, BUTTON_OK, BUTTON_POS_LEFT);
		paintImageButton(g, BUTTON_BACK, BUTTON_POS_RIGHT);
	}

	private void paintAbout(Graphics g) {
		paintSTDMenuBackground(g);
		// The version text is appended here and in the matching arrangeText call, so the laid-out
		// line breaks fit this exact string.
		String s = Setup.strings[Setup.lan_AboutText] + JAD_VERSION_TEXT;

		paintText(s, g, TEXT_AREA_GENERAL_MENU, 0xFFFFFF);
		paintImageButton(g, BUTTON_BACK, BUTTON_POS_RIGHT);
		g.setColor(0xFFFFFF);
	}

	/**
	 * Ranking screen with three slots. For each place j+1 it finds the car whose currentScoreRank
	 * matches; the j >= 3 pass draws nothing, so fourth place is not shown.
	 */
	private void paintShowRank(Graphics g) {
		paintSTDMenuBackground(g);
		int sliceY = TEXT_AREA_GENERAL_MENU[3] / 3;
		int firstPosY = TEXT_AREA_GENERAL_MENU[1] + (sliceY >> 1);
		for (int j = 0; j < 4; j++) {
			for (int i = 0; i < Level.cars.length; i++) {

				if (j + 1 == Level.cars[i].currentScoreRank) {
					if (j >= 3) {
						continue;
					}
					if (Level.cars[i] == Level.playerCar) {
						g.setColor(COLOR_MAIN_MENU_EVEN_DARKER);
						// The player's slot gets a framed box.
						fillRoundRect(g, TEXT_AREA_GENERAL_MENU[0], TEXT_AREA_GENERAL_MENU[1] + j * sliceY, TEXT_AREA_GENERAL_MENU[2], sliceY);
						g.setColor(COLOR_MAIN_MENU_TEXT);
						paintRoundRect(g, TEXT_AREA_GENERAL_MENU[0], TEXT_AREA_GENERAL_MENU[1] + j * sliceY, TEXT_AREA_GENERAL_MENU[2], sliceY);
					}
					String killScore = "" + (Level.cars[i].registeredKills * Level.SCORE_KILL);
					// Race points: (4 − currentRank) × 400, so rank 1 earns 1200 and rank 3 earns
					// 400; kill points are kills times Level.SCORE_KILL.
					String roundScore = (((4 - Level.cars[i].currentRank) * 400) + "");
					String killScoreText = Setup.strings[Setup.lan_Kills] + " " + Setup.strings[Setup.lan_Score];
					String rankString = "";
					switch (j) {
						case 0:
							rankString = Setup.strings[Setup.lan_1];
							break;
						case 1:
							rankString = Setup.strings[Setup.lan_2];
							break;
						case 2:
							rankString = Setup.strings[Setup.lan_3];
							break;
					}
					// Opponent rows are white. The player's row is white for four of every eight
					// frames and dim otherwise, so it blinks.
					if ((Level.cars[i] == Level.playerCar && curAnimFrame % 8 <= 3) || (Level.cars[i].nonPlayer)) {
						g.setColor(0xFFFFFF);
						g.setFont(Aeronauts.FONT_SMALL_BOLD);
						paintScrollableString(g, rankString, TEXT_AREA_GENERAL_MENU[0] + Car.carSprite[Level.cars[i].currentType].width - 20, j * sliceY + firstPosY - Aeronauts.FONT_SMALL_BOLD.getHeight(), TEXT_AREA_GENERAL_MENU[2] - Aeronauts.FONT_SMALL_BOLD.stringWidth(roundScore) - 20 - (Car.carSprite[Level.cars[i].currentType].width - 20));
						g.drawString(roundScore, TEXT_AREA_GENERAL_MENU[0] + TEXT_AREA_GENERAL_MENU[2] - Aeronauts.FONT_SMALL_BOLD.stringWidth(roundScore) - BORDER_OVERALL, j * sliceY + firstPosY - Aeronauts.FONT_SMALL_BOLD.getHeight(), 0);
						paintScrollableString(g, killScoreText, TEXT_AREA_GENERAL_MENU[0] + Car.carSprite[Level.cars[i].currentType].width - 20, j * sliceY + firstPosY, TEXT_AREA_GENERAL_MENU[2] - Aeronauts.FONT_SMALL_BOLD.stringWidth(killScore) - 20 - (Car.carSprite[Level.cars[i].currentType].width - 20));
						g.drawString(killScore, TEXT_AREA_GENERAL_MENU[0] + TEXT_AREA_GENERAL_MENU[2] - Aeronauts.FONT_SMALL_BOLD.stringWidth(killScore) - BORDER_OVERALL, j * sliceY + firstPosY, 0);
					} else {
						g.setColor(COLOR_MAIN_MENU_EVEN_DARKER);
						paintScrollableString(g, rankString, TEXT_AREA_GENERAL_MENU[0] + Car.carSprite[Level.cars[i].currentType].width - 20, j * sliceY + firstPosY - Aeronauts.FONT_SMALL_BOLD.getHeight(), TEXT_AREA_GENERAL_MENU[2] - Aeronauts.FONT_SMALL_BOLD.stringWidth(roundScore) - 20 - (Car.carSprite[Level.cars[i].currentType].width - 20));
						paintScrollableString(g, killScoreText, TEXT_AREA_GENERAL_MENU[0] + Car.carSprite[Level.cars[i].currentType].width - 20, j * sliceY + firstPosY, TEXT_AREA_GENERAL_MENU[2] - Aeronauts.FONT_SMALL_BOLD.stringWidth(killScore) - 20 - (Car.carSprite[Level.cars[i].currentType].width - 20));

					}

					// Opponents are shown at a fixed car frame 12; the player's car cycles through
					// all frames of its sprite.
					Level.cars[i].rotationCarFrame = 12;
					if (Level.playerCar == Level.cars[i]) {
						Level.cars[i].rotationCarFrame = (curAnimFrame % Car.carSprite[Level.cars[i].currentType].frameCount);
					}
					Level.cars[i].paintCarAndShadow(g, TEXT_AREA_GENERAL_MENU[0] + 20, j * sliceY + firstPosY);

				}
			}

		}
		// The popup offers retry (OK) or giving up (cancel) after a failed grand prix race;
		// otherwise only OK is shown.
		if (showingPopUp) {
			paintPopup(g, Setup.strings[Setup.lan_GameOverText], true, true);
		} else {
			paintImageButton(g, BUTTON_OK, BUTTON_POS_LEFT);
		}
	}

	private static int currentScrollY = 0;

	private static int textOffsetY = 0;

	/**
	 * Up arrow when the text is scrolled down at all; down arrow while the scroll position plus
	 * the field height is still short of the laid-out text height.
	 */
	private static void paintScrollArrows(Graphics g, int x, int y) {
		y += 4;
		menuArrow.setFrame(0);
		if (Game.currentScrollY > 0) {
			menuArrow.setFrame(2);
			menuArrow.setPosition((x - 6), y - scrollArrowAnimOffset[(curAnimFrame >> 1) % scrollArrowAnimOffset.length]);
			menuArrow.paint(g);
		}
		if (Game.currentScrollY + currentTextField[3] < Game.textOffsetY) {
			menuArrow.setFrame(3);
			menuArrow.setPosition((x - 3 + menuArrow.width + 4), scrollArrowAnimOffset[(curAnimFrame >> 1) % scrollArrowAnimOffset.length] + y);
			menuArrow.paint(g);
		}
	}

	/**
	 * Eight-step bob of 0 to 2 px for every animated arrow, indexed by curAnimFrame >> 1, so a
	 * full cycle takes 16 frames.
	 */
	protected static byte[] scrollArrowAnimOffset = { 0, 0, 1, 1, 2, 1, 1, 0 };

	/**
	 * A track is locked when its grand prix index is past the stored unlock position, unless
	 * overrideUnlock is set. With unlock position 2, GPtracks[0..2] are open and BEACH_TRACK_1 at
	 * index 3 is locked.
	 */
	private static void updateCurrentShownTrackLocked() {
		currentShownTrackLocked = false;
		for (int i = 0; i < GPtracks.length; i++) {
			if (GPtracks[i] == currentRotatedTrack) {
				if (i > RMS.getAsInteger(Aeronauts.RMS_UNLOCK_POS) && !overrideUnlock) {
					currentShownTrackLocked = true;

				}
			}
		}
	}

	/**
	 * Fills the screen, centers the first load-screen splash and writes two centered small lines,
	 * one 15 px from the top and one above the button area.
	 */
	private void paintMGorExit(Graphics g) {
		final int Y_OFFS = 15;
		g.setColor(COLOR_MENU_BG);
		g.fillRect(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
		g.drawImage(LoadScreen.splashes[0], (Aeronauts.SCREEN_WIDTH >> 1) - (LoadScreen.splashes[0].getWidth() >> 1), (Aeronauts.SCREEN_HEIGHT >> 1) - (LoadScreen.splashes[0].getHeight() >> 1), 0);
		g.setFont(Aeronauts.FONT_SMALL);
		String cpr = "(c)2007 Example Games";
		String url = "www.games.example";
		g.setColor(COLOR_MAIN_MENU_TEXT);
		g.drawString(cpr, (Aeronauts.SCREEN_WIDTH >> 1) - (g.getFont().stringWidth(cpr) >> 1), Y_OFFS, 0);
		g.drawString(url, (Aeronauts.SCREEN_WIDTH >> 1) - (g.getFont().stringWidth(url) >> 1), Aeronauts.SCREEN_HEIGHT - buttons.height - Y_OFFS - g.getFont().getHeight(), 0);
	}

	private static boolean overrideUnlock = false;

	private static boolean currentShownTrackLocked = false;

	/**
	 * Track preview. It shows the name of currentRotatedTrack, the rotating outline and the
	 * location picture in a box that follows the shrink clip. When the track is locked, a lock
	 * label and icon replace the outline and picture.
	 */
	private void paintShowTrack(Graphics g) {
		paintSTDMenuBackground(g);
		int trackOffsetY = 0;
		int trackCenterY = (Aeronauts.SCREEN_HEIGHT >> 1) + trackOffsetY;

		String trackString = "";
		switch (currentRotatedTrack) {
			case BEACH_TRACK_1:
			case BEACH_TRACK_2:
			case BEACH_TRACK_3:
			case BEACH_TRACK_4:
			case BEACH_TRACK_5:
				// Names are consecutive string ids per location, offset by the track's place in
				// its group of five.
				trackString += Setup.strings[Setup.lan_B1 + (currentRotatedTrack - BEACH_TRACK_1)];
				break;
			case JUNGLE_TRACK_1:
			case JUNGLE_TRACK_2:
			case JUNGLE_TRACK_3:
			case JUNGLE_TRACK_4:
			case JUNGLE_TRACK_5:
				trackString += Setup.strings[Setup.lan_J1 + (currentRotatedTrack - JUNGLE_TRACK_1)];
				break;
			case VOLCANO_TRACK_1:
			case VOLCANO_TRACK_2:
			case VOLCANO_TRACK_3:
			case VOLCANO_TRACK_4:
			case VOLCANO_TRACK_5:
				trackString += Setup.strings[Setup.lan_V1 + (currentRotatedTrack - VOLCANO_TRACK_1)];
				break;
		}
		if (!currentShownTrackLocked) {
			paint3DRotatedTrack(g, 0, trackOffsetY);
		}
		g.setColor(COLOR_MAIN_MENU_TEXT);
		paintScrollableString(g, "" + trackString, TEXT_AREA_GENERAL_MENU[0], TEXT_AREA_GENERAL_MENU[1] + g.getFont().getHeight(), getPercent(TEXT_AREA_GENERAL_MENU[2], 70));

		if (currentGameMode == GAME_MODE_GRANDPRIX) {
			g.setColor(0xFFFFFF);
			paintScrollableString(g, Setup.strings[Setup.lan_Race] + " " + (currentGPtrack + 1) + "/" + GPtracks.length, TEXT_AREA_GENERAL_MENU[0], TEXT_AREA_GENERAL_MENU[1], getPercent(TEXT_AREA_GENERAL_MENU[2], 70));
		}
		int xPos = (Aeronauts.SCREEN_WIDTH >> 1) - (locations.width >> 1);
		// Picture box sits at the bottom of the text area, half a margin lower.
		int yPos = TEXT_AREA_GENERAL_MENU[1] + TEXT_AREA_GENERAL_MENU[3] - locations.height + (BORDER_OVERALL >> 1);
		g.setColor(COLOR_MAIN_MENU_EVEN_DARKER);
		// The box frame follows locationsClipX/Y, so it shrinks and grows around the picture's
		// center during a track change.
		fillRoundRect(g, xPos + (locations.width >> 1) - (locationsClipX >> 1) - 3, yPos + (locations.height >> 1) - (locationsClipY >> 1) - 3, locationsClipX + 3 * 2, locationsClipY + 3 * 2);
		g.setColor(COLOR_MAIN_MENU_TEXT);
		paintRoundRect(g, xPos + (locations.width >> 1) - (locationsClipX >> 1) - 3, yPos + (locations.height >> 1) - (locationsClipY >> 1) - 3, locationsClipX + 3 * 2, locationsClipY + 3 * 2);

		g.setClip(xPos + (locations.width >> 1) - (locationsClipX >> 1), yPos + (locations.height >> 1) - (locationsClipY >> 1), locationsClipX, locationsClipY);
		if (!currentShownTrackLocked) {
			// Five tracks per location, so the location frame is the track id divided by 5.
			int locationNo = currentRotatedTrack / 5;
			locations.setFrame(locationNo);

			locations.setPosition(xPos, yPos);
			locations.paint(g);
			g.setClip(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
		}
		if (currentShownTrackLocked) {
			g.setColor(0xFFFFFF);
			g.setFont(Aeronauts.FONT_SMALL_BOLD);
			paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_Locked], (locations.height >> 1) + yPos - (g.getFont().getHeight() >> 1), locations.width);
			g.setClip(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
			lockedIcon.setPosition((Aeronauts.SCREEN_WIDTH >> 1) - (lockedIcon.width >> 1), (trackCenterY - (lockedIcon.height >> 1)));
			lockedIcon.paint(g);
		}

		// Browse arrows beside the outline only in single race, where left and right change
		// tracks.
		if (currentGameMode == GAME_MODE_SINGLE_RACE) {
			int arrowOffSet = 0;

			menuArrow.setFrame(0);
			menuArrow.setPosition((TEXT_AREA_GENERAL_MENU[0] + (BORDER_OVERALL >> 1)) - scrollArrowAnimOffset[(curAnimFrame >> 1) % scrollArrowAnimOffset.length] - arrowOffSet, trackCenterY - (menuArrow.height >> 1));
			menuArrow.paint(g);

			menuArrow.setFrame(1);
			menuArrow.setPosition((TEXT_AREA_GENERAL_MENU[0] + TEXT_AREA_GENERAL_MENU[2]) - (BORDER_OVERALL >> 1) - arrowOffSet - menuArrow.width + scrollArrowAnimOffset[(curAnimFrame >> 1) % scrollArrowAnimOffset.length], trackCenterY - (menuArrow.height >> 1));
			menuArrow.paint(g);

		}

		if (showingPopUp) {
			if (unlockedNewTrack) {
				paintPopup(g, Setup.strings[Setup.lan_ULPop], true, false);
			} else {
				paintPopup(g, Setup.strings[Setup.lan_GPPop], true, true);
			}
		} else {
			paintImageButton(g, BUTTON_OK, BUTTON_POS_LEFT);

			// Right key says back in single race and on the first grand prix race, and cancel once
			// a grand prix is under way, where it asks before leaving.
			if (currentGameMode == GAME_MODE_SINGLE_RACE || (currentGameMode == GAME_MODE_GRANDPRIX && currentGPtrack == 0)) {
				paintImageButton(g, BUTTON_BACK, BUTTON_POS_RIGHT);
			} else {
				paintImageButton(g, BUTTON_CANCEL, BUTTON_POS_RIGHT);

			}
		}
	}

	/**
	 * Car selection: large car picture with bobbing arrows, the racer name above, and a box with
	 * three stat bars centered in the space between the picture and the button bar.
	 */
	private void paintSelectPlayer(Graphics g) {
		paintSTDMenuBackground(g);
		carsLarge.setPosition((Aeronauts.SCREEN_WIDTH >> 1) - (carsLarge.width >> 1), TEXT_AREA_GENERAL_MENU[1] + g.getFont().getHeight());
		carsLarge.setFrame(currentSelectablePlayer);
		carsLarge.paint(g);
		menuArrow.setFrame(0);
		menuArrow.setPosition((carsLarge.positionX - 10 - menuArrow.width) - scrollArrowAnimOffset[(curAnimFrame >> 1) % scrollArrowAnimOffset.length], carsLarge.positionY + (carsLarge.height >> 1) - (menuArrow.height >> 1));

		menuArrow.paint(g);
		menuArrow.setFrame(1);
		menuArrow.setPosition((carsLarge.positionX + carsLarge.width + 10) + scrollArrowAnimOffset[(curAnimFrame >> 1) % scrollArrowAnimOffset.length], carsLarge.positionY + (carsLarge.height >> 1) - (menuArrow.height >> 1));
		menuArrow.paint(g);

		int fontSpacing = 2;
		int height = g.getFont().getHeight() + 4;
		int realFontHeight = g.getFont().getHeight();
		int barHeight = 8;
		int distance = Aeronauts.SCREEN_HEIGHT - BOTTOM_BUTTON_BAR_HEIGHT - (TEXT_AREA_GENERAL_MENU[1] + g.getFont().getHeight() + carsLarge.height);
		int fieldHeight = height * 3 + BORDER_OVERALL;
		int fieldStartY = (TEXT_AREA_GENERAL_MENU[1] + g.getFont().getHeight() + carsLarge.height) + (distance >> 1) - (fieldHeight >> 1);
		String team = "";

		// Selection 1 shows the Racer3 name and selection 2 the Racer2 name.
		switch (currentSelectablePlayer) {
			case 0:
				team += Setup.strings[Setup.lan_Racer1];
				break;
			case 1:
				team += Setup.strings[Setup.lan_Racer3];
				break;
			case 2:
				team += Setup.strings[Setup.lan_Racer2];
				break;
		}
		g.setColor(0xFFFFFF);
		paintScrollAbleStringCenter(g, team, TEXT_AREA_GENERAL_MENU[1], Aeronauts.SCREEN_WIDTH - (BORDER_OVERALL << 1));
		g.setColor(COLOR_MAIN_MENU_EVEN_DARKER);
		fillRoundRect(g, BORDER_OVERALL, fieldStartY, Aeronauts.SCREEN_WIDTH - BORDER_OVERALL * 2, height * 3);
		g.setColor(COLOR_MAIN_MENU_TEXT);
		paintRoundRect(g, BORDER_OVERALL, fieldStartY, Aeronauts.SCREEN_WIDTH - BORDER_OVERALL * 2, height * 3);
		g.setColor(0xFFFFFF);
		// Labels and bars each get half of the box's inner width.
		int stringMaxwidth = ((((Aeronauts.SCREEN_WIDTH - (BORDER_OVERALL << 1)) >> 1) - 4 - 2));
		paintScrollableString(g, Setup.strings[Setup.lan_Weapon], BORDER_OVERALL + 4, fieldStartY + fontSpacing, stringMaxwidth);
		paintScrollableString(g, Setup.strings[Setup.lan_Speed], BORDER_OVERALL + 4, fieldStartY + fontSpacing + height, stringMaxwidth);
		paintScrollableString(g, Setup.strings[Setup.lan_Armor], BORDER_OVERALL + 4, fieldStartY + fontSpacing + height * 2, stringMaxwidth);
		// Weapon and armor bars count to 10 and speed to 100, taken from Car.standardAttributes
		// for the selected car.
		paintFilledBar(g, BORDER_OVERALL + 4 + stringMaxwidth + 4, fieldStartY + fontSpacing + (realFontHeight >> 1) - (barHeight >> 1), stringMaxwidth, barHeight, Car.standardAttributes[currentSelectablePlayer][0], 10, COLOR_MAIN_MENU_TEXT, COLOR_BAR_FILL);
		paintFilledBar(g, BORDER_OVERALL + 4 + stringMaxwidth + 4, fieldStartY + fontSpacing + (realFontHeight >> 1) - (barHeight >> 1) + height, stringMaxwidth, barHeight, Car.standardAttributes[currentSelectablePlayer][1], 100, COLOR_MAIN_MENU_TEXT, COLOR_BAR_FILL);
		paintFilledBar(g, BORDER_OVERALL + 4 + stringMaxwidth + 4, fieldStartY + fontSpacing + (realFontHeight >> 1) - (barHeight >> 1) + height * 2, stringMaxwidth, barHeight, Car.standardAttributes[currentSelectablePlayer][2], 10, COLOR_MAIN_MENU_TEXT, COLOR_BAR_FILL);

		paintImageButton(g, BUTTON_OK, BUTTON_POS_LEFT);
		paintImageButton(g, BUTTON_BACK, BUTTON_POS_RIGHT);
	}

	/**
	 * Name entry: score, prompt and typed name, with the letter strip borrowed for input.
	 */
	private void paintEnterHighscore(Graphics g) {

		paintSTDMenuBackground(g);
		g.setFont(Aeronauts.FONT_SMALL_BOLD);
		g.setColor(0xFFFFFF);
		paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_Score] + ": " + Level.playerCar.alltimeTotalPoints, TEXT_AREA_GENERAL_MENU[1] + (TEXT_AREA_GENERAL_MENU[3] >> 3) - (Aeronauts.FONT_SMALL_BOLD.getHeight() >> 1), TEXT_AREA_GENERAL_MENU[2]);
		paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_ConHS], TEXT_AREA_GENERAL_MENU[1] + (TEXT_AREA_GENERAL_MENU[3] >> 2) - (Aeronauts.FONT_SMALL_BOLD.getHeight() >> 1), TEXT_AREA_GENERAL_MENU[2]);
		paintScrollAbleStringCenter(g, highscoreName, TEXT_AREA_GENERAL_MENU[1] + TEXT_AREA_GENERAL_MENU[3] - (TEXT_AREA_GENERAL_MENU[3] >> 2) - (Aeronauts.FONT_SMALL_BOLD.getHeight() >> 1), TEXT_AREA_GENERAL_MENU[2]);

		// Temporarily moves the strip into the middle of the text area and clears killMenu so
		// paintMenuScrollLine draws letters, then restores the top position and title mode that
		// the other screens expect.
		mainMenuArea[1] = TEXT_AREA_GENERAL_MENU[1] + (TEXT_AREA_GENERAL_MENU[3] >> 1) - (mainMenuArea[3] >> 1);
		killMenu = false;
		paintMenuScrollLine(g);
		g.setColor(0xEFDEB5);
		g.drawLine(0, mainMenuArea[1], Aeronauts.SCREEN_WIDTH, mainMenuArea[1]);
		mainMenuArea[1] = 0;
		killMenu = true;
		paintImageButton(g, BUTTON_OK, BUTTON_POS_LEFT);
	}

	/**
	 * Options screen with sound, vibration and language blocks.
	 */
	private void paintOptions(Graphics g) {
		paintSTDMenuBackground(g);
		int yOffset = 0;
		g.setColor(COLOR_MAIN_MENU_EVEN_DARKER);
		fillRoundRect(g, (Aeronauts.SCREEN_WIDTH >> 1) - (optionsSelectBoxTransition[0] >> 1), optionsSelectBoxCurrentY + (optionsSelectBox[1] >> 1) - (optionsSelectBoxTransition[1] >> 1), optionsSelectBoxTransition[0], optionsSelectBoxTransition[1]);
		g.setColor(COLOR_MAIN_MENU_TEXT);
		paintRoundRect(g, (Aeronauts.SCREEN_WIDTH >> 1) - (optionsSelectBoxTransition[0] >> 1), optionsSelectBoxCurrentY + (optionsSelectBox[1] >> 1) - (optionsSelectBoxTransition[1] >> 1), optionsSelectBoxTransition[0], optionsSelectBoxTransition[1]);

		String languageString = languageNames[languageOption];
		int arrowOffSet = 0;
		// onOff ends up as the text shown under the row, and the arrows beside the highlighted row
		// are spaced by its width.
		for (int i = 0; i < OPTIONS.length; i++) {
			String onOff = Setup.strings[Setup.lan_Off];
			switch (OPTIONS[i]) {
				case OPTION_SOUND:
					g.setFont(Aeronauts.FONT_SMALL_BOLD);
					paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_Sound], TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0]);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					g.setFont(Aeronauts.FONT_SMALL);
					if (RMS.getAsInteger(Aeronauts.RMS_SOUND) == 1) {
						onOff = Setup.strings[Setup.lan_On];
					}
					paintScrollAbleStringCenter(g, onOff, TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0]);
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					yOffset += optionsblockDistance;
					break;
				case OPTION_VIBRA:
					// Without vibration the label and value are not drawn but their space is still
					// reserved, so rows keep their positions.
					if (VIBRATION_ENABLED) {
						g.setFont(Aeronauts.FONT_SMALL_BOLD);
						paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_Vibra], TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0]);
					}
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					if (VIBRATION_ENABLED) {
						g.setFont(Aeronauts.FONT_SMALL);
						if (RMS.getAsInteger(Aeronauts.RMS_VIBRA) == 1) {
							onOff = Setup.strings[Setup.lan_On];
						}
						paintScrollAbleStringCenter(g, onOff, TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0]);
					}
					yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
					yOffset += optionsblockDistance;
					break;
				case OPTION_LANGUAGE:
					// Language can only change outside a race; the block and its spacing are
					// omitted during one.
					if (!Level.ACTIVE_GAME) {
						g.setFont(Aeronauts.FONT_SMALL_BOLD);
						paintScrollAbleStringCenter(g, Setup.strings[Setup.lan_Language], TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0]);
						yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
						g.setFont(Aeronauts.FONT_SMALL);
						paintScrollAbleStringCenter(g, languageString, TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL, optionsSelectBox[0]);
						yOffset += Aeronauts.FONT_SMALL_BOLD.getHeight();
						yOffset += optionsblockDistance;
						onOff = languageString;
					}
					break;
			}
			// Arrows appear only once the highlight box has settled within 5 px of its target.
			if (i == currentSelectedOption && Math.abs(optionsSelectBoxNextY - optionsSelectBoxCurrentY) < 5) {
				// yOffset is already past this block, so a gap and half a line are taken back to
				// land beside the value line.
				int yPos = TEXT_AREA_GENERAL_MENU[1] + yOffset + BORDER_OVERALL - (Aeronauts.FONT_SMALL_BOLD.getHeight() >> 1) - (menuArrow.height >> 1) - optionsblockDistance;
				menuArrow.setFrame(0);
				menuArrow.setPosition(((Aeronauts.SCREEN_WIDTH >> 1) - (g.getFont().stringWidth(onOff) >> 1) - BORDER_OVERALL - menuArrow.width - scrollArrowAnimOffset[(curAnimFrame >> 1) % scrollArrowAnimOffset.length]) - arrowOffSet, yPos);
				menuArrow.paint(g);
				menuArrow.setFrame(1);
				menuArrow.setPosition((Aeronauts.SCREEN_WIDTH >> 1) + (g.getFont().stringWidth(onOff) >> 1) + BORDER_OVERALL + scrollArrowAnimOffset[(curAnimFrame >> 1) % scrollArrowAnimOffset.length] + arrowOffSet, yPos);

				menuArrow.paint(g);

			}
		}

		paintImageButton(g, BUTTON_BACK, BUTTON_POS_RIGHT);
	}

	/**
	 * Draws the preview outline at 1/7 scale centered on the screen. Each segment is stroked three
	 * times (shifted 1 px right and 1 px down) for thickness, the last point joins the first, and
	 * a red dot marks point 0.
	 */
	private void paint3DRotatedTrack(Graphics g, int offsetX, int offSetY) {
		int realOffsetY = offSetY;
		int divideValue = 7;
		int scaledCenterX = trackCenterX / divideValue;
		int screenCenter = Aeronauts.SCREEN_WIDTH >> 1;
		int scaledCenterY = trackCenterY / divideValue;
		int screenCenterY = Aeronauts.SCREEN_HEIGHT >> 1;
		// Scaled center is subtracted so the track's bounding-box center lands on the screen
		// center.
		int baseY = screenCenterY - scaledCenterY;
		int baseX = screenCenter - scaledCenterX;

		g.setColor(0xFFFFFF);
		for (int i = 0; i < currentTrackPointsX.length - 1; i++) {
			g.drawLine(currentTrackPointsX[i] / divideValue + baseX, currentTrackPointsY[i] / divideValue + baseY + realOffsetY, currentTrackPointsX[i + 1] / divideValue + baseX, currentTrackPointsY[i + 1] / divideValue + baseY + realOffsetY);
			g.drawLine(currentTrackPointsX[i] / divideValue + baseX + 1, currentTrackPointsY[i] / divideValue + baseY + realOffsetY, currentTrackPointsX[i + 1] / divideValue + baseX + 1, currentTrackPointsY[i + 1] / divideValue + baseY + realOffsetY);
			g.drawLine(currentTrackPointsX[i] / divideValue + baseX, currentTrackPointsY[i] / divideValue + baseY + 1 + realOffsetY, currentTrackPointsX[i + 1] / divideValue + baseX, currentTrackPointsY[i + 1] / divideValue + baseY + 1 + realOffsetY);
		}

		// connects the first and last points of the track together
		g.drawLine(currentTrackPointsX[currentTrackPointsX.length - 1] / divideValue + baseX, currentTrackPointsY[currentTrackPointsY.length - 1] / divideValue + baseY + realOffsetY, currentTrackPointsX[0] / divideValue + baseX, currentTrackPointsY[0] / divideValue + baseY + realOffsetY);
		g.drawLine(currentTrackPointsX[currentTrackPointsX.length - 1] / divideValue + baseX + 1, currentTrackPointsY[currentTrackPointsY.length - 1] / divideValue + baseY + realOffsetY, currentTrackPointsX[0] / divideValue + baseX + 1, currentTrackPointsY[0] / divideValue + baseY + realOffsetY);
		g.drawLine(currentTrackPointsX[currentTrackPointsX.length - 1] / divideValue + baseX, 1 + currentTrackPointsY[currentTrackPointsY.length - 1] / divideValue + baseY + realOffsetY, currentTrackPointsX[0] / divideValue + baseX, 1 + currentTrackPointsY[0] / divideValue + baseY + realOffsetY);

		// draws a dot at the first point
		g.setColor(0xFF0000);
		g.fillArc(currentTrackPointsX[0] / divideValue + baseX - 3, currentTrackPointsY[0] / divideValue + baseY - 3 + realOffsetY, 6, 6, 0, 360);

	}

	/**
	 * Checkerboard of boxes, each centered in its 96-pixel cell at its current size. It covers the
	 * full screen when entering or leaving a race or the rank screen; otherwise it starts below
	 * the strip so the strip stays visible.
	 */
	private void paintTransitionBackground(Graphics g) {
		int yOffset = (pendingGameState == STATE_GAME_RUNNING || (pendingGameState == STATE_MENU_MAIN && currentGameState == STATE_GAME_RUNNING) || pendingGameState == STATE_MENU_SHOW_RANK || (currentGameState == STATE_MENU_SHOW_RANK) || (lastGameState == STATE_MENU_SHOW_RANK && menuTransitionHalf) || (currentGameState == STATE_MENU_MAIN && lastGameState == STATE_GAME_RUNNING && menuTransitionHalf) ? 0 : mainMenuArea[1] + mainMenuArea[3]);

		for (int y = 0; y < transitionBoxes[0].length; y++) {

			for (int x = 0; x < transitionBoxes.length; x++) {
				// Alternating two colors by cell parity gives the checkerboard.
				if ((x + y) % 2 == 0) {
					g.setColor(COLOR_MAIN_MENU_EVEN_DARKER);
				} else {
					g.setColor(COLOR_MENU_BG);
				}
				g.fillRect(transitionBoxSize * x + (transitionBoxSize >> 1) - (transitionBoxes[x][y] >> 1), transitionBoxSize * y + yOffset + (transitionBoxSize >> 1) - (transitionBoxes[x][y] >> 1), transitionBoxes[x][y], transitionBoxes[x][y]);
			}
		}

	}

	/**
	 * Only records the wish to change screens; nothing switches until runMenuTransition reaches
	 * the halfway frame. Resets text height when going to the main menu, or when leaving a race
	 * for anything but instructions.
	 */
	protected void changeMenu(int nextMenuState, boolean slideIn, boolean killMenu, String menuTitle) {
		pendingKillMenu = killMenu;
		pendingMenuTitleString = menuTitle;
		if (nextMenuState == STATE_MENU_MAIN || (currentGameState >= STATE_GAME_RUNNING && nextMenuState != STATE_MENU_INSTRUCTIONS)) {
			textOffsetY = 0;
		}
		menuTransitionStartFrame = curAnimFrame;
		pendingGameState = nextMenuState;
		menuTransition = true;
		Game.slideIn = slideIn;
	}

	/**
	 * Draws one frame for the current state.
	 */
	public void paint(Graphics g) {
		// Frame counters stand still while loading or saving, so transition and animation timing
		// resume where they stopped after a blocking load.
		if (currentGameState != STATE_MENU_LOADING && !savingGame) {
			// curFrame counts only unpaused race frames; curAnimFrame drives menus and
			// transitions.
			if (!paused && currentGameState >= STATE_GAME_RUNNING) {
				curFrame++;
			}
			curAnimFrame++;
		}
		if (currentGameState >= STATE_GAME_RUNNING) {
			// The level's back buffer is rendered on the first race frame after it was set up.
			if (level.firstDraw && Level.backbuffer) {
				level.renderBackBuffer();
			}
			level.paint(g);
			if (paused) {
				paintPause(g);
				if (showingPopUp) {
					// The end-race confirmation warns about losing grand prix progress once a race
					// beyond the first has started.
					if (currentGameMode == GAME_MODE_GRANDPRIX && currentGPtrack > 0) {
						paintPopup(g, Setup.strings[Setup.lan_PopEndGP], true, true);
					} else {
						paintPopup(g, Setup.strings[Setup.lan_PopEndSingleGame], true, true);
					}
				}
			}
			if (menuTransition) {
				paintTransitionBackground(g);
			}
		} else if (currentGameState <= STATE_MENU_MAIN) {
			if (!menuTransition) {
				g.setClip(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
			}
			// The main menu is drawn whenever the state is the main menu, and also behind the two
			// exit confirmations.
			if ((currentGameState == STATE_MENU_MAIN && !menuTransition) || (menuTransition && menuTransitionHalf && currentGameState == STATE_MENU_MAIN) || (menuTransition && !menuTransitionHalf && currentGameState == STATE_MENU_MAIN) || currentGameState == STATE_MENU_ABOUT_TO_EXIT || currentGameState == STATE_MENU_ABOUT_TO_EXIT_TO_MG) {
				paintMainMenu(g);
				if (!menuTransition && !showingPopUp) {
					paintImageButton(g, BUTTON_OK, BUTTON_POS_LEFT);
				}
			}
			// Sub-screens are drawn when no transition runs, and during the half of a transition
			// in which they should be visible for the chosen slide direction.
			if (!menuTransition || (menuTransitionHalf && slideIn) || (!menuTransitionHalf && !slideIn) || (!menuTransitionHalf && slideIn && killMenu) || (menuTransitionHalf && currentGameState == STATE_MENU_SHOW_RANK)) {
				if (currentGameState == STATE_MENU_INSTRUCTIONS) {
					paintInstructions(g);
				} else if (currentGameState == STATE_MENU_ABOUT) {
					paintAbout(g);
				} else if (currentGameState == STATE_MENU_SHOW_TRACK) {
					paintShowTrack(g);
				} else if (currentGameState == STATE_MENU_OPTIONS) {
					paintOptions(g);
				} else if (currentGameState == STATE_MENU_SELECT_PLAYER) {
					paintSelectPlayer(g);
				} else if (currentGameState == STATE_MENU_SELECT_DIF) {
					paintSelectDifficulty(g);
				} else if (currentGameState == STATE_MENU_RESUME_OR_NEW_GP) {
					paintSelectResumeOrNew(g);
				} else if (currentGameState == STATE_MENU_GAME_OVER) {
					paintGameOver(g);
				} else if (currentGameState == STATE_MENU_SHOW_HIGHSCORE) {
					paintHighscores(g);
				} else if (currentGameState == STATE_MENU_ENTER_HIGHSCORE) {
					paintEnterHighscore(g);
				} else if (currentGameState == STATE_MENU_SHOW_RANK) {
					paintShowRank(g);
				} else if (currentGameState == STATE_MENU_TROPHY) {
					paintWonGP(g);
				} else if (currentGameState == STATE_MENU_CHOOSE_MG_OR_EXIT) {
					paintMGorExit(g);
				}
				if (currentGameState != STATE_MENU_CHOOSE_MG_OR_EXIT) {
					paintMenuScrollLine(g);
				}
			}
			if (menuTransition) {
				paintTransitionBackground(g);
			}
		}
		// Loading, saving and exit popups are overlays drawn last, over whatever the branches
		// above produced.
		if (currentGameState == STATE_MENU_LOADING) {
			paintLoading(g);
		}
		if (savingGame) {
			paintSavingGame(g);
		}
		if (currentGameState == STATE_MENU_ABOUT_TO_EXIT && showingPopUp) {
			paintPopup(g, Setup.strings[Setup.lan_ExitPop], true, true);
		}
		if (currentGameState == STATE_MENU_ABOUT_TO_EXIT_TO_MG && showingPopUp) {
			paintPopup(g, Setup.strings[Setup.lan_WarnExPop], true, true);
		}
	}

	/**
	 * Runs a race frame while a race state is on screen and not paused; otherwise advances menu
	 * animation. A running transition advances in both cases.
	 */
	public void updateGame() {
		if (currentGameState > STATE_MENU_MAIN && !paused) {
			level.runFrame();
		} else {
			updateMenu();
		}
		if (menuTransition) {
			runMenuTransition();
		}
	}

	public void updateMenu() {
		// Streak offsets move 8 px per frame and wrap 100 px past the screen size, so streaks pass
		// fully off-screen before returning.
		gradientLineOffsets[0] = ((curAnimFrame << 3) + 50) % (Aeronauts.SCREEN_WIDTH + 100);
		gradientLineOffsets[1] = ((curAnimFrame << 3) + 120) % (Aeronauts.SCREEN_HEIGHT + 100);
		gradientLineOffsets[2] = ((curAnimFrame << 3) + 10) % (Aeronauts.SCREEN_HEIGHT + 100);
		gradientLineOffsets[3] = ((curAnimFrame << 3) + 120) % (Aeronauts.SCREEN_HEIGHT + 100);
		gradientLineOffsets[4] = ((curAnimFrame << 3) + 170) % (Aeronauts.SCREEN_HEIGHT + 100);
		gradientLineOffsets[5] = ((curAnimFrame << 3) + 40) % (Aeronauts.SCREEN_HEIGHT + 100);
		// After a streak leaves the screen its row or column is re-rolled, so it comes back at a
		// new place.
		if (gradientLineOffsets[0] > Aeronauts.SCREEN_WIDTH + 50) {
			updateGradientPos(0, false);
		}
		if (gradientLineOffsets[1] > Aeronauts.SCREEN_WIDTH + 50) {
			updateGradientPos(1, false);
		}
		if (gradientLineOffsets[2] > Aeronauts.SCREEN_WIDTH + 100) {
			updateGradientPos(2, false);
		}
		if (gradientLineOffsets[3] > Aeronauts.SCREEN_HEIGHT + 50) {
			updateGradientPos(0, true);
		}
		if (gradientLineOffsets[4] > Aeronauts.SCREEN_HEIGHT + 90) {
			updateGradientPos(1, true);
		}
		if (gradientLineOffsets[5] > Aeronauts.SCREEN_HEIGHT + 90) {
			updateGradientPos(2, true);
		}
		// The title sound is triggered every 20 animation frames in menus, not while paused.
		if (curAnimFrame % 20 == 0 && !paused) {
			GameAudio.playSound(GameAudio.SFX_TITLE);
		}
		if (currentGameState == STATE_MENU_MAIN || paused || currentGameState == STATE_MENU_ENTER_HIGHSCORE) {
			scrollMainMenu();
		}
		if (currentGameState == STATE_MENU_SHOW_TRACK) {
			runRotate3DTrack();
		}
		if (currentGameState == STATE_MENU_OPTIONS || currentGameState == STATE_MENU_SELECT_DIF || currentGameState == STATE_MENU_RESUME_OR_NEW_GP) {
			scrollOptions();
		}
		if (currentGameState == STATE_MENU_TROPHY) {
			runGlimmer();
		}
	}

	/**
	 * Eases the strip by a quarter of the remaining distance each update. It snaps when under 2 px
	 * away and takes an extra half step when under 4. From 0 toward 100: 25, 43, 57, and so on.
	 */
	private static void scrollMainMenu() {
		if (mainMenuNextXpos != mainMenuCurrentXpos) {
			mainMenuCurrentXpos += (mainMenuNextXpos - mainMenuCurrentXpos) >> 2;
			if (Math.abs(mainMenuNextXpos - mainMenuCurrentXpos) < 2) {
				mainMenuCurrentXpos = mainMenuNextXpos;
			}
			if (Math.abs(mainMenuNextXpos - mainMenuCurrentXpos) < 4) {
				mainMenuCurrentXpos += (mainMenuNextXpos - mainMenuCurrentXpos) >> 1;
			}
		}
	}

	/**
	 * Slides the highlight box toward its target row by quarter steps, and grows its drawn size
	 * toward optionsSelectBox while no transition runs.
	 */
	private void scrollOptions() {
		if (optionsSelectBoxNextY != optionsSelectBoxCurrentY) {
			int addY = (optionsSelectBoxNextY - optionsSelectBoxCurrentY) >> 2;
			optionsSelectBoxCurrentY += addY;
			if (addY == 0) {
				optionsSelectBoxCurrentY += optionLastMovement / optionLastMovement;
			}
			optionLastMovement = optionsSelectBoxNextY - optionsSelectBoxCurrentY;
		}
		if (!menuTransition) {
			optionsSelectBoxTransition[0] += (optionsSelectBox[0] - optionsSelectBoxTransition[0]) >> 2;
			optionsSelectBoxTransition[1] += (optionsSelectBox[1] - optionsSelectBoxTransition[1]) >> 2;
		}
	}

	/**
	 * Advances a screen transition. Elapsed is curAnimFrame minus menuTransitionStartFrame. Up to
	 * 18 the boxes grow to cover the screen; on 18 the state swaps; after 18 they shrink away;
	 * past 36 everything resets.
	 */
	private void runMenuTransition() {
		if (menuTransition) {
			// Reset for the next transition: blocks back off-screen, boxes to size 0, pending
			// state cleared.
			if (curAnimFrame - menuTransitionStartFrame > MENU_TRANSITION_LENGTH_IN_FRAMES) {
				// transition finished, reset everything for the next one
				for (int i = 0; i < transitionBlocks.length; i++) {
					transitionBlocks[i][0] = (-Aeronauts.SCREEN_WIDTH) - Math.abs(Aeronauts.random.nextInt() % Aeronauts.SCREEN_WIDTH) - 30;
				}
				transitionFromRight = true;
				menuTransition = false;
				menuTransitionHalf = false;
				pendingGameState = -1;
				for (int x = 0; x < transitionBoxes.length; x++) {
					for (int y = 0; y < transitionBoxes[x].length; y++) {
						transitionBoxes[x][y] = 0;
					}
				}
				return;
			}
			if (curAnimFrame - menuTransitionStartFrame <= MENU_TRANSITION_LENGTH_IN_FRAMES) {
				if (transitionFromRight) {
					for (int i = 0; i < transitionBlocks.length; i++) {
						transitionBlocks[i][0] += (Math.abs(transitionBlocks[i][0]) + 6) >> 2;
						if (transitionBlocks[i][0] > 0) {
							transitionBlocks[i][0] = 0;
						}
					}
				}
				// Cell (x, y) starts growing once x + y is below the elapsed frames, so coverage
				// sweeps diagonally from the top-left. A started box grows by half its size each
				// frame, capped at 96: 2, 3, 4, 6, 9, 13, 19, 28, 42, 63, 94, 96.
				if (curAnimFrame - menuTransitionStartFrame <= MENU_TRANSITION_LENGTH_IN_FRAMES >> 1) {
					// grow the boxes diagonally over the screen
					for (int y = 0; y < transitionBoxes[0].length; y++) {
						for (int x = 0; x < transitionBoxes.length; x++) {
							if (x + y < curAnimFrame - menuTransitionStartFrame && transitionBoxes[x][y] == 0) {
								transitionBoxes[x][y] = 2;
							}
							if (transitionBoxes[x][y] >= 2) {
								transitionBoxes[x][y] = Math.min(transitionBoxes[x][y] + (transitionBoxes[x][y] >> 1), transitionBoxSize);
							}
						}
					}
				}
				// Halfway: the screen is covered, so the switch and any blocking work happen out
				// of sight. curAnimFrame goes up by one per painted frame, so this frame is
				// reached exactly once.
				if (curAnimFrame - menuTransitionStartFrame == MENU_TRANSITION_LENGTH_IN_FRAMES >> 1) {
					// screen is covered, switch to the pending state
					if (currentGameState >= STATE_GAME_RUNNING) {
						paused = false;
					}
					lastGameState = currentGameState;
					currentGameState = pendingGameState;
					menuTransitionHalf = true;
					killMenu = pendingKillMenu;
					menuTitleString = pendingMenuTitleString;
					transitionFromRight = false;
					// Entering a race frees menu images and sounds. A new race builds the level
					// while the loading screen shows; going back to a running race re-pauses it so
					// the pause strip appears.
					if (pendingGameState == STATE_GAME_RUNNING) {
						GameAudio.stopSounds();
						unloadMenuResources();
						if (!Level.ACTIVE_GAME) {
							Aeronauts.currentLoadings = 0;
							finalLoadings = 0;
							// Marks the car types in use. notTakenCar ends as the highest unused
							// type, or −1, and is passed to Car.loadCarSprites. The bar counts the
							// vehicle chunk when any used type has no sprite yet.
							boolean[] taken = new boolean[Car.carSprite.length];
							for (int i = 0; i < Level.cars.length; i++) {
								if (Car.carSprite[Level.cars[i].currentType] == null) {
									finalLoadings = Setup.CHUNK_Racer3_VEHICLE.length;
								}
								taken[Level.cars[i].currentType] = true;
							}
							int notTakenCar = -1;
							for (int i = 0; i < taken.length; i++) {
								if (!taken[i]) {
									notTakenCar = i;
								}
							}
							// Showing the loading state during the blocking load freezes
							// curAnimFrame, so this halfway frame is not lost, and lets the
							// repaint draw the loading bar.
							int lastState = currentGameState;
							currentGameState = STATE_MENU_LOADING;
							Aeronauts.mainCanvas.customRepaint();
							level.initGeneral(currentShownTrack);
							Car.loadCarSprites(notTakenCar);
							Level.ACTIVE_GAME = true;
							currentGameState = lastState;
						} else {
							mainMenuArea[1] = (Aeronauts.SCREEN_HEIGHT >> 1) - (mainMenuArea[3] >> 1);
							setPaused();
						}
					}
					// Retry restarts the race: on the first grand prix race or in single race,
					// cars are reset one step back; later grand prix races reload the saved
					// standings.
					if (retryActive) {
						if (currentGPtrack == 0) {
							Level.resetCarsOneBack();
						} else {
							loadSavedGP();
						}
						retryActive = false;
					}
					if (pendingGameState == STATE_MENU_MAIN) {
						loadMenuResources();
					}
					if (pendingGameState == STATE_MENU_INSTRUCTIONS) {
						arrangeText(Setup.strings[Setup.lan_InstrText], Aeronauts.FONT_SMALL, TEXT_AREA_GENERAL_MENU);
					}
					if (pendingGameState == STATE_MENU_ABOUT) {
						arrangeText(Setup.strings[Setup.lan_AboutText] + JAD_VERSION_TEXT, Aeronauts.FONT_SMALL, TEXT_AREA_GENERAL_MENU);
					}
					// Reaching the trophy ends the grand prix: the save is dropped, level graphics
					// are freed and the trophy chunk loads behind the loading bar.
					if (pendingGameState == STATE_MENU_TROPHY) {
						RMS.put(Aeronauts.RMS_SAVE_GAME_AVAILABLE, -1);
						RMS.saveSingle(Aeronauts.RMS_SAVE_GAME_AVAILABLE);
						Level.tiles = null;
						Level.specialStuff = null;
						System.gc();
						Aeronauts.currentLoadings = 0;
						finalLoadings = Setup.CHUNK_TROPHY.length;
						int lastState = currentGameState;
						currentGameState = STATE_MENU_LOADING;
						Setup.loadChunk(Setup.RES_CHUNK_TROPHY);
						trophyShots = Setup.getSprite(Setup.RES_trophyShots);
						currentGameState = lastState;
					}
					if (pendingGameState == STATE_MENU_GAME_OVER) {
						RMS.put(Aeronauts.RMS_SAVE_GAME_AVAILABLE, -1);
						RMS.save();
					}
					if (pendingGameState == STATE_MENU_ENTER_HIGHSCORE) {
						trophyShots = null;
						System.gc();
					}
					// Starting the first grand prix race drops any earlier save, so the save only
					// exists once a race has been won.
					if (pendingGameState == STATE_GAME_RUNNING && currentGameMode == GAME_MODE_GRANDPRIX && currentGPtrack == 0) {
						RMS.put(Aeronauts.RMS_SAVE_GAME_AVAILABLE, -1);
						RMS.save();
					}
					// The name entry strip holds codes 300 to 327: 26 letters plus delete and end.
					if (pendingGameState == STATE_MENU_ENTER_HIGHSCORE) {
						int[] alphabet = new int[menuNamesAlphabet.length];
						for (int i = 0; i < menuNamesAlphabet.length; i++) {
							alphabet[i] = i + 300;
						}
						updateMainMenu(alphabet, true, false, -1);
					}
					// After the key handler has advanced currentGPtrack, a first place
					// (currentScoreRank < 2) raises the stored unlock position to the new index
					// when it is higher, announces it, and saves the grand prix.
					if (pendingGameState == STATE_MENU_SHOW_TRACK && currentGameMode == GAME_MODE_GRANDPRIX) {
						if (Level.playerCar.currentScoreRank < 2) {
							unlockedNewTrack = false;
							if (currentGPtrack > RMS.getAsInteger(Aeronauts.RMS_UNLOCK_POS)) {
								unlockedNewTrack = true;
								RMS.put(Aeronauts.RMS_UNLOCK_POS, currentGPtrack);
								RMS.saveSingle(Aeronauts.RMS_UNLOCK_POS);
								showPopUp(Setup.strings[Setup.lan_ULPop]);
							}
							saveGPGameToRMS();
						}
						if (currentGPtrack == 0) {
							RMS.put(Aeronauts.RMS_SAVE_GAME_AVAILABLE, -1);
							RMS.saveSingle(Aeronauts.RMS_SAVE_GAME_AVAILABLE);
						}
					}
					// Leaving name entry puts the standard menu strip back in place of the
					// letters.
					if (pendingGameState == STATE_MENU_MAIN && lastGameState == STATE_MENU_ENTER_HIGHSCORE) {
						resetToStandardMainMenu(false, -1);
					}
					if (pendingGameState == STATE_MENU_MAIN) {
						mainMenuArea[1] = 0;
					}
					if (pendingGameState < STATE_MENU_MAIN) {
						GameAudio.playSound(GameAudio.SFX_TITLE);
					}
					// Leaving the options screen persists the three settings.
					if (pendingGameState <= STATE_MENU_MAIN && lastGameState == STATE_MENU_OPTIONS) {
						RMS.saveSingle(Aeronauts.RMS_VIBRA);
						RMS.saveSingle(Aeronauts.RMS_SOUND);
						RMS.saveSingle(Aeronauts.RMS_LANG);
					}
					for (int i = 0; i < transitionBlocks.length; i++) {
						if (transitionBlocks[i][0] > 0) {
							transitionBlocks[i][0] = 0;
						}
					}
				}
				// Second half: blocks move right off-screen with growing steps, and boxes shrink
				// from the top-left diagonal outward by halving, 96, 48, 24 … 3, 2, 1, with 1
				// forced to 0.
				if (curAnimFrame - menuTransitionStartFrame >= MENU_TRANSITION_LENGTH_IN_FRAMES >> 1) {
					for (int i = 0; i < transitionBlocks.length; i++) {
						if (transitionBlocks[i][0] == 0) {
							transitionBlocks[i][0] = Math.abs(Aeronauts.random.nextInt() % 6) + 2;
						}
						transitionBlocks[i][0] += (Math.abs(transitionBlocks[i][0]) + 6) >> 2;
					}
					// shrink the boxes again
					for (int y = 0; y < transitionBoxes[0].length; y++) {
						for (int x = 0; x < transitionBoxes.length; x++) {
							if (x + y < curAnimFrame - menuTransitionStartFrame - (MENU_TRANSITION_LENGTH_IN_FRAMES >> 1)) {
								transitionBoxes[x][y] = Math.max(transitionBoxes[x][y] - (transitionBoxes[x][y] >> 1), 0);
							}
							if (transitionBoxes[x][y] == 1) {
								transitionBoxes[x][y] = 0;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the string file for the stored language id; id 2 gives "lan__de.txt". On failure the
	 * stack trace is printed and the old strings stay.
	 */
	protected static void updateLanguage() {
		try {
			Setup.loadLanguage("lan__" + languageCodes[RMS.getAsInteger(Aeronauts.RMS_LANG)] + ".txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frees level graphics before loading the menu images, which are loaded only when missing. A
	 * failed load leaves them null.
	 */
	protected static void loadMenuResources() {
		Level.tiles = null;
		Level.specialStuff = null;
		Level.specialEnemy = null;
		Level.lavaParticle = null;
		System.gc();
		if (menuBG == null) {
			try {
				menuBG = Image.createImage("splash.png");
				menuLogo = Image.createImage("logo.png");
			} catch (Exception e) {
			}
		}
	}

	protected static void unloadMenuResources() {
		menuBG = null;
		menuLogo = null;
		System.gc();
	}

	/**
	 * Pauses a running race once. It builds the four-entry pause strip, resume first, and centers
	 * it vertically.
	 */
	public static void setPaused() {
		if (currentGameState >= STATE_GAME_RUNNING && !paused) {
			mainMenuArea[1] = (Aeronauts.SCREEN_HEIGHT >> 1) - (mainMenuArea[3] >> 1);
			updateMainMenu(new int[] { MENU_RESUME, MENU_OPTIONS, MENU_INSTRUCTIONS, MENU_END_CURRENT_GAME }, false, false, -1);
			paused = true;
		}
	}

	/**
	 * Drives the track preview. A track change started by setting trackTransitionStartFrame takes
	 * changeTrackTransitionTicks frames: the first half shrinks the old track and location
	 * picture, the second half grows the new ones.
	 */
	private void runRotate3DTrack() {
		// Frames since the track change began; values past changeTrackTransitionTicks mean no
		// change is in progress.
		int transitionTicks = curAnimFrame - trackTransitionStartFrame;
		trackShrinkDivisor = 1;
		if (transitionTicks <= changeTrackTransitionTicks) {
			if (transitionTicks < changeTrackTransitionTicks >> 1) {
				// shrink the old track
				trackShrinkDivisor = transitionTicks * 2;
				if (trackShrinkDivisor <= 0) {
					trackShrinkDivisor = 1;
				}
				locationsClipX = locations.width / (changeTrackTransitionTicks >> 1) * ((changeTrackTransitionTicks >> 1) - transitionTicks);
				locationsClipY = locations.height / (changeTrackTransitionTicks >> 1) * ((changeTrackTransitionTicks >> 1) - transitionTicks);
			} else {
				// grow the new track
				int ticksLeft = changeTrackTransitionTicks - transitionTicks;
				// Grow phase mirrors the shrink: the divisor falls from 10 at tick 5 to 2 at tick
				// 9, and at tick 10 zero becomes 1.
				trackShrinkDivisor = ticksLeft * 2;
				if (trackShrinkDivisor <= 0) {
					trackShrinkDivisor = 1;
				}
				locationsClipX = locations.width / (changeTrackTransitionTicks >> 1) * (transitionTicks - (changeTrackTransitionTicks >> 1));
				locationsClipY = locations.height / (changeTrackTransitionTicks >> 1) * (transitionTicks - (changeTrackTransitionTicks >> 1));
			}
			// At the midpoint the outline is smallest, so the new track takes over there, with
			// point arrays sized to its point count.
			if (transitionTicks == changeTrackTransitionTicks >> 1) {
				currentTrackPointsX = new int[trackGrids[currentShownTrack].length];
				currentTrackPointsY = new int[trackGrids[currentShownTrack].length];
				currentRotatedTrack = currentShownTrack;
				updateCurrentShownTrackLocked();
			}
		} else {
			locationsClipX = locations.width;
			locationsClipY = locations.height;
			trackShrinkDivisor = 1;
		}
		trackCenterX = (trackMax[currentRotatedTrack][2] + trackMax[currentRotatedTrack][0]) >> 1;
		trackCenterY = (trackMax[currentRotatedTrack][3] + trackMax[currentRotatedTrack][1]) >> 1;
		for (int i = 0; i < currentTrackPointsX.length; i++) {
			// Each point is taken relative to the center, shrunk, then rotated 2 degrees per frame
			// around the center, a full turn every 180 frames.
			rotatedTrackPoint = rotatePoint(trackCenterX, trackCenterY, (trackGrids[currentRotatedTrack][i][0] - trackCenterX) / trackShrinkDivisor, (trackGrids[currentRotatedTrack][i][1] - trackCenterY) / trackShrinkDivisor, curAnimFrame * 2 % 360);
			currentTrackPointsX[i] = rotatedTrackPoint[0];
			currentTrackPointsY[i] = rotatedTrackPoint[1];
		}
	}

	/**
	 * Handles this frame's keys, then clears the clicked flags so each click acts once.
	 */
	private void runKeyPressed() {
		if (currentGameState > STATE_MENU_MAIN && !paused) {
			runKeyPressedIngame();
		} else {
			runKeyPressedMenu();
		}
		MainCanvas.resetClicked();
	}

	/**
	 * In these menus the left soft key confirms, the right soft key goes back, left and right step
	 * sideways, and up and down step through the entries.
	 */
	private void runKeyPressedMenu() {
		// Text scrolling works on every menu screen, even during transitions.
		keyPressScrollText();
		if (!menuTransition) {
			int lastSelectableMenu = currentSelectableMenu;
			// The main menu, pause and name entry are driven by the strip further below; every
			// other screen has its own branch here.
			if (currentGameState != STATE_MENU_MAIN && !paused && currentGameState != STATE_MENU_ENTER_HIGHSCORE) {
				if (currentGameState == STATE_MENU_ABOUT_TO_EXIT) {
					if (showingPopUp) {
						// On the exit question, right goes back to the main menu without a
						// transition and left ends the program.
						if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
							currentGameState = STATE_MENU_MAIN;
							showingPopUp = false;
						} else if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
							quitGame();
						}
					}
				} else if (currentGameState == STATE_MENU_ABOUT_TO_EXIT_TO_MG) {
					if (showingPopUp) {
						if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
							currentGameState = STATE_MENU_MAIN;
							showingPopUp = false;
						} else if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
							gotoMoreGames();
						}
					}
				} else if (currentGameState == STATE_MENU_INSTRUCTIONS) {
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
						// Instructions can be opened from the pause menu, so back returns to the
						// race when one is active.
						if (Level.ACTIVE_GAME) {
							changeMenu(STATE_GAME_RUNNING, false, false, null);
						} else {
							changeMenu(STATE_MENU_MAIN, false, false, null);
						}
					}
				} else if (currentGameState == STATE_MENU_GAME_OVER) {
					// Game over goes to name entry when the score qualifies, otherwise to the main
					// menu.
					if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
						if (Aeronauts.highscoreHandler.gotHighscore(Level.playerCar.alltimeTotalPoints)) {
							highscoreName = "";
							changeMenu(STATE_MENU_ENTER_HIGHSCORE, true, true, Setup.strings[Setup.lan_ConNew]);
						} else {
							changeMenu(STATE_MENU_MAIN, false, false, null);
						}
					}
				} else if (currentGameState == STATE_MENU_ABOUT) {
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
						changeMenu(STATE_MENU_MAIN, false, false, null);
					}
				} else if (currentGameState == STATE_MENU_SHOW_HIGHSCORE) {
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
						changeMenu(STATE_MENU_MAIN, false, false, null);
					}
				} else if (currentGameState == STATE_MENU_TROPHY) {
					if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
						if (Aeronauts.highscoreHandler.gotHighscore(Level.playerCar.alltimeTotalPoints)) {
							highscoreName = "";
							changeMenu(STATE_MENU_ENTER_HIGHSCORE, true, true, Setup.strings[Setup.lan_ConNew]);
						} else {
							changeMenu(STATE_MENU_MAIN, false, false, null);
						}
					}
				} else if (currentGameState == STATE_MENU_SHOW_RANK) {
					// The rank screen's popup offers retry (left) or giving up (right), and giving
					// up goes to name entry or the main menu by score.
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY] && showingPopUp) {
						showingPopUp = false;
						if (Aeronauts.highscoreHandler.gotHighscore(Level.playerCar.alltimeTotalPoints)) {
							highscoreName = "";
							changeMenu(STATE_MENU_ENTER_HIGHSCORE, true, true, Setup.strings[Setup.lan_ConNew]);
						} else {
							changeMenu(STATE_MENU_MAIN, false, false, null);
						}
					} else if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
						if (showingPopUp) {
							showingPopUp = false;
							retryActive = true;
							changeMenu(STATE_GAME_RUNNING, true, false, null);
						} else if (currentGameMode == GAME_MODE_GRANDPRIX && Level.playerCar.currentScoreRank < 2) {
							if (currentGPtrack >= GPtracks.length - 1) {
								changeMenu(STATE_MENU_TROPHY, true, true, Setup.strings[Setup.lan_Congrats]);
							} else {
								optionsSelectBoxCurrentY = 0;
								optionsSelectBoxNextY = 0;
								currentSelectedOption = 0;
								tracksSelectable = false;
								changeMenu(STATE_MENU_SHOW_TRACK, true, true, Setup.strings[Setup.lan_NextTrack]);
								if (currentGameMode == GAME_MODE_GRANDPRIX) {
									currentGPtrack++;
									currentGPtrack %= GPtracks.length;
									currentShownTrack = GPtracks[currentGPtrack];
									currentRotatedTrack = currentShownTrack;
									currentTrackPointsX = new int[trackGrids[currentShownTrack].length];
									currentTrackPointsY = new int[trackGrids[currentShownTrack].length];
								}
							}
						} else if (currentGameMode == GAME_MODE_GRANDPRIX) {
							if (!showingPopUp) {
								showPopUp(Setup.strings[Setup.lan_GameOverText]);
							}
						} else {
							// After a single race the main menu returns with quick race (entry 1)
							// selected.
							resetToStandardMainMenu(false, 1);
							changeMenu(STATE_MENU_MAIN, false, false, null);
						}
					}
				} else if (currentGameState == STATE_MENU_SELECT_DIF) {
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
						changeMenu(STATE_MENU_MAIN, false, false, null);
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
						// Difficulty rows 0, 1 and 2 give AI levels −5, 0 and 5.
						Car.AIDifficultyLevel = currentSelectedOption * 5 - 5;
						changeMenu(STATE_MENU_SELECT_PLAYER, true, true, menuNames[MENU_SELECT_PLAYER]);
					}
					// Wrapping from the last row to the first snaps the box to its new row instead
					// of sliding back across the screen.
					if (MainCanvas.keysClicked[MainCanvas.KEY_DOWN]) {
						if (currentSelectedOption < 2) {
							currentSelectedOption++;
							optionsSelectBoxNextY += optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2;
						} else {
							currentSelectedOption = 0;
							optionsSelectBoxNextY -= (optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2) * 2;
							optionsSelectBoxCurrentY = optionsSelectBoxNextY;
						}
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_UP]) {
						if (currentSelectedOption > 0) {
							currentSelectedOption--;
							optionsSelectBoxNextY -= optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2;
						} else {
							currentSelectedOption = 2;
							optionsSelectBoxNextY += (optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2) * 2;
							optionsSelectBoxCurrentY = optionsSelectBoxNextY;
						}
					}
				} else if (currentGameState == STATE_MENU_RESUME_OR_NEW_GP) {
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
						if (showingPopUp) {
							showingPopUp = false;
						} else {
							changeMenu(STATE_MENU_MAIN, false, false, null);
						}
					}
					// Either choice continues in grand prix mode. A new grand prix asks for
					// confirmation first, and a second OK starts from the first track; continue
					// loads the save and shows its current track.
					if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
						tracksSelectable = false;
						currentGameMode = GAME_MODE_GRANDPRIX;
						if (currentSelectedOption == 1) {
							if (!showingPopUp) {
								showPopUp(Setup.strings[Setup.lan_PopDelGP]);
							} else {
								showingPopUp = false;
								currentShownTrack = GPtracks[0];
								currentRotatedTrack = currentShownTrack;
								currentTrackPointsX = new int[trackGrids[currentShownTrack].length];
								currentTrackPointsY = new int[trackGrids[currentShownTrack].length];
								updateCurrentShownTrackLocked();
								changeMenu(STATE_MENU_SELECT_PLAYER, true, true, menuNames[MENU_SELECT_PLAYER]);
							}
						} else if (currentSelectedOption == 0) {
							loadSavedGP();
							currentShownTrack = GPtracks[currentGPtrack];
							currentRotatedTrack = currentShownTrack;
							currentTrackPointsX = new int[trackGrids[currentShownTrack].length];
							currentTrackPointsY = new int[trackGrids[currentShownTrack].length];
							updateCurrentShownTrackLocked();
							changeMenu(STATE_MENU_SHOW_TRACK, true, true, Setup.strings[Setup.lan_NextTrack]);
						}
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_DOWN] && !showingPopUp) {
						if (currentSelectedOption < 1) {
							currentSelectedOption++;
							optionsSelectBoxNextY += optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2;
						} else {
							currentSelectedOption = 0;
							optionsSelectBoxNextY -= optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2;
							optionsSelectBoxCurrentY = optionsSelectBoxNextY;
						}
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_UP] && !showingPopUp) {
						if (currentSelectedOption > 0) {
							currentSelectedOption--;
							optionsSelectBoxNextY -= optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2;
						} else {
							currentSelectedOption = 1;
							optionsSelectBoxNextY += optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2;
							optionsSelectBoxCurrentY = optionsSelectBoxNextY;
						}
					}
				} else if (currentGameState == STATE_MENU_OPTIONS) {
					// Lowest reachable row: 2 in menus, 1 during a race (no language row), 0
					// during a race without vibration.
					int maxOption = 2;
					if (Level.ACTIVE_GAME) {
						maxOption = 1;
						if (!VIBRATION_ENABLED) {
							maxOption = 0;
						}
					}
					// Without vibration each step jumps two rows, skipping the vibration row, so
					// the highlight alternates between sound and language.
					int jumpRate = 1;
					if (!VIBRATION_ENABLED) {
						jumpRate = 2;
					}
					// Back saves the settings right away and returns to the race or the main menu.
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
						RMS.saveSingle(Aeronauts.RMS_SOUND);
						RMS.saveSingle(Aeronauts.RMS_VIBRA);
						RMS.saveSingle(Aeronauts.RMS_LANG);
						if (Level.ACTIVE_GAME) {
							changeMenu(STATE_GAME_RUNNING, false, false, null);
						} else {
							changeMenu(STATE_MENU_MAIN, false, false, null);
						}
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_DOWN]) {
						if (currentSelectedOption < maxOption) {
							currentSelectedOption += jumpRate;
							optionsSelectBoxNextY += (optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2) * jumpRate;
						} else {
							currentSelectedOption = 0;
							optionsSelectBoxNextY -= (optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2) * maxOption;
							optionsSelectBoxCurrentY = optionsSelectBoxNextY;
						}
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_UP]) {
						if (currentSelectedOption > 0) {
							currentSelectedOption -= jumpRate;
							optionsSelectBoxNextY -= (optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2) * jumpRate;
						} else {
							currentSelectedOption = maxOption;
							optionsSelectBoxNextY += (optionsblockDistance + Aeronauts.FONT_SMALL_BOLD.getHeight() * 2) * maxOption;
							optionsSelectBoxCurrentY = optionsSelectBoxNextY;
						}
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT] || MainCanvas.keysClicked[MainCanvas.KEY_LEFT]) {
						// Left or right toggles the highlighted setting. Sound on plays the title
						// sound and sound off stops all sounds; a vibration toggle vibrates
						// briefly as feedback.
						if (OPTIONS[currentSelectedOption] == OPTION_SOUND) {
							if (RMS.getAsInteger(Aeronauts.RMS_SOUND) == 0) {
								RMS.put(Aeronauts.RMS_SOUND, 1);
								GameAudio.playSound(GameAudio.SFX_TITLE);
							} else {
								RMS.put(Aeronauts.RMS_SOUND, 0);
								GameAudio.stopSounds();
							}
						}
						if (VIBRATION_ENABLED && OPTIONS[currentSelectedOption] == OPTION_VIBRA) {
							if (RMS.getAsInteger(Aeronauts.RMS_VIBRA) == 0) {
								RMS.put(Aeronauts.RMS_VIBRA, 1);
							} else {
								RMS.put(Aeronauts.RMS_VIBRA, 0);
							}
							Setup.playVibra(200);
						}
						if (OPTIONS[currentSelectedOption] == OPTION_LANGUAGE) {
							// Language cycles through availableLanguages with wrap-around. The
							// language id, not the list index, goes to RMS, strings reload, and
							// the main strip is rebuilt with the same entry selected so label
							// widths match the new text.
							if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT]) {
								languageOption++;
								languageOption %= availableLanguages.length;
								RMS.put(Aeronauts.RMS_LANG, availableLanguages[languageOption]);
								updateLanguage();
							}
							if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT]) {
								languageOption--;
								if (languageOption < 0) {
									languageOption = (short) (availableLanguages.length - 1);
								}
								RMS.put(Aeronauts.RMS_LANG, availableLanguages[languageOption]);
								updateLanguage();
							}
							resetToStandardMainMenu(true, -1);
						}
					}
				} else if (currentGameState == STATE_MENU_SHOW_TRACK) {
					// Browsing is only possible in single race; each step starts a track change
					// animation.
					if (tracksSelectable && MainCanvas.keysClicked[MainCanvas.KEY_RIGHT]) {
						currentTrackVar++;
						if (currentTrackVar >= MAX_TRACKS) {
							currentTrackVar = 0;
						}
						trackTransitionStartFrame = curAnimFrame;
						currentShownTrack = GPtracks[currentTrackVar];
					}
					if (tracksSelectable && MainCanvas.keysClicked[MainCanvas.KEY_LEFT]) {
						currentTrackVar--;
						if (currentTrackVar < 0) {
							currentTrackVar = MAX_TRACKS - 1;
						}
						trackTransitionStartFrame = curAnimFrame;
						currentShownTrack = GPtracks[currentTrackVar];
					}
					// Right is ignored while the unlock notice is up. In a grand prix past the
					// first race it first asks for confirmation, and a second right closes that
					// question.
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY] && !unlockedNewTrack) {
						if (currentGameMode == GAME_MODE_GRANDPRIX && currentGPtrack > 0 && !showingPopUp) {
							showPopUp(Setup.strings[Setup.lan_GPPop]);
						} else if (showingPopUp) {
							showingPopUp = false;
						} else {
							if (currentGameMode == GAME_MODE_GRANDPRIX && currentGPtrack > 0) {
								changeMenu(STATE_MENU_MAIN, false, false, null);
							} else if (currentGameMode == GAME_MODE_GRANDPRIX && currentGPtrack == 0) {
								changeMenu(STATE_MENU_SELECT_PLAYER, true, true, menuNames[MENU_SELECT_PLAYER]);
							}
							if (currentGameMode == GAME_MODE_SINGLE_RACE) {
								changeMenu(STATE_MENU_SELECT_PLAYER, true, true, menuNames[MENU_SELECT_PLAYER]);
							}
						}
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
						if (currentGameMode == GAME_MODE_GRANDPRIX) {
							// Grand prix AI difficulty grows with the race: −5 on the first, 9 on
							// the last.
							Car.AIDifficultyLevel = currentGPtrack - 5;
						}
						// A race starts only with no popup, an unlocked track and the track change
						// animation finished.
						if (!showingPopUp && !currentShownTrackLocked && curAnimFrame - trackTransitionStartFrame >= changeTrackTransitionTicks) {
							changeMenu(STATE_GAME_RUNNING, true, false, null);
						}
						// OK on the unlock notice just closes it. OK on the leave question
						// abandons the grand prix and returns to the main menu.
						if (showingPopUp) {
							if (unlockedNewTrack) {
								showingPopUp = false;
								unlockedNewTrack = false;
							} else {
								showingPopUp = false;
								changeMenu(STATE_MENU_MAIN, false, false, null);
							}
						}
					}
				} else if (currentGameState == STATE_MENU_SELECT_PLAYER) {
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
						// Back from car selection: a grand prix returns to the main menu if no
						// save exists (RMS value −1), else to the continue-or-new screen; single
						// race returns to difficulty.
						if (currentGameMode == GAME_MODE_GRANDPRIX) {
							if (RMS.getAsInteger(Aeronauts.RMS_SAVE_GAME_AVAILABLE) == -1) {
								changeMenu(STATE_MENU_MAIN, false, false, null);
							} else {
								changeMenu(STATE_MENU_RESUME_OR_NEW_GP, true, true, Setup.strings[Setup.lan_SelOpt]);
							}
						}
						if (currentGameMode == GAME_MODE_SINGLE_RACE) {
							changeMenu(STATE_MENU_SELECT_DIF, true, true, menuNames[MENU_SELECT_DIF]);
						}
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
						// Takes the selected car; a selection outside the sprite list gets a type
						// picked from curAnimFrame.
						if (currentSelectablePlayer < Car.carSprite.length) {
							Level.playerCar.currentType = currentSelectablePlayer;
						} else {
							Level.playerCar.currentType = curAnimFrame % Car.carSprite.length;
						}
						// Point arrays are sized for the track the preview will show: the current
						// grand prix race, or the browsed single-race track, which can be changed
						// only in single race.
						if (currentGameMode == GAME_MODE_GRANDPRIX) {
							currentTrackPointsX = new int[trackGrids[GPtracks[currentGPtrack]].length];
							currentTrackPointsY = new int[trackGrids[GPtracks[currentGPtrack]].length];
							tracksSelectable = false;
						} else {
							currentTrackPointsX = new int[trackGrids[GPtracks[currentTrackVar]].length];
							currentTrackPointsY = new int[trackGrids[GPtracks[currentTrackVar]].length];
							tracksSelectable = true;
						}
						boolean[] taken = new boolean[Car.carSprite.length];
						for (int i = 0; i < taken.length; i++) {
							taken[i] = false;
						}
						taken[Level.playerCar.currentType] = true;
						// The player starts last, with rank equal to the number of cars, and
						// opponents take ranks 1 upward.
						Level.playerCar.currentRank = Level.cars.length;
						Level.playerCar.GOAL_REACHED = false;
						int rank = 1;
						// give every opponent a car type nobody else uses
						for (int i = 0; i < Level.cars.length; i++) {
							if (Level.cars[i] != Level.playerCar) {
								// Draws random types until an unused one turns up, so this needs
								// at least as many car types as cars.
								int random = Math.abs(Aeronauts.random.nextInt() % Car.carSprite.length);
								while (taken[random]) {
									random = Math.abs(Aeronauts.random.nextInt() % Car.carSprite.length);
								}
								Level.cars[i].currentType = random;
								Level.cars[i].currentRank = rank;
								Level.cars[i].GOAL_REACHED = false;
								rank++;
								taken[random] = true;
							}
						}
						// Sprites of types nobody drives are dropped to free memory before the
						// race.
						for (int i = 0; i < taken.length; i++) {
							if (!taken[i]) {
								Car.carSprite[i] = null;
							}
						}
						System.gc();
						if (currentGameMode == GAME_MODE_GRANDPRIX) {
							changeMenu(STATE_MENU_SHOW_TRACK, true, true, Setup.strings[Setup.lan_NextTrack]);
						} else {
							changeMenu(STATE_MENU_SHOW_TRACK, true, true, Setup.strings[Setup.lan_SelTrack]);
						}
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT]) {
						currentSelectablePlayer++;
						currentSelectablePlayer %= 3;
					}
					if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT]) {
						currentSelectablePlayer--;
						if (currentSelectablePlayer < 0) {
							currentSelectablePlayer = 2;
						}
					}
				}
			} else if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT]) {
				// The left key steps the strip left, the right key steps it right.
				currentSelectableMenu--;
				// Wrapping shifts both the drawn and the target position by one full strip width,
				// which the wrapped copies hide, so the motion stays smooth.
				if (currentSelectableMenu < 0) {
					currentSelectableMenu = currentMenu.length - 1;
					mainMenuNextXpos += mainMenuTextsCompleteWidth;
					mainMenuCurrentXpos += mainMenuTextsCompleteWidth;
				}
				mainMenuNextXpos -= mainMenuTextSpaceWidth + (mainMenuTextWidths[currentSelectableMenu] >> 1) + (mainMenuTextWidths[lastSelectableMenu] >> 1);
			} else if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT]) {
				currentSelectableMenu++;
				if (currentSelectableMenu > currentMenu.length - 1) {
					mainMenuNextXpos -= mainMenuTextsCompleteWidth;
					mainMenuCurrentXpos -= mainMenuTextsCompleteWidth;
					currentSelectableMenu %= currentMenu.length;
				}
				mainMenuNextXpos += mainMenuTextSpaceWidth + (mainMenuTextWidths[currentSelectableMenu] >> 1) + (mainMenuTextWidths[lastSelectableMenu] >> 1);
			} else if (currentGameState == STATE_GAME_RUNNING && paused && showingPopUp) {
				if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
					showingPopUp = false;
					Level.ACTIVE_GAME = false;
					if (currentGameMode == GAME_MODE_GRANDPRIX && RMS.getAsInteger(Aeronauts.RMS_UNLOCK_POS) < currentGPtrack) {
						RMS.put(Aeronauts.RMS_UNLOCK_POS, currentGPtrack);
						RMS.saveSingle(Aeronauts.RMS_UNLOCK_POS);
					}
					if (currentGameMode == GAME_MODE_GRANDPRIX) {
						resetToStandardMainMenu(false, 0);
					} else {
						resetToStandardMainMenu(false, 1);
					}
					mainMenuArea[1] = 0;
					changeMenu(STATE_MENU_MAIN, false, false, null);
				} else if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
					showingPopUp = false;
				}
			} else if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
				// The selected strip entry acts only in the main menu or pause menu.
				if (paused || currentGameState == STATE_MENU_MAIN) {
					switch (currentMenu[currentSelectableMenu]) {
						case MENU_GRANDPRIX:
							Level.resetCarsFull();
							currentGameMode = GAME_MODE_GRANDPRIX;
							currentGPtrack = 0;
							// With no saved grand prix (value −1) it goes straight to car
							// selection on the first track; otherwise it offers continue or new
							// first.
							if (RMS.getAsInteger(Aeronauts.RMS_SAVE_GAME_AVAILABLE) == -1) {
								currentShownTrack = GPtracks[currentGPtrack];
								currentRotatedTrack = currentShownTrack;
								currentTrackPointsX = new int[trackGrids[currentShownTrack].length];
								currentTrackPointsY = new int[trackGrids[currentShownTrack].length];
								updateCurrentShownTrackLocked();
								changeMenu(STATE_MENU_SELECT_PLAYER, true, true, menuNames[MENU_SELECT_PLAYER]);
								break;
							}
							optionsSelectBoxCurrentY = 0;
							optionsSelectBoxNextY = 0;
							currentSelectedOption = 0;
							optionsSelectBoxCurrentY = TEXT_AREA_GENERAL_MENU[1];
							optionsSelectBoxNextY = TEXT_AREA_GENERAL_MENU[1];
							optionsSelectBoxTransition[0] = 0;
							optionsSelectBoxTransition[1] = 0;
							changeMenu(STATE_MENU_RESUME_OR_NEW_GP, true, true, Setup.strings[Setup.lan_SelOpt]);
							break;
						case MENU_INSTRUCTIONS:
							// Opened from the pause menu, the strip moves back to the top for the
							// sub-screen.
							if (Level.ACTIVE_GAME) {
								mainMenuArea[1] = 0;
							}
							currentScrollY = 0;
							changeMenu(STATE_MENU_INSTRUCTIONS, true, false, null);
							break;
						case MENU_OPTIONS:
							if (Level.ACTIVE_GAME) {
								mainMenuArea[1] = 0;
							}
							optionsSelectBoxCurrentY = TEXT_AREA_GENERAL_MENU[1];
							optionsSelectBoxNextY = TEXT_AREA_GENERAL_MENU[1];
							currentSelectedOption = 0;
							optionsSelectBoxTransition[0] = 0;
							optionsSelectBoxTransition[1] = 0;
							changeMenu(STATE_MENU_OPTIONS, true, false, null);
							break;
						case MENU_ABOUT:
							currentScrollY = 0;
							changeMenu(STATE_MENU_ABOUT, true, false, null);
							break;
						case MENU_RESUME:
							// Resume just unpauses, without a transition.
							paused = false;
							break;
						case MENU_END_CURRENT_GAME:
							System.out.println("END current game");
							// The first press asks for confirmation, with a stronger warning once
							// grand prix progress exists.
							if (!showingPopUp) {
								if (currentGameMode == GAME_MODE_GRANDPRIX && currentGPtrack > 0) {
									showPopUp(Setup.strings[Setup.lan_PopEndGP]);
									break;
								}
								showPopUp(Setup.strings[Setup.lan_PopEndSingleGame]);
								break;
							}
							Level.ACTIVE_GAME = false;
							if (currentGameMode == GAME_MODE_GRANDPRIX && RMS.getAsInteger(Aeronauts.RMS_UNLOCK_POS) < currentGPtrack) {
								RMS.put(Aeronauts.RMS_UNLOCK_POS, currentGPtrack);
								RMS.saveSingle(Aeronauts.RMS_UNLOCK_POS);
							}
							if (currentGameMode == GAME_MODE_GRANDPRIX) {
								resetToStandardMainMenu(false, 0);
							} else {
								resetToStandardMainMenu(false, 1);
							}
							mainMenuArea[1] = 0;
							changeMenu(STATE_MENU_MAIN, false, false, null);
							break;
						case MENU_EXIT:
							// Exit switches state directly and asks for confirmation; the handler
							// at the top answers it.
							currentGameState = STATE_MENU_ABOUT_TO_EXIT;
							showPopUp(Setup.strings[Setup.lan_ExitPop]);
							break;
						case MENU_QUICK_GAME:
							// Quick race starts on the first track of GPtracks with the difficulty
							// screen's highlight reset.
							Level.resetCarsFull();
							optionsSelectBoxCurrentY = 0;
							optionsSelectBoxNextY = 0;
							currentSelectedOption = 0;
							optionsSelectBoxCurrentY = TEXT_AREA_GENERAL_MENU[1];
							optionsSelectBoxNextY = TEXT_AREA_GENERAL_MENU[1];
							optionsSelectBoxTransition[0] = 0;
							optionsSelectBoxTransition[1] = 0;
							currentGameMode = GAME_MODE_SINGLE_RACE;
							currentShownTrack = GPtracks[0];
							currentRotatedTrack = currentShownTrack;
							currentTrackVar = 0;
							currentTrackPointsX = new int[trackGrids[currentShownTrack].length];
							currentTrackPointsY = new int[trackGrids[currentShownTrack].length];
							updateCurrentShownTrackLocked();
							changeMenu(STATE_MENU_SELECT_DIF, true, true, menuNames[MENU_SELECT_DIF]);
							break;
						case MENU_SHOW_HIGHSCORES:
							currentTextField = TEXT_AREA_GENERAL_MENU;
							// Ten entries of two bold lines each set the scroll limit for the
							// highscore list.
							textOffsetY = (Aeronauts.FONT_SMALL_BOLD.getHeight() << 1) * 10;
							currentScrollY = 0;
							changeMenu(STATE_MENU_SHOW_HIGHSCORE, true, false, null);
							break;
						case MENU_TROPHY:
							changeMenu(STATE_MENU_TROPHY, true, false, Setup.strings[Setup.lan_Congrats]);
							break;
						case MENU_MG:
							showPopUp(Setup.strings[Setup.lan_WarnExPop]);
							currentGameState = STATE_MENU_ABOUT_TO_EXIT_TO_MG;
							break;
					}
				}
				// In name entry: delete removes the last letter, end stores the score and returns
				// to the main menu, and any other entry appends its letter up to 8 characters.
				if (currentGameState == STATE_MENU_ENTER_HIGHSCORE) {
					if (currentMenu[currentSelectableMenu] == ALPHABET_BACK) {
						if (highscoreName.length() > 0) {
							highscoreName = highscoreName.substring(0, highscoreName.length() - 1);
						}
					} else if (currentMenu[currentSelectableMenu] == ALPHABET_END) {
						Aeronauts.highscoreHandler.add(highscoreName, Level.playerCar.alltimeTotalPoints);
						Aeronauts.highscoreHandler.storeData();
						changeMenu(STATE_MENU_MAIN, false, false, null);
					} else if (highscoreName.length() < 8) {
						highscoreName = highscoreName + menuNamesAlphabet[currentMenu[currentSelectableMenu] - 300];
					}
				}
			}
		}
	}

	/**
	 * Hands MOREGAMES_URL to platformRequest, ignores any failure, and ends the game.
	 */
	protected void gotoMoreGames() {
		try {
			Setup.instance.platformRequest(MOREGAMES_URL);
		} catch (Exception e) {
		}
		quitGame();
	}

	/**
	 * Scrolls text SCROLL_SPEED px per update while down or up is held, clamped to 0 and to the text
	 * height less the field height.
	 */
	private void keyPressScrollText() {
		// Scrolling down only applies when the laid-out text is taller than the field. With 400 px
		// of text in a 224-pixel field the limit is 176.
		if ((MainCanvas.keysClicked[MainCanvas.KEY_DOWN] || MainCanvas.keysPressed[MainCanvas.KEY_DOWN]) && currentTextField != null && textOffsetY > currentTextField[3]) {
			currentScrollY += SCROLL_SPEED;
			if (currentScrollY > textOffsetY - currentTextField[3]) {
				currentScrollY = textOffsetY - currentTextField[3];
			}
		}
		if (MainCanvas.keysClicked[MainCanvas.KEY_UP] || MainCanvas.keysPressed[MainCanvas.KEY_UP]) {
			currentScrollY -= SCROLL_SPEED;
			if (currentScrollY < 0) {
				currentScrollY = 0;
			}
		}
	}

	private void quitGame() {
		GameAudio.killAudio();
		System.exit(0);
		running = false;
	}

	private void runKeyPressedIngame() {
		level.runKeyPressed();
	}

	/**
	 * Rotates (x, y) by angle degrees and adds the center back. Setup.sinus is read at angle %
	 * 360, and cosine 90 degrees later; the shifts treat table entries as fixed point with 256
	 * standing for 1. The angle must not be negative for the index to be valid.
	 */
	protected static int[] rotatePoint(int centerX, int centerY, int x, int y, int angle) {
		int[] result = new int[2];
		int sinv = Setup.sinus[angle % 360] << 8;
		int cosv = Setup.sinus[(angle + 90) % 360] << 8;
		result[0] = ((x * cosv - y * sinv) >> 16) + centerX;
		result[1] = ((y * cosv + x * sinv) >> 16) + centerY;
		return result;
	}

	/**
	 * Pause overlay: the race is dimmed unless the player has finished. The strip and its top line
	 * are drawn unless a transition is taking the game to the main, rank or game over screen. Then
	 * the level's buttons.
	 */
	protected void paintPause(Graphics g) {
		if (!Level.playerCar.GOAL_REACHED) {
			paintGreyedAlpha(g);
		}
		if (!menuTransition || (pendingGameState != STATE_MENU_MAIN && pendingGameState != STATE_MENU_SHOW_RANK && pendingGameState != STATE_MENU_GAME_OVER)) {
			paintMenuScrollLine(g);
			g.setColor(0xEFDEB5);
			g.drawLine(0, mainMenuArea[1], Aeronauts.SCREEN_WIDTH, mainMenuArea[1]);
		}
		Level.paintButtons(g);
	}

	/**
	 * Tiles the dither sprite over the screen, with one extra column and row to cover any
	 * remainder.
	 */
	protected static void paintGreyedAlpha(Graphics g) {
		for (int x = 0; x < Aeronauts.SCREEN_WIDTH / Level.pauseDither.width + 1; x++) {
			for (int y = 0; y < Aeronauts.SCREEN_HEIGHT / Level.pauseDither.height + 1; y++) {
				Level.pauseDither.setPosition(Level.pauseDither.width * x, Level.pauseDither.height * y);
				Level.pauseDither.paint(g);
			}
		}
	}

	/**
	 * Draws a 2-pixel light border around a dark panel, extended down by the button bar and a
	 * margin so OK and cancel fit under the text box.
	 */
	protected static void paintTextBox(Graphics g, int[] box, boolean buttonOK, boolean buttonCANCEL, int borderSpace) {
		g.setColor(COLOR_MAIN_MENU_TEXT);
		fillRoundRect(g, box[0] - borderSpace, box[1] - borderSpace, box[2] + borderSpace * 2, box[3] + BOTTOM_BUTTON_BAR_HEIGHT + borderSpace * 2 + BORDER_OVERALL);
		g.setColor(COLOR_MAIN_MENU_EVEN_DARKER);
		fillRoundRect(g, box[0] - borderSpace + 2, box[1] + 2 - borderSpace, box[2] - 4 + borderSpace * 2, box[3] + BOTTOM_BUTTON_BAR_HEIGHT - 4 + borderSpace * 2 + BORDER_OVERALL);
		if (buttonOK) {
			buttons.setFrame(BUTTON_OK);
			buttons.setPosition(box[0], box[1] + box[3] + (borderSpace >> 1) + BORDER_OVERALL);
			buttons.paint(g);
		}
		if (buttonCANCEL) {
			buttons.setFrame(BUTTON_CANCEL);
			buttons.setPosition(box[0] + box[2] - buttons.width, box[1] + box[3] + (borderSpace >> 1) + BORDER_OVERALL);
			buttons.paint(g);
		}
	}

	/**
	 * Draws the popup over the current screen. paintText uses the line breaks of the last
	 * arrangeText, so showPopUp must have laid out this same text.
	 */
	protected static void paintPopup(Graphics g, String text, boolean buttonOK, boolean buttonCANCEL) {
		paintTextBox(g, TEXT_AREA_POPUP, buttonOK, buttonCANCEL, 8);
		g.setColor(0xFFFFFF);
		paintText(text, g, TEXT_AREA_POPUP, COLOR_MAIN_MENU_TEXT);
	}

	/**
	 * Lays out the popup text into the shared line-break table and shows the popup; this replaces
	 * any earlier layout.
	 */
	protected static void showPopUp(String text) {
		arrangeText(text, Aeronauts.FONT_SMALL, TEXT_AREA_POPUP);
		showingPopUp = true;
	}

	/**
	 * Standard menu background: fill, moving streaks of ten 5-pixel segments in the shade ramp,
	 * and the bottom bar topped by gradient frame 0.
	 */
	protected void paintSTDMenuBackground(Graphics g) {
		g.setColor(COLOR_MENU_BG);
		g.fillRect(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
		for (int i = 0; i < COLOR_BG_GRADIENT.length; i++) {
			g.setColor(COLOR_BG_GRADIENT[COLOR_BG_GRADIENT.length - i - 1]);
			g.drawLine(gradientLineOffsets[0] + i * 5 - 50, gradientPosX[0] << 5, gradientLineOffsets[0] + i * 5 + 5 - 50, gradientPosX[0] << 5);
			g.drawLine(gradientLineOffsets[1] + i * 5 - 50, gradientPosX[1] << 5, gradientLineOffsets[1] + i * 5 + 5 - 50, gradientPosX[1] << 5);
			g.drawLine(gradientPosY[0] << 5, gradientLineOffsets[3] + i * 5 - 50, gradientPosY[0] << 5, gradientLineOffsets[3] + 5 + i * 5 - 50);
			g.setColor(COLOR_BG_GRADIENT[i]);
			g.drawLine(Aeronauts.SCREEN_WIDTH - gradientLineOffsets[2] + i * 5 + 50, gradientPosX[2] << 5, Aeronauts.SCREEN_WIDTH - gradientLineOffsets[2] + i * 5 + 5 + 50, gradientPosX[2] << 5);
			g.drawLine(gradientPosY[1] << 5, Aeronauts.SCREEN_HEIGHT - gradientLineOffsets[4] + i * 5 + 50, gradientPosY[1] << 5, Aeronauts.SCREEN_HEIGHT - gradientLineOffsets[4] + 5 + i * 5 + 50);
			g.drawLine(gradientPosY[2] << 5, Aeronauts.SCREEN_HEIGHT - gradientLineOffsets[5] + i * 5 + 50, gradientPosY[2] << 5, Aeronauts.SCREEN_HEIGHT - gradientLineOffsets[5] + 5 + i * 5 + 50);
		}
		g.setColor(COLOR_MAIN_MENU_DARKER);
		g.fillRect(0, Aeronauts.SCREEN_HEIGHT - BOTTOM_BUTTON_BAR_HEIGHT, Aeronauts.SCREEN_WIDTH, BOTTOM_BUTTON_BAR_HEIGHT);
		menuGradients.setFrame(0);
		for (int gradientXpos = 0; gradientXpos < Aeronauts.SCREEN_WIDTH; gradientXpos += menuGradients.width) {
			menuGradients.setPosition(gradientXpos, Aeronauts.SCREEN_HEIGHT - BOTTOM_BUTTON_BAR_HEIGHT);
			menuGradients.paint(g);
		}
	}

	/**
	 * Draws a text label in the bottom bar at the given slot, scrolling it when it is wider than
	 * half the screen minus 5.
	 */
	protected static void paintButton(Graphics g, String label, int pos, int color) {
		int yCor = 1;
		g.setColor(color);
		g.setFont(Aeronauts.FONT_SMALL_BOLD);
		int stringWidth = g.getFont().stringWidth(label);
		int fontHeight = g.getFont().getHeight();
		if (pos == BUTTON_POS_LEFT) {
			paintScrollableString(g, label, 2, Aeronauts.SCREEN_HEIGHT - fontHeight + yCor, Math.min(stringWidth, MAX_BUTTON_LABEL_WIDTH));
		}
		if (pos == BUTTON_POS_MID) {
			paintScrollableString(g, label, Aeronauts.SCREEN_WIDTH / 2 - Math.min(stringWidth, MAX_BUTTON_LABEL_WIDTH) / 2, Aeronauts.SCREEN_HEIGHT - fontHeight + yCor, Math.min(stringWidth, MAX_BUTTON_LABEL_WIDTH));
		}
		if (pos == BUTTON_POS_RIGHT) {
			paintScrollableString(g, label, Aeronauts.SCREEN_WIDTH - 2 - Math.min(stringWidth, MAX_BUTTON_LABEL_WIDTH), Aeronauts.SCREEN_HEIGHT - fontHeight + yCor, Math.min(stringWidth, MAX_BUTTON_LABEL_WIDTH));
		}
	}

	/**
	 * Places a button sprite frame in its slot, centered on y = screen height − 13, the middle of
	 * the 26-pixel bar.
	 */
	protected static void paintImageButton(Graphics g, int type, int pos) {
		buttons.setFrame(type);
		if (pos == BUTTON_POS_LEFT) {
			buttons.setPosition(2, Aeronauts.SCREEN_HEIGHT - 13 - (buttons.height >> 1));
		}
		if (pos == BUTTON_POS_MID) {
			buttons.setPosition((Aeronauts.SCREEN_WIDTH >> 1) - (buttons.width >> 1), Aeronauts.SCREEN_HEIGHT - 13 - (buttons.height >> 1));
		}
		if (pos == BUTTON_POS_RIGHT) {
			buttons.setPosition(Aeronauts.SCREEN_WIDTH - buttons.width - 2, Aeronauts.SCREEN_HEIGHT - 13 - (buttons.height >> 1));
		}
		buttons.paint(g);
	}

	/**
	 * Draws text laid out by the last arrangeText, clipped to the field and shifted by
	 * currentScrollY. Lines starting with a newline skip that character. Image-tag lines draw the
	 * sprite and shift the following lines by its height minus one line. Lines more than 30 px
	 * outside the field are skipped.
	 */
	protected static void paintText(String text, Graphics g, int[] textField, int color) {
		int imageAddY = 0;
		g.setClip(textField[0], textField[1], textField[2], textField[3]);
		g.setFont(Aeronauts.FONT_SMALL);
		g.setColor(color);
		for (int i = 0; i < amountOfLineBreaks - 1; i++) {
			int startY = textField[1] + Aeronauts.FONT_SMALL_BOLD.getHeight() * i - currentScrollY + imageAddY;
			if (text.charAt(lineBreakPositions[i]) == '\n') {
				if (startY > textField[1] - 30 && startY < textField[1] + textField[3] + 30) {
					g.drawSubstring(text, lineBreakPositions[i] + 1, lineBreakPositions[i + 1] - lineBreakPositions[i] - 1, textField[0], startY, 0);
				}
			} else if (text.charAt(lineBreakPositions[i]) == '<') {
				// image tag
				String tag = text.substring(lineBreakPositions[i], lineBreakPositions[i + 1]);
				imageAddY += paintImageByTag(g, tag, startY, spriteArray, textField[0], textField[0] + textField[2]);
				imageAddY -= Aeronauts.FONT_SMALL_BOLD.getHeight();
			} else {
				if (startY > textField[1] - 30 && startY < textField[1] + textField[3] + 30) {
					g.drawSubstring(text, lineBreakPositions[i], lineBreakPositions[i + 1] - lineBreakPositions[i], textField[0], startY, 0);
				}
			}
		}
		g.setClip(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
		// Arrows follow currentTextField, the field of the last layout, which is the one passed
		// here when both come from the same text.
		paintScrollArrows(g, currentTextField[0] + currentTextField[2] - menuArrow.width - 5, currentTextField[1] + currentTextField[3] + 4);
	}

	/**
	 * Draws text directly when it fits the width; otherwise it runs as a marquee. Two copies of
	 * text + " " are drawn one scroll width apart within a clip limited to the given width and the
	 * existing clip, and the offset advances 1 px per frame. The previous clip is restored.
	 */
	protected static void paintScrollableString(Graphics g, String text, int x, int y, int width) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int currentClipX = x;
		int currentClipY = 0;
		int currentClipWidth = width;
		int currentClipHeight = Aeronauts.SCREEN_HEIGHT;
		// The marquee clip never reaches left of the existing clip or above it.
		if (clipX > x) {
			currentClipX = clipX;
			currentClipWidth = x + width - clipX;
		}
		if (clipY > y) {
			currentClipY = clipY;
			currentClipHeight = Aeronauts.SCREEN_HEIGHT + y - clipY;
		}
		if (clipY < y) {
			currentClipY = y;
			currentClipHeight = clipY + clipHeight - y;
		}
		int stringWidth = g.getFont().stringWidth(text);
		if (stringWidth < width + 1) {
			g.drawString(text, x, y, 0);
		} else {
			// text is too wide, let it run through the available space
			int scrollWidth = g.getFont().stringWidth(" ") + stringWidth;
			g.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
			String scrollText = text + " ";
			g.drawString(scrollText, x - getScrollOffset(), y, 0);
			g.drawString(scrollText, x + (scrollWidth - getScrollOffset()), y, 0);
			updateScroll(scrollWidth);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Centers the text, or its marquee window when the text is wider than maxWidth.
	 */
	protected static void paintScrollAbleStringCenter(Graphics g, String text, int y, int maxWidth) {
		int stringWidth = g.getFont().stringWidth(text);
		paintScrollableString(g, text, Aeronauts.SCREEN_WIDTH / 2 - Math.min(stringWidth, maxWidth) / 2, y, Math.min(stringWidth, maxWidth));
	}

	/**
	 * Offset of the current marquee slot; updateScroll moves on to the next slot after each
	 * overlong string.
	 */
	private static int getScrollOffset() {
		return xScrollOffset[currentScroll];
	}

	/**
	 * Advances this slot by 1 px, wrapping at the text-plus-space width, and hands the next string
	 * a new slot.
	 */
	private static void updateScroll(int stringWidth) {
		xScrollOffset[currentScroll]++;
		xScrollOffset[currentScroll] %= stringWidth;
		currentScroll++;
	}

	/**
	 * Frame bar with a fill proportional to current/full, computed in 16.16 fixed point. With
	 * current 7, full 10 and width 100: 458752 / 6553 = 70 px. Current is capped at full; zero
	 * draws only the frame.
	 */
	protected static void paintFilledBar(Graphics g, int posX, int posY, int fullWidth, int fullHeight, int current, int full, int frameColor, int fillColor) {
		if (current > full) {
			current = full;
		}
		int filledWidth = 0;
		if (current != 0) {
			filledWidth = (current << 16) / ((full << 16) / fullWidth);
		}
		g.setColor(frameColor);
		g.fillRect(posX - 1, posY, fullWidth + 2, fullHeight);
		if (current > 0) {
			g.setColor(fillColor);
			g.fillRect(posX, posY + 1, filledWidth, fullHeight - 2);
		}
	}

	/**
	 * Same as paintFilledBar with rounded rectangles.
	 */
	protected static void paintFilledRoundBar(Graphics g, int posX, int posY, int fullWidth, int fullHeight, int current, int full, int frameColor, int fillColor) {
		if (current > full) {
			current = full;
		}
		int filledWidth = 0;
		if (current != 0) {
			filledWidth = (current << 16) / ((full << 16) / fullWidth);
		}
		g.setColor(frameColor);
		fillRoundRect(g, posX - 1, posY, fullWidth + 2, fullHeight);
		if (current > 0) {
			g.setColor(fillColor);
			fillRoundRect(g, posX, posY + 1, filledWidth, fullHeight - 2);
		}
	}

	/**
	 * Percent of a value with 8 fractional bits, rounding down. getPercent(320, 25): 81920/100 =
	 * 819, times 25 = 20475, >>8 gives 79.
	 */
	protected static int getPercent(int original, int percent) {
		int onePercent = (original << 8) / 100;
		int result = onePercent * percent;
		return result >> 8;
	}

	/**
	 * How many percent value is of base, in 8-bit fixed point. With base 18 and value 9: 4608/100
	 * = 46, and 2304/46 = 50.
	 */
	protected static int getPercentOf(int base, int value) {
		int onePercent = (base << 8) / 100;
		int result = (value << 8) / onePercent;
		return result;
	}

	/**
	 * Tests whether segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) cross. Both crossing parameters
	 * are computed in 16.16 and must lie within 0..65536, endpoints included. Parallel segments
	 * (det 0) return false, even when they overlap.
	 */
	static boolean lineIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long dX1 = x2 - x1;
		long dY1 = y2 - y1;
		long dX2 = x4 - x3;
		long dY2 = y4 - y3;
		long dXL = x1 - x3;
		long dYL = y1 - y3;
		long det = dY2 * dX1 - dX2 * dY1;
		if (det != 0) {
			dX2 *= dYL;
			dY2 *= dXL;
			dX2 -= dY2;
			long ua = (dX2 << 16) / det;
			if (ua >= 0 && ua <= 65536) {
				dYL *= dX1;
				long ub = ((dYL - dY1 * dXL) << 16) / det;
				if (ub >= 0 && ub <= 65536) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whole parts of a/b plus 1, or plus 2 when there is a remainder: 200/100 gives 3, 250/100
	 * gives 4.
	 */
	private static int divideAddRest(int a, int b) {
		return a % b == 0 ? a / b + 1 : a / b + 2;
	}

	/**
	 * Splits text into equal character chunks, each followed by a space. For 10 characters, 250 px
	 * wide and a 100-pixel limit: 4 parts of 10/4 + 1 = 3 characters, the last taking the
	 * remaining 1.
	 */
	private static String[] chopWord(String text, int maxwidth, Font font) {
		String[] result = new String[divideAddRest(font.stringWidth(text), maxwidth)];
		int chopLength = text.length() / result.length;
		if (font.stringWidth(text) % maxwidth != 0) {
			chopLength++;
		}
		for (int i = 0; i < result.length; i++) {
			if (i == result.length - 1) {
				result[i] = text.substring(i * chopLength, text.length()) + " ";
			} else {
				result[i] = text.substring(i * chopLength, i * chopLength + chopLength) + " ";
			}
		}
		return result;
	}

	/**
	 * Installs a new strip. It measures entries at even widths, totals the wrap width, and centers
	 * entry 0 by setting the position to half its width. It then steps the target to the chosen
	 * index: the current entry when kept, the forced index when not −1, otherwise 0. The drawn
	 * position is snapped so the strip appears there at once.
	 */
	protected static void updateMainMenu(int[] topics, boolean alphabet, boolean keepCurrentSelectable, int forceSelectAbleMenu) {
		int selectedIndex = 0;
		if (keepCurrentSelectable) {
			selectedIndex = currentSelectableMenu;
		}
		if (forceSelectAbleMenu != -1) {
			selectedIndex = forceSelectAbleMenu;
		}
		// Relabels from the current language first, so widths are measured on the text that will
		// be drawn.
		updateMenuText();
		currentSelectableMenu = 0;
		mainMenuTextsCompleteWidth = 0;
		currentMenu = topics;
		alphabetMenu = alphabet;
		int i = 0;
		mainMenuTextWidths = new int[currentMenu.length];
		for (i = 0; i < currentMenu.length; i++) {
			if (alphabet) {
				if (currentMenu[i] == ALPHABET_BACK) {
					mainMenuTextWidths[i] = (Aeronauts.FONT_SMALL_BOLD.stringWidth("del") >> 1) << 1;
				} else if (currentMenu[i] == ALPHABET_END) {
					mainMenuTextWidths[i] = (Aeronauts.FONT_SMALL_BOLD.stringWidth("end") >> 1) << 1;
				} else {
					mainMenuTextWidths[i] = (Aeronauts.FONT_SMALL_BOLD.stringWidth("" + menuNamesAlphabet[currentMenu[i] - 300]) >> 1) << 1;
				}

			} else {
				mainMenuTextWidths[i] = (Aeronauts.FONT_SMALL_BOLD.stringWidth(menuNames[currentMenu[i]]) >> 1) << 1;
			}
			mainMenuTextsCompleteWidth += mainMenuTextWidths[i];
			mainMenuTextsCompleteWidth += mainMenuTextSpaceWidth;
		}
		mainMenuCurrentXpos = mainMenuTextWidths[0] >> 1;
		mainMenuNextXpos = mainMenuCurrentXpos;
		// Same step as a right key press, applied selectedIndex times.
		for (i = 0; i < selectedIndex; i++) {
			int previousSelectable = currentSelectableMenu;
			currentSelectableMenu++;
			mainMenuNextXpos += mainMenuTextSpaceWidth + (mainMenuTextWidths[currentSelectableMenu] >> 1) + (mainMenuTextWidths[previousSelectable] >> 1);
		}
		mainMenuCurrentXpos = mainMenuNextXpos;
	}

	private static String highscoreName = "";

	/** Progress of the current save operation */
	private static int saveGameCounter = 0;

	/**
	 * Step count the saving bar is drawn against.
	 */
	private static int saveGameFinalCount = 4;

	private static boolean savingGame = false;

	/**
	 * Shared result holder for the last rotatePoint call in runRotate3DTrack.
	 */
	private static int[] rotatedTrackPoint = new int[2];

	/**
	 * Start index of each laid-out line, ended by a final entry equal to the text length;
	 * paintText draws amountOfLineBreaks − 1 lines from it. It holds up to 800 entries.
	 */
	private static int[] lineBreakPositions = new int[20 * 40];

	private static int amountOfLineBreaks;

	protected static final int OPTION_SOUND = 0;

	protected static final int OPTION_VIBRA = 1;

	protected static final int OPTION_LANGUAGE = 2;

	/**
	 * Language file codes indexed by the stored language id, used by updateLanguage.
	 */
	protected static String[] languageCodes = { "en", "fr", "de", "it", "es", "cz" };

	protected static String[] languageNames = new String[0];

	protected static int[] availableLanguages = new int[0];

	/** OPTIONS menu variables */
	private int[] optionsSelectBox = new int[] { 40, 40 };

	private int[] optionsSelectBoxTransition = new int[2];

	private int optionsSelectBoxCurrentY = 0;

	private int optionsSelectBoxNextY = 0;

	private int optionsblockDistance = 0;

	/**
	 * Breaks text into lines for a field. It records where each line starts, counts the total
	 * height in textOffsetY and resets scrolling to the top.
	 */
	private static void arrangeText(String text, Font f, int[] textField) {
		currentScrollY = 0;
		currentTextField = textField;
		textOffsetY = 0;
		amountOfLineBreaks = 1;
		for (int i = 0; i < lineBreakPositions.length; i++) {
			lineBreakPositions[i] = -1;
		}
		lineBreakPositions[0] = 0;
		int lastStartedWordPos = 0; // last Scan Location
		boolean insideTag = false;
		int wordCounter = 0;
		for (int i = 0; i < text.length(); i++) {
			// A non-space after a space starts a word; the line keeps its latest word start and a
			// word count.
			if (i != 0 && (text.charAt(i) != '\n' && text.charAt(i) != ' ')) {
				if (text.charAt(i - 1) == ' ') {
					lastStartedWordPos = i;
					wordCounter++;
				}
			}
			// A newline starts a new line at the newline itself; paintText skips that character.
			if (text.charAt(i) == '\n') {
				lineBreakPositions[amountOfLineBreaks] = i;
				amountOfLineBreaks++;
				wordCounter = 0;

			}
			// Image tags get a line of their own from '<' to '>', and the text after '>' starts a
			// new line. Each tag adds its sprite's height in place of one text line.
			if (text.charAt(i) == '<' || text.charAt(i) == '>') {
				if (text.charAt(i) == '>') {
					// the tag ends here: add the height of the image instead of a text line
					textOffsetY += spriteArray[getImageNoFromTag(text.substring(lineBreakPositions[amountOfLineBreaks - 1], i + 1))].height;
					textOffsetY -= f.getHeight();
					insideTag = false;
					lineBreakPositions[amountOfLineBreaks] = i + 1;

				} else {
					insideTag = true;
					lineBreakPositions[amountOfLineBreaks] = i;
				}
				amountOfLineBreaks++;
				wordCounter = 0;
			} else if ((f.stringWidth(text.substring(lineBreakPositions[amountOfLineBreaks - 1], i)) >= textField[2] - 5) && !insideTag) {
				if (wordCounter > 1) {
					lineBreakPositions[amountOfLineBreaks] = lastStartedWordPos;
					i = lastStartedWordPos;
					amountOfLineBreaks++;
					wordCounter = 0;
				} else {
					lineBreakPositions[amountOfLineBreaks] = (lastStartedWordPos) + ((i - lastStartedWordPos) >> 1);
					i = lineBreakPositions[amountOfLineBreaks];
					amountOfLineBreaks++;
					wordCounter = 0;
				}
			}
		}
		// Final entry ends the last line at the text's end.
		lineBreakPositions[amountOfLineBreaks] = text.length();
		amountOfLineBreaks++;

		// Each boundary counts as one line of font height plus 1 px.
		textOffsetY += (f.getHeight() + 1) * amountOfLineBreaks;
	}

	private static boolean tracksSelectable = true;

	/**
	 * Signed perpendicular distance from (x, y) to the line through (x0,y0)-(x1,y1): the cross
	 * product divided by the direction's length. The sign tells the side. A zero-length line is
	 * treated as direction (16, 16).
	 */
	static int pointToLineDistance(int x, int y, int x0, int y0, int x1, int y1) {
		long dy = y1 - y0;
		long dx = x1 - x0;
		if (dy == 0 && dx == 0) {
			dy = 16;
			dx = 16;
		}
		return (int) (((x - x0) * dy - (y - y0) * dx) / Setup.sqrt(dx * dx + dy * dy));
	}

	/**
	 * Same cross product without the division; only its sign matters, and it is zero on the line.
	 */
	static int pointLeftOrRightOfLine(int x, int y, int x0, int y0, int x1, int y1) {
		long dy = y1 - y0;
		long dx = x1 - x0;
		if (dy == 0 && dx == 0) {
			dy = 16;
			dx = 16;
		}
		return (int) ((x - x0) * dy - (y - y0) * dx);
	}

	/**
	 * Sorts cars by positionY ascending in place. Passes repeat until one makes no swap, and equal
	 * values keep their order.
	 */
	protected static void bubbleSort(Car[] cars) {
		int swapped;
		do {
			swapped = 0;
			for (int j = 0; j < cars.length - 1; j++) {
				if ((cars[j].positionY > cars[j + 1].positionY)) {
					Car tempCar = cars[j];
					cars[j] = cars[j + 1];
					cars[j + 1] = tempCar;
					swapped = 1;
				}
			}
		} while (swapped != 0);
	}

	/**
	 * Euclidean distance through Setup.sqrt.
	 */
	public static long findDistance(int x1, int y1, int x2, int y2) {
		return Setup.sqrt(((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1)));
	}

	/**
	 * Draws the sprite named by IMG="n" aligned by the single letter after A=" (C centers, R
	 * aligns right, anything else aligns left) and returns its height for line spacing. Frames
	 * animate every two frames; sprite 5 cycles frames 6 to 10 and sprite 6 cycles frames 1 to 5.
	 */
	protected static int paintImageByTag(Graphics g, String tag, int yPos, Sprite[] sprites, int leftBorder, int rightBorder) {
		int alignment = tag.indexOf("A=\"");
		String alignmentString = tag.substring(alignment + 3, alignment + 3 + 1);
		int imageNo = getImageNoFromTag(tag);

		int xPos = leftBorder;
		if (alignmentString.equals("C")) {
			xPos = ((rightBorder - leftBorder) / 2) + (leftBorder) - (sprites[imageNo].width / 2);
		} else if (alignmentString.equals("R")) {
			xPos = (rightBorder) - sprites[imageNo].width;
		}
		sprites[imageNo].setPosition(xPos, yPos);
		/* Animation */
		sprites[imageNo].setFrame((curAnimFrame >> 1) % sprites[imageNo].frameCount);
		/* End Animation */
		if (imageNo > 4) {
			if (imageNo == 5) {
				sprites[imageNo].setFrame(6 + (curAnimFrame >> 1) % 5);
			}
			if (imageNo == 6) {
				sprites[imageNo].setFrame((curAnimFrame >> 1) % 5 + 1);
			}

		}

		sprites[imageNo].paint(g);
		return sprites[imageNo].height;
	}

	/**
	 * Reads the digits after IMG=" up to the closing quote: IMG="12" gives 12.
	 */
	static int getImageNoFromTag(String tag) {
		int imageNo = tag.indexOf("IMG=\"");
		String imageNoString = "";
		for (int i = 0; tag.charAt(imageNo + 5 + i) != '"'; i++) {

			imageNoString = imageNoString + tag.charAt(imageNo + 5 + i);
		}
		return Integer.parseInt(imageNoString);
	}

	/**
	 * Returns {x, y, length}. The inputs are scaled by 256, length is Car.length of the scaled
	 * vector shifted back by 8, and the components are the scaled values divided by it. A zero
	 * length becomes 1 so the division cannot fail.
	 */
	public static int[] normalizeVector(int xDist, int yDist) {
		int[] normalizedVector = new int[3];
		int xScaled = xDist << 8;
		int yScaled = yDist << 8;
		long length = ((long) Car.length(xScaled, yScaled)) >> 8; /* The length of the vector */
		if (length == 0) {
			length = 1;
		}
		normalizedVector[0] = (int) ((xScaled) / length);
		normalizedVector[1] = (int) ((yScaled) / length);
		normalizedVector[2] = (int) (length);
		return normalizedVector;
	}

	/**
	 * Like normalizeVector but with components shifted by another 8 bits before dividing, for 8
	 * more bits of precision.
	 */
	public static int[] normalizeVectorFixed(int xDist, int yDist) {
		int[] normalizedVector = new int[3];
		int xScaled = xDist << 8;
		int yScaled = yDist << 8;
		long length = ((long) Car.length(xScaled, yScaled)) >> 8; /* The length of the vector */
		if (length == 0) {
			length = 1;
		}
		normalizedVector[0] = (int) ((xScaled << 8) / length);
		normalizedVector[1] = (int) ((yScaled << 8) / length);
		normalizedVector[2] = (int) (length);
		return normalizedVector;
	}

	/**
	 * Returns the red, green, or blue component of a color.
	 * 
	 * @param color
	 *            the color whose component is to be retrieved.
	 * @param component
	 *            the component to be retrieved: 0 for red, 1 for green, 2 for blue.
	 * @return the value of the red, green, or blue component of the color, or -1 if the color has a bad
	 *         component specifier.
	 */
	protected final static int getColorComponent(int color, int component) {
		int returnValue = -1;

		switch (component) {
			case COLOR_COMPONENT_R: {
				returnValue = (color & 0x00FF0000) >> 16;
				break;
			}

			case COLOR_COMPONENT_G: {
				returnValue = (color & 0x0000FF00) >> 8;
				break;
			}

			case COLOR_COMPONENT_B: {
				returnValue = color & 0x000000FF;
				break;
			}
		}

		return returnValue;
	}

	/**
	 * Fills a rectangle with its corners cut: a narrower full-height piece and a wider shorter
	 * piece overlap, then the outline is drawn. Sizes below 2 draw nothing.
	 */
	public static void fillRoundRect(Graphics g, int posX, int posY, int width, int height) {
		if (width > 1 && height > 1) {
			width--;
			height--;
			g.fillRect(posX + 2, posY + 1, width - 3, height - 1);
			g.fillRect(posX + 1, posY + 2, width - 1, height - 3);
			paintRoundRect(g, posX, posY, width + 1, height + 1);
		}
	}

	/**
	 * Outlines a rectangle whose edges stop 2 px short of each corner, and sets one diagonal pixel
	 * at each corner for a 1-pixel bevel. Sizes below 2 draw nothing.
	 */
	public static void paintRoundRect(Graphics g, int posX, int posY, int width, int height) {
		if (width > 1 && height > 1) {

			width--;
			height--;

			g.drawLine(posX + 2, posY, posX + 2 + width - 4, posY);
			g.drawLine(posX + 2, posY + height, posX + 2 + width - 4, posY + height);

			g.drawLine(posX, posY + 2, posX, posY + 2 + height - 4);
			g.drawLine(posX + width, posY + 2, posX + width, posY + 2 + height - 4);

			g.drawLine(posX + 1, posY + 1, posX + 1, posY + 1);
			g.drawLine(posX + 1 + width - 2, posY + 1, posX + 1 + width - 2, posY + 1);
			g.drawLine(posX + 1, posY + 1 + height - 2, posX + 1, posY + 1 + height - 2);
			g.drawLine(posX + 1 + width - 2, posY + 1 + height - 2, posX + 1 + width - 2, posY + 1 + height - 2);

		}
	}

}
