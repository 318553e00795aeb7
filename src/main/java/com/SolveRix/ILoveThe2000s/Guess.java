/*
 * Runs a picture quiz game as a single activity. A splash dialog stays up for four seconds, then a
 * Handler message loads either the main menu or the puzzle screen, so view changes happen on the
 * UI thread even when a timer or worker thread starts them. Progress, coins, the static Puzzel
 * state and a serialized ledger of CoinReward records go into SharedPreferences on each pause and
 * come back in onCreate. Coins come from finished puzzles, Play in-app billing purchases and
 * one-time rewards (Facebook login, friend invites, installs of listed apps, shares, the premium
 * upgrade), each matched to a ledger record by type and id. Facebook and Twitter shares, as well
 * as billing buy intents, go out through dialogs or activity results and come back through
 * onActivityResult or handler messages.
 */
package com.SolveRix.ILoveThe2000s;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements Handler.Callback so that theMainHandler delivers every message to handleMessage on
 * the thread that built it. Timer tasks and worker threads use sendMessage to get their work back
 * onto the UI thread.
 */
public class Guess extends FragmentActivity implements Handler.Callback
{
	/**
	 * Facebook lifecycle helper. Each activity lifecycle callback below forwards to it.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Persisted. checkAndPostScore sets it the first time it asks for publish permission, so that
	 * request is made at most once across launches.
	 */
	private boolean requestedPublishPermission;
	/**
	 * Starts true and is only read in the code shown. While it is true, the first login asks for
	 * publish permission, and checkAndPostScore never asks for it itself.
	 */
	private boolean requestedPublishPermissionOnLogin = true;
	/**
	 * Set when a permission request was started so a post can finish afterwards. onActivityResult
	 * reads it to decide whether to post at once or to show the confirmation dialog.
	 */
	private boolean pendingPost;
	
	/**
	 * Request codes that onActivityResult uses to route results. The two Facebook re-auth codes
	 * share one branch, the score code has its own branch, and the billing codes have theirs.
	 */
	private static final int ACTIVITY_REAUTH_CODE_POST_SCORE			= 100;
	private static final int ACTIVITY_REAUTH_CODE_SHARE_PUZZLE			= 101;
	private static final int ACTIVITY_REAUTH_CODE_PP_UPON_LOGIN			= 102;
	private static final int ACTIVITY_IN_APP_PURCHASE_CODE				= 104;
	private static final int ACTIVITY_IN_APP_UPGRADE_PREMIUM			= 105;
	
	/**
	 * Message ids for handleMessage. POST_FACEBOOK and POST_TWITTER also serve as the socialMedia
	 * selector in confirmationToPost and its helper switches.
	 */
	private static final int HANDLER_MESSAGE_LOAD_MAIN_VIEW				= 1;
	private static final int HANDLER_MESSAGE_SHOW_CR_NOTIFICATION		= 2;
	private static final int HANDLER_MESSAGE_POST_FACEBOOK				= 3;
	private static final int HANDLER_MESSAGE_POST_TWITTER				= 4;
	private static final int HANDLER_MESSAGE_LOAD_PUZZLE_VIEW			= 5;
	private static final int HANDLER_MESSAGE_NOTIFY_RESTORE_INAPP_S		= 6;
	private static final int HANDLER_MESSAGE_NOTIFY_RESTORE_INAPP_F		= 7;
	
	/**
	 * Coin prices for the reveal, remove and skip actions. canDeductCoins compares the balance
	 * against these values before a deduction.
	 */
	public static final int COINS_DEDUCT_REVEAL							= 20;
	public static final int COINS_DEDUCT_REMOVE							= 10;
	public static final int COINS_DEDUCT_SKIP							= 70;
	
	/**
	 * Reward for a solved puzzle, which falls by two coins for each image cover revealed.
	 * getPuzzleComplete_CoinRewards maps a cover count to one of these values.
	 */
	public static final int COINS_EARN_PUZZLE_COMPLETE_COVER_REVEAL_0	= 10; //COVERS = 0
	public static final int COINS_EARN_PUZZLE_COMPLETE_COVER_REVEAL_1	= 8; //COVERS = 1
	public static final int COINS_EARN_PUZZLE_COMPLETE_COVER_REVEAL_2	= 6; //COVERS = 2
	public static final int COINS_EARN_PUZZLE_COMPLETE_COVER_REVEAL_3	= 4; //COVERS = 3
	public static final int COINS_EARN_PUZZLE_COMPLETE_COVER_REVEAL_4	= 2; //COVERS = 4

	/**
	 * Static so the static playSound helpers can reach it. It stays null until onCreate runs,
	 * which is why playSound checks it.
	 */
	private static SoundManager soundManager;
	/**
	 * The publish permission needed to post scores and photos. Callers test
	 * session.getPermissions().containsAll against this list.
	 */
	private static final List<String> PERMISSIONS = new ArrayList<String>() {{add("publish_actions");}};
	/**
	 * The entry from the apps XML that isThisApp accepts. It is kept out of otherAppsList and
	 * shown alone only when that list is empty.
	 */
	private static OtherApp thisApp;
	/**
	 * Source that DownloadXmlTask fetches in onCreate.
	 */
	private static final String URL_OtherAppsXML 		= "http://www.apps.example/picture_quiz/guess_the_icon_apps_android.plist";
	/**
	 * Facebook user id from the last successful /me request. An empty string means logged out (see
	 * isFBUserValid). It is persisted and cleared when a re-auth is rejected.
	 */
	public static String fbUserID			= "";
	/**
	 * Folder under external storage that holds the apps XML and the e-mail screenshot.
	 */
	public static String SD_File_Directory	= "Pic Quiz";
	/**
	 * Persisted. The settings toggle shows the inverse, so a checked toggle means the skip dialog
	 * is shown.
	 */
	public static boolean dontShowSkipPuzzleDialog = false;
	/**
	 * A null namespace makes parser.require in readOtherEntry skip the namespace check.
	 */
	private static final String ns = null;
	/**
	 * While false, share rewards are skipped and isPuzzleAlreadyShared reports true, so the
	 * confirmation dialog shows no reward notice.
	 */
	private boolean rewardForSharingPuzzle = false;
	
	/**
	 * The Puzzel view from the puzzle layout. It is null until loadPuzzlePanel runs, so callers
	 * check it first.
	 */
	private Puzzel puzzel;
    /**
     * Puzzle answers read one per line from a raw resource. The list order is the level order, and
     * entries map to drawables through getImageResourceID.
     */
    private ArrayList<String> puzzleList;
    private ArrayList<String> categoryList;
    public ArrayList<OtherApp> otherAppsList;
    private ArrayList<PurchaseCoins> purchasableCoinsList;
    private ArrayList<CoinReward> coinRewardList;
    /**
     * Rewards waiting for a toast. addPendingCoinRewardNotifications keeps at most one entry per
     * reward type and merges later ones of the same type into it.
     */
    private ArrayList<CoinReward> pendingNotifications;
    private FriendsScores friendsScore;
    private LinearLayout friendsPanel;
    /**
     * Friends from the me/friends graph request. A null value means the list was never requested,
     * while an empty list means it was requested and nothing arrived yet or the request failed.
     */
    private ArrayList<FacebookFriend> facebookFriends;
    private ServiceConnection mServiceConn;
    /**
     * The coin pack whose buy intent is in flight. onActivityResult reads it to know how many
     * coins to add and then resets it to null.
     */
    private PurchaseCoins purchaseCoin;
    private PurchaseCoins upgradeToPremium;
    private ProgressDialog progressDialog;
    /**
     * Text and image kept across the login, permission and confirmation round trips of a share.
     */
    private String currentFBPuzzleText;
    private Bitmap currentFBPuzzleImage;
    private String currentTweetText;
    private int currentTweetImage;
    
    /**
     * Non-null only while the splash dialog is up. notifyForCoinRewards holds back reward toasts
     * until it is gone.
     */
    private Dialog mSplashDialog;
	private RelativeLayout mainPuzzleView;
	private MoreApps moreApps;
    private Handler theMainHandler;
    private IInAppBillingService mService;
    private SharedPreferences mPrefs;
    /**
     * Index of the next puzzle that getNextPuzzle will hand out, so while puzzle k is on screen it
     * holds k + 1. The value puzzleList.size() + 1 marks every level as done.
     */
    private int puzzleIndex;
    /**
     * Static so the static canDeductCoins checks can read it. A new install starts with 150 coins,
     * the default in restoreState.
     */
    public static int coins;
    /**
     * Taken from the launching intent's LoadPuzzle extra. removeSplashScreen uses it to open the
     * puzzle screen directly.
     */
    private boolean loadPuzzleOnLaunch;
    public boolean premiumVersion;
    public boolean sendNotifications;
    
    public static final String IN_APP_COINS_350 			= "coin_350";
    public static final String IN_APP_COINS_750 			= "coin_750";
    public static final String IN_APP_COINS_2000 			= "coin_2000";
    public static final String IN_APP_COINS_4500 			= "coin_4500";
    public static final String IN_APP_COINS_10000 			= "coin_10000";
    public static final String IN_APP_UPGRADE_PE			= "upgrade_premium_version";
    
    public static final String ITEM_TYPE_INAPP 				= "inapp";
	
	public static final int BILLING_RESPONSE_RESULT_OK 		= 0;
	
	public static final int BILLING_RESPONSE_RESULT_ALREADY_PURCHASED	= 7;
	
	public static final String		RESPONSE_BUY_INTENT 		= "BUY_INTENT";
    public static final String		RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String		RESPONSE_INAPP_SIGNATURE 	= "INAPP_DATA_SIGNATURE";
	
