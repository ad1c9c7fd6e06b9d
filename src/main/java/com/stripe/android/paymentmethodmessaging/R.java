package com.stripe.android.paymentmethodmessaging;

public final class R {
  private R() {}

  public static final class font {
    private font() {}

    public static int cursive = 2131296256;
  }

  public static final class style {
    private style() {}

    public static int StripeLearnMoreTheme = 2132017783;
  }
}
