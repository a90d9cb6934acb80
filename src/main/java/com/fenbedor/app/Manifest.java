package com.fenbedor.app;

public final class Manifest {
  /**
   * Permissions declared in the Android manifest file.
   */
  public static final class permission {
    /**
     * The name is the application ID followed by ".permission.C2D_MESSAGE".
     */
    public static final String C2D_MESSAGE = "com.securenetmonitoring.sydneycloud.permission.C2D_MESSAGE";
  }
}
