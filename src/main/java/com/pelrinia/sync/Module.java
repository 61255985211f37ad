package com.pelrinia.sync;

import android.content.Context;

import java.util.HashMap;

/**
 * A feature that talks to its counterpart on the watch under its name. DefaultSyncManager calls
 * the hooks; each incoming message gets a new Transaction from createTransaction().
 */
public abstract class Module {
	private final String mName;
	private final HashMap<String, ILocalBinder> mServices = new HashMap<String, ILocalBinder>();
	private final HashMap<String, IRemoteBinder> mRemoteServices = new HashMap<String, IRemoteBinder>();

	public Module(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	protected void onCreate(Context context) {
	}

	protected void onInit() {
	}

	protected void onClear(String address) {
	}

	protected void onConnectivityStateChange(boolean connected) {
	}

	protected void onFeatureStateChange(String feature, boolean enabled) {
	}

	protected Transaction createTransaction() {
		return new Transaction();
	}

	/** The callback of this module's channels; none by default. */
	protected DefaultSyncManager.OnChannelCallBack getChannelCallBack() {
		return null;
	}

	protected void registService(String name, ILocalBinder service) {
		mServices.put(name, service);
	}

	protected void registRemoteService(String name, IRemoteBinder binder) {
		mRemoteServices.put(name, binder);
	}

	ILocalBinder getService(String name) {
		return mServices.get(name);
	}

	IRemoteBinder getRemoteService(String name) {
		return mRemoteServices.get(name);
	}
}
