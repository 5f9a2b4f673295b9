/*
 * Static helpers that close network clients, streams and pipes, logging failures instead of
 * throwing them, plus a sender that writes a text message to an output stream in fixed-size
 * blocks. sendMessage logs any I/O failure and rethrows it as the unchecked StreamException.
 */
package com.belmemex.p2prs.utils;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.fetch.transport.FetchPipe;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2ptl.querypipe.IPipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 网络端口操作流类
 * 
 *
 */
public final class StreamUtils {

	// log
	private static Log log = LogService.getLog(StreamUtils.class);

	private StreamUtils() {

	}

	/**
	 * 关闭一个客户端
	 * 
	 * @param client
	 * @return
	 */
	public static final INetClient closeClient(INetClient client) {
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				log.error("CLOSE CLIENT ERR: " + client, e);
			}
		}

		// Returning null lets a caller close a client and clear its reference in one step: client
		// = closeClient(client).
		return null;
	}

	/**
	 * 发送消息,
	 * 
	 * @param client
	 * @param stream
	 * @param message
	 * @throws StreamException
	 */
	public static final void sendMessage(INetClient client, OutputStream stream, StringBuffer message)
			throws StreamException {
		try {
			int blockSize = INetClient.DEFAULT_STREAM_BUFF_SIZE;
			// getBytes() without an argument uses the platform default charset.
			byte[] b = message.toString().getBytes();

			// If the block size were 4, a 10-byte message would go out as full blocks at offsets 0
			// and 4, then a 2-byte tail at offset 8.
			int length = b.length / blockSize;
			int l = b.length % blockSize;
			int k;

			for (k = 0; k < length; k++) {
				stream.write(b, k * blockSize, blockSize);
				stream.flush();
			}

			// When the length is an exact multiple of the block size, this tail write has zero
			// length.
			stream.write(b, length * blockSize, l);
			stream.flush();
		} catch (IOException e) {
			log.error("SEND BY CLIENT ERR: " + client, e);
			throw new StreamException("send Message(): " + e.getMessage(), e);
		} finally {
			// Errors from this last flush are swallowed, so only the first I/O error reaches the
			// caller.
			try {
				stream.flush();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * 关闭输出流
	 * 
	 * @param stream
	 */
	public static final void closeOutputStream(OutputStream stream) {
		if (stream != null) {
			try {
				// The stream is flushed before it is closed, and even a Throwable from either call
				// is only logged.
				stream.flush();
				stream.close();
			} catch (Exception e) {
				log.warn("closeOutputStream()", e);
			} catch (Throwable e) {
				log.warn("closeOutputStream()", e);
			}
		}
	}
	
	/**
	 * 关闭输入流
	 * 
	 * @param stream
	 */
	public static final void closeInputStream(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				log.warn("closeInputStream()", e);
			} catch (Throwable e) {
				log.warn("closeInputStream()", e);
			}
		}
	}

	/**
	 * 关闭通道
	 * 
	 * @param pipe
	 */
	public static final void closePipe(IPipe pipe) {
		if (pipe != null) {
			try {
				pipe.close();
			} catch (Exception e) {
				// A failure to close a pipe is logged only at debug level.
				log.debug("Failed to close pipe: " + pipe.getPipeId(), e);
			}
		}
	}

	/**
	 * 关闭占据文件请求队列
	 * 
	 * @param fetchPipe
	 */
	public static final void closeFetchPipe(FetchPipe fetchPipe) {
		if (fetchPipe != null) {
			// Only the underlying pipe is closed; the FetchPipe object itself is left as it is.
			closePipe(fetchPipe.getPipe());
		}
	}

}
