package com.pelrofen.e.error;

/**
 * Failure of a cloud call. The code is the server's X-IS-Error-Code, the HTTP status, or one of
 * EurekaClient's local codes (-100 I/O, -101 connect, -102 timeout, -103 unknown host, ...).
 * Unchecked, because the client's request methods throw it without declaring it.
 */
public class TianshuException extends RuntimeException
{
    private final int code;

    public TianshuException(int code, String msg)
    {
        super(msg);
        this.code = code;
    }

    public TianshuException(int code, String msg, Throwable cause)
    {
        super(msg, cause);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
