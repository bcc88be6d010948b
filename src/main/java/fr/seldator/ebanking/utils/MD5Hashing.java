/*
 * Hashes the text to lowercase hex; MD5's 16 digest bytes give 32 characters.
 */
package fr.seldator.ebanking.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hashing {

	/**
	 * MD5 of the text's UTF-8 bytes, in lowercase hexadecimal.
	 */
	public static String hashString(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// %02x prints each byte in two's complement, so byte -1 becomes "ff".
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
