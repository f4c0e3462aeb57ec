/*
 * Appends the message count from a reply header to the caller's buffer. It reads the by-time count
 * when since is non-zero and the total count otherwise; a missing header leaves the buffer
 * untouched.
 */
package com.pelrofen.cloud;

final class MessageCountHandler extends ResponseHandler
{
	final long since;
	
	final StringBuffer result;

	MessageCountHandler(final long time, final StringBuffer buffer)
	{
		super();
		since = time;
		result = buffer;
	}

	void handleResponse(HttpConnection connection, int code)
	{
	    String count;
		if (since == 0)
		{
		    count = connection.getHeader("X-IS-Msg-Num");
		}
		else
		{
		    count = connection.getHeader("X-IS-Msg-Num-By-Time");
		}
		
		if (count != null)
		{
		    result.append(count.trim());
		}
	}
}
