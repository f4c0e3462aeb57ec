/*
 * Reads the whole stream into memory in 1 KB chunks, closes it, and decodes the bytes as UTF-8
 * text.
 */
package com.pelrofen.e.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A page fetched by EurekaClient.fetchUrl: its text.
 */
public class PageResponse
{
    String text;

    public void parse2(InputStream ins) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = ins.read(buf)) != -1)
        {
            out.write(buf, 0, len);
        }
        ins.close();
        // Decoding only after all the bytes are in keeps multi-byte characters that span two
        // chunks intact.
        text = out.toString("UTF-8");
    }
}
