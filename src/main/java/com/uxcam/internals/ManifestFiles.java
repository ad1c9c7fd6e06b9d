/*
 * Keeps a per-session upload manifest as JSON on disk. saveManifest writes a fresh manifest built
 * from an UploadSession. Each set* method reads the existing file, applies one change through a
 * ManifestTransform lambda and writes the result back. Each apply* method also stamps lastUpdated.
 * Writes go through writeFileAtomically, which writes to a temp file and renames it over the
 * target, copying instead if the rename fails. IO and JSON failures are logged through Verbose and
 * never thrown, and a missing root, file or parse makes an update do nothing.
 */
package com.uxcam.internals;

import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenaction.utils.FilePath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class ManifestFiles {
    public static void saveManifest(UploadSession session) {
        UploadManifest manifest = UploadManifest.fromSession(session);
        // Prefers the session's own folder; without one, the path is derived from the app root and
        // localSessionId, and a null result skips the save.
        File file = session.sessionFolder != null ? new File(session.sessionFolder, "upload_manifest.json") : manifestFile(session.localSessionId);
        if (file == null) {
            return;
        }
        writeManifest(file, manifest);
    }

    public static void setNeedsUpload(String sessionId) {
        ManifestTransform transform = (current) -> {
            return ManifestFiles.applyFlag(true, current);
        };
        File file = manifestFile(sessionId);
        if (file == null) {
            return;
        }
        // The set* methods only change a manifest that already exists and parses, so they never
        // create one; only saveManifest does.
        UploadManifest manifest = readManifest(file);
        if (manifest == null) {
            return;
        }
        writeManifest(file, transform.transform(manifest));
    }

    public static void setMessage(String sessionId, String message) {
        ManifestTransform transform = (current) -> {
            return ManifestFiles.applyMessage(message, current);
        };
        File file = manifestFile(sessionId);
        if (file == null) {
            return;
        }
        UploadManifest manifest = readManifest(file);
        if (manifest == null) {
            return;
        }
        writeManifest(file, transform.transform(manifest));
    }

    public static void setStatus(String sessionId, SessionStatus sessionStatus) {
        ManifestTransform transform = (current) -> {
            return ManifestFiles.applyStatus(sessionStatus, current);
        };
        File file = manifestFile(sessionId);
        if (file == null) {
            return;
        }
        UploadManifest manifest = readManifest(file);
        if (manifest == null) {
            return;
        }
        writeManifest(file, transform.transform(manifest));
    }

    public static void setErrorCode(String sessionId, int errorCode) {
        ManifestTransform transform = (current) -> {
            return ManifestFiles.applyErrorCode(errorCode, current);
        };
        File file = manifestFile(sessionId);
        if (file == null) {
            return;
        }
        UploadManifest manifest = readManifest(file);
        if (manifest == null) {
            return;
        }
        writeManifest(file, transform.transform(manifest));
    }

    public static UploadManifest applyStatus(SessionStatus sessionStatus, UploadManifest manifest) {
        // A null status is stored as the literal "WAITING_FOR_DATA", and any other status is
        // stored as its enum name.
        manifest.status = sessionStatus == null ? "WAITING_FOR_DATA" : sessionStatus.name();
        manifest.lastUpdated = System.currentTimeMillis();
        return manifest;
    }

    public static UploadManifest applyFlag(boolean value, UploadManifest manifest) {
        manifest.pairTimeoutReached = value;
        manifest.lastUpdated = System.currentTimeMillis();
        return manifest;
    }

    public static UploadManifest applyMessage(String message, UploadManifest manifest) {
        manifest.lastError = message;
        manifest.lastUpdated = System.currentTimeMillis();
        return manifest;
    }

    public static UploadManifest applyErrorCode(int errorCode, UploadManifest manifest) {
        // Recording an error code also marks the manifest cancelled; nothing here clears that
        // flag.
        manifest.cancelled = true;
        manifest.cancelReason = errorCode;
        manifest.lastUpdated = System.currentTimeMillis();
        return manifest;
    }

    public static void writeManifest(File targetFile, UploadManifest manifest) {
        try {
            // IOException from the write and JSONException from toJson are only logged, so callers
            // get no signal that the file wasn't updated.
            writeFileAtomically(targetFile, manifest.toJson().toString());
        } catch (IOException | JSONException exception) {
            Verbose.debugE(exception + " Failed to serialize manifest for session: " + manifest.localSessionId, Verbose.LogTag.DEFAULT);
        }
    }

    public static UploadManifest readManifest(File targetFile) {
        // Returns null for a null or absent file, the same as for an unreadable one, so callers
        // can't tell these cases apart.
        if (targetFile == null || !targetFile.exists()) {
            return null;
        }
        try {
            FileInputStream stream = new FileInputStream(targetFile);
            UploadManifest uploadManifestFromJson = null;
            try {
                // Reads the whole file in 8192-byte chunks into one string before parsing it as
                // JSON.
                byte[] buffer = new byte[8192];
                StringBuilder builder = new StringBuilder();
                while (true) {
                    int readCount = stream.read(buffer);
                    if (readCount == -1) {
                        break;
                    }
                    builder.append(new String(buffer, 0, readCount, StandardCharsets.UTF_8));
                }
                uploadManifestFromJson = UploadManifest.fromJson(new JSONObject(builder.toString()));
                stream.close();
            } catch (Throwable error) {
                try {
                    // On any failure, closes the stream, attaches a close failure as suppressed,
                    // and rethrows. IOException and JSONException are then logged and turned into
                    // null, and any other Throwable propagates.
                    stream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            return uploadManifestFromJson;
        } catch (IOException | JSONException exception) {
            Verbose.debugE(exception + " Failed to read manifest: " + targetFile.getAbsolutePath(), Verbose.LogTag.DEFAULT);
            return null;
        }
    }

    public static File manifestFile(String localSessionId) {
        // The root comes from FilePath.getRootUrl(true), and a null root leaves no manifest path.
        String rootUrl = FilePath.getRootUrl(true);
        File appRoot = rootUrl == null ? null : new File(rootUrl);
        if (appRoot == null) {
            return null;
        }
        // The path is <root>/<localSessionId>/upload_manifest.json, matching the name saveManifest
        // uses inside a session folder.
        return new File(appRoot, localSessionId + File.separator + "upload_manifest.json");
    }

    public static void writeFileAtomically(File targetFile, String fileContent) throws IOException {
        File parent = targetFile.getParentFile();
        // getParentFile is null for a bare file name, and the temp file needs a directory.
        if (parent == null) {
            throw new IOException("Manifest destination has no parent: " + targetFile.getAbsolutePath());
        }
        // A failed mkdirs is only logged; createTempFile below then throws IOException if the
        // directory still doesn't exist.
        if (!parent.exists() && !parent.mkdirs()) {
            Verbose.debugW("Failed to create manifest directory: " + parent.getAbsolutePath(), Verbose.LogTag.SESSION_UPLOAD);
        }
        // Creates the temp file next to the target, so the rename stays within one directory.
        File tempFile = File.createTempFile(targetFile.getName(), ".tmp", parent);
        try (FileOutputStream output = new FileOutputStream(tempFile)) {
            output.write(fileContent.getBytes(StandardCharsets.UTF_8));
            output.flush();
            try {
                // Forces the bytes to storage before the rename; if the sync fails, the write
                // still goes ahead.
                output.getFD().sync();
            } catch (IOException exception) {
                // syncing to disk is best effort
            }
        }
        // The rename replaces an existing target in one step, so a reader never finds the manifest
        // missing.
        boolean renamed = tempFile.renameTo(targetFile);
        // If the rename reports failure but the temp file is gone, this treats it as moved and
        // returns without copying.
        if (!renamed && !tempFile.exists()) {
            Verbose.debugW("Temp manifest " + tempFile.getAbsolutePath() + " missing after rename attempt; assuming success", Verbose.LogTag.DEFAULT);
            return;
        }
        if (!renamed) {
            // rename failed, fall back to copying the temp file over the target
            try (FileInputStream input = new FileInputStream(tempFile);
                 FileOutputStream destination = new FileOutputStream(targetFile)) {
                // Opening the target with FileOutputStream truncates it; the temp content is then
                // copied in 8192-byte chunks and synced.
                byte[] buffer = new byte[8192];
                while (true) {
                    int readCount = input.read(buffer);
                    if (readCount == -1) {
                        break;
                    }
                    destination.write(buffer, 0, readCount);
                }
                destination.flush();
                try {
                    destination.getFD().sync();
                } catch (IOException exception) {
                    // syncing to disk is best effort
                }
            }
        }
        // The temp file remains only after the copy fallback; deleting it is attempted, and a
        // failure is logged.
        if (tempFile.exists() && !tempFile.delete()) {
            Verbose.debugW("Failed to delete temp manifest: " + tempFile.getAbsolutePath(), Verbose.LogTag.DEFAULT);
        }
    }
}
