/*
 * Makes a remote call through the sync link and blocks the caller until onReply stores the answer
 * or ten seconds pass. Both methods lock the instance, so each binder carries one call at a time,
 * and wait releases the lock so onReply can get in.
 */
package com.pelrinia.sync;

import com.pelrinia.sync.data.RemoteParcel;

/**
 * Calls a service of the peer's module and waits for its answer.
 */
public class RemoteBinderImpl implements IRemoteBinder {
	private static final long TIMEOUT = 10000;
	private final String mModule;
	private final String mService;
	private RemoteParcel mReply;
	private boolean mAnswered;

	public RemoteBinderImpl(String module, String service) {
		mModule = module;
		mService = service;
	}

	@Override
	public synchronized RemoteParcel transact(int what, RemoteParcel arg0) throws RemoteBinderException {
		if (!DefaultSyncManager.isConnect()) {
			throw new RemoteBinderException("not connected");
		}
		// Cleared before the request goes out, so the answer to an earlier call is not taken for
		// this one.
		mAnswered = false;
		DefaultSyncManager.getDefault().request(new Config(mModule),
				SystemTransaction.call(mService, what, arg0, false));
		long end = System.currentTimeMillis() + TIMEOUT;
		try {
			// The time left is worked out again after every wake-up: a wake after 4000 ms waits
			// about 6000 ms more.
			for (long left = TIMEOUT; !mAnswered && left > 0; left = end - System.currentTimeMillis()) {
				wait(left);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and an unanswered call still throws.
			Thread.currentThread().interrupt();
		}
		if (!mAnswered) {
			throw new RemoteBinderException(mService + " did not answer");
		}
		return mReply;
	}

	@Override
	public synchronized void onReply(int what, RemoteParcel arg0) {
		mReply = arg0;
		mAnswered = true;
		notifyAll();
	}
}
