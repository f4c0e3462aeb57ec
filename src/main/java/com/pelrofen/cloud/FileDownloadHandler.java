/*
 * Handles a download reply. It reports step 1 with zero counts to the listener, logs the
 * Content-Length (0 when absent), and then parses the body into CloudMessage objects that it
 * appends to the caller's vector.
 */
package com.pelrofen.cloud;

import com.pelrofen.cloud.message.CloudMessage;

import java.io.IOException;
import java.util.Vector;

final class FileDownloadHandler extends ResponseHandler
{
	final ProgressListener listener;

	final Vector files;

	FileDownloadHandler(final ProgressListener l, final Vector f)
	{
		super();
		listener = l;
		files = f;
	}

	public void handleResponse(HttpConnection connection, int code)
	{
		try
		{
			if (listener != null)
			{
				listener.onProgress(1, 0, 0);
			}

			int len = connection.getIntHeader("Content-Length", 0);
			EurekaClient.logError("will download file " + len + "bytes.");
			Vector list = CloudMessage.parseMessages(connection.openInputStream());
            files.addAll(list);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
