package com.SolveRix.ILoveThe2000s;

import java.util.ArrayList;

/**
 * A coin reward record, keyed by type and id: 0 Facebook login ("fb_log_in"), 1 friend invite
 * (friend id), 2 other-app install (package name), 3 and 4 puzzle shares on Facebook and Twitter
 * (puzzle answer), 5 premium upgrade ("UPV"). Guess saves the records through getRecordString.
 */
public class CoinReward
{
	private static final byte STATUS_PENDING = 0;
	private static final byte STATUS_REWARDED = 1;
	
	private static final int[] COINS_BY_TYPE = {100, 50, 100, 3, 2, 200};
	
	private String id;
	private String name;
	private byte type;
	private byte status;
	private ArrayList<CoinReward> otherCoinRewards = new ArrayList<CoinReward>();
	
	public CoinReward(String id, String name, byte type)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.status = STATUS_PENDING;
	}
	
	/**
	 * Restores a record written by getRecordString: id, name, type and status.
	 */
	public CoinReward(String id, String name, String type, String status)
	{
		this(id, name, Byte.parseByte(type));
		this.status = Byte.parseByte(status);
	}
	
	public static CoinReward getCoinReward_FBLogIN()
	{
		return new CoinReward("fb_log_in", "Facebook login", (byte) 0);
	}
	
	public static CoinReward getCoinReward_ShareOnFB(String puzzleAnswer, int puzzleIndex)
	{
		return new CoinReward(puzzleAnswer, String.valueOf(puzzleIndex), (byte) 3);
	}
	
	public static CoinReward getCoinReward_ShareOnTwitter(String puzzleAnswer, int puzzleIndex)
	{
		return new CoinReward(puzzleAnswer, String.valueOf(puzzleIndex), (byte) 4);
	}
	
	public static CoinReward getCoinReward_UpgradeToPremiumVersion()
	{
		return new CoinReward("UPV", "Premium version", (byte) 5);
	}
	
	/**
	 * "<DATA>id<DATA>name<DATA>type<DATA>status"; the status, never empty, comes last.
	 */
	public String getRecordString()
	{
		return "<DATA>" + id + "<DATA>" + name + "<DATA>" + type + "<DATA>" + status;
	}
	
	public boolean isSameType(byte type)
	{
		return this.type == type;
	}
	
	public boolean isSameId(String id)
	{
		return this.id.equals(id);
	}
	
	public byte getType()
	{
		return type;
	}
	
	public boolean isStatus_Pending()
	{
		return status == STATUS_PENDING;
	}
	
	/**
	 * Marks this record and every merged one rewarded, so none is paid twice.
	 */
	public void setStatusRewarded()
	{
		status = STATUS_REWARDED;
		for (CoinReward coinReward : otherCoinRewards)
			coinReward.status = STATUS_REWARDED;
	}
	
	public int getCoinsAward()
	{
		int coins = COINS_BY_TYPE[type];
		for (CoinReward coinReward : otherCoinRewards)
			coins += COINS_BY_TYPE[coinReward.type];
		return coins;
	}
	
	/**
	 * Merges a later pending reward of the same type into this one, so one notification pays for
	 * both. A record already merged, or this one itself, is not merged again.
	 */
	public void addOtherCoinRewards(CoinReward coinReward)
	{
		if (coinReward == this || !coinReward.isSameType(type) || !coinReward.isStatus_Pending())
			return;
		for (CoinReward other : otherCoinRewards)
			if (other == coinReward)
				return;
		otherCoinRewards.add(coinReward);
	}
	
	public String getUserNotification()
	{
		int count = otherCoinRewards.size() + 1;
		String coins = getCoinsAward() + " coins";
		switch (type)
		{
			case 0:	return "You logged into facebook and got " + coins;
			case 1:	return count == 1 ? name + " accepted your invitation. You got " + coins :
						count + " friends accepted your invitation. You got " + coins;
			case 2:	return count == 1 ? "Thanks for installing " + name + ". You got " + coins :
						"Thanks for installing " + count + " apps. You got " + coins;
			case 3:	return "Puzzle shared on facebook. You got " + coins;
			case 4:	return "Puzzle shared on twitter. You got " + coins;
			default: return "Thanks for upgrading to the premium version. You got " + coins;
		}
	}
}
