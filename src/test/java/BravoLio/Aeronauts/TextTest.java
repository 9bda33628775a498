/*
 * Checks the language setup. At first start a choice of two languages is shown; 6 switches to the
 * second language and 5 confirms, which stores and applies it. The German strings then fill
 * Setup.strings and the menu strip. Each language file is also read straight from the assets, to
 * compare with what loadLanguage produced and to check that the instruction picture tags refer to
 * sprites with enough frames.
 */
package BravoLio.Aeronauts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** lang.txt, the language files and the language choice at the first start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextTest
{
	/** The lines of a language file as stored: UTF-16 LE after the FF FE mark. */
	static String[] lines(String file) throws Exception
	{
		byte[] b = Setup.instance.getAssets().open(file).readAllBytes();
		// The file must begin with the FF FE byte-order mark; the remaining bytes are decoded as
		// UTF-16 LE.
		assertTrue(file + " lacks the FF FE mark", (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE);
		String s = new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
		// Drops one trailing newline, and the -1 limit keeps trailing empty entries, so a file of
		// 90 lines gives exactly 90 strings.
		return s.substring(0, s.length() - (s.endsWith("\n") ? 1 : 0)).split("\n", -1);
	}

	@Test
	public void a_firstStartAsksForTheLanguageAndUsesIt() throws Exception
	{
		Phone.start();
		DrawingTest.until("language choice", () -> Aeronauts.loadScreen != null && Aeronauts.loadScreen.languageSequence);
		assertEquals(2, Game.availableLanguages.length);
		String shown = Game.languageNames[Game.languageOption];
		// 6 moves the choice to the other language, and 5 confirms it.
		Phone.key("6");
		DrawingTest.until("other language", () -> Game.languageOption == 1);
		assertNotEquals(shown, Game.languageNames[Game.languageOption]);
		Phone.key("5");
		DrawingTest.until("sound question", () -> Aeronauts.loadScreen != null && Aeronauts.loadScreen.soundSequence);
		SharedPreferences prefs = Setup.instance.getPreferences(Context.MODE_PRIVATE);
		assertEquals("next start asks again", 1, prefs.getInt("selected", -1));
		assertEquals(1, prefs.getInt("lang", -1));
		Phone.key("back");
		DrawingTest.until("main menu", () -> Aeronauts.loadScreen == null && Game.currentGameState == Game.STATE_MENU_MAIN);

		String[] en = lines("lan__en.txt"), de = lines("lan__de.txt");
		assertNotEquals(en[10], de[10]);
		assertEquals(de[10], Setup.strings[10]);
		assertEquals("menu strip", de[10], Game.menuNames[2]);

		// Pictures in the instructions: frames 6-10 of entry 5 and 1-5 of entry 6 are shown.
		for (String[] language : new String[][] {en, de})
		{
			// Entry 9 is the instructions text, and each IMG tag in it names a sprite index.
			Matcher tag = Pattern.compile("<IMG=\"(\\d+)\"").matcher(language[9]);
			int tags = 0;
			for (; tag.find(); tags++)
			{
				int n = Integer.parseInt(tag.group(1));
				assertTrue("no picture " + n, n < Game.spriteArray.length);
				// Sprite 5 needs more than 10 frames and sprite 6 more than 5, because frames up
				// to those numbers are drawn; any other sprite needs at least one.
				assertTrue("frames of picture " + n, Game.spriteArray[n].frameCount > (n == 5 ? 10 : n == 6 ? 5 : 0));
			}
			assertTrue("instructions without pictures", tags > 0);
		}
	}

	@Test
	public void b_langTxtAndBothLanguageFilesLoad() throws Exception
	{
		StorageTest.fresh();
		// checkLang fills the codes and names from lang.txt. MOREGAMES_URL is cleared first, so
		// only checkMoreGames can set it again.
		Setup.checkLang("lang.txt");
		assertArrayEquals(new String[] {"en", "de"}, Game.languageCodes);
		assertArrayEquals(new String[] {"English", "Deutsch"}, Game.languageNames);
		Game.MOREGAMES_URL = null;
		Setup.checkMoreGames();
		assertEquals("http://www.games.example", Game.MOREGAMES_URL);

		for (String code : Game.languageCodes)
		{
			String[] lines = lines("lan__" + code + ".txt");
			assertEquals(code + " strings", 90, lines.length);
			Setup.loadLanguage("lan__" + code + ".txt");
			for (int i = 0; i < 90; i++)
			{
				// loadLanguage strips carriage returns and turns a literal backslash-n into a
				// newline. Entries 55 to 60 are blank in both languages, and no other entries are.
				assertEquals(code + " " + i, lines[i].replace("\r", "").replace("\\n", "\n"), Setup.strings[i]);
				assertEquals(code + " " + i + " empty", i >= 55 && i <= 60, Setup.strings[i].trim().isEmpty());
			}
		}
	}
}
