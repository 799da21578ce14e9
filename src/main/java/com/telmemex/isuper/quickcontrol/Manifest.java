/*
 * Declares the permission name string constant the app uses.
 */
package com.telmemex.isuper.quickcontrol;

public final class Manifest {
  public static final class permission {
    public static final String getuitest="getui.permission.GetuiService.com.zn.getuitest";
  }
}
