/*
 * Runs the game as an Android activity. On the first creation in a process, onCreate registers the
 * activity as Setup.instance, loads the stored settings through RMS (writing defaults when the
 * load fails) and makes the window full-screen; a later creation only restores focus, pressed keys
 * and audio. Either way one static GameThread builds the SurfaceView and then calls run() on its
 * own thread. run() creates the MainCanvas, loads the chosen language file, shows the LoadScreen,
 * creates the Game, loads the sounds and hands control to game.run(). The static fields (canvas,
 * game, key tables, screen size) are shared with the rest of the program.
 */
package BravoLio.Aeronauts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Aeronauts extends Activity
{


	public void exitApplication()
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		Aeronauts.logMessage("Main.onDestroy()");
		super.onDestroy();
		GameAudio.killAudio();
		Game.saveGPGameToRMS();

		// Ending the process clears every static field, so the next launch finds Setup.instance
		// and gameThread null and takes the full first-time path in onCreate.
		System.exit(0);
	}

	@Override
	protected void onPause()
	{
		Aeronauts.logMessage("Main.onPause()");
		super.onPause();
		// mainCanvas is only created inside run() on the game thread, so it can still be null if
		// the activity pauses before that point.
		if (mainCanvas != null)
		{
			mainCanvas.hideNotify();
		}
	}

	@Override
	protected void onResume()
	{
		Aeronauts.logMessage("Main.onResume()");
		super.onResume();
		if (mainCanvas != null)
		{
			mainCanvas.showNotify();
		}
	}

	@Override
	protected void onRestart()
	{
		Aeronauts.logMessage("Main.onRestart()");
		super.onRestart();
	}

	@Override
	protected void onStart()
	{
		Aeronauts.logMessage("Main.onStart()");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Aeronauts.logMessage("Main.onStop()");
		super.onStop();
	}

	public static void logMessage(String msg)
	{
	}

	public static String getLogMessages()
	{
		return null;
	}
	static GameThread gameThread;
	protected static final String RMS_SAVE_GAME_VARS = "sgv";
	protected static final String RMS_SAVE_GAME_ALL_TIME_POINTS = "sgac";
	protected static final String RMS_SAVE_GAME_CURRENT_CREDITS = "sgc";
	protected static final String RMS_SAVE_GAME_AVAILABLE = "sg";
	protected static final String RMS_SOUND = "sound";
	protected static final String RMS_VIBRA = "vibra";
	protected static final String RMS_LANG = "lang";
	protected static final String RMS_LANG_SEL = "selected";
	protected static final String RMS_UNLOCK_POS = "ul";
	/**
	 * Loading screen.
	 */
	protected static LoadScreen loadScreen;
	/**
	 * Main canvas.
	 */
	protected static MainCanvas mainCanvas;
	/**
	 * Game object for this application.
	 */
	protected static Game game;
	/**
	 * The key arrays below copy these values when the class is initialized, so changing a soft key
	 * code later does not change any array.
	 */
	static int Soft1 = -6;
	static int Soft2 = -7;
	static int Soft1a = -6;
	static int Soft2a = -7;
	static int Soft1b = -6;
	static int Soft2b = -7;
	static final int TEMPORARY_ERROR_FIXER = 1;
	static final int TEMPORARY_DEFAULT_COLOR = 0xAAAAAA;
	static final int TEMPORARY_ERROR_FIXER_2 = 0x777777;
	/**
	 * Small font object in the application.
	 */
	static final Font FONT_SMALL = Font.getFont(0, 0, 16, 0xFFFFFFFF);
	/**
	 * Small bold font object in the application.
	 */
	static final Font FONT_SMALL_BOLD = Font.getFont(0, 1, 16, 0xFFFFFFFF);
	/**
	 * Large font object in the application.
	 */
	static final Font FONT_LARGE = Font.getFont(0, 1, 30, 0xFFFFFFFF);
	/**
	 * The screen's width.
	 */
	protected static int SCREEN_WIDTH = 176;
	/**
	 * The screen's height.
	 */
	protected static int SCREEN_HEIGHT = 208;
	/**
	 * Each array lists every key code that counts as the same action, tested through checkKey; a
	 * repeated code in a list does no harm because the scan stops at the first match.
	 */
	public static int KEY_LEFT[] =
	{
		52, 11, -3
	};
	public static int KEY_RIGHT[] =
	{
		54, 13, -4
	};
	public static int KEY_UP[] =
	{
		50, 9, -1
	};
	public static int KEY_DOWN[] =
	{
		56, 15, -2
	};
	public static int KEY_POUND[] =
	{
		18
	};
	public static int KEY_STAR[] =
	{
		17
	};
	public static int KEY_INGAME_LEFT[] =
	{
		11, -3
	};
	public static int KEY_INGAME_RIGHT[] =
	{
		13, -4
	};
	public static int KEY_INGAME_FIRE[] =
	{
		12, 12, Soft1, Soft1a, Soft1b
	};
	public static int KEY_INGAME_PANIC_BRAKE[] =
	{
		15, -2
	};
	public static int KEY_INGAME_NITRO[] =
	{
		9, -1
	};
	public static int KEY_ENTER[] =
	{
		53
	};
	public static int KEY_LEFT_SOFTKEY[] =
	{
		Soft1, Soft1a, Soft1b, 12, 12
	};
	public static int KEY_RIGHT_SOFTKEY[] =
	{
		Soft2, Soft2a, Soft2b
	};
	public static int currentLoadings = 0;
	public static Random random = new Random();

	/**
	 * Check if a Java key code matches any of the candidates.
	 * @param key Java key code to check.
	 * @param keyList List of matching key codes to check for.
	 * @return <code>true</code> if the specified key is a match, or
	 *         <code>false</code> if no matches have been found.
	 */
	public static boolean checkKey(int key, int[] keyList)
	{
		// This is a linear scan: an empty list gives false. For example, checkKey(-4, KEY_RIGHT)
		// matches at index 2 and returns true.
		for (int i = 0; i < keyList.length; ++i)
		{
			if (keyList[i] == key)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Update <code>currentMem</code> with memory information.
	 */
	protected static void updateMem()
	{
		// The gc request comes first, so that total minus free counts as little collectable
		// garbage as the collector reclaims.
		Runtime.getRuntime().gc();
		currentMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	/**
	 * Display an alert message.
	 * @param message The message to include in the alert pop-up.
	 */
	public static void alert(String message)
	{
		// This needs Setup.instance, which onCreate sets first, and it may be called from any
		// thread, because showErrorDialog posts to the UI thread.
		Setup.instance.showErrorDialog(message);
	}
	protected static final String JAD_ATT_VERSION = "MIDlet-Version";

	protected static long currentMem;
	private Vibrator vibrator;

	protected static HighscoreHandler highscoreHandler;

	public String getAppProperty(String key)
	{
		// The value comes from this activity's private preferences, and an absent key gives null.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		return preferences.getString(key, null);
	}

	public String getVersionName()
	{
		// The version stays null when the package lookup fails.
		String version = null;
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{}
		return version;
	}

	public boolean platformRequest(String req)
	{
		// The browser opens beside the running app, so the app need not exit first.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(req)));
		return false;
	}

	public boolean vibrate(int duration)
	{
		// The vibrator service is fetched on the first call and reused afterwards.
		if (vibrator == null)
		{
			vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		}
		vibrator.vibrate(duration);
		return true;
	}

	public InputStream getResourceAsStream(String resName)
			throws IOException
	{
		// Asset paths are relative, so a leading slash is dropped: "/a.txt" opens "a.txt".
		return this.getAssets().open(resName.startsWith("/") ? resName.substring(1) : resName);
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A null Setup.instance marks the first creation in this process. When the activity is
		// recreated while the process lives, the static state is kept and the else branch runs.
		if (Setup.instance == null)
		{
			try
			{
				// This is set before anything that can fail, so that alert in the catch below can
				// reach this activity.
				Setup.instance = this;

				if (!RMS.load())
				{
					// Nothing saved yet, so store the default values
					RMS.put(RMS_SOUND, 1);
					RMS.put(RMS_VIBRA, 1);
					RMS.put(RMS_LANG, 0);
					RMS.put(RMS_LANG_SEL, 0);
					RMS.put(RMS_SAVE_GAME_VARS, new byte[21]);
					RMS.put(RMS_SAVE_GAME_ALL_TIME_POINTS, 0);
					RMS.put(RMS_SAVE_GAME_CURRENT_CREDITS, 0);
					RMS.put(RMS_SAVE_GAME_AVAILABLE, -1);
					RMS.put(RMS_UNLOCK_POS, 0);
					RMS.save();
				}

				highscoreHandler = new HighscoreHandler();

				// Both window calls must come before setContentView, which GameThread.recreateView
				// calls at the end of this method.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				alert(e.getMessage());
			}

			// Collect garbage
			System.gc();

		}

		else
		{
			// The game state survives recreation, so only the focus flag, the pressed keys and the
			// paused audio need restoring.
			Game.hasFocus = true;
			MainCanvas.resetPressed();
			GameAudio.resumePlay();
		}

		// Only one GameThread exists per process. A recreated activity gets a fresh SurfaceView
		// through recreateView, while the thread already running keeps going.
		if (gameThread == null)
		{
			gameThread = new GameThread(this);
		}
		else
		{
			gameThread.recreateView(this);
		}

	}
	private static final int DIALOG_ERROR = 1;
	private String errorMessage;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Any id other than DIALOG_ERROR returns null.
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_ERROR:
			// An empty message is set at build time so the dialog has a message area, which
			// onPrepareDialog fills with the current errorMessage each time the dialog is shown.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("Oh Noes")
					.setMessage("")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					})
					.setNegativeButton("Meh", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					});
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_ERROR:
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(errorMessage);
			break;
		}
	}

	public void showErrorDialog(String errorMessage)
	{
		// The text is stored before posting, and showDialog runs on the UI thread because errors
		// are also reported from the game thread.
		this.errorMessage = errorMessage;
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showDialog(DIALOG_ERROR);
			}
		});
	}

	public void run()
	{
		try
		{
			// This runs on the game thread, after the surface exists.
			mainCanvas = new MainCanvas();

			System.gc();

			try
			{
				Thread.sleep(1000);
				// A failing init is only printed, and loading continues.
				mainCanvas.init();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Then we want a loading screen. Create it, and make it happen!
			loadScreen = new LoadScreen();

			// The stored language index picks the code: index 0 gives "lan__" +
			// Game.languageCodes[0] + ".txt".
			Setup.loadLanguage("lan__" + Game.languageCodes[RMS.getAsInteger(RMS_LANG)] + ".txt");

			Game.languageOption = (short) RMS.getAsInteger(RMS_LANG);
			loadScreen.run();
			loadScreen.loadingSequence = true;

			// Base game class here.
			game = new Game();

			// Load, then let the base garbage collector take away the loading
			// screen.
			destroyLoadScreen();
			GameAudio.loadSounds();

			while (loadScreen != null)
			{

			}

			// From here on, game.run() holds the game thread.
			game.run();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			alert(e.getMessage());
		}
	}

	/**
	 * Free loading screen objects.
	 */
	protected static void destroyLoadScreen()
	{
		// This must not be called once loadScreen is already null, since destroy() would then
		// throw a NullPointerException.
		loadScreen.destroy();
		loadScreen = null;
	}
}
