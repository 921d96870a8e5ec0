/*
 * Builds broadcast intents and the ongoing status-bar notification that fires such a broadcast
 * when tapped. createIntent makes an intent with the default category and the given action. The
 * package-visible createNotification wraps an intent in a broadcast PendingIntent and hands it to
 * the private overload, which fills in the builder. That overload sets the icon, title, text,
 * ticker and timestamp, and marks the notification ongoing and alert-once.
 */
package jp.co.brarara.callcontroller;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class ActivityNotifier
{
	public static final String  EXTRA_ID = "id";
	private static final String Tag = "ActivityNotifier";
	protected final static String NOTIFICATION_ACTION = "jp.co.brarara.callcontroller.NOTIFICATION";
	protected final static String   INCOMING_ACTION   = "jp.co.brarara.callcontroller.INCOMING";
	private final static int       Number = 0;
	
	private final static int ReservedForFuture = 0;
	
	private static void trace(String text)
	{
		if (Configurations.LogTrace)
		{
			Configurations.trace(Tag, text);
		} // if
	}// trace
	
	static Notification createNotification(Context context, Intent intent, int id, String title, String tickerText, String subTitle)
	{
		// FLAG_UPDATE_CURRENT reuses an existing pending intent that matches this intent and
		// request code, replacing its extras. Repeated calls therefore update one broadcast rather
		// than creating another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ReservedForFuture, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return createNotification(context, pendingIntent, id, title, tickerText, subTitle);
	} // createNotification

	static Intent createIntent(Context context, String action)
	{
        trace("createIntent (context=" + context + " action=" + action + ")");

        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(action);
        
        return intent;
    } // createIntent
	
	private static Notification createNotification(Context context, PendingIntent pendingIntent, int id, String title, String tickerText, String text)
	{
		Notification.Builder bld = new Notification.Builder(context);
		// The id argument is used as the small-icon resource, not as a notification id.
		bld.setSmallIcon(id);
		bld.setContentTitle(title);
		bld.setContentText(text);
		bld.setWhen(System.currentTimeMillis());
		bld.setTicker(tickerText);
		bld.setContentIntent(pendingIntent);
		bld.setNumber(Number);
		// Ongoing keeps the user from swiping the notification away. Only-alert-once silences
		// sound and vibration when a notification that is still showing is posted again.
		bld.setOngoing(true);
		bld.setOnlyAlertOnce(true);
		
		return bld.getNotification();
	} // createNotification
	
} // ActivityNotifier
