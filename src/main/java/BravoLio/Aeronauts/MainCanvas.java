/*
 * Collects input and routes drawing for the program. Hardware keys and taps on the on-screen touch
 * bar set flags in the static keysPressed array, which keyPressed copies into keysClicked for code
 * that reacts once per press and clears them with resetClicked; a ten-entry history of raw key
 * codes lets checkCheat match sequences. customRepaint raises the painting flag and asks
 * GameThread for a redraw; onDraw then hands a Graphics wrapper to doPaint, which draws the load
 * screen if present, else the running game, then the touch bar below the play area. init fixes the
 * play area size.
 */
package BravoLio.Aeronauts;

import android.graphics.Canvas;

public class MainCanvas {

    static Image lfBB, rtBB;

    static int lastKeyPressed = 0;

    static int timeWentPaint = 0;

    static int timeWentupdate = 0;

    public static int trueScreenWidth = 0;

    public static int trueScreenHeight = 0;

    /**
     * Indexed by the KEY_ constants below; keysPressed tracks keys held now, keysClicked a
     * snapshot taken at the last press that stays until resetClicked.
     */
    static boolean[] keysPressed = new boolean[17];
    static boolean[] keysClicked = new boolean[17];

    /**
     * Last ten raw key codes, oldest first and newest in the last slot.
     */
    static int[] lastKeysPressed = new int[10];

    /**
     * Scratch array for the shift in updateLastKeys.
     */
    static int[] lastKeysPressedBuffer = new int[10];

    protected static final int KEY_ENTER = 0;

    protected static final int KEY_LEFT_SOFTKEY = 1;

    protected static final int KEY_RIGHT_SOFTKEY = 2;

    protected static final int KEY_LEFT = 3;

    protected static final int KEY_RIGHT = 4;

    protected static final int KEY_UP = 5;

    protected static final int KEY_DOWN = 6;

    protected static final int KEY_POUND = 7;

    protected static final int KEY_STAR = 8;

    protected static final int KEY_INGAME_LEFT = 9;

    protected static final int KEY_INGAME_RIGHT = 10;

    protected static final int KEY_INGAME_FIRE = 11;

    protected static final int KEY_INGAME_PANIC_BRAKE = 12;

    protected static final int KEY_INGAME_NITRO = 13;

    /**
     * Compares cheatCode against the newest history entries: for a 3-key code the offset is 7, so
     * slots 7, 8 and 9 must match in order. cheatCode may hold at most 10 codes; an empty code
     * returns true.
     */
    protected static boolean checkCheat(int[] cheatCode) {

        boolean toReturn = true;
        int offset = lastKeysPressed.length - cheatCode.length;

        for (int i = 0; i < cheatCode.length; i++) {

            if (lastKeysPressed[i + offset] != cheatCode[i]) {

                toReturn = false;
                break;

            }

        }

        return toReturn;

    }

    protected static void updateLastKeys() {

        // Moves every entry one slot toward the front, dropping the oldest, then appends
        // lastKeyPressed as newest and copies the result back.
        System.arraycopy(lastKeysPressed, 1, lastKeysPressedBuffer, 0, lastKeysPressed.length - 1);
        lastKeysPressedBuffer[lastKeysPressed.length - 1] = lastKeyPressed;
        System.arraycopy(lastKeysPressedBuffer, 0, lastKeysPressed, 0, lastKeysPressed.length);

    }

    protected void hideNotify() {

        // Only once a game exists: pauses it and stops audio when the canvas is hidden.
        if (Aeronauts.game != null) {

            Game.setPaused();
            GameAudio.interruptPlay();
            Game.hasFocus = false;

        }

    }

    protected void showNotify() {

        Game.hasFocus = true;
        // Clears held flags so a key held when the canvas was hidden does not stay down.
        resetPressed();

        GameAudio.resumePlay();

    }

    void init() {
        try {
            // Default play area of 320x372, kept if the touch bar image cannot be loaded.
            Aeronauts.SCREEN_WIDTH = 320;
            Aeronauts.SCREEN_HEIGHT = 372;

            try {
                touchBar = Image.createImage("TouchBar1.png");
                // With a touch bar the bottom 133 pixels of the real screen are kept for it, e.g.
                // 505 tall gives a 372 play area. This is set before TouchBar2 loads, so a missing
                // second image still leaves the reduced height.
                Aeronauts.SCREEN_HEIGHT = trueScreenHeight - 133;
                touchBar2 = Image.createImage("TouchBar2.png");
            } catch (Throwable all) {
                // No touch bar images: keep the default screen height
            }

            // Corners come from the size just decided, e.g. 320x372 gives (15,15), (305,15),
            // (305,357), (15,357).
            LoadScreen.screenX = new int[]{15,
                    Aeronauts.SCREEN_WIDTH - 15,
                    Aeronauts.SCREEN_WIDTH - 15, 15};
            LoadScreen.screenY = new int[]{15,
                    15,
                    Aeronauts.SCREEN_HEIGHT - 15,
                    Aeronauts.SCREEN_HEIGHT - 15};

        } catch (Exception ex) {

        }

    }

