/*
 * Marker interface with no methods; implementing it adds nothing.
 */
package com.uxcam.internals;

/** The type of the hasher that names fragment trees (Sha256Hasher). */
public interface StringHasher {

}
