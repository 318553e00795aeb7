/*
 * Covers the Facebook features of Guess: the login reward, the scoreboard of friends' scores, the
 * publish permission, friend invites and their rewards, score posting and picture sharing. Before
 * each test signIn puts a token with three permissions in the SDK's token cache and fills the
 * server-side graph with the player 1001, four friends and two scores. Tests either log in through
 * the invite button or mark an earlier login in the game's preferences with loggedIn. They then
 * wait for the scoreboard rows, since its data arrives on worker threads.
 */
package com.SolveRix.ILoveThe2000s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import standin.FacebookGraphStandIn;
import standin.NetworkStandIn;

public class FacebookTest extends GameTest
{
	/**
	 * Server-side graph state that GameTest resets before each test; tests fill it first and
	 * afterwards read what the game posted to it.
	 */
	private final FacebookGraphStandIn facebook = NetworkStandIn.facebook;
	
	/** A signed-in account on the phone, and its friends and scores on Facebook. */
	@Before
	public void signIn()
	{
		cacheToken("public_profile", "user_friends", "publish_actions");
		facebook.accessTokens.add("token-1001");
		facebook.userId = "1001";
		facebook.userName = "Me";
		facebook.friends.put("2002", "Ann");
		facebook.friends.put("3003", "Bob");
		facebook.friends.put("4004", "Cid");
		facebook.friends.put("5005", "Dee");
		// Only Ann and the player have scores, so the scoreboard shows two rows: Ann with 5 first,
		// then the player with 3.
		facebook.scores.put("1001", 3);
		facebook.scores.put("2002", 5);
	}
	
