/*
 * Reacts to connectivity broadcasts: each one refreshes network state, stops background audio when
 * the connection is lost, and restarts a five-second timer. When that timer fires, its task
 * refreshes state again and relaunches the splash screen as a fresh task if the app is remote and
 * the primary and secondary stores differ in type or name. The static networkChanged flag stays
 * true from a broadcast until that task runs.
 */
package com.telsarel.mscsecure.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telsarel.mscsecure.activity.SplashActivity;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.gateway.GatewayException;
import com.telsarel.mscsecure.gateway.GatewayFactory;
import com.telsarel.mscsecure.service.BackgroundAudioService;
import com.telsarel.mscsecure.service.NetworkStateService;
import com.telsarel.mscsecure.util.NativePlayerHooks;
import com.telsarel.mscsecure.util.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkChangeReceiver extends BroadcastReceiver
{
	/**
	 * Static because each broadcast can get a new receiver instance, yet it must cancel the
	 * pending check; a burst of changes thus yields one check five seconds after the last.
	 */
	private static Timer timer;
	private static String TAG = "NetworkChangeReceiver";
	private Context context;
	public static boolean networkChanged = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		networkChanged = true;

		if(NetworkStateService.created)
		{
			NetworkUtils.updateNetworkState(context);
		}

		if (timer != null)
		{
			timer.cancel();
		}

		// Create timer to check states
		timer = new Timer();
		timer.schedule(new NetworkChangeTask(), 5000);

		// Playback is stopped natively, then on the gateway, then in the service flags, before the
		// service itself is stopped; a gateway failure is ignored so the service still stops.
		if(!NetworkUtils.isNetworkConnected(context) && BackgroundAudioService.isRunning)
		{
			NativePlayerHooks.nativeOnPlayStop(1);
			try
			{
				GatewayFactory.primary.stopAudioStream();
			}
			catch(GatewayException e) {}
			BackgroundAudioService.isPlaying = false;
			context.stopService(new Intent(context, BackgroundAudioService.class));
		}
	}

	private final class NetworkChangeTask extends TimerTask
	{
		@Override
		public final void run()
		{
			timer.cancel();
			networkChanged = false;

			if(NetworkStateService.created)
			{
				NetworkUtils.updateNetworkState(context);
			}

			// Because && binds tighter than ||, this reads: a secondary store exists, and the app
			// is not local with the store types or names differing, and the app is remote.
			if (AppState.secondaryStore != null
				&& (!NetworkUtils.isLocal() && AppState.primaryStore.type != AppState.secondaryStore.type || !NetworkUtils.isLocal() && !AppState.primaryStore.name.equals(AppState.secondaryStore.name))
		  	    && NetworkUtils.isRemote())
			{
				Intent newIntent = new Intent(context, SplashActivity.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(newIntent);
			}
		}
	}
}
