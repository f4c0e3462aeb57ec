/*
 * Holds the authority string that every contract URI and matcher entry is built from.
 */
package com.pelrofen.camcard.provider;

public class ProviderConfig {
	
	public static String authority = "com.pelrofen.camcardhd.provider";
}
