package com.pelrofen.vcard;

/**
 * Logging for this package, written to standard error.
 */
public class Log
{
  public static void w(String tag, String msg)
  {
    System.err.println("W/" + tag + ": " + msg);
  }
  
  public static void e(String tag, String msg)
  {
    System.err.println("E/" + tag + ": " + msg);
  }
}
