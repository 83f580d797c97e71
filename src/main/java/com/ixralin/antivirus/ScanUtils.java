package com.ixralin.antivirus;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Helpers for the scan tasks and CloudIRS.
 */
public class ScanUtils {

	/**
	 * @return the lowercase hex SHA-256 of the package's installed file
	 */
	public static String getSHA256FromFile(String packageName, Context context)
			throws Exception {
		String sourceDir = context.getPackageManager().getApplicationInfo(
				packageName, 0).sourceDir;
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		InputStream in = new FileInputStream(sourceDir);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				digest.update(buffer, 0, read);
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/**
	 * XORs each character of the message with the key in R.string.xor_key, repeated as needed.
	 */
	public static String xorMessage(String message, Context context) {
		String key = context.getString(R.string.xor_key);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < message.length(); i++)
			result.append((char) (message.charAt(i) ^ key.charAt(i % key.length())));
		return result.toString();
	}
}
