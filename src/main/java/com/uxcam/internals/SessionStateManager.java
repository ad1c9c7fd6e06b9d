/*
 * Keeps upload sessions keyed by local session id in a concurrent in-memory map, backed by one
 * manifest file per session on disk. Lookups check the map first and fall back to reading the
 * manifest, building and caching a session from it; most mutations change the cached session and
 * then write its manifest back. Several paths also reconcile the backend id with what the session
 * folder holds on disk and remove .usid files from that folder. listManifests scans every
 * subfolder of the root directory for an upload_manifest.json without reading or filling the map.
 */
package com.uxcam.internals;

import com.uxcam.ErrorFormatter;
import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenaction.utils.FilePath;
import com.uxcam.screenaction.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionStateManager implements SessionStore {

    /**
     * Cache of live sessions; putIfAbsent in the loaders lets concurrent callers converge on one
     * instance per id.
     */
    public final ConcurrentHashMap<String, UploadSession> sessions = new ConcurrentHashMap<>();
    /**
     * Locates, reads and writes the per-session manifest files behind the cache.
     */
    public final ManifestFiles manifestStore = new ManifestFiles();

    /**
     * Drops the session from memory first, then removes its manifest file; a failed delete only
     * logs, so the next load can hydrate the session from disk again.
     */
    public void deleteManifest(String localSessionId) {
        sessions.remove(localSessionId);
        File manifestFile = manifestStore.manifestFile(localSessionId);
        if (manifestFile != null && manifestFile.exists()) {
            if (!manifestFile.delete()) {
                Verbose.debugW("Failed to delete manifest: " + manifestFile.getAbsolutePath(), Verbose.LogTag.DEFAULT);
            }
        }
    }


    /**
     * Returns a cached or manifest-hydrated session when one exists; otherwise creates a fresh one
     * stamped with the current time.
     */
    public UploadSession getOrCreateSession(String localSessionId) {
        UploadSession existing = loadSession(localSessionId);
        if (existing != null) {
            return existing;
        }
        UploadSession newSession = new UploadSession(System.currentTimeMillis(), localSessionId);
        // If another thread inserted a session after the load above, that instance wins and the
        // new one is discarded.
        UploadSession current = sessions.putIfAbsent(localSessionId, newSession);
        return current != null ? current : newSession;
    }

    /**
     * Returns null only when neither memory nor a readable manifest holds the session.
     */
    public UploadSession loadSession(String localSessionId) {
        UploadSession inMemory = sessions.get(localSessionId);
        if (inMemory != null) {
            return inMemory;
        }
        File manifestFile = manifestStore.manifestFile(localSessionId);
        UploadManifest manifest = manifestStore.readManifest(manifestFile);
        if (manifest != null) {
            UploadSession session = new UploadSession(manifest.createdAt, localSessionId);
            manifest.applyToSession(session);
            // Manifest values are applied first, then a non-empty backend id found in the session
            // folder on disk overrides them.
            reconcileBackendSessionId(session);
            // putIfAbsent makes concurrent loads share one instance, as in getOrCreateSession.
            UploadSession current = sessions.putIfAbsent(localSessionId, session);
            Verbose.debugD("[STATE-MANAGER] Hydrated session from manifest: " + localSessionId, Verbose.LogTag.SESSION_UPLOAD);
            return current != null ? current : session;
        }
        return null;
    }

    /**
     * Marks video as ready and records the file; the folder becomes the video file's parent, then
     * the backend id is reconciled from that folder before the manifest is saved.
     */
    public void registerSession(String localSessionId, File videoFile, boolean isVideoEncrypted) {
        UploadSession session = getOrCreateSession(localSessionId);
        session.videoReady = true;
        session.videoFile = videoFile;
        // A file with no parent leaves the previous session folder in place.
        if (videoFile != null && videoFile.getParentFile() != null) {
            session.sessionFolder = videoFile.getParentFile();
        }
        session.videoEncrypted = isVideoEncrypted;
        session.hasVideo = true;
        reconcileBackendSessionId(session);
        manifestStore.saveManifest(session);
    }

    /**
     * Replaces the session's backend id with the one read from its folder when that id is
     * non-empty and differs; an empty read keeps the current id. A null or missing folder does
     * nothing, and any exception is logged and leaves the session unchanged.
     */
    public void reconcileBackendSessionId(UploadSession session) {
        File folder = session.sessionFolder;
        if (folder == null || !folder.exists()) {
            return;
        }
        try {
            String folderId = Util.getBackendSessionIdByDir(folder);
            if (!folderId.isEmpty() && !folderId.equals(session.backendSessionId)) {
                session.backendSessionId = folderId;
            }
        } catch (Exception e) {
            Verbose.debugD(ErrorFormatter.format(e, new StringBuilder("[STATE-MANAGER] Failed to reconcile backend session id: ")), Verbose.LogTag.SESSION_UPLOAD);
        }
    }

    /**
     * Ignores a null local id and a null or empty backend id. Otherwise it ensures the folder
     * exists, stores the id and folder, removes .usid files, clears retry and error state, and
     * persists the manifest.
     */
    public void saveBackendSessionId(String localSessionId, String backendSessionId, File folder) {
        if (localSessionId == null || backendSessionId == null || backendSessionId.isEmpty()) {
            return;
        }
        try {
            if (!folder.exists()) {
                // even if the mkdirs fails we store the sessionId to the manifest
                folder.mkdirs();
            }
            UploadSession session = getOrCreateSession(localSessionId);
            session.backendSessionId = backendSessionId;
            // The backend id was set just above, so setSessionFolder skips its disk lookup and
            // only records the folder.
            session.setSessionFolder(folder);
            deleteUsidFiles(session.sessionFolder);

            // Reset retry and error state
            session.retryCount = 0;
            session.lastUpdated = 0;
            session.lastError = null;
            // Clears the store's message for this id alongside the in-memory error.
            manifestStore.setMessage(localSessionId, null);
            manifestStore.saveManifest(session);
            Verbose.debugD("[STATE-MANAGER] Backend sessionId saved: " + backendSessionId, Verbose.LogTag.SESSION_UPLOAD);

        } catch (Exception e) {
            Verbose.debugE(e.getMessage() + "[STATE-MANAGER] Failed to save backend sessionId", Verbose.LogTag.SESSION_UPLOAD);
        }

    }

    /**
     * Merges a manifest into the cached session for its id, creating one if absent, then
     * reconciles the backend id and clears .usid files. It does not write the manifest back. A
     * null manifest or a null or empty id yields null.
     */
    public UploadSession importManifest(UploadManifest manifest) {
        if (manifest == null) return null;

        String localSessionId = manifest.localSessionId;

        if (localSessionId == null || localSessionId.isEmpty()) {
            return null;
        }

        UploadSession session = sessions.get(localSessionId);
        if (session == null) {
            session = new UploadSession(manifest.createdAt, localSessionId);
            sessions.put(localSessionId, session);
        }

        manifest.applyToSession(session);
        reconcileBackendSessionId(session);

        deleteUsidFiles(session.sessionFolder);

        return session;
    }

    /**
     * Does nothing when the session is found neither in memory nor on disk; otherwise it sets the
     * status on the session and in the store, then saves.
     */
    public void updateStatus(String localSessionId, SessionStatus status) {
        UploadSession session = loadSession(localSessionId);
        if (session == null) {
            return;
        }
        session.status = status;
        manifestStore.setStatus(session.localSessionId, status);
        manifestStore.saveManifest(session);
    }

    /**
     * Reads manifests straight from each subfolder of the root; folders without a readable
     * manifest are skipped. Returns Collections.emptyList() when the root is unknown, missing or
     * has no subfolders.
     */
    public List<UploadManifest> listManifests() {
        String rootUrl = FilePath.getRootUrl(true);
        File rootFolder = rootUrl == null ? null : new File(rootUrl);
        if (rootFolder == null || !rootFolder.exists()) {
            return Collections.emptyList();
        }
        File[] folders = rootFolder.listFiles(new DirectoryFilter());
        if (folders == null || folders.length == 0) {
            return Collections.emptyList();
        }
        List<UploadManifest> manifests = new ArrayList<>();
        for (File folder : folders) {
            UploadManifest manifest = manifestStore.readManifest(new File(folder, "upload_manifest.json"));
            if (manifest != null) {
                manifests.add(manifest);
            }
        }
        return manifests;
    }


    /**
     * Creates and caches a session without a backend id, replacing any cached session for the id,
     * then saves its manifest.
     */
    public void createOfflineSession(String sessionId, File sessionFolder, long createdAt) {
        // Create session without backendSessionId
        UploadSession session = new UploadSession(System.currentTimeMillis(), sessionId);
        session.setSessionFolder(sessionFolder);
        // setSessionFolder may have read a backend id from the folder; this clears it so the
        // session stays offline.
        session.backendSessionId = null;
        // Replaces the constructor's current-time stamp with the caller's createdAt, which the
        // manifest's timeout check then uses.
        session.createdAt = createdAt;

        // Store in memory
        sessions.put(sessionId, session);

        deleteUsidFiles(sessionFolder);

        // Save manifest
        manifestStore.saveManifest(session);
        Verbose.debugI("[STATE-MANAGER] Created offline session: " + sessionId, Verbose.LogTag.SESSION_UPLOAD);
    }

    /**
     * Deletes each file in the folder whose name ends in .usid, ignoring individual delete
     * failures; a null or missing folder does nothing.
     */
    public void deleteUsidFiles(File folder) {
        if (folder != null && folder.exists()) {
            File[] usidFiles = folder.listFiles((dir, name) -> name.endsWith(".usid"));
            // listFiles returns null when the folder cannot be listed.
            if (usidFiles != null) {
                for (File usidFile : usidFiles) {
                    usidFile.delete();
                }
            }
        }
    }
}
