/*
 * Single-method interface that maps an UploadManifest to the manifest ManifestFiles should write.
 */
package com.uxcam.internals;

public interface ManifestTransform {
    UploadManifest transform(UploadManifest uploadManifest);
}
