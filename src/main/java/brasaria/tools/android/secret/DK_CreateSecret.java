/*
 * Encrypts text for the order request, returning hex, or null on failure; Brasaria_Pay passes
 * Brasaria_Statics.SecretKey.
 */
package brasaria.tools.android.secret;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import brasaria.tools.android.logs.Logs;

public class DK_CreateSecret {
	/** DES/ECB/PKCS5Padding with the key's first 8 bytes; the result is hex, safe in a query string. */
	public static String EncryptByDESFromStringKey(String data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// A key shorter than 8 bytes makes SecretKeySpec throw IllegalArgumentException, which
			// this catch does not cover.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 8, "DES"));
			StringBuilder sb = new StringBuilder();
			// Padding rounds up to whole 8-byte blocks: 10 input bytes give 16 cipher bytes, or 32
			// hex characters, and exactly 8 bytes also give 16 because a full pad block is added.
			for (byte b : cipher.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			Logs.e("msg", "DK_CreateSecret, EncryptByDESFromStringKey is error, e == " + e);
			return null;
		}
	}
}
