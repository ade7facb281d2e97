package com.telsarel.mscsecure.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.openhapp.android.R;

import java.io.IOException;

public class GcmRegistrationService extends IntentService
{
	private Account account;
	private RegistrationCallback callback = new RegistrationCallback();
	
	public GcmRegistrationService()
	{
		super("GcmRegistrationService");
	}    

	@Override
	protected void onHandleIntent(Intent intent)
	{
		account = new Account(this);

		String className = String.valueOf(intent.getStringExtra("className"));

		// Refresh GCM reg ID if it's empty or we receive a GcmInstanceIdListener call
		String token = AppState.settings.getGcmRegistrationID();
		// Otherwise the stored ID is sent again unchanged.
		if(className.equals("GcmInstanceIdListener") || token.equals(""))
		{
			token = fetchGcmToken();
		}

		// A null or empty token leaves the settings untouched and sends nothing.
		if(token != null && !token.equals(""))
		{
			// Update in settings
			AppState.settings.setGcmRegistrationID(token);

			// Send to server, once an account has logged in
			if(account.getUserId() != null)
				ApiManager.getNotificationTypeService().notificationType("set", account.getUserId(), account.getUserGroup(), "droidPush", token, callback);
		}
	}

	private String fetchGcmToken()
	{
		String sender = getString(R.string.google_app_id);

		try
		{
			// A sender ID of "0" skips fetching and returns null.
			if (!sender.equals("0"))
			{
				String token = null;
				InstanceID instanceID = InstanceID.getInstance(this);

				// The fetch must run off the main thread. onHandleIntent runs on the IntentService
				// worker thread.
				if(Looper.getMainLooper() == Looper.myLooper())
				{
					throw new IOException("MAIN_THREAD");
				}

				String appVersion = InstanceID.store.get("appVersion");
				boolean shouldFetchNewToken = appVersion == null || !appVersion.equals(InstanceID.appVersion);
				if (!shouldFetchNewToken)
				{
					String lastToken = InstanceID.store.get("lastToken");
					if (lastToken == null)
					{
						shouldFetchNewToken = true;
					}
					else
					{
						Long lastTokenTime = Long.parseLong(lastToken);
						// 604800 s is 7 days. A cached token is refetched when its stored time is
						// older than that, when no time is stored, or when the stored appVersion
						// differs from InstanceID.appVersion.
						shouldFetchNewToken = (System.currentTimeMillis() / 1000) - lastTokenTime > 604800;
					}
				}

				// Read token if it doesn't need to be refreshed
				if (!shouldFetchNewToken)
				{
					token = InstanceID.store.getToken(instanceID.subtype, sender, "GCM");
				}

				if (token == null) // Token is null so fetch a new one
				{
					Bundle scope = new Bundle();
					// The scope is always empty, so shouldCache is always true.
					boolean shouldCache = scope.getString("ttl") != null ? false : !"jwt".equals(scope.getString("type"));
					token = instanceID.getToken(sender, "GCM", scope);
					if(token != null && shouldCache)
					{
						InstanceID.store.setToken(instanceID.subtype, sender, "GCM", token, InstanceID.appVersion);
					}
				}

				return token;
			}
		}
		catch(Exception e)
		{
			e.getMessage();
		}

		return null;
	}

	private final class RegistrationCallback extends BaseCallback
	{
		@Override
		public final void onSuccess(BaseResponse response)
		{
		}

		@Override
		public final  void onAllFailures()
		{
		}
	}
}
