package com.pelrofen.e.error;

/**
 * The connection gave no response code (-1); callers retry the call once.
 */
public class UnspecifiedTianshuException extends TianshuException
{
    public UnspecifiedTianshuException(String msg)
    {
        super(-1, msg);
    }
}
