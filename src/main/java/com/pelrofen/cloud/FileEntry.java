/*
 * Represents one remote file (id, revision, times, size and hash) and parses a server file list
 * into such entries. parseFileList runs a namespace-aware SAX parser with FileListHandler. That
 * handler builds each entry from a file element's attributes and names it from the element's text.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class FileEntry implements CloudItem
{
    protected String name;
    protected int flags = 0;
    protected long size;
    protected long id;
    protected String hash;
    protected long lastModified;
    protected long createTime;
    /**
     * -1 marks an entry built by the no-argument constructor, which never sets a revision.
     */
    protected int revision = -1;
    
    public FileEntry()
    {
        super();
    }

    /**
     * Times arrive in seconds and are stored in milliseconds; for example, lastModifiedSecond 1700
     * becomes 1700000.
     */
    public FileEntry(long fileId, int version, long lastModifiedSecond, long createTimeSecond, String n, long fileSize, String sha1)
    {
        id = fileId;
        revision = version;
        lastModified = lastModifiedSecond * 1000;
        name = n;
        createTime = createTimeSecond * 1000;
        size = fileSize;
        hash = sha1;
    }
    
    public static Vector parseFileList(InputStream in)
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // the handler matches localName, which only a namespace-aware parser fills in
            factory.setNamespaceAware(true);
            // Both features stop the document from pulling in external entities. If the parser
            // rejects them, the exception is swallowed instead of aborting the parse.
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception e)
            {
                // Parser does not support these features; keep its defaults.
            }
            SAXParser parser = factory.newSAXParser();
            FileListHandler handler = new FileListHandler();
            parser.parse(in, handler);
            // The vector holds only files whose element text was non-empty. Any configuration,
            // parse or read error is printed, and null is returned instead.
            return handler.getFiles();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public int getRevision()
    {
        return revision;
    }
    
    public void setName(String path)
    {
        name = path;
    }
    
    public long getLastModified()
    {
        return lastModified;
    }

    public String getName()
    {
        return name;
    }
    
    public String toString()
    {
        return "name(" + name + ")\treversion(" + revision + ")\tlastmodified(" + lastModified + ")\tcreateTime(" + createTime + ")\tsize(" + size + "" + id + ")";
    }
}
