/*
 * Manages the row of letter tiles that the player taps to fill the puzzle answer. Each
 * CharacterButton model in buttonList is paired, by index, with a Button looked up in the puzzle
 * view, and each model's shown or hidden status is kept in step with its Button's visibility. Taps
 * and the remove and reveal hints go through the Puzzel parent, which decides whether a character
 * can be placed; the panel then hides the tile. Answer-side actions call onClickAnswerCharacter
 * and onRevealWronglyFilledCharacter to bring tiles back or swap them, and setButtonList replaces
 * the models and repaints every Button from them.
 */
package com.SolveRix.ILoveThe2000s;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Random;

public class JumbleCharacterPanel
{
	private Puzzel parent;
	private RelativeLayout guiButtonsPanel;
	private ArrayList<CharacterButton> buttonList;
	/**
	 * Static, so one counter is shared by every panel; setButtonList advances it once per call.
	 */
	private static int animationIndex = 1;
	
	public JumbleCharacterPanel(Puzzel puzzel)
	{
		parent = puzzel;
		
		buttonList = new ArrayList<CharacterButton>();
		
		// Must be assigned before initButtonList, because getButton looks up each tile's Button
		// inside this view.
		guiButtonsPanel = parent.getMainPuzzleView();
		initButtonList();
	}
	
	public void initButtonList()
	{
		// getButton resolves only indexes 0 to 13, so TILE_COUNT must not exceed 14 or the lookup
		// returns null for the extra tiles.
		for (int index = 0; index < Puzzel.TILE_COUNT; index ++)
		{
			CharacterButton cButton = new CharacterButton();
			
			buttonList.add(cButton);
			
			initGuiButton(index);
		}
	}

