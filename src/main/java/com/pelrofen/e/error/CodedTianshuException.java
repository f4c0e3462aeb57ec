package com.pelrofen.e.error;

/**
 * The server rejected the credentials (406 with error code 206).
 */
public class CodedTianshuException extends TianshuException
{
    public CodedTianshuException(int code, String msg)
    {
        super(code, msg);
    }
}
