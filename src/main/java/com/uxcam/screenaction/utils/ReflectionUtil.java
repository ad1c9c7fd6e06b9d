package com.uxcam.screenaction.utils;

import java.lang.reflect.Field;

/**
 * Reads a field by name from an object, searching its class and superclasses.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * The field's value, or null when the field is absent or cannot be read.
     */
    public static Object getFieldValue(String fieldName, Object target) {
        try {
            return read(fieldName, target);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * As getFieldValue, but also tolerates classes that fail to link (a Flutter embedding can
     * reference classes the app does not ship).
     */
    public static Object getFieldValueFlutter(String fieldName, Object target) {
        try {
            return read(fieldName, target);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object read(String fieldName, Object target) throws IllegalAccessException {
        if (target == null) return null;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // Not declared here: try the superclass
            }
        }
        return null;
    }
}
