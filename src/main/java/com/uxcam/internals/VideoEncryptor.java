/*
 * encrypt runs three steps in order: AES-CBC encrypts the input into exportFolder, MetadataWriter
 * writes metadata with this object as its KeyProvider, and the zip step packs both files. The key
 * and IV are drawn once per instance, so the metadata always describes the pair the video was
 * encrypted with.
 */
package com.uxcam.internals;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

/**
 * Encrypts a session video into video.zip beside it: the video under a fresh AES key, and
 * metadata.json with that key and IV, each encrypted with the SDK's RSA public key. The work
 * happens in exportFolder, which the caller deletes afterwards.
 */
public final class VideoEncryptor implements KeyProvider {
    public final File inputFile;
    public final File exportFolder;
    /**
     * 16 random bytes give an AES-128 key, and the IV matches the cipher's 16-byte block size as
     * CBC requires.
     */
    public final byte[] key = new byte[16];
    public final byte[] iv = new byte[16];

    public VideoEncryptor(File inputFile) {
        this.inputFile = inputFile;
        this.exportFolder = new File(inputFile.getParentFile(), "videoExport");
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        random.nextBytes(iv);
    }

    public void encrypt() throws IOException, JSONException {
        if (!exportFolder.exists() && !exportFolder.mkdirs()) {
            throw new IOException("Cannot create " + exportFolder);
        }
        File encryptedVideo = new File(exportFolder, inputFile.getName());
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // Closing the CipherOutputStream at the end of this block writes the final padded
            // block; until then the encrypted file is incomplete.
            try (InputStream in = new FileInputStream(inputFile);
                 OutputStream out = new CipherOutputStream(new FileOutputStream(encryptedVideo), cipher)) {
                copy(in, out);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Video encryption failed", e);
        }
        // Runs only after the encrypted video is closed, and must finish before the zip step opens
        // metadata.json.
        new MetadataWriter(exportFolder, this).writeMetadata();

        File zip = new File(inputFile.getParentFile(), "video.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries use bare file names, so the archive is flat: the video under the input's
            // name, then metadata.json.
            for (File file : new File[]{encryptedVideo, new File(exportFolder, "metadata.json")}) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    @Override
    public String getKey() {
        // Each call RSA-encrypts the raw key again and returns it as one Base64 line without
        // wraps.
        return rsa(key);
    }

    @Override
    public String getIv() {
        return rsa(iv);
    }

    public static String rsa(byte[] secret) {
        try {
            return Base64.encodeToString(RsaEncryption.encrypt(secret), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        // Copies 64 KiB chunks until read reports end of stream, so files of any size pass
        // through.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
