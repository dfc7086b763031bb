package com.htc.store.licensing.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with AES under a key derived from a salt, the application id and the device id,
 * so that stored values can be read back only by the same application on the same device.
 */
public class AESObfuscator {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec mKey;

	/**
	 * The key is the first 128 bits of SHA-256 over salt, application id and device id, so a salt
	 * of any length, even empty, can be used.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			digest.update((applicationId + "\n" + deviceId).getBytes(UTF8));
			mKey = new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES");
		} catch (GeneralSecurityException e) {
			// SHA-256 is present on every Android device.
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/**
	 * Encrypts key and value together under a random IV; the result is base64 of IV and cipher
	 * text.
	 */
	public String obfuscate(String original, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal((key + "\n" + original).getBytes(UTF8));
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encode(result);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/**
	 * Throws when the text was not made by obfuscate with the same salt, ids and key.
	 */
	public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
		byte[] data;
		try {
			data = Base64.decode(obfuscated);
		} catch (Base64DecoderException e) {
			throw new GeneralSecurityException(e.getMessage());
		}
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Data too short");
		}
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
		String result = new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
		String header = key + "\n";
		if (!result.startsWith(header)) {
			throw new GeneralSecurityException("Header not found");
		}
		return result.substring(header.length());
	}
}
