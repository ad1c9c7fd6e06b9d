/*
 * Shared state for cipher wrappers: a readiness flag and slots for the encrypt and decrypt Cipher
 * objects.
 */
package com.uxcam.internals;

import javax.crypto.Cipher;

public abstract class CipherHolder {
     public boolean initialized;

     public Cipher encryptCipher;

     public Cipher decryptCipher;
}
