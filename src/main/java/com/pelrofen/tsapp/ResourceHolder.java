/*
 * Final class with no members, holding neither state nor behavior.
 */
package com.pelrofen.tsapp;

public final class ResourceHolder
{
}
