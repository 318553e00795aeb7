/*
 * Runs one puzzle at a time on a layout built from XML. initPanel wires the buttons, cover views,
 * answer rows and tile panel, and must run before loadPuzzle, which uses them. loadPuzzle resumes
 * the puzzle held in the statics or has newPuzzle create one, then draws the picture, covers,
 * labels, tiles and slots. Tile taps reach onClickJumbleButton, which fills answerButtons and
 * posts checkAnswer; a right answer or a skip clears currentPuzzleString and calls loadPuzzle
 * again. The two button lists are saved and restored as strings through the getButtons_ and
 * setButtons_ methods.
 */
package com.SolveRix.ILoveThe2000s;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The puzzle screen: the entry's picture under 4 covers, the answer slots and the hint buttons.
 * The 14 tiles are drawn by JumbleCharacterPanel. The puzzle in progress is kept in statics, so
 * Guess can save and restore it before any Puzzel exists.
 */
public class Puzzel extends LinearLayout
{
	/**
	 * loadPuzzle treats a jumble list of any other size as no saved puzzle and starts a new one.
	 */
	static final int TILE_COUNT = 14;
	/**
	 * The number of tiles asked of the panel per remove; coins are taken only if it removes at
	 * least one.
	 */
	private static final int REMOVE_COUNT = 3;
	
	/**
	 * Empty means no puzzle is in progress, so loadPuzzle draws the next entry.
	 */
	public static String currentPuzzleString = "";
	/**
	 * The level number minus one, used as the category index.
	 */
	public static int type;
	public static String answerWithOutSpace = "";
	/**
	 * The count of answer characters before the entry's first space; 0 keeps the answer on one
	 * row.
	 */
	public static int splitAt;
	public static boolean imageCover1Revealed;
	public static boolean imageCover2Revealed;
	public static boolean imageCover3Revealed;
	public static boolean imageCover4Revealed;
	/**
	 * Both lists are replaced as a whole by newPuzzle and the setters; jumblePanel receives the
	 * jumble list in loadPuzzle.
	 */
	private static ArrayList<CharacterButton> answerButtons = new ArrayList<CharacterButton>();
	private static ArrayList<CharacterButton> jumbleButtons = new ArrayList<CharacterButton>();
	
	private Guess guess;
	private JumbleCharacterPanel jumblePanel;
	private View[] covers;
	private LinearLayout answerRow1;
	private LinearLayout answerRow2;
	private LinearLayout otherApps;
	
