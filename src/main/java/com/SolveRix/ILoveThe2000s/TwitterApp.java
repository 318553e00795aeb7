/*
 * Signs a user into Twitter with OAuth and posts a status with a picture through twitter4j. The
 * constructor restores a saved token, so later runs can post without signing in again. authorize
 * fetches a request token on a worker thread, then shows the sign-in page in a WebView dialog on
 * the main thread. The WebView catches the redirect to CALLBACK_URL, and a second worker thread
 * trades the verifier for an access token and stores it. Every outcome reaches the listener
 * through notifyListener on the main thread, so setListener must be called before authorize.
 */
package com.SolveRix.ILoveThe2000s;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Shares on Twitter through twitter4j: authorizes once in a WebView dialog, keeps the access token
 * in SharedPreferences, then posts a status with a picture.
 */
public class TwitterApp
{
	/**
	 * Passed along with the request token, so the sign-in page redirects here when it is done;
	 * shouldOverrideUrlLoading matches loaded URLs against it by prefix.
	 */
	public static final String CALLBACK_URL = "twitterapp://connect";
	private static final String PREFERENCES = "twitter";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_SECRET = "access_token_secret";
	
	public interface TwDialogListener
	{
		void onComplete(String value);
		void onError(String value);
	}
	
	private Context context;
	private Twitter twitter;
	private SharedPreferences preferences;
	private TwDialogListener listener;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public TwitterApp(Context context, String consumerKey, String secretKey)
	{
		this.context = context;
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(consumerKey, secretKey);
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Only the token key is checked, but token and secret are always written together in one
		// commit, so a saved token comes with its secret.
		if (hasAccessToken())
			twitter.setOAuthAccessToken(new AccessToken(preferences.getString(KEY_TOKEN, null), preferences.getString(KEY_SECRET, null)));
	}
	
	public void setListener(TwDialogListener listener)
	{
		this.listener = listener;
	}
	
	public boolean hasAccessToken()
	{
		return preferences.getString(KEY_TOKEN, null) != null;
	}
	
	/**
	 * Gets a request token on a worker thread, then shows the authorization page; the listener
	 * hears the result on the main thread.
	 */
	public void authorize()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// A network call, which is why it runs off the main thread.
					final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showAuthorizationDialog(requestToken);
						}
					});
				}
				catch (Exception e)
				{
					notifyListener(null);
				}
			}
		}.start();
	}
	
	private void showAuthorizationDialog(final RequestToken requestToken)
	{
		final Dialog dialog = new Dialog(context);
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Pages of the sign-in flow itself load normally; returning false lets the WebView
				// handle them.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				Guess.dismissDialog(dialog);
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// A redirect without an oauth_verifier counts as a failed authorization.
				if (verifier == null)
				{
					notifyListener(null);
					return true;
				}
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
							// Stored before the listener is told of success, so hasAccessToken is
							// already true when onComplete runs.
							preferences.edit().putString(KEY_TOKEN, accessToken.getToken())
								.putString(KEY_SECRET, accessToken.getTokenSecret()).commit();
							notifyListener(accessToken.getScreenName());
						}
						catch (Exception e)
						{
							notifyListener(null);
						}
					}
				}.start();
				// Returning true stops the WebView from trying to load the callback URL itself.
				return true;
			}
		});
		webView.loadUrl(requestToken.getAuthorizationURL());
		dialog.setContentView(webView);
		dialog.show();
	}
	
	/**
	 * A null screen name means the authorization failed.
	 */
	private void notifyListener(final String screenName)
	{
		// Posting keeps both callbacks on the main thread, whichever worker thread reported the
		// result.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (screenName != null)
					listener.onComplete(screenName);
				else
					listener.onError("Twitter authorization failed");
			}
		});
	}
	
	/**
	 * Posts text with the picture as media; throws on any failure.
	 */
	public void updateStatus(String text, InputStream picture) throws Exception
	{
		StatusUpdate status = new StatusUpdate(text);
		// The stream is uploaded under the file name puzzle.png, and the request runs on the
		// calling thread.
		status.media("puzzle.png", picture);
		twitter.updateStatus(status);
	}
}
