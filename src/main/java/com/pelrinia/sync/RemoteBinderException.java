/*
 * Checked exception carrying only a message, declared by IRemoteBinder.transact.
 */
package com.pelrinia.sync;

public class RemoteBinderException extends Exception {
	private static final long serialVersionUID = 8608889341785465661L;

	public RemoteBinderException(String detailMessage) {
		super(detailMessage);
	}
}
