package com.pelrofen.e.message;

/**
 * Type 3: a folder of the user changed on the server and now has the given revision.
 */
public class FolderUpdateMessage extends TianshuMessage
{
    String folder;
    int revision;

    public FolderUpdateMessage(int length, String source, String folder, int revision)
    {
        super(3, length, source);
        this.folder = folder;
        this.revision = revision;
    }

    public String getFolder()
    {
        return folder;
    }

    public int getRevision()
    {
        return revision;
    }

    @Override
    String body()
    {
        return "Folder=" + folder + "\r\nRevision=" + revision + "\r\n";
    }
}
