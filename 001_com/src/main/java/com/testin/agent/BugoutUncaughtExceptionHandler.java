/*
 * Callback type that Bugout.setBugoutUncaughtExceptionHandler stores in
 * ReportSender.uncaughtExceptionHandler.
 */
package com.testin.agent;

public interface BugoutUncaughtExceptionHandler {

    void bugoutUncaughtException();
    
}
