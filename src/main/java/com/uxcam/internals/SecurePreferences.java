/*
 * Saves one string to private SharedPreferences. When the keystore cipher helper is initialized,
 * the value is first encrypted with AES/GCM and Base64-encoded, and the cipher's IV is also
 * Base64-encoded and written. The preferences and the cipher helper are static fields, created on
 * first use and kept for later calls.
 */
package com.uxcam.internals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.uxcam.screenaction.utils.Util;

import javax.crypto.Cipher;

public abstract class SecurePreferences {
    public static SharedPreferences preferences;
    public static AndroidKeyStoreCipher keyStoreCipher;


    public static void save(String value) {
        // With no application context yet, preferences stays null and the next line returns
        // without saving.
        if (preferences == null && Util.getCurrentApplicationContext() != null) {
            preferences = Util.getCurrentApplicationContext().getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE);
        }

        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        if (keyStoreCipher == null) {
            keyStoreCipher = new AndroidKeyStoreCipher();
        }
        if (keyStoreCipher.initialized) {
            // A new Cipher is made on each save, and init without parameters lets the provider
            // generate a fresh IV. If any step throws, the exception is dropped and value stays
            // plain text.
            try {
                keyStoreCipher.encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                keyStoreCipher.encryptCipher.init(Cipher.ENCRYPT_MODE, keyStoreCipher.getOrCreateSecretKey());
                byte[] encryptedValue = keyStoreCipher.encryptCipher.doFinal(value.getBytes("UTF-8"));
                value = Base64.encodeToString(encryptedValue, Base64.DEFAULT);
            } catch (Exception ignored) {
            }
        }

        editor.putString("", value);
        if (keyStoreCipher == null) {
            keyStoreCipher = new AndroidKeyStoreCipher();
        }
        String ivString;
        Cipher cipher;
        // The IV is encoded only when the helper is initialized and holds a cipher.
        if (keyStoreCipher.initialized && (cipher = keyStoreCipher.encryptCipher) != null) {
            ivString = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        } else {
            ivString = "";
        }
        // apply() commits both puts together and writes to disk asynchronously.
        editor.putString("", ivString).apply();
    }
}
