package com.pelrinia.sync;

import com.pelrinia.sync.data.RemoteParcel;

/**
 * Local side of a request/response exchange with a peer; the returned parcel is the reply.
 */
public interface ILocalBinder {
	/**
	 * 当远程端调用{@link IRemoteBinder}#transact((int)what, {@link RemoteParcel} arg0)
	 * 后在本地端被调用，arg0承载来自远程的数据,将反馈数据包装成新的{@link RemoteParcel}返回
	 */
	public RemoteParcel onTransact(int what, RemoteParcel arg0);
}
