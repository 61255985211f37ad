/*
 * Offers RemoteChannelManagerService under SYSTEM: on a watch as a local RemoteChannelManagerImpl,
 * otherwise as a remote binder naming the same module and service, and supplies SystemTransaction.
 */
package com.pelrinia.sync;

import android.content.Context;
import android.util.Log;

public class SystemModule extends Module {

	public SystemModule() {
		super("SYSTEM");
	}

	@Override
	protected void onCreate(Context context) {
		Log.d("M-SYS", "SystemModule created.");

		if(DefaultSyncManager.isWatch()) {
			registService("RemoteChannelManagerService", new RemoteChannelManagerImpl());
		} else {
			registRemoteService("RemoteChannelManagerService", new RemoteBinderImpl("SYSTEM", "RemoteChannelManagerService"));
		}
	}

	@Override
	protected Transaction createTransaction() {
		return new SystemTransaction();
	}
}
