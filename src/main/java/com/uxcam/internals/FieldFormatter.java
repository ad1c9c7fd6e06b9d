package com.uxcam.internals;

import java.lang.reflect.Field;

public final class FieldFormatter {
    /**
     * Appends {"name": value, ...} for each named field that the object has; names it lacks are
     * left out.
     */
    public static void appendFields(Object target, StringBuilder dst, String... names) {
        dst.append('{');
        boolean first = true;
        for (String name : names) {
            try {
                Field field = target.getClass().getField(name);
                if (!first) {
                    dst.append(", ");
                }
                dst.append('"').append(name).append("\": ").append(field.get(target));
                first = false;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Not a field of this object.
            }
        }
        dst.append('}');
    }
}
