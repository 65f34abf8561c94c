/*
 * Holds an app-specific permission name string used for push messages.
 */
package com.evrevex.njsw;

public final class Manifest {

  public static final class permission {
    /**
     * 极光推送
     */
    public static final String JPUSH_MESSAGE = "com.evrevex.njsw.permission.JPUSH_MESSAGE";
  }
}
