/*
 * Turns a Throwable's printed stack trace into a String.
 */
package com.testin.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraces {

	private StackTraces() {
	}

	/**
	 * The full printed trace, causes included.
	 */
	public static String stackTraceOf(Throwable throwable) {
		// A PrintWriter over a Writer adds no buffer, so the text is complete without a flush.
		StringWriter out = new StringWriter();
		throwable.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