	/**
	 * The listener captures only the index and looks up the model in buttonList at click time, so
	 * it keeps working on the new models after setButtonList swaps the list.
	 */
	private void initGuiButton(final int index)
	{
		final Button button = getButton(index);
		
		button.setVisibility(View.VISIBLE);
		
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hide the tile once it was placed in the answer
				if (onClickButton(index))
				{
					button.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * Succeeds only when the tile is not already hidden and the parent accepts its character;
	 * false is passed as the second argument, while the reveal hint passes true. The tile is
	 * marked hidden and the sound plays only after the parent accepts.
	 */
	private boolean onClickButton(int index)
	{
		boolean clicked = false;
		
		CharacterButton button = buttonList.get(index);
		
		if (
				(button != null)
				&&
				(!button.isStatus_Hidden())
				&&
				( parent.onClickJumbleButton(button, false) )
				)
		{
			button.markStatus_Hidden();
			
			Guess.playSound_LetterFilled();
			
			clicked = true;
		}
		
		return clicked;
	}
	
	// Returns false when no hidden tile with the same filled character exists.
	public boolean onClickAnswerCharacter(CharacterButton button)
	{
		boolean found = false;
		
		// Any hidden tile with the same filled character will do, because setButtonList gives
		// tiles with equal characters the same image.
		CharacterButton filledHiddenButton = findFirstHiddenButtonWithSameFilledCharacter(button.getFilledCharacter());
		
		// The tile with the same filled character was found
		if (filledHiddenButton != null)
		{
			filledHiddenButton.markStatus_Shown();
			
			Button guiButton = getButton(filledHiddenButton.getIndex());
			
			guiButton.setVisibility(View.VISIBLE);
			
			found = true;
		}
		
		return found;
	}
	
	/**
	 * Hides up to count randomly chosen shown tiles whose character is not correct and returns how
	 * many were hidden. For example, count 3 with only 2 such tiles returns 2, and a count of 0 or
	 * less returns 0.
	 */
	public int remove(int count)
	{
		int removedCount = 0;
		
		ArrayList<CharacterButton> theList = getRandomCharacterButtonsForRemove( count );
		
		for (CharacterButton characterButton : theList)
		{
			// The random list already holds at most count entries, so this only guards against
			// over-removal.
			if (removedCount >= count)
				break;
			
			if (
					(!characterButton.isFilledCharacterCorrect())
					&&
					(characterButton.isStatus_Shown())
					)
			{
				removedCount ++;
				
				// Hide the button from the panel
				characterButton.markStatus_Hidden();
				
				getButton( characterButton.getIndex() ).setVisibility(View.INVISIBLE);
			}
		}
		
		return removedCount;
	}
	
	/**
	 * Asks the parent to place randomly chosen shown, correct tiles as reveals. Any shortfall is
	 * passed on to answer slots holding correct characters, and then to slots holding wrong ones.
	 * For example, with count 3 and one tile accepted, revealCorrectlyFilledCharacters(2) is
	 * called; if it returns 1, revealWronglyFilledCharacters(1) covers the rest.
	 */
	public int reveal(int count)
	{
		int revealedCount = 0;
		
		ArrayList<CharacterButton> allList = getAllAvailableButtonsForReveal();
		
		while (
					(!allList.isEmpty())
					&&
					(revealedCount < count)
				)
		{
			// Removing the drawn entry means no tile is tried twice and the loop ends once the
			// list is exhausted.
			CharacterButton characterButton = allList.remove( getRandomNumber( allList.size() ) );
			
			if (
					(characterButton.isFilledCharacterCorrect())
					&&
					(characterButton.isStatus_Shown())
					)
			{
				// Set the fixed status
				characterButton.markStatus_Fixed();
				
				// Check if the tile is revealable
				if ( parent.onClickJumbleButton(characterButton, true) )
				{
					// Hide the tile from the panel
					characterButton.markStatus_Hidden();
					
					// The tile is marked fixed before the parent is asked, so the parent sees it
					// as a reveal. On refusal it is put back to shown so it stays selectable.
					getButton( characterButton.getIndex() ).setVisibility(View.INVISIBLE);
					
					revealedCount ++;
				}
				else
				{
					characterButton.markStatus_Shown();
				}
			}
			
		}//while (
		
		// Not reached revealedCount
		if (revealedCount < count)
		{
			// Reveal from answer tiles filled with correct characters
			revealedCount += parent.revealCorrectlyFilledCharacters(count - revealedCount);
		}
		
		// Not reached revealedCount
		if (revealedCount < count)
		{
			// Reveal from answer tiles filled with wrong characters
			revealedCount += parent.revealWronglyFilledCharacters(count - revealedCount);
		}
		
		return revealedCount;
	}
	
	// This is used to fix the wrongly filled tile of the answer
	public boolean onRevealWronglyFilledCharacter(CharacterButton button)
	{
		// The wrong character in the answer came from a tile that is now hidden, and the expected
		// character sits on a shown tile. The swap hides the expected tile and shows the wrong
		// one, so the number of visible tiles stays the same. If either tile is missing, nothing
		// changes and the method returns false.
		boolean swapped = false;
		
		// The tile with the filled character
		CharacterButton wrongButton = findFirstHiddenButtonWithSameFilledCharacter(button.getFilledCharacter());
		
		// The tile with the expected character
		CharacterButton candidateButton = findFirstShownButtonWithSameFilledCharacter(button.getExpectedCharacter());
		
		if (
				(candidateButton != null) // Both should not be null!
				&&
				(wrongButton != null)
				)
		{
			// Hide the correct tile
			candidateButton.markStatus_Hidden();
			getButton(candidateButton.getIndex()).setVisibility(View.INVISIBLE);
			
			// Show the wrong tile
			wrongButton.markStatus_Shown();
			Button wrongGuiButton = getButton(wrongButton.getIndex());
			wrongGuiButton.setVisibility(View.VISIBLE);		
			
			swapped = true;
			
		}
		
		return swapped;
	}
	
	// Note:
	// Return the first tile that has same filled character. Not necessarily contains the same expected character.
	private CharacterButton findFirstHiddenButtonWithSameFilledCharacter(char filledCharacter)
	{
		// Scans in list order, so the lowest matching position wins; the result is null when
		// nothing matches.
		CharacterButton returningButton = null;
		
		for (CharacterButton button : buttonList)
		{
			if (
					(button.isFilledCharacterSame(filledCharacter))
					&&
					(button.isStatus_Hidden())
					)
			{
				returningButton = button;
				break;
			}
		}
		
		return returningButton;
	}
	
	private CharacterButton findFirstShownButtonWithSameFilledCharacter(char filledCharacter)
	{
		CharacterButton returningButton = null;
		
		for (CharacterButton button : buttonList)
		{
			if (
					(button.isFilledCharacterSame(filledCharacter))
					&&
					(button.isStatus_Shown())
					)
			{
				returningButton = button;
				break;
			}
		}
		
		return returningButton;
	}
	
	/**
	 * In this class, only this method sets each Button's letter image, and it sets visibility from
	 * each model's status. Buttons that getButton cannot resolve are skipped. Click sounds are
	 * turned off because onClickButton plays its own sound.
	 */
	public void setButtonList(ArrayList<CharacterButton> buttons)
	{
		this.buttonList = buttons;
		
		for (CharacterButton characterButton : buttons)
		{
			Button guiButton = getButton( characterButton.getIndex() );
			
			if (guiButton != null)
			{
				guiButton.setBackgroundResource( getCharacterButtonResourceId(characterButton.getFilledCharacter()) );
				
				if (characterButton.isStatus_Shown())
				{
					guiButton.setVisibility(View.VISIBLE);
				}
				else
				{
					guiButton.setVisibility(View.INVISIBLE);
				}
				
				guiButton.setSoundEffectsEnabled(false);
			}	
		}
		
		// Cycles between 1 and 11
		animationIndex ++;
		// Goes from 11 back to 1, so the values stay between 1 and 11.
		if (animationIndex > 11)
			animationIndex = 1;
	}
	
	/**
	 * Maps a tile index to its layout id; any index other than 0 to 13 returns null.
	 */
	private Button getButton(int index)
	{
		Button button = null;
		
		switch (index)
		{
			case 0 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button));
						break;
			
			case 1 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button1));
						break;
						
