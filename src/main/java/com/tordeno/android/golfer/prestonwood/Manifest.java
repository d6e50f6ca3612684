/*
 * Declares the permission name string for cloud-to-device messaging.
 */
package com.tordeno.android.golfer.prestonwood;

public final class Manifest { 
  public static final class permission {
    public static final String C2D_MESSAGE="com.tordeno.android.golfer.prestonwood.gcm.permission.C2D_MESSAGE";
  }
}
