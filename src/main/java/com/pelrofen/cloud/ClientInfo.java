/*
 * Plain holder for device, app, user, OS and locale strings, each set by its own setter.
 * protocolVersion starts at "1.0" and has no setter.
 */
package com.pelrofen.cloud;

public class ClientInfo
{
    String userId;

    String deviceId;

    String appName;

    String protocolVersion = "1.0";

    String osVersion;

    String locale;

    public void setDeviceId(String d)
    {
        deviceId = d;
    }

    public void setAppName(String a)
    {
        appName = a;
    }

    public void setOsVersion(String v)
    {
        osVersion = v;
    }

    public void setLocale(String l)
    {
        locale = l;
    }

    public void setUserId(String id)
    {
        userId = id;
    }

}
