/*
 * Turns an incoming push message into a dismissable system notification: the text under the
 * "default" extra becomes the notification body, and absent or empty text posts nothing.
 */
package com.telsarel.mscsecure.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmReceiver;
import com.openhapp.android.R;

public class GcmMessageReceiver extends GcmReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent != null)
		{
			Bundle bundle = intent.getExtras();
			// Only the "default" key of the push payload is read; any other keys are ignored.
			String message = bundle.getString("default");

			if(message != null && !message.equals(""))
			{
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
						.setContentText(message)
						.setSmallIcon(R.drawable.notification_icon);
				builder.setAutoCancel(true);
				Notification notification = builder.build();

				// Seconds since the epoch serve as the notification id, so two messages within the
				// same second share an id and the later replaces the earlier.
				long time = System.currentTimeMillis() / 1000;
				notificationManager.notify((int)time, notification);
			}
		}
	}
}
