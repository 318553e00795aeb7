package com.SolveRix.ILoveThe2000s;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Plays the game's event sounds, 1 to 10 as Guess.playSound_* number them, while sound is enabled.
 */
public class SoundManager
{
	private static final int[] SOUNDS = {
		R.raw.letter_filled, R.raw.letter_undo_fill, R.raw.puzzle_incorrect, R.raw.puzzle_correct,
		R.raw.all_levels_completed, R.raw.remove_letter, R.raw.reveal_letter, R.raw.puzzle_skip,
		R.raw.reveal_cover, R.raw.coin_drop};
	
	private static boolean soundEnabled = true;
	
	private SoundPool soundPool;
	private int[] soundIDs = new int[SOUNDS.length];
	
	public SoundManager(Context context)
	{
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		for (int i = 0; i < SOUNDS.length; i++)
			soundIDs[i] = soundPool.load(context, SOUNDS[i], 1);
	}
	
	/**
	 * Plays sound n (1 to 10); an unknown n, or disabled sound, plays nothing.
	 */
	public void playSound(int n)
	{
		if (soundEnabled && n >= 1 && n <= soundIDs.length)
			soundPool.play(soundIDs[n - 1], 1, 1, 0, 0, 1);
	}
	
	public static void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
	}
	
	public static boolean isSoundEnabled()
	{
		return soundEnabled;
	}
}
