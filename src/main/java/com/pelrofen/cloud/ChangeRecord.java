/*
 * Describes one change to a synced item (name, parent, revision, time and a numeric action)
 * together with the local file path that holds its content. openStream and getLocalSize read that
 * file.
 */
package com.pelrofen.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ChangeRecord extends ActionType
{
    public String localPath;

    public String name;
    
    public int revision;
    
    public int action;
    
    public String parent;
    
    public long time;

    /**
     * Arguments come in the order name, revision, parent, time, action, local path, which differs
     * from the field order.
     */
    public ChangeRecord(String path, int r, String p, long t, int a, String lp)
    {
        name = path;
        revision = r;
        action = a;
        parent = p;
        time = t;
        localPath = lp;
    }
    
    public String getName()
    {
        return name;
    }
    
    public int getRevision()
    {
        return revision;
    }
    
    public int getAction()
    {
        return action;
    }
    
    /**
     * Returns null, after printing the trace, if the local file cannot be opened. The caller owns
     * the returned stream and must close it.
     */
    public InputStream openStream()
    {
        FileInputStream ins = null;
        try
        {
            ins = new FileInputStream(localPath);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return ins;
    }

    public long getLocalSize()
    {
        return new File(localPath).length();
    }
    
    public String toString()
    {
        return "parent:" + parent + ", name: " + name + ", revision: " + revision + ", time: " + time + ", action: " + action;
    }

}
