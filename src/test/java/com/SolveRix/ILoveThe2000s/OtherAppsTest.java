/*
 * Tests the strip and grid that promote other apps, and the coin rewards for installing them. An
 * app counts as installed when the package manager has a launcher activity for it, which install
 * registers. The app list comes from bundled data unless a list downloaded on an earlier start is
 * on external storage. The tests show that a downloaded list takes effect only on the start after
 * the download, and is ignored when its entries lack numbers.
 */
package com.SolveRix.ILoveThe2000s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.NetworkStandIn;

public class OtherAppsTest extends GameTest
{
	/**
	 * A MAIN/LAUNCHER filter is what makes the package both launchable and counted as installed.
	 */
	private static void install(String packageName)
	{
		ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}
	
	private LinearLayout bar()
	{
		return (LinearLayout) guess.findViewById(R.id.otherGamesViewLayout);
	}
	
	private String barText(int i)
	{
		return ((TextView) bar().getChildAt(i).findViewById(R.id.TextButton_text)).getText().toString();
	}
	
	@Test
	public void barListsOtherAppsAndATapOpensThem()
	{
		install("com.SolveRix.TVQuiz");
		start();
		// The bundled list yields three entries; only TV Quiz is installed, so only its row shows
		// the installed mark.
		assertEquals(3, bar().getChildCount());
		assertEquals("Retro Quiz", barText(0));
		assertEquals("TV Quiz", barText(1));
		assertEquals(View.INVISIBLE, bar().getChildAt(0).findViewById(R.id.imageInstalled).getVisibility());
		assertEquals(View.VISIBLE, bar().getChildAt(1).findViewById(R.id.imageInstalled).getVisibility());
		
		// An installed app is launched; one that is not opens its store page instead.
		bar().getChildAt(1).performClick();
		assertEquals("com.SolveRix.TVQuiz", shadowOf(guess).getNextStartedActivity().getComponent().getPackageName());
		bar().getChildAt(0).performClick();
		assertEquals(Uri.parse("market://details?id=com.SolveRix.RetroQuiz"), shadowOf(guess).getNextStartedActivity().getData());
		// The install reward comes after the start: 150 plus 100 for TV Quiz gives 250.
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Guess.coins == 250;
			}
		});
		assertEquals("Thanks for installing TV Quiz. You got 100 coins", latestToast());
	}
	
	@Test
	public void installedAppsPayOnceInOneNotification()
	{
		install("com.SolveRix.TVQuiz");
		install("com.SolveRix.PopQuiz");
		start();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Guess.coins == 350;
			}
		});
		// Two installed apps pay 200 coins together in one toast, taking 150 to 350.
		assertEquals("Thanks for installing 2 apps. You got 200 coins", latestToast());
		
		restart();
		// Runs the main looper for 5.5 seconds so any delayed reward check gets to run; coins
		// staying at 350 shows nothing is paid twice.
		long end = System.currentTimeMillis() + 5500;
		while (System.currentTimeMillis() < end)
			ShadowLooper.idleMainLooper();
		assertEquals(350, Guess.coins);
	}
	
	@Test
	public void moreGamesGridLeavesOutGroup4AndThisApp()
	{
		start();
		click(R.id.btninfo);
		click(R.id.Settings_Btn_MoreGames);
		GridView grid = (GridView) guess.findViewById(R.id.moreApps);
		MoreAppsAdapter adapter = (MoreAppsAdapter) grid.getAdapter();
		// Entries in group 4 and this app itself are left out of the bundled list, leaving two.
		assertEquals(2, adapter.getCount());
		assertEquals("Retro Quiz\nINSTALL", ((TextView) adapter.getView(0, null, grid).findViewById(R.id.TextButton_text)).getText().toString());
		assertEquals("TV Quiz\nUS$ 0.99", ((TextView) adapter.getView(1, null, grid).findViewById(R.id.TextButton_text)).getText().toString());
		// A position past the end yields null rather than throwing.
		assertNull(adapter.getSelectedItem(2));
		
		grid.performItemClick(null, 1, 1);
		assertEquals(Uri.parse("market://details?id=com.SolveRix.TVQuiz"), shadowOf(guess).getNextStartedActivity().getData());
		click(R.id.button_back);
		assertTrue(guess.findViewById(R.id.Settings_Btn_MoreGames) != null);
	}
	
	@Test
	public void downloadedListReplacesTheBundledOneOnTheNextStart()
	{
		final File list = new File(Environment.getExternalStorageDirectory(), "Pic Quiz/guess_the_icon_apps_android.xml");
		start();
		// With no list served, nothing is written.
		assertTrue(!list.exists());
		
		NetworkStandIn.otherAppsList = "<plist><dict><key>apps</key>"
				+ "<dict><key>appID</key><string>7</string><key>appName</key><string>Quiz 7</string><key>packageName</key><string>com.example.quiz7</string></dict>"
				+ "</dict></plist>";
		// This start downloads and saves the list but still shows the bundled three; the start
		// after it shows the single downloaded entry.
		restart();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return list.exists();
			}
		});
		assertEquals(3, bar().getChildCount());
		restart();
		assertEquals(1, bar().getChildCount());
		assertEquals("Quiz 7", barText(0));
	}
	
	@Test
	public void downloadedListsWithoutNumbersGiveWayToTheBundledOnes() throws Exception
	{
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Pic Quiz").mkdirs();
		new File(root, "DINS").mkdirs();
		// An empty appID in the plist and a non-numeric Group in the DINS list make both files
		// unusable, so the bundled lists are shown: three in the bar and two in the grid.
		Files.write(new File(root, "Pic Quiz/guess_the_icon_apps_android.xml").toPath(), ("<plist><dict><key>apps</key>"
				+ "<dict><key>appID</key><string></string><key>appName</key><string>Quiz 7</string><key>packageName</key><string>com.example.quiz7</string></dict>"
				+ "</dict></plist>").getBytes("UTF-8"));
		Files.write(new File(root, "DINS/guess_the_icon_apps_android.xml").toPath(),
				"<Apps><App><Name>Quiz 7</Name><Group>two</Group><Package>com.example.quiz7</Package></App></Apps>".getBytes("UTF-8"));
		start();
		assertEquals(3, bar().getChildCount());
		click(R.id.btninfo);
		click(R.id.Settings_Btn_MoreGames);
		assertEquals(2, ((GridView) guess.findViewById(R.id.moreApps)).getAdapter().getCount());
	}
	
	@Test
	public void rewardRecordsSurviveTheirText()
	{
		start();
		// The second record has an empty name; the round trip must keep the empty field rather
		// than drop it.
		String records = "<COIN_REWARD><DATA>fb_log_in<DATA>Facebook login<DATA>0<DATA>1<COIN_REWARD><DATA>42<DATA><DATA>1<DATA>0";
		guess.setCoinRewardList(records);
		assertEquals(records, guess.getCoinRewardListString());
	}
}
