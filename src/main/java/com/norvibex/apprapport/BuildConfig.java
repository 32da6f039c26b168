package com.norvibex.apprapport;

import androidx.annotation.NonNull;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final @NonNull String APPLICATION_ID = "com.norvibex.apprapport";
  public static final @NonNull String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final @NonNull String VERSION_NAME = "1.0.19";
  public static final @NonNull String RECAPTCHA_SITE_KEY = "YOUR_RECAPTCHA_SITE_KEY";
}
