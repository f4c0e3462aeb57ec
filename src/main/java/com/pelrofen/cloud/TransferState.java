/*
 * Tracks one path's transfer: a result code that stays -1 until set, plus a byte count, a total
 * and a retry counter that all start at zero. total is an int, while bytes is a long.
 */
package com.pelrofen.cloud;

public class TransferState
{
    public TransferState(String p)
    {
        path = p;
    }

    int code = -1;

    long bytes = 0;

    int total;

    int retries = 0;

    String path;

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }
    
    public void setBytes(long b)
    {
        bytes = b;
    }
    
    public int getTotal()
    {
        return total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }
    
    public int getRetries()
    {
        return retries;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }
}
