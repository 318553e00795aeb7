package com.SolveRix.ILoveThe2000s;

/**
 * One row of the Facebook friends' scoreboard.
 */
public class ScoreboardEntry
{
	/**
	 * The number of puzzles, which is the highest score. Guess.loadPuzzleList sets it.
	 */
	public static int listSize;
	
	private String id;
	private String name;
	private int score;
	
	public ScoreboardEntry(String id, String name, int score)
	{
		this.id = id;
		this.name = name;
		this.score = score;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getScore()
	{
		return score;
	}
}
