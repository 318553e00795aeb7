/*
 * Registers a wake-up alarm that starts NotifyService at the given wall-clock time. The intent
 * carries the notify flag and a hint text built from the puzzle statics when run is called, not
 * when the alarm fires.
 */
package com.SolveRix.ILoveThe2000s;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the reminder: at the given time NotifyService posts a hint for the puzzle in progress.
 */
public class AlarmTask implements Runnable
{
	private Context context;
	private long time;
	
	public AlarmTask(Context context, long time)
	{
		this.context = context;
		this.time = time;
	}
	
	@Override
	public void run()
	{
		Intent intent = new Intent(context, NotifyService.class);
		intent.putExtra(NotifyService.INTENT_NOTIFY, true);
		intent.putExtra(NotifyService.INTENT_ANSWER_HINT, getHint());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent with fresh extras, so
		// each run replaces the previous alarm rather than adding another.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	}
	
	private String getHint()
	{
		String answer = Puzzel.answerWithOutSpace;
		// Example: an answer BLUESKY gives a hint that it starts with B and has 7 characters.
		return answer == null || answer.length() == 0 ? "Your puzzle is waiting for you" :
			"Hint: the answer starts with " + answer.charAt(0) + " and has " + answer.length() + " characters";
	}
}
