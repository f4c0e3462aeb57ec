/*
 * Name/value request parameter with an optional extra string plus enabled and persistent flags.
 */
package com.pelrofen.cloud;

public class RequestParam
{
    String name;

    String value;

    String extra;

    boolean enabled;

    boolean persistent;

    public RequestParam(String n, String v)
    {
        this(n, v, null);
    }

    /**
     * Both shorter constructors set enabled and persistent to true. Here the third argument is the
     * extra string, while the five-argument form takes it last.
     */
    public RequestParam(String n, String v, String e)
    {
        this(n, v, true, true, e);
    }

    public RequestParam(String n, String v, boolean e, boolean p, String x)
    {
        name = n;
        value = v;
        enabled = e;
        persistent = p;
        extra = x;
    }

    public void setExtra(String str)
    {
        extra = str;
    }

    public void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    public void setPersistent(boolean p)
    {
        persistent = p;
    }

}
