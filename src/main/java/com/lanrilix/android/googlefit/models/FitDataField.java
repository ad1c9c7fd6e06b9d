/*
 * One named value of a data point, held as text.
 */
package com.lanrilix.android.googlefit.models;

public class FitDataField {
    public String name;
    public String value;
}
