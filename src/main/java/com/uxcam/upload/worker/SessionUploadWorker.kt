package com.uxcam.upload.worker

/** The WorkManager job that uploads one session (input "session_id"), SessionUploadWorker2. */
typealias SessionUploadWorker = com.uxcam.internals.SessionUploadWorker2
