/*
 * SAX handler that turns each file element into a FileEntry. startElement builds the entry from
 * the element's attributes and keeps it as currentFile. Text is collected only while an entry is
 * open, and the next element end with non-empty trimmed text names the entry and appends it to
 * files.
 */
package com.pelrofen.cloud;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class FileListHandler extends DefaultHandler
{
    FileEntry currentFile;

    Vector files = new Vector();

    StringBuilder text = new StringBuilder();

    public FileListHandler()
    {
    }

    public Vector getFiles()
    {
        return files;
    }

    // a name may come in several pieces; it is taken whole when its element ends
    public void characters(char[] ch, int start, int length)
    {
        if (currentFile != null)
            text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName)
    {
        String info = text.toString().trim();
        // The buffer is cleared at every element end, so text never carries over from one element
        // to the next.
        text.setLength(0);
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
            // A missing or non-numeric attribute makes these parse calls throw
            // NumberFormatException, which is not among the exceptions parseFileList catches.
            long id = Long.parseLong(attrs.getValue("id"));
            int revision = (int) Integer.parseInt(attrs.getValue("revision"));
            long modifiedTime = (long) Long.parseLong(attrs.getValue("last_modified"));
            long createTime = (long) Long.parseLong(attrs.getValue("create_time"));
            long size = Long.parseLong(attrs.getValue("file_size"));
            String hash = attrs.getValue("hash");
            
            currentFile = new FileEntry(id, revision, modifiedTime, createTime, null, size, hash);
        }
    }
}
