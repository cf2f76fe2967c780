package com.velrarel.ludomania;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
