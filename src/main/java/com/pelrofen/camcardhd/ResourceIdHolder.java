/*
 * Declares a final class with no members, so it holds no ids or behavior.
 */
package com.pelrofen.camcardhd;

public final class ResourceIdHolder
{
}
