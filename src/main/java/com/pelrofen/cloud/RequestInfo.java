/*
 * Holds request metadata: the API version (default "1.0"), the SDK name and version, and an
 * optional LocationInfo. Each is set through its own setter.
 */
package com.pelrofen.cloud;

public class RequestInfo
{
    private String apiVersion = "1.0";

    private String sdkName;

    private String sdkVersion;

    private LocationInfo location;

    public void setLocation(LocationInfo loc)
    {
        location = loc;
    }

    public void setApiVersion(String v)
    {
        apiVersion = v;
    }

    public void setSdkName(String n)
    {
        sdkName = n;
    }

    public void setSdkVersion(String v)
    {
        sdkVersion = v;
    }
}
