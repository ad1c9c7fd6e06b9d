/*
 * Writes the key and IV from a KeyProvider into a JSON object and saves it as metadata.json inside
 * the folder passed to the constructor.
 */
package com.uxcam.internals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the session's decryption key and IV to metadata.json.
 */

public final class MetadataWriter {
    public final File metadataFile;
    public final KeyProvider keyProvider;

    public MetadataWriter(File file, KeyProvider keyProvider) {
        this.metadataFile = new File(file, "metadata.json");
        this.keyProvider = keyProvider;
    }

    public final void writeMetadata() throws IOException, JSONException {

        JSONObject metadata = new JSONObject();
        metadata.put("decryptKey", keyProvider.getKey());
        metadata.put("decryptiv", keyProvider.getIv());

        // The stream is opened without append, so any existing metadata.json is overwritten, and
        // try-with-resources closes it even if the write throws.
        try (FileOutputStream fos = new FileOutputStream(metadataFile)) {
            // getBytes() with no argument encodes using the platform's default charset.
            fos.write(metadata.toString().getBytes());
        }
    }
}
