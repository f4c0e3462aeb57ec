/*
 * Exposes two fixed integer resource identifiers as compile-time constants.
 */
package com.pelrofen.tsapp;

public final class ResourceIds
{
  public static final int idPrimary = 2131361809;
  public static final int idSecondary = 2131361808;
}
