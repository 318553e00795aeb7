package com.SolveRix.ILoveThe2000s;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

/**
 * A started service that posts a single hint notification and then stops itself.
 */
public class NotifyService extends Service  
{
	public static final String INTENT_NOTIFY = "NOTIFY_GAME_HINT";
	public static final String INTENT_ANSWER_HINT = "NOTIFY_GAME_ANSWER_HINT";
	
	 @Override  
	 public int onStartCommand(Intent intent, int flags, int startId)
	 {
		// Only intents with INTENT_NOTIFY set to true post a notification, and the
		// INTENT_ANSWER_HINT text becomes its body. START_NOT_STICKY means the system does not
		// restart the service to redeliver a lost request.
		if (intent.getBooleanExtra(INTENT_NOTIFY, false))
		{
			String answer = intent.getStringExtra(INTENT_ANSWER_HINT);
			
	        showNotification(getBaseContext(), answer);
		}
		
	    return START_NOT_STICKY;
	 }
	 
	 private final IBinder mBinder = new ServiceBinder();
	 @Override  
	 public IBinder onBind(Intent intent) 
	 {  
	  return mBinder;  
	 }
	 
	 public class ServiceBinder extends Binder 
	 {  
	  NotifyService getService() 
	  {
		  return NotifyService.this;  
	  }  
	 }
	 
	 public void showNotification(Context context, String contentText)
	 {
		 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		    .setSmallIcon(R.drawable.ic_launcher)
		    .setContentTitle(context.getString(R.string.app_name))
		    .setContentText(contentText);
		
		 // Auto cancel
		 mBuilder.setAutoCancel(true);
		
		 // Creates an explicit intent for an Activity in your app
		 Intent resultIntent = new Intent(context, Guess.class);
		 
		 // Pass "true" to the Main activity so that it loads the puzzle
		 resultIntent.putExtra("LoadPuzzle", true);
		
		 // The stack builder object will contain an artificial back stack for the started Activity. This ensures that navigating backward from the Activity leads out of your app to the Home screen.
		 TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		 
		 // Adds the Intent to the stack
		 stackBuilder.addNextIntent(resultIntent);
		
		 // With request code 0 and FLAG_UPDATE_CURRENT, later hints reuse one PendingIntent whose
		 // extras are refreshed.
		 PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		 
		 mBuilder.setContentIntent(resultPendingIntent);
		
		 NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 
		 // mId allows you to update the notification later on.
		 Notification notification = mBuilder.build(); 
		
		 // A fixed id of 1 makes each new hint replace the previous notification instead of
		 // stacking.
		 mNotificationManager.notify(1, notification); // mId == 1
		
		 // The service stops as soon as the notification is posted, since it holds no other work.
		 stopSelf();
	 }
}
