package com.lanrilix.android.googlefit.enum_data;

/**
 * The names are what JavaScript receives.
 */
public enum DailyCallbackError {
    INITIAL_FAILED,
    GOOGLE_FIT_IS_DISABLED,
    CHECK_STATUS_FAILED,
    DATA_EMPTY,
    NOT_ACCESS_GOOGLE_FIT,
    NO_INTERNET_CONNECTION,
    POST_DATA_FAILED
}
