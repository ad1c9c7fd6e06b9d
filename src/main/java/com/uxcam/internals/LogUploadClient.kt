package com.uxcam.internals

/** The client that uploads debug logs: the auxiliary file uploader. */
typealias LogUploadClient = AuxiliaryFileUploader
