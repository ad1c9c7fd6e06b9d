package com.lanrilix.android.googlefit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int access_google_fit_failed=2131951643;
    public static int access_keychain_failed=2131951644;
    public static int default_web_client_id=2131951741;
    public static int firebase_database_url=2131951837;
    public static int gcm_defaultSenderId=2131951838;
    public static int get_distance_status_failed=2131951842;
    public static int google_api_key=2131951843;
    public static int google_app_id=2131951844;
    public static int google_crash_reporting_api_key=2131951845;
    public static int google_storage_bucket=2131951846;
    public static int internet_connection_failed=2131952351;
    public static int permission_denied=2131952585;
    public static int project_id=2131952588;
    public static int something_went_wrong=2131952605;
  }

  public static final class style {
    private style() {}

    public static int Theme_Transparent=2132018119;
  }
}
