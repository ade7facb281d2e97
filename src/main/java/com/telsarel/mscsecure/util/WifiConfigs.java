/*
 * Static helpers for the device's saved Wi-Fi networks from WifiManager. They find the highest
 * priority, renumber priorities from 0 in their current order and save them, and look up a saved
 * network by SSID with an optional BSSID match. When the system returns no list, each helper
 * returns 0 or null.
 */
package com.telsarel.mscsecure.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class WifiConfigs
{
	// Figure out what the largest priority is for the known network configurations.
	public static int getMaxPriority(WifiManager manager)
	{
		// Starting at 0 means negative priorities never lower the result, and an empty list gives
		// 0.
		int maxPriority = 0;
		List<WifiConfiguration> configs = manager.getConfiguredNetworks();
		// Wi-Fi off: the list is null.
		if (configs == null)
		{
			return maxPriority;
		}
		for (WifiConfiguration config : configs)
		{
			maxPriority = config.priority > maxPriority ? config.priority : maxPriority;
		}
		return maxPriority;
	}
	
	// Reorders the WiFi configuration priorities in ascending order by
	// their current priority levels. This avoids duplicate priorities
	// and/or gaps in the priority ordering scheme. Returns the number
	// of configured networks.
	//
	public static int reorderPriorities(WifiManager manager)
	{
		List<WifiConfiguration> configs = manager.getConfiguredNetworks(); 
		if (configs == null)
		{
			return 0;
		}
		// Collections.sort is stable, so equal priorities keep their list order. For example,
		// priorities 5, 5 and 9 become 0, 1 and 2 below, which removes both the duplicate and the
		// gap.
		Collections.sort(configs, new Comparator<WifiConfiguration>() 
		{
			public int compare(WifiConfiguration lhs, WifiConfiguration rhs)
			{ return lhs.priority - rhs.priority; }
		});
			
		int size = configs.size();
		for (int i = 0; i < size; i++) 
		{
			WifiConfiguration config = configs.get(i);
			config.priority = i;
			// Each changed priority is sent with updateNetwork. Everything is written once at the
			// end by saveConfiguration.
			manager.updateNetwork(config);
		}
				
		manager.saveConfiguration();
		
		return size;
	}

	// Returns a found configuration if the supplied configuration matches
	// a configured network in the Android system. A null indicates that
	// no network matching this configuration was located.
	//
	public static WifiConfiguration findMatchingNetwork(WifiManager manager, WifiConfiguration config)
	{
		String ssid = config.SSID;
		String bssid = config.BSSID;
		
		// With no manager or an empty SSID, no search is made.
		if (manager == null || ssid == null || ssid.isEmpty())
		{
			return null;
		}
		
		List<WifiConfiguration> configs = manager.getConfiguredNetworks();
		if (configs == null)
		{
			return null;
		}
		for (WifiConfiguration tconfig : configs)
		{
			// The SSID must match exactly. The BSSID counts only when both sides have one, so a
			// config with a null BSSID matches the first saved network with the same SSID.
			if (ssid.equals(tconfig.SSID) &&
				(bssid == null ||
				 tconfig.BSSID == null ||
				 bssid.equals(tconfig.BSSID)))
			{
				return tconfig;
			}
		}
		return null;
	}
}