	public Puzzel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The hosting context has to be the Guess activity, or this cast throws.
		guess = (Guess) context;
	}
	
	public static void setButtons_Answer(String buttons)
	{
		answerButtons = getButtonList(buttons);
	}
	
	public static String getButtons_Answer()
	{
		return getButtonListString(answerButtons);
	}
	
	public static void setButtons_Jumble(String buttons)
	{
		jumbleButtons = getButtonList(buttons);
	}
	
	public static String getButtons_Jumble()
	{
		return getButtonListString(jumbleButtons);
	}
	
	private static String getButtonListString(ArrayList<CharacterButton> buttons)
	{
		StringBuilder buttonListString = new StringBuilder();
		for (CharacterButton button : buttons)
		{
			// Each record is prefixed by the marker, so getButtonList sees an empty piece before
			// the first one.
			buttonListString.append("<CHARACTER_BUTTON>");
			buttonListString.append(button.getButtonString());
		}
		return buttonListString.toString();
	}
	
	private static ArrayList<CharacterButton> getButtonList(String buttonListString)
	{
		ArrayList<CharacterButton> buttons = new ArrayList<CharacterButton>();
		for (String button : buttonListString.split("<CHARACTER_BUTTON>"))
		{
			if (button.length() == 0)
				continue;
			// data[0] is the empty text before the first <DATA>, so the fields are at 1 to 4.
			// Example: "<DATA>2<DATA> <DATA>A<DATA>0" is slot 2, empty, expecting A, shown. An
			// empty input string gives an empty list.
			String[] data = button.split("<DATA>");
			buttons.add(new CharacterButton(data[1], data[2], data[3], data[4]));
		}
		return buttons;
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
	{
		return MoreApps.decodeSampledBitmapFromResource(res, resId, reqWidth, reqHeight);
	}
	
	public RelativeLayout getMainPuzzleView()
	{
		return guess.getMainPuzzleView();
	}
	
	public void initPanel()
	{
		findViewById(R.id.puzzle_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				guess.loadMainView();
			}
		});
		findViewById(R.id.puzzle_coins).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				guess.showCoinStoreDialog();
			}
		});
		covers = new View[] {findViewById(R.id.puzzle_cover1), findViewById(R.id.puzzle_cover2),
				findViewById(R.id.puzzle_cover3), findViewById(R.id.puzzle_cover4)};
		for (int i = 0; i < covers.length; i++)
		{
			// A final copy of i for the listener; indexes 0 to 3 match the cover flags 1 to 4.
			final int cover = i;
			covers[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					revealCover(cover);
				}
			});
		}
		findViewById(R.id.puzzle_reveal).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onReveal();
			}
		});
		findViewById(R.id.puzzle_remove).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onRemove();
			}
		});
		findViewById(R.id.puzzle_skip).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onSkip();
			}
		});
		findViewById(R.id.puzzle_shareFB).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Facebook gets a bitmap decoded with a requested size of 200 by 200, while
				// Twitter gets only the resource id.
				guess.checkAndSharePuzzleOnFaceBook(getShareText(),
						decodeSampledBitmapFromResource(getResources(), guess.getImageResourceID(currentPuzzleString), 200, 200));
			}
		});
		findViewById(R.id.puzzle_shareTwitter).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				guess.sharePuzzleOnTwitter(getShareText(), guess.getImageResourceID(currentPuzzleString));
			}
		});
		answerRow1 = (LinearLayout) findViewById(R.id.puzzle_answer_row1);
		answerRow2 = (LinearLayout) findViewById(R.id.puzzle_answer_row2);
		otherApps = (LinearLayout) findViewById(R.id.puzzle_otherApps);
		loadOtherApps();
		jumblePanel = new JumbleCharacterPanel(this);
	}
	
	/**
	 * For a player without premium: the other apps not yet installed; "New!" shows while some
	 * were not looked at.
	 */
	private void loadOtherApps()
	{
		// Premium players get no icons at all, and the bar is hidden.
		if (guess.premiumVersion)
		{
			upgradeToPremiumVersion();
			return;
		}
		final View newApps = findViewById(R.id.puzzle_newApps);
		newApps.setVisibility(guess.hasUncheckedOtherApps() ? View.VISIBLE : View.GONE);
		for (final OtherApp app : guess.getNonInstalledOtherAppList())
		{
			ImageView icon = new ImageView(getContext());
			icon.setImageBitmap(app.imageIcon);
			icon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The app is marked before the badge is recomputed, so tapping the last
					// unchecked app hides the badge.
					app.checked = true;
					newApps.setVisibility(guess.hasUncheckedOtherApps() ? View.VISIBLE : View.GONE);
					guess.onClickOtherApp(app.appID);
				}
			});
			otherApps.addView(icon);
		}
	}
	
	public void upgradeToPremiumVersion()
	{
		otherApps.setVisibility(View.GONE);
	}
	
	public void setCoinsCountToTextView()
	{
		((Button) findViewById(R.id.puzzle_coins)).setText(guess.getCoinCountString());
	}
	
	/**
	 * Brings back the puzzle in progress exactly as it was, or else starts the next entry. When
	 * every level is done it goes back to the main menu.
	 */
	public void loadPuzzle()
	{
		// Resumes only when there is both a current entry and a full set of 14 tiles. After
		// nextPuzzle has cleared the entry, this branch always draws a new one.
		if (currentPuzzleString.length() == 0 || jumbleButtons.size() != TILE_COUNT)
		{
			String entry = guess.getNextPuzzle();
			currentPuzzleString = entry;
			// An empty entry from getNextPuzzle means none is left.
			if (entry.length() == 0)
			{
				Guess.playSound_All_levels_Completed();
				guess.loadMainView();
				return;
			}
			newPuzzle(entry);
		}
		((ImageView) findViewById(R.id.puzzle_image)).setImageResource(guess.getImageResourceID(currentPuzzleString));
		// Cover visibility comes from the static flags, so a resumed puzzle keeps its revealed
		// covers.
		boolean[] revealed = getCoversRevealed();
		for (int i = 0; i < covers.length; i++)
			covers[i].setVisibility(revealed[i] ? View.INVISIBLE : View.VISIBLE);
		((TextView) findViewById(R.id.puzzle_category)).setText(guess.getCategory(type));
		((TextView) findViewById(R.id.puzzle_level)).setText("Level " + guess.getLevelCountString());
		setCoinsCountToTextView();
		showReward();
		jumblePanel.setButtonList(jumbleButtons);
		showAnswer();
	}
	
	/**
	 * The answer is the entry upper-cased without spaces and hyphens; its second row starts at the
	 * entry's first space. The tiles are its characters plus filler letters that are not in it.
	 */
	private void newPuzzle(String entry)
	{
		// The level string must be numeric; level 3 gives type 2.
		type = Integer.parseInt(guess.getLevelCountString()) - 1;
		answerWithOutSpace = entry.toUpperCase().replaceAll("[\\s-]", "");
		int space = entry.indexOf(' ');
		// Hyphens are dropped from the first word too, so splitAt counts in answer characters.
		// Example: "SUN-UP BLUE SKY" gives the answer SUNUPBLUESKY and splitAt 5. Only the first
		// space splits, so later words stay on row two.
		splitAt = space < 0 ? 0 : entry.substring(0, space).replaceAll("-", "").length();
		imageCover1Revealed = imageCover2Revealed = imageCover3Revealed = imageCover4Revealed = false;
		
		answerButtons = new ArrayList<CharacterButton>();
		for (int i = 0; i < answerWithOutSpace.length(); i++)
			answerButtons.add(new CharacterButton(i, ' ', answerWithOutSpace.charAt(i)));
		
		Random random = new Random();
		StringBuilder tiles = new StringBuilder(answerWithOutSpace);
		// Fillers are random letters absent from the answer and may repeat among themselves.
		while (tiles.length() < TILE_COUNT)
		{
			char filler = (char) ('A' + random.nextInt(26));
			if (answerWithOutSpace.indexOf(filler) < 0)
				tiles.append(filler);
		}
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < TILE_COUNT; i++)
			order.add(i);
		// Shuffling positions rather than letters keeps track of each tile's origin: a tile from
		// below the answer length expects its own letter, and a filler expects ' '. Example: for
		// BLUESKY, positions 0 to 6 are answer letters and 7 to 13 are fillers.
		Collections.shuffle(order, random);
		jumbleButtons = new ArrayList<CharacterButton>();
		for (int i = 0; i < TILE_COUNT; i++)
		{
			int from = order.get(i);
			char character = tiles.charAt(from);
			jumbleButtons.add(new CharacterButton(i, character, from < answerWithOutSpace.length() ? character : ' '));
		}
	}
	
	private void showAnswer()
	{
		answerRow1.removeAllViews();
		answerRow2.removeAllViews();
		answerRow2.setVisibility(splitAt > 0 ? View.VISIBLE : View.GONE);
		int size = (int) Guess.convertDpToPixel(32, getContext());
		for (final CharacterButton slot : answerButtons)
		{
			Button button = new Button(getContext());
			button.setBackgroundResource(slot.isEmpty() ? R.drawable.slot_empty : JumbleCharacterPanel.getCharacterButtonResourceId(slot.getFilledCharacter()));
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onClickAnswer(slot);
				}
			});
			(splitAt > 0 && slot.getIndex() >= splitAt ? answerRow2 : answerRow1).addView(button, new LinearLayout.LayoutParams(size, size));
		}
	}
	
	/**
	 * A filled slot that is not fixed sends its letter back to a tile.
	 */
	private void onClickAnswer(CharacterButton slot)
	{
		// The panel is asked only about filled, unfixed slots, and the slot is cleared only if the
		// panel takes the letter back.
		if (!slot.isEmpty() && !slot.isStatus_Fixed() && jumblePanel.onClickAnswerCharacter(slot))
		{
			slot.setFilledCharacter(' ');
			Guess.playSound_LetterUndoFill();
			showAnswer();
		}
	}
	
	/**
	 * Puts the tile's character into the first empty slot; in reveal mode only into an empty slot
	 * that expects it, which is then fixed. The answer is checked once the tap is done.
	 */
	public boolean onClickJumbleButton(CharacterButton tile, boolean reveal)
	{
		for (CharacterButton slot : answerButtons)
		{
			// A normal tap fills the leftmost empty slot whatever it expects; a reveal tap skips
			// to an empty slot expecting that letter. Returning false tells the caller nothing was
			// placed.
			if (slot.isEmpty() && (!reveal || slot.getExpectedCharacter() == tile.getFilledCharacter()))
			{
				slot.setFilledCharacter(tile.getFilledCharacter());
				if (reveal)
					slot.markStatus_Fixed();
				showAnswer();
				checkAnswerAfterTheTap();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fixes, left to right, up to count slots whose letter is already right, without changing any
	 * letter, and returns how many it fixed. With count 2 and three such slots, only the first two
	 * are fixed.
	 */
	public int revealCorrectlyFilledCharacters(int count)
	{
		int revealed = 0;
		for (CharacterButton slot : answerButtons)
		{
			if (revealed < count && !slot.isStatus_Fixed() && slot.isFilledCharacterCorrect())
			{
				slot.markStatus_Fixed();
				revealed++;
			}
		}
		showAnswer();
		return revealed;
	}
	
	public int revealWronglyFilledCharacters(int count)
	{
		int revealed = 0;
		for (CharacterButton slot : answerButtons)
		{
			// A wrong slot is corrected only when the panel accepts it, and the count returned
			// includes only those.
			if (revealed < count && !slot.isEmpty() && !slot.isFilledCharacterCorrect() && jumblePanel.onRevealWronglyFilledCharacter(slot))
			{
				slot.setFilledCharacter(slot.getExpectedCharacter());
				slot.markStatus_Fixed();
				revealed++;
			}
		}
		showAnswer();
		return revealed;
	}
	
	/**
	 * The tile's panel finishes the tap first, since a right answer loads the next puzzle's tiles.
	 */
	private void checkAnswerAfterTheTap()
	{
		// post queues the check on this view's message queue, so it runs after the current event
		// is handled.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				checkAnswer();
			}
		});
	}
	
	/**
	 * Once every slot is filled: a right answer pays by covers revealed, posts the score and moves
	 * to the next puzzle; a wrong one only plays the incorrect sound.
	 */
	private void checkAnswer()
	{
		// While any slot is empty nothing happens, not even a sound.
		for (CharacterButton slot : answerButtons)
			if (slot.isEmpty())
				return;
		for (CharacterButton slot : answerButtons)
		{
			if (!slot.isFilledCharacterCorrect())
			{
				Guess.playSound_PuzzleIncorrect();
				return;
			}
		}
		// Counted before nextPuzzle, whose newPuzzle resets the cover flags, so both the coins and
		// the message use this puzzle's covers.
		int coversRevealed = getCoversRevealedCount();
		Guess.playSound_PuzzleCorrect();
		guess.addCoins_PuzzleCompleted(coversRevealed);
		Guess.playSound_CoinDrop();
		guess.checkAndPostScore();
		guess.notifyUser_Coin("Correct! You get " + guess.getPuzzleComplete_CoinRewards(coversRevealed) + " coins");
		nextPuzzle();
	}
	
	private void nextPuzzle()
	{
		// Clearing the entry makes loadPuzzle take its new-puzzle branch.
		currentPuzzleString = "";
		loadPuzzle();
	}
	
	private void revealCover(int cover)
	{
		// Any index other than 0 to 2 sets the fourth flag.
		if (cover == 0) imageCover1Revealed = true;
		else if (cover == 1) imageCover2Revealed = true;
		else if (cover == 2) imageCover3Revealed = true;
		else imageCover4Revealed = true;
		covers[cover].setVisibility(View.INVISIBLE);
		Guess.playSound_RevealCover();
		showReward();
	}
	
	private boolean[] getCoversRevealed()
	{
		return new boolean[] {imageCover1Revealed, imageCover2Revealed, imageCover3Revealed, imageCover4Revealed};
	}
	
	private int getCoversRevealedCount()
	{
		int count = 0;
		for (boolean revealed : getCoversRevealed())
			if (revealed)
				count++;
		return count;
	}
	
	private void showReward()
	{
		((TextView) findViewById(R.id.puzzle_reward)).setText("Reward:" + guess.getPuzzleComplete_CoinRewards_String(getCoversRevealedCount()));
	}
	
	private void onReveal()
	{
		// Coins are checked first and deducted only when the panel reports a revealed letter. The
		// answer is then checked, since the reveal may complete it.
		if (!Guess.hasEnoughCoinsForReveal())
			guess.showCoinStoreDialog();
		else if (jumblePanel.reveal(1) > 0)
		{
			guess.deductCoinsReveal();
			Guess.playSound_RevealLetter();
			setCoinsCountToTextView();
			checkAnswerAfterTheTap();
		}
	}
	
	private void onRemove()
	{
		if (!Guess.hasEnoughCoinsForRemove())
			guess.showCoinStoreDialog();
		else if (jumblePanel.hasButtonsForRemove() && jumblePanel.remove(REMOVE_COUNT) > 0)
		{
			guess.deductCoinsRemove();
			Guess.playSound_RemoveLetter();
			setCoinsCountToTextView();
		}
	}
	
	/**
	 * Asks first unless the player turned the dialog off, which the dialog itself can do.
	 */
	private void onSkip()
	{
		if (!Guess.hasEnoughCoinsForSkip())
		{
			guess.showCoinStoreDialog();
			return;
		}
		// The flag is static and is also set by the dialog's middle button. Coins are checked only
		// before the dialog, and Cancel just closes it.
		if (Guess.dontShowSkipPuzzleDialog)
		{
			skip();
			return;
		}
		new AlertDialog.Builder(getContext())
			.setTitle("Skip puzzle")
			.setMessage("Skip this puzzle for " + Guess.COINS_DEDUCT_SKIP + " coins?")
			.setPositiveButton("Skip", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					skip();
				}
			})
			.setNeutralButton("Skip, don't ask again", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Guess.dontShowSkipPuzzleDialog = true;
					skip();
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}
	
	private void skip()
	{
		guess.deductCoinsSkip();
		Guess.playSound_PuzzleSkip();
		nextPuzzle();
	}
	
	private String getShareText()
	{
		return "Can you guess this " + guess.getCategory(type) + "? I am at level " + guess.getLevelCountString() + ".";
	}
}
