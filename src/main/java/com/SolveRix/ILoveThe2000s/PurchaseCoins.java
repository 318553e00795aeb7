package com.SolveRix.ILoveThe2000s;

/**
 * One in-app product as priced by the billing service: a coin pack, or the premium upgrade with 0
 * coins.
 */
public class PurchaseCoins
{
	private String sku;
	private int id;
	private String name;
	private String price;
	private int coins;
	
	public PurchaseCoins(String sku, int id, String name, String price, int coins)
	{
		this.sku = sku;
		this.id = id;
		this.name = name;
		this.price = price;
		this.coins = coins;
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getPrice()
	{
		return price;
	}
	
	public String getStorePurchaseID()
	{
		return sku;
	}
	
	public int getCoinsCount()
	{
		return coins;
	}
}
