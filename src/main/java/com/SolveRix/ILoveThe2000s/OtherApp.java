package com.SolveRix.ILoveThe2000s;

import android.content.Context;

/**
 * An entry of the other-apps bar: a MoreApp of group 0 and price 0, with the id the list gives it.
 */
public class OtherApp extends MoreApp
{
	public long appID;
	
	public OtherApp(Context context, long appID, String appName, String iconName, String launch_PackageName)
	{
		super(context, 0, appName, iconName, launch_PackageName, 0);
		this.appID = appID;
	}
}
