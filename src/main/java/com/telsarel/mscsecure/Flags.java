/*
 * Fixed Boolean switches: named true and false constants, and an AUTO_LOGIN flag that is on.
 */
package com.telsarel.mscsecure;

public final class Flags {

  public static final Boolean ENABLED = true;
  public static final Boolean DISABLED = false;
  public static final Boolean AUTO_LOGIN = true;
}
