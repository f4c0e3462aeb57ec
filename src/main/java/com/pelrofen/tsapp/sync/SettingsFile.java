/*
 * Builds a settings body naming the default card and serializes it with the same header plus body
 * layout as GroupFile. The constructor writes a Version line and a Default-mycard line. openStream
 * adds revision/action, Time and Name, plus Size and the body unless action is 2, and stores the
 * byte total for getLocalSize.
 */
package com.pelrofen.tsapp.sync;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SettingsFile extends VcardAttachment{
    String content;
    long contentLength;
    public SettingsFile(int revision, long time, int action, String defaultCard){
        super("settings.txt", revision, "CamCard", time, action, null);
        StringBuilder sb = new StringBuilder();
        sb.append("Version")
            .append("=")
            .append("1.0")
            .append("\r\n");
        // A null defaultCard gives an empty value; otherwise the value is the card id plus .vcf.
        // This last line has no CRLF of its own, so the four terminator bytes in openStream follow
        // it directly.
        sb.append("Default-mycard")
            .append("=")
            .append(defaultCard==null?"":defaultCard+".vcf");
        this.content = sb.toString();
        // modifiedTime is set to -1 here rather than to a row id.
        this.modifiedTime = -1;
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
                append(name);
        headerBuf.append("\r\n");
        byte buffer[];
        if(action==2){
            headerBuf.append("\r\n");
            buffer = headerBuf.toString().getBytes();
        }else{
            byte content[] = this.content.getBytes();
            headerBuf.append("Size")
                .append("=")
                .append(content.length);
            headerBuf.append("\r\n");
            byte header[] = headerBuf.toString().getBytes();
            // A 50-byte header and a 20-byte body give a 74-byte stream.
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
