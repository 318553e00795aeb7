/*
 * Builds the list of other apps to promote from an XML catalogue. A file under external storage is
 * tried first, and the bundled raw resource is used only if that file is absent or fails to read.
 * Both sources go through the same pull parser, which turns each App element into a MoreApp, drops
 * entries in the caller's group or with this app's own package, and orders the rest through a
 * TreeMap keyed by getSortKey. The bitmap helpers decode icons downsampled to near a requested
 * size.
 */
package com.SolveRix.ILoveThe2000s;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MoreApps
{
	private Context context;
	
	// List of more_apps.xml
	public ArrayList<MoreApp> moreAppsList;
	
	/**
	 * Also used by MoreApp to find icon files in the same directory.
	 */
	public static String SD_File_Directory = "DINS";
	
	public MoreApps(Context context)
	{
		this.context = context;
		moreAppsList = new ArrayList<MoreApp>();
	}
	
	// Load the more apps from the SD card file or more_apps.xml
	// Exclude same group app
	public void loadOtherAppsList(int group)
	{
		// A fresh list on each call, so repeated loads do not pile up entries.
		moreAppsList = new ArrayList<MoreApp>();
		
		boolean success = loadOtherAppsFromSD(group);
	
		if (!success)
		{
			// Entries are added only after a whole parse succeeds, so a failed read from the file
			// leaves the list empty before this fallback runs.
			loadOtherAppsFromResource(group);
		}
	}
	
	// Load from res/raw/more_apps.xml
	public void loadOtherAppsFromResource(int group)
	{
		// Read and parse errors are swallowed here, leaving the list as it was.
		InputStream resourceStream = context.getResources().openRawResource(R.raw.more_apps);
		
		try 
		{
			ArrayList<MoreApp> entries = parseOtherAppsXML(context, resourceStream, group);
			
			moreAppsList.addAll(entries);
		}
		catch (XmlPullParserException e)
		{
			
		}
		catch (IOException e)
		{
			
		}
		finally
		{	
			if (resourceStream != null)
			{
				try 
				{
					resourceStream.close();
				} 
				catch (IOException e) 
				{
					
				}
			}
		}
	}
	
	// Load from SD card /Directory/guess_the_icon_apps_android.xml
	public boolean loadOtherAppsFromSD(int group)
	{
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root.getAbsolutePath() + "/" + SD_File_Directory + "/guess_the_icon_apps_android.xml");
		
		// Returns false when the file is absent or any read or parse error occurs, letting the
		// caller fall back. A file that parses but contains no apps still returns true, so the
		// resource list is not loaded.
		if (file.exists())
		{
			FileReader fileReader = null;
			
			try 
			{
				fileReader = new FileReader(file);
				
				ArrayList<MoreApp> entries = parseOtherAppsXML(context, fileReader, group);
				
				moreAppsList.addAll(entries);
			}
			catch (FileNotFoundException e) 
			{
				return false;
			}
			catch (XmlPullParserException e) 
			{
				return false;
			} 
			catch (IOException e) 
			{
				return false;
			}
			finally
			{
				if (fileReader != null)
				{
					try 
					{
						fileReader.close();
					}
					catch (IOException e)
					{
						
					}
				}	
			}
			
			return true;
		}
		
		return false;
	}
	
	// Parse </App> from InputStream
	public static ArrayList<MoreApp> parseOtherAppsXML(Context context, InputStream in, int group) throws XmlPullParserException, IOException 
	{	    
		XmlPullParser parser = Xml.newPullParser();
	    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	    // With a null encoding, the parser works out the encoding itself; nextTag then moves to
	    // the root start tag, so the reader begins inside the root.
	    parser.setInput(in, null);
	    parser.nextTag();
	    return readOtherAppsXML(context, parser, group);
	}

	// Parse </App> from Reader => FileReader
	public static ArrayList<MoreApp> parseOtherAppsXML(Context context, Reader in, int group) throws XmlPullParserException, IOException 
	{
		XmlPullParser parser = Xml.newPullParser();
	    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	    parser.setInput(in);
	    parser.nextTag();
	    return readOtherAppsXML(context, parser, group);
	}
	
	private static ArrayList<MoreApp> readOtherAppsXML(Context context, XmlPullParser parser, int group) throws XmlPullParserException, IOException 
	{
	    ArrayList<MoreApp> list = new ArrayList<MoreApp>();
	    
	    // Keys compare as text, so group 10 sorts before group 2. A repeated key, meaning the same
	    // group and name, keeps the last entry read.
	    TreeMap<String,MoreApp> sortMap = new TreeMap<String,MoreApp>();
	    
	    // Stops at the root's end tag; children other than App are skipped whole.
	    while (parser.next() != XmlPullParser.END_TAG) 
	    {
	        if (parser.getEventType() != XmlPullParser.START_TAG) 
	        {
	            continue;
	        }
	        
	        String name = parser.getName();
	        
	        // Starts by looking for the entry tag
	        if ( (name != null) && name.equals("App") ) 
	        {
	        	MoreApp app = readOtherEntry(context, parser, name);
	        	
	        	// Exclude apps of the same group and this app
	        	if ( 
	        			(app != null)
	        			&&
	        			(!app.isSameGroup(group))
	        			&&
	        			(!app.isThisApp())
	        	   )
	        	{
	        		sortMap.put(app.getSortKey(), app);
	        	}
	        	
	        } 
	        else 
	        {
	            skip(parser);
	        }
	    }
	    
	    list.addAll(sortMap.values());
	    
	    return list;
	}

	// Parses the contents Name, Group, Image, Package and Price using a certain tag.
	// If the tag was none of these it just skips it.
	private static MoreApp readOtherEntry(Context context, XmlPullParser parser, String tag) throws XmlPullParserException, IOException 
	{
		MoreApp app = null;
		
		// Throws unless the parser is at the start tag of the entry.
		parser.require(XmlPullParser.START_TAG, null, tag);
	    
		// Group and price stay 0 when their elements are absent.
		int group = 0;
		String appName = null;	
		String image = null;	
		String packageName = null;
		float price = 0;	
		
	    while (parser.next() != XmlPullParser.END_TAG) 
	    {
	        if (parser.getEventType() != XmlPullParser.START_TAG) 
	        {
	            continue;
	        }
	        
	        String name = parser.getName();
	        
	        if (name.equals("Name")) 
	        {
	            appName = readString(parser);
	        } 
	        else if (name.equals("Group")) 
	        {
	            group = readInt(parser);
	        }else if (name.equals("Image")) 
	        {
	            image = readString(parser);
	        } 
	        else if (name.equals("Package")) 
	        {
	            packageName = readString(parser);
	        } 
	        else if (name.equals("Price")) 
	        {
	            price = readFloat(parser);
	        } 
	        else 
	        {
	            skip(parser);
	        }
	    }
	    
	    // Image and price are optional
	    if ( (appName != null) && (packageName != null) )
	    {
	    	app = new MoreApp(context, group, appName, image, packageName, price);
	    }
    
    	return app;
	}
	
	// Read Int from XML
	private static int readInt(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String value = readString(parser);
		
		// Text that is no number fails the parse like any other malformed file
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			throw new XmlPullParserException(e.getMessage());
		}
	}
	
	// Read Float from XML
	private static float readFloat(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// For example, "0.99" gives 0.99f, while an empty element gives "", which fails like any
		// other malformed file.
		String value = readString(parser);
		
		try
		{
			return Float.parseFloat(value);
		}
		catch (NumberFormatException e)
		{
			throw new XmlPullParserException(e.getMessage());
		}
	}
	
	// Read string from XML
	private static String readString(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
	    return readText(parser);
	}
	
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
	    String result = "";
	    
	    // For an empty element such as <Name/>, next() lands directly on the end tag and "" is
	    // returned. With text, nextTag moves on to the end tag so the caller's loop continues
	    // after it.
	    if (parser.next() == XmlPullParser.TEXT) 
	    {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    
	    return result;
	}
	
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
	    // Called at a start tag, so it begins at depth 1 and returns after the matching end tag.
	    // For <a><b/></a>, the start of b makes 2, the end of b makes 1 and the end of a makes 0.
	    int depth = 1;
	    
	    while (depth != 0) 
	    {
	        switch (parser.next()) 
	        {
		        case XmlPullParser.END_TAG:
		            depth--;
		            break;
		        case XmlPullParser.START_TAG:
		            depth++;
		            break;
	        }
	    }
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
	{
		// Any exception gives null, which MoreApp takes as a cue to try the next icon source.
		try
		{
		    // First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    // This first pass fills in only outWidth and outHeight, without allocating pixels.
		    BitmapFactory.decodeResource(res, resId, options);
		
		    // Calculate inSampleSize
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		
		    return BitmapFactory.decodeResource(res, resId, options);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * For a 240 by 180 image and a 60 by 60 request, the ratios are 3 for height and 4 for width;
	 * the smaller, 3, yields 80 by 60. An image already within the request gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth)
	    {
	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	
	        // Choose the smallest ratio as inSampleSize value, this will guarantee a final image with both dimensions larger than or equal to the requested height and width.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	
	    return inSampleSize;
	}
}
