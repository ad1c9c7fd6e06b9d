package com.jalderix.nitro.nitromapcluster;

/* AUTO-GENERATED */
public final class R {
  private R() {}
}
