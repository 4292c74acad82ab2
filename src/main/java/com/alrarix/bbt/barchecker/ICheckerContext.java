/*
 * Gives checkers access to the tool's shared problem reporter.
 */
package com.alrarix.bbt.barchecker;

public interface ICheckerContext
{
    public ProblemReporter getReporter();

}
