/*
 * Robolectric tests of sharing a puzzle on Twitter against the twitter server object from
 * NetworkStandIn. A first share shows an authorization WebView, and the test answers it by handing
 * the callback URL to the page's WebViewClient. A confirmation dialog then posts the status, and
 * the tests inspect the server's recorded statuses or set it offline.
 */
package com.SolveRix.ILoveThe2000s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import standin.NetworkStandIn;
import standin.TwitterStandIn;

public class TwitterTest extends GameTest
{
	private final TwitterStandIn twitter = NetworkStandIn.twitter;
	
	/**
	 * Polls until the latest dialog is showing and contains contentId, then returns it. Checking
	 * the content id tells the authorization dialog apart from the confirmation dialog.
	 */
	private Dialog waitForDialog(final int contentId)
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(contentId) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}
	
	private void waitForToast(final String start)
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return latestToast() != null && latestToast().startsWith(start);
			}
		});
	}
	
	/** Share on Twitter the first time: the authorization page, where the player allows or denies. */
	private void shareAndAuthorize(boolean allow)
	{
		start();
		click(R.id.btnplay);
		click(R.id.puzzle_shareTwitter);
		// The authorization dialog's content view holds the WebView as its first child. The
		// request token is the oauth_token query parameter of the last URL the WebView loaded.
		WebView page = (WebView) ((ViewGroup) waitForDialog(android.R.id.content).findViewById(android.R.id.content)).getChildAt(0);
		String requestToken = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
		// Builds the redirect the server would send. Allowing adds the verifier from approve, so a
		// token t gives CALLBACK_URL?oauth_token=t&oauth_verifier=<verifier>. Denying gives
		// CALLBACK_URL?denied=t.
		String callback = TwitterApp.CALLBACK_URL + (allow ? "?oauth_token=" + requestToken + "&oauth_verifier=" + twitter.approve(requestToken) : "?denied=" + requestToken);
		// Must return true, meaning the app's client handles the callback itself instead of
		// loading it in the page.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
	}
	
	private void post()
	{
		Dialog confirmation = waitForDialog(R.id.pc_txt_ok);
		assertEquals("Twitter", ((TextView) confirmation.findViewById(R.id.pc_txt_title)).getText().toString());
		confirmation.findViewById(R.id.pc_txt_ok).performClick();
		// Runs the tasks that the OK click posted to the main thread.
		ShadowLooper.idleMainLooper();
	}
	
	@Test
	public void firstShareAuthorizesThenPostsAndTheNextGoesStraightToPost()
	{
		shareAndAuthorize(true);
		post();
		waitForToast("Puzzle successfully shared on twitter");
		// Each entry in statuses holds the status text at index 0 and the picture bytes at index
		// 1.
		assertTrue(((String) twitter.statuses.get(0)[0]).startsWith("Can you guess this Movie?"));
		assertTrue(((byte[]) twitter.statuses.get(0)[1]).length > 0);
		
		// After the restart, the second share must go straight to the confirmation dialog, so the
		// authorization has to outlast the restart. The wait then needs a second status to arrive.
		restart();
		click(R.id.btnplay);
		click(R.id.puzzle_shareTwitter);
		post();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return twitter.statuses.size() == 2;
			}
		});
	}
	
	@Test
	public void deniedAuthorizationShowsTheNotice()
	{
		shareAndAuthorize(false);
		waitForToast("Sorry. Unable to log into twitter");
	}
	
	@Test
	public void refusedPostShowsTheNotice()
	{
		shareAndAuthorize(true);
		waitForDialog(R.id.pc_txt_ok);
		// Going offline only after the confirmation dialog has shown means that only the post
		// request fails, not the authorization.
		twitter.online = false;
		post();
		waitForToast("Sorry. Unable to share the puzzle on twitter");
		assertTrue(twitter.statuses.isEmpty());
	}
}
