package com.alrarix.tools.bbt.qconndoor.internal.target;

import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.LocalRTASConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetAuthenticateChallengeResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetEncryptedChallengeResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackMismatchedVersion;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackNoPasswordRequired;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackOK;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackRejected;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetIncomingFrame;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetResult;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetAuthenticate;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetAuthenticateChallengeRequest;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetChallengeRequest;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetClose;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetDecryptedChallengeResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetHello;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetKeepAlive;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetSendSSHKey;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetStartServices;
import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Connection handler for communication with the target device.
 * The connection object handles
 * connecting to the target, sending frames to the target and retrieving
 * response frames in turn.
 * 
 */
public abstract class AbstractSecureTargetConnection implements ISecureTargetConnection {

	/** The settings for this connection */
	protected final ISecureTargetSetting settings;

	/** The error code for the last error */
	private HRESULT lastErrorCode = HRESULT.OK;

	/**
	 * When true, authenticate keeps the connection alive after success and closes it itself once a
	 * keep-alive is not OK.
	 */
	private boolean autoManage;

	public ISecureTargetSetting getSettings() {
		return this.settings;
	}

	public AbstractSecureTargetConnection(ISecureTargetSetting settings, boolean autoManage) {
		
		this.settings = settings;
		this.autoManage = autoManage;
	}

	// -- Commands
	public HRESULT waitForHello() throws MismatchedSecureTargetVersionException {

		// A version mismatch is thrown, not returned, so the caller gets the version the target
		// expects. Any other non-OK answer is returned.
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "TargetConnection: Waiting for an initial hello");

		// -- Create the outgoing hello packet
		SecureTargetHello outgoingFrame = new SecureTargetHello(settings);

		// -- Send data to the target
		send(outgoingFrame.getData());

		// -- Get the response
		SecureTargetResult result = receiveFrame(0xFF);

