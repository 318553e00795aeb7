package com.SolveRix.ILoveThe2000s;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * The splash picture, scaled to the screen size it is given. Guess.showSplashScreen shows it in a
 * Dialog for 4 seconds.
 */
public class SplashScreenCustom extends View
{
	private Bitmap splash;
	private Rect screen;
	
	public SplashScreenCustom(Context context, int width, int height)
	{
		super(context);
		splash = BitmapFactory.decodeResource(context.getResources(), R.drawable.splash);
		screen = new Rect(0, 0, width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (splash != null)
			canvas.drawBitmap(splash, null, screen, null);
	}
}
