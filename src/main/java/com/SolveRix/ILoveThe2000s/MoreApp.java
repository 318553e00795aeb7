package com.SolveRix.ILoveThe2000s;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * One entry in the other-apps list. The constructor resolves the icon and the installed state
 * right away.
 */
public class MoreApp
{
	public String appName;						// App name
	public String launch_PackageName;			// Package name to launch the app
	public String iconName;        
	public Bitmap imageIcon;					// App icon from resources or SD card
	public boolean installed;					// Installed in the device or not
	public int group;							// Group number of the app
	public boolean checked;
	public float price;  
	   
	Context context;
	public MoreApp(Context context, int group, String appName, String iconName, String launch_PackageName, float price)
	{
		this.context = context;
		this.group = group;
		this.appName = appName;
		this.launch_PackageName = launch_PackageName;
		this.iconName = iconName;
		this.price = price;
		
		// Load the image
		setImageIcon();
		
		// Set the App installed or not
		setAppInstalledOrNot();
	}
	
	/**
	 * Icons are looked up in this order: a drawable named after iconName in lowercase, then the
	 * same name with an "oa" prefix, then a PNG in SD_File_Directory on external storage. An
	 * unknown name gives id 0, whose decode fails and returns null, so the next source is tried.
	 */
	public void setImageIcon()
	{
		// Check local apps icons
		int resourceID = context.getResources().getIdentifier( iconName.toLowerCase(), "drawable", context.getPackageName() );
	    	    
	    imageIcon = MoreApps.decodeSampledBitmapFromResource(context.getResources(), resourceID, 60, 60);        
	    
	    // Check icons with the "oa" prefix
	    if (imageIcon == null)
	    {
	    	resourceID = context.getResources().getIdentifier( "oa" + iconName.toLowerCase(), "drawable", context.getPackageName() );
	    	    
		    imageIcon = MoreApps.decodeSampledBitmapFromResource(context.getResources(), resourceID, 60, 60);     
	    }
	    
	    // Check SD Card
	    if (imageIcon == null)
		{
			File root = Environment.getExternalStorageDirectory();
		    String filePath = root.getAbsolutePath() + "/" + MoreApps.SD_File_Directory + "/" +  iconName + ".png";
		    imageIcon = BitmapFactory.decodeFile(filePath);
		}
	}
	
	// Check app installed or not
	private void setAppInstalledOrNot()
	{
		// NameNotFoundException is how a missing package is detected.
		PackageManager packageManager = context.getPackageManager();
		
		try 
		{
			packageManager.getPackageInfo(launch_PackageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		
	}
	
	public boolean isThisApp()
	{
		return launch_PackageName.equals(context.getPackageName());
	}
	
	public boolean isSameGroup(int group)
	{
		return this.group == group;
	}
	
	// Show pay or install
	public String getLaunchAction() 
	{
		// Installed gives "OPEN". Not installed with price 0 gives "INSTALL". A price of 0.99
		// gives "US$ 0.99", and 1 gives "US$ 1.0".
		return installed ? "OPEN" : (price == 0) ? "INSTALL" : "US$ " + price;
	}
	
	public boolean isAppIdentical(MoreApp app)
	{
		// All three fields are compared ignoring case.
		return appName.equalsIgnoreCase(app.appName)
				&&
				launch_PackageName.equalsIgnoreCase(app.launch_PackageName)
				&&
				iconName.equalsIgnoreCase(app.iconName);
	}
	
	// Key will be Group * Name
	public String getSortKey()
	{
		// For example, group 3 and "Quiz" give "3*Quiz". Keys sort as strings, so group 10 comes
		// before group 2. Two entries with the same group and name share one key.
		return String.valueOf(group) + "*" + appName;
	}

}
