/*
 * Abstract SyncAdapter with no members of its own; concrete subclasses supply every interface
 * method.
 */
package com.pelrofen.sync;

public abstract class BaseSyncAdapter implements SyncAdapter {

}
