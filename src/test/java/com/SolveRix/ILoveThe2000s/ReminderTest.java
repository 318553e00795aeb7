/*
 * Robolectric tests of the reminder path. Pressing back during a game must schedule one alarm
 * whose PendingIntent targets NotifyService and carries the notify flag and a hint. A
 * SEND_NOTIFICATIONS preference saved as false must stop that alarm. NotifyService, once started
 * with such an intent, must post a notification whose tap reopens Guess with LoadPuzzle set.
 */
package com.SolveRix.ILoveThe2000s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends GameTest
{
	/**
	 * Returns Robolectric's shadow of the application's AlarmManager, so each test can read the
	 * alarms the game set without a real system clock.
	 */
	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}
	
	@Test
	public void backDuringAGameSchedulesTheReminder()
	{
		start();
		click(R.id.btnplay);
		long now = System.currentTimeMillis();
		guess.onBackPressed();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The trigger time is compared with a timestamp taken just before back is pressed, with
		// 5000 ms of slack for the press itself. For example, now = 1000 and a trigger of
		// 169201500 leave a difference of 500, which passes.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 169200000L) < 5000);
		// getSavedIntent unwraps the Intent held by the alarm's PendingIntent.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotifyService.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(NotifyService.INTENT_NOTIFY, false));
		assertTrue(intent.getStringExtra(NotifyService.INTENT_ANSWER_HINT).contains("starts with S"));
	}
	
	@Test
	public void notificationsOffSchedulesNone()
	{
		// The preference is committed before start(), so it is already stored when the game
		// starts; commit writes synchronously.
		RuntimeEnvironment.getApplication().getSharedPreferences("Guess", Context.MODE_PRIVATE).edit()
			.putBoolean("SEND_NOTIFICATIONS", false).commit();
		start();
		click(R.id.btnplay);
		guess.onBackPressed();
		assertNull(alarms().getNextScheduledAlarm());
	}
	
	@Test
	public void serviceNotifiesWithTheHintAndOpensThePuzzle()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotifyService.class)
			.putExtra(NotifyService.INTENT_NOTIFY, true).putExtra(NotifyService.INTENT_ANSWER_HINT, "Hint: S");
		// create() then startCommand(0, 1) run the service's onCreate and onStartCommand on the
		// test thread, with flags 0 and start id 1.
		Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The service must post the notification under id 1, or getNotification returns null.
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("Hint: S", shadowOf(notification).getContentText().toString());
		assertEquals("I Love The 2000s", shadowOf(notification).getContentTitle().toString());
		// contentIntent is the PendingIntent fired when the notification is tapped.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Guess.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("LoadPuzzle", false));
	}
}
