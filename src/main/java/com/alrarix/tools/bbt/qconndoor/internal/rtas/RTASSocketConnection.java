package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * <p>
 * Connection handler for communication with the RTAS server.
 * </p>
 * <p>
 * The connection object handles
 * connecting to the RTAS server, sending frames to the server and retrieving
 * response frames in turn.
 * </p>
 */
public class RTASSocketConnection extends AbstractRTASConnection {

	/** The active connection up to the server */
	Socket activeConnection;

	/** The data output stream to the server */
	DataOutputStream os;

	/** The data input stream from the server */
	DataInputStream is;

	/**
	 * Host and port are read from these settings each time connect() runs.
	 */
	public RTASSocketConnection(IRTASSetting settings) {
		super(settings);
	}

	/**
	 * Returns OK only once the whole frame has been written to the stream.
	 */
	@Override
	public HRESULT send(byte[] data) {
		// A connection that was never opened, or has since closed, fails here without writing
		// anything.
		if (activeConnection == null || os == null || activeConnection.isClosed() || activeConnection.isOutputShutdown()) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Attempted to send to closed socket.");
			return HRESULT.FAIL;
		}
		// -- Write the specified data to the socket
		try {
			os.write(data);
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Error sending data.");
			// A write error closes the socket, so later sends fail the check above until connect()
			// runs again.
			close();
			return HRESULT.FAIL;
		}
		return HRESULT.OK;
	}

	@Override
	public HRESULT receive(byte[] data, int maxLen) {
		if (activeConnection == null || activeConnection.isClosed() || activeConnection.isInputShutdown()) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Attempted to read from closed socket.");
			return HRESULT.FAIL;
		}
		// -- Read up to maxLen bytes of the frame into the buffer
		try {
			// The whole frame, up to maxLen bytes, so the buffer must hold at least maxLen bytes.
			ByteArrayUtil.readFrame(is, data, maxLen);
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Error receiving data.");
			// A read error closes the socket as well, so later sends and receives fail until
			// connect() runs again.
			close();
			return HRESULT.FAIL;
		}
		return HRESULT.OK;
	}

	@Override
	public HRESULT connect() {
		try {
			// The streams come from the socket, so it must be opened first; a stream failure takes
			// the IOException path.
			activeConnection = new Socket(settings.getHostname(), settings.getPort());
			os = new DataOutputStream(activeConnection.getOutputStream());
			is = new DataInputStream(activeConnection.getInputStream());
		} catch (UnknownHostException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Lookup failed: " + e.getLocalizedMessage());
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, ILog.USER_ERR_RTAS_LOOKUP_FAILED);
			return HRESULT.FAIL;
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Connection failed: " + e.getLocalizedMessage());
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Could not find a DNS entry for the RTAS server specified.");
			return HRESULT.FAIL;
		}
		// -- Wait for RTAS server to accept our connection
		// connect() reports OK only when the server's hello is accepted, not merely when the
		// socket opens.
		return waitForHello();
	}

	@Override
	public HRESULT close() {
		// -- Close the connection
		if (activeConnection != null) {
			try {
				// Closing the socket closes its streams as well.
				activeConnection.close();
				os.close();
				is.close();
			} catch (IOException e) {
				ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Failed to close socket connection");
				activeConnection = null;
				return HRESULT.FAIL;
			}
		}
		// The field is cleared on every path, so send and receive treat the connection as closed
		// afterwards.
		activeConnection = null;
		return HRESULT.OK;
	}
}
