/*
 * Carries the SYSTEM module's remote calls as projos with four columns. On receipt, a projo with
 * reply false runs the named local service's onTransact and sends its answer back with reply true.
 * A projo with reply true hands its parcel to the remote binder registered under that service
 * name, which ends that binder's wait.
 */
package com.pelrinia.sync;

import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;
import com.pelrinia.sync.data.RemoteParcel;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Remote calls of the SYSTEM module: a call reaches the service registered under its name and is
 * answered; an answer reaches the remote binder that waits for it.
 */
public class SystemTransaction extends Transaction {

	enum CallColumn implements Column {
		service(String.class), what(Integer.class), parcel(RemoteParcel.class), reply(Boolean.class);

		private final Class<?> mClass;

		CallColumn(Class<?> c) {
			mClass = c;
		}

		public String key() {
			return name();
		}

		public Class type() {
			return mClass;
		}
	}

	/**
	 * Every column is filled, so the receiver can read all four; the reply flag decides which way
	 * the projo is handled.
	 */
	static Projo call(String service, int what, RemoteParcel parcel, boolean reply) {
		Projo projo = new DefaultProjo(EnumSet.allOf(CallColumn.class), ProjoType.DATA);
		projo.put(CallColumn.service, service);
		projo.put(CallColumn.what, what);
		projo.put(CallColumn.parcel, parcel);
		projo.put(CallColumn.reply, reply);
		return projo;
	}

	@Override
	public void onStart(ArrayList<Projo> datas) {
		super.onStart(datas);
		Module system = DefaultSyncManager.getDefault().getModule("SYSTEM");
		for (Projo projo : datas) {
			String service = (String) projo.get(CallColumn.service);
			// A projo without a service name is logged and skipped.
			if (service == null) {
				LogTag.Tran.d("SYSTEM data without a call: " + projo);
				continue;
			}
			int what = (Integer) projo.get(CallColumn.what);
			RemoteParcel parcel = (RemoteParcel) projo.get(CallColumn.parcel);
			if (Boolean.TRUE.equals(projo.get(CallColumn.reply))) {
				IRemoteBinder binder = system.getRemoteService(service);
				// An answer for a service with no remote binder registered is dropped.
				if (binder != null) {
					binder.onReply(what, parcel);
				}
			} else {
				ILocalBinder local = system.getService(service);
				// A missing local service still gets an answer, with a null parcel, so the
				// caller's wait ends without a timeout.
				RemoteParcel answer = local == null ? null : local.onTransact(what, parcel);
				DefaultSyncManager.getDefault().request(new Config("SYSTEM"), call(service, what, answer, true));
			}
		}
	}
}
