/*
 * Stores values encrypted under their key and reads them back with that key, falling back to a
 * default. Puts are staged on one editor and written only by commit.
 */
package com.htc.store.licensing.util;

import android.content.SharedPreferences;
import android.util.Log;

import java.security.GeneralSecurityException;

/**
 * Keeps string values in SharedPreferences, encrypted by an AESObfuscator.
 */
public class PreferenceObfuscator {
	private static final String TAG = "PreferenceObfuscator";

	private final SharedPreferences mPreferences;
	private final AESObfuscator mObfuscator;
	/**
	 * Null while nothing is staged; made by the first put after a commit.
	 */
	private SharedPreferences.Editor mEditor;

	public PreferenceObfuscator(SharedPreferences sp, AESObfuscator obfuscator) {
		mPreferences = sp;
		mObfuscator = obfuscator;
	}

	/**
	 * Staged until commit.
	 */
	public void putString(String key, String value) {
		if (mEditor == null) {
			mEditor = mPreferences.edit();
		}
		// The key goes into the encryption too, so a value copied under another key does not
		// decrypt.
		mEditor.putString(key, mObfuscator.obfuscate(value, key));
	}

	/**
	 * defValue when the key is absent or its value does not decrypt.
	 */
	public String getString(String key, String defValue) {
		String value = mPreferences.getString(key, null);
		if (value == null) {
			return defValue;
		}
		try {
			return mObfuscator.unobfuscate(value, key);
		} catch (GeneralSecurityException e) {
			Log.w(TAG, "Value for " + key + " does not decrypt, using default");
			return defValue;
		}
	}

	public void commit() {
		if (mEditor != null) {
			mEditor.commit();
			// Cleared so the next put starts a fresh editor; commit with nothing staged does
			// nothing.
			mEditor = null;
		}
	}
}
