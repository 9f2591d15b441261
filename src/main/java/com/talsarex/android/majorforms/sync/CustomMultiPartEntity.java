/*
 * Wraps the stream given to writeTo so that each byte of the multipart body is counted and passed,
 * with the total content length, to the listener.
 */
package com.talsarex.android.majorforms.sync;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A multipart body that reports how much of it has been written. */
public class CustomMultiPartEntity extends MultipartEntity {
	public interface ProgressListener {
		/** Throwing aborts the transfer. */
		void transferred(long num, long total) throws IOException;
	}

	private final ProgressListener listener;

	public CustomMultiPartEntity(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		final long total = getContentLength();
		// Both write overloads are overridden because FilterOutputStream's array write would
		// otherwise go byte by byte through write(int). An exception from transferred leaves
		// writeTo and stops the upload.
		super.writeTo(new FilterOutputStream(out) {
			private long sent;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				sent += len;
				listener.transferred(sent, total);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				sent++;
				listener.transferred(sent, total);
			}
		});
	}
}
