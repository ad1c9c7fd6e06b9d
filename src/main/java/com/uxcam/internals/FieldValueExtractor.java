/*
 * Reads a named field through ReflectionUtil.getFieldValue and returns it cast to targetType, or
 * null when it is not an instance of it.
 */
package com.uxcam.internals;

import com.uxcam.screenaction.utils.ReflectionUtil;

public final class FieldValueExtractor implements FieldExtractor {
    @Override
    public final Object extractField(Object context, String fieldName, Class targetType) {
        Object fieldValue = ReflectionUtil.getFieldValue(fieldName, context);
        return targetType.isInstance(fieldValue) ? targetType.cast(fieldValue) : null;
    }
}
