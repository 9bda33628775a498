/*
 * Loads game resources and sets up shared state, all through static members. Sprite chunks, level
 * layers, track grids, the language list and the string table are each read from resource files. A
 * chunk id picks both its slot list in chunks and its file name in files. loadChunk replaces
 * currentLoadedChunk, which getSprite then reads. Level data flows from readLevelHeader, which
 * sets the map size and allocates Level.tileData, into loadLayer2, which fills Level and Game
 * arrays by layer number; loadGrids reuses the layer-4 path with the shared currentGrid counter.
 * instance must be set before any resource is read, and the file also keeps integer square roots,
 * a scaled sine table and rate-limited vibration.
 */
package BravoLio.Aeronauts;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Setup {
	
	
	
	/**
	 * Holds the sprites of only the most recently loaded chunk; each loadChunk call replaces the
	 * whole array rather than adding to it.
	 */
	protected static Sprite[] currentLoadedChunk;
	/**
	 * The index is a slot number of whichever chunk was loaded last; a slot whose decoding failed
	 * in loadChunk holds null and is returned as such.
	 */
	protected static Sprite getSprite(int sprite) {
		return currentLoadedChunk[sprite];
	}

	/**
	 * chunk must be a RES_CHUNK_ value from 0 to 9, because it indexes both chunks, for the slot
	 * list, and files, for the resource name.
	 */
	protected static void loadChunk(int chunk) {
		
		// The array length equals the chunk's slot count; for example, chunk 4, the general
		// in-game chunk, gets 20 slots.
		currentLoadedChunk = new Sprite[chunks[chunk].length];
		DataInputStream dis = openResource(files[chunk]);

		
		for(int i = 0; i < currentLoadedChunk.length; i++) {
			try {
				// Sprites lie back to back in the file and are decoded in read order, so the i-th
				// sprite goes into the slot named by the i-th entry of the chunk's list, and the
				// file order must match that list.
				currentLoadedChunk[chunks[chunk][i]] = new Sprite(new Sprite2Data(dis, 0));
				// Each decoded sprite bumps the shared progress counter and requests a repaint
				// while a load screen exists; in the menu-loading state it also sleeps 5 ms after
				// each repaint request.
				if (Aeronauts.loadScreen != null) {
					Aeronauts.currentLoadings++;
					Aeronauts.mainCanvas.customRepaint();	
				}
				else
				if (Game.currentGameState == Game.STATE_MENU_LOADING) {
					Aeronauts.currentLoadings++;
					Aeronauts.mainCanvas.customRepaint();	
					try {
						GameThread.sleep(5);
					}
					catch (Exception e) {
					}
				}
			}
			catch(Exception e) {
				// A failing sprite is only logged, and the loop goes on, leaving that slot null.
				System.out.println("ERROR during loading: " + e.getMessage()); 
			}
		}
		closeResource(dis);
		// Requests a collection right after the previous array was dropped, so sprites of the
		// former chunk that nothing else references can be reclaimed.
		System.gc();
	}
	//==============================================
	// language string indices
	static final short lan_Start = 0;
	static final short lan_QR = 2;
	static final short lan_GP = 1;
	static final short lan_Exit = 3;
	static final short lan_About = 4;
	static final short lan_AboutText = 5;
	static final short lan_GameOver = 6;
	static final short lan_Highscore = 7;
	static final short lan_Instructions = 8;
	static final short lan_InstrText = 9;
	static final short lan_Options = 10;
	static final short lan_NextTrack = 11;
	static final short lan_SelTrack = 12;
	static final short lan_SelPl = 13;
	static final short lan_Rankings = 14;
	static final short lan_SelDif = 15;
	static final short lan_ResumeGame = 16;
	static final short lan_EndGame = 17;
	static final short lan_Locked = 18;
	static final short lan_Rank = 19;
	static final short lan_WarnExPop = 20;
	static final short lan_Congrats = 21;
	static final short lan_ConNew = 22;
	static final short lan_ConExtra = 23;
	static final short lan_ConHS = 24;
	static final short lan_EnterHS = 25;
	static final short lan_Back = 26;
	static final short lan_Ok = 27;
	static final short lan_Select = 28;
	static final short lan_Loading = 29;
	static final short lan_SaveG = 30;
	static final short lan_ConSG = 31;
	static final short lan_NewGP = 32;
	static final short lan_SelOpt = 33;
	static final short lan_GameOverText = 34;
	static final short lan_Sound = 35;
	static final short lan_Vibra = 36;
	static final short lan_Language = 37;
	static final short lan_On = 38;
	static final short lan_Off = 39;
	static final short lan_Race = 40;
	static final short lan_Racer1 = 41;
	static final short lan_Racer2 = 42;
	static final short lan_Racer3 = 43;
	static final short lan_WrongWay = 44;
	static final short lan_FinLap = 45;
	static final short lan_1 = 46;
	static final short lan_2 = 47;
	static final short lan_3 = 48;
	static final short lan_Score = 49;
	static final short lan_Prize = 50;
	static final short lan_Ready = 51;
	static final short lan_Easy = 52;
	static final short lan_Normal = 53;
	static final short lan_Hard = 54;
	static final short lan_B1 = 64;
	static final short lan_B2 = 65;
	static final short lan_B3 = 66;
	static final short lan_B4 = 67;
	static final short lan_B5 = 68;
	static final short lan_J1 = 69;
	static final short lan_J2 = 70;
	static final short lan_J3 = 71;
	static final short lan_J4 = 72;
	static final short lan_J5 = 73;
	static final short lan_V1 = 74;
	static final short lan_V2 = 75;
	static final short lan_V3 = 76;
	static final short lan_V4 = 77;
	static final short lan_V5 = 78;
	static final short lan_PopEndGP = 79;
	static final short lan_PopDelGP = 80;	
	static final short lan_PopEndSingleGame = 81;
	static final short lan_RaceOver = 82;
	static final short lan_Weapon = 83;
	static final short lan_Speed = 84;
	static final short lan_Armor = 85;
	static final short lan_Kills = 86;
	static final short lan_GPScore = 87;
	static final short lan_RoundScore = 88;
	static final short lan_MG = 89;
	static final short lan_ULPop = 63;
	static final short lan_ExitPop = 61;
	static final short lan_GPPop = 62;
	//==============================================
	private static int lastVibraStartFrame = 0;

	protected static Sprite[] allSprites = new Sprite[10];

	/**
	 * Chunk ids; each one indexes both the rows of chunks and the entries of files, so the row
	 * order in chunks must follow these values.
	 */
	protected static byte RES_CHUNK_MENU = 0;
	protected static byte RES_CHUNK_BEACH_TILESET = 1;
	protected static byte RES_CHUNK_JUNGLE_TILESET = 2;
	protected static byte RES_CHUNK_VOLCANO_TILESET = 3;
	protected static byte RES_CHUNK_GENERAL_INGAME = 4;
	protected static byte RES_CHUNK_Racer3_VEHICLE = 5;
	protected static byte RES_CHUNK_Racer1_VEHICLE = 6;
	protected static byte RES_CHUNK_Racer2_VEHICLE = 7;
	protected static byte RES_CHUNK_TROPHY = 8;
	protected static byte RES_CHUNK_MENU_ICONS = 9;
	
	/**
	 * Slot numbers inside the tileset chunks; the jungle names reuse the beach values because both
	 * slot lists have the same layout.
	 */
	protected static byte RES_beachRoad = 0;
	protected static byte RES_beachStuff = 1;
	protected static byte RES_beachEnemies = 2;
	
	protected static byte RES_jungleRoad = RES_beachRoad;
	protected static byte RES_jungleStuff = RES_beachStuff;
	protected static byte RES_jungleEnemies = RES_beachEnemies;
	
	protected static byte RES_volcanoRoad = 0;
	protected static byte RES_volcanoStuff = 1;
	protected static byte RES_volcanoEnemies = 2;
	protected static byte RES_lavaParticle = 3;
	
	/**
	 * Slots of the general in-game chunk, numbered 0 to 19 in the order of CHUNK_GENERAL_INGAME;
	 * RES_genericEnemies borrows the value 2, which is also its position in that list.
	 */
	protected static byte RES_border = 0;
	protected static byte RES_genericStuff = 1;
	protected static byte RES_genericEnemies = RES_beachEnemies;
	protected static byte RES_weapons = 3;
	protected static byte RES_smokeSmall = 4;
	protected static byte RES_positions = 5;
	protected static byte RES_numerals = 6;
	protected static byte RES_ingameGui = 7;
	protected static byte RES_lap = 8;
	protected static byte RES_countdown = 9;
	protected static byte RES_smoke = 10;				
	protected static byte RES_shieldBall = 11;
	protected static byte RES_genRoad = 12;
	protected static byte RES_zones = 13;
	protected static byte RES_pick_health = 14;
	protected static byte RES_pick_shield = 15;
	protected static byte RES_pick_blue = 16;
	protected static byte RES_pick_red = 17;
	protected static byte RES_pick_yellow = 18;
	protected static byte RES_pauseDither = 19;
	
	protected static byte RES_carsLarge = 0;
	protected static byte RES_locations = 1;
				
	protected static byte RES_arrows = 0;
	protected static byte RES_buttons = 1;
	protected static byte RES_gradients = 2;
	protected static byte RES_lockedIcon = 3;

				
	/**
	 * Each vehicle chunk holds exactly one sprite, so all three racer slots are 0.
	 */
	protected static byte RES_Racer3_Racer = 0;
	protected static byte RES_Racer1_Racer = 0;
	protected static byte RES_Racer2_Racer = 0;
				
	protected static byte RES_trophyShots = 0;	
		
	protected static int[] CHUNK_MENU = {RES_carsLarge , RES_locations };
	protected static int[] CHUNK_MENU_ICONS = { RES_arrows, RES_buttons, RES_gradients, RES_lockedIcon };
	protected static int[] CHUNK_GENERAL_INGAME = { RES_border, RES_genericStuff, RES_genericEnemies, RES_weapons, RES_smokeSmall, RES_positions, RES_numerals, RES_ingameGui, RES_lap, RES_countdown, RES_smoke, RES_shieldBall, RES_genRoad, RES_zones, RES_pick_health, RES_pick_shield, RES_pick_blue, RES_pick_red, RES_pick_yellow, RES_pauseDither };
	
	protected static int[] CHUNK_BEACH_TILES = { RES_beachRoad, RES_beachStuff, RES_beachEnemies };	
	protected static int[] CHUNK_VOLCANO_TILES = { RES_volcanoRoad, RES_volcanoStuff, RES_volcanoEnemies, RES_lavaParticle };	
	protected static int[] CHUNK_JUNGLE_TILES = { RES_jungleRoad, RES_jungleStuff, RES_jungleEnemies };	
	
	protected static int[] CHUNK_Racer3_VEHICLE = { RES_Racer3_Racer };
	protected static int[] CHUNK_Racer1_VEHICLE = { RES_Racer1_Racer };
	protected static int[] CHUNK_Racer2_VEHICLE = { RES_Racer2_Racer };
	protected static int[] CHUNK_TROPHY = { RES_trophyShots };
	
	/**
	 * Row i lists the slot numbers for chunk id i; row 5, for example, is the Racer3 vehicle
	 * because RES_CHUNK_Racer3_VEHICLE is 5.
	 */
	protected static int[][] chunks = { CHUNK_MENU
										, CHUNK_BEACH_TILES
										, CHUNK_JUNGLE_TILES
										, CHUNK_VOLCANO_TILES
										, CHUNK_GENERAL_INGAME 
										, CHUNK_Racer3_VEHICLE
										, CHUNK_Racer1_VEHICLE
										, CHUNK_Racer2_VEHICLE 
										, CHUNK_TROPHY
										, CHUNK_MENU_ICONS	};
	
	/**
	 * File name per chunk id, filled by the static block below using the same RES_CHUNK_ indices.
	 */
	private static String[] files = new String[10];
	static {
		files[RES_CHUNK_JUNGLE_TILESET] = "jungleTiles.dat"; 
		files[RES_CHUNK_BEACH_TILESET] = "beachTiles.dat";
		files[RES_CHUNK_VOLCANO_TILESET] = "volcanoTiles.dat";
		files[RES_CHUNK_Racer2_VEHICLE] = "racer_2.s2";
		files[RES_CHUNK_Racer1_VEHICLE] = "racer_1.s2";
		files[RES_CHUNK_Racer3_VEHICLE] = "racer_3.s2";
		files[RES_CHUNK_MENU] = "menu.dat";
		files[RES_CHUNK_GENERAL_INGAME] = "ingame.dat";
		files[RES_CHUNK_TROPHY] = "trophy.dat";
		files[RES_CHUNK_MENU_ICONS] = "menuIcons.dat";
	}
	/**
	 * Index of the next Game.trackGrids entry to fill; loadGrids advances it once per grid, and
	 * nothing in this file resets it.
	 */
	private static short currentGrid = 0;
	
	public static Aeronauts instance = null;
	public static int OPAQUE = 0x0000000f;
	public static int ALPHA = 0x00000000;
	protected static char[] buffer = new char[1512];

	/**
	 * Maps a signed byte to 0..255: -1 becomes 255, -128 becomes 128, and non-negative values pass
	 * through unchanged.
	 */
	public final static int convertByte(byte in) {	
		if (in < 0) return 256 + in;
		else return in;
	}

	/**
	 * Any exception while opening leaves the result null, so callers get null instead of an
	 * exception; closing is left to closeResource.
	 */
	protected static DataInputStream openResource(String filename) {
		DataInputStream stream = null;
		try {
			InputStream is = instance.getResourceAsStream(filename);
			stream = new DataInputStream(is);
		}
		catch(Exception e) {}
		return stream;
	}

	/**
	 * Returns true only if close finished without an exception; a null stream throws a
	 * NullPointerException inside the try, which yields false.
	 */
	protected static boolean closeResource(DataInputStream dis) {
		boolean closed = false;
		try {
			dis.close();
			closed = true;
		}
		catch(Exception e) {}
		return closed;
	}

	// bitwise integer square root
	public static long sqrt(long y) {
		// Digit by digit: b walks down the powers of four from 2^30, and each step fixes one
		// result bit, subtracting x+b from the remainder when it fits. Trace for y=10: steps with
		// b of 16 and above change nothing; at b=4, 4<=10 gives y=6, x=8, then x=4; at b=1, 5<=6
		// gives y=1, x=6, then x=3. That returns 3, which is floor(sqrt 10). The starting bit of
		// 2^30 covers inputs below 2^32.
		long x = 0;
		long b = 1<<30; // second-to-top bit set
		while(b != 0) {
		    if (x + b <= y) {
		        y -= (x + b);
		        x += (b << 1);
		    	}
		    x >>= 1;
		    b >>= 2;
		}
		return x;
	}

	// fixed point square root by Newton iteration
	public static int fixedSqrt(int number) {
		// Each step computes ((number << 8) / estimate + estimate) >> 1, the Newton update for
		// sqrt(number*256), so an 8.8 fixed-point input gives an 8.8 result. Example: 1024 (4.0)
		// starts at 512, and (262144/512 + 512) >> 1 = 512, which is 2.0. The long cast keeps
		// number << 8 from overflowing int. Inputs 0 and 1 start at estimate 0 and return 0 at
		// once.
		int estimate = number >> 1;
		for (int iteration = 0; iteration < 8; iteration++) {
			if (estimate != 0) {
				// Newton step
				estimate = (int) (((long) number << 8) / estimate + estimate >> 1);
	    	}
	    else
	    	{ // estimate reached zero, stop
	    		break;
	    	}
		}
		return estimate;
	}

	/**
	 * Step limit and fractional bit count used only by fpSqrtFast.
	 */
	private static int SQRT_ITERATIONS = 16;
	private static int FP_BITS = 32;	
	/**
	 * Newton iteration on longs, starting from number/2 and running at most SQRT_ITERATIONS steps;
	 * it stops early and returns 0 once the estimate is zero, as for inputs 0 and 1.
	 */
	static long fpSqrtFast(long number) {
		long estimate = number >> 1;
		for (int iteration = 0; iteration < SQRT_ITERATIONS; iteration++) {
			if (estimate != 0) {
				// Newton step
				estimate = (number << (FP_BITS << 1)) / estimate + estimate >> 1;
	    	}
	    else
	    	{ // estimate reached zero, stop
	    		break;
	    	}
		}
		return estimate;
	}

	/**
	 * Vibrates only when both the stored vibration setting and Game.VIBRATION_ENABLED are on; any
	 * exception from the device call is swallowed.
	 */
	public static void playVibra(int ms) {
		if (RMS.getAsInteger(Aeronauts.RMS_VIBRA) != 0 && Game.VIBRATION_ENABLED)
		{	
			try {
				// With the last vibration at frame 10, frame 18 is skipped (difference 8) and
				// frame 19 vibrates; since the start frame is 0, the first vibration needs a frame
				// above 8. If vibrate throws, the frame is not recorded, so the next call tries
				// again.
				if ((Game.curAnimFrame - lastVibraStartFrame) > 8) { // at most one vibration every 8 frames
					instance.vibrate(ms);
					lastVibraStartFrame = Game.curAnimFrame;
				}
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Sine of each whole degree from 0 to 359, scaled by 255 and truncated toward zero; for
	 * example, sinus[30] is 127 from 127.5, and sinus[210] is -127. Entries 0 and 180 keep Java's
	 * default of 0.
	 */
	public static short[] sinus = new short[360];
	static{
		// pos
		sinus[1] = 4; 
		sinus[2] = 8; 
		sinus[3] = 13; 
		sinus[4] = 17; 
		sinus[5] = 22; 
		sinus[6] = 26; 
		sinus[7] = 31; 
		sinus[8] = 35; 
		sinus[9] = 39; 
		sinus[10] = 44; 
		sinus[11] = 48; 
		sinus[12] = 53; 
		sinus[13] = 57; 
		sinus[14] = 61; 
		sinus[15] = 65; 
		sinus[16] = 70; 
		sinus[17] = 74; 
		sinus[18] = 78; 
		sinus[19] = 83; 
		sinus[20] = 87; 
		sinus[21] = 91; 
		sinus[22] = 95; 
		sinus[23] = 99; 
		sinus[24] = 103; 
		sinus[25] = 107; 
		sinus[26] = 111; 
		sinus[27] = 115; 
		sinus[28] = 119; 
		sinus[29] = 123; 
		sinus[30] = 127; 
		sinus[31] = 131; 
		sinus[32] = 135; 
		sinus[33] = 138; 
		sinus[34] = 142; 
		sinus[35] = 146; 
		sinus[36] = 149; 
		sinus[37] = 153; 
		sinus[38] = 156; 
		sinus[39] = 160; 
		sinus[40] = 163; 
		sinus[41] = 167; 
		sinus[42] = 170; 
		sinus[43] = 173; 
		sinus[44] = 177; 
		sinus[45] = 180; 
		sinus[46] = 183; 
		sinus[47] = 186; 
		sinus[48] = 189; 
		sinus[49] = 192; 
		sinus[50] = 195; 
		sinus[51] = 198; 
		sinus[52] = 200; 
		sinus[53] = 203; 
		sinus[54] = 206; 
		sinus[55] = 208; 
		sinus[56] = 211; 
		sinus[57] = 213; 
		sinus[58] = 216; 
		sinus[59] = 218; 
		sinus[60] = 220; 
		sinus[61] = 223; 
		sinus[62] = 225; 
		sinus[63] = 227; 
		sinus[64] = 229; 
		sinus[65] = 231; 
		sinus[66] = 232; 
		sinus[67] = 234; 
		sinus[68] = 236; 
		sinus[69] = 238; 
		sinus[70] = 239; 
		sinus[71] = 241; 
		sinus[72] = 242; 
		sinus[73] = 243; 
		sinus[74] = 245; 
		sinus[75] = 246; 
		sinus[76] = 247; 
		sinus[77] = 248; 
		sinus[78] = 249; 
		sinus[79] = 250; 
		sinus[80] = 251; 
		sinus[81] = 251; 
		sinus[82] = 252; 
		sinus[83] = 253; 
		sinus[84] = 253; 
		sinus[85] = 254; 
		sinus[86] = 254; 
		sinus[87] = 254; 
		sinus[88] = 254; 
		sinus[89] = 254; 
		sinus[90] = 255; 
		sinus[91] = 254; 
		sinus[92] = 254; 
		sinus[93] = 254; 
		sinus[94] = 254; 
		sinus[95] = 254; 
		sinus[96] = 253; 
		sinus[97] = 253; 
		sinus[98] = 252; 
		sinus[99] = 251; 
		sinus[100] = 251; 
		sinus[101] = 250; 
		sinus[102] = 249; 
		sinus[103] = 248; 
		sinus[104] = 247; 
		sinus[105] = 246; 
		sinus[106] = 245; 
		sinus[107] = 243; 
		sinus[108] = 242; 
		sinus[109] = 241; 
		sinus[110] = 239; 
		sinus[111] = 238; 
		sinus[112] = 236; 
		sinus[113] = 234; 
		sinus[114] = 232; 
		sinus[115] = 231; 
		sinus[116] = 229; 
		sinus[117] = 227; 
		sinus[118] = 225; 
		sinus[119] = 223; 
		sinus[120] = 220; 
		sinus[121] = 218; 
		sinus[122] = 216; 
		sinus[123] = 213; 
		sinus[124] = 211; 
		sinus[125] = 208; 
		sinus[126] = 206; 
		sinus[127] = 203; 
		sinus[128] = 200; 
		sinus[129] = 198; 
		sinus[130] = 195; 
		sinus[131] = 192; 
		sinus[132] = 189; 
		sinus[133] = 186; 
		sinus[134] = 183; 
		sinus[135] = 180; 
		sinus[136] = 177; 
		sinus[137] = 173; 
		sinus[138] = 170; 
		sinus[139] = 167; 
		sinus[140] = 163; 
		sinus[141] = 160; 
		sinus[142] = 156; 
		sinus[143] = 153; 
		sinus[144] = 149; 
		sinus[145] = 146; 
		sinus[146] = 142; 
		sinus[147] = 138; 
		sinus[148] = 135; 
		sinus[149] = 131; 
		sinus[150] = 127; 
		sinus[151] = 123; 
		sinus[152] = 119; 
		sinus[153] = 115; 
		sinus[154] = 111; 
		sinus[155] = 107; 
		sinus[156] = 103; 
		sinus[157] = 99; 
		sinus[158] = 95; 
		sinus[159] = 91; 
		sinus[160] = 87; 
		sinus[161] = 83; 
		sinus[162] = 78; 
		sinus[163] = 74; 
		sinus[164] = 70; 
		sinus[165] = 65; 
		sinus[166] = 61; 
		sinus[167] = 57; 
		sinus[168] = 53; 
		sinus[169] = 48; 
		sinus[170] = 44; 
		sinus[171] = 39; 
		sinus[172] = 35; 
		sinus[173] = 31; 
		sinus[174] = 26; 
		sinus[175] = 22; 
		sinus[176] = 17; 
		sinus[177] = 13; 
		sinus[178] = 8; 
		sinus[179] = 4; 
		// neg
		sinus[181] = -4; 
		sinus[182] = -8; 
		sinus[183] = -13; 
		sinus[184] = -17; 
		sinus[185] = -22; 
		sinus[186] = -26; 
		sinus[187] = -31; 
		sinus[188] = -35; 
		sinus[189] = -39; 
		sinus[190] = -44; 
		sinus[191] = -48; 
		sinus[192] = -53; 
		sinus[193] = -57; 
		sinus[194] = -61; 
		sinus[195] = -65; 
		sinus[196] = -70; 
		sinus[197] = -74; 
		sinus[198] = -78; 
		sinus[199] = -83; 
		sinus[200] = -87; 
		sinus[201] = -91; 
		sinus[202] = -95; 
		sinus[203] = -99; 
		sinus[204] = -103; 
		sinus[205] = -107; 
		sinus[206] = -111; 
		sinus[207] = -115; 
		sinus[208] = -119; 
		sinus[209] = -123; 
		sinus[210] = -127;
		sinus[211] = -131; 
		sinus[212] = -135;
		sinus[213] = -138; 
		sinus[214] = -142;
		sinus[215] = -146; 
		sinus[216] = -149;
		sinus[217] = -153; 
		sinus[218] = -156;
		sinus[219] = -160; 
		sinus[220] = -163;
		sinus[221] = -167; 
		sinus[222] = -170;
		sinus[223] = -173; 
		sinus[224] = -177;
		sinus[225] = -180; 
		sinus[226] = -183;
		sinus[227] = -186; 
		sinus[228] = -189;
		sinus[229] = -192; 
		sinus[230] = -195;
		sinus[231] = -198; 
		sinus[232] = -200;
		sinus[233] = -203; 
		sinus[234] = -206;
		sinus[235] = -208; 
		sinus[236] = -211;
		sinus[237] = -213; 
		sinus[238] = -216;
		sinus[239] = -218; 
		sinus[240] = -220;
		sinus[241] = -223; 
		sinus[242] = -225;
		sinus[243] = -227; 
		sinus[244] = -229;
		sinus[245] = -231; 
		sinus[246] = -232;
		sinus[247] = -234; 
		sinus[248] = -236;
		sinus[249] = -238; 
		sinus[250] = -239;
		sinus[251] = -241; 
		sinus[252] = -242;
		sinus[253] = -243; 
		sinus[254] = -245;
		sinus[255] = -246; 
		sinus[256] = -247;
		sinus[257] = -248; 
		sinus[258] = -249;
		sinus[259] = -250; 
		sinus[260] = -251;
		sinus[261] = -251; 
		sinus[262] = -252;
		sinus[263] = -253; 
		sinus[264] = -253;
		sinus[265] = -254; 
		sinus[266] = -254;
		sinus[267] = -254; 
		sinus[268] = -254;
		sinus[269] = -254; 
		sinus[270] = -255;
		sinus[271] = -254; 
		sinus[272] = -254;
		sinus[273] = -254; 
		sinus[274] = -254;
		sinus[275] = -254; 
		sinus[276] = -253;
		sinus[277] = -253; 
		sinus[278] = -252;
		sinus[279] = -251; 
		sinus[280] = -251;
		sinus[281] = -250; 
		sinus[282] = -249;
		sinus[283] = -248; 
		sinus[284] = -247;
		sinus[285] = -246; 
		sinus[286] = -245;
		sinus[287] = -243; 
		sinus[288] = -242;
		sinus[289] = -241; 
		sinus[290] = -239;
		sinus[291] = -238; 
		sinus[292] = -236;
		sinus[293] = -234; 
		sinus[294] = -232;
		sinus[295] = -231; 
		sinus[296] = -229;
		sinus[297] = -227; 
		sinus[298] = -225;
		sinus[299] = -223; 
		sinus[300] = -220;
		sinus[301] = -218; 
		sinus[302] = -216;
		sinus[303] = -213; 
		sinus[304] = -211;
		sinus[305] = -208; 
		sinus[306] = -206;
		sinus[307] = -203; 
		sinus[308] = -200;
		sinus[309] = -198; 
		sinus[310] = -195;
		sinus[311] = -192; 
		sinus[312] = -189;
		sinus[313] = -186; 
		sinus[314] = -183;
		sinus[315] = -180;
		sinus[316] = -177;
		sinus[317] = -173;
		sinus[318] = -170;
		sinus[319] = -167;
		sinus[320] = -163;
		sinus[321] = -160;
		sinus[322] = -156;
		sinus[323] = -153;
		sinus[324] = -149;
		sinus[325] = -146;
		sinus[326] = -142;
		sinus[327] = -138;
		sinus[328] = -135;
		sinus[329] = -131;
		sinus[330] = -127;
		sinus[331] = -123;
		sinus[332] = -119; 
		sinus[333] = -115;
		sinus[334] = -111;
		sinus[335] = -107;
		sinus[336] = -103;
		sinus[337] = -99;
		sinus[338] = -95;
		sinus[339] = -91;
		sinus[340] = -87;
		sinus[341] = -83;
		sinus[342] = -78;
		sinus[343] = -74;
		sinus[344] = -70;
		sinus[345] = -65;
		sinus[346] = -61;
		sinus[347] = -57;
		sinus[348] = -53;
		sinus[349] = -48;
		sinus[350] = -44;
		sinus[351] = -39;
		sinus[352] = -35;
		sinus[353] = -31;
		sinus[354] = -26;
		sinus[355] = -22;
		sinus[356] = -17;
		sinus[357] = -13;
		sinus[358] = -8;
		sinus[359] = -4;
	}

	/**
	 * The header is read first because it sets Level.mapWidth and allocates the tileData that
	 * indexed layers write into. Layers 0 to amountOfLayers-2 are then read in order; a header
	 * value of 4 loads layers 0, 1 and 2.
	 */
	protected static void loadLevel2(DataInputStream inputStream) {
		int amountOfLayers = readLevelHeader(inputStream);
		for(int j = 0; j < (amountOfLayers - 1); j++) {
			loadLayer2(j, inputStream);
		}
	}

	protected static void loadLayer2(int layer, DataInputStream inputStream) {	
		//read layer header 
		boolean indexed = (readShortFromStream(inputStream) == 1); // indexed layers are stored as runs of tile ids
		int amountOfTiles = readShortFromStream(inputStream);
				
		//read tilenames 
		//indexedTiles
		if(indexed){		
			int count = 0;
			while (count < amountOfTiles) {
				if (indexed) {
					// Each run is a short length followed by one byte tile id, covering that many
					// consecutive cells in row-major order.
					int amount = readShortFromStream(inputStream);
					int tileID = readByteFromStream(inputStream);
					
						// readByte is signed, so the id -1 comes from the byte 0xFF; such a run
						// writes nothing, but count still advances past it.
						if (tileID != -1)
						{ // -1 marks an empty run
							for (int times = 0; times < amount; times++) {
								// The cell index splits into row and column; with mapWidth 20,
								// cell 45 gives y 2 and x 5.
								int y = (count + times) / Level.mapWidth;
								int x = (count + times) % Level.mapWidth;
								if (layer == 0) {		
									Level.tileData[y * Level.mapWidth + x] = tileID;
									
								} else if (layer == 2 || layer == 1) {
									// In layer 1, tiles 85 and 86 go to the layer-3 item list and
									// all others go to layer 2; tile 84 also records the
									// start/goal position, one row above the tile.
									if (layer == 1) {
										// tiles 85 and 86 go to layer 3
										if(tileID != 85 && tileID != 86) {
											Level.addItemLayer2_new(tileID, x, y, true);
										} else {
											Level.addItemLayer3_new(tileID, x, y, true);
										}
										if(tileID == 84) {
											Level.startGoalIndex[0] = x;
											Level.startGoalIndex[1] = y - 1;
										}
									}
									if (layer == 2) {
										Level.addItemLayer3_new(tileID, x, y, true); 								
									}
								}
							}
						}
						// The count advances for empty runs too, so later runs keep their correct
						// cell positions.
						count = (count + amount);
					}
			}
			// Indexed layers end here; the entry reading below applies only to non-indexed layers.
			return;
		} else {
			// Layer 3 allocates one checkpoint row per entry; layer 4 allocates two rows per entry
			// in the current grid slot.
			if (layer == 3)
					Level.checkPoints = new int[amountOfTiles][4];
					
			if(layer==4){
				Game.trackGrids[currentGrid] = new short[amountOfTiles*2][2];
			}
			
		}
		//read tilepositions
		for (int i = 0; i < amountOfTiles; i++) {
			int x1 = 0;
			int y1 = 0;
					
			// An entry is a short tile id followed by shorts for x and y.
			int tileID = readShortFromStream(inputStream);
			int x = readShortFromStream(inputStream);
			int y = readShortFromStream(inputStream);
					
			boolean pointTile = false;
			// An x of -128 marks a point tile: the real x is the short already read as y, then y
			// follows, then a second point x1, y1. Plain entries leave x1 and y1 at 0.
			if (x == -128) { //point tile? 
				pointTile = true;
			}
					
			if (pointTile) {
				x = y;
				y = readShortFromStream(inputStream);
			}
					
			if (pointTile) {
				x1 = readShortFromStream(inputStream);
				y1 = readShortFromStream(inputStream);
				
				if (indexed) {
					x1 = x1 * Level.tileWidth;
					y1 = y1 * Level.tileHeight;
				}
			}
			
			if(layer==3){				
							
				// The row is tileID-64, so tile ids are expected from 64 upward; tileID 66 fills
				// row 2 with x, y, x1 and y1.
				Level.checkPoints[tileID-64][0] = x;
				Level.checkPoints[tileID-64][1] = y;
				Level.checkPoints[tileID-64][2] = x1;
				Level.checkPoints[tileID-64][3] = y1;	
					
			}
			
			if(layer==4){
			// The row pair is (tileID-91)*2, so tileID 93 fills rows 4 and 5, holding the first
			// and second point.
			Game.trackGrids[currentGrid][(tileID-91)*2][0] = (short) x;
			Game.trackGrids[currentGrid][(tileID-91)*2][1] = (short) y;	
			Game.trackGrids[currentGrid][(tileID-91)*2+1][0] = (short) x1;
			Game.trackGrids[currentGrid][(tileID-91)*2+1][1] = (short) y1;
					
				
			
			// Widens the grid's bounding box {minX, minY, maxX, maxY} with both points; a plain
			// entry contributes (0,0) as its second point. This relies on loadGrids seeding the
			// box first.
			if(x < Game.trackMax[currentGrid][0])
				Game.trackMax[currentGrid][0] = (short) x;
			if(x1 < Game.trackMax[currentGrid][0])
				Game.trackMax[currentGrid][0] = (short) x1;
			if(y < Game.trackMax[currentGrid][1])
				Game.trackMax[currentGrid][1] = (short) y;
			if(y1 < Game.trackMax[currentGrid][1])
				Game.trackMax[currentGrid][1] = (short) y1;
				if(x > Game.trackMax[currentGrid][2])
					Game.trackMax[currentGrid][2] = (short) x;
				if(x1 > Game.trackMax[currentGrid][2])
					Game.trackMax[currentGrid][2] = (short) x1;
				if(y > Game.trackMax[currentGrid][3])
					Game.trackMax[currentGrid][3] = (short) y;
				if(y1 > Game.trackMax[currentGrid][3])
					Game.trackMax[currentGrid][3] = (short) y1;
				
				}
					
			}
	}
	protected static void loadGrids(){
		DataInputStream dis = openResource("grids.dat");
		// Reads exactly 15 grids back to back from one stream, each as a layer-4 block stored at
		// currentGrid.
		for(int i = 0 ; i != 15; i ++){			
			// Seeds the minimums with Short.MAX_VALUE and the maximums with 0, so the first point
			// read sets all four bounds.
			Game.trackMax[currentGrid] = new short[] {Short.MAX_VALUE, Short.MAX_VALUE, 0, 0};
			loadLayer2(4,dis);
			currentGrid++;
		}
		closeResource(dis);
	}
	/**
	 * The header is seven shorts: two ignored, tile width, tile height, map width and height in
	 * tiles, and the returned layer count. A 40x30 map allocates 1200 tile cells.
	 */
	private static int readLevelHeader(DataInputStream inputStream) {
		readShortFromStream(inputStream);
		readShortFromStream(inputStream);
	
		Level.tileWidth = readShortFromStream(inputStream);
		Level.tileHeight = readShortFromStream(inputStream);
	
		int worldWidthTiles = readShortFromStream(inputStream);
		Level.mapWidth = worldWidthTiles;
			
		int worldHeightTiles = readShortFromStream(inputStream);
		Level.mapHeight = worldHeightTiles;
	
		Level.tileData = new int[worldWidthTiles * worldHeightTiles];
				
		return readShortFromStream(inputStream);
	}

	/**
	 * Returns -1 on any read failure, which is the same value as a stored -1, so a truncated
	 * stream keeps yielding -1.
	 */
	private static short readShortFromStream(DataInputStream inputStream) {
		short readValue = -1;
		try {
			readValue = inputStream.readShort();
		} catch (Exception ex) {
			//error reading file
		}
		return readValue;
	}
	
	/**
	 * Returns -1 on failure, which cannot be told apart from the byte 0xFF.
	 */
	private static byte readByteFromStream(DataInputStream inputStream) {
		byte readValue = -1;
		try {
			readValue = inputStream.readByte();
		} catch (Exception ex) {
			//error reading file
		}
		return readValue;
	}
	
	//central method for languages
	//operates directly on the given resource file
	//in:  resourceFile
	//out: Game.languageNames[] (e.g. English, Deutsch)
	//	   Game.languageCodes[] (e.g. EN, DE)
	static void checkLang(String resourceFile) throws Exception {
		// Parses the lines after the "[lang]" marker into parallel lists of codes and names, then
		// copies them into Game arrays.
		Vector languages = new Vector();
		Vector languageNames = new Vector();
		String newLine = "\n";
		
		InputStream is = instance.getResourceAsStream("/" + resourceFile);
		DataInputStream dis = new DataInputStream(is);
		
		byte b[] = new byte[10000];
		try {
			// Only what this single read returns is decoded, up to 10000 bytes; unfilled bytes
			// stay zero.
			dis.read(b);
		}
		catch(Exception e) {}
		dis.close();

		String s = new String(b, "UTF-8");
		int langStart = s.indexOf("[lang]");
		int langEnd = s.indexOf(newLine, langStart);
		boolean loop = true;
		while (loop) {
			// Each line gives a code from its first two characters and a name from after the first
			// comma up to, but not including, the last character; "EN,English\r" gives "EN" and
			// "English". A line of length 0 or 1, or no further newline, ends the list.
			int langStart1 = langEnd + 1;
			langEnd = s.indexOf(newLine, langStart1);
			if ((langStart1 > 0) && (langEnd > 0)) {				
				String ss = s.substring(langStart1, langEnd);
				if (ss.length() > 1) {
					String langCode = ss.substring(0, 2);
					languages.addElement(langCode);
					
					String langName = ss.substring(ss.indexOf(",") + 1, ss.length() - 1);
					languageNames.addElement(langName);
				}
				else
					loop = false;
			}
			else
				loop = false;
		}
		// The arrays are rebuilt on each call and replace any earlier list.
		Game.languageCodes = new String[languages.size()];
		Game.languageNames = new String[languageNames.size()];
		for(int i = 0; i < Game.languageCodes.length; i++) {
			Game.languageCodes[i] = (String)languages.elementAt(i);
			Game.languageNames[i] = (String)languageNames.elementAt(i);
		}
	}
	
	/**
	 * Sets Game.MOREGAMES_URL from the "[urls]" section of lang.txt when that section exists.
	 */
	static void checkMoreGames() {
		InputStream is = null;
		try {
			is = instance.getResourceAsStream("/lang.txt");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte b[] = new byte[10000];
		String s = null;
		try {
			is.read(b);
			is.close();
			s = new String(b, "UTF-8");
		}
		catch(Exception e) {}
		
		int urlIndex = s.indexOf("[urls]");
		// The marker must appear after position 0. The value starts 7 characters after "portal="
		// and stops one character before the next newline, so "portal=xyz\r" yields "xyz".
		if(urlIndex > 0) {
			int urlStart = s.indexOf("portal=", urlIndex) + 7;
			int urlEnd = s.indexOf("\n", urlStart);
			Game.MOREGAMES_URL = s.substring(urlStart, urlEnd - 1);
			
		}
	}
	//***********************************************************************************************
	//checks the specified resourceFile, if it is existing or not
	//if not, it throws an exception
	//***********************************************************************************************
	static void checkForResource(String resourceFile) throws Exception {
		// Existence is checked by reading one byte; any exception from opening, reading or closing
		// reaches the caller, and that is the only signal.
		InputStream is = instance.getResourceAsStream(resourceFile);
		DataInputStream dis = new DataInputStream(is);
		dis.read();
		dis.close();
	}	
	//***********************************************************************************************
	//sets the through parameter specified languageTXTfile as current language for the game to use
	//***********************************************************************************************
	static void loadLanguage(String languageTXTfile) throws Exception {

		DataInputStream dis = openResource(languageTXTfile);
		
		// The first two bytes, read big-endian, must be 0xFFFE, that is, bytes FF FE; the text
		// after them is read as little-endian 16-bit characters.
		if (dis.readUnsignedShort() != 0xfffe) {
			closeResource(dis);
			throw new IOException("Invalid language file");
		}
		
		boolean eof = false;
	    boolean escape = false;
	    StringBuffer buf = new StringBuffer();
	    char ch;

	    // One line per strings slot, in order, so line n becomes strings[n] and the lan_ constants
	    // index the result.
	    for (int i = 0; i < strings.length; ++i) {
	      if (eof) {
	    	  closeResource(dis);
	    	  throw new IOException("Language file too short");
	      }
	      try {
	        for (;;) {
	          // assume there are no surrogate pairs
	          ch = (char)(dis.readUnsignedByte() + (dis.readUnsignedByte() << 8));
	          // Characters are built low byte first, so bytes 41 00 give 'A'. After a backslash
	          // only 'n' adds a newline; any other escaped character is dropped, and an escaped
	          // '\n' does not end the string. Characters below 0x20, other than '\n', are dropped.
	          if (escape) {
	            if (ch == 'n') {
	              buf.append('\n');
	            }
	            escape = false;
	          } else if (ch == '\n') {
	            break;
	          } else if (ch >= 0x20) {
	            if (ch == '\\') {
	              escape = true;
	            } else {
	              buf.append(ch);
	            }
	          }
	        }
	      } catch (EOFException e) {
	        // End of file finishes the current string, which is still stored; the next pass then
	        // throws "Language file too short", so only the last string may end without a newline.
	        eof = true;
	      }
	      strings[i] = buf.toString();
	      buf.setLength(0);
	    }
	    closeResource(dis);
	}
	
	/**
	 * Ninety slots, indices 0 to 89, filled by loadLanguage; lan_MG at 89 is the highest index in
	 * use.
	 */
	static final String[] strings = new String[90];

}
