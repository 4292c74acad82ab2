package com.alrarix.tools.bbt.qconndoor.internal;

/**
 * Result codes of the exchanges with a secure target or an RTAS server.
 */
public enum HRESULT {
	/**
	 * Callers compare with OK only; any other value stops the step that got it.
	 */
	OK,
	FAIL,
	/** A frame was too short or its lengths did not fit */
	INVALID_DATA,
	/** A frame carried a code that is not expected */
	INVALID_RTAS_FRAME_CODE
}
