package com.pelrofen.cloud.message;

import com.pelrofen.e.message.FolderUpdateMessage;
import com.pelrofen.e.message.TianshuMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A message of the message service. On the wire (get_msg body, send_msg body) each message is a
 * block of CRLF lines: "&lt;number&gt; &lt;type&gt;", then "Name=value" lines, then an empty line.
 */
public abstract class CloudMessage
{
    public abstract String serialize();

    /**
     * Reads every message block of a get_msg body. Type 3 gives a FolderUpdateMessage.
     */
    public static Vector<TianshuMessage> parseMessages(InputStream ins) throws IOException
    {
        Vector<TianshuMessage> messages = new Vector<TianshuMessage>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null)
        {
            if (line.length() == 0)
            {
                continue;
            }
            int space = line.indexOf(' ');
            int length = Integer.parseInt(line.substring(0, space));
            int type = Integer.parseInt(line.substring(space + 1));
            Hashtable<String, String> values = new Hashtable<String, String>();
            while ((line = reader.readLine()) != null && line.length() > 0)
            {
                int eq = line.indexOf('=');
                values.put(line.substring(0, eq), line.substring(eq + 1));
            }
            String source = values.get("Source");
            if (type == 3)
            {
                messages.add(new FolderUpdateMessage(length, source, values.get("Folder"),
                        Integer.parseInt(values.get("Revision"))));
            }
            else
            {
                messages.add(new TianshuMessage(type, length, source));
            }
        }
        ins.close();
        return messages;
    }
}
