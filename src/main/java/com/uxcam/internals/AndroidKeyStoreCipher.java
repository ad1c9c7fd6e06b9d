/*
 * Wraps the Android Keystore for one AES-GCM key stored under a fixed alias. The constructor loads
 * the keystore. getOrCreateSecretKey returns that key or creates it. decrypt turns Base64
 * ciphertext plus its IV back into UTF-8 text.
 */
package com.uxcam.internals;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AndroidKeyStoreCipher extends CipherHolder {


    public final KeyStore keyStore;

    /**
     * If loading fails, initialized is false and keyStore stays null; decrypt then hands every
     * input back unchanged.
     */
    public AndroidKeyStoreCipher() {
        KeyStore store = null;
        try {
            store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            initialized = true;
        } catch (CertificateException | IOException | NoSuchAlgorithmException | KeyStoreException e) {
            initialized = false;
        }
        keyStore = store;
    }

    /**
     * Returns the stored key when the alias exists. Otherwise a new AES key is generated under
     * that alias for GCM without padding, and the keystore provider persists it.
     */
    public final SecretKey getOrCreateSecretKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException {
        if (keyStore != null && keyStore.containsAlias("fldsjfodasjifudslfjdsaofshaufihadsf")) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry("fldsjfodasjifudslfjdsaofshaufihadsf", null);
            return entry.getSecretKey();
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder("fldsjfodasjifudslfjdsaofshaufihadsf", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .build());
        return keyGenerator.generateKey();
    }

    /**
     * decrypt never creates the key, so it must already exist. The iv must be the one used for
     * encryption, and 128 is the GCM tag length in bits. Any failure, such as a missing entry, bad
     * Base64, a wrong IV or a tag mismatch, returns an empty string.
     */
    public final String decrypt(String encryptedText, byte[] iv) {
        if (!initialized || keyStore == null) {
            return encryptedText;
        }

        try {
            // A fresh Cipher on every call, which replaces whatever decryptCipher held before.
            decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
            final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry("fldsjfodasjifudslfjdsaofshaufihadsf", null);
            SecretKey key = entry.getSecretKey();
            decryptCipher.init(Cipher.DECRYPT_MODE, key, spec);
            final byte[] encryptedData = Base64.decode(encryptedText, Base64.NO_WRAP);
            final byte[] decodedData = decryptCipher.doFinal(encryptedData);
            return new String(decodedData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
