package com.uxcam.screenaction.utils;

import android.content.Context;

import java.io.File;

/**
 * Where sessions live on disk and how their files are named: each session has a folder
 * <root>/<localSessionId> holding its data file ("data..."), its video ("video.mp4", or
 * "video.zip" once encrypted) and its icon files ("icon...").
 */
public final class FilePath {

    private static final String ROOT_FOLDER = "UXCam";

    private FilePath() {
    }

    /**
     * The folder that holds the session folders: in the app's internal files when internal is
     * true, else in its external files (internal when there are none). Null without a context.
     */
    public static String getRootUrl(boolean internal) {
        Context context = Util.getCurrentApplicationContext();
        if (context == null) return null;
        File base = internal ? null : context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        return new File(base, ROOT_FOLDER).getAbsolutePath();
    }

    /**
     * The folder of one session, which holds its screen video.
     */
    public static String getScreenVideoImageUrl(String sessionId, boolean internal) {
        String root = getRootUrl(internal);
        if (root == null || sessionId == null) return null;
        return new File(root, sessionId).getAbsolutePath();
    }

    /**
     * The name of the screen video: an MP4, or the raw H.264 stream when mp4 is false.
     */
    public static String getScreenFileName(boolean mp4) {
        return mp4 ? "video.mp4" : "video.h264";
    }

    public static boolean isDataFile(String fileName) {
        return fileName != null && fileName.toLowerCase().startsWith("data");
    }

    public static boolean isVideoFile(String fileName) {
        return fileName != null && fileName.toLowerCase().startsWith("video");
    }

    public static boolean isIconFile(String fileName) {
        return fileName != null && fileName.toLowerCase().startsWith("icon");
    }

    public static boolean isFileMissing(File file) {
        return file == null || !file.exists();
    }

    /**
     * The files of a session folder: [0] the data file, [1] the plain video, [2] the encrypted
     * video (a ".zip"); each null when absent.
     */
    public static File[] detectSessionFiles(File sessionFolder) {
        File[] found = new File[3];
        File[] files = sessionFolder == null ? null : sessionFolder.listFiles();
        if (files == null) return found;
        for (File file : files) {
            String name = file.getName();
            if (found[0] == null && isDataFile(name)) {
                found[0] = file;
            } else if (isVideoFile(name)) {
                int index = name.toLowerCase().endsWith(".zip") ? 2 : 1;
                if (found[index] == null) found[index] = file;
            }
        }
        return found;
    }
}
