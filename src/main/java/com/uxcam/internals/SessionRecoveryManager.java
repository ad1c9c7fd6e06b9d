/*
 * Recovers sessions left on disk by earlier runs and sends each to upload, cleanup or deletion.
 * Both loadPendingSessions and recoverCrashedSession first call recoverOrphanSessions, which
 * appends manifests for untracked folders to the list. They then import each manifest through the
 * SessionStateManager, skip the session whose id matches the current one, and sync each state with
 * its files through refreshSessionState, which uses locateSessionFolder. recoverCrashedSession
 * also reads crash-recovery preferences, rebuilds the crashed video with recoverCrashVideo and
 * deletes cancelled or empty sessions. It then hands the rest to ReadySessionScheduler and finally
 * sweeps the store's in-memory session map for anything not yet handled.
 */
package com.uxcam.internals;

import android.content.Context;
import android.content.SharedPreferences;

import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenaction.utils.FilePath;
import com.uxcam.screenaction.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads persisted session state from disk, recovers crashed or orphaned sessions
 * and hands them over for cleanup or upload.
 *
 * @see SessionCleaner                Handles actual file deletion
 * @see ReadySessionScheduler       Handles upload execution
 */
public final class SessionRecoveryManager {

    /**
     * Used to list, import, create, load and register sessions; its sessions map is also read and
     * written directly by loadLegacySessions and the final sweep in recoverCrashedSession.
     */
    public final SessionStateManager sessionStore;
    /**
     * Deletes session files and folders; recoverCrashedSession also deletes manifests through its
     * own sessionStore field rather than through the field above.
     */
    public final SessionCleaner archiver;
    public final ReadySessionScheduler uploader;
    /**
     * Invoked only when a crash-recovered offline session ends up without a backend session id.
     */
    public final Runnable onReverifyRequired;

    public SessionRecoveryManager(SessionStateManager sessionStore, SessionCleaner archiver, ReadySessionScheduler uploader, Runnable onReverifyRequired) {
        this.sessionStore = sessionStore;
        this.archiver = archiver;
        this.uploader = uploader;
        this.onReverifyRequired = onReverifyRequired;
    }


    //Loads persisted sessions from disk and returns them without starting uploads.
    public final ArrayList<UploadSession> loadPendingSessions() {
        // Stays a valid, possibly partial list even if loading throws, because the catch below
        // only logs.
        ArrayList<UploadSession> sessions = new ArrayList<>();
        try {
            List<UploadManifest> manifests = sessionStore.listManifests();
            // Must run before the loop: it appends manifests for untracked folders to this same
            // list, so those sessions are imported below as well.
            recoverOrphanSessions(manifests);
            for (UploadManifest manifest : manifests) {
                // The current session is checked by manifest id before import here, so it is never
                // imported or refreshed.
                if (SessionIdGenerator.matches(manifest.localSessionId, SessionIdGenerator.getSessionId())) continue;
                UploadSession session = sessionStore.importManifest(manifest);
                // importManifest can yield null; such manifests are silently dropped.
                if (session == null) continue;
                refreshSessionState(session);
                sessions.add(session);
            }

            // Legacy folders are those without upload_manifest.json, so they do not duplicate the
            // manifest sessions already collected.
            List<UploadSession> legacyStates = loadLegacySessions();
            sessions.addAll(legacyStates);
            Verbose.debugD("[BATCH-UPLOAD] Loaded " + sessions.size() + " sessions total", Verbose.LogTag.SESSION_UPLOAD);

        } catch (Exception e) {
            Verbose.debugE(e + "[BATCH-UPLOAD] Failed to load pending sessions", Verbose.LogTag.SESSION_UPLOAD);
        }
        return sessions;
    }

