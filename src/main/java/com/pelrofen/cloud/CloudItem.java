package com.pelrofen.cloud;

/**
 * An item of a cloud folder as a sync adapter looks it up: by its name.
 */
public interface CloudItem
{
    String getName();
}
