package com.SolveRix.ILoveThe2000s;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the latest other-apps list to external storage, where Guess.loadOtherAppsFromSD reads
 * it on the next start. The file is written only when the whole download succeeded.
 */
public class DownloadXmlTask extends AsyncTask<String, Void, Boolean>
{
	public DownloadXmlTask(Guess guess)
	{
	}
	
	@Override
	protected Boolean doInBackground(String... urls)
	{
		try
		{
			InputStream in = new URL(urls[0]).openStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; )
				content.write(buffer, 0, read);
			in.close();
			
			File directory = new File(Environment.getExternalStorageDirectory(), Guess.SD_File_Directory);
			directory.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(directory, "guess_the_icon_apps_android.xml"));
			out.write(content.toByteArray());
			out.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