	/** The phone's token from the account's login, with these permissions. */
	private static void cacheToken(String... permissions)
	{
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "token-1001");
		// Valid for one day (86,400,000 ms), so the cached session opens without asking to log in
		// again.
		TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 86400000L));
		TokenCachingStrategy.putLastRefreshDate(token, new Date());
		TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		TokenCachingStrategy.putPermissions(token, Arrays.asList(permissions));
		// The SDK's default cache, where Session looks when it opens a cached session.
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
	}
	
	private static WebView webView(Dialog dialog) throws Exception
	{
		// WebDialog keeps its WebView private; reaching it lets a test feed its WebViewClient the
		// redirect a finished dialog would load.
		Field field = WebDialog.class.getDeclaredField("webView");
		field.setAccessible(true);
		return (WebView) field.get(dialog);
	}
	
	/** The game's own state from an earlier login, with these reward records. */
	private static void loggedIn(String coinRewards)
	{
		// FB_USER_ID marks a returning user, which makes GameTest.start wait for the session.
		// COIN_REWARD_LIST holds records split by <COIN_REWARD>, with fields split by <DATA>.
		RuntimeEnvironment.getApplication().getSharedPreferences("Guess", Context.MODE_PRIVATE).edit()
			.putString("FB_USER_ID", "1001").putString("COIN_REWARD_LIST", coinRewards).commit();
	}
	
	private LinearLayout scoreboard()
	{
		return (LinearLayout) guess.findViewById(R.id.scoreboardContainer);
	}
	
	private void waitForRows(final int rows)
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The scoreboard is null until the main view has been built.
				return scoreboard() != null && scoreboard().getChildCount() == rows;
			}
		});
	}
	
	@Test
	public void logInPaysOnceAndFillsTheScoreboard()
	{
		start();
		click(R.id.btnfbInviteFriend);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shadowOf(guess).getNextStartedActivityForResult() != null;
			}
		});
		assertEquals("1001", Guess.fbUserID);
		// A login result for request code 102: 150 starting coins plus the 100-coin login reward
		// gives 250.
		guess.onActivityResult(102, Activity.RESULT_OK, null);
		assertEquals(250, Guess.coins);
		assertEquals("You logged into facebook and got 100 coins", latestToast());
		waitForRows(2);
		assertEquals("1. Ann   5/5", ((TextView) scoreboard().getChildAt(0)).getText().toString());
		assertEquals("2. Me   3/5", ((TextView) scoreboard().getChildAt(1)).getText().toString());
		assertEquals("Well Done! You are in the top 10", text(R.id.fbScore_RewardNoticeFriendsInvite));
		
		// A second login result leaves coins at 250, so the reward is paid only once.
		guess.onActivityResult(102, Activity.RESULT_OK, null);
		assertEquals(250, Guess.coins);
	}
	
	@Test
	public void firstLoginGetsThePublishPermissionForScoresAndShares() throws Exception
	{
		// Replaces the cached token with one lacking publish_actions, so the game has to ask for
		// it during login.
		cacheToken("public_profile", "user_friends");
		facebook.permissions.addAll(Arrays.asList("public_profile", "user_friends"));
		start();
		click(R.id.btnfbInviteFriend);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shadowOf(guess).peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult login = shadowOf(guess).getNextStartedActivityForResult();
		assertEquals(102, login.requestCode);
		ActivityController<LoginActivity> loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent);
		// Names the game as the caller, as startActivityForResult would on a device.
		shadowOf(loginActivity.get()).setCallingPackage(guess.getPackageName());
		loginActivity.setup();
		// Facebook's login page: the user grants the permission and gets a new token.
		facebook.accessTokens.add("token-1001-publish");
		facebook.permissions.add("publish_actions");
		WebView webView = webView(ShadowDialog.getLatestDialog());
		// The success redirect carries the new token in its fragment, in the form the login page
		// sends it.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fbconnect://success#access_token=token-1001-publish&expires_in=86400");
		final LoginActivity finished = loginActivity.get();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return finished.isFinishing();
			}
		});
		// Hands the login's result code and intent to Guess, as Android does when the login
		// activity returns.
		guess.onActivityResult(102, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		
		click(R.id.btnplay);
		PuzzleTest.solve(guess);
		click(R.id.puzzle_shareFB);
		ShadowDialog.getLatestDialog().findViewById(R.id.pc_txt_ok).performClick();
		// With publish granted, solving posts a score of 1 for the player and the share uploads
		// one photo; both happen off the main thread.
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Integer.valueOf(1).equals(facebook.scores.get("1001")) && facebook.photos.size() == 1;
			}
		});
	}
	
	@Test
	public void inviteRecordsTheChosenFriendsAndLeavesOutPlayersAndInvited() throws Exception
	{
		// Cid (4004) is already recorded as invited and Ann (2002) has a score, so of the four
		// friends only Bob and Dee may be suggested.
		loggedIn("<COIN_REWARD><DATA>fb_log_in<DATA>Facebook login<DATA>0<DATA>1<COIN_REWARD><DATA>4004<DATA>Cid<DATA>1<DATA>0");
		start();
		waitForRows(2);
		final Field friends = Guess.class.getDeclaredField("facebookFriends");
		friends.setAccessible(true);
		// The invite dialog is built from facebookFriends, so the test waits until all four
		// friends have loaded.
		waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return friends.get(guess) != null && ((java.util.List<?>) friends.get(guess)).size() == 4;
			}
		});
		click(R.id.btnfbInviteFriend);
		WebView webView = webView(ShadowDialog.getLatestDialog());
		// %2C is the URL-encoded comma between the two suggested ids.
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("suggestions=3003%2C5005"));
		
		// The recipients arrive as URL-encoded to[0] and to[1]; each becomes a new reward record
		// at the end of the list.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fbconnect://success?request=9&to%5B0%5D=3003&to%5B1%5D=5005");
		assertTrue(guess.getCoinRewardListString().endsWith("<DATA>3003<DATA>Bob<DATA>1<DATA>0<COIN_REWARD><DATA>5005<DATA>Dee<DATA>1<DATA>0"));
		// Nobody is left to suggest, so the dialog does not open and a toast explains why.
		click(R.id.btnfbInviteFriend);
		assertEquals("Looks like all your friends have already installed this app or you have already sent the invites", latestToast());
	}
	
	@Test
	public void invitedFriendsWhoJoinPayInOneNotification()
	{
		// Ann and Bob are both recorded as invited; Ann already has a score and Bob gets one
		// below, so both count as joined.
		loggedIn("<COIN_REWARD><DATA>fb_log_in<DATA>Facebook login<DATA>0<DATA>1"
				+ "<COIN_REWARD><DATA>2002<DATA>Ann<DATA>1<DATA>0<COIN_REWARD><DATA>3003<DATA>Bob<DATA>1<DATA>0");
		facebook.scores.put("3003", 1);
		start();
		waitForRows(3);
		// The pause and resume run the check: two friends pay 100 coins in one toast, 50 each,
		// taking 150 to 250.
		controller.pause().resume();
		assertEquals(250, Guess.coins);
		assertEquals("2 friends accepted your invitation. You got 100 coins", latestToast());
		
		// After a restart the same friends pay nothing more.
		restart();
		waitForRows(3);
		controller.pause().resume();
		assertEquals(250, Guess.coins);
	}
	
	@Test
	public void solvingAPuzzlePostsTheScore()
	{
		loggedIn("");
		start();
		waitForRows(2);
		click(R.id.btnplay);
		PuzzleTest.solve(guess);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// One solved puzzle is posted as a score of 1.
				return Integer.valueOf(1).equals(facebook.scores.get("1001"));
			}
		});
	}
	
	@Test
	public void sharePostsTheTextAndPicture()
	{
		loggedIn("");
		start();
		waitForRows(2);
		click(R.id.btnplay);
		click(R.id.puzzle_shareFB);
		Dialog confirmation = ShadowDialog.getLatestDialog();
		assertEquals("Facebook", ((TextView) confirmation.findViewById(R.id.pc_txt_title)).getText().toString());
		confirmation.findViewById(R.id.pc_txt_ok).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return "Puzzle successfully shared on facebook".equals(latestToast());
			}
		});
		// Both the caption and the image bytes reach the graph.
		assertTrue(((String) facebook.photos.get(0)[0]).startsWith("Can you guess this Movie?"));
		assertTrue(((byte[]) facebook.photos.get(0)[1]).length > 0);
		
		// Offline, the share fails with a toast and no second photo is added.
		facebook.online = false;
		click(R.id.puzzle_shareFB);
		ShadowDialog.getLatestDialog().findViewById(R.id.pc_txt_ok).performClick();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return latestToast().startsWith("Sorry. Unable to share the puzzle on facebook");
			}
		});
		assertEquals(1, facebook.photos.size());
	}
}
