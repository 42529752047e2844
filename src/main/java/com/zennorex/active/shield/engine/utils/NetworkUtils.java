/*
 * Answers connectivity questions through the system ConnectivityManager and WifiManager: whether
 * any network is up, whether Wi-Fi is present, whether a scanned access point is open, and what
 * the current Wi-Fi connection is. Reading scan results requires a location permission. The open
 * test is the same capability check NearbyWiFi applies when saving scans.
 */
package com.zennorex.active.shield.engine.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.List;

public class NetworkUtils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(connectivityManager!=null) {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// Needs an active network that also reports itself connected, so a network that is
			// still connecting counts as unavailable.
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		return false;
	}

	public static boolean isDeviceConnectedToWiFi(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and later, any Wi-Fi network in the list counts, with no connected check.
			final Network[] networks = connectivityManager.getAllNetworks();
			for (Network network : networks) {
				final NetworkInfo nInfo = connectivityManager.getNetworkInfo(network);
				if( nInfo!=null && nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				}
			}
		}
		else
		{
			// Before API 21 the Wi-Fi entry exists whether or not it is connected.
			final NetworkInfo nInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if( nInfo!=null && nInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNetworkOpen(Context context, String bssid)
	{
		WifiManager mainWifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Either location permission is enough. With neither, scan results are not read and the
		// method returns false.
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			List<ScanResult> wifiList = mainWifi.getScanResults();

			for (int i = 0; i < wifiList.size(); i++) {
				ScanResult sr = wifiList.get(i);
				// No match gives false.
				if(sr.BSSID.equals(bssid))
				{
					return isWiFiOpen(sr.capabilities);
				}
			}
		}
		return false;
	}
	
	public static String GetSSID(String wifiSSID)
	{
		if(wifiSSID!=null)
		{
			// Removes every double quote, so the quoted SSID "\"Home\"" becomes "Home". Null gives
			// an empty string.
			return wifiSSID.replace("\"", "");
		}
		
		return "";
	}

	public static boolean isWiFiOpen(String cap)
	{
		if(!cap.contains("WEP") && !cap.contains("PSK") && !cap.contains("EAP"))
			return true;
		
		return false;
	}

	public static WifiInfo GetConnectedWiFiInfo(Context context)
	{
		WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);


		if(wifiMan!=null)
		{
			WifiInfo wifiInf = wifiMan.getConnectionInfo();

			// Returns null when the manager, the connection info or its SSID is null, so callers
			// need only one null check.
			if(wifiInf != null && wifiInf.getSSID() != null)
				return wifiInf;
			else
				return null;
		}
		else
			return null;
	}
	
}
