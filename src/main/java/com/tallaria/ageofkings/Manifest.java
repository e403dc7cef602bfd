package com.tallaria.ageofkings;

/** Inner class that keeps the fully-qualified literal names of the
 *  required permissions. */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.tallaria.ageofkings.permission.C2D_MESSAGE";
  }
}
