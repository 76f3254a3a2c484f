/*
 * Hashes text with MD5 and returns the 32-character hex form.
 */
package brasaria.tools.android.secret;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DK_CreateMD5 {
	/** MD5 of the UTF-8 bytes of s, as lower-case hex. */
	public static String Create_MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x prints a byte as unsigned two-digit hex: the byte -85 gives "ab", and the
				// byte 5 gives "05".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a required algorithm on every Java platform, so this path is not expected to
			// run.
			throw new RuntimeException(e);
		}
	}
}