			case 2 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button2));
						break;
						
			case 3 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button3));
						break;
						
			case 4 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button4));
						break;
						
			case 5 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button5));
						break;
						
			case 6 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button6));
						break;
						
			case 7 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button7));
						break;
						
			case 8 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button8));
						break;
			
			case 9 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button9));
						break;
						
			case 10 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button10));
						break;
						
			case 11 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button11));
						break;
			
			case 12 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button12));
						break;
		
			case 13 : 	button = ((Button) guiButtonsPanel.findViewById(R.id.button13));
						break;
		}
		
		return button;
	}

	/**
	 * Draws up to count distinct tiles at random, with no repeats, from the removable ones.
	 */
	private ArrayList<CharacterButton> getRandomCharacterButtonsForRemove(int count)
	{
		ArrayList<CharacterButton> returnList = new ArrayList<CharacterButton>();
		
		ArrayList<CharacterButton> allList = getAllAvailableButtonsForRemove();
		
		while (
					(returnList.size() < count)
					&&
					(!allList.isEmpty())
				)
		{
			returnList.add( allList.remove( getRandomNumber(allList.size()) ) );
		}
		
		return returnList;
	}
	
	private ArrayList<CharacterButton> getAllAvailableButtonsForRemove()
	{
		ArrayList<CharacterButton> list = new ArrayList<CharacterButton>();
		
		for (CharacterButton characterButton : buttonList)
		{
			// Empty or wrongly filled buttons can be removed
			if (
					(!characterButton.isFilledCharacterCorrect())
					&&
					(characterButton.isStatus_Shown())
					)
			{
				list.add(characterButton);
			}
		}
		
		return list;
	}
	
	public boolean hasButtonsForRemove()
	{
		return !(getAllAvailableButtonsForRemove().isEmpty());
	}
	
	private ArrayList<CharacterButton> getRandomCharacterButtonsForReveal(int count)
	{
		ArrayList<CharacterButton> returnList = new ArrayList<CharacterButton>();
		
		ArrayList<CharacterButton> allList = getAllAvailableButtonsForReveal();
		
		while (
				(returnList.size() < count)
				&&
				(!allList.isEmpty())
			)
		{
			returnList.add( allList.remove( getRandomNumber(allList.size()) ) );
		}
		
		return returnList;
	}
	
	private ArrayList<CharacterButton> getAllAvailableButtonsForReveal()
	{
		ArrayList<CharacterButton> list = new ArrayList<CharacterButton>();
		
		for (CharacterButton characterButton : buttonList)
		{
			// Correctly filled buttons should be revealed
			if (
					(characterButton.isFilledCharacterCorrect())
					&&
					(characterButton.isStatus_Shown())
					)
			{
				list.add(characterButton);
			}
		}
		
		return list;
	}
	
	public boolean hasButtonsForReveal()
	{
		return !(getAllAvailableButtonsForReveal().isEmpty());
	}
	
	/**
	 * Returns a value from 0 to limit minus 1; limit must be positive, and the callers only pass
	 * the size of a non-empty list.
	 */
	private int getRandomNumber(int limit)
	{
		Random random = new Random();
		
		return random.nextInt(limit);
	}
	
	/**
	 * Letters match either case, so 'q' and 'Q' give the same image, while digits map to the kb
	 * images.
	 */
	static int getCharacterButtonResourceId(char character)
	{
		int id;
		
		switch (character)
		{		
			case 'a' :
			case 'A' : 	id = R.drawable.a;
						break;
						
			case 'b' :
			case 'B' : 	id = R.drawable.b;
						break;
		
			case 'c' :
			case 'C' : 	id = R.drawable.c;
						break;
						
			case 'd' :
			case 'D' : 	id = R.drawable.d;
						break;
		
			case 'e' :
			case 'E' :  id = R.drawable.e;
						break;
						
			case 'f' :
			case 'F' : 	id = R.drawable.f;
						break;
						
			case 'g' :
			case 'G' :	id = R.drawable.g;
						break;
						
			case 'h' :
			case 'H' :  id = R.drawable.h;
						break;
			
			case 'i' :
			case 'I' :  id = R.drawable.i;
			            break;
			            
			case 'j' :
			case 'J' : 	id = R.drawable.j;
						break;
			
			case 'k' :
			case 'K' : 	id = R.drawable.k;
						break;
			
			case 'l' :
			case 'L' : 	id = R.drawable.l;
						break;
						
			case 'm' :
			case 'M' : 	id = R.drawable.m;
						break;
		
			case 'n' :
			case 'N' : 	id = R.drawable.n;
						break;
						 
			case 'o' :
			case 'O' : 	id = R.drawable.o;
						break;
						
			case 'p' :
			case 'P' : 	id = R.drawable.p;
						break;
						
			case 'q' :
			case 'Q' : 	id = R.drawable.q;
						break;
		
			case 'r' :
			case 'R' : 	id = R.drawable.r;
						break;
						
			case 't' :
			case 'T' : 	id = R.drawable.t;
						break;
						
			case 'u' :
			case 'U' : 	id = R.drawable.u;
						break;
						
			case 'v' :
			case 'V' : 	id = R.drawable.v;
						break;
						
			case 'w' :
			case 'W' : 	id = R.drawable.w;
						break;
						
			case 'x' :
			case 'X' : 	id = R.drawable.x;
						break;
						
			case 'y' :
			case 'Y' : 	id = R.drawable.y;
						break;
						
			case 'z' :
			case 'Z' : 	id = R.drawable.z;
						break;
						
			case '0' : 	id = R.drawable.kb0;
						break;
			case '1' : 	id = R.drawable.kb1;
						break;
			case '2' : 	id = R.drawable.kb2;
						break;
			case '3' : 	id = R.drawable.kb3;
						break;
			case '4' : 	id = R.drawable.kb4;
						break;
			case '5' : 	id = R.drawable.kb5;
						break;
			case '6' : 	id = R.drawable.kb6;
						break;
			case '7' : 	id = R.drawable.kb7;
						break;
			case '8' : 	id = R.drawable.kb8;
						break;
			case '9' : 	id = R.drawable.kb9;
						break;
						
			// 'S' and any other character use the "s" drawable
			default : 	id = R.drawable.s;
						break;
		}
		
		return id;
	}
}
