package com.zennorex.active.shield.engine.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
	
	/***
	 * <i>Calculate SHA hash string</i> Return string hash in low case format
	 * 
	 * @param s
	 *            : String to hash
	 * 
	 */
	public static String sha1(String s) {
		// The result is an empty string if SHA-1 is unavailable. A null s throws.
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// getBytes uses the platform default charset, so for non-ASCII input the hash depends
			// on it.
			byte[] result = digest.digest(s.getBytes());
			for (byte tmpResult : result) {
				// Adding 0x100 forces three hex digits, and substring drops the first to zero-pad
				// each byte: 0x0a becomes "10a", then "0a". A SHA-1 hash gives 40 characters.
				sb.append(Integer.toString((tmpResult & 0xff) + 0x100, 16).substring(1));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/***
	 * <i>Calculate SHA hash string</i> Return string hash in low case format
	 *
	 * @param s
	 *            : Bytes to hash
	 */
	public static String sha1(byte[] s) {
		final StringBuilder sb = new StringBuilder();
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] result = digest.digest(s);
			for (byte tmpResult : result) {
				sb.append(Integer.toString((tmpResult & 0xff) + 0x100, 16).substring(1));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}
}
