/*
 * Reads a named field from a view through ReflectionUtil.getFieldValueFlutter and returns it cast
 * to targetType; a null or mismatched value returns null.
 */
package com.uxcam.internals;

import com.uxcam.screenaction.utils.ReflectionUtil;

public final class FlutterFieldValueExtractor implements FieldExtractor {
    @Override
    public final Object extractField(Object view, String fieldName, Class targetType) {
        Object fieldValue = ReflectionUtil.getFieldValueFlutter(fieldName, view);
        return targetType.isInstance(fieldValue) ? targetType.cast(fieldValue) : null;
    }
}
