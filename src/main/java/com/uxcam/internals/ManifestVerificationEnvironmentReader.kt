package com.uxcam.internals

/** Reader of the verification environment in the app manifest; VerifyUrlBuilder holds one. */
internal class ManifestVerificationEnvironmentReader
