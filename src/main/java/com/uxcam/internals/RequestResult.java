/*
 * Abstract class with no members, usable only as a base type.
 */
package com.uxcam.internals;

public abstract class RequestResult {
}
