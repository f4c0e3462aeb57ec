/*
 * Callback that receives one chunk's metadata and a stream of its bytes; it may throw IOException.
 */
package com.pelrofen.cloud;

import java.io.IOException;
import java.io.InputStream;

public interface ChunkReceiver
{

	void onChunk(String protocol, int status, int revision, long chunkSize,
			long mtime, InputStream in) throws IOException;

}
