/*
 * Encrypts a byte array with RSA and PKCS#1 v1.5 padding under a public key rebuilt on each call
 * from embedded Base64 X.509 text. PKCS#1 v1.5 padding takes 11 bytes, so the message must be at
 * least 11 bytes shorter than the key's modulus.
 */
package com.uxcam.internals;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class RsaEncryption {

	public static byte[] encrypt(byte[] secretMessage)
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

		PublicKey pubKey = null;
		try {
			// The key text contains line breaks; the Android Base64 decoder skips them when it
			// reads the text.
			X509EncodedKeySpec spec = new X509EncodedKeySpec(	Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNUf8CVU/4PRJebkLWYKQIMAiN\n" +
					"l8n/7/F76ExbRAC8B9SxjU+weoDH25P41j3NWAV6K1t3R5Ws7NPre524akdwFqTH\n" +
					"hJzkFTHpvSqjxfqTbLepDkhInppZDMvpX6INOBGZQwEdaV37QgLp6cgfsK2oRhur\n" +
					"UGCDTwVQhY8SdO6riQIDAQAB",Base64.DEFAULT));
			KeyFactory kf = KeyFactory.getInstance("RSA");
			pubKey = kf.generatePublic(spec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}


		// Initialising in encrypt mode with a public key yields ciphertext that only the holder of
		// the matching private key can decrypt.
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);

		// doFinal encrypts the whole message as a single RSA block; ECB here does no chaining, so
		// an input too long for the key is rejected rather than split.
		return cipher.doFinal(secretMessage);

	}
}
