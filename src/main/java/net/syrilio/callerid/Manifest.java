/*
 * Exposes one permission name as a string constant for code to reference.
 */
package net.syrilio.callerid;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "ru.allcon.pro.m.permission.C2D_MESSAGE";
  }
}
