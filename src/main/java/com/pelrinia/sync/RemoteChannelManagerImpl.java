package com.pelrinia.sync;

import com.pelrinia.sync.data.RemoteParcel;

import java.util.UUID;

/**
 * The watch's RemoteChannelManagerService, answering the phone's remote calls.
 */
public class RemoteChannelManagerImpl implements RemoteChannelManagerService, ILocalBinder {
	static final int LISTEN = 0;
	static final int CLEAR = 1;

	@Override
	public boolean listenChannel(String address, UUID uuid) {
		return DefaultSyncManager.getDefault().listenChannel(address, uuid);
	}

	/** The peer has unbound: the address is no longer locked here. */
	@Override
	public void sendClearMessage() {
		DefaultSyncManager.getDefault().setLockedAddress("", false);
	}

	@Override
	public RemoteParcel onTransact(int what, RemoteParcel arg0) {
		if (what == LISTEN) {
			return new RemoteParcel(listenChannel((String) arg0.get(0), (UUID) arg0.get(1)));
		}
		sendClearMessage();
		return new RemoteParcel();
	}
}
