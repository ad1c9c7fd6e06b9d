/*
 * Abstract BaseRecord subclass whose constructor passes null to the superclass.
 */
package com.uxcam.internals;

public abstract class BaseRecordImpl extends BaseRecord {

    protected BaseRecordImpl() {
        super(null);
    }
}
