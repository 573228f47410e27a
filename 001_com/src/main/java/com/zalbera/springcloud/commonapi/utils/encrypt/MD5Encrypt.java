/*
 * Hashes the UTF-8 bytes of a text with MD5 and returns the 32-character lower-case hex form.
 */
package com.zalbera.springcloud.commonapi.utils.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as lower-case hex.
 */
public class MD5Encrypt {

	public static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps the leading zero, so byte 0x0a gives "0a" and every byte adds exactly
				// two characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Wrapped as unchecked because every Java platform must provide MD5.
			throw new IllegalStateException(e);
		}
	}
}
