package com.alrarix.bbt.qconn;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * Connection to the qconn service of a device.
 * </p>
 * <p>
 * qconn speaks lines of UTF-8 text: a request is <code>verb arguments\n</code>, a reply is
 * <code>ok [value]\n</code> or <code>error message\n</code>. A request or reply carrying
 * data gives the byte count as its last number and is followed by that many raw bytes.
 * </p>
 */
public class QConnSocket {

	private static final int CONNECT_TIMEOUT = 5000;

	private final Socket socket;
	private final InputStream is;
	private final OutputStream os;

	/**
	 * @throws java.net.ConnectException when the device refuses the connection
	 */
	public QConnSocket(QConnDescriptor descriptor) throws IOException {
		socket = new Socket();
		// The timeout bounds only the connect; no read timeout is set, so later reads can block
		// until the device replies.
		socket.connect(new InetSocketAddress(descriptor.host, descriptor.port), CONNECT_TIMEOUT);
		is = new BufferedInputStream(socket.getInputStream());
		os = new BufferedOutputStream(socket.getOutputStream());
	}

	/**
	 * Sends one request, with its data if any, and returns the value of the reply.
	 *
	 * @throws IOException when the device replies with an error
	 */
	String request(String line, byte[] data, int off, int len) throws IOException {
		// The request line and its data are both buffered and go out with one flush, before the
		// reply is read.
		os.write((line + '\n').getBytes(StandardCharsets.UTF_8));
		if (data != null) {
			os.write(data, off, len);
		}
		os.flush();
		String reply = readLine();
		// A bare "ok" gives "", "ok x" gives "x", "error m" throws with message m, and anything
		// else throws too.
		if (reply.equals("ok")) {
			return "";
		} else if (reply.startsWith("ok ")) {
			return reply.substring(3);
		} else if (reply.startsWith("error ")) {
			throw new IOException(reply.substring(6));
		}
		throw new IOException("Unexpected qconn reply: " + reply);
	}

	/** Reads exactly len bytes that follow a reply */
	void readData(byte[] b, int off, int len) throws IOException {
		// read may return fewer bytes than asked, so it loops until len bytes have arrived; a len
		// of 0 reads nothing.
		while (len > 0) {
			int n = is.read(b, off, len);
			if (n < 0) {
				throw new EOFException("qconn connection closed");
			}
			off += n;
			len -= n;
		}
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Bytes are gathered raw and decoded once at the end, so a multi-byte UTF-8 character is
		// never split. The newline is consumed but not kept.
		while ((c = is.read()) != '\n') {
			if (c < 0) {
				throw new EOFException("qconn connection closed");
			}
			line.write(c);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	public void close() {
		try {
			// Closing the socket closes its streams too; request always flushes, so no buffered
			// output is pending.
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
