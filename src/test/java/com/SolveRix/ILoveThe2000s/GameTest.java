package com.SolveRix.ILoveThe2000s;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.facebook.Session;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.NetworkStandIn;

/**
 * The phone's part for every test: the stand-ins as the device's services, and Guess started the
 * way Android starts it, past its 4-second splash.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	protected static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	protected BillingServiceStandIn billing;
	protected ComponentName play;
	protected ActivityController<Guess> controller;
	protected Guess guess;
	
	@Before
	public void setUpDevice() throws Exception
	{
		for (String name : new String[] {"activeSession", "staticContext"})
		{
			Field field = Session.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		NetworkStandIn.install();
		NetworkStandIn.facebook.reset();
		NetworkStandIn.twitter.reset();
		NetworkStandIn.otherAppsList = null;
		
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		billing = new BillingServiceStandIn(app);
		String[] prices = {"coin_350", "$0.99", "coin_750", "$1.99", "coin_2000", "$3.99", "coin_4500", "$7.99",
				"coin_10000", "$14.99", "upgrade_premium_version", "$2.99"};
		for (int i = 0; i < prices.length; i += 2)
			billing.prices.put(prices[i], prices[i + 1]);
		play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
		shadowOf(app.getPackageManager()).addIntentFilterForService(play, new IntentFilter(BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), play, billing);
	}
	
	protected Guess start()
	{
		return start(new Intent(RuntimeEnvironment.getApplication(), Guess.class));
	}
	
	/** Starts Guess and lets the splash pass. */
	protected Guess start(Intent intent)
	{
		controller = Robolectric.buildActivity(Guess.class, intent).create();
		guess = controller.get();
		// A returning Facebook user is logged in on a worker thread from onCreate; it must have
		// opened its session before onResume opens the cached one, or the two collide.
		if (Guess.fbUserID.length() > 0)
			waitFor(new Callable<Boolean>()
			{
				public Boolean call()
				{
					return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
				}
			});
		controller.start().postCreate(null).resume().visible();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return guess.findViewById(R.id.mainView) != null || guess.findViewById(R.id.puzzle_main) != null;
			}
		});
		return guess;
	}
	
	/** Leaves the game (onPause saves) and starts it again. */
	protected Guess restart()
	{
		controller.pause().stop().destroy();
		return start();
	}
	
	/** Runs the main looper until condition holds, while worker threads and timers go on. */
	protected void waitFor(Callable<Boolean> condition)
	{
		try
		{
			for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20))
			{
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out");
				shadowOf(Looper.getMainLooper()).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
	
	protected void click(int id)
	{
		guess.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	protected String text(int id)
	{
		return ((TextView) guess.findViewById(id)).getText().toString();
	}
	
	protected static String latestToast()
	{
		View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
		return view == null ? null : ((TextView) view.findViewById(R.id.text)).getText().toString();
	}
}
