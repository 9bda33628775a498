/*
 * Drives the start-up screens in a fixed order: an optional language picker, two splash images
 * that fade in and out, a sound on/off question, then a loading progress bar. The run loop and
 * paint share the stage flags: run polls keys and schedules repaints, while paint draws the stage
 * whose flag is set. Paint also advances the fade counters that run waits on. Key handling moves
 * the flags from one stage to the next and stores the language and sound choices in RMS. Answering
 * the sound question calls destroy, which ends the run loop and drops the splash images.
 */
package BravoLio.Aeronauts;

public class LoadScreen {
	/**
	 * Corners of a rectangle inset 15 pixels from each screen edge, clockwise from top-left;
	 * MainCanvas.init fills both arrays from the final screen size.
	 */
	protected static int[] screenX;

	protected static int[] screenY;

	/**
	 * Counts painted language-picker frames; it is taken modulo the arrow offset table to animate
	 * the arrows.
	 */
	private static int curFrame = 0;

	protected static boolean running = true;

	protected static Image[] splashes = new Image[2];

	/**
	 * Milliseconds slept per frame and between the two fades of a splash.
	 */
	protected static int sleep = 50;

	/**
	 * Stage flags: each transition in the constructor, run and runKeyPressed clears one flag and
	 * sets the next, so one stage is active at a time.
	 */
	protected boolean soundSequence = false;

	protected boolean splashSequence = false;

	protected boolean languageSequence = true;

	protected boolean loadingSequence = false;

	/**
	 * Index into splashes of the image now shown; run advances it after each fade-out.
	 */
	int currentSplash = 0;

	/**
	 * -1 makes paint thin the overlay so the splash appears, 1 thickens it so the splash
	 * disappears; flipped after each completed fade.
	 */
	private int fadeDirection = -1;

	/**
	 * Set by run to start a fade and cleared by paint after the fourteenth frame; run busy-waits
	 * on it.
	 */
	private boolean fade = false;

	private int fadeCounter = 0;

	protected int currentLoadings = 0;

	/**
	 * Total resources in the four chunks counted by the loading bar, used as its maximum; read at
	 * construction, so Setup.chunks must be filled by then.
	 */
	private int finalLoadings = Setup.chunks[Setup.RES_CHUNK_MENU].length + Setup.chunks[Setup.RES_CHUNK_GENERAL_INGAME].length + Setup.chunks[Setup.RES_CHUNK_Racer3_VEHICLE].length + Setup.chunks[Setup.RES_CHUNK_Racer2_VEHICLE].length;

