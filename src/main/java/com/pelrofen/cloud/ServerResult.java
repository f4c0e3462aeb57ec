/*
 * Holds a server outcome: the status, URL, name and info from setResult, plus an optional path and
 * version. hasPath and hasUrl test for null.
 */
package com.pelrofen.cloud;

public class ServerResult
{
    int status;
    
    String url = null;
    
    String info;
    
    String name; 
    
    String path;
    
    int version;
    
    public void setPathAndVersion(String p, int v)
    {
        path = p;
        version = v;
    }
    
    /**
     * Arguments map in order to url, status, name and info, so the first string is the URL.
     */
    public void setResult(String s, int c, String u, String i)
    {
        url = s;
        status = c;
        name = u;
        info = i;
    }
    
    public boolean hasPath()
    {
        return path != null;
    }
    
    public String getPath()
    {
        return path;
    }
    
    public int getVersion()
    {
        return version;
    }
    
    public boolean hasUrl()
    {
        return url != null;
    }

    public String getUrl()
    {
        return url;
    }
    
}
