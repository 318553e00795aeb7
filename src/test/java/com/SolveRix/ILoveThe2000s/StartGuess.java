/*
 * Robolectric tests of how Guess starts. A plain launch must show the main menu with its play,
 * info and coins buttons and the Facebook reward notice. A launch carrying the LoadPuzzle extra
 * must go straight to the puzzle screen.
 */
package com.SolveRix.ILoveThe2000s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Android starts Guess; here Robolectric is that host. Writes the main menu's
 * screenshot to target/StartGuess.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGuess extends GameTest
{
	@Test
	public void startsOnTheMainMenu() throws Exception
	{
		start();
		assertEquals(View.VISIBLE, guess.findViewById(R.id.btnplay).getVisibility());
		assertNotNull(guess.findViewById(R.id.btninfo));
		assertNotNull(guess.findViewById(R.id.btncoins));
		assertEquals("Login to facebook and get 100 coins", text(R.id.fbScore_RewardNoticeFriendsInvite));
		
		View screen = guess.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 480 by 800 before drawing, so the PNG
		// has that size whatever screen is emulated. NATIVE graphics mode is what makes draw
		// produce real pixels. The target directory must already exist, or FileOutputStream
		// throws.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/StartGuess.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
	
	@Test
	public void reminderStartOpensThePuzzle()
	{
		// Sets the same LoadPuzzle extra that the reminder notification's intent carries.
		start(new Intent(RuntimeEnvironment.getApplication(), Guess.class).putExtra("LoadPuzzle", true));
		assertNotNull(guess.findViewById(R.id.puzzle_main));
		assertTrue(text(R.id.puzzle_level).startsWith("Level"));
	}
}
