/*
 * Turns a group's fields into a text body and wraps it in a header plus body byte stream. The
 * second constructor writes Version, Name and an optional Description line into content.
 * openStream then puts a revision/action line, Time, and Name with a .group suffix in front of it.
 * Unless action is 2, it also adds a Size line and the body. openStream records the total byte
 * count, which getLocalSize returns, so getLocalSize reads zero until openStream has run.
 */
package com.pelrofen.tsapp.sync;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class GroupFile extends VcardAttachment{
    String content;
    long contentLength;
    public GroupFile(String folder, int revision, String name,
            long time, int action, String data){
        super(folder, revision, name, time, action, data);
    }
    public GroupFile(long id, String name, 
            String displayName, String description, 
            String photoUri, int action, int revision,
            long time){
        // Passes the name argument in the first position and action 3, then overwrites action and
        // time below. The id argument is kept in modifiedTime.
        this(name, revision, "CamCard", time, 3, "");
        modifiedTime = id;
        this.action = action;
        this.time = time;
        StringBuilder builder = new StringBuilder();
        builder.append("Version")
            .append("=")
            .append("1.0")
            .append("\r\n");
        
        builder.append("Name")
            .append("=")
            .append(displayName)
            .append("\r\n");
        
        // A null description writes no Description line. A null displayName is still appended,
        // which StringBuilder renders as the text null.
        if(description!=null)
            builder.append("Description")
                .append("=")
                .append(description)
                .append("\r\n");
        
        this.content = builder.toString();
    }
    @Override
    public long getLocalSize() {
        return contentLength;
    }
    @Override
    public InputStream openStream() {
        StringBuffer headerBuf = new StringBuffer();
        headerBuf.append(revision).append(" ").
                append(formatAction(action));
        headerBuf.append("\r\n");
        headerBuf.append("Time").append("=").append(time);
        headerBuf.append("\r\n");
        headerBuf.append("Name").append("=").
                append(name).append(".group");
        headerBuf.append("\r\n");
        byte buffer[];
        if(action==2){
            headerBuf.append("\r\n");
            buffer = headerBuf.toString().getBytes();
        }else{
            // Size counts the bytes encoded with the platform default charset, not the characters
            // of content.
            byte content[] = this.content.getBytes();
            headerBuf.append("Size")
                .append("=")
                .append(content.length);
            headerBuf.append("\r\n");
            byte header[] = headerBuf.toString().getBytes();
            // The four extra bytes hold the closing CRLF CRLF. For example, a 40-byte header and a
            // 30-byte body give a 74-byte buffer.
            buffer = new byte[header.length+content.length+4];
            int i=0;
            System.arraycopy(header, 0, buffer, 0, header.length);
            i+=header.length;
            System.arraycopy(content, 0, buffer, i, content.length);
            i+=content.length;
            buffer[i++]='\r';
            buffer[i++]='\n';
            buffer[i++]='\r';
            buffer[i++]='\n';
        }
        contentLength = buffer.length;
        return new ByteArrayInputStream(buffer);
    }
}
