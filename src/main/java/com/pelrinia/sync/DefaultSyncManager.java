/*
 * Keeps one RFCOMM link to the peer and moves serialized Packets over it, each addressed to a
 * module by name. connect opens the socket and an ObjectOutputStream on the single sender thread
 * and then starts a reader thread. Outgoing requests, channel data and file chunks are posted to
 * the sender thread and written there. Each incoming packet is read on the reader thread, checked,
 * and posted to the main thread, where it becomes a new Transaction of its module or a channel
 * callback. sConnected, mSocket, mOut and mChannels are shared by these threads, and closeLink on
 * the sender thread resets them. init must run before getDefault returns an instance, and a module
 * must be registered before packets for it arrive.
 */
package com.pelrinia.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoList;
import com.pelrinia.sync.data.RemoteParcel;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

/**
 * The link to the watch: one RFCOMM socket to the locked address, carrying Java-serialized
 * packets that each name their module. Module hooks, incoming transactions and the state
 * broadcasts run on the main thread; everything is written from one sender thread.
 */
public class DefaultSyncManager {

	/**
	 * Called on the main thread. createChannel calls onCreateComplete with local set to true.
	 * onRetrive gets data sent on a channel that is open here. onDestory runs when an open channel
	 * is closed by this side or by a close packet from the peer.
	 */
	public interface OnChannelCallBack {
		void onCreateComplete(boolean success, boolean local);

		void onRetrive(ProjoList projoList);

		void onDestory();
	}

	/** The service record that both ends of the link use. */
	private static final UUID SERVICE_UUID = UUID.fromString("6b8f1a5e-3c2d-4e7a-9b10-5d4c3b2a1f00");

	/**
	 * The largest chunk of a file sent in one packet: a 20000-byte file goes as 8192, 8192 and
	 * 3616 bytes.
	 */
	private static final int CHUNK = 8192;

	/** What travels over the link: a module's projos, a file chunk, or channel data. */
	static class Packet implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Only config is always set; the other fields pick the kind of packet.
		 */
		Config config;
		ArrayList<Projo> datas;
		/**
		 * A non-null channel makes this channel data and keeps it away from the module's
		 * Transaction; with closeChannel set it closes that channel.
		 */
		UUID channel;
		boolean closeChannel;
		/**
		 * A non-null file marks a file chunk; receive drops these with a log.
		 */
		SyncDescriptor file;
		byte[] chunk;

