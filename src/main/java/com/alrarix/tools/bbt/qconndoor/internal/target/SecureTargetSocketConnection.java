package com.alrarix.tools.bbt.qconndoor.internal.target;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Manages a TCP connection to a socket-based target.
 *
 */
public class SecureTargetSocketConnection extends AbstractSecureTargetConnection
{
	// Timeout in msec
	private static final int SOCKET_TIMEOUT = 10000;

	/**
	 * os and is wrap activeConnection's streams. Only connect sets them, and closeSocket clears
	 * only activeConnection.
	 */
	Socket activeConnection;
	DataOutputStream os;
	DataInputStream is;

	public SecureTargetSocketConnection(ISecureTargetSetting settings, boolean autoManage)
	{
		super(settings, autoManage);
	}

	@Override
	public boolean isConnected()
	{
		// isClosed reports only a local close, so a peer that hung up still counts as connected
		// until a send or receive fails.
		return (activeConnection != null && !activeConnection.isClosed());
	}

	@Override
	public HRESULT send(byte[] data)
	{
		// os is checked too, because preConnect opens a socket without creating streams. Sending
		// on such a connection fails here until connect runs.
		if (activeConnection == null || os == null || activeConnection.isClosed() || activeConnection.isOutputShutdown())
		{
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Attempted to send to closed socket.");
			return HRESULT.FAIL;
		}
		
        try {
        	os.write(data);
		}
        catch (IOException e)
        {
        	ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, e.getLocalizedMessage());
        	ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Error sending data.");
        	// After any write error the socket is dropped, so later sends fail at the check above
        	// until connect runs again.
        	closeSocket();  // Also closes the os and is streams
			return HRESULT.FAIL;
		}

		return HRESULT.OK;
	}

	@Override
	public HRESULT receive(byte[] data, int maxLen)
	{
		if (activeConnection == null || is == null || activeConnection.isClosed() || activeConnection.isInputShutdown())
		{
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Attempted to read from closed socket.");
			return HRESULT.FAIL;
		}

        // Receive data
    	if (is != null)
    	{
	        try {
	        	ByteArrayUtil.readFrame(is, data, maxLen);
			}
	        catch (IOException e)
	        {
	        	ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, e.getLocalizedMessage());
	        	ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Error receiving data.");
	        	closeSocket();  // Also closes the is and os streams
				return HRESULT.FAIL;
			}
    	}

   		return HRESULT.OK;
	}

	/**
	 * Checks whether or not we are currently connected. If we
	 * aren't, attempts a connection. This is a "speculative"
	 * connect method because it is invoked based on the chance
	 * that the connection exists from an earlier operation.
	 * @return True if a connection exists after calling this
	 */
	@Override
	public boolean preConnect()
	{
		// Failures are swallowed and give false. Unlike connect, no streams are created and no
		// hello is exchanged.
		boolean ok = isConnected();
		if (!ok)
		{
			try
	    	{
	    		openSocket();
	    		ok = true;
	    	}
	    	catch (SocketException e)
	    	{
	    		// Port closed - just ignore the failure
	    	}
			catch (IOException e)
			{
				// Other error - unknown cause, ignore for now
			}
		}

		return ok;
	}


	/**
	 * If not already connected, establishes a TCP connection
	 * to the specified socket.
	 *
	 */
	@Override
	public HRESULT connect() throws MismatchedSecureTargetVersionException
	{
		try
		{
			if (!isConnected())
			{
				openSocket();
			}

			// Streams are rebuilt even for a socket that is already open, which is how a socket
			// from preConnect gets them.
			os = new DataOutputStream(activeConnection.getOutputStream());
			is = new DataInputStream(activeConnection.getInputStream());
		}
		catch (UnknownHostException e)
		{
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Lookup failed: " + e.getLocalizedMessage());
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, ILog.USER_ERR_QCONNDOOR_LOOKUP_FAILED);
			return HRESULT.FAIL;
		}
		catch (IOException e)
		{
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Connection failed: " + e.getLocalizedMessage());
			return HRESULT.FAIL;
		}

		return waitForHello();
	}

	private void openSocket() throws SocketException, IOException
	{
		activeConnection = new Socket();
		// The 10 second limit covers both connecting and each blocking read. A read timeout is an
		// IOException, so receive closes the socket.
		activeConnection.setSoTimeout(SOCKET_TIMEOUT);
		activeConnection.connect(new InetSocketAddress(settings.getHostname(), settings.getPort()), SOCKET_TIMEOUT);
	}

	/**
	 * Closes TCP connection to the target.
	 */
	@Override
	public HRESULT closeSocket()
	{
		if (activeConnection != null)
		{
			try {
				activeConnection.close();

				if(os != null){
					os.close();
				}

				if(is != null){
					is.close();
				}
			} catch (IOException e) {
				ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Failed to close socket connection");
				activeConnection = null;
				return HRESULT.FAIL;
			}
		}
		// Cleared on every path, so a failed close still leaves the connection counted as closed.
		activeConnection = null;

		return HRESULT.OK;
	}
}
