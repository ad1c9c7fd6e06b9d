package com.uxcam.internals;

/**
 * Supplies the encrypted decryption key and IV that {@link MetadataWriter} stores.
 */
public interface KeyProvider {
    String getKey();

    String getIv();
}
