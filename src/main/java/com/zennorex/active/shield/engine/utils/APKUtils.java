/*
 * Computes a Base64 SHA digest for each signing certificate of the running app's own package, with
 * two package-name constants kept alongside.
 */
package com.zennorex.active.shield.engine.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class APKUtils {

	public static final String AS_PACKAGE_1 = "com.zennorex.active.shield";
	public static final String AS_PACKAGE_2 = "com.zennorex.active.shield.enterprise";
	/**
	 * <i>Get signature hash code of current application</i> This signature is
	 * used to validate the application
	 * 
	 * @param c
	 *            : Application context
	 */
	@SuppressLint("PackageManagerGetSignatures")
	public static String[] GetCurrentSignature(Context c) {
		// Stays null unless the package lookup succeeds. A NameNotFoundException returns null,
		// while a missing digest algorithm returns the array with its unfilled entries left null.
		String signatures[] = null;

		try {
			PackageInfo info = c.getPackageManager().getPackageInfo(
					c.getPackageName(), PackageManager.GET_SIGNATURES);
			signatures = new String[info.signatures.length];

			for (int i = 0; i < info.signatures.length; i++) {
				// Uses a fresh digest per signature so one certificate's bytes never mix into the
				// next hash. trim drops the trailing newline that Base64.DEFAULT appends.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(info.signatures[i].toByteArray());
				signatures[i] = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
			}
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		} catch (NoSuchAlgorithmException ignored) {
		}

		return signatures;
	}
}
