package com.pelrofen.e.message;

import com.pelrofen.cloud.message.CloudMessage;

/**
 * A message of a channel (source). The length is the message's number in the user's message
 * list; the next get_msg starts from it.
 */
public class TianshuMessage extends CloudMessage
{
    int type;
    int length;
    String source;

    public TianshuMessage(int type, int length, String source)
    {
        this.type = type;
        this.length = length;
        this.source = source;
    }

    public int getType()
    {
        return type;
    }

    public int getLength()
    {
        return length;
    }

    public String getSource()
    {
        return source;
    }

    @Override
    public String serialize()
    {
        return length + " " + type + "\r\nSource=" + source + "\r\n" + body() + "\r\n";
    }

    String body()
    {
        return "";
    }
}
