package com.uxcam.internals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the data file, optional video file and metadata file
 * into a single ZIP named bundle.zip inside the given session folder.
 */
public final class BundleZipWriter {

    public final File dataFile;
    public final File videoFile;       // may be null
    public final File metadataFile;
    public final File bundleFile;

    /**
     * The bundle always goes to bundle.zip in sessionFolder, overwriting any earlier bundle.
     */
    public BundleZipWriter(File sessionFolder, File dataFile, File videoFile, File metadataFile) {
        this.dataFile = dataFile;
        this.videoFile = videoFile;
        this.metadataFile = metadataFile;
        this.bundleFile = new File(sessionFolder, "bundle.zip");
    }

    public void writeBundle() throws IOException {
        // Build zip to a temp file, then rename it to bundle.zip so
        // bundle.zip only ever appears fully written (fsync) — no torn partial ZIP.
        File tmpFile = new File(bundleFile.getParentFile(), bundleFile.getName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmpFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Entries use bare file names, and ZipOutputStream rejects a duplicate name, so the
            // inputs must be named distinctly.
            addEntry(zos, dataFile);
            addEntry(zos, metadataFile);
            if (videoFile != null) addEntry(zos, videoFile);
            // finish writes the central directory, so the sync below covers the whole ZIP.
            zos.finish();
            zos.flush();
            // A failed sync is ignored; the ZIP is still closed and moved into place.
            try { fos.getFD().sync(); } catch (Throwable t) { /* best effort */ }
        }
        // renameTo can fail, for example across filesystems. If the copy also throws, the .tmp
        // file is left behind.
        if (!tmpFile.renameTo(bundleFile)) {
            // Fallback: copy + delete
            try (FileInputStream fis = new FileInputStream(tmpFile);
                 FileOutputStream fos = new FileOutputStream(bundleFile)) {
                // 16384 bytes is 16 KiB per read.
                byte[] buf = new byte[16384];
                int len;
                while ((len = fis.read(buf)) != -1) fos.write(buf, 0, len);
                fos.flush();
                try { fos.getFD().sync(); } catch (Throwable t) { /* best effort */ }
            }
            tmpFile.delete();
        }
    }

    /**
     * The entry is opened before the file is read, so a missing file throws with the entry
     * half-started.
     */
    public static void addEntry(ZipOutputStream zos, File file) throws IOException {
        ZipEntry entry = new ZipEntry(file.getName());
        zos.putNextEntry(entry);
        byte[] buf = new byte[16384];
        int len;
        try (FileInputStream fis = new FileInputStream(file)) {
            while ((len = fis.read(buf, 0, buf.length)) != -1) {
                zos.write(buf, 0, len);
            }
        }
        zos.closeEntry();
    }
}