    //Full recovery: crash video recovery, orphan reconciliation, file reconciliation, cleanup, and upload.
    public final void recoverCrashedSession() {
        // Without an application context no crash state is read, no video is recovered, and the
        // stored recovery preferences are left uncleared at the end.
        Context context = Util.getCurrentApplicationContext();
        VideoRecoveryState crashState;
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("uxcam_video_crash_recovery", Context.MODE_PRIVATE);
                String sessionId = prefs.getString("session_id", null);
                // A missing session_id means no crash was recorded; the other keys are not read.
                if (sessionId == null) {
                    crashState = null;
                } else {
                    String videoPath = prefs.getString("video_path", null);
                    String videoTypeName = prefs.getString("video_type", null);
                    // Match the stored type name against the known video types, falling back to type 2
                    int videoType = VideoRecoveryState.TYPE_MP4;
                    if (videoTypeName != null) {
                        for (int type : VideoType.VALUES) {
                            // Names are compared case-insensitively and the first matching type
                            // wins; an unknown or missing name keeps the default.
                            if (VideoType.nameOf(type).equalsIgnoreCase(videoTypeName)) {
                                videoType = type;
                                break;
                            }
                        }
                    }
                    boolean encodingStarted = prefs.getBoolean("encoding_started", false);
                    boolean encodingCompleted = prefs.getBoolean("encoding_completed", false);
                    long timestamp = prefs.getLong("timestamp", 0L);
                    crashState = new VideoRecoveryState(sessionId, videoPath, videoType, encodingStarted, encodingCompleted, timestamp);
                }
            } catch (Exception e) {
                Verbose.debugE(e + "Error loading video recovery state", Verbose.LogTag.SCREEN_RECORDING);
                crashState = null;
            }

