package com.alrarix.bbt.qconn;

import java.io.IOException;

/**
 * The qconn file service: files and folders on the device.
 */
public class TargetServiceFile {

	/** open() mode: read the file */
	public static final int MODE_READ = 1;
	/** open() mode: create or truncate the file and write it */
	public static final int MODE_WRITE = 2;

	private final QConnSocket qconn;

	public TargetServiceFile(QConnSocket qconn) throws IOException {
		this.qconn = qconn;
		// This is sent first, so every later request on this connection goes to the file service.
		qconn.request("service file", null, 0, 0);
	}

	public TargetFileDescriptor open(String path, int mode) throws IOException {
		// The reply value is kept as the file handle for later read, write and close requests.
		return new TargetFileDescriptor(qconn, qconn.request("open " + mode + ' ' + path, null, 0, 0));
	}

	/**
	 * @throws IOException when the path does not exist
	 */
	public TargetStat stat(String path) throws IOException {
		TargetStat stat = new TargetStat();
		// The reply is octal. For example, "40755" gives 0x41ED, a folder with permission bits
		// 755.
		stat.mode = Integer.parseInt(qconn.request("stat " + path, null, 0, 0), 8);
		return stat;
	}

	/** Creates the folder and its missing parents */
	public void mkdir(String path) throws IOException {
		qconn.request("mkdir " + path, null, 0, 0);
	}

	public void delete(String path) throws IOException {
		qconn.request("delete " + path, null, 0, 0);
	}

	/** Ends the file service; the qconn connection stays open */
	public void dispose() throws IOException {
		qconn.request("end", null, 0, 0);
	}

	/**
	 * An open file on the device.
	 */
	public static class TargetFileDescriptor {

		private final QConnSocket qconn;
		private final String fd;

		TargetFileDescriptor(QConnSocket qconn, String fd) {
			this.qconn = qconn;
			this.fd = fd;
		}

		/**
		 * @return the number of bytes read, -1 at the end of the file
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			// The reply is the count of data bytes that follow. A count of 0 for a non-zero len
			// means end of file, and a len of 0 returns 0, as InputStream requires.
			int n = Integer.parseInt(qconn.request("read " + fd + ' ' + len, null, 0, 0));
			if (n == 0 && len > 0) {
				return -1;
			}
			// The n data bytes must be drained here, or they would be read as the next reply line.
			qconn.readData(b, off, n);
			return n;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			qconn.request("write " + fd + ' ' + len, b, off, len);
		}

		public void close() throws IOException {
			qconn.request("close " + fd, null, 0, 0);
		}
	}

	/**
	 * File status: st_mode bits, 0x4000 for a folder, 0x8000 for a file.
	 */
	public static class TargetStat {
		public int mode;
	}
}
