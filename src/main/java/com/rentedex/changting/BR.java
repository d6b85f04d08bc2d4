/*
 * Declares a single int constant, _all, with value zero.
 */
package com.rentedex.changting;

public class BR {
  public static final int _all = 0;
}