	/**
	 * Passed into the string built by getFacebookList.
	 */
	private String nameForApplication = "AwoHhIVxr8YEwBEEB89kgZWTClPEpZ1W4sE4h7u2bJm/R";
	private TwitterApp mTwitter;
	public void onCreate(Bundle savedInstanceState) 
    {
        // The handler must exist before the splash timer or any billing or Facebook callback can
        // call sendMessage. Built here on the UI thread, it runs handleMessage there.
        super.onCreate(savedInstanceState);

        theMainHandler = new Handler(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight(); 
        
        showSplashScreen(screenWidth, screenHeight);
        
        // Activity-private preferences, read once here and written by saveInstanceState on every
        // pause.
        mPrefs = getPreferences(MODE_PRIVATE);
        // Must come before loadLists. Loading the other apps looks up install rewards in
        // coinRewardList, and without the restored ledger every installed app would get a fresh
        // reward record.
        restoreState(mPrefs);

        soundManager = new SoundManager(this);
        progressDialog = new ProgressDialog(this);
        
        loadLists();
        // Billing binding is asynchronous. SKU prices arrive later in onServiceConnected, and
        // until then the coin store reports that it cannot load.
        setUpInAppPurchaseConnection();
        downloadOtherAppLatestXML();
        
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
        
        // Signs in again only when an earlier login left a stored user id. The Facebook SDK call
        // runs on a separate thread.
        if(isFBUserValid())
        	loginToFacebookOnSeparateThread(true);
        setUpTwitter();
        
        Intent intent = getIntent();
        if(intent != null)
        {
        	// Read here and used only when the four-second splash timer fires in
        	// removeSplashScreen.
        	loadPuzzleOnLaunch = intent.getBooleanExtra("LoadPuzzle", false);
        }
        if(moreApps == null)
		{
			// Created only when no MoreApps exists yet. The argument 4 is passed as given.
			moreApps = new MoreApps(getBaseContext());
			moreApps.loadOtherAppsList(4);
		}
	}

	/**
	 * Tests only that a user id was stored; it does not check that the Facebook session is
	 * currently open.
	 */
	private boolean isFBUserValid()
	{
		return fbUserID.length() > 0;
	}
	
	private void showSplashScreen(int width, int height)
	{
		// The splash cannot be cancelled with back, so it stays until the timer removes it.
		mSplashDialog = new Dialog(this, R.layout.main);
		SplashScreenCustom splash = new SplashScreenCustom(this, width, height);
	    mSplashDialog.setContentView(splash);
	    mSplashDialog.setCancelable(false);
	    mSplashDialog.show(); 
	    
	    Timer timer = new Timer();
		// java.util.Timer runs the task on its own background thread after 4000 ms.
		timer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				removeSplashScreen();
			}
		}, 4000);
	}
	
	private void removeSplashScreen()
	{
	    if (mSplashDialog != null) {
	    	dismissDialog(mSplashDialog);
	        mSplashDialog = null;
	    }
	    // Goes through the handler so that setContentView for the next screen runs on the UI
	    // thread, not on the Timer thread.
	    sendMessage(loadPuzzleOnLaunch ? HANDLER_MESSAGE_LOAD_PUZZLE_VIEW : HANDLER_MESSAGE_LOAD_MAIN_VIEW);
	}
	
	public void sendMessage(int what)
	{
		// Sends an empty message carrying only the id. It is safe to call from timer and worker
		// threads because the handler is bound to the UI thread's looper.
		theMainHandler.sendEmptyMessage(what);
	}
	
	public boolean handleMessage(Message message)
	{
		// Returns true for every id, including unknown ones, so the Handler never falls back to
		// its own handleMessage.
		switch (message.what) 
		{
			case HANDLER_MESSAGE_LOAD_MAIN_VIEW:
				loadMainView();
				break;
				
			case HANDLER_MESSAGE_LOAD_PUZZLE_VIEW:
				// Goes through the restart check so a player who finished every level is asked
				// before starting over.
				checkAndConfirmToRestartGame();
				break;
				
			case HANDLER_MESSAGE_SHOW_CR_NOTIFICATION:
				checkAndShowPendingCoinRewardNotifications();
				break;
				
			case HANDLER_MESSAGE_POST_FACEBOOK:
				sharePuzzleOnFacebook();
				break;
				
			case HANDLER_MESSAGE_POST_TWITTER:
				sharePuzzleOnTwitter();
				break; 
				
			case HANDLER_MESSAGE_NOTIFY_RESTORE_INAPP_S:
				notifyUser_General("In-App Purchases restored successfully");
				break;
				
			case HANDLER_MESSAGE_NOTIFY_RESTORE_INAPP_F:
				notifyUser_General("Sorry. Unable restore In-App Purchases. Please check the data connection");
				break;
		}
		return true;
	}
	
	public void setUpInAppPurchaseConnection()
	{
		// Once connected, billing API version 3 must report in-app support before SKU details are
		// loaded. Any other response, or a RemoteException, leaves the coin list unloaded.
		mServiceConn = new ServiceConnection() 
		{
	   		@Override
	   		public void onServiceDisconnected(ComponentName name) 
	   		{
	   	    	mService = null;
	   		}

	   		@Override
	   		public void onServiceConnected(ComponentName name, IBinder service) 
	   		{
	   			mService = IInAppBillingService.Stub.asInterface(service);
	   			String packageName = getPackageName();
			   	try 
			   	{
			   		int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
			   		if (response != BILLING_RESPONSE_RESULT_OK) 
			   		{
			   			return;
			   		}
				}
			   	catch (RemoteException e) 
			   	{
			   		return;
				}
			   	// Runs directly on this callback's thread, which for a bound service callback is
			   	// the main thread.
			   	loadInAppPurchaseCoins();
	   		}
	   	};
	   		
	   	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	   	// Limiting the intent to the Play Store package means only that package's billing service
	   	// can be bound.
	   	serviceIntent.setPackage("com.android.vending");
	   	if(!getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) 
	   	{
	   				bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	   	} 
	   	else 
	   	{
	   			// No service matched, so no bind happened. A null connection tells onDestroy to
	   			// skip unbindService.
	   			mServiceConn = null;
	   	}
	}
	
	private void setUpTwitter()
	{
		// The consumer key and secret come from string resources. The listener is a field that is
		// initialised when the activity is constructed, so it is already set at this point.
		mTwitter = new TwitterApp(this, getString(R.string.twitter_consumer_key), getString(R.string.twitter_secret_key));
		mTwitter.setListener(mTwLoginDialogListener);
	}
	
	/**
	 * Prints the Base64 SHA-1 digest of each signing certificate, the key hash format that
	 * Facebook app settings expect. Every failure is printed and then ignored.
	 */
	private void generateFBKeyHash()
	{
		try 
		{
		    PackageInfo info = getPackageManager().getPackageInfo(
		            getPackageName(), 
		            PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) 
		    {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        String signed = android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT);
		        System.out.println("hash key signed : "+signed );
		    }
		}
		catch (PackageManager.NameNotFoundException e1) 
		{
			System.out.println(e1.toString());
		}
		catch (NoSuchAlgorithmException e) 
		{
		    System.out.println(e.toString());
		}
		catch (Exception e) 
		{
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Lets anonymous inner classes pass the activity, because inside them this refers to the inner
	 * object.
	 */
	private Guess getThis()
	{
		return this;
	}
    
    public void onResume()
    {
    	super.onResume();
    	uiHelper.onResume();
    	// Each resume shows at most one pending reward toast. Any others follow on a five-second
    	// timer.
    	checkAndShowPendingCoinRewardNotifications();
	}

    public void onPause() 
    {
    	super.onPause();
    	uiHelper.onPause();
    	// Progress is committed on every pause, so it survives the process being killed while in
    	// the background.
    	saveInstanceState();
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
    
    public void onBackPressed()
    {
    	// The default back handling finishes the activity before the reminder is scheduled.
    	super.onBackPressed();
    	// A reminder is scheduled only when notifications are on and the player has started but
    	// not finished the game. For example, with 100 puzzles, indices 1 to 100 qualify, while 0
    	// and 101 do not.
    	if(sendNotifications && puzzleIndex > 0 && puzzleIndex <= puzzleList.size())
		{
    		// 169,200,000 ms is 47 hours from now.
    		new AlarmTask(this, System.currentTimeMillis() + 169200000L).run();
		}
    }
	
	public void onDestroy()
	{
		super.onDestroy();
		uiHelper.onDestroy();
		// Unbinds only when setUpInAppPurchaseConnection actually bound, which is when
		// mServiceConn was left non-null.
		if(mServiceConn != null) 
    	{
	    	unbindService(mServiceConn);
	    }
			mServiceConn = null;
			mService = null;
	}
	
	private void saveInstanceState()
	{
	    SharedPreferences.Editor ed = mPrefs.edit();
	    saveState(ed);
	    // commit writes synchronously, so the data is on disk before onPause returns.
	    ed.commit();
	}
	
	private void restoreState(SharedPreferences outState) 
	{
		// Each key and its default must match saveState. The defaults here (150 coins, sound on,
		// notifications on) are what a first launch gets.
		puzzleIndex = outState.getInt("PUZZLE_INDEX",0);
		coins = outState.getInt("COINS",150);
		fbUserID = outState.getString("FB_USER_ID","");
		Puzzel.currentPuzzleString = outState.getString("PUZZLE_STRING","");
		Puzzel.type = outState.getInt("PUZZLE_TYPE",0);
		Puzzel.answerWithOutSpace = outState.getString("PUZZLE_STRING_NO_SPACE","");
		Puzzel.splitAt = outState.getInt("PUZZLE_SPLIT_AT",0);
		Puzzel.setButtons_Answer(outState.getString("BUTTON_ANSWER_LIST",""));
		Puzzel.setButtons_Jumble(outState.getString("BUTTON_JUMBLE_LIST",""));
		Puzzel.imageCover1Revealed = outState.getBoolean("ICR_1",false);
		Puzzel.imageCover2Revealed = outState.getBoolean("ICR_2",false);
		Puzzel.imageCover3Revealed = outState.getBoolean("ICR_3",false);
		Puzzel.imageCover4Revealed = outState.getBoolean("ICR_4",false);
		// Rebuilds the reward ledger. An empty string leaves coinRewardList null, and
		// addCoinRewardToList creates the list on demand.
		setCoinRewardList(outState.getString("COIN_REWARD_LIST",""));
		SoundManager.setSoundEnabled(outState.getBoolean("SOUND_ENABLED", true));
		premiumVersion = outState.getBoolean("PREMIUM_EDITION", false);
		sendNotifications = outState.getBoolean("SEND_NOTIFICATIONS", true);
		requestedPublishPermission = outState.getBoolean("REQUESTED_PUBLISH_PERMISSION", false);
		dontShowSkipPuzzleDialog = outState.getBoolean("DONT_SHOW_SKIP_DIALOG", false);
	}

	private void saveState(SharedPreferences.Editor outState) 
	{
	    // Mirror of restoreState. A new persisted field needs a key in both methods.
	    outState.putInt("PUZZLE_INDEX", puzzleIndex);
	    outState.putInt("COINS", coins);
	    outState.putString("FB_USER_ID", fbUserID);
	    outState.putString("PUZZLE_STRING", Puzzel.currentPuzzleString);
	    outState.putInt("PUZZLE_TYPE", Puzzel.type);
	    outState.putString("PUZZLE_STRING_NO_SPACE", Puzzel.answerWithOutSpace);
	    outState.putInt("PUZZLE_SPLIT_AT", Puzzel.splitAt);
	    outState.putString("BUTTON_ANSWER_LIST", Puzzel.getButtons_Answer());
	    outState.putString("BUTTON_JUMBLE_LIST", Puzzel.getButtons_Jumble());
	    outState.putBoolean("ICR_1", Puzzel.imageCover1Revealed);
	    outState.putBoolean("ICR_2", Puzzel.imageCover2Revealed);
	    outState.putBoolean("ICR_3", Puzzel.imageCover3Revealed);
	    outState.putBoolean("ICR_4", Puzzel.imageCover4Revealed);
	    outState.putString("COIN_REWARD_LIST", getCoinRewardListString());
	    outState.putBoolean("SOUND_ENABLED", SoundManager.isSoundEnabled());
	    outState.putBoolean("PREMIUM_EDITION", premiumVersion);
	    outState.putBoolean("SEND_NOTIFICATIONS", sendNotifications);
	    outState.putBoolean("REQUESTED_PUBLISH_PERMISSION", requestedPublishPermission);
	    outState.putBoolean("DONT_SHOW_SKIP_DIALOG", dontShowSkipPuzzleDialog);
	}
	
	public String getCoinRewardListString()
	{
		// A null list serializes to an empty string, which setCoinRewardList treats as no ledger
		// at all.
		if(coinRewardList == null)
			return "";
		StringBuilder coinRewardListString = new StringBuilder();
		for(CoinReward coinReward:coinRewardList)
		{
			// Each record is preceded by the separator. For example, two records A and B give
			// "<COIN_REWARD>A<COIN_REWARD>B", and splitting that yields "", "A" and "B".
			coinRewardListString.append("<COIN_REWARD>");
			coinRewardListString.append(coinReward.getRecordString());
		}
		return coinRewardListString.toString();
	}
	
	public void setCoinRewardList(String coinRewardString)
	{
		if(coinRewardString == null || coinRewardString.length() == 0)
			return;
		coinRewardList = new ArrayList<CoinReward>();
		String[] coinRewards = coinRewardString.split("<COIN_REWARD>");
		
		for(String record:coinRewards)
		{
			// Skips the empty leading piece that the separator-first layout produces when split.
			if(record.length() == 0)
				continue;
			// Only fields 1 to 4 are read, so each record must split into at least five parts, or
			// the indexing throws. Field 0 is not used.
			String[] data = record.split("<DATA>");
			coinRewardList.add(new CoinReward(data[1],data[2],data[3],data[4]));
		}
		
		if(coinRewardString.length() == 0)
			coinRewardList.add(CoinReward.getCoinReward_FBLogIN());
	}
	
	public void loadMainView()
    {
      	// Replaces the whole content view, so any view reference taken from an earlier layout no
      	// longer points to a visible view.
      	setContentView(R.layout.main);
      	
      	LinearLayout buttonPanel = (LinearLayout)findViewById(R.id.mainView).findViewById(R.id.mainbuttons);
      	Button btnPlay = (Button)buttonPanel.findViewById(R.id.btnplay);
      	btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkAndConfirmToRestartGame();
			}
		});
      	
      	Button btnInformation = (Button)buttonPanel.findViewById(R.id.btninfo);
      	btnInformation.setOnClickListener(new View.OnClickListener() {
      		@Override
			public void onClick(View view) 
			{
      			onInformation();
			}
      	});
      	
      	Button btnCoins = (Button)buttonPanel.findViewById(R.id.btncoins);
      	btnCoins.setOnClickListener(new View.OnClickListener() {
      		@Override
			public void onClick(View view) 
			{
      			onCoins();
			}
      	});
      	
      	RelativeLayout scoreBoard = (RelativeLayout)findViewById(R.id.scoreboard);
      	friendsPanel = (LinearLayout)findViewById(R.id.scoreboardContainer);
      	
      	ImageButton fbButton = (ImageButton)findViewById(R.id.btnfbInviteFriend);
      	TextView fbRewardNotification = (TextView)findViewById(R.id.fbScore_RewardNoticeFriendsInvite);
      	// The same panel serves both states. A stored Facebook user gets the invite button and
      	// friends' scores, and anyone else gets the login prompt. Both states use a height of 150
      	// dp.
      	if(isFBUserValid())
      	{
      		scoreBoard.setBackgroundResource(R.drawable.facebook_box);
      		fbButton.setBackgroundResource(R.drawable.btn_invitefbfriends_image_selector);
      		fbRewardNotification.setText("Get 50 coins for each successful invitation");
      		// Needs friendsPanel, which is assigned just above, because FriendsScores fills that
      		// container.
      		setFriendsScores();
      		scoreBoard.getLayoutParams().height = (int)convertDpToPixel(150, getBaseContext());
      	}
      	else
      	{
      		scoreBoard.setBackgroundResource(R.drawable.login_to_facebook_background);
      		scoreBoard.getLayoutParams().height = (int)convertDpToPixel(150, getBaseContext());
      		fbButton.setBackgroundResource(R.drawable.btn_logintofb_image_selector);
      		fbRewardNotification.setText("Login to facebook and get 100 coins");
      	}
      	// Adds one button per listed app to the horizontal strip.
      	loadOtherAppsToView();
      	
      	ImageButton btnInviteFriends = (ImageButton)findViewById(R.id.btnfbInviteFriend);
      	// This is the same view as fbButton. onInviteFBFriends decides at click time whether to
      	// log in or to send invites.
      	btnInviteFriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				onInviteFBFriends();
			}
		});
      	
      	TextView txtAppInstallNotice = (TextView)findViewById(R.id.otherApp_RewardNotice);
      	txtAppInstallNotice.setText("Install an App and get 100 coins");
    }
	
	/**
	 * Called from outside once the friends panel needs more room. The null check covers the case
	 * where another layout is showing.
	 */
	public void setFbPanelHeight()
	{
		RelativeLayout scoreBoard = (RelativeLayout)findViewById(R.id.scoreboard);
      	if(scoreBoard != null)
      		scoreBoard.getLayoutParams().height = (int)convertDpToPixel(250, getBaseContext());
	}
	
	private void loadSettingsView()
    {
      	setContentView(R.layout.settings);
      	
      	ToggleButton btnSounds = (ToggleButton)findViewById(R.id.Settings_toggleButtonSoundEffects);
      	btnSounds.setChecked(SoundManager.isSoundEnabled());
      	// Each toggle writes its flag right away. The value is persisted on the next pause through
      	// saveState.
      	btnSounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      			SoundManager.setSoundEnabled(isChecked);
            }
      	});
      	
      	ToggleButton btnShowDialogSkip = (ToggleButton)findViewById(R.id.Settings_toggleButton_Show_Skip_Dialog);
      	btnShowDialogSkip.setChecked(!dontShowSkipPuzzleDialog);
      	btnShowDialogSkip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      			// Inverted, because the flag means do not show while the toggle means show.
      			dontShowSkipPuzzleDialog = !isChecked;
            }
      	});
      	
      	ToggleButton btnNotifications = (ToggleButton)findViewById(R.id.Settings_toggleButtonSendNotifications);
      	btnNotifications.setChecked(sendNotifications);
      	btnNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      			sendNotifications = isChecked;
            }
      	});
      	
      	Button btnUpgradeToPE = (Button)findViewById(R.id.Settings_upgradeToPremium);
      	// A premium user gets no upgrade button, and a non-premium user gets a button that starts
      	// the billing flow.
      	if(!premiumVersion)
      	{
      		btnUpgradeToPE.setOnClickListener(new View.OnClickListener() {

      			@Override
      			public void onClick(View view) {
      				onSettings_UpgradeToPremiumEdition();
      			}
      		});
      	}
      	else
      		btnUpgradeToPE.setVisibility(View.GONE);
      	
      	Button btnRestoreInApp = (Button)findViewById(R.id.Settings_RestoreInApp);
      	btnRestoreInApp.setOnClickListener(new View.OnClickListener() {

      		@Override
      		public void onClick(View view) {
      			onSettings_RestoreInAppPurchases();
      		}
      	});
      	
      	Button btnMoreGames = (Button)findViewById(R.id.Settings_Btn_MoreGames);
      	btnMoreGames.setOnClickListener(new View.OnClickListener() {

      		@Override
      		public void onClick(View view) {
      			onSettings_MoreGames();
      		}
      	});
      	
      	Button btnTellFriend = (Button)findViewById(R.id.Settings_Btn_TellFriend);
      	btnTellFriend.setOnClickListener(new View.OnClickListener() {

      		@Override
      		public void onClick(View view) {
      			onSettings_TellAFriend();
      		}
      	});
      	
      	Button btnRateApp = (Button)findViewById(R.id.Settings_Btn_RateApp);
      	btnRateApp.setOnClickListener(new View.OnClickListener() {

      		@Override
      		public void onClick(View view) {
      			onSettings_RateThisApp();
      		}
      	});
      	
      	Button btnLegal = (Button)findViewById(R.id.settings_btn_legal);
      	btnLegal.setOnClickListener(new View.OnClickListener() {

      		@Override
      		public void onClick(View view) {
      			loadLegalDisclaimer();
      		}
      	});
      	
      	ImageButton btnBack = (ImageButton)findViewById(R.id.Settings_Btn_Back);
      	btnBack.setOnClickListener(new View.OnClickListener() {
      		@Override
			public void onClick(View view) 
			{
      			loadMainView();
			}
      	});
    }
	
	private void loadLegalDisclaimer()
	{
		setContentView(R.layout.legal);
		
		TextView txtLegal = (TextView)findViewById(R.id.Text_Legal);
		txtLegal.setText(getDisclaimer());
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.legal_btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
      			// Back from the legal page returns to settings, not to the main menu.
      			loadSettingsView();
			}
		});
	}
	
	private String getDisclaimer()
	{
		return "All brand names, products names and logos used in this application are used as part of the trivia game only and are property of their respective owners. Neither Quizcraft Games nor its software application and the brands used are associated, affiliated, endorsed or sponsored by said owners";
	}
	
	public void loadMoreAppsView()
    {
      	setContentView(R.layout.more_apps_lauyout);
      	GridView moreAppsGrid = (GridView)findViewById(R.id.moreApps);
      	// The adapter shows MoreApps' own list, not otherAppsList. The two lists are separate.
      	final MoreAppsAdapter adapter = new MoreAppsAdapter(this, moreApps.moreAppsList);
      	moreAppsGrid.setAdapter(adapter);
      	moreAppsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
      	{
    		@Override
    		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    		{
    			MoreApp app = adapter.getSelectedItem(i);
    			if(app != null)
    			{
	    			onClickOtherApp(app);
    			}
    		} 
    	});
      	
      	Button back = (Button)findViewById(R.id.button_back);
      	back.setOnClickListener(new View.OnClickListener() {
      		@Override
			public void onClick(View view) 
			{
      			loadSettingsView();
			}
      	});
    }
	
	public void onClickOtherApp(MoreApp otherApp)
	{
		// A null app is ignored. An installed app is launched, and otherwise its store page opens.
		if(otherApp != null)
		{
			if(otherApp.installed)
	    		openApplication(otherApp.launch_PackageName);
	    	else
	    		openGooglePlay(otherApp.launch_PackageName);
		}
	}
	
	private String getPuzzleEntryName(int puzzleIndex)
    {
    	// Returns an empty string outside the list's range. Callers pass puzzleIndex - 1 to get
    	// the puzzle on screen, because puzzleIndex already points past it.
    	return puzzleIndex < 0 || puzzleIndex >= puzzleList.size() ? "" : puzzleList.get(puzzleIndex);
    }
	
	public int getImageResourceID(String entry)
	{
		// Drawable names come from answers by removing whitespace and hyphens and lowercasing. For
		// example, "Ice-Cream Cone" becomes "icecreamcone". getIdentifier returns 0 when no
		// drawable has that name.
		String name = entry.replaceAll("\\s", "").replaceAll("-", "");
		return getResources().getIdentifier(name.toLowerCase(), "drawable", getPackageName());
	}
	
	private void setFriendsScores()
	{
		// Only runs with an open session. Without one the scores panel stays empty.
		if(isFBSessionValid())
			friendsScore = new FriendsScores(getThis(), friendsPanel);
	}
	
	public void setMyPosition(int position)
	{
		// Ranks of 0 or below are ignored. The view is looked up again because the main layout may
		// not be on screen.
		if(position > 0)
		{
			TextView currentPositionView = (TextView)findViewById(R.id.fbScore_RewardNoticeFriendsInvite);
			if(currentPositionView != null)
				currentPositionView.setText(getMyPositionNotificationString(position));
		}
	}
	
	private String getMyPositionNotificationString(int position)
	{
		// Rank 1 gets a special message, ranks 2 to 10 the top-ten message, and any other rank its
		// number. For example, 7 gives the top-ten text and 15 gives "You are ranked at 15
		// position".
		return 
				position == 1 ?
						"Congratulations! You are the number one player amongst your friends" :
							position <= 10 ?
									"Well Done! You are in the top 10" :
									"You are ranked at " + position + " position";
	}
	
	private void checkAndConfirmToRestartGame()
	{
		// The index exceeds the list size only after getNextPuzzle has set it to size + 1, meaning
		// every level is done. Cancel leaves that marker in place, so the prompt appears again
		// next time.
		if(puzzleIndex > puzzleList.size())
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setTitle("All Levels completed!!");
			dialog.setMessage("Do you want to play again?");
			dialog.setPositiveButton("Play Again", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) 
				{					
					// Resets progress to the first puzzle, which getNextPuzzle will hand out
					// again.
					puzzleIndex = 0;
					loadPuzzlePanel();
				}
			});
			dialog.setNegativeButton("Cancel", null);
			dialog.create().show();
		}
		else
			loadPuzzlePanel();
	}
	
	public void loadPuzzlePanel()
	{
		setContentView(R.layout.puzzle);
		
		mainPuzzleView = (RelativeLayout)findViewById(R.id.puzzle_main);
		
		puzzel = (Puzzel)findViewById(R.id.puzzle);
		
		// initPanel runs before loadPuzzle so the panel is ready before a puzzle is placed in it.
		puzzel.initPanel();
		puzzel.loadPuzzle();
	}
	
	public RelativeLayout getMainPuzzleView()
	{
		return mainPuzzleView;
	}

	public String getNextPuzzle()
    {   
    	// Sets the done marker and returns an empty string once the list is exhausted. For
    	// example, with 3 puzzles, index 3 becomes 4 and returns "". Below that, it returns the
    	// entry and post-increments, so index 0 returns the first puzzle and leaves 1.
    	if(puzzleIndex >= puzzleList.size())
    	{
    		puzzleIndex = puzzleList.size() + 1;
    		return "";
    	}
    	else
    		return puzzleList.get(puzzleIndex++);
    }
	
	private void loadLists()
	{
		loadPuzzleList();
		loadCategoryList();
		loadOtherAppsList();
	}
	
	private void loadPuzzleList()
    {
    	InputStream stream = getResources().openRawResource(R.raw.list);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        puzzleList = new ArrayList<String>();
        
        try 
        {
            // Each line, including a blank one, becomes one list entry, and the line order is the
            // level order.
            while ((line = reader.readLine()) != null) 
            {
            	puzzleList.add(line);
            }
            reader.close();
        }
        catch (IOException e) 
        {           
        }
        // Shares the puzzle count with ScoreboardEntry, which reads it statically.
        ScoreboardEntry.listSize = puzzleList.size();
    }
	
	private void loadCategoryList()
    {
    	InputStream stream = getResources().openRawResource(R.raw.category_list);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        categoryList = new ArrayList<String>();
        
        try 
        {
            while ((line = reader.readLine()) != null) 
            {
            	categoryList.add(line);
            }
            reader.close();
        }
        catch (IOException e) 
        {           
        }
    }
	
	public String getCategory(int type)
	{
		// The type is an index into the category list. An empty or missing list, or an index past
		// the end, gives an empty string.
		return categoryList != null && !categoryList.isEmpty() && type < categoryList.size() ? categoryList.get(type) : "";
	}
	
	private void loadOtherAppsList()
	{
		otherAppsList = new ArrayList<OtherApp>();
		// A downloaded copy on external storage takes precedence. The bundled resource is used
		// only when that file is absent or fails to parse.
		if(!loadOtherAppsFromSD())
			loadOtherAppsFromResource();
	}
	
	public void loadOtherAppsFromResource()
	{
	    InputStream stream = getResources().openRawResource(R.raw.guess_the_icon_apps);
	    try {
	    	// Parsing finishes before addAll, so a parse error adds nothing and the list stays
	    	// empty.
	    	otherAppsList.addAll(parseOtherAppsXML(getBaseContext(), stream));
	    	for(OtherApp otherApp:otherAppsList)
	    	{
	    		// Every loaded app gets an install-reward record, and an installed one also gets
	    		// its reward queued.
	    		checkAndRewardForOtherAppInstall(otherApp);
	    	}
	    } 
	    catch (XmlPullParserException e) {
	    }
	    catch (IOException e) {
	    }
	    finally {
	        if (stream != null) {
	            try {
	                stream.close();
	            } catch (IOException e) {

	            }
	        }
	    }
	}
	
	/**
	 * Returns true only when the file exists and parses. On any read or parse error, the reader is
	 * closed and false tells the caller to fall back to the bundled list.
	 */
	public boolean loadOtherAppsFromSD()
	{
		File root = Environment.getExternalStorageDirectory();
	    File file = new File(root.getAbsolutePath() + "/" + SD_File_Directory + "/guess_the_icon_apps_android.xml" );
	    if(file.exists())
	    {
	    	FileReader reader = null;
			try {
				reader = new FileReader(file);
		    	otherAppsList.addAll(parseOtherAppsXML(getBaseContext(), reader));
		    	for(OtherApp otherApp:otherAppsList)
		    	{
		    		checkAndRewardForOtherAppInstall(otherApp);
		    	}
			} catch (FileNotFoundException e) {
				if (reader != null) {
		            try {
		            	reader.close();
		            } catch (IOException e1) {

		            }
		        }
				return false;
			} catch (XmlPullParserException e) {
				if (reader != null) {
		            try {
		            	reader.close();
		            } catch (IOException e1) {

		            }
		        }
		        return false;
			} catch (IOException e) {
				if (reader != null) {
		            try {
		            	reader.close();
		            } catch (IOException e1) {

		            }
		        }
				return false;
			}
			finally {
		        if (reader != null) {
		            try {
		                reader.close();
		            } catch (IOException e) {

		            }
		        }
		    }
			return true;
	    }
	    return false;
	}
	
	public String getLevelCountString()
    {
    	// Shows a 1-based level number. An index of 0 shows "1" before any puzzle is handed out,
    	// an index of 5 shows "5" while the fifth puzzle is on screen, and the done marker shows
    	// the list size.
    	return 
    			puzzleIndex > puzzleList.size() ? 
    					String.valueOf(puzzleList.size()) :  
    						puzzleIndex == 0 ?
    								String.valueOf(puzzleIndex +1) :
    								String.valueOf(puzzleIndex);
    }

	private int getFBPostScore()
	{
		// Caps the posted score at the number of puzzles. For example, with 100 puzzles, the done
		// marker 101 posts 100.
		return puzzleIndex >= puzzleList.size() ? puzzleList.size() : puzzleIndex;
	}
	
	public String getCoinCountString()
	{
		// Balances of 1000 and above show as "999+" to fit the counter.
		return 
				coins < 1000 ?
						String.valueOf(coins) :
							"999+";
	}
	
	private void loadOtherAppsToView()
	{
		HorizontalScrollView otherGamesView = (HorizontalScrollView)findViewById(R.id.otherGamesView);
		LinearLayout layout = (LinearLayout)otherGamesView.findViewById(R.id.otherGamesViewLayout);
		RelativeLayout buttonLayout;
		
		// With no other apps loaded, only this app's own button is shown, and only if the XML
		// named it.
		if(otherAppsList == null || otherAppsList.isEmpty())
		{
			if(thisApp != null)
			{
				buttonLayout = getOtherAppTextButton(thisApp);
				layout.addView(buttonLayout);
			}
			return;
		}
		for(OtherApp otherApp:otherAppsList)
		{
			buttonLayout = getOtherAppTextButton(otherApp);
			layout.addView(buttonLayout);
		}
	}
	
	private ArrayList<FacebookFriend> getFilteredFacebookFriendsIDs()
	{
		// Returns null before the friends request has run, which is different from an empty list.
		// sendInviteToFBFriends shows a different message for each case.
		if(facebookFriends == null)
			return null;
		ArrayList<FacebookFriend> facebookFriendsIDs = new ArrayList<FacebookFriend>();
		for(FacebookFriend friend:facebookFriends)
		{
			// Leaves out friends who already appear among players of the game and friends who
			// already have an invite record in the ledger.
			if((friendsScore != null && friendsScore.hasFriendAlreadyInstalledTheGame(friend.id)) || isAlreadyInvited(friend.id))
			{
				continue;
			}
			facebookFriendsIDs.add(friend);
		}
		return facebookFriendsIDs;
	}
	
	private FacebookFriend getFBFriend(String id)
	{
		// A linear search by id that returns null when no friend matches. facebookFriends must
		// already be non-null.
		for(FacebookFriend friend:facebookFriends)
		{
			if(friend.id.equals(id))
				return friend;
		}
		return null;
	}
	
    private void loadInAppPurchaseCoins()
    {
    	Runnable loadPurchaseCoins = new Runnable() 
    	{
			
			@Override
			public void run() 
			{
				try
				{
					// The list is reset first, so a failed query leaves it empty and
					// showCoinStoreDialog reports that the store is unavailable.
					purchasableCoinsList = new ArrayList<PurchaseCoins>();
					Bundle querySkus = new Bundle();
				    querySkus.putStringArrayList("ITEM_ID_LIST", getPurchaseCoinsPlayStoreIDList());
				    
				    Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), ITEM_TYPE_INAPP, querySkus);
				    int response = skuDetails.getInt("RESPONSE_CODE");
				    if (response != BILLING_RESPONSE_RESULT_OK) 
				    {
				        return;
				    }
				    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				    for (String thisResponse : responseList) 
				    {
				    	try
				    	{
				    		JSONObject object = new JSONObject(thisResponse);
				    		String sku = object.getString("productId");
				            String price = object.getString("price");
				            // Maps each store SKU to the tier id 1 to 5 that the coin store
				            // buttons look up. The premium SKU goes to upgradeToPremium instead of
				            // the list, so getPurchaseCoinForId(5) still finds the 10000-coin
				            // pack.
				            if(sku.equals(IN_APP_COINS_350))
				            	purchasableCoinsList.add(new PurchaseCoins(sku, 1, "350 Coins", price,350));
				            else if(sku.equals(IN_APP_COINS_750))
				            	purchasableCoinsList.add(new PurchaseCoins(sku, 2, "750 Coins", price,750));
				            else if(sku.equals(IN_APP_COINS_2000))
				            	purchasableCoinsList.add(new PurchaseCoins(sku, 3, "2000 Coins", price,2000));
				            else if(sku.equals(IN_APP_COINS_4500))
				            	purchasableCoinsList.add(new PurchaseCoins(sku, 4, "4500 Coins", price,4500));
				            else if(sku.equals(IN_APP_COINS_10000))
				            	purchasableCoinsList.add(new PurchaseCoins(sku, 5, "10000 Coins", price,10000));
				            else if(sku.equals(IN_APP_UPGRADE_PE))
				            	upgradeToPremium = new PurchaseCoins(sku, 5, "Upgrade", price,0);
				    	}
	                 	catch (JSONException e){}
				    }
				}
				catch (RemoteException e) {}
			}
		};
    	loadPurchaseCoins.run();
    }
    
    private void verifyPremiumVersionUpgrade()
    {
    	// Runs on a worker thread because getPurchases is a blocking call into the billing
    	// service. Results reach the UI only through handler messages.
    	Thread premiumVersionCheck = new Thread()
    	{
    		public void run()
    		{
    			try 
    			{
    				Bundle ownedItems = mService.getPurchases(3, getPackageName(), ITEM_TYPE_INAPP, null);
    				int response = ownedItems.getInt("RESPONSE_CODE");
    				if (response == BILLING_RESPONSE_RESULT_OK) {
    					ArrayList<String> responseList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    					ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
    					boolean verified = false;
    					// The purchase data and signature lists are parallel. Entry i is checked
    					// against signature i, and the bounds check stops a shorter signature list
    					// from being indexed past its end.
    					for (int i = 0; i < responseList.size(); i++) 
    					{
    						String thisResponse = responseList.get(i);
    						try 
    						{
    							JSONObject object = new JSONObject(thisResponse);
    							String sku = object.getString("productId");
    							if(isUpdateToPremiumVersion(sku) && signatureList != null && i < signatureList.size()
    									&& Security.verifyPurchase(getFacebookList(), thisResponse, signatureList.get(i)))
    							{
    								verified = true;
    								// Sent once for each verified premium purchase found.
    								sendMessage(HANDLER_MESSAGE_NOTIFY_RESTORE_INAPP_S);
    							}
    						}
    						catch (JSONException e) 
    						{
    							// Unparseable purchase data sends the failure toast but does not
    							// stop the loop.
    							sendMessage(HANDLER_MESSAGE_NOTIFY_RESTORE_INAPP_F);
    						}
    					}
    					// Overwritten only when the query succeeded. A successful query without a
    					// verified premium purchase sets the flag to false and shows no toast.
    					premiumVersion = verified;
    				}
    			} 
    			catch (RemoteException e) 
    			{
    				// Only the RemoteException path tells the user that the restore failed for
    				// lack of a connection.
    				sendMessage(HANDLER_MESSAGE_NOTIFY_RESTORE_INAPP_F);
    			}
    		}
    	};
    	premiumVersionCheck.start();
    }
    
    private void checkAndConsumeInAppPurchaseCoins()
    {
    	try 
    	{
			// Runs on the calling thread. addCoins_InAppPurchase calls it before crediting the
			// coins.
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), ITEM_TYPE_INAPP, null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) 
			{
				ArrayList<String> purchaseData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String>  ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				for (int i = 0; i < purchaseData.size(); ++i)
				{
					String sku = ownedSkus.get(i);
					// Every owned item except the premium upgrade is consumed, so coin packs can
					// be bought again while the upgrade stays owned and can be restored.
					if(!isUpdateToPremiumVersion(sku))
					{
						String details = purchaseData.get(i);
						JSONObject object = new JSONObject(details);
						final String token = object.optString("purchaseToken");
						// Each consume runs on its own thread with the token captured from its
						// purchase data. Failures are ignored.
						Thread thread = new Thread()
						{
							public void run()
							{
								try {
									mService.consumePurchase(3, getPackageName(), token);
								} catch (RemoteException e) {}
							}
						};
						thread.start();
						
					}
				}
			}
		} 
    	catch (RemoteException | JSONException e) {}
    }
    
    private boolean isUpdateToPremiumVersion(String sku)
    {
    	// Null and empty SKUs are rejected before the comparison, which would reject them anyway.
    	return sku != null && !sku.isEmpty() && sku.equals(IN_APP_UPGRADE_PE);
    }
    
    private boolean hasVerifiedPremiumPurchase(Bundle ownedItems)
    {
    	ArrayList<String> purchaseData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    	ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
    	if(purchaseData == null || signatures == null)
    		return false;
    	// Walks the parallel lists up to the shorter one's length and returns true at the first
    	// premium entry whose signature verifies.
    	for (int i = 0; i < purchaseData.size() && i < signatures.size(); i++)
    	{
    		try
    		{
    			JSONObject object = new JSONObject(purchaseData.get(i));
    			if(isUpdateToPremiumVersion(object.getString("productId"))
    					&& Security.verifyPurchase(getFacebookList(), purchaseData.get(i), signatures.get(i)))
    				return true;
    		}
    		catch (JSONException e) {}
    	}
    	return false;
    }
    
    /**
     * The query order does not matter, because loadInAppPurchaseCoins matches results by
     * productId.
     */
    private ArrayList<String> getPurchaseCoinsPlayStoreIDList()
    {
    	ArrayList<String> skuList = new ArrayList<String> ();
    	skuList.add(IN_APP_COINS_350);
    	skuList.add(IN_APP_COINS_750);
    	skuList.add(IN_APP_COINS_2000);
    	skuList.add(IN_APP_COINS_4500);
    	skuList.add(IN_APP_COINS_10000);
    	skuList.add(IN_APP_UPGRADE_PE);
    	return skuList;
    }
    
    public void showCoinStoreDialog()
    {
    	// Opens nothing while the SKU query has not filled the list, for example when billing is
    	// unbound or the query failed.
    	if(purchasableCoinsList == null || purchasableCoinsList.isEmpty())
    	{
    		notifyUser_General("Sorry. Unable to load the coins store. Please check the data connection");
    		return;
    	}
    	final Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    	d.setContentView(R.layout.coinstore);
    	
    	final RelativeLayout layout = (RelativeLayout)d.findViewById(R.id.coinsStore);
    	ImageButton btnClose = (ImageButton)layout.findViewById(R.id.cs_top).findViewById(R.id.btn_coinstore_close);
    	btnClose.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			d.dismiss();
    		}
    	});
    	
    	RelativeLayout coinStore_350 = (RelativeLayout)layout.findViewById(R.id.cs_RL_350);
    	// Each tier button is bound to a fixed id. A tier the store did not return stays disabled
    	// and keeps its layout text instead of a price.
    	PurchaseCoins purchaseCoin1 = getPurchaseCoinForId(1);
    	Button price1 = (Button)coinStore_350.findViewById(R.id.coinsStore_C350);
    	if(purchaseCoin1 != null)
    	{
    		price1.setText(purchaseCoin1.getPrice());
    		price1.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) 
    			{
    				onPurchaseCoins(1);
    			}
    		});
    	}
    	else
    		price1.setEnabled(false);
    	
    	RelativeLayout coinStore_750 = (RelativeLayout)layout.findViewById(R.id.cs_RL_750);
    	Button price2 = (Button)coinStore_750.findViewById(R.id.coinsStore_C750);
    	PurchaseCoins purchaseCoin2 = getPurchaseCoinForId(2);
    	if(purchaseCoin2 != null)
    	{
	    	price2.setText(purchaseCoin2.getPrice());
	    	price2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					onPurchaseCoins(2);
				}
			});
    	}
    	else
    		price2.setEnabled(false);
    	
    	RelativeLayout coinStore_2000 = (RelativeLayout)layout.findViewById(R.id.cs_RL_2000);
    	Button price3 = (Button)coinStore_2000.findViewById(R.id.coinsStore_C2000);
    	PurchaseCoins purchaseCoin3 = getPurchaseCoinForId(3);
    	if(purchaseCoin3 != null)
    	{
    		price3.setText(purchaseCoin3.getPrice());
    		price3.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) 
    			{
    				onPurchaseCoins(3);
    			}
    		});
    	}
    	else
    		price3.setEnabled(false);
    	
    	RelativeLayout coinStore_4500 = (RelativeLayout)layout.findViewById(R.id.cs_RL_4500);
    	Button price4 = (Button)coinStore_4500.findViewById(R.id.coinsStore_C4500);
    	PurchaseCoins purchaseCoin4 = getPurchaseCoinForId(4);
    	if(purchaseCoin4 != null)
    	{
	    	price4.setText(purchaseCoin4.getPrice());
	    	price4.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					onPurchaseCoins(4);
				}
			});
    	}
    	else
    		price4.setEnabled(false);
    	
    	RelativeLayout coinStore_10000 = (RelativeLayout)layout.findViewById(R.id.cs_RL_10000);
    	Button price5 = (Button)coinStore_10000.findViewById(R.id.coinsStore_C10000);
    	PurchaseCoins purchaseCoin5 = getPurchaseCoinForId(5);
    	if(purchaseCoin5 != null)
    	{
    		price5.setText(purchaseCoin5.getPrice());
    		price5.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) 
    			{
    				onPurchaseCoins(5);
    			}
    		});
    	}
    	else
    		price5.setEnabled(false);
    	
    	d.show();
    }
    
    private void onPurchaseCoins(int id)
    {
    	// Kept in a field because the purchase result arrives later in onActivityResult, which
    	// reads the coin count from it.
    	purchaseCoin = getPurchaseCoinForId(id);
    	if(purchaseCoin != null)
    	{
			try 
			{
				// Passes a fixed developer payload string. A response other than OK starts no
				// purchase and shows nothing.
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), purchaseCoin.getStorePurchaseID(), ITEM_TYPE_INAPP, "Fore be with you");
				int response = getResponseCodeFromBundle(buyIntentBundle);
				if (response == BILLING_RESPONSE_RESULT_OK) 
				{
					PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			        startIntentSenderForResult(pendingIntent.getIntentSender(),	ACTIVITY_IN_APP_PURCHASE_CODE, new Intent(), 0, 0, 0);
				}
			} 
			catch (RemoteException e){} 
			catch (IntentSender.SendIntentException e){}
    	}
    }
    
    private int getResponseCodeFromBundle(Bundle b)
    {
    	 // A missing RESPONSE_CODE counts as OK, a Long is narrowed to int, and any other type
    	 // gives -1, which callers treat as failure.
    	 Object o = b.get("RESPONSE_CODE");
         if (o == null) 
         {
             return BILLING_RESPONSE_RESULT_OK;
         } 
         else if (o instanceof Integer) 
         {
             return ((Integer) o).intValue();
         } 
         else if (o instanceof Long)
         {
             return (int) ((Long) o).longValue();
         } 
         else 
         {
             return -1; 
         }
    }
    
    private int getResponseCodeFromIntent(Intent i)
    {
    	 // Works like getResponseCodeFromBundle but reads the result intent's extras, which must
    	 // be non-null.
    	 Object o = i.getExtras().get("RESPONSE_CODE");
         if (o == null) 
         {
             return BILLING_RESPONSE_RESULT_OK;
         } 
         else if (o instanceof Integer) 
         {
             return ((Integer) o).intValue();
         } 
         else if (o instanceof Long)
         {
             return (int) ((Long) o).longValue();
         } 
         else 
         {
             return -1; 
         }
    }
    
    private PurchaseCoins getPurchaseCoinForId(int id)
    {
    	// The loop variable named coins hides the static coin balance inside this loop. Returns
    	// the first pack with the id, or null.
    	for(PurchaseCoins coins:purchasableCoinsList)
    	{
    		if(coins.getId() == id)
    			return coins;
    	}
    	return null;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    		super.onActivityResult(requestCode, resultCode, data);
    		if(requestCode == ACTIVITY_REAUTH_CODE_PP_UPON_LOGIN || requestCode == ACTIVITY_REAUTH_CODE_SHARE_PUZZLE)
    		{
    			// The Facebook session must see the result first so its permissions and state are
    			// up to date before the checks below.
    			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    			if(resultCode == RESULT_OK)
    			{
    				if(requestCode == ACTIVITY_REAUTH_CODE_SHARE_PUZZLE)
	    			{
    					// Finishes a post that was waiting for permission. Otherwise the user is
    					// shown the confirmation dialog for the stored share.
    					if(pendingPost)
    					{
    						sharePuzzleOnFacebook(Session.getActiveSession(), currentFBPuzzleText, currentFBPuzzleImage);
    						pendingPost = false;
    					}
    					else
    					{
    						confirmationToPost(HANDLER_MESSAGE_POST_FACEBOOK);
    					}
	    			}
    				// Both the login path and the share path grant the login reward and switch the
    				// main menu to its logged-in look, if that menu is on screen.
    				checkAndRewardForFBLogin();
    				ImageButton fbButton = (ImageButton)findViewById(R.id.btnfbInviteFriend);
    				if(fbButton != null)
    				{
    					fbButton.setBackgroundResource(R.drawable.btn_invitefbfriends_image_selector);
    					setFriendsScores();
    				}
    				setFacebookFriends();
    			}
    			else
    			{
    				Session session = Session.getActiveSession();
    				// A refused or cancelled re-auth logs the user out. Clearing the id makes
    				// isFBUserValid false, and the change is persisted on the next pause.
    				session.closeAndClearTokenInformation();
    				fbUserID = "";
    			}
    		}
    		else if(requestCode == ACTIVITY_REAUTH_CODE_POST_SCORE && pendingPost)
    		{
    			// Posts whenever a score post was waiting, whatever the result code.
    			postScore();
    			pendingPost = false;
    		}
    		else if(requestCode == ACTIVITY_IN_APP_PURCHASE_CODE)
    		{
    			int responseCode = getResponseCodeFromIntent(data);
    			if(resultCode == RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
    			{
    				String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                    String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                    // Coins are credited only when the signature verifies against the key from
                    // getFacebookList. purchaseCoin is cleared in every case.
                    if(Security.verifyPurchase(getFacebookList(), purchaseData, dataSignature))
                    	addCoins_InAppPurchase(purchaseCoin);  
    			}
    			purchaseCoin = null;
    		}
    		else if(requestCode == ACTIVITY_IN_APP_UPGRADE_PREMIUM)
    		{
    			int responseCode = getResponseCodeFromIntent(data);
    			if(resultCode == RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
    			{
    				String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                    String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                    // The premium flag is set only for a purchase whose signature verifies.
                    if(Security.verifyPurchase(getFacebookList(), purchaseData, dataSignature))
                    	markAsPremiumVersion();
    			}
    			purchaseCoin = null;
    		}
    		else
    		{
    			 // Any other request code goes to the Facebook UI helper and to the active
    			 // session, if there is one.
    			 uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
    		            @Override
    		            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {

    		            }

    		            @Override
    		            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {

    		            }
    		     });
    			
	    	    Session session = Session.getActiveSession();
	    	    if (session != null) 
	    	    {
	    	        session.onActivityResult(this, requestCode, resultCode, data);
	    	    }
    		}
    }
    
    private void markAsPremiumVersion()
    {
    	premiumVersion = true;
    	// The upgrade reward is granted only when no upgrade record exists yet, and the puzzle
    	// view is told only when it exists.
    	checkAndRewardForUpgradeToPremiumVersion();
    	if(puzzel != null)
    		puzzel.upgradeToPremiumVersion();
    }
    
    private void sendInviteToFBFriends()
    {
    	ArrayList<FacebookFriend> invites = getFilteredFacebookFriendsIDs();
    	// A null list means the friends list was never loaded, and an empty one means every friend
    	// was filtered out. Each case gets its own message.
    	if(invites == null || invites.isEmpty())
    	{
    		if(invites == null)
    			notifyUser_FB("Sorry. Unable to send the invites. Please check the data connection!");
    		else
    			notifyUser_FB("Looks like all your friends have already installed this app or you have already sent the invites");
    		return;
    	}
    	Bundle params = new Bundle();
        params.putString("message", "I found this really cool app. You should also try it");
        // Suggested recipients as a comma-separated id list built by getFBFriendsIDListAsString.
        params.putString("suggestions",  getFBFriendsIDListAsString(invites));
        
        WebDialog dialog = (new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                @Override
                public void onComplete(Bundle values,FacebookException error) {
                    if (error == null) 
                    {
                    	int i = 0;
                    	// The dialog reports recipients as keys "to[0]", "to[1]" and so on. The
                    	// loop reads them in order until one is missing or empty.
                    	String id = values.getString("to[" + (i++) + "]");
                    	while(id != null && id.length() > 0)
                    	{
                    		FacebookFriend friend = getFBFriend(id);
                    		if(friend != null)
                        		addCoinRewardToList(new CoinReward(friend.id, friend.name, (byte) 1));
                    		id = values.getString("to[" + (i++) + "]");
                    	}
                    }
                }

        })
        .build();
        
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }
    
    private void setFacebookFriends()
    {
    	final Session session = Session.getActiveSession();
    	// Fetches only once per activity instance. The empty list is assigned before the async
    	// request, so a second call during the fetch does not request again, and a failed fetch is
    	// not retried.
    	if(facebookFriends == null)
    	{
    		facebookFriends = new ArrayList<FacebookFriend>();
    		Request friendsGraphPathRequest =
    				Request.newGraphPathRequest(session,"me/friends", new Request.Callback() 
    				{
    					@Override
    					public void onCompleted(Response response) 
    					{
    						// A response that belongs to a session which is no longer active is
    						// ignored.
    						if(response != null && response.getError() == null && session == Session.getActiveSession())
    						{
    							JSONArray dataArray = (JSONArray) response.getGraphObject().getProperty("data");
    							if(dataArray.length() > 0)
    							{
    								JSONObject currentUser;
    								for(int i=0; i<dataArray.length(); i++)
    								{
    									// Entries that are not JSON objects are skipped. Missing
    									// id or name fields become empty strings through
    									// optString.
    									if((currentUser = dataArray.optJSONObject(i)) != null)
    										facebookFriends.add(new FacebookFriend(currentUser.optString("id"), currentUser.optString("name")));
    								}
    							}
    						}
    					}
    				});
    		friendsGraphPathRequest.executeAsync();
    	}
    }
    
    private void downloadOtherAppLatestXML()
    {
    	new DownloadXmlTask(this).execute(URL_OtherAppsXML);
    }
    
    private void loginToFacebookOnSeparateThread(final boolean mainMenu)
    {
    	// Runs the login off the UI thread during onCreate. The SDK callbacks still call back into
    	// this activity.
    	Thread thread = new Thread(){
    		public void run()
    		{
    			loginToFacebook(mainMenu);
    		}
    	};
    	thread.start();
    }
    
    public void loginToFacebook(final boolean mainMenu)
    {
    	// Passing true allows the login UI to appear when no cached token is available.
    	Session.openActiveSession(getThis(), true, new Session.StatusCallback() {
    		// callback when session changes state
    		@Override
    		public void call(final Session session, SessionState state, Exception exception) 
    		{
    			if (state.isOpened()) 
    			{
    				// make request to the /me API
    				Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() 
    				{
    					//Callback after me request
    					@Override
    					public void onCompleted(GraphUser user, Response response) 
    					{
    						if (user != null) 
	    					{
    							// Read before the user id is stored, so a first login can be told
    							// apart from a returning one.
    							boolean alreadyLogged = isFBUserValid();
	    						fbUserID = user.getId();
	    						// A first login requests publish permission. The request code
	    						// chooses whether onActivityResult treats it as a main-menu login
	    						// or a share, and the login reward is granted there after the
	    						// result.
	    						if(requestedPublishPermissionOnLogin)
	    						{
	    							if(!alreadyLogged)
	    							{
		    							if(mainMenu)
		    								requestPublishPermissions(Session.getActiveSession(), ACTIVITY_REAUTH_CODE_PP_UPON_LOGIN);
		    							else
		    								requestPublishPermissions(Session.getActiveSession(), ACTIVITY_REAUTH_CODE_SHARE_PUZZLE);
	    							}
	    							setFacebookFriends();
	    						}
	    						else
	    						{
	    							// Without the publish request, the login reward is granted
	    							// here, and a first login from the main menu updates the panel
	    							// directly.
	    							checkAndRewardForFBLogin();
	    							if(mainMenu && !alreadyLogged)
	    							{
	    								ImageButton fbButton = (ImageButton)findViewById(R.id.btnfbInviteFriend);
	    								fbButton.setBackgroundResource(R.drawable.btn_invitefbfriends_image_selector);
	    								RelativeLayout scoreBoard = (RelativeLayout)findViewById(R.id.scoreboard);
	    								scoreBoard.setBackgroundResource(R.drawable.facebook_box);
	    								setFriendsScores();
	    								scoreBoard.getLayoutParams().height = (int)convertDpToPixel(150, getBaseContext());
	    							}
	    							setFacebookFriends();
	    						}
    						}
    						else if(!isFBUserValid())
    						{
    							notifyUser_FB("Sorry. Unable to log into facebook!");
    						}
    					}
    				});
    				meRequest.executeAsync();
    			} 
    			else if (state.isClosed() && !isFBUserValid()) 
    			{
    				notifyUser_FB("Sorry. Unable to log into facebook. Please check the data connection!");
    			}
    		}
    	});
   	}
    
    private String getFBFriendsIDListAsString(ArrayList<FacebookFriend> friends)
    {
    	// Joins the ids with commas and no trailing separator. For example, ids 11 and 22 give
    	// "11,22".
    	StringBuilder idListString = new StringBuilder();
		for(FacebookFriend friend:friends)
		{
			if(idListString.length() > 0)
				idListString.append(",");
			idListString.append(friend.id);
		}
		return idListString.toString();
    }
    
    private boolean isFBSessionValid()
    {
    	return isFBSessionValid(Session.getActiveSession());
    }
    
    private boolean isFBSessionValid(Session session)
    {
    	// An open session is required; a stored user id alone is not enough.
    	return session != null && session.isOpened();
    }
    
    private void requestPublishPermissions(Session session, int requestCode) 
    {
        if (session != null) 
        {
            // Request publish permission
            Session.NewPermissionsRequest newPermissionsRequest = new Session
                    .NewPermissionsRequest(this, PERMISSIONS)
                    .setDefaultAudience(SessionDefaultAudience.FRIENDS)
                    .setRequestCode(requestCode);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }
    
    public void checkAndPostScore()
    {
    	// Cleared first so a stale pending flag from an earlier request cannot trigger a post.
    	pendingPost = false;
    	Session session = Session.getActiveSession();
    	if (isFBSessionValid(session)) 
    	{
	        List<String> permissions = session.getPermissions();
	        if (!permissions.containsAll(PERMISSIONS)) 
	        {
	        	// Asks for permission at most once and only when login does not already ask. While
	        	// requestedPublishPermissionOnLogin is true, a missing permission means no score
	        	// is posted.
	        	if(!requestedPublishPermission && !requestedPublishPermissionOnLogin)
	        	{
	        		requestedPublishPermission = true;
		            pendingPost = true;
		            requestPublishPermissions(session, ACTIVITY_REAUTH_CODE_POST_SCORE);
	       		}
	        }
	        else
	        {
	        	postScore();
	        }
    	}
    }
    
    private void postScore()
    {
    	Bundle fbParams = new Bundle();
        // The score is the number of levels reached, capped at the puzzle count by getFBPostScore.
        fbParams.putString("score", String.valueOf(getFBPostScore()));
        
        Request postScoreRequest = new Request(Session.getActiveSession(), "me/scores", fbParams, 
                HttpMethod.POST, null);
        // Sent without a callback, so neither success nor failure is reported.
        Request.executeBatchAsync(postScoreRequest);
    }
    
    public String getFBAppID()
    {
    	return getString(R.string.FB_AppID);
    }
    
    public void onInviteFBFriends()
    {
    	if(!isFBUserValid())
    	{
    		loginToFacebook(true);
    	}
    	else
    	{
    		Session session = Session.getActiveSession();
    		if(isFBSessionValid(session))
    		{
    			sendInviteToFBFriends();
    		}
    		else
    		{
    			notifyUser_FB("Sorry. Unable to log into facebook. Please check the data connection!");
    		}
    	}
    }
    
    public void checkAndSharePuzzleOnFaceBook(String puzzleText, Bitmap puzzleImage)
    {
    	// Stored before any login or permission step, so the share can continue from
    	// onActivityResult after the round trip.
    	currentFBPuzzleText = puzzleText;
    	currentFBPuzzleImage = puzzleImage;
    	if(!isFBUserValid())
    	{
    		// With no stored user, logging in with mainMenu false makes the first-login permission
    		// request use the share code. The confirmation then comes from onActivityResult.
    		loginToFacebook(false);
    	}
    	else
    	{
    		Session session = Session.getActiveSession();
    		if(isFBSessionValid(session))
    		{
    			List<String> permissions = session.getPermissions();
    	        if (!permissions.containsAll(PERMISSIONS))
    	        	requestPublishPermissions(session, ACTIVITY_REAUTH_CODE_SHARE_PUZZLE);
    	        else
    	        	confirmationToPost(HANDLER_MESSAGE_POST_FACEBOOK);
    		}
    		else
    		{
    			notifyUser_FB("Sorry. Unable to log into facebook. Please check the data connection!");
    		}
    	}
    }
    
    private void sharePuzzleOnFacebook()
    {
    	// The posted caption is the stored text plus the store link added by getFacebookPostText.
    	sharePuzzleOnFacebook(Session.getActiveSession(), getFacebookPostText(), currentFBPuzzleImage);
    }
    
    private void sharePuzzleOnFacebook(Session session,String text, Bitmap image)
    {
    	Request.Callback uploadPhotoRequestCallback = new Request.Callback() 
    	{
		    @Override
		    public void onCompleted(Response response) 
		    {
		    	// The progress dialog is dismissed before the finishing check, so it is closed
		    	// even when no toast follows.
		    	dismissDialog(progressDialog);
		        if (!isFinishing()) 
		        {
		            if (response.getError() != null) 
		            {
		            	notifyUser_FB("Sorry. Unable to share the puzzle on facebook. Please check the data connection!");
		            } 
		            else 
		            {
		            	notifyUser_FB("Puzzle successfully shared on facebook");
		            	// The shared puzzle is the one on screen, which is puzzleIndex - 1.
		            	checkAndRewardForSharePuzzleOnFB(getPuzzleEntryName(puzzleIndex - 1), puzzleIndex);
		            }
		        }
		    }
		};

		Request requestUploadImage = Request.newUploadPhotoRequest(session, image,uploadPhotoRequestCallback);
		Bundle params = requestUploadImage.getParameters();
		// The photo request's name parameter carries the caption text.
		params.putString("name", text);
		requestUploadImage.executeAsync();
		
		progressDialog.setMessage("Posting to facebook ...");
		// Shown after the request is queued. The completion callback dismisses it.
		progressDialog.show();
    }
    
    private String getFacebookPostText()
    {
    	StringBuilder postText = new StringBuilder();
    	postText.append(currentFBPuzzleText);
    	postText.append(getDownloadURL_GooglePlay(true));
    	return postText.toString();
    }
    
    public void sharePuzzleOnTwitter(String puzzleText, int puzzleImageID)
    {
    	currentTweetText = puzzleText;
    	currentTweetImage = puzzleImageID;
    	// Without a token, authorize runs the login. Its listener then opens the confirmation
    	// dialog, so both paths end in the same place.
    	if(!mTwitter.hasAccessToken())
    		mTwitter.authorize();
    	else
    		confirmationToPost(HANDLER_MESSAGE_POST_TWITTER);
    }
    
    private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() 
    {
        @Override
		public void onComplete(String value) 
        {
        	confirmationToPost(HANDLER_MESSAGE_POST_TWITTER);
        }

        @Override
		public void onError(String value) 
        {
        	notifyUser_Twitter("Sorry. Unable to log into twitter. Please check the data connection!");
        }
    };
    
    /**
     * Built when the activity is constructed on the UI thread, so the worker thread in
     * sharePuzzleOnTwitter posts its result back there. Message 0 means success and 1 means
     * failure.
     */
    private Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	dismissDialog(progressDialog);
            if (msg.what == 0)
            {
            	notifyUser_Twitter("Puzzle successfully shared on twitter");
            	checkAndRewardForSharePuzzleOnTwitter(getPuzzleEntryName(puzzleIndex - 1), puzzleIndex);
            }
            else
            {
            	notifyUser_Twitter("Sorry. Unable to share the puzzle on twitter. Please check the data connection!");
            }
        }
    };
    
    private void sharePuzzleOnTwitter()
    {	 
    	progressDialog.setMessage("Posting to twitter ...");
 		progressDialog.show();
        // The tweet is sent from a worker thread. Any exception from updateStatus is reported as
        // failure message 1.
        new Thread() 
        {
            @Override
            public void run() 
            {
                int what = 0;
                try{
                	mTwitter.updateStatus(getTwitterPostText(), getTwitterPostImage());
                }catch(Exception e){
                	what = 1;
                }               
                mHandler.sendMessage(mHandler.obtainMessage(what));
            }
        }.start();
    }
    
    private String getTwitterPostText()
    {
    	StringBuilder postText = new StringBuilder();
    	postText.append(currentTweetText);
    	postText.append(getDownloadURL_GooglePlay(true));
    	return postText.toString();
    }
    
    private InputStream getTwitterPostImage()
    {
    	// currentTweetImage must be a raw or drawable resource id. The opened stream is handed
    	// straight to updateStatus.
    	return getResources().openRawResource(currentTweetImage);
    }
    
    private String getDownloadURL_GooglePlay(boolean shortURL)
    {
    	// Both forms start with a newline so the link goes below the post text. The short form
    	// adds a label and passes the string resource through Html.fromHtml.
    	StringBuilder postText = new StringBuilder();
    	postText.append("\n");
    	if(shortURL)
    	{	
    		postText.append("GooglePlay :");
    		postText.append(Html.fromHtml(getString(R.string.URL_GooglePlay_S)));
    	}
    	else
    	{
    		postText.append(getString(R.string.URL_GooglePlay));
    	}
    	return postText.toString();
    }
    
    private String getDownloadURL_AppStore(boolean shortURL)
    {
    	StringBuilder postText = new StringBuilder();
    	postText.append("\n");
    	if(shortURL)
    	{
    		postText.append("AppStore : ");
    		postText.append(Html.fromHtml(getString(R.string.URL_AppStore_S)));
    	}
    	else
    	{
    		postText.append(getString(R.string.URL_AppStore));
    	}
    	return postText.toString();
    }
    
    private boolean isAlreadyInvited(String fbFriend_ID)
    {
    	// An invite record in the ledger, whatever its status, counts as already invited.
    	return getCoinReward_FBFriendInvite(fbFriend_ID) != null;
    }
    
    private boolean isPuzzleAlreadyShared(int socialMedia)
    {
    	// Reports true when share rewards are off or the media id is unknown. Otherwise it checks
    	// for a ledger record for the puzzle on screen, under the matching type.
    	return 
    			!rewardForSharingPuzzle ? 
    					true : (socialMedia == HANDLER_MESSAGE_POST_FACEBOOK ? 
    							isAlreadySharedOnFB(getPuzzleEntryName(puzzleIndex - 1)) : 
    							socialMedia == HANDLER_MESSAGE_POST_TWITTER ?
    							isAlreadySharedOnTwitter(getPuzzleEntryName(puzzleIndex - 1)) :
    							true);
    }
    
    private boolean isAlreadySharedOnFB(String puzzleAnswer)
    {
    	return getCoinReward_SharePuzzle_FB(puzzleAnswer) != null;
    }
    
    private boolean isAlreadySharedOnTwitter(String puzzleAnswer)
    {
    	return getCoinReward_SharePuzzle_Twitter(puzzleAnswer) != null;
    }
    
    private void confirmationToPost(final int socialMedia) 
    {
    	final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    	Window window = dialog.getWindow();
    	window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    	window.setGravity(Gravity.CENTER);
    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) 
			{
				if (keyCode == KeyEvent.KEYCODE_BACK) 
				{
					dismissDialog(dialog);
				}
				// Consumes every key, so only back does anything, and back only closes the dialog.
				return true;
			}
		});
    	
    	dialog.setContentView(R.layout.post_confirmation);
    	
    	TextView title = (TextView)dialog.findViewById(R.id.pc_txt_title);
    	title.setText(getPostTitle(socialMedia));
    	
    	TextView cancel = (TextView)dialog.findViewById(R.id.pc_txt_cancel);
    	cancel.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View view) 
			{
				dismissDialog(dialog);	
			}
		});
    	
    	final EditText message = (EditText)dialog.findViewById(R.id.pc_txt_message);
    	message.setText(getPostMessage(socialMedia));
    	
    	TextView post = (TextView)dialog.findViewById(R.id.pc_txt_ok);
    	post.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View view) 
			{
				// Saves any edit the user made to the text. Posting then goes through the handler,
				// which calls the matching share method.
				setPostMessage(socialMedia, message.getText().toString());
				sendMessage(socialMedia);
				dismissDialog(dialog);	
			}
		});
    	
    	ImageView image = (ImageView)dialog.findViewById(R.id.pc_imgeView);
    	image.setImageBitmap(getPostImage(socialMedia));
    	
    	// The reward line is filled in only when a reward is still available for this puzzle.
    	// Otherwise the layout's own text stays.
    	if(!isPuzzleAlreadyShared(socialMedia))
    	{
    		TextView rewardNotice = (TextView)dialog.findViewById(R.id.pc_txt_share_reward_notification);
        	rewardNotice.setText(getPostShareRewardMessage(socialMedia));
    	}
        dialog.show();
	}
    
    private String getPostTitle(int socialMedia)
    {
    	switch(socialMedia)
    	{
    	case HANDLER_MESSAGE_POST_FACEBOOK:
    		return "Facebook";
    	case HANDLER_MESSAGE_POST_TWITTER:
    		return "Twitter";
    	}
		return "";
    }
    
    private String getPostMessage(int socialMedia)
    {
    	switch(socialMedia)
    	{
    	case HANDLER_MESSAGE_POST_FACEBOOK:
    		return currentFBPuzzleText;
    	case HANDLER_MESSAGE_POST_TWITTER:
    		return currentTweetText;
    	}
		return "";
    }
    
    private void setPostMessage(int socialMedia, String postMessage)
    {
    	switch(socialMedia)
    	{
    	case HANDLER_MESSAGE_POST_FACEBOOK:
    		currentFBPuzzleText = postMessage;
    		break;
    	case HANDLER_MESSAGE_POST_TWITTER:
    		currentTweetText = postMessage;
    	}
    }

    private String getPostShareRewardMessage(int socialMedia)
    {
    	switch(socialMedia)
    	{
    	case HANDLER_MESSAGE_POST_FACEBOOK:
    		return "share puzzle on facebook and get 3 coins";
    	case HANDLER_MESSAGE_POST_TWITTER:
    		return "share puzzle on twitter and get 2 coins";
    	}
		return "";
    }
    
    private Bitmap getPostImage(int socialMedia)
    {
    	switch(socialMedia)
    	{
    	case HANDLER_MESSAGE_POST_FACEBOOK:
    		return currentFBPuzzleImage;
    	case HANDLER_MESSAGE_POST_TWITTER:
    		// The Twitter preview is decoded from the resource id at a 100 by 100 target size
    		// instead of at full size.
    		return Puzzel.decodeSampledBitmapFromResource(getResources(), currentTweetImage, 100,100);
    	}
    	return null;
    }
    
    public ArrayList<OtherApp> getNonInstalledOtherAppList()
    {
    	ArrayList<OtherApp> list = new ArrayList<OtherApp>();
    	for(OtherApp app:otherAppsList)
    	{
    		if(!app.installed)
    			list.add(app);
    	}
    	return list;
    }
    
    private RelativeLayout getOtherAppTextButton(OtherApp otherApp)
    {
    	return getOtherAppTextButton(otherApp.imageIcon, otherApp.appName, otherApp.appID, otherApp.installed);
    }
    
    private RelativeLayout getOtherAppTextButton(Bitmap imageIcon, String textString, final long appID, boolean installed)
    {
    	// Inflated with the puzzle view as the parent for layout parameters but not attached. The
    	// caller adds the view to the strip.
    	RelativeLayout buttonLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.otherapps_black_text, mainPuzzleView, false);
    	
    	ImageView icon = (ImageView)buttonLayout.findViewById(R.id.textButton_image);
    	icon.setImageBitmap(imageIcon);
    	
    	ImageView imgInstalled = (ImageView)buttonLayout.findViewById(R.id.imageInstalled);
    	imgInstalled.setVisibility(installed ? View.VISIBLE : View.INVISIBLE);
    	
    	TextView text = (TextView)buttonLayout.findViewById(R.id.TextButton_text);
    	text.setText(textString);
    	
    	buttonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) 
			{
				// Uses the captured appID to look the app up again at click time, so the current
				// installed state decides between launching it and opening its store page.
				onClickOtherApp(appID);
			}
		});
    	return buttonLayout;
    }
    
    public void onClickOtherApp(long appID)
    {
    	OtherApp otherApp = getOtherApp(appID);
    	if(otherApp != null)
    	{
    		if(otherApp.installed)
    			openApplication(otherApp.launch_PackageName);
    		else
    			openGooglePlay(otherApp.launch_PackageName);
    	}
    }
    
    public void openGooglePlay(String packageName)
    {
    	try 
    	{
    	    // Tries the Play Store app's market scheme first and falls back to the web store page
    	    // when no activity handles it.
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    	}
    	catch (ActivityNotFoundException e) 
    	{
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
    	}
    }
    
    private void openApplication(String packageName)
    {
    	// Uses the package's launcher intent as returned by the package manager.
    	Intent launchIntent = getPackageManager()
        		.getLaunchIntentForPackage(packageName);
        startActivity(launchIntent);
    }
    
    public OtherApp getOtherApp(long id)
    {
    	// A linear search by appID that returns the first match, or null.
    	for(OtherApp app:otherAppsList)
    	{
    		if(app.appID == id)
    			return app;
    	}
    	return null;
    }
    
    public void onInformation()
    {
    	loadSettingsView();
    }
    
    public void onSettings_UpgradeToPremiumEdition()
    {
    	// Does nothing until SKU details have loaded the upgrade product, or when the user is
    	// already premium.
    	if(upgradeToPremium != null && !premiumVersion)
    	{
	    	try {

				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), upgradeToPremium.getStorePurchaseID(), ITEM_TYPE_INAPP, "The Dark side i sense in you");
				int response = getResponseCodeFromBundle(buyIntentBundle);
				if (response == BILLING_RESPONSE_RESULT_OK) 
				{
					PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			        startIntentSenderForResult(pendingIntent.getIntentSender(),	ACTIVITY_IN_APP_UPGRADE_PREMIUM, new Intent(), 0, 0, 0);
				}
				else if(response == BILLING_RESPONSE_RESULT_ALREADY_PURCHASED)
				{
					Bundle ownedItems = mService.getPurchases(3, getPackageName(), ITEM_TYPE_INAPP, null);
					if(getResponseCodeFromBundle(ownedItems) == BILLING_RESPONSE_RESULT_OK && hasVerifiedPremiumPurchase(ownedItems))
						markAsPremiumVersion();
				}
	    	}
	    	catch (RemoteException e) {} catch (IntentSender.SendIntentException e) {}
    	}
    }
    
    public void onSettings_RestoreInAppPurchases()
    {
    	// Runs the premium check on a worker thread. The result arrives as a toast through the
    	// handler.
    	verifyPremiumVersionUpgrade();
    }
    
    public void onSettings_MoreGames()
    {
    	loadMoreAppsView();
    }
    
    public void onSettings_TellAFriend()
    {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // Sends the subject, an HTML body and the screenshot through whichever app the user picks
        // in the chooser.
        intent.setType("application/image");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name_full) + " Android App");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getEmailBody()));
        Uri imageURI = Uri.fromFile(getImageFile_Email());
        intent.putExtra(Intent.EXTRA_STREAM, imageURI);
        startActivity(Intent.createChooser(intent,""));
    }
    
    private String getEmailBody()
    {
    	// Combines the write-up text with the long-form links of both stores.
    	return "<html><body>" + getString(R.string.EMAIL_WriteUp) + "<br><br>" + "Available now on" + getDownloadURL_GooglePlay(false) + " & " + getDownloadURL_AppStore(false) + "</body></html>";
    }
    
    /**
     * The screenshot is written once; an existing file is reused as is. Write errors are
     * swallowed: a partly written file is deleted, so the next call writes it again, and the file
     * is returned even if it was not written.
     */
    private File getImageFile_Email()
    {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.screenshot);
		
		String fileName = getString(R.string.Email_ScreenShot);
		
		String path = Environment.getExternalStorageDirectory().toString();
    	File directory = new File(path + "/"+ SD_File_Directory);
    	// Creates the folder tree on first use so that the file can be opened for writing.
    	if(!directory.exists())
    		directory.mkdirs();
        File file = new File(path + "/"+ SD_File_Directory, fileName + ".png");
        if(!file.exists())
        {
	         OutputStream outStream = null;
	         try 
	         {
		          outStream = new FileOutputStream(file);
		          // For PNG the quality value 100 has no effect, because PNG compression is
		          // lossless.
		          bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
		          outStream.flush();
		          outStream.close();
	         }
	         catch(Exception e)
	         {
	        	 try { if(outStream != null) outStream.close(); } catch(IOException e1) {}
	        	 file.delete();
	         }
        }
        return file;
    }
    
    public void onSettings_RateThisApp()
    {
		openGooglePlay(getPackageName());
	}
    
    public void onCoins()
    {
    	showCoinStoreDialog();
    }
    
    public void addCoins_InAppPurchase(PurchaseCoins purchaseCoins)
    {
    	if(purchaseCoins != null)
    	{
    		// Consumes owned coin packs before crediting coins, so the pack can be bought again. A
    		// null pack, which means no buy intent is in flight, adds nothing.
    		checkAndConsumeInAppPurchaseCoins();
    		addCoins(purchaseCoins.getCoinsCount());
    		if(puzzel != null)
    			puzzel.setCoinsCountToTextView();
    	}
    }
    
    public void addCoins_CoinRewards(CoinReward coinReward)
    {
    	// A null reward adds nothing.
    	if(coinReward != null)
    		addCoins(coinReward.getCoinsAward());
    }
    
    public void addCoins_PuzzleCompleted(int coversRevealed)
    {
    	addCoins(getPuzzleComplete_CoinRewards(coversRevealed));
    }
    
    public int getPuzzleComplete_CoinRewards(int coversRevealed)
    {
    	// Maps the number of covers revealed to its reward. For example, 0 gives 10 and 3 gives 4.
    	// Any value outside 1 to 4 falls to the default, which is the top reward.
    	switch(coversRevealed)
    	{
    		case 1: return COINS_EARN_PUZZLE_COMPLETE_COVER_REVEAL_1;
    		case 2: return COINS_EARN_PUZZLE_COMPLETE_COVER_REVEAL_2;
    		case 3: return COINS_EARN_PUZZLE_COMPLETE_COVER_REVEAL_3;
    		case 4: return COINS_EARN_PUZZLE_COMPLETE_COVER_REVEAL_4;
    		default: return COINS_EARN_PUZZLE_COMPLETE_COVER_REVEAL_0;
    	}
    }
    
    public String getPuzzleComplete_CoinRewards_String(int coversRevealed)
    {
    	int reward = getPuzzleComplete_CoinRewards(coversRevealed);
    	// Pads single digits with a leading space so the width stays fixed. For example, 8 gives "
    	// 8" and 10 gives "10".
    	return reward < 10 ? " " + reward : String.valueOf(reward);
    }
    
    public void addCoins(int coinsCount)
    {
    	// No upper bound or overflow check. A negative count lowers the balance.
    	if(coinsCount != 0)
    		coins += coinsCount;
    }
    
    public void deductCoins(int coinsCount)
    {
    	// No lower bound. Callers check canDeductCoins first, or the balance can go negative.
    	if(coinsCount != 0)
    		coins -= coinsCount;
    }
    
    public void deductCoinsReveal()
    {
    	deductCoins(COINS_DEDUCT_REVEAL);
    }
    
    public void deductCoinsRemove()
    {
    	deductCoins(COINS_DEDUCT_REMOVE);
    }
    
    public void deductCoinsSkip()
    {
    	deductCoins(COINS_DEDUCT_SKIP);
    }
    
    public static boolean canDeductCoins(int coinsCount)
    {
    	// The balance must be at least the cost. For example, 20 coins allows a reveal (20 >= 20)
    	// but not a skip, which costs 70.
    	return coins >= coinsCount;
    }
    
    public static boolean hasEnoughCoinsForReveal()
    {
    	return canDeductCoins(COINS_DEDUCT_REVEAL);
    }
    
    public static boolean hasEnoughCoinsForRemove()
    {
    	return canDeductCoins(COINS_DEDUCT_REMOVE);
    }
    
    public static boolean hasEnoughCoinsForSkip()
    {
    	return canDeductCoins(COINS_DEDUCT_SKIP);
    }
  
    public boolean hasUncheckedOtherApps()
    {
    	// Returns true when any app's checked flag is still false.
    	for(OtherApp otherApp:otherAppsList)
    		if(!otherApp.checked)
    			return true;
    	return false;
    }
    
    public static ArrayList<OtherApp> parseOtherAppsXML(Context context, InputStream in) throws XmlPullParserException, IOException
    {
    	XmlPullParser parser = Xml.newPullParser();
    	// Element names are matched as plain strings, so namespace processing is turned off.
    	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    	parser.setInput(in, null);
    	// Moves to the root element before reading its children. The stream version is used for
    	// the bundled copy, so readFromSD is false.
    	parser.nextTag();
    	return readOtherAppsXML(context, parser, false);
    }
    
    public static ArrayList<OtherApp> parseOtherAppsXML(Context context, Reader in) throws XmlPullParserException, IOException
    {
    	XmlPullParser parser = Xml.newPullParser();
    	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    	parser.setInput(in);
    	parser.nextTag();
    	// The Reader version reads the downloaded copy, which selects image names without the "oa"
    	// prefix.
    	return readOtherAppsXML(context, parser, true);
    }
    
    private static ArrayList<OtherApp> readOtherAppsXML(Context context, XmlPullParser parser, boolean readFromSD) throws XmlPullParserException, IOException
    {
    	ArrayList<OtherApp> list = new ArrayList<OtherApp>();
    	// Walks the root's children until the root's end tag. Any child that is not a dict element
    	// is skipped whole.
    	while(parser.next() != XmlPullParser.END_TAG)
    	{
    		if(parser.getEventType() != XmlPullParser.START_TAG)
    			continue;
    		if(parser.getName().equals("dict"))
    		{
    			parser.next();
    			String name = parser.getName();
    			// move forward to the first entry of the list
    			while(name == null || !name.equals("dict"))
    			{
    				parser.next();
    				name = parser.getName();
    			}
    			// Reads consecutive dict entries. nextTag after each entry moves to the next
    			// sibling, and the loop ends at the first tag that is not a dict start tag.
    			while(name != null && name.equals("dict") && parser.getEventType() == XmlPullParser.START_TAG)
    			{
    				OtherApp app = readOtherEntry(context, parser, name, readFromSD);
    				// Entries that isThisApp accepts go to the static thisApp field instead of the
    				// list. A later match replaces an earlier one.
    				if(app != null && !app.isThisApp())
    					list.add(app);
    				else if(app != null)
    					thisApp = app;
    				parser.nextTag();
    				name = parser.getName();
    			}
    		}
    		else
    			skip(parser);
    	}
    	return list;
    }
    
    /**
     * Reads key/string pairs until the entry's end tag. appID must parse as a long, or readLong
     * throws XmlPullParserException and the whole load fails. An entry missing appName or
     * packageName is dropped (null). The image name is the bare id for the SD copy and "oa" + id
     * for the bundled copy, e.g. id 12 gives "oa12".
     */
    private static OtherApp readOtherEntry(Context context, XmlPullParser parser, String tag, boolean readFromSD) throws XmlPullParserException, IOException
    {
    	// The parser must be on the entry's start tag, or require throws.
    	parser.require(XmlPullParser.START_TAG, ns, tag);
    	long appID = 0;
    	String appName = null;
    	String packageName = null;
    	while(parser.next() != XmlPullParser.END_TAG)
    	{
    		if(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("key"))
    		{
    			String name = readText(parser);
    			// Keys are matched by their text. Unknown keys are not consumed, so their values
    			// are stepped over by the outer loop.
    			if(name.equals("appID"))
    				appID = readLong(parser, "string");
    			else if(name.equals("appName"))
    				appName = readString(parser, "string");
    			else if(name.equals("packageName"))
    				packageName = readString(parser, "string");
    			else if(name.equals("appStoreUrl") || name.equals("localUrl"))
    				readString(parser, "string");
    		}
    	}
    	return appName != null && packageName != null ?
    			new OtherApp(context, appID, appName, readFromSD ? String.valueOf(appID) : "oa" + appID, packageName) :
    			null;
    }
    
    private static long readLong(XmlPullParser parser, String appTag) throws IOException, XmlPullParserException
    {
    	// A value that is not a number turns into an XmlPullParserException, which aborts the
    	// whole parse rather than dropping one entry.
    	String appID = readString(parser, appTag);
    	try {
    		return Long.parseLong(appID);
    	} catch (NumberFormatException e) {
    		throw new XmlPullParserException(e.getMessage());
    	}
    }
    
    private static String readString(XmlPullParser parser, String appTag) throws IOException, XmlPullParserException
    {
    	// Steps events until a tag with the given name, start or end, and then reads the text that
    	// follows it.
    	parser.next();
    	String name = parser.getName();
    	while(name == null || !name.equals(appTag))
    	{
    		parser.next();
    		name = parser.getName();
    	}
    	return readText(parser);
    }
    
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
    	String result = "";
    	// An element with no text gives an empty string. After text, nextTag moves onto the
    	// element's end tag.
    	if(parser.next() == XmlPullParser.TEXT)
    	{
    		result = parser.getText();
    		parser.nextTag();
    	}
    	return result;
    }
    
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
    	// Expects to start on a start tag. The depth counter comes back to 0 at that element's own
    	// end tag, with nested elements balanced on the way.
    	int depth = 1;
    	while(depth != 0)
    	{
    		switch(parser.next())
    		{
    		case XmlPullParser.START_TAG:
    			depth++;
    			break;
    		case XmlPullParser.END_TAG:
    			depth--;
    			break;
    		}
    	}
    }
    
    public static void playSound_LetterFilled()
	{
		// Ids 1 to 10 select the sounds that SoundManager loaded. Until soundManager exists, these
		// calls do nothing.
		playSound(1);
	}
	
	public static void playSound_LetterUndoFill()
	{
		playSound(2);
	}
	
	public static void playSound_PuzzleIncorrect()
	{
		playSound(3);
	}
	
	public static void playSound_PuzzleCorrect()
	{
		playSound(4);
	}
	
	public static void playSound_All_levels_Completed()
	{
		playSound(5);
	}
	
	public static void playSound_RemoveLetter()
	{
		playSound(6);
	}
	
	public static void playSound_RevealLetter()
	{
		playSound(7);
	}
	
	public static void playSound_PuzzleSkip()
	{
		playSound(8);
	}
	
	public static void playSound_RevealCover()
	{
		playSound(9);
	}
	
	public static void playSound_CoinDrop()
	{
		playSound(10);
	}
	
	private static void playSound(int playSound)
	{
		if(soundManager != null)
			soundManager.playSound(playSound);
	}
	
    public static float convertPixelsToDp(float px, Context context)
 	{
 		Resources resources = context.getResources();
 		DisplayMetrics metrics = resources.getDisplayMetrics();
 		// Density-independent pixels are scaled by dpi / 160. For example, at 320 dpi, 300 px is
 		// 150 dp.
 		return px / (metrics.densityDpi / 160f);
 	}
 	
     public static float convertDpToPixel(float dp, Context context)
 	{
 		Resources resources = context.getResources();
 		DisplayMetrics metrics = resources.getDisplayMetrics();
 		// For example, at 320 dpi, 150 dp is 300 px. The main menu truncates the result to int for
 		// its panel height.
 		return dp * (metrics.densityDpi / 160f);
 	}
     
    private void checkAndRewardForFBLogin()
 	{
     	CoinReward coinReward = getCoinReward_FBLogin();
     	// The first login creates the record. checkAndCoinReward then grants the coins only while
     	// its status is pending, so later logins add nothing.
     	if(coinReward == null)
     	{
	     	coinReward = CoinReward.getCoinReward_FBLogIN();
	     	addCoinRewardToList(coinReward);
     	}
     	checkAndCoinReward(coinReward);
 	}
    
    public void checkAndRewardForFBFriendInvite(ScoreboardEntry scoreboardEntry)
    {
    	if(scoreboardEntry != null)
	    	addPendingCoinRewardNotifications(getCoinReward_FBFriendInvite(scoreboardEntry.getId()));
    }
	
	public void checkAndRewardForOtherAppInstall(OtherApp otherApp)
	{
		if(otherApp != null)
		{
	    	// Each listed app gets one install record, keyed by package name, whether or not it is
	    	// installed. Only an installed app's record is queued for its reward.
	    	CoinReward coinReward = getCoinReward_OtherAppInstall(otherApp.launch_PackageName);
	    	if(coinReward == null)
	    	{
	    		coinReward = new CoinReward(otherApp.launch_PackageName, otherApp.appName, (byte) 2);
	    		addCoinRewardToList(coinReward);
	    	}
	    	if(otherApp.installed)
	    		addPendingCoinRewardNotifications(coinReward);
		}
	}
    
    private void checkAndRewardForSharePuzzleOnFB(String puzzleAnswer, int puzzleIndex)
    {
    	// Creates a record on first share of this puzzle and grants it once. Nothing happens while
    	// share rewards are off.
    	if(rewardForSharingPuzzle)
    	{
    		CoinReward coinReward = getCoinReward_SharePuzzle_FB(puzzleAnswer);
	    	if(coinReward == null)
	    	{
	    		coinReward = CoinReward.getCoinReward_ShareOnFB(puzzleAnswer, puzzleIndex);
	    		addCoinRewardToList(coinReward);
	    	}
	    	checkAndCoinReward(coinReward);
    	}
    }
    
    private void checkAndRewardForSharePuzzleOnTwitter(String puzzleAnswer, int puzzleIndex)
    {
    	if(rewardForSharingPuzzle)
    	{
    		CoinReward coinReward = getCoinReward_SharePuzzle_Twitter(puzzleAnswer);
	    	if(coinReward == null)
	    	{
	    		coinReward = CoinReward.getCoinReward_ShareOnTwitter(puzzleAnswer, puzzleIndex);
	    		addCoinRewardToList(coinReward);
	    	}
	    	checkAndCoinReward(coinReward);
    	}
    }
    
    private void checkAndRewardForUpgradeToPremiumVersion()
    {
    	CoinReward coinReward = getCoinReward_UpgradeToPremiumVersion();
    	// The upgrade reward is created and granted only when no record exists. An existing
    	// record, even a pending one, is not granted from here.
    	if(coinReward == null)
    	{
    	 	coinReward = CoinReward.getCoinReward_UpgradeToPremiumVersion();
    	 	addCoinRewardToList(coinReward);
    	 	checkAndCoinReward(coinReward);
    	}
    }
    
    private CoinReward getCoinReward_FBLogin()
    {
    	// The type codes are 0 for login, 1 for invite, 2 for install, 3 for a Facebook share, 4
    	// for a Twitter share and 5 for the upgrade. Each type has its own id scheme, such as a
    	// friend id, a package name or a puzzle answer.
    	return getCoinRewardByTypeAndID((byte) 0, "fb_log_in");
    }
    
    private CoinReward getCoinReward_FBFriendInvite(String fbFriendID)
    {
    	return getCoinRewardByTypeAndID((byte) 1, fbFriendID);
    }
    
    private CoinReward getCoinReward_OtherAppInstall(String otherApp_PackageName)
    {
    	return getCoinRewardByTypeAndID((byte) 2, otherApp_PackageName);
    }
    
    private CoinReward getCoinReward_SharePuzzle_FB(String puzzleAnswer)
    {
    	return getCoinRewardByTypeAndID((byte) 3, puzzleAnswer);
    }
    
    private CoinReward getCoinReward_SharePuzzle_Twitter(String puzzleAnswer)
    {
    	return getCoinRewardByTypeAndID((byte) 4, puzzleAnswer);
    }
    
    private CoinReward getCoinReward_UpgradeToPremiumVersion()
    {
    	return getCoinRewardByTypeAndID((byte) 5, "UPV");
    }
    
    private CoinReward getCoinRewardByTypeAndID(byte type, String id)
    {
    	// Returns the first record whose type and id both match. A null ledger means no records
    	// exist.
    	if(coinRewardList == null)
    		return null;
    	for(CoinReward coinReward:coinRewardList)
    	{
    		if(coinReward.isSameType(type) && coinReward.isSameId(id))
    			return coinReward;
    	}
    	return null;
    }
    
    private void addCoinRewardToList(CoinReward coinReward)
    {
    	if(coinReward != null)
    	{
    		if(coinRewardList == null)
    			coinRewardList = new ArrayList<CoinReward>();
    		// Does not check for duplicates. Callers look a record up before creating one.
    		coinRewardList.add(coinReward);
    	}
    }
    
    private void checkAndCoinReward(CoinReward coinReward)
    {
    	// Only pending records are handled. They are granted at once when a toast can show, and
    	// otherwise they are queued for checkAndShowPendingCoinRewardNotifications.
    	if(coinReward != null && coinReward.isStatus_Pending())
    	{
    		if(notifyForCoinRewards(coinReward))
    		{
    			addCoins_CoinRewards(coinReward);
    			coinReward.setStatusRewarded();
    		}
    		else
    			addPendingCoinRewardNotifications(coinReward);
    	}
    }
    
    private CoinReward getPendingCoinRewardByType(byte type)
    {
    	if(pendingNotifications == null)
    		return null;
    	for(CoinReward coinReward:pendingNotifications)
    	{
    		if(coinReward.isSameType(type))
    			return coinReward;
    	}
    	return null;
    }
    
    private void addPendingCoinRewardNotifications(CoinReward coinReward)
    {
    	if(coinReward != null)
    	{
    		if(pendingNotifications == null)
    			pendingNotifications = new ArrayList<CoinReward>();
    		// Records that were already rewarded are never queued. A second pending record of a
    		// type already queued is merged into it, so a single toast covers both.
    		if(coinReward.isStatus_Pending())
    		{
    			CoinReward existingCoinReward = getPendingCoinRewardByType(coinReward.getType());
    			if(existingCoinReward != null)
    				existingCoinReward.addOtherCoinRewards(coinReward);
    			else
    				pendingNotifications.add(coinReward);
    		}
    	}
    }
    
    private void checkAndShowPendingCoinRewardNotifications()
    {
    	if(pendingNotifications != null && !pendingNotifications.isEmpty())
    	{
    		// Takes the oldest entry. It is granted if a toast can show, and otherwise it is put
    		// back, where it may merge into another entry of the same type.
    		CoinReward coinReward = pendingNotifications.remove(0);
    		if(notifyForCoinRewards(coinReward))
    		{
    			addCoins_CoinRewards(coinReward);
    			coinReward.setStatusRewarded();
    		}
    		else
    			addPendingCoinRewardNotifications(coinReward);
    		
    		// Schedules the next entry in five seconds through the handler. While the splash is
    		// up, this keeps retrying every five seconds.
    		if(!pendingNotifications.isEmpty())
    		{
    			Timer timer = new Timer();
            	timer.schedule(new TimerTask() {
					@Override
					public void run() 
					{
						sendMessage(HANDLER_MESSAGE_SHOW_CR_NOTIFICATION);
					}
    			}, 5000);
    		}
    	}
    }
    
    private boolean notifyForCoinRewards(CoinReward coinReward)
    {
    	boolean notified = false;
    	if(coinReward != null)
    	{
    		// Toasts and grants wait until the splash dialog is gone or no longer showing.
    		if(mSplashDialog == null || !mSplashDialog.isShowing())
        	{
    	    	notifyUser_Coin(coinReward.getUserNotification());
    	    	notified = true;
        	}
    	}
    	return notified;
    }
    
    public void notifyUser_FB(String msg)
    {
    	showToast(R.layout.toast_fb, msg);
    }
    
    public void notifyUser_Twitter(String msg)
    {
    	showToast(R.layout.toast_twitter, msg);
    }
    
    public void notifyUser_Coin(String msg)
    {
    	showToast(R.layout.toast_coin, msg);
    }
    
    public void notifyUser_General(String msg)
    {
    	showToast(R.layout.toast_general, msg);
    }
    
    private void showToast(int layoutID, String msg)
    {
    	// Inflates the given custom layout. Each layout must contain a TextView with id text.
    	View layout = getLayoutInflater().inflate(layoutID, (ViewGroup) findViewById(R.id.toast_layout));

    	TextView text = (TextView) layout.findViewById(R.id.text);
    	text.setText(msg);

    	Toast toast = new Toast(getApplicationContext());
    	// Long toasts at the top of the screen, using the application context so they outlive view
    	// changes.
    	toast.setGravity(Gravity.TOP, 0, 0);
    	toast.setDuration(Toast.LENGTH_LONG);
    	toast.setView(layout);
    	toast.show();
    }
    
    public static void dismissDialog(Dialog dialog)
	{
		if(dialog != null)
		{
			try
			{
				// Exceptions from dismiss are swallowed, for example when the dialog's window is
				// already gone.
				dialog.dismiss();
			}
			catch(Exception e) {}
		}
	}
    
    /**
     * An inner class, so each instance holds a reference to this activity.
     */
    public class FacebookFriend
    {
    	String id;
    	String name;
    	public FacebookFriend(String id, String name) 
    	{
    		this.id = id;
    		this.name = name;
    	}
    }
    
  	private String timeToFly()
  	{
  		return "Qu3Ftht7iEn++7k6XhsbwSFn13cCnRp+ahItP/dCux6/2XT99UCnmwIDAQAB";
  	}
  	
  	private String getRandomString()
  	{
  		return "hl+mpZIAzHDY+fGrLF2Xrdeuq/E";
  	}
  	
  	// Public key used to verify in-app purchase signatures
  	private String getFacebookList()
  	{
  		int x = 5;
  		String[] values = timeToFly().split("hsbwSFn13c");  		
  		StringBuilder builder = new StringBuilder();
  		builder.append(method_145()).append(getRandomString()).append(values[0]).append(getMethod6Identifire()).append(myTestMethod1()).
  		append(myTestMethod3()).append(myTestForFBLogIn()).append(method_8()).append(twitterTest()).
  		append(nameForApplication).append(values[1]);  
  		return 8 > x ? myTestMethod1() : builder.toString();
  	}
  	
  	private String getMethod6Identifire()
  	{
  		return "iKzcwwIBlWvJjPZak2/VfcoOxAMVwy0sZOaJWKmz5aTg";
  	}	
  	
  	private String method_145()
  	{
  		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";
  	}
  	
  	private String myTestMethod1()
  	{
  		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArNi2rGYuVfMppQwvGBMKZt2mgK+tMUrgCGmQfvS8ZP+oOB764Ih/Y+EO5CMVE5VJE6rh5C/CvIlPyphdRH99O3vtS0BDFfK9E1K0/EDH0Q7ycVLF6zJjLNOZXmOK7/QhJIDZMj/fr1CvXfEFZwPqH1AIb2Sn2mTPmCAYadRmq1C6AA7LNbz8LiJDM574AcrTO7qvJthuJqvuADFvJ+c2eIxH/FD+EGEVOZR93WlCGO5nalBcKM7rr73PNA2qOBuI+NYq5xppJ6vO7sg6m5nacQBDLFIVXitbZpSTLI2x37N1TkyB0l7BGapNyaYTCmgzHQ3ymS64OI5fa9QBIhuqZwIDAQAB";
  	}
  	
  	private String twitterTest()
  	{
  		return "ehd3KYX/mM1ehDvUbXuGZJ6vj5C7ukGlQBurRGD+Hlw0r";
  	}
  	
  	private String myTestMethod3()
  	{
  		return "jhPrC2CtTn8HCz3";
  	}
  	
  	private String myTestForFBLogIn()
  	{
  		return "jMYIUZZ9JagnxZ4A6a77ie9SOsFCOUj";
  	}
  	
  	private String method_8()
  	{
  		return "/pBzjh7ioa1aAkIwXyQDmSsM3H4Ky+tApb5WnRiVs4cnjb";
  	}
}
