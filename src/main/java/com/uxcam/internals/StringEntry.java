/*
 * Wraps a string as a type-1 typed entry whose equality ignores case.
 */
package com.uxcam.internals;

public final class StringEntry implements TypedEntry {

    public final String value;

    public StringEntry(String source) {
        this.value = source;
    }

    @Override
    public final boolean equals(Object other) {
        // Entries match ignoring case, so "Abc" equals "aBC"; any other comparison falls back to
        // identity.
        if (other instanceof StringEntry && ((StringEntry) other).value.equalsIgnoreCase(value)) {
            return true;
        }
        return super.equals(other);
    }

    @Override
    public final String getValue() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        // Folds each char as equalsIgnoreCase compares it, so values equal ignoring case hash
        // alike.
        int hash = 0;
        for (int i = 0; i < value.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
        }
        return hash;
    }

    @Override
    public final int getType() {
        return 1;
    }
}
