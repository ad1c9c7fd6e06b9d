/*
 * Contract for reading a named field from an object as a target type.
 */
package com.uxcam.internals;

public interface FieldExtractor {
    Object extractField(Object context, String fieldName, Class targetType);
}