    boolean painting = false;

    public MainCanvas() {

        try {
            GameThread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private Canvas canvas;
    private Graphics graphics;

    public void paint() {
    }

    protected void onDraw(Canvas c) {
        // The Graphics wrapper is created once and pointed at each new Canvas afterwards.
        this.canvas = c;
        if (this.graphics == null) {
            this.graphics = new Graphics(this.canvas);
        } else {
            graphics.setCanvas(this.canvas);
        }
        doPaint(this.graphics);
    }

    public void doPaint(Graphics g) {
        // Draws only after customRepaint set the flag; draws with the flag clear paint nothing.
        if (painting) {
            try {

                // The load screen takes priority over the game while it exists; the flag is
                // cleared only when one of the two painted.
                if (Aeronauts.loadScreen != null) {
                    Aeronauts.loadScreen.paint(g);
                    painting = false;

                } else if (Aeronauts.game != null && Aeronauts.game.running) {
                    Aeronauts.game.paint(g);
                    g.setColor(0xFFFFFF);
                    painting = false;

                }

                // Widens the clip to 320 x (play height + 133) so the bar below the play area is
                // not clipped away.
                g.setClip(0, 0, 320, Aeronauts.SCREEN_HEIGHT + 133);
                if (touchBar != null) {
                    // Which image is drawn must match the map pointerPressed uses for the same
                    // flag.
                    if (touchBar2Shown) {
                        g.drawImage(touchBar2, 0, Aeronauts.SCREEN_HEIGHT, 20);
                    } else {
                        g.drawImage(touchBar, 0, Aeronauts.SCREEN_HEIGHT, 20);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();

            }

        }

    }
    boolean touchBar2Shown = false;
    Image touchBar;
    Image touchBar2;

    /**
     * Requests a frame that doPaint will actually draw.
     */
    public void customRepaint() {
        painting = true;
        GameThread.requestRepaint(this);
    }

    // Maps a tap on the touch bar (8 columns, 2 rows) to a key code; 0 toggles the bar layout
    public void pointerPressed(int x, int y) {
        if (touchBar != null) {

            Setup.playVibra(50);
            // The bar is split into 8 columns of width/8 and 2 rows of 54 pixels starting at the
            // play area's bottom; taps outside those rows are ignored.
            int dx = touchBar.getWidth() / 8;
            int dy = 54;
            if (y >= Aeronauts.SCREEN_HEIGHT && y < Aeronauts.SCREEN_HEIGHT + dy * 2) {
                int touch_key;
                // Cell index is column + row*8, e.g. dx 40, x 130 and y 60 below the play area
                // give 3 + 8 = 11.
                touch_key = (x / dx) + (((y - Aeronauts.SCREEN_HEIGHT) / dy) << 3);
                if (touchBar2Shown) {
                    // Second layout; cell 15 is unset, so a tap there gives 0 and switches back.
                    final int[] map = new int[16];
                    map[0] = -6;
                    map[1] = KEY_STAR;
                    map[2] = KEY_INGAME_LEFT;
                    map[3] = KEY_INGAME_RIGHT;
                    map[4] = KEY_INGAME_FIRE;
                    map[5] = KEY_INGAME_PANIC_BRAKE;
                    map[6] = KEY_STAR + 9;
                    map[7] = -7;
                    map[8] = -8;
                    map[9] = KEY_INGAME_NITRO;
                    map[10] = KEY_INGAME_NITRO + 1;
                    map[11] = KEY_INGAME_NITRO + 2;
                    map[12] = KEY_INGAME_NITRO + 3;
                    map[13] = 7;
                    map[14] = KEY_STAR + 10;
                    touch_key = map[touch_key];
                } else {
                    // First layout gives most actions two adjacent cells; cells 4 and 5 are unset,
                    // so they switch to the second layout.
                    final int[] map = new int[16];
                    map[0] = -6;
                    map[1] = -6;
                    map[2] = KEY_INGAME_LEFT;
                    map[3] = KEY_INGAME_LEFT;
                    map[6] = -7;
                    map[7] = -7;
                    map[8] = 11;
                    map[9] = 11;
                    map[10] = 15;
                    map[11] = 15;
                    map[12] = 13;
                    map[13] = 13;
                    map[14] = KEY_INGAME_PANIC_BRAKE;
                    map[15] = KEY_INGAME_PANIC_BRAKE;
                    touch_key = map[touch_key];
                }
                // Mapped values are raw key codes fed through keyPressed, so Aeronauts.checkKey
                // decides which logical keys they set.
                if (touch_key != 0) {
                    keyPressed(touch_key);
                } else {
                    touchBar2Shown = !touchBar2Shown;
                }
            }
        }
    }

    public void pointerReleased(int x, int y) {
        // Any lift releases all held keys at once; keysClicked is left for its consumer to clear.
        for (int i = 0; i < keysPressed.length; i++) {
            keysPressed[i] = false;
        }
    }

    protected void keyPressed(int i) {
        // Records the raw code in the history first, for checkCheat.
        lastKeyPressed = i;
        updateLastKeys();
        // One raw code may match several logical keys; each match sets its flag.
        if (Aeronauts.checkKey(i, Aeronauts.KEY_ENTER)) {
            keysPressed[KEY_ENTER] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_LEFT_SOFTKEY)) {
            keysPressed[KEY_LEFT_SOFTKEY] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_RIGHT_SOFTKEY)) {
            keysPressed[KEY_RIGHT_SOFTKEY] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_LEFT)) {
            keysPressed[KEY_LEFT] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_RIGHT)) {
            keysPressed[KEY_RIGHT] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_UP)) {
            keysPressed[KEY_UP] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_DOWN)) {
            keysPressed[KEY_DOWN] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_POUND)) {
            keysPressed[KEY_POUND] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_STAR)) {
            keysPressed[KEY_STAR] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_INGAME_LEFT)) {
            keysPressed[KEY_INGAME_LEFT] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_INGAME_RIGHT)) {
            keysPressed[KEY_INGAME_RIGHT] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_INGAME_FIRE)) {
            keysPressed[KEY_INGAME_FIRE] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_INGAME_PANIC_BRAKE)) {
            keysPressed[KEY_INGAME_PANIC_BRAKE] = true;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_INGAME_NITRO)) {
            keysPressed[KEY_INGAME_NITRO] = true;
        }

        // Copies all held flags, so a click snapshot also includes keys still held from earlier
        // presses.
        for (int j = 0; j < keysPressed.length; j++) {
            keysClicked[j] = keysPressed[j];
        }

    }

    /**
     * Clears held flags only; a pending click survives the release until resetClicked.
     */
    protected void keyReleased(int i) {
        if (Aeronauts.checkKey(i, Aeronauts.KEY_ENTER)) {
            keysPressed[KEY_ENTER] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_LEFT_SOFTKEY)) {
            keysPressed[KEY_LEFT_SOFTKEY] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_RIGHT_SOFTKEY)) {
            keysPressed[KEY_RIGHT_SOFTKEY] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_LEFT)) {
            keysPressed[KEY_LEFT] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_RIGHT)) {
            keysPressed[KEY_RIGHT] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_UP)) {
            keysPressed[KEY_UP] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_DOWN)) {
            keysPressed[KEY_DOWN] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_POUND)) {
            keysPressed[KEY_POUND] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_STAR)) {
            keysPressed[KEY_STAR] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_INGAME_LEFT)) {
            keysPressed[KEY_INGAME_LEFT] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_INGAME_RIGHT)) {
            keysPressed[KEY_INGAME_RIGHT] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_INGAME_FIRE)) {
            keysPressed[KEY_INGAME_FIRE] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_INGAME_PANIC_BRAKE)) {
            keysPressed[KEY_INGAME_PANIC_BRAKE] = false;
        }
        if (Aeronauts.checkKey(i, Aeronauts.KEY_INGAME_NITRO)) {
            keysPressed[KEY_INGAME_NITRO] = false;
        }
    }

    /**
     * Called by consumers after handling input so each press acts once.
     */
    protected static void resetClicked() {

        for (int j = 0; j < keysClicked.length; j++) {
            keysClicked[j] = false;
        }

    }

    protected static void resetPressed() {

        for (int j = 0; j < keysPressed.length; j++) {
            keysPressed[j] = false;
        }

    }
}
