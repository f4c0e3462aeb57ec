/*
 * Result of Transport.request, with the reply text in payload.
 */
package com.pelrofen.cloud;

public class ResponseData
{
    public String payload;
}
