package com.zendarel.bosster3g;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