		Packet(Config config, ArrayList<Projo> datas) {
			this.config = config;
			this.datas = datas;
		}
	}

	private static DefaultSyncManager sInstance;
	/**
	 * Volatile because it is written on the sender thread and read from any thread, through
	 * isConnect and send.
	 */
	private static volatile boolean sConnected;

	private final Context mContext;
	private final SharedPreferences mPrefs;
	/**
	 * Registration order is kept, so every hook runs over the modules in the order they were
	 * registered; access is synchronized on the map itself.
	 */
	private final LinkedHashMap<String, Module> mModules = new LinkedHashMap<String, Module>();
	/**
	 * The uuids of open channels, touched from the create-channel thread, the main thread and the
	 * sender thread.
	 */
	private final Set<UUID> mChannels = Collections.synchronizedSet(new HashSet<UUID>());
	private final Handler mMain = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs connect, every write and closeLink, so the socket and stream are never
	 * swapped while a write is using them.
	 */
	private final Handler mSender;
	private BluetoothSocket mSocket;
	private String mAddress;
	private ObjectOutputStream mOut;

	private DefaultSyncManager(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences("sync_manager", Context.MODE_PRIVATE);
		// The thread is started first because getLooper gives null for a thread that has not
		// started.
		HandlerThread sender = new HandlerThread("sync-sender");
		sender.start();
		mSender = new Handler(sender.getLooper());
	}

	/**
	 * Each call builds a new instance with its own sender thread and clears sConnected; getDefault
	 * returns null until the first call.
	 */
	public static DefaultSyncManager init(Context context) {
		sConnected = false;
		sInstance = new DefaultSyncManager(context.getApplicationContext());
		return sInstance;
	}

	public static DefaultSyncManager getDefault() {
		return sInstance;
	}

	public static boolean isConnect() {
		return sConnected;
	}

	public static boolean isWatch() {
		return Enviroment.getDefault().isWatch();
	}

	public boolean hasLockedAddress() {
		return !getLockedAddress().equals("");
	}

	public String getLockedAddress() {
		return mPrefs.getString("locked_address", "");
	}

	/**
	 * Clearing the address with notify set tells the watch (when linked), then every module's
	 * onClear gets the old address and "receiver.action.unbind" is broadcast.
	 */
	public void setLockedAddress(String address, boolean notify) {
		// Read before the new value is stored, so onClear gets the address being cleared.
		final String old = getLockedAddress();
		boolean clear = notify && "".equals(address);
		// The watch is told before the address is stored; a failed call is only logged and the
		// local clear still goes ahead.
		if (clear && sConnected) {
			try {
				getSystemBinder().transact(RemoteChannelManagerImpl.CLEAR, new RemoteParcel());
			} catch (RemoteBinderException e) {
				LogTag.Mgr.d("the watch was not told of the unbind: " + e.getMessage());
			}
		}
		mPrefs.edit().putString("locked_address", address).commit();
		if (clear) {
			// The module hooks and the unbind broadcast are posted, so they always run on the main
			// thread.
			mMain.post(new Runnable() {
				public void run() {
					for (Module m : modules()) {
						m.onClear(old);
					}
					mContext.sendBroadcast(new Intent("receiver.action.unbind"));
				}
			});
		}
	}

	public void connect() {
		if (hasLockedAddress()) {
			connect(getLockedAddress());
		}
	}

	/**
	 * Nothing happens when a link is already up, so a second call opens no second socket. On
	 * failure the socket is closed and STATE_OFF is broadcast for this address.
	 */
	public void connect(final String address) {
		mSender.post(new Runnable() {
			public void run() {
				if (sConnected) {
					return;
				}
				BluetoothSocket socket = null;
				try {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERVICE_UUID);
					socket.connect();
					// Creating the stream writes its header and flush sends it at once, because
					// the peer's ObjectInputStream constructor blocks until that header arrives.
					mOut = new ObjectOutputStream(socket.getOutputStream());
					mOut.flush();
				} catch (IOException e) {
					LogTag.Mgr.d("connect to " + address + " failed: " + e);
					close(socket);
					notifyState(false, address);
					return;
				}
				// The link is marked as up only after the stream exists, so a write posted after
				// this point always finds mOut.
				mSocket = socket;
				mAddress = address;
				sConnected = true;
				// The first address that connects becomes the locked address when none was locked.
				if (!hasLockedAddress()) {
					mPrefs.edit().putString("locked_address", address).commit();
				}
				// The reader starts before the ON broadcast, and the module hooks run later on the
				// main thread.
				startReader(socket, address);
				notifyState(true, address);
			}
		});
	}

	/**
	 * With always false, STATE_OFF is reported only when a link was actually closed.
	 */
	public void disconnect() {
		mSender.post(new Runnable() {
			public void run() {
				closeLink(mSocket, false);
			}
		});
	}

	/** Drops the link whatever its state, and always reports STATE_OFF. */
	public void forceDisconnect() {
		mSender.post(new Runnable() {
			public void run() {
				closeLink(mSocket, true);
			}
		});
	}

	/**
	 * A name that is already registered returns false and leaves the first module in place.
	 * onCreate runs outside the lock, on the caller's thread.
	 */
	public boolean registModule(Module module) {
		synchronized (mModules) {
			if (mModules.containsKey(module.getName())) {
				return false;
			}
			mModules.put(module.getName(), module);
		}
		module.onCreate(mContext);
		return true;
	}

	Module getModule(String name) {
		synchronized (mModules) {
			return mModules.get(name);
		}
	}

	/**
	 * A copy, so the hooks can run over it while another thread registers a module.
	 */
	private ArrayList<Module> modules() {
		synchronized (mModules) {
			return new ArrayList<Module>(mModules.values());
		}
	}

	public void request(Config config, Projo projo) {
		ArrayList<Projo> list = new ArrayList<Projo>(1);
		list.add(projo);
		request(config, list);
	}

	public void request(Config config, ArrayList<Projo> datas) {
		send(new Packet(config, datas));
	}

	/**
	 * The whole transfer runs as one task on the sender thread, so other writes wait behind it.
	 * Progress is posted only when the integer percent changes: 20000 bytes report 40, 81 and 100.
	 */
	public void sendFile(final String module, String name, int length, InputStream in,
			final FileInputSyncSerializable.FileSendProcess process) {
		final FileInputSyncSerializable file =
				new FileInputSyncSerializable(new SyncDescriptor(module, name, length), in);
		mSender.post(new Runnable() {
			public void run() {
				int length = file.getLength();
				int offset = 0;
				int percent = -1;
				// A do-while, so a zero-length file still sends one empty chunk and reports 100.
				do {
					if (!sConnected) {
						LogTag.Mgr.d("link lost, " + file.getDescriptor().name + " stopped at " + offset);
						break;
					}
					Packet p = new Packet(new Config(module), null);
					p.file = file.getDescriptor();
					// getDatas returns fewer bytes when the stream ends early, and offset moves
					// only by the bytes actually read.
					p.chunk = file.getDatas(offset, Math.min(CHUNK, length - offset));
					write(p);
					offset += p.chunk.length;
					// The long product keeps offset times 100 from overflowing an int once a file
					// passes about 21 MB.
					int now = length == 0 ? 100 : (int) (offset * 100L / length);
					if (now != percent && process != null) {
						percent = now;
						final int reached = now;
						mMain.post(new Runnable() {
							public void run() {
								process.onProcess(reached);
							}
						});
					}
					// An empty chunk means the stream has ended; without this break the loop would
					// spin with offset stuck.
					if (p.chunk.length == 0) {
						break;
					}
				} while (offset < length);
				// The input stream is closed on every way out of the loop.
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		});
	}

	/**
	 * Asks the watch's RemoteChannelManagerService to listen on uuid and reports the answer to
	 * the module's channel callback.
	 */
	public void createChannel(final String module, final UUID uuid) {
		// transact blocks waiting for the answer, and its request is written on the sender thread,
		// so the call runs on its own thread rather than on the sender or main thread.
		new Thread("create-channel") {
			public void run() {
				boolean ok = false;
				try {
					String address = BluetoothAdapter.getDefaultAdapter().getAddress();
					RemoteParcel reply = getSystemBinder().transact(RemoteChannelManagerImpl.LISTEN,
							new RemoteParcel(address, uuid));
					// Success needs the reply's first value to be Boolean.TRUE; a failed call
					// leaves ok false.
					ok = Boolean.TRUE.equals(reply.get(0));
				} catch (RemoteBinderException e) {
					LogTag.Mgr.d("channel " + uuid + " not created: " + e.getMessage());
				}
				if (ok) {
					mChannels.add(uuid);
				}
				final boolean success = ok;
				mMain.post(new Runnable() {
					public void run() {
						// The module is looked up by name when the result is delivered.
						OnChannelCallBack callBack = getModule(module).getChannelCallBack();
						if (callBack != null) {
							callBack.onCreateComplete(success, true);
						}
					}
				});
			}
		}.start();
	}

	/** The watch side of createChannel: accepts channel data on uuid from the linked peer. */
	boolean listenChannel(String address, UUID uuid) {
		// The uuid is refused while no link is up; otherwise it is recorded so receive and
		// requestChannel accept data on it.
		if (!sConnected) {
			return false;
		}
		mChannels.add(uuid);
		return true;
	}

	/**
	 * Data is sent only on a channel that is open here; anything else is dropped with a log.
	 */
	public void requestChannel(Config config, ArrayList<Projo> datas, UUID uuid) {
		if (!mChannels.contains(uuid)) {
			LogTag.Mgr.d("channel " + uuid + " is not open, data dropped");
			return;
		}
		Packet p = new Packet(config, datas);
		p.channel = uuid;
		send(p);
	}

	/**
	 * Only a channel that was open is closed: the peer gets a close packet, then onDestory runs on
	 * the caller's thread.
	 */
	public void destoryChannel(String module, UUID uuid) {
		if (mChannels.remove(uuid)) {
			Packet p = new Packet(new Config(module), null);
			p.channel = uuid;
			p.closeChannel = true;
			send(p);
			OnChannelCallBack callBack = getModule(module).getChannelCallBack();
			if (callBack != null) {
				callBack.onDestory();
			}
		}
	}

	public void featureStateChange(String feature, boolean enabled) {
		for (Module m : modules()) {
			m.onFeatureStateChange(feature, enabled);
		}
	}

	public void notifyModeChanged(int mode) {
		mPrefs.edit().putInt("mode", mode).commit();
	}

	public void notifyTimeoutNotificationChange(boolean enabled) {
		mPrefs.edit().putBoolean("timeout_notification", enabled).commit();
	}

	/**
	 * The binder is the SYSTEM module's remote service; a missing module or service throws, so
	 * callers treat it as a failed remote call.
	 */
	private IRemoteBinder getSystemBinder() throws RemoteBinderException {
		Module system = getModule("SYSTEM");
		IRemoteBinder binder = system == null ? null : system.getRemoteService("RemoteChannelManagerService");
		if (binder == null) {
			throw new RemoteBinderException("no RemoteChannelManagerService");
		}
		return binder;
	}

	/**
	 * The link is checked on the caller's thread; write checks mSocket again, because the link can
	 * close before the task runs.
	 */
	private void send(final Packet p) {
		if (!sConnected) {
			LogTag.Mgr.d("not connected, " + p.config.getModule() + " request dropped");
			return;
		}
		mSender.post(new Runnable() {
			public void run() {
				write(p);
			}
		});
	}

	/** Runs on the sender thread only. */
	private void write(Packet p) {
		BluetoothSocket socket = mSocket;
		if (socket == null) {
			return;
		}
		try {
			mOut.writeObject(p);
			// reset clears the stream's table of objects already written, so each packet goes out
			// whole and not as back-references to earlier objects.
			mOut.reset();
			mOut.flush();
		} catch (IOException e) {
			LogTag.Mgr.d("write failed: " + e);
			// Only this socket is closed; closeLink ignores it if a newer link has replaced it.
			closeLink(socket, false);
		}
	}

	private void startReader(final BluetoothSocket socket, final String address) {
		new Thread("sync-reader") {
			public void run() {
				try {
					// This constructor blocks until the peer's stream header arrives.
					ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
					while (true) {
						// Any failure ends the loop: an IO error, an unknown class or an object
						// that is not a Packet.
						receive((Packet) in.readObject());
					}
				} catch (Exception e) {
					LogTag.Mgr.d("link to " + address + " lost: " + e);
				}
				// The close runs on the sender thread with this reader's own socket, so a reader
				// that ends late cannot close a newer link.
				mSender.post(new Runnable() {
					public void run() {
						closeLink(socket, false);
					}
				});
			}
		}.start();
	}

	/**
	 * Called on the reader thread; unknown modules and file chunks are dropped here, and
	 * everything else is posted to the main thread in arrival order.
	 */
	private void receive(final Packet p) {
		final Module module = getModule(p.config.getModule());
		if (module == null) {
			LogTag.Mgr.d("no module " + p.config.getModule());
			return;
		}
		if (p.file != null) {
			LogTag.Mgr.d("file chunk of " + p.file.name + " for " + p.file.module + " ignored");
			return;
		}
		mMain.post(new Runnable() {
			public void run() {
				OnChannelCallBack callBack = module.getChannelCallBack();
				// A close packet calls onDestory only if it removed an open uuid, and data reaches
				// onRetrive only on an open channel.
				if (p.channel != null) {
					if (p.closeChannel) {
						if (mChannels.remove(p.channel) && callBack != null) {
							callBack.onDestory();
						}
					} else if (mChannels.contains(p.channel) && callBack != null) {
						callBack.onRetrive(new ProjoList(p.datas));
					}
					return;
				}
				// A new Transaction for each packet, given its config and context, then the main
				// handler, then the data.
				Transaction t = module.createTransaction();
				t.onCreate(p.config, mContext);
				t.setHandler(mMain);
				t.onStart(p.datas);
			}
		});
	}

	/** Runs on the sender thread only; a socket that is no longer the link is ignored. */
	private void closeLink(BluetoothSocket socket, boolean always) {
		// Compared by identity, so a socket from an earlier connect leaves the current link alone.
		boolean wasLink = socket != null && socket == mSocket;
		if (wasLink) {
			mSocket = null;
			sConnected = false;
			// Open channels do not survive the link; a reconnect starts with none.
			mChannels.clear();
			try {
				mOut.close();
			} catch (IOException ignored) {
			}
			close(socket);
		}
		// forceDisconnect reports STATE_OFF even with no link, using the locked address.
		if (wasLink || always) {
			notifyState(false, wasLink ? mAddress : getLockedAddress());
		}
	}

	private static void close(BluetoothSocket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Broadcasts the state first, then calls onConnectivityStateChange on every module in
	 * registration order, followed by onInit when the link came up.
	 */
	private void notifyState(final boolean on, final String address) {
		mMain.post(new Runnable() {
			public void run() {
				Intent intent = new Intent("receiver.action.STATE_CHANGE");
				intent.putExtra("extra_state", on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
				intent.putExtra("extra_address", address);
				mContext.sendBroadcast(intent);
				for (Module m : modules()) {
					m.onConnectivityStateChange(on);
					if (on) {
						m.onInit();
					}
				}
			}
		});
	}
}
