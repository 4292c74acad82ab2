package com.alrarix.bbt.qconn;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an open file on the device.
 */
public class TargetFileInputStream extends InputStream {

	private final TargetServiceFile.TargetFileDescriptor fd;

	public TargetFileInputStream(TargetServiceFile.TargetFileDescriptor fd) {
		this.fd = fd;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// Masking to 0..255 keeps a 0xFF byte from being read as the -1 end-of-stream value.
		return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xFF);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return fd.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		fd.close();
	}
}
