/*
 * Checks what the game keeps in the activity's private preferences through RMS. First start writes
 * defaults, and the options menu writes sound, vibration and language only when the menu is left.
 * saveSingle writes one key, and load restores what save wrote. It also checks the highscore
 * table's order and stored round trip, the error dialog and the external link. Tests run in name
 * order; fresh() rebuilds the activity with Setup.instance and the game thread cleared, so it
 * starts as on a first start without a game loop.
 */
package BravoLio.Aeronauts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings kept in the record store, highscores, alerts and the portal link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StorageTest
{
	static SharedPreferences prefs()
	{
		// Reads the store directly, so the tests can tell values already saved from values only
		// put into RMS.
		return Setup.instance.getPreferences(Context.MODE_PRIVATE);
	}

	/** The activity created as on a first start, without its game thread. */
	static Aeronauts fresh()
	{
		// Clearing these makes the next activity set up as on a first start.
		Setup.instance = null;
		Aeronauts.gameThread = null;
		return Robolectric.buildActivity(Aeronauts.class).setup().get();
	}

	static void key(String k, java.util.function.BooleanSupplier then)
	{
		// Presses k, then waits for the condition and fails with the key in the message if it
		// never holds.
		Phone.key(k);
		DrawingTest.until("after key " + k, then);
	}

	@Test
	public void a_optionsAreStoredAndMoreGamesOpensThePortal() throws Exception
	{
		Aeronauts app = Phone.start();
		DrawingTest.until("language choice", () -> Aeronauts.loadScreen != null && Aeronauts.loadScreen.languageSequence);
		key("5", () -> Aeronauts.loadScreen != null && Aeronauts.loadScreen.soundSequence);
		key("5", () -> Aeronauts.loadScreen == null && Game.currentGameState == Game.STATE_MENU_MAIN && !Game.menuTransition);
		assertEquals(1, prefs().getInt("sound", -1));
		String englishOptions = Game.menuNames[2];
		// Two steps down the menu strip reach entry 2, and OK then enters state 4, the options
		// screen.
		key("6", () -> Game.currentSelectableMenu == 1);
		key("6", () -> Game.currentSelectableMenu == 2);
		key("5", () -> Game.currentGameState == 4 && !Game.menuTransition);
		// Key 6 changes the current option in RMS, and key 8 moves on to the next option: first
		// sound, then vibra, then lang.
		key("6", () -> RMS.getAsInteger("sound") == 0);
		Phone.key("8");
		Phone.wait(300);
		key("6", () -> RMS.getAsInteger("vibra") == 0);
		Phone.key("8");
		Phone.wait(300);
		key("6", () -> RMS.getAsInteger("lang") == 1);
		// The changes sit only in RMS until the menu is left; leaving with back writes all of them
		// at once.
		assertEquals("not stored before leaving", 1, prefs().getInt("sound", -1));
		key("back", () -> Game.currentGameState == Game.STATE_MENU_MAIN && !Game.menuTransition);
		assertEquals(0, prefs().getInt("sound", -1));
		assertEquals(0, prefs().getInt("vibra", -1));
		assertEquals(1, prefs().getInt("lang", -1));
		assertEquals(1, prefs().getInt("selected", -1));
		// The language switch also relabels the menu strip from the newly loaded strings.
		assertEquals("menu strip follows the language", Setup.strings[10], Game.menuNames[2]);
		assertNotEquals(englishOptions, Game.menuNames[2]);

		// Steps down until entry 6, whose OK opens a confirmation pop-up and starts nothing yet.
		while (Game.currentSelectableMenu != 6)
		{
			int was = Game.currentSelectableMenu;
			key("6", () -> Game.currentSelectableMenu != was);
		}
		key("5", () -> Game.showingPopUp && Game.currentGameState == Game.STATE_MENU_ABOUT_TO_EXIT_TO_MG);
		assertTrue(shadowOf(app).getNextStartedActivity() == null);
		Phone.key("5");
		// Only after the confirmation and the exit is the view intent with the portal link found
		// among the started activities.
		DrawingTest.until("confirmed More Games: the app exits", () -> Phone.exited);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.games.example", intent.getDataString());
	}

	@Test
	public void b_recordStoreKeepsIntsAndDataInThePrivatePreferences()
	{
		fresh();
		// first start: the defaults are written
		assertEquals(1, prefs().getInt("sound", -9));
		assertEquals(0, prefs().getInt("selected", -9));
		assertEquals(-1, prefs().getInt("sg", -9));
		// The sgv default holds 21 bytes.
		assertEquals(21, RMS.getAsData("sgv").length);
		assertTrue(RMS.load());

		RMS.put("ul", 7);
		RMS.put("sgv", new byte[] {1, 2, 3});
		RMS.save();
		assertEquals(7, prefs().getInt("ul", -9));
		RMS.put("ul", 8);
		RMS.put("sgv", new byte[] {9});
		RMS.put("sound", 0);
		// saveSingle writes only sound, so ul stays at its saved 7 although 8 was put.
		RMS.saveSingle("sound");
		assertEquals(0, prefs().getInt("sound", -9));
		assertEquals("saveSingle wrote another key", 7, prefs().getInt("ul", -9));
		// load replaces the in-memory values with the stored ones, which drops the unsaved 8 and
		// {9}.
		assertTrue(RMS.load());
		assertEquals(7, RMS.getAsInteger("ul"));
		assertArrayEquals(new byte[] {1, 2, 3}, RMS.getAsData("sgv"));

		prefs().edit().clear().commit();
		// On an empty store load reports false.
		assertFalse("load on an empty store", RMS.load());
	}

	@Test
	public void c_highscoreTableKeepsTenBestFirst()
	{
		fresh();
		HighscoreHandler table = new HighscoreHandler();
		// Fills ten rows with 1000 down to 100, so a score must beat the last row's 100 to get in.
		for (int i = 10; i >= 1; i--)
			table.add("P" + i, i * 100);
		assertFalse("equal to the last row", table.gotHighscore(100));
		assertTrue(table.gotHighscore(101));
		// 50 is below every row, so nothing changes and P1 stays last.
		table.add("LOW", 50);
		assertEquals("P1", HighscoreHandler.names[9]);
		// 550 goes in at index 5, between 600 and 500. This moves 500 to index 6 and pushes P1
		// out, so P2 becomes last.
		table.add("MID", 550);
		assertEquals("MID", HighscoreHandler.names[5]);
		assertEquals(500, HighscoreHandler.values[6]);
		assertEquals("P2", HighscoreHandler.names[9]);
		assertEquals(1000, HighscoreHandler.values[0]);

		String[] names = HighscoreHandler.names.clone();
		int[] values = HighscoreHandler.values.clone();
		table.storeData();
		// Emptying hs in memory means the rows can come back only from the stored copy that load
		// reads and a new handler unpacks into the static arrays.
		RMS.put("hs", new byte[0]);
		assertTrue(RMS.load());
		new HighscoreHandler();
		assertArrayEquals(names, HighscoreHandler.names);
		assertArrayEquals(values, HighscoreHandler.values);
	}

	@Test
	public void d_alertShowsTheErrorDialogAndPlatformRequestOpensTheLink()
	{
		Aeronauts app = fresh();
		Aeronauts.alert("disk full");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("disk full", shadowOf(dialog).getMessage().toString());

		// platformRequest returns false, and the view intent is started at once.
		assertFalse("the app need not exit first", app.platformRequest("http://www.games.example/x"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.games.example/x", intent.getDataString());
	}
}
