package BravoLio.Aeronauts;

import android.media.MediaPlayer;

/**
 * Holds one MediaPlayer per SFX index. At most one of them plays at a time.
 */
class GameAudio
{

	

	public static final int SFX_TITLE = 0;
	public static final int SFX_PICKUP = 1;
	public static final int SFX_MAGNET = 2;
	public static final int SFX_FUEL = 3;
	public static final int SFX_HIT = 4;
	public static final int SFX_EXPLOSION = 5;
	public static final int SFX_SHOT = 6;
	public static final int SFX_ZAP = 7;
	public static final int SFX_NITRO = 8;

	protected static MediaPlayer currentPlayer;

	private static boolean audioKilled = false;
	protected static long interruptTimeStamp = 0;
	protected static MediaPlayer sounds[] = new MediaPlayer[9];

	protected static boolean loadSounds()
	{
		try
		{
			int soundId = 0;
			for (int i = 0; i < sounds.length; i++)
			{
				
				// Maps each SFX index to a raw resource. The array size of 9 must cover SFX 0 to
				// 8, and nitro reuses the hit sound.
				if( i== SFX_TITLE)
					soundId = R.raw.title;
				if( i== SFX_PICKUP)
					soundId = R.raw.pickup02_1;
				if( i== SFX_FUEL)
					soundId = R.raw.pad_fuel03;
				if( i== SFX_MAGNET)
					soundId = R.raw.magnet02;
				if( i== SFX_HIT)
					soundId = R.raw.bump03;
				if( i== SFX_EXPLOSION)
					soundId = R.raw.explosion01;
				if( i== SFX_SHOT)
					soundId = R.raw.shot01;
				if( i== SFX_ZAP)
					soundId = R.raw.electricity01_1;
				if( i== SFX_NITRO)
					soundId = R.raw.bump03;
				
				
				sounds[i] = MediaPlayer.create(Setup.instance, soundId);		
			}
		}
		catch (Exception e)
		{
			// The result is always true. Slots not reached before a failure stay null.
			return true;
		}
		return true;
	}
	/**
	 * Play a specific sound.
	 * @param soundNo Number of the sound to play.
	 * @return <code>true</code> if the sound has been handled,
	 *         <code>false</code> if sound is disabled or another sound is still playing.
	 */
	public static boolean playSound(int soundNo)
	{
		if (RMS.getAsInteger(Aeronauts.RMS_SOUND) == 0 || !Game.hasFocus || audioKilled)
		{
			return false;
		}

		if (soundNo < sounds.length)
		{
			try
			{
				// A playing sound is never cut off. The title sound loops, so while it plays every
				// other request returns false.
				if (currentPlayer != null && currentPlayer.isPlaying())
					return false;
				
				sounds[soundNo].start();
				if (soundNo == SFX_TITLE)
					sounds[soundNo].setLooping(true);
				currentPlayer = sounds[soundNo];
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
			}
		}
		return true;
	}

	protected static void interruptPlay()
	{
		if (RMS.getAsInteger(Aeronauts.RMS_SOUND) == 0 || audioKilled)
			return;
		if (currentPlayer != null && currentPlayer.isPlaying())
		{
			try
			{
			// Paused, not stopped: a stopped player cannot be started again by resumePlay.
			currentPlayer.pause();
			
			}catch(Exception e) {}
		}

	}

	protected static void resumePlay()
	{
		// Nothing resumes while the game state is above STATE_MENU_MAIN.
		if (RMS.getAsInteger(Aeronauts.RMS_SOUND) == 0 || Game.currentGameState > Game.STATE_MENU_MAIN || audioKilled)
			return;
		try
		{
			if(currentPlayer != null)
			{
				currentPlayer.start();
			}
		}
		catch (Exception e)
		{}
		return;
	}

	public static void killAudio()
	{
		audioKilled = true;
		// The flag is set first so that play and resume calls are refused from now on.
		stopSounds();
	}

	public static boolean stopSounds()
	{

		try
		{

			for (int i = 0; i < sounds.length; i++)
			{

				if (sounds[i] != null)
				{
					// A stopped MediaPlayer cannot be started again without preparing it, so each
					// slot is released and rebuilt by loadSounds below.
					sounds[i].stop();
					sounds[i].release();
					sounds[i] = null;
				}

			}
			currentPlayer = null;
			loadSounds();
		}
		catch (Exception e)
		{
			return true;
		}

		return true;
	}

}
