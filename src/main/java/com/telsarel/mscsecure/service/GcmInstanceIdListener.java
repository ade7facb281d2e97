/*
 * On token rotation, asks GcmRegistrationService to fetch and upload a new token; the className
 * extra forces the refetch.
 */
package com.telsarel.mscsecure.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIdListener extends InstanceIDListenerService
{	
	public GcmInstanceIdListener() { }

	@Override
	public final void onTokenRefresh()
	{
		startService(new Intent(this, GcmRegistrationService.class).putExtra("className", "GcmInstanceIdListener"));
	}
}
