/*
 * Declares the calling side of a request exchange with a remote peer, whose failures surface as
 * RemoteBinderException.
 */
package com.pelrinia.sync;

import com.pelrinia.sync.data.RemoteParcel;

public interface IRemoteBinder {
	/**
	 * 调用远程端对该对象实现的ILocalBinder.onTransact
	 */
	public RemoteParcel transact(int what, RemoteParcel arg0)throws RemoteBinderException;
	/**
	 * 当远程端调用了{@link ILocalBinder}#onTransact((int)what, {@link RemoteParcel} arg0)后回调给本地端，並由arg0携带来自远程的数据
	 */
	public void onReply(int what, RemoteParcel arg0);
}