		// -- Check status
		if (result instanceof SecureTargetFeedbackMismatchedVersion) {
			// The socket is closed before throwing, so the caller does not need to close it.
			closeSocket();
			throw new MismatchedSecureTargetVersionException(((SecureTargetFeedbackMismatchedVersion)result).getExpectedVersion());
		}
		//Any other error
		HRESULT response = interpretResponse(result);
		if (response != HRESULT.OK)
			return response;

		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "TargetConnection: Hello received.");

		// -- We succeeded
		return result.getStatus();
	}

	public HRESULT close() {

		// Sends close, then closes the socket whatever the target answers. The result only reports
		// that answer.
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "TargetConnection: Closing connection");

		// -- Create the outgoing close packet
		SecureTargetClose outgoingFrame = new SecureTargetClose(settings);

		// -- Send data to the target
		send(outgoingFrame.getData());

		// -- Get the response
		SecureTargetResult result = receiveFrame(0xFF);

		// -- Check status
		HRESULT response = interpretResponse(result);
		// Runs even when the answer was an error, so the socket never stays open after close().
		closeSocket();
		return response;
	}

	public HRESULT keepAlive() {

		// Logged at DEBUG2 because authenticate sends one every 5 seconds while auto-managed.
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG2, "TargetConnection: Sending keep alive message");

		// -- Create the outgoing keep alive packet
		SecureTargetKeepAlive outgoingFrame = new SecureTargetKeepAlive(settings);

		// -- Send data to the target
		send(outgoingFrame.getData());

		// -- Get the response
		SecureTargetResult result = receiveFrame(0xFF);

		// -- Check status
		HRESULT response = interpretResponse(result);
		if (response != HRESULT.OK)
			return response;

		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG2, "TargetConnection: Keep alive response received.");

		// -- We succeeded
		return result.getStatus();
	}

	// -- Commands
	public HRESULT authenticate(IRTASConnection rtasConnection, byte[] sshKey) {

		// The steps run in this order: challenge request with the RTAS public key, decryption,
		// decrypted response, the optional password exchange, the SSH key, then start services.
		// Each step stops at the first answer that is not OK. The session key stays null if the
		// decrypted challenge has no item 2, and it is passed on as null.
		byte[] sessionKey = null;

		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "TargetConnection: Requesting challenge from target");

		// -- Create the outgoing packet
		SecureTargetChallengeRequest challengeRequest = new SecureTargetChallengeRequest(settings, rtasConnection.getPublicEncryptionKey());

		// -- Send data to the target
		send(challengeRequest.getData());

		// -- Get the response
		SecureTargetResult result = receiveFrame(0xFF);

		// -- Check status
		HRESULT response = interpretResponse(result);
		if (response != HRESULT.OK)
			return response;

		// An accepted frame of another kind means the target sent no challenge to decrypt.
		if (!(result instanceof SecureTargetEncryptedChallengeResponse)) {
			return HRESULT.FAIL;
		}
		SecureTargetEncryptedChallengeResponse encryptedChallengeResponse = (SecureTargetEncryptedChallengeResponse) result;

		// -- Decrypt the challenge response from the target
		response = rtasConnection.decrypt(new EncryptionChallenge(encryptedChallengeResponse.getEncryptedChallengeResponse()));
		if (response != HRESULT.OK)
			return response;

		// -- Parse out the response blob from our target
		RTASDecryptResponse challengeResponse = rtasConnection.getChallengeResponse();

		// -- Get the session key
		sessionKey = challengeResponse.getChallengeItem(2);
		
		// -- Create the decrypted challenge response
		SecureTargetDecryptedChallengeResponse decryptedChallengeResponse = new SecureTargetDecryptedChallengeResponse(settings,
				challengeResponse.getDecryptedBlob(), challengeResponse.getBlobSignature(), sessionKey);

		// -- Send data to the target
		send(decryptedChallengeResponse.getData());

		// -- Get the response
		result = receiveFrame(0xFF);

		response = interpretResponse(result);
		if (response != HRESULT.OK)
			return response;

		// LocalRTASConnection has no RTAS server, so its message names only the encryption
		// parameters. After this, the answer to the decrypted challenge decides: feedback 17 skips
		// the password exchange, and any other accepted answer requires it.
		ILog.INSTANCE
				.log(ILog.LoggingLevel.INFO, rtasConnection instanceof LocalRTASConnection ? "Encryption parameters verified" : "RTAS credentials verified.");

		// Check to see if we need authentication with the device.
		if (!(result instanceof SecureTargetFeedbackNoPasswordRequired)) {

			// If there is no configured password, tell the user to provide it or clear it on the device
			if(settings.getDevicePassword() == null){
				// Returns before sending anything more; the connection is left open.
				ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "The device password is set on the device. You must provide the device password in order to authenticate, or clear the password on the device.");
				return HRESULT.FAIL;
			}
			
			ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "Authenticating with target credentials.");

			// Send the authentication challenge request to the target
			SecureTargetAuthenticateChallengeRequest authenticateRequest = new SecureTargetAuthenticateChallengeRequest(settings);

			// -- Send data to the target
			send(authenticateRequest.getData());

			// -- Get the response
			result = receiveFrame(0xFF);

			// -- Check status
			response = interpretResponse(result);
			if (response != HRESULT.OK)
				return response;

			// Any other accepted frame means the target sent no salt or challenge to answer.
			if (!(result instanceof SecureTargetAuthenticateChallengeResponse)) {
				return HRESULT.FAIL;
			}

			// Algorithm, iterations, salt and challenge are passed on as received, together with
			// the session key, which may be null.
			SecureTargetAuthenticateChallengeResponse authenticateChallengeResponse = (SecureTargetAuthenticateChallengeResponse) result;

			// Send the authentication message
			SecureTargetAuthenticate authenticate = new SecureTargetAuthenticate(settings, authenticateChallengeResponse.getAlgorithm(),
					authenticateChallengeResponse.getIterations(), authenticateChallengeResponse.getSalt(),
					authenticateChallengeResponse.getChallenge(), sessionKey);

			// -- Send data to the target
			send(authenticate.getData());

			// -- Get the response
			result = receiveFrame(0xFF);

			// -- Check status
			response = interpretResponse(result);
			if (HRESULT.OK != response)
				return response;

			ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "Successfully authenticated with target credentials.");
		}

		ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "Sending ssh key to target " + settings.getHostname() + ":" + settings.getPort());
		
		// Send the ssh key to the server.
		if (HRESULT.OK != sendSSHKey(sshKey, sessionKey)){
			// sendSSHKey has already logged the cause. This adds a user-level message and turns
			// any error into FAIL.
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Unable to send ssh key to target");
			return HRESULT.FAIL;
		}
		
		ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "ssh key successfully transferred.");
		
		// Notify the device that we have sent the ssh key and the 
		// services should be started.
		// -- Create the start services packet
		SecureTargetStartServices startServices = new SecureTargetStartServices(settings);

		// -- Send data to the target
		send(startServices.getData());

		// Wait for the confirmation
		response = interpretResponse(receiveFrame(0xFF));
		
		// Without autoManage, the caller owns the open connection and its keep-alives, and
		// authenticate returns right after services start.
		if(this.autoManage && response == HRESULT.OK){
			
			ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "Successfully connected. This application must remain running in order to use debug tools. Exiting the application will terminate this connection.");
			//Trigger keep alive
			while(keepAlive() == HRESULT.OK){
			
				// The loop ends only when a keep-alive is not OK. authenticate still returns the
				// OK from start services.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					
				}
			}
			
			// close() always closes the socket, even if its close frame gets no answer.
			close();
		}
		
		return response;
	}

	public HRESULT sendSSHKey(byte[] key, byte[] sessionKey) {

		// key and sessionKey go into the frame as given; sessionKey may be null when the challenge
		// had no item 2.
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "TargetConnection: Sending ssh key");

		// -- Create the outgoing packet
		SecureTargetSendSSHKey outgoingFrame = new SecureTargetSendSSHKey(settings, key, sessionKey);

		// -- Send data to the target
		send(outgoingFrame.getData());

		// -- Get the response
		SecureTargetResult result = receiveFrame(0xFF);

		// -- Check status
		HRESULT response = interpretResponse(result);
		if (response != HRESULT.OK)
			return response;

		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "TargetConnection: SSH key successfully sent.");

		// -- We succeeded
		return result.getStatus();
	}

	/**
	 * Interprets a frame returned from the target.
	 * If the frame is not ok or is a
	 * feedback rejection response, this method will log errors and return an
	 * appropriate HRESULT.
	 * 
	 * @param result
	 *            The frame returned from the target.
	 * @return {@link HRESULT#OK} if the frame was accepted, otherwise the error code.
	 */
	private HRESULT interpretResponse(SecureTargetResult result) {

		// -- Check the status of the frame
		if (result.getStatus() != HRESULT.OK) {
			// Any non-OK status, from receiving or from parsing, is returned unchanged.
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Socket error: " + result.getStatus());
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, ILog.USER_ERR_QCONNDOOR_DISCONNECTED);
			return result.getStatus();
		}

		// -- Check for rejection by target
		if (result instanceof SecureTargetFeedbackRejected) {
			// Every feedback code other than 0, 10 and 17 arrives here, and the reason is the
			// target's own text.
			SecureTargetFeedbackRejected rejected = (SecureTargetFeedbackRejected) result;
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Connection refused: " + rejected.getReason());
			return HRESULT.FAIL;
		}

		// -- Check to see if the response was handled correctly
		if (result.getStatus() != HRESULT.OK && result instanceof SecureTargetIncomingFrame) {
			SecureTargetIncomingFrame targetFrame = (SecureTargetIncomingFrame) result;
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Login error: Unexpected response code: " + (int) targetFrame.getCode());
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, ILog.USER_ERR_QCONNDOOR_SERVER_IMPROPER);
			return HRESULT.FAIL;
		}

		// -- Otherwise, we were successful
		return HRESULT.OK;
	}

	/**
	 * Receives up to maxLen bytes from the target and interprets them as a
	 * frame. The receive status is stored as the last error code.
	 * 
	 * @param maxLen
	 *            The maximum number of bytes to read.
	 * @return The interpreted frame, or an error result if receiving failed.
	 */
	private SecureTargetResult receiveFrame(int maxLen) {

		// -- Read up to maxLen bytes from the socket
		byte[] data = new byte[maxLen];
		// Only the receive status is stored. Parse errors reach the caller through the result, not
		// through getLastErrorCode.
		lastErrorCode = receive(data, maxLen);
		if (lastErrorCode != HRESULT.OK) {
			// The buffer goes back unparsed, together with the receive error.
			return new SecureTargetResult(data, lastErrorCode);
		}

		return interpretFrame(new SecureTargetResult(data, lastErrorCode));
	}

	/**
	 * Parses the raw frame data into the matching typed result. Frames that
	 * are already in error are returned unchanged.
	 * 
	 * @param targetResult
	 *            The raw frame received from the target.
	 * @return The interpreted frame.
	 */
	public SecureTargetResult interpretFrame(SecureTargetResult targetResult) {

		// -- If the frame is in error, return an error
		if (targetResult.getStatus() != HRESULT.OK) {
			return targetResult;
		}

		// -- Extract all the fields from the packet
		byte[] data = targetResult.getData();
		ByteBuffer buffer = ByteBuffer.wrap(data);

		try {
			// Header: length, version and code, each an unsigned big-endian short. A read past the
			// end throws BufferUnderflowException, which is caught below as INVALID_DATA.
			char length = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
			char version = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
			char code = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
			// The length counts the whole frame, including the 6-byte header. Example: with 255
			// bytes received, a length of 300 gives INVALID_DATA.
			if (length > data.length) {
				ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Packet length larger than byte array size: " + (int) code);
				return new SecureTargetResult(data, HRESULT.INVALID_DATA);
			}
			// The typed results get this trimmed copy. buffer keeps reading the received array,
			// and its position is now at byte 6.
			byte[] frameData = new byte[length];
			System.arraycopy(data, 0, frameData, 0, length);
			data = frameData;

			// -- Interpret the rest based on the code
			switch (code) {
			case 2: { // feedback
				// A feedback body holds the code and length at bytes 6 to 9; any message starts at
				// byte 10.
				char feedbackCode = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
				char feedbackLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
				switch (feedbackCode) {
				case 0: { // OK
					// OK and no-password feedback carry no message, so feedbackLength is not
					// checked for them.
					return new SecureTargetFeedbackOK(data, version, code, feedbackCode);
				}
				case 10: { // unsupported version
					// Example: a feedbackLength of 20 needs a frame of at least 30 bytes.
					if (10 + feedbackLength > data.length) {
						ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Feedback length larger than packet size: " + (int) feedbackLength);
						return new SecureTargetResult(data, HRESULT.INVALID_DATA);
					}
					// -- Read the message out of the data
					String mismatch = extractString(data, 10, feedbackLength);
					return new SecureTargetFeedbackMismatchedVersion(data, version, code, feedbackCode, mismatch);
				}
				case 17: { // no password required
					return new SecureTargetFeedbackNoPasswordRequired(data, version, code, feedbackCode);
				}
				default: {
					if (10 + feedbackLength > data.length) {
						ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Feedback length larger than packet size: " + (int) feedbackLength);
						return new SecureTargetResult(data, HRESULT.INVALID_DATA);
					}
					// -- Extract the rejection string info from the packet
					String feedback = extractString(data, 10, feedbackLength);
					return new SecureTargetFeedbackRejected(data, version, code, feedbackCode, feedback);
				}
				}
			}
			case 4: { // encrypted challenge response
				// Below 6, the size length - 6 would be negative. Example: a length of 134 gives a
				// 128-byte encrypted challenge.
				if (length < 6) {
					ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Packet length smaller than header size: " + (int) length);
					return new SecureTargetResult(data, HRESULT.INVALID_DATA);
				}
				byte[] challengeResponse = new byte[length - 6];
				buffer.get(challengeResponse);
				return new SecureTargetEncryptedChallengeResponse(data, version, code, challengeResponse);
			}
			case 9: { // authentication challenge

				// -- Get all the authentication data
				long algorithm = ByteArrayUtil.unsignedIntAsLong(buffer.getInt());
				// Algorithm and iterations are 32-bit fields read into long. Two short lengths
				// follow, then the salt, then the challenge.
				long iterations = ByteArrayUtil.unsignedIntAsLong(buffer.getInt());
				char saltLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
				char challengeLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
				// The sum is an int, so two lengths up to 65535 cannot wrap. remaining() counts
				// from byte 18 of the received array.
				if (saltLength + challengeLength > buffer.remaining()) {
					ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Authentication data larger than packet size.");
					return new SecureTargetResult(data, HRESULT.INVALID_DATA);
				}
				byte[] salt = new byte[saltLength];
				buffer.get(salt);
				byte[] challenge = new byte[challengeLength];
				buffer.get(challenge);

				return new SecureTargetAuthenticateChallengeResponse(data, version, code, algorithm, iterations, salt, challenge);
			}
			default: {
				ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Invalid code received in target response: " + (int) code);
				// Only codes 2, 4 and 9 are parsed. interpretResponse returns this status as it
				// is.
				return new SecureTargetResult(data, HRESULT.INVALID_RTAS_FRAME_CODE);
			}
			}
		} catch (IllegalArgumentException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Error interpreting frame: " + e.getMessage());
			return new SecureTargetResult(data, HRESULT.INVALID_DATA);
		} catch (BufferUnderflowException e) {
			// A field was read past the end of the array.
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Error interpreting frame: packet too short");
			return new SecureTargetResult(data, HRESULT.INVALID_DATA);
		}
	}

	/**
	 * Extracts a string from the packet data and truncates the ending null
	 * terminator.
	 * 
	 * @param data
	 *            The packet data to extract the string from.
	 * @param offset
	 *            The position in the data where the string starts.
	 * @param length
	 *            The number of bytes of string data to extract from the data.
	 */
	public String extractString(byte[] data, int offset, char length) {
		// The caller must keep offset + length within data. Bytes are decoded with the platform
		// default charset, and one trailing NUL is dropped: "abc\0" becomes "abc".
		String rejectionString = new String(data, offset, length);
		if (rejectionString.endsWith("\0")) {
			rejectionString = rejectionString.substring(0, rejectionString.length() - 1);
		}
		return rejectionString;
	}

	/**
	 * Gets the error code representing the HRESULT of the last error encountered
	 * by this object. If no error has occurred, the error code will be {@link HRESULT#OK}
	 * . For a description of the error codes, see {@link HRESULT}.
	 * 
	 * @return The last error code from communicating with the target.
	 */
	public HRESULT getLastErrorCode() {
		return lastErrorCode;
	}

	// -- Sub-classes should implement the following methods
	abstract protected HRESULT closeSocket();

	abstract protected HRESULT send(byte[] buffer);

	/**
	 * Must place one whole frame at index 0 of data, at most maxLength bytes long.
	 */
	abstract protected HRESULT receive(byte[] data, int maxLength);

}
