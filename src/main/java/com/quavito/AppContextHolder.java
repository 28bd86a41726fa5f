package com.quavito;

import android.content.Context;

public class AppContextHolder {
  private static final String TAG = "ContextUtils";
  private static Context appContext;

  /**
   * Stores the application context that will be returned by getApplicationContext.
   */
  public static void initialize(Context applicationContext) {
    // Null is rejected here, so getApplicationContext returns null only before the first
    // initialize.
    if (applicationContext == null) {
      throw new IllegalArgumentException(
          "Application context cannot be null for ContextUtils.initialize.");
    }
    // A later call silently replaces the stored context.
    AppContextHolder.appContext = applicationContext;
  }

  /**
   * Returns the saved application context previously initialized with initialize().
   */
  @Deprecated
  public static Context getApplicationContext() {
    // Null until initialize has been called.
    return appContext;
  }
}
