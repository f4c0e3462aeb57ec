/*
 * Wraps one file as a ChangeRecord for upload and serializes it as a text header plus the file
 * body; a deletion sends the header alone. The constructor refuses a missing file unless the
 * action is 2.
 */
package com.pelrofen.sync;

import com.pelrofen.cloud.ChangeRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

class LocalFileItem extends ChangeRecord {

    public LocalFileItem(String file2, int modcount, String accountName,
                         long time, int action, String localPath) throws FileNotFoundException {
        super(file2, modcount, accountName, time, action, localPath);
        File file = new File(localPath);
        if (!file.exists() && action != 2)
            throw new FileNotFoundException(localPath);
    }

    @Override
    public InputStream openStream() {
        File file = new File(this.localPath);
        // For revision 5, time 100, name a.jpg and a 3-byte file, the header is "5
        // <action>\r\nTime=100\r\nName=a.jpg\r\nSize=3\r\n", followed by the bytes and "\r\n\r\n"
        // from HeaderedFileStream. A deletion ends with a blank line instead of a Size line.
        StringBuffer sb = new StringBuffer();
        sb.append(this.revision + " " + formatAction(this.action));
        sb.append("\r\n");
        sb.append("Time=" + this.time);
        sb.append("\r\n");
        sb.append("Name=" + this.name);
        sb.append("\r\n");
        if (this.action == 2) {
            sb.append("\r\n");
        } else {
            sb.append("Size=" + (int) file.length());
            sb.append("\r\n");
        }
        byte[] head = sb.toString().getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(head);
        HeaderedFileStream r = null;
        if (this.action == 2)
            return bais;
        // Returns null if the file can no longer be opened at this point.
        try {
            r = new HeaderedFileStream(bais, this.localPath);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        return r;
    }

}
