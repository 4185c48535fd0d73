/*
 * Returns the lower-case hex MD5 digest of a string's UTF-8 bytes.
 */
package com.welriria.androidsdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** The MD5 of the UTF-8 text, as lower-case hex: the sign of a request to the SDK server. */
	public static String encryption(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns a negative byte into 0 to 255, so -1 prints as "ff", not
				// "ffffffff". %02x keeps the leading zero, so 0x0a prints as "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so this path isn't expected to run.
			throw new IllegalStateException(e);
		}
	}
}
