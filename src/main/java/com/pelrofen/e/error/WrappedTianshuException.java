package com.pelrofen.e.error;

/**
 * An SSL failure of a request, kept as the cause; it counts as an I/O error (-100).
 */
public class WrappedTianshuException extends TianshuException
{
    public WrappedTianshuException(String msg, Throwable cause)
    {
        super(-100, msg, cause);
    }
}
