/*
 * Only decrypt is offered; every failure, from bad Base64 to a wrong key's padding error, comes
 * back as IscBizException holding the cause.
 */
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * decrypts what the sender encrypted: Base64 of AES/ECB/PKCS5Padding, the AES key being the MD5
 * digest of the shared key
 */
public class Cipher {

	public static String decrypt(String text, String key) {
		try {
			// MD5 yields 16 bytes, so the key is AES-128; a null key fails inside the try and is
			// wrapped like the rest.
			byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
			// The decrypted bytes are read as UTF-8 text.
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			String tip = ResManager.loadKDString("解密失败：%1$s", "Cipher1", "isc-iscb-util", new Object[0]);
			throw new IscBizException(String.format(tip, e.getMessage()), e);
		}
	}
}
