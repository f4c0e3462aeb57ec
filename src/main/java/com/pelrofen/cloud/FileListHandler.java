package com.pelrofen.cloud;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class FileListHandler extends DefaultHandler
{
    FileEntry currentFile;

    Vector files = new Vector();

    public FileListHandler()
    {
    }

    public Vector getFiles()
    {
        return files;
    }

    public void characters(char[] ch, int start, int length)
    {
        String info = new String(ch, start, length).trim();
        if (info.length() < 1)
            return;

        if (currentFile != null)
        {
            currentFile.setName(info);
            files.addElement(currentFile);
            currentFile = null;
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs)
    {
        if ("file".equals(localName))
        {
            long id = Long.parseLong(attrs.getValue(""));
            int revision = (int) Integer.parseInt(attrs.getValue(""));
            long modifiedTime = (long) Long.parseLong(attrs.getValue("last_modified"));
            long createTime = (long) Long.parseLong(attrs.getValue("create_time"));
            int size = Integer.parseInt(attrs.getValue("file_size"));
            String hash = attrs.getValue("");
            
            currentFile = new FileEntry(id, revision, modifiedTime, createTime, null, size, hash);
        }
    }
}
