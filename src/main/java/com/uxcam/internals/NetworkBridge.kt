/*
 * Holds one auxiliary file uploader, built once per bridge instance.
 */
package com.uxcam.internals

class NetworkBridge {
    val uploader = AuxiliaryFileUploader(NetworkManager(), JsonContainer(), null)
}
