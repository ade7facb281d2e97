/*
 * Sticky service that polls network state every three seconds on one background thread until it is
 * destroyed. The static created flag tells receivers the service exists, and running stops
 * repeated start commands from spawning extra threads.
 */
package com.telsarel.mscsecure.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telsarel.mscsecure.util.NetworkUtils;

public class NetworkStateService extends Service
{
	/**
	 * Null until onCreate sets it to false, which happens before any onStartCommand unboxes it.
	 */
	public static Boolean running;
	public static Boolean created = false;

	private Thread pollingThread;
	
	public NetworkStateService() { }

	@Override
	public void onCreate()
	{
		running = false;
		created = true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(!running)
		{
			running = true;
			
			pollingThread = new Thread(new Runnable()
			  	{
					@Override
					public final void run()
					{
						while(true)
						{
							NetworkUtils.updateNetworkState(getApplicationContext());
							
					        try
							{
								Thread.sleep(3000);
							}
							catch(InterruptedException e)
							{
								// An interrupt from onDestroy is the only way this loop ends.
								return;
							}
						}
					}
			  	});
			
			pollingThread.start();
		}
		
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		running = false;
		if(pollingThread != null)
		{
			pollingThread.interrupt();
		}
	}
}
