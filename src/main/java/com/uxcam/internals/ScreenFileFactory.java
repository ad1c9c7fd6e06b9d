/*
 * Returns the screen file for a session inside its directory, creating the directory if missing
 * but not the file.
 */
package com.uxcam.internals;

import com.uxcam.datamodel.DataModelConfig;
import com.uxcam.screenaction.utils.FilePath;

import java.io.File;

public abstract class ScreenFileFactory {
    public static File createScreenFile(String sessionId) {
        // Null or empty ids fall back to DataModelConfig.defaultSessionId.
        String resolvedId = sessionId == null || sessionId.isEmpty() ? DataModelConfig.defaultSessionId : sessionId;
        File file = new File(FilePath.getScreenVideoImageUrl(resolvedId, Boolean.TRUE));
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file, FilePath.getScreenFileName(Boolean.TRUE));
    }
}
