package com.uxcam.internals;

public final class StringEntry implements TypedEntry {

    public final String value;

    public StringEntry(String source) {
        this.value = source;
    }

    @Override
    public final boolean equals(Object other) {
        // Values equal ignoring case count as equal; otherwise falls back to identity.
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
        return Integer.valueOf(value.hashCode());
    }

    @Override
    public final int getType() {
        return 1;
    }
}