	public LoadScreen() {
		int amountOfLanguagesAvailable = 0;
		try {
			Setup.checkLang("lang.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
		int i;
		boolean[] availLanguages = new boolean[Game.languageCodes.length];
		// A language counts as available only if its lan__<code>.txt resource is found; a missing
		// file throws and leaves its flag false.
		for (i = 0; i < Game.languageCodes.length; i++) {
			try {
				Setup.checkForResource("lan__" + Game.languageCodes[i] + ".txt");
				amountOfLanguagesAvailable++;
				availLanguages[i] = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		int tempCounter = 0;
		// Holds indices into Game.languageCodes in ascending order, e.g. codes 0 and 2 found gives
		// {0, 2}.
		Game.availableLanguages = new int[amountOfLanguagesAvailable];
		for (i = 0; i < availLanguages.length; i++) {
			if (availLanguages[i]) {
				Game.availableLanguages[tempCounter] = i;
				tempCounter++;
			}
		}
		Setup.checkMoreGames();
		Setup.loadChunk(Setup.RES_CHUNK_MENU_ICONS);
		Game.buttons = Setup.getSprite(Setup.RES_buttons);
		Game.menuGradients = Setup.getSprite(Setup.RES_gradients);
		Game.menuArrow = Setup.getSprite(Setup.RES_arrows);
		Game.lockedIcon = Setup.getSprite(Setup.RES_lockedIcon);
		i = 0;
		try {
			// The first image that fails to load stops the loop with an alert; later entries stay
			// null.
			for (; i < splashes.length; i++) {
				splashes[i] = Image.createImage("splash" + (i + 1) + ".png");
			}
		} catch (Exception e) {
			Aeronauts.alert(e.getMessage());
		}
		// With fewer than two languages there is nothing to pick, and a stored selection flag of 1
		// means a choice was already made, so both cases start at the splashes.
		if (Game.availableLanguages.length < 2 || RMS.getAsInteger(Aeronauts.RMS_LANG_SEL)== 1) {
			languageSequence = false;
			splashSequence = true;
		}
	}

	/**
	 * Frame loop: each pass handles pending clicks, plays one whole splash if that stage is
	 * active, then sleeps and repaints once.
	 */
	public void run() {
		while (running) {
			runKeyPressed();
			if (splashSequence) {
				Aeronauts.mainCanvas.customRepaint();
				try {
					// Fade in: paint thins the overlay each frame and clears fade when done, so
					// this wait lasts about 14 frames.
					fade = true;
					while (fade) {
						GameThread.sleep(sleep);
						Aeronauts.mainCanvas.customRepaint();
					}
					GameThread.sleep(sleep);
					// Runs the opposite way because paint flipped fadeDirection, hiding the splash
					// again.
					fade = true;
					while (fade) {
						GameThread.sleep(sleep);
						Aeronauts.mainCanvas.customRepaint();
					}
				} catch (Exception e) {
				}
				// After the last splash, index 1 of 2, the sound question follows.
				if (currentSplash < splashes.length - 1) {
					currentSplash++;
				} else {
					if (currentSplash == splashes.length - 1) {
						splashSequence = false;
						soundSequence = true;
					}
				}
			}
			try {
				GameThread.sleep(sleep);
				Aeronauts.mainCanvas.customRepaint();
			} catch (Exception e) {
				Aeronauts.alert("Error in LoadScreen: " + e.getMessage());
			}
		}
	}

	public void paint(Graphics g) {
		try {
			if (soundSequence) {
				g.setColor(Game.COLOR_MENU_BG);
				g.fillRect(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
				g.setFont(Aeronauts.FONT_SMALL_BOLD);
				g.setColor(0x00);
				// Shadow first, then the text one pixel up and left
				g.drawString(Setup.strings[Setup.lan_Sound] + "?", Aeronauts.SCREEN_WIDTH / 2
						+ 1 - Aeronauts.FONT_SMALL_BOLD.stringWidth(Setup.strings[Setup.lan_Sound]
						+ "?")
						/ 2, Aeronauts.SCREEN_HEIGHT / 2 + 1
						- Aeronauts.FONT_SMALL_BOLD.getHeight() / 2, 0);
				g.setColor(Game.COLOR_MAIN_MENU_TEXT);
				g.drawString(Setup.strings[Setup.lan_Sound] + "?", Aeronauts.SCREEN_WIDTH / 2
						- Aeronauts.FONT_SMALL_BOLD.stringWidth(Setup.strings[Setup.lan_Sound]
						+ "?")
						/ 2, Aeronauts.SCREEN_HEIGHT / 2
						- Aeronauts.FONT_SMALL_BOLD.getHeight() / 2, 0);
				Game.paintImageButton(g, Game.BUTTON_OK, Game.BUTTON_POS_LEFT);
				Game.paintImageButton(g, Game.BUTTON_CANCEL, Game.BUTTON_POS_RIGHT);
			}
			if (splashSequence) {
				g.setColor(Game.COLOR_MENU_BG);
				g.fillRect(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
				g.setColor(Game.COLOR_MAIN_MENU_EVEN_DARKER);
				// A panel 3 pixels larger than the splash on every side, centred, frames the
				// image.
				Game.fillRoundRect(g, (Aeronauts.SCREEN_WIDTH - splashes[currentSplash].getWidth()) / 2 - 3,
						(Aeronauts.SCREEN_HEIGHT - splashes[currentSplash].getHeight()) / 2 - 3, splashes[currentSplash]
								.getWidth()
								+ 6, splashes[currentSplash].getHeight() + 6);
				g.setColor(Game.COLOR_MAIN_MENU_TEXT);
				Game.paintRoundRect(g, (Aeronauts.SCREEN_WIDTH - splashes[currentSplash].getWidth()) / 2 - 3,
						(Aeronauts.SCREEN_HEIGHT - splashes[currentSplash].getHeight()) / 2 - 3, splashes[currentSplash]
								.getWidth()
								+ 6, splashes[currentSplash].getHeight() + 6);
				g.drawImage(splashes[currentSplash], (Aeronauts.SCREEN_WIDTH - splashes[currentSplash].getWidth()) / 2, (Aeronauts.SCREEN_HEIGHT - splashes[currentSplash]
						.getHeight()) / 2, 20);
				if (fade) {
					int fadeStrength;
					if (fadeDirection == 1) {
						// Hiding: 0, 26, 52 and so on reach 260 at counter 10 and are capped at
						// 255.
						fadeStrength = fadeCounter * 26;
						if (fadeStrength > 255) {
							fadeStrength = 255;
						}
					} else {
						// Showing: 255 at counter 0 down to -83 at counter 13; Math.max below
						// clamps negatives to 0.
						fadeStrength = 255 - fadeCounter * 26;
					}
					// The splash shows through the background colour laid over it at fadeStrength.
					g.setColor(Game.COLOR_MENU_BG);
					g.fillAlphaRect(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT, Math.max(fadeStrength, 0));
					fadeCounter++;
					// The counter runs 0 to 13, so each fade takes 14 painted frames.
					if (fadeCounter > 13) {
						fadeCounter = 0;
						fade = false;
						fadeDirection *= -1;
					}
				}
			} else {
				if (loadingSequence) {
					g.setColor(Game.COLOR_MENU_BG);
					g.fillRect(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
					// Bar is SCREEN_WIDTH-70 wide and centred, giving 35 pixels each side on a
					// 320-wide screen, 30 pixels above the bottom.
					Game.paintFilledRoundBar(g, Aeronauts.SCREEN_WIDTH / 2 - (Aeronauts.SCREEN_WIDTH - 70) / 2,
							Aeronauts.SCREEN_HEIGHT - 30, Aeronauts.SCREEN_WIDTH - 70, 6,
							Aeronauts.currentLoadings, finalLoadings, Game.COLOR_MAIN_MENU_TEXT,
							Game.COLOR_MAIN_MENU_DARKER);
				}
				if (languageSequence) {
					g.setColor(Game.COLOR_MENU_BG);
					g.fillRect(0, 0, Aeronauts.SCREEN_WIDTH, Aeronauts.SCREEN_HEIGHT);
					g.setColor(Game.COLOR_MAIN_MENU_TEXT);
					g.setFont(Aeronauts.FONT_SMALL_BOLD);
					String languageString = Game.languageNames[Game.languageOption];
					int fontHeight = g.getFont().getHeight();
					g.setColor(Game.COLOR_MAIN_MENU_TEXT);
					Game.paintScrollAbleStringCenter(g, languageString, (Aeronauts.SCREEN_HEIGHT >> 1)
							+ Aeronauts.FONT_SMALL_BOLD.getHeight(), Aeronauts.SCREEN_WIDTH - 20);
					Game.menuArrow.setFrame(0);
					// Left arrow sits 20 pixels in plus an animated offset; its vertical centre is
					// half a line below the name's y.
					Game.menuArrow.setPosition(20 + Game.scrollArrowAnimOffset[curFrame
							% Game.scrollArrowAnimOffset.length], (Aeronauts.SCREEN_HEIGHT >> 1) + fontHeight
							+ (fontHeight >> 1) - (Game.menuArrow.height >> 1));
					Game.menuArrow.paint(g);
					Game.menuArrow.setFrame(1);
					// Right arrow mirrors the left, measured from the right edge minus its own
					// width.
					Game.menuArrow.setPosition(Aeronauts.SCREEN_WIDTH - 20 - Game.menuArrow.width
							- Game.scrollArrowAnimOffset[curFrame % Game.scrollArrowAnimOffset.length], (Aeronauts.SCREEN_HEIGHT >> 1)
							+ fontHeight
							+ (fontHeight >> 1) - (Game.menuArrow.height >> 1));
					Game.menuArrow.paint(g);
					Game.paintImageButton(g, Game.BUTTON_OK, Game.BUTTON_POS_LEFT);
					curFrame++;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consumes keysClicked once per frame; the trailing resetClicked means a click not handled in
	 * this pass is lost.
	 */
	protected void runKeyPressed() {
		if (soundSequence) {
			if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
				RMS.put(Aeronauts.RMS_SOUND,1);
				RMS.saveSingle(Aeronauts.RMS_SOUND);
				soundSequence = false;
				loadingSequence = true;
				MainCanvas.resetClicked();
				// Either answer ends the run loop via destroy and leaves only the loading stage
				// set.
				destroy();
			}
			if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT_SOFTKEY]) {
				RMS.put(Aeronauts.RMS_SOUND,0);
				RMS.saveSingle(Aeronauts.RMS_SOUND);
				soundSequence = false;
				loadingSequence = true;
				MainCanvas.resetClicked();
				destroy();
			}
		}
		if (languageSequence) {
			if (MainCanvas.keysClicked[MainCanvas.KEY_RIGHT]) {
				Game.languageOption++;
				// Wraps forward, e.g. from the third of three languages back to the first.
				Game.languageOption %= Game.availableLanguages.length;
				// Stored in RMS on every step but saved only on confirmation below.
				RMS.put(Aeronauts.RMS_LANG, Game.availableLanguages[Game.languageOption]);
				Game.updateLanguage();
			}
			if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT]) {
				Game.languageOption--;
				if (Game.languageOption < 0) {
					// Wraps backwards to the last available language.
					Game.languageOption = (short) (Game.availableLanguages.length - 1);
				}
				RMS.put(Aeronauts.RMS_LANG, Game.availableLanguages[Game.languageOption]);
				Game.updateLanguage();
			}
			if (MainCanvas.keysClicked[MainCanvas.KEY_LEFT_SOFTKEY]) {
				// The selection flag makes the constructor skip the picker on later starts.
				RMS.put(Aeronauts.RMS_LANG_SEL,1);
				RMS.saveSingle(Aeronauts.RMS_LANG_SEL);
				RMS.saveSingle(Aeronauts.RMS_LANG);
				languageSequence = false;
				splashSequence = true;
			}
		}
		MainCanvas.resetClicked();
	}

	/**
	 * Nulls the splash images for collection and stops run; a new LoadScreen reloads them into the
	 * same static array.
	 */
	protected void destroy() {
		for (int i = 0; i < splashes.length; i++) {
			splashes[i] = null;
		}
		running = false;
		System.gc();
	}
}
