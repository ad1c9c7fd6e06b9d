/*
 * Wraps an RSA key pair held in the Android keystore to turn strings into Base64 ciphertext and
 * back, and passes text through unchanged when the keystore cannot do so. getInstance stores the
 * caller's context and builds one shared instance. The constructor loads the keystore, creates the
 * key pair under a fixed alias if it is absent, and then sends a fixed string through
 * encryptString and decryptString. If that round trip fails or anything throws, the static
 * shouldEncryptData flag is cleared, and from then on both methods return their input as given.
 * Encryption uses the certificate's public key and decryption the private key, both with RSA
 * PKCS#1 padding.
 */
package com.lanrilix.android.googlefit.helpers;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {
    private static final String TAG = "KeyStoreHelper";

    /**
     * Provider name used both to load the keystore and to generate the key pair inside it.
     */
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEYSTORE_ANDROID_OPEN_SSL = "AndroidOpenSSL";
    /**
     * Provider passed to Cipher.getInstance by both encryptString and decryptString.
     */
    private static final String KEYSTORE_ANDROID_STORE_BC_WORKAROUND = "AndroidKeyStoreBCWorkaround";
    private static final String RSA = "RSA";
    private static final String CIPHER_TYPE = "RSA/ECB/PKCS1Padding";
    
    /**
     * Alias under which the key pair is stored and looked up. If it changes, checkAndCreateNewKey
     * generates a new pair, and text encrypted under the old alias is no longer decrypted by this
     * class.
     */
    private static final String keyAlias = "my-virtual-mission";
    /**
     * Static, so once the constructor clears it, every later encryptString and decryptString call
     * passes text through for the rest of the process. It starts true so that the constructor's
     * own round trip really encrypts.
     */
    private static boolean shouldEncryptData = true;
    private KeyStore keyStore;
    private static KeyStoreHelper INSTANCE;
    /**
     * Set on each getInstance call but read only by the constructor, so a context given after the
     * first call is stored and not used.
     */
    private static WeakReference<Context> weakReference;

    /**
     * Loads the keystore, makes sure the key exists, then encrypts and decrypts a fixed string. An
     * empty result, a mismatch or a keystore failure sets shouldEncryptData to false, and from then on encryptString
     * and decryptString pass text through.
     */
    private KeyStoreHelper() {
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // Loading with null initialises the Android keystore, which takes no stream or
            // password.
            keyStore.load(null);
            // Reads the context stored by getInstance, so the instance has to be created through
            // that method.
            checkAndCreateNewKey(weakReference.get());

            if (keyStore != null) {
                // Sends a fixed string there and back to check that this device's keystore can
                // both encrypt and decrypt. shouldEncryptData is still true at this point, so both
                // calls do real work.
                String originalRandomString = "6TdYuV96q6h2Jod2AxbjLChonTfONX";
                String encryptedString = encryptString(originalRandomString);
                if (!TextUtils.isEmpty(encryptedString)) {
                    String decryptedString = decryptString(encryptedString);
                    if (!TextUtils.isEmpty(decryptedString)) {
                        if (decryptedString.equals(originalRandomString)) {
                        } else {
                            shouldEncryptData = false;
                        }
                    } else {
                        shouldEncryptData = false;
                    }
                } else {
                    shouldEncryptData = false;
                }
            } else {
                shouldEncryptData = false;
            }
        } catch (Exception e) {
            // Catching every exception keeps construction from failing; the helper then runs in
            // pass-through mode.
            Log.w(TAG, "KeyStore not available, values are kept as plain text", e);
            shouldEncryptData = false;
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. The context is stored
     * before construction because the constructor reads it.
     */
    public static synchronized KeyStoreHelper getInstance(Context context) {
        weakReference = new WeakReference<>(context);
        if (INSTANCE == null) {
            INSTANCE = new KeyStoreHelper();
        }
        return INSTANCE;
    }

    public boolean isShouldEncryptData() {
        return shouldEncryptData;
    }

    /**
     * Create an Key in the {@link KeyStore} if not already present
     *
     * @param context
     * @throws ProviderException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws KeyStoreException
     */
    public void checkAndCreateNewKey(Context context) throws ProviderException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, NullPointerException {
        // Check if RSA Key is Present in the ANDROID KEY Store, if not create one
        if (!keyStore.containsAlias(keyAlias)) {
            // Create new key if needed
            Calendar start = new GregorianCalendar();
            // The certificate runs from now until 20 years later.
            Calendar end = new GregorianCalendar();
            end.add(Calendar.YEAR, 20);
            // With the Android keystore provider, the generated pair is stored under keyAlias, so
            // the pair returned by generateKeyPair can be ignored.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA, ANDROID_KEY_STORE);
            final AlgorithmParameterSpec algorithmParameterSpec;
            // The key purpose is decryption with PKCS#1 padding, matching CIPHER_TYPE. Only
            // decryptString needs the private key; encryptString reads the public key from the
            // certificate.
            algorithmParameterSpec = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_DECRYPT).setCertificateSubject(new X500Principal("CN=" + keyAlias)).setDigests(KeyProperties.DIGEST_SHA256).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setCertificateSerialNumber(BigInteger.valueOf(1337)).setCertificateNotBefore(start.getTime()).setCertificateNotAfter(end.getTime()).build();
            generator.initialize(algorithmParameterSpec);
            generator.generateKeyPair();
        }
    }

    /**
     * @param input the plain text to encrypt
     * @return the encrypted string
     */
    public String encryptString(String input) {
        // Pass-through mode returns the input unchanged, so the result alone does not show whether
        // text was encrypted; isShouldEncryptData reports the mode.
        if (!shouldEncryptData) {
            return input;
        }

        // Null or empty input, or a missing keystore, gives an empty string instead of ciphertext.
        if (keyStore != null && !TextUtils.isEmpty(input)) {
            try {
                // Encryption needs only the public key, taken from the certificate stored with the
                // pair.
                PublicKey publicKey = keyStore.getCertificate(keyAlias).getPublicKey();
                Cipher cipher = Cipher.getInstance(CIPHER_TYPE, KEYSTORE_ANDROID_STORE_BC_WORKAROUND);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                cipherOutputStream.write(input.getBytes("UTF-8"));
                // Closing the stream runs the cipher's final step; without it the RSA block would
                // not reach outputStream.
                cipherOutputStream.close();
                byte[] vals = outputStream.toByteArray();
                // Base64.DEFAULT inserts line breaks, and decryptString decodes with the same
                // flag.
                return Base64.encodeToString(vals, Base64.DEFAULT);
            } catch (KeyStoreException e) {
                Log.w(TAG, "KeyStore not Initialized", e);
                return "";
            } catch (NoSuchAlgorithmException e) {
                Log.w(TAG, "RSA not supported", e);
                return "";
            } catch (IOException e) {
                Log.w(TAG, "IO Exception", e);
                return "";
            } catch (NoSuchProviderException e) {
                Log.w(TAG, "Error NoSuchProviderException while encrypting", e);
                return "";
            } catch (NoSuchPaddingException e) {
                Log.w(TAG, "Error NoSuchPaddingException while encrypting", e);
                return "";
            } catch (InvalidKeyException e) {
                Log.w(TAG, "Error InvalidKeyException while encrypting", e);
                return "";
            } catch (Exception e) {
                Log.w(TAG, "Error InvalidKeyException while encrypting", e);
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * @param encrypted the Base64 encoded encrypted string to decrypt
     * @return plain decrypted string
     */
    public String decryptString(String encrypted) {

        if (!shouldEncryptData) {
            return encrypted;
        }

        if (keyStore != null && !TextUtils.isEmpty(encrypted)) {
            try {
                // No password is passed. getKey returns null for a missing alias, which makes
                // cipher.init throw, and that exception is caught below.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
                Cipher cipher = Cipher.getInstance(CIPHER_TYPE, KEYSTORE_ANDROID_STORE_BC_WORKAROUND);
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                // Decodes with Base64.DEFAULT to match encryptString, then streams the raw bytes
                // through the cipher.
                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encrypted, Base64.DEFAULT)), cipher);
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) values.add((byte) nextByte);
                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = values.get(i).byteValue();
                // The bytes are read as UTF-8, the same encoding encryptString used.
                String finalText = new String(bytes, 0, bytes.length, "UTF-8");
                return finalText;
            } catch (KeyStoreException e) {
                Log.w(TAG, "KeyStore not Initialized", e);
                return "";
            } catch (UnrecoverableEntryException e) {
                Log.w(TAG, "KeyPair not recovered", e);
                return "";
            } catch (NoSuchAlgorithmException e) {
                Log.w(TAG, "RSA not supported", e);
                return "";
            } catch (IOException e) {
                Log.w(TAG, "IO Exception", e);
                return "";
            } catch (NoSuchProviderException e) {
                Log.w(TAG, "Error NoSuchProviderException while decrypting", e);
                return "";
            } catch (NoSuchPaddingException e) {
                Log.w(TAG, "Error NoSuchPaddingException while decrypting", e);
                return "";
            } catch (InvalidKeyException e) {
                Log.w(TAG, "Error InvalidKeyException while decrypting", e);
                return "";
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return "";
            }
        } else {
            return "";
        }
    }

}
