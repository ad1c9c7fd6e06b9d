package com.lanrilix.android.googlefit.data_type;

/**
 * Lowercase, as the server and JavaScript spell them.
 */
public enum ConnectionStatus {
    enabled,
    disabled
}
