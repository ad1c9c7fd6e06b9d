package com.uxcam.upload.worker

/** The WorkManager job that uploads one session (input "session_id"): the tree's SessionUploadWorker2. */
typealias SessionUploadWorker = com.uxcam.internals.SessionUploadWorker2
