/*
 * Presents a header buffer followed by a file's bytes as one stream, then appends the blank-line
 * terminator "\r\n\r\n" once the file ends. Both read methods move from header to file when the
 * header is exhausted, and the terminator is emitted only once.
 */
package com.pelrofen.sync;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class HeaderedFileStream extends InputStream {

    ByteArrayInputStream header;
    FileInputStream file;
    boolean fromHeader = true;
    /**
     * The trailing -1 lets the single-byte path return end-of-stream from the array itself.
     * terminatorPos reaching 5 means the terminator is spent.
     */
    int[] terminator = new int[]{'\r', '\n', '\r', '\n', -1};
    int terminatorPos = 0;

    public HeaderedFileStream(ByteArrayInputStream head, String path)
            throws FileNotFoundException {
        header = head;
        file = new FileInputStream(path);
    }

    @Override
    public void close() throws IOException {
        // Only the file holds an OS resource; closing a ByteArrayInputStream has no effect.
        file.close();
    }

    @Override
    public int read() throws IOException {
        int b;
        if (fromHeader) {
            b = header.read();
            if (b != -1)
                return b;
            fromHeader = false;
        }
        if (!fromHeader) {
            b = file.read();
            if (b != -1)
                return b;
            if (terminatorPos < 5) {
                return terminator[terminatorPos++];
            }
        }
        return -1;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int b;
        if (fromHeader) {
            b = header.read(buffer);
            if (b != -1)
                return b;
            fromHeader = false;
        }
        if (!fromHeader) {
            b = file.read(buffer);
            if (b != -1)
                return b;
            // Writes the whole terminator in one call, so the buffer must hold at least 4 bytes.
            // Setting position 5 also makes the single-byte path return -1 from then on.
            if (terminatorPos < 5) {
                buffer[0] = '\r';
                buffer[1] = '\n';
                buffer[2] = '\r';
                buffer[3] = '\n';
                terminatorPos = 5;
                return 4;
            }
        }
        return -1;
    }
}
