/*
 * Base for checkers that inspect one file. run(File) records the file, then either reports an INFO
 * "disabled" message and stops, or calls the subclass's run(). Every report goes through the
 * reporter taken from the context and is prefixed with the checker's code, so setContext must be
 * called before any report.
 */
package com.alrarix.bbt.barchecker.checkers;

import com.alrarix.bbt.barchecker.ICheckerContext;
import com.alrarix.bbt.barchecker.ProblemReporter;
import com.alrarix.bbt.barchecker.ProblemReporter.Severity;

import java.io.File;

public abstract class AbstractFileChecker implements IChecker {

	private ICheckerContext context;
	protected ProblemReporter reporter;
	protected File file;
	protected boolean enabled = true;

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public ICheckerContext getContext() {
		return context;
	}

	@Override
	public void setContext(ICheckerContext context) {
		this.context = context;
		setReporter(context.getReporter());
	}

	public ProblemReporter getReporter() {
	    return reporter;
	}

    public void setReporter(ProblemReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Synchronized because file is instance state read by run() and report; two concurrent runs on
     * one checker would otherwise mix their files.
     */
    public synchronized void run(File file) {
	    this.file = file;
	    if (!isEnabled()) {
	        report(Severity.INFO, "disabled");
	        return;
	    }
	    run();
	}
	abstract void run();

    public void report(Severity severity, String msg) {
        // The message takes the form "CODE - msg", for example "PIE - disabled".
        reporter.report(severity, file, getCode() + " - " + msg);
    }

    public void error(String msg) {
        report(Severity.ERROR, msg);
    }

    public void info(String msg) {
        report(Severity.INFO, msg);
    }

    public void ok(String msg) {
        report(Severity.OK, msg);
    }

    public void warning(String msg) {
        report(Severity.WARNING, msg);
    }
}
