/*
 * Robolectric tests of the settings screen opened by the main menu's info button. The three
 * toggles must start on, and once switched off they must stay off after a restart and be reflected
 * in SoundManager, Guess.dontShowSkipPuzzleDialog and guess.sendNotifications. Other tests check
 * which puzzle sounds play with sound on and off, the legal page and its back path, the share
 * chooser, and the rate intent.
 */
package com.SolveRix.ILoveThe2000s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ToggleButton;

import org.junit.Test;

import java.io.File;

public class SettingsTest extends GameTest
{
	/**
	 * Casts whatever view has this id in the current layout; the settings screen must be showing,
	 * or findViewById returns null.
	 */
	private ToggleButton toggle(int id)
	{
		return (ToggleButton) guess.findViewById(id);
	}
	
	@Test
	public void togglesAreSavedAcrossARestart()
	{
		start();
		click(R.id.btninfo);
		// Each toggle is asserted checked and then clicked once, so after the loop all three are
		// off.
		int[] toggles = {R.id.Settings_toggleButtonSoundEffects, R.id.Settings_toggleButton_Show_Skip_Dialog, R.id.Settings_toggleButtonSendNotifications};
		for (int id : toggles)
		{
			assertTrue(toggle(id).isChecked());
			click(id);
		}
		// After restart() the off states are read back from the new screen, so each setting must
		// survive whatever restart() rebuilds.
		restart();
		click(R.id.btninfo);
		for (int id : toggles)
			assertFalse(toggle(id).isChecked());
		assertFalse(SoundManager.isSoundEnabled());
		assertTrue(Guess.dontShowSkipPuzzleDialog);
		assertFalse(guess.sendNotifications);
	}
	
	@Test
	public void soundOnPlaysEachEventsSoundAndOffPlaysNothing() throws Exception
	{
		start();
		click(R.id.btnplay);
		// Tapping the answer's first letter fills a slot and plays letter_filled, but it must not
		// play the cover-reveal sound.
		PuzzleTest.tap(guess, Puzzel.answerWithOutSpace.charAt(0));
		assertTrue(PuzzleTest.played(R.raw.letter_filled));
		assertFalse(PuzzleTest.played(R.raw.reveal_cover));
		
		click(R.id.puzzle_back);
		click(R.id.btninfo);
		click(R.id.Settings_toggleButtonSoundEffects);
		click(R.id.Settings_Btn_Back);
		click(R.id.btnplay);
		// With sound turned off, revealing cover 1 and tapping the second letter must not play
		// reveal_cover.
		click(R.id.puzzle_cover1);
		PuzzleTest.tap(guess, Puzzel.answerWithOutSpace.charAt(1));
		assertFalse(PuzzleTest.played(R.raw.reveal_cover));
	}
	
	@Test
	public void legalAndBack()
	{
		start();
		click(R.id.btninfo);
		click(R.id.settings_btn_legal);
		assertTrue(text(R.id.Text_Legal).startsWith("All brand names"));
		click(R.id.legal_btnBack);
		assertNotNull(guess.findViewById(R.id.Settings_Btn_Back));
		click(R.id.Settings_Btn_Back);
		assertNotNull(guess.findViewById(R.id.btnplay));
	}
	
	@Test
	public void tellAFriendSharesTheTextLinksAndScreenshot()
	{
		start();
		click(R.id.btninfo);
		click(R.id.Settings_Btn_TellFriend);
		Intent chooser = shadowOf(guess).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I Love The 2000s - Picture Quiz Android App", share.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body.contains("play.google.com") && body.contains("apps.apple.com"));
		// EXTRA_STREAM holds a file Uri. Its path is opened as a local File and must be non-empty,
		// so the screenshot is already written when the chooser starts.
		File screenshot = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(screenshot.length() > 0);
	}
	
	@Test
	public void rateOpensThisAppsStorePage()
	{
		start();
		click(R.id.btninfo);
		click(R.id.Settings_Btn_RateApp);
		// Compares the data Uri of the next started activity with the store details Uri for this
		// package.
		assertEquals(Uri.parse("market://details?id=com.SolveRix.ILoveThe2000s"), shadowOf(guess).getNextStartedActivity().getData());
	}
}
