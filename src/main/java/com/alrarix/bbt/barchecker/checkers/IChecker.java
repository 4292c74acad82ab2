/*
 * Contract every checker exposes: an identifying code, a settable context and an enabled flag.
 */
package com.alrarix.bbt.barchecker.checkers;

import com.alrarix.bbt.barchecker.ICheckerContext;

public interface IChecker {

	String getCode();
	ICheckerContext getContext();
	void setContext(ICheckerContext context);
	void setEnabled(boolean enabled);
	boolean isEnabled();

}
