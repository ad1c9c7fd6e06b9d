/*
 * Builds, once per instance, a fixed ordered list of S3Uploader objects, one for each of five file
 * types, and routes a file by scanning that list in order. Each uploader pairs a descriptor (type,
 * name, content type, file filter, key appender) with the shared key factory and HTTP holder.
 */
package com.uxcam.internals

import java.io.File

/**
 * Routes each file to the first [S3Uploader] whose descriptor accepts it.
 */
class FileRouter(private val httpUploader: HttpClientHolder) {

    private val extractorFactory: (String) -> JsonKey = ExtractionKeyFactory

    /**
     * Order decides ties: findRoute returns the first descriptor whose filter accepts the file. A
     * file accepted by two filters goes to the earlier type, and a file no filter accepts yields
     * null.
     */
    private val routes: List<S3Uploader> = buildList {
        // A type missing from this map falls back to the literal beside it. For example, DEBUG_LOG
        // becomes "sdklogs".
        val names = FileRegistry.typeNames
        for (descriptor in listOf(
            FileTypeDescriptor(
                FileType.DATA,
                names[FileType.DATA] ?: "data",
                ZipOrTextContentType,
                DataFileFilter,
                FormKeyExtensionAppender
            ),
            FileTypeDescriptor(
                FileType.VIDEO,
                names[FileType.VIDEO] ?: "video",
                ZipOrVideoContentType,
                VideoFileFilter,
                FormKeyExtensionAppender
            ),
            FileTypeDescriptor(
                FileType.ICON,
                names[FileType.ICON] ?: "icon",
                PngContentType,
                IconFileFilter,
                FormKeyExtensionAppender
            ),
            FileTypeDescriptor(
                FileType.DEBUG_LOG,
                names[FileType.DEBUG_LOG] ?: "sdklogs",
                TextPlainContentType,
                DebugLogFileFilter,
                FormKeyExtensionAppender
            ),
            FileTypeDescriptor(
                FileType.BUNDLE,
                names[FileType.BUNDLE] ?: "bundle",
                ZipContentType,
                BundleZipFilter,
                FormKeyExtensionAppender
            )
        )) {
            // All five uploaders share the one httpUploader and extractorFactory.
            add(S3Uploader(descriptor, extractorFactory, httpUploader))
        }
    }

    /**
     * Finds the uploader that handles this file.
     *
     * @param file Cached file to route
     * @return matching [S3Uploader], or null if no uploader handles the file
     */
    fun findRoute(file: File): S3Uploader? = routes.firstOrNull { it.descriptor.canHandle(file) }
}
