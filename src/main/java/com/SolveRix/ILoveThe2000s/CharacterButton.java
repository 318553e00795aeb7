package com.SolveRix.ILoveThe2000s;

/**
 * One letter place of the puzzle: a jumbled tile, or a slot of the answer. The filled character is
 * what it shows (' ' for an empty slot) and the expected one what belongs there (' ' for a filler
 * tile). Fixed marks a revealed slot, which can't be sent back.
 */
public class CharacterButton
{
	private static final byte STATUS_SHOWN = 0;
	private static final byte STATUS_HIDDEN = 1;
	private static final byte STATUS_FIXED = 2;
	
	private int index;
	private char filledCharacter = ' ';
	private char expectedCharacter = ' ';
	private byte status = STATUS_SHOWN;
	
	public CharacterButton()
	{
	}
	
	public CharacterButton(int index, char filledCharacter, char expectedCharacter)
	{
		this.index = index;
		this.filledCharacter = filledCharacter;
		this.expectedCharacter = expectedCharacter;
	}
	
	/**
	 * Restores a record written by getButtonString: index, filled, expected and status.
	 */
	public CharacterButton(String index, String filledCharacter, String expectedCharacter, String status)
	{
		this(Integer.parseInt(index), filledCharacter.charAt(0), expectedCharacter.charAt(0));
		this.status = Byte.parseByte(status);
	}
	
	/**
	 * "<DATA>index<DATA>filled<DATA>expected<DATA>status"; the status, never empty, comes last.
	 */
	public String getButtonString()
	{
		return "<DATA>" + index + "<DATA>" + filledCharacter + "<DATA>" + expectedCharacter + "<DATA>" + status;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public char getFilledCharacter()
	{
		return filledCharacter;
	}
	
	public void setFilledCharacter(char filledCharacter)
	{
		this.filledCharacter = filledCharacter;
	}
	
	public char getExpectedCharacter()
	{
		return expectedCharacter;
	}
	
	public boolean isEmpty()
	{
		return filledCharacter == ' ';
	}
	
	public boolean isFilledCharacterSame(char character)
	{
		return filledCharacter == character;
	}
	
	public boolean isFilledCharacterCorrect()
	{
		return filledCharacter == expectedCharacter;
	}
	
	public boolean isStatus_Shown()
	{
		return status == STATUS_SHOWN;
	}
	
	public boolean isStatus_Hidden()
	{
		return status == STATUS_HIDDEN;
	}
	
	public boolean isStatus_Fixed()
	{
		return status == STATUS_FIXED;
	}
	
	public void markStatus_Shown()
	{
		status = STATUS_SHOWN;
	}
	
	public void markStatus_Hidden()
	{
		status = STATUS_HIDDEN;
	}
	
	public void markStatus_Fixed()
	{
		status = STATUS_FIXED;
	}
}
