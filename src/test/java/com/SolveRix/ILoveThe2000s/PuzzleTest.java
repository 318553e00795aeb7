/*
 * Drives the puzzle screen the way a player does and checks coins, sounds and saved state. The
 * helpers read Puzzel's button strings, where records are split by <CHARACTER_BUTTON> and fields
 * by <DATA>. Field 1 is a tile's index, field 2 its letter, and field 4 is "0" while the tile is
 * on show. tap and solve are shared with FacebookTest. Each test starts from the first puzzle,
 * Shrek, with 150 coins, unless savedGame first stores another index and balance.
 */
package com.SolveRix.ILoveThe2000s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PuzzleTest extends GameTest
{
	private static List<String[]> records(String buttons)
	{
		List<String[]> list = new ArrayList<String[]>();
		// A string that begins with the separator splits into a leading empty record, which is
		// skipped.
		for (String record : buttons.split("<CHARACTER_BUTTON>"))
			if (record.length() > 0)
				list.add(record.split("<DATA>"));
		return list;
	}
	
	/** The answer slots' letters, '.' for an empty slot. */
	static String slots()
	{
		StringBuilder slots = new StringBuilder();
		for (String[] slot : records(Puzzel.getButtons_Answer()))
			slots.append(slot[2].equals(" ") ? "." : slot[2]);
		return slots.toString();
	}
	
	/** The letters of the tiles on show. */
	static String shownTiles()
	{
		StringBuilder tiles = new StringBuilder();
		for (String[] tile : records(Puzzel.getButtons_Jumble()))
			if (tile[4].equals("0"))
				tiles.append(tile[2]);
		return tiles.toString();
	}
	
	/** Taps the first tile on show with the letter, as the player does. */
	static void tap(Guess guess, char letter)
	{
		for (String[] tile : records(Puzzel.getButtons_Jumble()))
			if (tile[2].charAt(0) == letter && tile[4].equals("0"))
			{
				int i = Integer.parseInt(tile[1]);
				// Tile 0 has the id button and tile n the id button followed by n, e.g. button3
				// for index 3.
				View button = guess.findViewById(guess.getResources().getIdentifier(i == 0 ? "button" : "button" + i, "id", guess.getPackageName()));
				// Fails if a record marked on show belongs to a view that is hidden.
				assertEquals(View.VISIBLE, button.getVisibility());
				button.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no tile " + letter);
	}
	
	static void solve(Guess guess)
	{
		// Letters are tapped in answer order, e.g. SPIDERMAN2 for the last level.
		for (char letter : Puzzel.answerWithOutSpace.toCharArray())
			tap(guess, letter);
	}
	
	/** A tile on show that is not in the answer. */
	private static char filler()
	{
		// Tapping such letters fills slots without ever completing the answer.
		for (char letter : shownTiles().toCharArray())
			if (Puzzel.answerWithOutSpace.indexOf(letter) < 0)
				return letter;
		throw new AssertionError("no filler");
	}
	
	static boolean played(int sound) throws Exception
	{
		Field manager = Guess.class.getDeclaredField("soundManager");
		manager.setAccessible(true);
		Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		// soundManager is read as a static field, hence get(null).
		return shadowOf((SoundPool) pool.get(manager.get(null))).wasResourcePlayed(sound);
	}
	
	static void savedGame(int puzzleIndex, int coins)
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("Guess", Context.MODE_PRIVATE).edit()
			.putInt("PUZZLE_INDEX", puzzleIndex).putInt("COINS", coins).commit();
	}
	
	private void play()
	{
		start();
		click(R.id.btnplay);
	}
	
	@Test
	public void rightAnswerPaysAndMovesOn() throws Exception
	{
		play();
		assertEquals("Shrek", Puzzel.currentPuzzleString);
		assertEquals("Movie", text(R.id.puzzle_category));
		assertEquals(14, shownTiles().length());
		solve(guess);
		// 150 plus the full reward of 10 gives 160.
		assertEquals(160, Guess.coins);
		assertEquals("Correct! You get 10 coins", latestToast());
		assertTrue(played(R.raw.puzzle_correct) && played(R.raw.coin_drop));
		assertEquals("iPod", Puzzel.currentPuzzleString);
		assertEquals("Level 2", text(R.id.puzzle_level));
		assertEquals("Gadget", text(R.id.puzzle_category));
		// The next answer, iPod, starts with four empty slots.
		assertEquals("....", slots());
	}
	
	@Test
	public void wrongAnswerChangesNothingAndLettersGoBack() throws Exception
	{
		play();
		// Five fillers fill all five slots of SHREK with a wrong answer.
		for (int i = 0; i < 5; i++)
			tap(guess, filler());
		assertTrue(played(R.raw.puzzle_incorrect));
		assertEquals("Shrek", Puzzel.currentPuzzleString);
		assertEquals(150, Guess.coins);
		assertFalse(slots().contains("."));
		
		String tiles = shownTiles();
		((ViewGroup) guess.findViewById(R.id.puzzle_answer_row1)).getChildAt(0).performClick();
		// Tapping the first slot empties it and returns its tile, so one more tile is on show.
		assertEquals("." + slots().substring(1), slots());
		assertEquals(tiles.length() + 1, shownTiles().length());
		assertTrue(played(R.raw.letter_undo_fill));
	}
	
	@Test
	public void coversLowerTheReward()
	{
		play();
		click(R.id.puzzle_cover1);
		click(R.id.puzzle_cover3);
		assertEquals(View.INVISIBLE, guess.findViewById(R.id.puzzle_cover1).getVisibility());
		assertTrue(Puzzel.imageCover1Revealed && Puzzel.imageCover3Revealed && !Puzzel.imageCover2Revealed);
		// Each revealed cover takes 2 from the reward of 10: two covers leave 6, and 150 plus 6
		// gives 156.
		assertEquals("Reward: 6", text(R.id.puzzle_reward));
		solve(guess);
		assertEquals(156, Guess.coins);
		assertEquals("Correct! You get 6 coins", latestToast());
	}
	
	@Test
	public void revealFillsOnlyASlotThatExpectsTheLetter()
	{
		play();
		char wrong = filler();
		tap(guess, wrong);
		click(R.id.puzzle_reveal);
		// A reveal costs 20, so 150 becomes 130.
		assertEquals(130, Guess.coins);
		String slots = slots();
		// The wrongly filled first slot is left alone, and exactly one of the other slots gets its
		// SHREK letter.
		assertEquals(wrong, slots.charAt(0));
		int filled = 0;
		for (int i = 1; i < 5; i++)
			if (slots.charAt(i) != '.')
			{
				assertEquals("SHREK".charAt(i), slots.charAt(i));
				filled++;
			}
		assertEquals(1, filled);
	}
	
	@Test
	public void revealRepairsAWronglyFilledSlotThatThenStays()
	{
		play();
		for (int i = 0; i < 5; i++)
			tap(guess, filler());
		String wrong = slots();
		click(R.id.puzzle_reveal);
		assertEquals(130, Guess.coins);
		// Only the first slot is corrected to S, and its wrong letter goes back among the tiles.
		assertEquals("S" + wrong.substring(1), slots());
		assertTrue(shownTiles().indexOf(wrong.charAt(0)) >= 0);
		
		((ViewGroup) guess.findViewById(R.id.puzzle_answer_row1)).getChildAt(0).performClick();
		// A revealed letter stays when its slot is tapped.
		assertEquals('S', slots().charAt(0));
	}
	
	@Test
	public void revealAddsUpTilesAndAnswerPlacesToTheCountAsked() throws Exception
	{
		play();
		tap(guess, 'S');
		for (int i = 0; i < 3; i++)
			tap(guess, filler());
		String wrong = slots();
		Field panel = Puzzel.class.getDeclaredField("jumblePanel");
		panel.setAccessible(true);
		// The slots hold S, three fillers and an empty slot. The count of 3 is met by the correct
		// S, an H put over a filler and a K in the empty slot, giving SH, two fillers, then K.
		assertEquals(3, ((JumbleCharacterPanel) panel.get(guess.findViewById(R.id.puzzle))).reveal(3));
		assertEquals("SH" + wrong.substring(2, 4) + "K", slots());
	}
	
	@Test
	public void removeHidesOnlyLettersNotInTheAnswer()
	{
		play();
		String before = shownTiles();
		click(R.id.puzzle_remove);
		// Remove costs 10 and hides three tiles, none of them a letter of SHREK.
		assertEquals(140, Guess.coins);
		String after = shownTiles();
		assertEquals(before.length() - 3, after.length());
		for (char letter : "SHREK".toCharArray())
			assertTrue(after.indexOf(letter) >= 0);
	}
	
	@Test
	public void notEnoughCoinsChargesNothing()
	{
		savedGame(0, 15);
		play();
		String tiles = shownTiles();
		// With 15 coins, reveal and skip are refused and nothing changes.
		click(R.id.puzzle_reveal);
		click(R.id.puzzle_skip);
		assertEquals(15, Guess.coins);
		assertEquals(".....", slots());
		click(R.id.puzzle_remove);
		assertEquals(5, Guess.coins);
		// The first remove takes 10, leaving 5; a second remove is refused and the coins store
		// opens.
		click(R.id.puzzle_remove);
		assertEquals(5, Guess.coins);
		assertEquals(tiles.length() - 3, shownTiles().length());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.coinsStore));
	}
	
	@Test
	public void skipAsksThenMovesOn() throws Exception
	{
		play();
		click(R.id.puzzle_skip);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Each skip costs 70, taking 150 to 80 and then to 10; after the neutral button, the next
		// skip asks nothing and dontShowSkipPuzzleDialog is set.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(80, Guess.coins);
		assertEquals("iPod", Puzzel.currentPuzzleString);
		assertTrue(played(R.raw.puzzle_skip));
		
		click(R.id.puzzle_skip);
		assertEquals(10, Guess.coins);
		assertEquals("Harry Potter", Puzzel.currentPuzzleString);
		assertTrue(Guess.dontShowSkipPuzzleDialog);
	}
	
	@Test
	public void lastLevelThenPlayAgain() throws Exception
	{
		savedGame(4, 150);
		play();
		// Index 4 is the last level; its answer breaks after 9 letters, so the second answer row
		// holds only the 2.
		assertEquals("SPIDERMAN2", Puzzel.answerWithOutSpace);
		assertEquals(9, Puzzel.splitAt);
		assertEquals(1, ((ViewGroup) guess.findViewById(R.id.puzzle_answer_row2)).getChildCount());
		solve(guess);
		assertTrue(played(R.raw.all_levels_completed));
		assertNotNull(guess.findViewById(R.id.mainView));
		
		click(R.id.btnplay);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming starts the game over at level 1.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Shrek", Puzzel.currentPuzzleString);
		assertEquals("Level 1", text(R.id.puzzle_level));
	}
	
	@Test
	public void progressIsKeptAcrossARestart()
	{
		play();
		tap(guess, 'S');
		tap(guess, filler());
		click(R.id.puzzle_cover2);
		String slots = slots();
		String tiles = Puzzel.getButtons_Jumble();
		
		// The restart pauses the activity, which saves the slots, tiles and covers.
		restart();
		click(R.id.btnplay);
		assertEquals(slots, slots());
		assertEquals(tiles, Puzzel.getButtons_Jumble());
		assertEquals(View.INVISIBLE, guess.findViewById(R.id.puzzle_cover2).getVisibility());
		assertEquals(View.VISIBLE, guess.findViewById(R.id.puzzle_cover1).getVisibility());
		// One revealed cover leaves a reward of 8.
		assertEquals("Reward: 8", text(R.id.puzzle_reward));
		assertEquals("Level 1", text(R.id.puzzle_level));
	}
}
