/*
 * Declares an empty package-private class with no members.
 */
package com.pelrofen.camcardhd;

class EmptyPlaceholder {
}
