/*
 * Three kinds a data source can be, with UNKNOWN as the third.
 */
package com.lanrilix.android.googlefit.data_type;

public enum DataSourceType {
    TYPE_RAW,
    TYPE_DERIVED,
    UNKNOWN
}
