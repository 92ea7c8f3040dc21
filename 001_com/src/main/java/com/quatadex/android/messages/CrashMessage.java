/*
 * Crash report in the ISSUE group with type CRASH, whose text can be built from a Throwable.
 */
package com.quatadex.android.messages;

import com.quatadex.android.util.Protocol;

public class CrashMessage extends Message {

	@Override
	public Protocol.MC.MessageGroup getGroup() {
		return Protocol.MC.MessageGroup.ISSUE;
	}

	public CrashMessage() {
		super(Protocol.MC.MessageType.CRASH);
	}

	/**
	 * A crash flushes the session's packets at once.
	 */
	@Override
	public boolean requireSendNow() {
		return true;
	}

	public void setMessage(Throwable throwable) {
		// The direct cause is used when there is one, one level deep only: a RuntimeException
		// wrapping IOException("disk") gives "java.io.IOException -> disk".
		final Throwable reported = throwable.getCause() == null ? throwable
				: throwable.getCause();
		setMessage(reported.getClass().getName() + " -> "
				+ reported.getMessage());
	}
}
