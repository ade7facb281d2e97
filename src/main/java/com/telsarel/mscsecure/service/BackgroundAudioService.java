/*
 * Foreground service that keeps a camera's audio stream going in the background. Each start holds
 * a partial wake lock and posts an ongoing notification. Tapping the notification reopens the
 * player for the camera, and its button sends the service a stopSelf intent. The service also
 * listens for phone calls, and a call or the stop button stops the gateway audio stream and the
 * service. The static isRunning, isPlaying and cameraId fields let other components read and
 * change playback state without binding.
 */
package com.telsarel.mscsecure.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.telsarel.mscsecure.activity.VideoPlayerActivity;
import com.telsarel.mscsecure.gateway.GatewayException;
import com.telsarel.mscsecure.gateway.GatewayFactory;
import com.openhapp.android.R;

public class BackgroundAudioService extends Service
{
	/**
	 * Set by a start and cleared by onDestroy, while isPlaying is cleared earlier by stopAudio, so
	 * isPlaying can be false while the service still runs.
	 */
	public static boolean isRunning = false;
	public static boolean isPlaying = false;
	public static String cameraId = null;

	private final IBinder binder = new LocalBinder();
	private PowerManager.WakeLock wakeLock;

	public BackgroundAudioService() { }

	public final class LocalBinder extends Binder
	{
		
	}

    @SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The notification button's PendingIntent arrives here with stopSelf set to true; any
		// other start reconfigures the service for the camera given in deviceId.
		if(intent.getBooleanExtra("stopSelf", false))
		{
			stopAudio();
			stopSelf();
		}
		else
		{
			cameraId = intent.getStringExtra("deviceId");
			String cameraName = intent.getStringExtra("name");
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// Keeps the CPU running with the screen off while audio streams. onDestroy releases
			// it; a later start releases the one it replaces.
			if(wakeLock != null)
				wakeLock.release();
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackgroundAudioService");
			wakeLock.acquire();
			
			Intent notifyIntent = new Intent(this, VideoPlayerActivity.class);
			// SINGLE_TOP with CLEAR_TOP brings an existing player to the front instead of stacking
			// a new one.
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notifyIntent.putExtra("cameraId", cameraId);

			// Request code 0 with FLAG_UPDATE_CURRENT makes each start overwrite the extras of the
			// same pending intent, so tapping opens the most recently started camera.
			PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent stopIntent = new Intent(this, BackgroundAudioService.class);
			stopIntent.putExtra("stopSelf", true);
			PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Resources resources = getResources();
			String tickerTitle = getString(R.string.notification_title);
			
			Notification.Builder notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.snapcam_launcher)
					.setTicker(tickerTitle)
	                .setContentIntent(notifyPendingIntent);

			RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification);
			remoteView.setTextViewText(R.id.notification_title, tickerTitle);
			remoteView.setTextViewText(R.id.notification_subtitle, cameraName);
			remoteView.setOnClickPendingIntent(R.id.notification_button, stopPendingIntent);
	        notification.setContent(remoteView);
			
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.snapcam_launcher);
			// The launcher icon is scaled to the platform's large-icon dimensions with filtering
			// off.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width), resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false);
			bitmap.recycle();
			notification.setLargeIcon(scaledBitmap);

			// Notification.Builder.build() requires API 16; older versions use getNotification()
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// The id is fixed at 1, so a restart updates the same foreground notification
				// instead of adding a second one.
				startForeground(1, notification.build());
			}
			else
			{
				startForeground(1, notification.getNotification());
			}

			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null)
			{
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}

			isPlaying = true;
			isRunning = true;
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated until something
		// starts it again.
		return START_NOT_STICKY;
	}
    
    /**
     * Ringing and off-hook are handled alike: audio stops and the service ends, and onDestroy then
     * unregisters this listener.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        @Override
        public final void onCallStateChanged(int state, String incomingNumber)
        {
            if(state == TelephonyManager.CALL_STATE_RINGING)
            {
        		stopAudio();
        		stopSelf();
            }
            else if(state == TelephonyManager.CALL_STATE_OFFHOOK)
            {
        		stopAudio();
        		stopSelf();
            }
            
            super.onCallStateChanged(state, incomingNumber);
        }
    };
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
	@Override
	public void onDestroy()
	{
		// Resets the static state, removes the foreground notification, releases the wake lock and
		// stops listening for calls.
		isRunning = false;
		cameraId = null;
		stopForeground(true);
		wakeLock.release();
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Static so receivers can stop the stream without a service instance; a GatewayException is
	 * swallowed and isPlaying is cleared regardless.
	 */
	public static void stopAudio()
	{
		try
		{
			GatewayFactory.primary.stopAudioStream();
		}
		catch(GatewayException e) {}
		isPlaying = false;
	}
}
