package io.intercom.android.sdk.ui;

/**
 * The code block's drawables; src/main/res/values/public.xml pins these ids.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int intercom_ic_check=0x7f0804c7;
    public static int intercom_ic_close=0x7f0804c8;
    public static int intercom_ic_copy=0x7f0804c9;
    public static int intercom_ic_expand=0x7f0804ca;
  }
}
