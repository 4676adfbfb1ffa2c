/*
 * A single static MD5 helper whose result is always 32 hex characters.
 */
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

	/**
	 * lower-case hex of the MD5 of the text's UTF-8 bytes
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// A Byte is formatted as unsigned with two digits: 10 gives 0a and -1 gives ff.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 must exist on every Java platform, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
