/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pelrofen.camcard.provider;

class UnusedHolder {
}
