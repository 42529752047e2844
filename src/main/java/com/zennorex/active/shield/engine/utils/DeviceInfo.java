/*
 * Keeps device details in public static fields that any code can read. Most start from Build
 * constants or fixed initial strings, and reloadValues overwrites carrier, device name, Wi-Fi MAC,
 * the Android ID and storage sizes from the live system. Code that reads the fields before
 * reloadValues runs sees the initial values, and getUUID is the only accessor for the private
 * uuid.
 */
package com.zennorex.active.shield.engine.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceInfo {
		
	// Static values
	static public String carrier = "";
	static public final String sender_id = "YOUR_GCM_SENDER_ID";
    static public String serial_number = Build.SERIAL;
    static public String wifi_mac_address = "50:yx:e9:77:9c";
    private static String uuid = "xdt7gki89aj57dks";
    static public String model_name = "android";
    static public String device_product_name = Build.PRODUCT;
    static public String model = Build.MODEL;
    static public String manufacturer = Build.MANUFACTURER;
    static public String build_version = Build.VERSION.RELEASE;
    static public String bluetooh_mac = "bluetoothmacnotfound";
    static public String device_capacity_total = "1GB";
    static public String device_token = "yehkd9sdgs6fjfljdf_";
    static public String available_size = "10MB";
    static public String product_name = Build.VERSION.CODENAME;    
    public static final String os_version = Build.VERSION.RELEASE;    
    /**
     * Upper-cases with an English locale so the result does not depend on the device's language
     * setting.
     */
    static public String  device_name = (manufacturer + " " + Build.MODEL).toUpperCase(new Locale("en"));
    
    
	public static void reloadValues(Context c)
	{
		// Any exception, such as a null WifiManager, skips the remaining steps, so every field
		// after the failing one keeps its previous value.
		try
        {
    		TelephonyManager tManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);  
    		if(tManager!=null)
    		carrier = tManager.getNetworkOperatorName();  
    		// Collapses a word repeated back to back, so "SAMSUNG SAMSUNG SM-G900" becomes
    		// "SAMSUNG SM-G900". The next line folds runs of whitespace into one space.
    		device_name = device_name.replaceAll("\\b(\\w+)\\b\\s+\\b\\1\\b", "$1");
           	device_name = device_name.replaceAll("\\s+", " ");        	        	           			
            
           	WifiManager wifiMan = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          	WifiInfo wifiInf = wifiMan.getConnectionInfo();
          	// Cleared first so that a missing connection or MAC leaves an empty string rather than
          	// the previous value.
          	wifi_mac_address = "";
          	if(wifiInf!=null && wifiInf.getMacAddress()!=null)
          	wifi_mac_address = wifiInf.getMacAddress();
          	
          	uuid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
          	
            StatFs stat = new StatFs(c.getFilesDir().getPath());            
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            @SuppressWarnings("deprecation")
            long availableBlocks = stat.getAvailableBlocks();
            
            // Sizes are in bytes, stored as decimal strings. For example, 4096-byte blocks ×
            // 250000 blocks gives "1024000000". The product is computed in long.
            Long total = blockSize * totalBlocks;
            Long available = availableBlocks * blockSize;
            
            device_capacity_total = total.toString();
            available_size = available.toString();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}


	public static String getUUID() {
		return uuid;
	}
}
