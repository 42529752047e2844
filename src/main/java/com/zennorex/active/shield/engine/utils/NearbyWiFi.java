/*
 * Stores a Wi-Fi scan as BetterWiFi records in Realm. Each record is tagged with an open/secured
 * flag, the current time and whether it is the connected access point.
 */
package com.zennorex.active.shield.engine.utils;

import android.net.wifi.ScanResult;

import com.zennorex.active.shield.engine.EngineModule;
import com.zennorex.active.shield.engine.db.model.BetterWiFi;

import io.realm.Realm;

import java.util.List;

public class NearbyWiFi {
	
	public static boolean isWiFiOpen(String cap)
	{
		// A capability string that names none of WEP, PSK or EAP counts as open. "[ESS]" is open
		// and "[WPA2-PSK-CCMP][ESS]" is not. A null string throws.
		if(!cap.contains("WEP") && !cap.contains("PSK") && !cap.contains("EAP"))
			return true;
		else
			return false;
	}

	public static void SaveWiFiInformation(String connectedWiFiMacAddress, List<ScanResult> wifiList)  {
		if(wifiList!=null && wifiList.size()>0)
			{
				for (int i = 0; i < wifiList.size(); i++) 
				{
					BetterWiFi wifi = new BetterWiFi(wifiList.get(i).SSID, wifiList.get(i).BSSID);
					wifi.setOpen(isWiFiOpen(wifiList.get(i).capabilities));
					wifi.setLastModifiedTime(System.currentTimeMillis());

					if(connectedWiFiMacAddress!=null)
					{
						if(connectedWiFiMacAddress.equals(wifiList.get(i).BSSID))
						{
							wifi.setConnected(true);
						}
					}

					// Each scan result gets its own Realm instance and transaction, so a failure
					// part way through leaves earlier entries committed.
					Realm realm = Realm.getInstance(EngineModule.GetConfiguration());
					realm.beginTransaction();
					realm.copyToRealm(wifi);
					realm.commitTransaction();
					realm.close();
				}
			}
	}
	
}