            // Guard: don't recover video for a session that's still actively recording.
            if (crashState != null && crashState.hasVideoPath()) {
                SessionContext activeSession = CurrentSessionHolder.current.get();
                String activeId = (activeSession != null) ? activeSession.localSessionId : null;
                // Nulling crashState here also skips the clearState call at the end, so the
                // preferences survive for the live session.
                if (activeId != null && activeId.equals(crashState.sessionId)) {
                    Verbose.debugD("[CRASH-RECOVERY] Skipping recovery for current session: "
                            + activeId + " (video still being recorded)", Verbose.LogTag.SESSION_UPLOAD);
                    crashState = null;
                } else {
                    Verbose.debugI("[CRASH-RECOVERY] Found video recovery state for session: "
                            + crashState.sessionId + " (age: " + (System.currentTimeMillis() - crashState.startTime) + "ms)", Verbose.LogTag.SESSION_UPLOAD);
                }
            } else {
                crashState = null;
            }
        } else {
            crashState = null;
        }

        // Read once so the manifest loop and the final sweep skip the same session id.
        String currentSessionId = SessionIdGenerator.getSessionId();
        List<UploadManifest> manifests = sessionStore.listManifests();
        // Appends manifests for orphan folders to the list, so the loop below also covers them.
        recoverOrphanSessions(manifests);

        // Sessions queued in the loop or the crash block after it are skipped by the final sweep
        // over registered sessions, so each is processed once.
        Set<String> handledSessionIds = new HashSet<>();
        // Limits crash video recovery to one manifest and tells the block after the loop whether a
        // fallback offline session is still needed.
        boolean videoRecoveryDone = false;
        for (UploadManifest manifest : manifests) {
            // Unlike loadPendingSessions, the manifest is imported before the current-session
            // check, using the state's id.
            UploadSession state = sessionStore.importManifest(manifest);
            if (state == null) continue;
            String localSessionId = state.localSessionId;
            if (SessionIdGenerator.matches(localSessionId, currentSessionId)) continue;

            // Recreate video file
            if (!videoRecoveryDone && crashState != null
                    && crashState.sessionId != null && crashState.sessionId.equals(state.localSessionId)) {
                // Runs before the auto-encryption step so that step inspects the folder as it is
                // after crash recovery.
                recoverCrashVideo(context, crashState, state);
                videoRecoveryDone = true;
            }
            // Encrypt raw MP4 videos that have no encrypted copy yet
            File sessionFolder = locateSessionFolder(state);
            // detected[1] (named dataFile here) is the raw-video slot and detected[2] the
            // encrypted-video slot, matching the indices documented in refreshSessionState.
            if (sessionFolder != null) {
                File[] detected = FilePath.detectSessionFiles(sessionFolder);
                File dataFile = detected[1];
                File videoZip = detected[2];
                // Encryption is attempted only when there is no non-empty encrypted video and a
                // non-empty raw file exists.
                if ((videoZip == null || !videoZip.exists() || videoZip.length() <= 0)
                        && dataFile != null && dataFile.exists() && dataFile.length() > 0) {
                    String fileName = dataFile.getName();
                    // The case-insensitive check means a file named "clip.MP4" is still encrypted;
                    // other extensions are left untouched.
                    if (!fileName.toLowerCase().endsWith(".mp4")) {
                        Verbose.debugD("[VIDEO-RECOVERY] Skipping auto-encryption for non-MP4 video file: " + fileName, Verbose.LogTag.SESSION_UPLOAD);
                    } else {
                        File encrypted;
                        if (dataFile.exists() && dataFile.length() != 0) {
                            try {
                                VideoEncryptor encryptor = new VideoEncryptor(dataFile);
                                encryptor.encrypt();

                                Util.deleteRecursive(encryptor.exportFolder);                                                         // remove export artifacts

                                // The encryptor is expected to leave video.zip beside the raw
                                // file, and only a non-empty one counts; the raw file is kept
                                // until then.
                                encrypted = new File(dataFile.getParentFile(), "video.zip");
                                if (encrypted.exists() && encrypted.length() != 0) {
                                    Util.deleteRecursive(dataFile);
                                    Verbose.debugI("[VIDEO-RECOVERY] Encrypted raw video: " + dataFile.getName() + " → " + encrypted.getName() + " size=" + encrypted.length(), Verbose.LogTag.SESSION_UPLOAD);
                                } else {
                                    Verbose.debugW("[VIDEO-RECOVERY] Encrypted file missing after encrypting " + dataFile.getName(), Verbose.LogTag.SESSION_UPLOAD);
                                    encrypted = null;
                                }
                            } catch (Exception | OutOfMemoryError e) {
                                Verbose.debugE(e.getMessage() + "[VIDEO-RECOVERY] Failed to encrypt video: " + dataFile.getName(), Verbose.LogTag.SESSION_UPLOAD);
                                encrypted = null;
                            }
                        } else {
                            encrypted = null;
                        }
                        if (encrypted != null) {
                            // Registers the encrypted file as this session's video, with the
                            // encrypted flag set.
                            sessionStore.registerSession(state.localSessionId, encrypted, true);
                        }
                    }
                }
            }

            // Refreshing after encryption makes the state reflect the newly written files.
            refreshSessionState(state);

            // A cancelled session is never uploaded: its files and its manifest are deleted.
            if (manifest.cancelled) {
                Verbose.debugD("[UPLOAD-FLOW] Skipping cancelled session: local=" + localSessionId
                        + " reason=" + manifest.cancelReason, Verbose.LogTag.SESSION_UPLOAD);
                archiver.deleteSessionFiles(state);
                sessionStore.deleteManifest(localSessionId);
                continue;
            }

            // Preserved sessions are neither uploaded, cleaned up nor deleted here, and they are
            // not added to handledSessionIds.
            boolean preserved = (state.sessionFolder != null)
                    && new File(state.sessionFolder, ".preserved").exists();
            if (!preserved) {
                // Sessions with no data, video or debug log left on disk are dropped
                boolean hasData = state.dataFile != null && state.dataFile.exists();
                boolean hasVideo = state.videoFile != null && state.videoFile.exists();
                boolean debugLogEnabled = DebugLogSettings.isDebugLogEnabled();
                // The folder is scanned only when a stored file reference is missing. For example,
                // a null dataFile field with a data file still in the folder sets hasData to true.
                if (!hasData || !hasVideo) {
                    boolean hasDebugLog = false;
                    File folder = state.sessionFolder;
                    File[] folderFiles;
                    if (folder != null && folder.exists() && (folderFiles = folder.listFiles()) != null) {
                        for (File f : folderFiles) {
                            String name = f.getName();
                            if (!hasData && FilePath.isDataFile(name) && f.exists()) {
                                hasData = true;
                            }
                            if (!hasVideo && FilePath.isVideoFile(name) && f.exists()) {
                                hasVideo = true;
                            }
                            // The debug log counts as content only while debug logging is enabled.
                            if (!hasDebugLog && debugLogEnabled && "UXCamDebugLog.log".equals(name)) {
                                hasDebugLog = true;
                            }
                            if (hasData && hasVideo && hasDebugLog) {
                                break;
                            }
                        }
                    }
                    if (!hasData && !hasVideo && !hasDebugLog) {
                        if (!SessionIdGenerator.matches(state.localSessionId, SessionIdGenerator.getSessionId())) {
                            archiver.deleteSessionFiles(state);
                            archiver.sessionStore.deleteManifest(state.localSessionId);
                        }
                        // The session is skipped whether or not its files were deleted.
                        continue;
                    }
                }
                // Example: uploadedData true, hasVideo true and uploadedVideo false goes to
                // processSession. Data uploaded with no video, or both uploaded, goes to cleanup.
                if (state.uploadedData && (!state.hasVideo || state.uploadedVideo)) {
                    archiver.cleanupCompletedUpload(state);
                } else {
                    uploader.processSession(state);
                    // Only sessions passed to processSession are recorded, so the final sweep will
                    // not process them a second time.
                    handledSessionIds.add(localSessionId);
                }
            }
        }

        // When no manifest matched the crash state, create an offline session so the video isn't lost.
        if (!videoRecoveryDone && crashState != null
                && crashState.sessionId != null && !crashState.sessionId.isEmpty()) {
            File videoFile = new File(crashState.videoPath);
            if (videoFile.exists() && videoFile.length() > 0) {
                File sessionFolder = videoFile.getParentFile();

                SessionStateManager stateManager = sessionStore;
                // An existing stored session is reused; otherwise one is created from the folder,
                // with the folder's modification time as start time, and then reloaded.
                UploadSession existingState = stateManager.loadSession(crashState.sessionId);
                if (existingState == null) {
                    if (sessionFolder != null && sessionFolder.exists()) {
                        stateManager.createOfflineSession(crashState.sessionId, sessionFolder, sessionFolder.lastModified());
                        existingState = stateManager.loadSession(crashState.sessionId);
                    }
                }

                if (existingState != null) {
                    String backendSessionId = null;
                    if (sessionFolder != null) {
                        try {
                            // An empty id read from disk is treated as absent, and a read failure
                            // is only logged, so recovery continues without a backend id.
                            backendSessionId = Util.getBackendSessionIdByDir(sessionFolder);
                            if (backendSessionId != null && backendSessionId.isEmpty()) {
                                backendSessionId = null;
                            }
                        } catch (Exception e) {
                            Verbose.debugE(e.getMessage() + "[UPLOAD-FLOW] Failed to read backend session ID from disk during crash recovery for folder: " + sessionFolder.getAbsolutePath(), Verbose.LogTag.SESSION_UPLOAD);
                        }
                    }
                    // An id found on disk overwrites the stored one; otherwise the stored value is
                    // kept.
                    if (backendSessionId != null && !backendSessionId.isEmpty()) {
                        existingState.backendSessionId = backendSessionId;
                    }

                    // The video is recovered before refreshing, so the refresh and the upload see
                    // the recovered file.
                    recoverCrashVideo(context, crashState, existingState);
                    refreshSessionState(existingState);

                    uploader.processSession(existingState);
                    handledSessionIds.add(existingState.localSessionId);
                    // The session is still queued for upload; re-verification is requested in
                    // addition.
                    if (!existingState.hasBackendSessionId()) {
                        Verbose.debugI("[CRASH-RECOVERY] Recovered offline session needs re-verification: "
                                + crashState.sessionId, Verbose.LogTag.SESSION_UPLOAD);
                        onReverifyRequired.run();
                    }
                    Verbose.debugI("[CRASH-RECOVERY] Handled orphan crash recovery for session: "
                            + crashState.sessionId, Verbose.LogTag.SESSION_UPLOAD);
                }
            }
        }

        // Clear recovery state
        if (crashState != null && context != null) {
            // Also runs when video recovery failed, or when no manifest or offline session could
            // be used.
            RecoveryNotifier.clearState(context);
        }

        // Process all remaining registered sessions (handles concurrent sessions)
        Collection<UploadSession> registered = sessionStore.sessions.values();
        // Iterating over a copy keeps processSession free to change the store's map without
        // breaking this loop.
        for (UploadSession state : new ArrayList<>(registered)) {
            if (state == null) continue;
            if (SessionIdGenerator.matches(state.localSessionId, currentSessionId)) continue;
            if (handledSessionIds.contains(state.localSessionId)) continue;
            uploader.processSession(state);
        }

    }

    //Scans the disk for session folders that exist on disk but are not tracked by any manifest, hence creating new manifest
    public final void recoverOrphanSessions(List<UploadManifest> mList) {
        try {

            // Manifests with a null id are ignored, so their folders can be recovered as orphans.
            Set<String> knownSessions = new HashSet<>();
            for (UploadManifest m : mList) {
                if (m.localSessionId != null) knownSessions.add(m.localSessionId);
            }

            File root = new File(FilePath.getRootUrl(true));
            if (!root.exists()) return;

            // Only subdirectories of the root are considered session folders; their names are used
            // as session ids.
            File[] dirs = root.listFiles(File::isDirectory);
            if (dirs == null || dirs.length == 0) return;

            String currentSessionId = SessionIdGenerator.getSessionId();

            dirLoop:
            for (File dir : dirs) {
                String id = dir.getName();
                // Known, current and preserved folders are skipped before any file is listed.
                if (knownSessions.contains(id)) continue;
                if (SessionIdGenerator.matches(id, currentSessionId)) continue;

                File preservedMarker = new File(dir, ".preserved");
                if (preservedMarker.exists()) continue;
                File[] files = dir.listFiles();
                // A folder whose listing is empty or fails (null) is handed to cleanupEmptyFolder.
                if (files == null || files.length == 0) {
                    archiver.cleanupEmptyFolder(dir, id);
                    continue;
                }

                // One data file, video file or, with debug logging on, the debug log is enough. A
                // folder holding only the debug log while logging is off is cleaned up as empty.
                boolean hasAnyFiles = false;
                boolean debugLogEnabled = DebugLogSettings.isDebugLogEnabled();
                for (File f : files) {
                    String name = f.getName();
                    if (FilePath.isDataFile(name) || FilePath.isVideoFile(name)) {
                        hasAnyFiles = true;
                        break;
                    } else if (debugLogEnabled && "UXCamDebugLog.log".equals(name)) {
                        hasAnyFiles = true;
                        break;
                    }
                }
                if (!hasAnyFiles) {
                    archiver.cleanupEmptyFolder(dir, id);
                    continue;
                }

                SessionStateManager stateManager = sessionStore;
                // An offline session is created only if none can be loaded, using the folder's
                // modification time as its start time.
                if (stateManager.loadSession(id) == null) {
                    stateManager.createOfflineSession(id, dir, dir.lastModified());
                }

                UploadSession recoveredState = stateManager.loadSession(id);
                if (recoveredState == null) {
                    Verbose.debugW("Failed to create state for recovered orphan session: " + id, Verbose.LogTag.SESSION_UPLOAD);
                    continue dirLoop;
                }
                // The backend id is reconciled before the manifest is built, so the manifest
                // carries it.
                stateManager.reconcileBackendSessionId(recoveredState);

                // The appended manifest lets the caller's loop import this session too;
                // knownSessions is updated alongside.
                mList.add(UploadManifest.fromSession(recoveredState));
                knownSessions.add(id);
                Verbose.debugD("Recovered orphan session: " + id, Verbose.LogTag.SESSION_UPLOAD);
            }
        } catch (Exception e) {
            Verbose.debugE(e.getMessage() + "Failed to recover orphan sessions", Verbose.LogTag.SESSION_UPLOAD);
        }
    }

    //Scan for .usid files (backward compat with old SDK versions).
    //Build UploadSession from disk and register it in SessionStateManager.
    public final ArrayList<UploadSession> loadLegacySessions() {
        // Any exception ends the scan with a log entry and returns the sessions collected so far.
        ArrayList<UploadSession> result = new ArrayList<>();
        try {
            String rootPath = FilePath.getRootUrl(true);
            File rootFolder = new File(rootPath);
            if (!rootFolder.exists()) return result;

            File[] sessionFolders = rootFolder.listFiles();
            if (sessionFolders == null || sessionFolders.length == 0) return result;

            for (File folder : sessionFolders) {
                if (!folder.isDirectory()) continue;

                // Skip if already loaded as a modern manifest.
                File manifestFile = new File(folder, "upload_manifest.json");
                if (manifestFile.exists()) continue;

                String backendSessionID = Util.getBackendSessionIdByDir(folder);
                // Folders without a backend session id are not treated as legacy sessions.
                if (backendSessionID.isEmpty()) continue;

                // Build UploadSession from disk + register in cache so the rest
                // of the system picks it up through the cache.
                UploadSession legacyState = createLegacyState(folder, backendSessionID);
                if (legacyState != null) {
                    SessionStateManager stateManager = sessionStore;
                    if (legacyState.localSessionId != null) {
                        // Put directly into the map, replacing any entry with the same id; no
                        // manifest file is written for it.
                        stateManager.sessions.put(legacyState.localSessionId, legacyState);
                        Verbose.debugD("[STATE-MANAGER] Registered legacy session: " + legacyState.localSessionId,
                                Verbose.LogTag.SESSION_UPLOAD);
                    }
                    result.add(legacyState);
                    Verbose.debugD("[LEGACY] Found .usid session: local=" + legacyState.localSessionId
                            + " backend=" + backendSessionID, Verbose.LogTag.SESSION_UPLOAD);
                }
            }

            if (!result.isEmpty()) {
                Verbose.debugI("[LEGACY] Loaded " + result.size() + " legacy .usid sessions", Verbose.LogTag.SESSION_UPLOAD);
            }
        } catch (Exception e) {
            Verbose.debugE(e + "[LEGACY] Failed to load legacy .usid sessions", Verbose.LogTag.SESSION_UPLOAD);
        }
        return result;
    }


    //Refresh file references and flags from disk.
    //Called after manifest import and crash recovery.
    //Ensures dataFile, videoFile, hasVideo, and flags match what's actually on disk.
    public final void refreshSessionState(UploadSession state) {
        // locateSessionFolder may also move the stored session to a folder found under the root
        // and save its manifest; with no folder nothing is refreshed.
        File sessionFolder = locateSessionFolder(state);
        if (sessionFolder == null) return;

        File[] detectedSessionFiles = FilePath.detectSessionFiles(sessionFolder);
        File rawData = detectedSessionFiles[0]; // data file
        File encData = detectedSessionFiles[1];  // unencrypted video
        File encVideo = detectedSessionFiles[2]; // encrypted video
        // An encrypted video is preferred over the raw one; isEnc records which of the two was
        // chosen.
        File anyVideo = (encVideo != null) ? encVideo : encData;
        boolean isEnc = (encVideo != null);
        String sid = state.localSessionId;

        // hasVideo = false — data is on disk but no video was found.
        if (rawData != null && rawData.length() > 0
                && anyVideo == null && state.hasVideo
                && !state.dataReady && !state.videoReady
                && FilePath.isFileMissing(state.videoFile)) {
            SessionStateManager stateManager = sessionStore;
            UploadSession videoFalseState = stateManager.loadSession(sid);
            if (videoFalseState != null) {
                videoFalseState.hasVideo = false;
                videoFalseState.lastUpdated = 0;
                ManifestFiles.saveManifest(videoFalseState);
            }
        }

        // dataReady = true — the data file exists on disk but is not yet recorded on the session.
        if (rawData != null && rawData.length() > 0
                && FilePath.isFileMissing(state.dataFile)) {
            SessionStateManager stateManager = sessionStore;
            UploadSession dataState = stateManager.getOrCreateSession(sid);
            dataState.dataReady = true;
            dataState.dataFile = rawData;
            if (rawData.getParentFile() != null) {
                dataState.sessionFolder = rawData.getParentFile();
            }
            // hasVideo stays true if either a video is on disk or the state already expected one.
            dataState.hasVideo = (anyVideo != null || state.hasVideo);
            dataState.lastUpdated = 0;
            stateManager.reconcileBackendSessionId(dataState);
            ManifestFiles.saveManifest(dataState);
        }

        // Register the video found on disk
        if (anyVideo != null && anyVideo.length() > 0
                && FilePath.isFileMissing(state.videoFile)) {
            sessionStore.registerSession(sid, anyVideo, isEnc);
        }
    }

    //Recover the crashed session's video (remux and re-encryption where needed)
    //and register the recovered file in SessionStateManager.
    public final void recoverCrashVideo(Context context, VideoRecoveryState crashState, UploadSession targetState) {
        if (crashState.sessionId == null || crashState.sessionId.isEmpty()) {
            Verbose.debugE("[CRASH-RECOVERY] BUG: Recovery state has null/empty sessionId", Verbose.LogTag.SESSION_UPLOAD);
            return;
        }

        File videoFile = new File(crashState.videoPath);
        if (!videoFile.exists() || videoFile.length() == 0) {
            Verbose.debugW("[CRASH-RECOVERY] Video file not found or empty for session: "
                    + crashState.sessionId + " path=" + crashState.videoPath, Verbose.LogTag.SESSION_UPLOAD);
            return;
        }

        // Double-check: verify session ID matches the folder name
        File sessionFolder = videoFile.getParentFile();
        String detectedSessionId = (sessionFolder != null) ? sessionFolder.getName() : null;

        // A video with no parent folder skips this check, and sessionFolder stays null.
        if (detectedSessionId != null && !detectedSessionId.equals(crashState.sessionId)) {
            Verbose.debugE("[CRASH-RECOVERY] BUG: Session ID mismatch - crashState.sessionId="
                    + crashState.sessionId + " but folder=" + detectedSessionId
                    + ". This indicates corrupted recovery state.", Verbose.LogTag.SESSION_UPLOAD);
            return;
        }

        int videoType = crashState.videoType;
        // Type 0 is treated as MP4; only TYPE_ZIP marks the starting file as already encrypted.
        if (videoType == 0) videoType = VideoRecoveryState.TYPE_MP4;
        boolean isEncrypted = (videoType == VideoRecoveryState.TYPE_ZIP);

        FileRecord record;
        // Every path out of this block sets record. Its first constructor argument is read back as
        // isCrashed, true only on success; its third is read back as hasVideo and used as the
        // encrypted flag.
        resolveVideo:
        {
            if (videoType == VideoRecoveryState.TYPE_RAW_H264) {
                // Remux the video, using the screen log next to it
                File videoParent = videoFile.getParentFile();
                File existingScreenLog;
                if (videoParent == null) {
                    existingScreenLog = null;
                } else {
                    // Looks for the screen log under the name from getScreenFileName(Boolean.TRUE)
                    // in the same folder as the video.
                    existingScreenLog = new File(videoParent, FilePath.getScreenFileName(Boolean.TRUE));
                }
                File remuxed = Remuxer.remux(videoFile, existingScreenLog);
                if (remuxed != null && remuxed.exists()) {
                    videoFile.delete();
                    // The raw file is deleted and the stored recovery state is rewritten to point
                    // at the remuxed MP4, so it no longer names a deleted file.
                    RecoveryNotifier.saveState(context, crashState.sessionId, remuxed, false, VideoRecoveryState.TYPE_MP4);
                    videoFile = remuxed;
                } else {
                    Verbose.debugW("[CRASH-RECOVERY] Remux failed for session: " + crashState.sessionId, Verbose.LogTag.SESSION_UPLOAD);
                    // On remux failure the recovery preferences are cleared and nothing is
                    // registered, but the raw file is kept.
                    RecoveryNotifier.clearState(context);
                    record = new FileRecord(false, null, false);
                    break resolveVideo;
                }
                // A remuxed file is a plain MP4, so it starts out unencrypted.
                isEncrypted = false;
            }

            // Re-encrypt unless encoding already completed before the crash
            if (!crashState.encodingCompleted) {
                String sessionID = crashState.sessionId;
                try {
                    VideoEncryptor encryptor = new VideoEncryptor(videoFile);
                    encryptor.encrypt();

                    Util.deleteRecursive(encryptor.exportFolder);                                                         // remove export artifacts

                    File encryptedVideo = new File(videoFile.getParentFile(), "video.zip");

                    // The recovered video is deleted only once a non-empty encrypted copy stands.
                    if (encryptedVideo.exists() && encryptedVideo.length() != 0) {
                        Util.deleteRecursive(videoFile);
                        Verbose.debugI("[CRASH-RECOVERY] Re-encrypted video for crashed session: " + sessionID
                                + " path=" + encryptedVideo.getAbsolutePath() + " size=" + encryptedVideo.length(), Verbose.LogTag.SESSION_UPLOAD);
                        record = new FileRecord(true, encryptedVideo, true);
                    } else {
                        Verbose.debugW("[CRASH-RECOVERY] Encrypted file missing after recovery for session: " + sessionID, Verbose.LogTag.SESSION_UPLOAD);
                        record = new FileRecord(false, null, false);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Verbose.debugE(e.getMessage() + "[CRASH-RECOVERY] Failed to encrypt recovered video for session: " + sessionID, Verbose.LogTag.SESSION_UPLOAD);
                    record = new FileRecord(false, null, false);
                }
                if (!record.isCrashed) {
                    break resolveVideo;
                }
                // From here on the encrypted video.zip is the file to register, flagged as
                // encrypted.
                videoFile = record.file;
                isEncrypted = record.hasVideo;
            }

            // The .zip suffix decides the final flag. For example, TYPE_ZIP with encoding
            // completed but a file named video.mp4 ends with isEncrypted false.
            boolean endsWithZip = videoFile.getName().endsWith(".zip");
            if (isEncrypted != endsWithZip) {
                Verbose.debugE("[CRASH-RECOVERY] BUG: isEncrypted=" + isEncrypted + " but file is " + videoFile.getName()
                        + " for session " + crashState.sessionId + ". Trusting actual file on disk.", Verbose.LogTag.SESSION_UPLOAD);
                isEncrypted = endsWithZip;
            }
            record = new FileRecord(true, videoFile, isEncrypted);
        }

        if (!record.isCrashed) {
            return;
        }

        // Registered under targetState's id, which in the offline fallback is the crash session's
        // own id.
        sessionStore.registerSession(targetState.localSessionId, record.file, record.hasVideo);
        if (targetState.sessionFolder == null && sessionFolder != null) {
            // The folder is only filled in when the state has none; an existing folder is not
            // overwritten.
            targetState.setSessionFolder(sessionFolder);
        }
        Verbose.debugI("[CRASH-RECOVERY] Recovered video for session: " + crashState.sessionId
                + " path=" + record.file.getAbsolutePath() + " size=" + record.file.length() + " encrypted=" + record.hasVideo, Verbose.LogTag.SESSION_UPLOAD);

        }


    //Resolve the session folder from the state or file path.
    public final File locateSessionFolder(UploadSession state) {
        // The stored folder is used as long as it still exists on disk.
        File folder = state.sessionFolder;
        if (folder != null && folder.exists()) return folder;

        // Fallback: look for session folder in storage
        String rootPath = FilePath.getRootUrl(true);
        if (rootPath != null) {
            File candidate = new File(rootPath, state.localSessionId);
            if (candidate.exists()) {
                SessionStateManager stateManager = sessionStore;
                UploadSession candidateState = stateManager.loadSession(state.localSessionId);
                if (candidateState != null) {
                    // Update live state + delete .usid file if present
                    candidateState.setSessionFolder(candidate);
                    stateManager.deleteUsidFiles(candidate);
                    ManifestFiles.saveManifest(candidateState);
                }
                return candidate;
            }
        }
        return null;
    }

    //Create an in-memory UploadSession from a legacy .usid session folder on disk.
    //Only use this for legacy sessions that use .usid file as tag.
    public static UploadSession createLegacyState(File sessionFolder, String backendSessionID) {
        try {
            String localSessionID = sessionFolder.getName();
            long startTimeMs = System.currentTimeMillis();

            UploadSession state = new UploadSession(startTimeMs, localSessionID);
            state.backendSessionId = backendSessionID;

            state.setSessionFolder(sessionFolder);

            // Resolve file references from disk — only the encrypted zips are picked up.
            File dataZip = new File(sessionFolder, "data.zip");
            File videoZip = new File(sessionFolder, "video.zip");

            if (dataZip.exists()) {
                state.dataReady = true;
                state.dataFile = dataZip;
                if (dataZip.getParentFile() != null) {
                    state.sessionFolder = dataZip.getParentFile();
                }
            }
            if (videoZip.exists()) {
                state.videoReady = true;
                state.videoFile = videoZip;
                if (videoZip.getParentFile() != null) {
                    state.sessionFolder = videoZip.getParentFile();
                }
                state.hasVideo = true;
            }

            // Only return if there's something to upload
            if (state.dataReady || state.videoReady) {
                return state;
            }
        } catch (Exception e) {
            Verbose.debugE(e + "[LEGACY] Failed to create state from .usid file: "
                    + sessionFolder.getAbsolutePath(), Verbose.LogTag.SESSION_UPLOAD);
        }
        return null;
    }


}
