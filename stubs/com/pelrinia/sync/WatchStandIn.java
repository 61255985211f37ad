// Stand-in for the watch, a device that can't be had here: it plays the watch's end of the RFCOMM
// link over the socket's streams. It records what arrives (each module's projos, channel frames,
// files into a folder), sends to a phone module what its caller tells it, and answers the SYSTEM
// module's remote calls and the app manager's free-space query from its own state.
package com.pelrinia.sync;

import com.pelrinia.sync.appmanager.AppManagerModule;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;
import com.pelrinia.sync.data.RemoteParcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class WatchStandIn {
	/** What arrived for one module: its projos, or a channel's frame. */
	public static class Received {
		public final String module;
		public final ArrayList<Projo> projos;
		public final UUID channel;

		Received(String module, ArrayList<Projo> projos, UUID channel) {
			this.module = module;
			this.projos = projos;
			this.channel = channel;
		}
	}

	public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	public final Set<UUID> channels = Collections.synchronizedSet(new HashSet<UUID>());
	public final File filesDir;
	public volatile long freeSpace = 64L * 1024 * 1024;
	public volatile boolean unbound;
	private final ObjectOutputStream mOut;

	public WatchStandIn(final InputStream fromPhone, OutputStream toPhone, File filesDir) throws IOException {
		this.filesDir = filesDir;
		filesDir.mkdirs();
		mOut = new ObjectOutputStream(toPhone);
		mOut.flush();
		new Thread("watch-stand-in") {
			public void run() {
				try {
					ObjectInputStream in = new ObjectInputStream(fromPhone);
					while (true) {
						handle((DefaultSyncManager.Packet) in.readObject());
					}
				} catch (Exception e) {
					System.out.println("watch stand-in: link ended: " + e);
				}
			}
		}.start();
	}

	private void handle(DefaultSyncManager.Packet p) throws IOException {
		String module = p.config.getModule();
		if (p.file != null) {
			FileOutputStream out = new FileOutputStream(new File(filesDir, p.file.name), true);
			out.write(p.chunk);
			out.close();
			return;
		}
		if (p.channel != null) {
			if (p.closeChannel) {
				channels.remove(p.channel);
			} else if (channels.contains(p.channel)) {
				received.add(new Received(module, p.datas, p.channel));
			}
			return;
		}
		received.add(new Received(module, p.datas, null));
		for (Projo projo : p.datas) {
			if ("SYSTEM".equals(module) && projo.get(SystemTransaction.CallColumn.service) != null
					&& !Boolean.TRUE.equals(projo.get(SystemTransaction.CallColumn.reply))) {
				answerCall(projo);
			} else if ("app_manager".equals(module)
					&& Integer.valueOf(AppManagerModule.GET_AVAIL_SIZE).equals(projo.get(AppManagerModule.AppColumn.cmd))) {
				Projo answer = new DefaultProjo(EnumSet.allOf(AppManagerModule.AppColumn.class),
						ProjoType.DATA);
				answer.put(AppManagerModule.AppColumn.cmd, AppManagerModule.AVAIL_SIZE);
				answer.put(AppManagerModule.AppColumn.size, freeSpace);
				send("app_manager", answer);
			}
		}
	}

	/** The watch's RemoteChannelManagerService: listens on a channel, or forgets the phone. */
	private void answerCall(Projo call) throws IOException {
		String service = (String) call.get(SystemTransaction.CallColumn.service);
		int what = (Integer) call.get(SystemTransaction.CallColumn.what);
		RemoteParcel parcel = (RemoteParcel) call.get(SystemTransaction.CallColumn.parcel);
		RemoteParcel answer;
		if (what == RemoteChannelManagerImpl.LISTEN) {
			channels.add((UUID) parcel.get(1));
			answer = new RemoteParcel(true);
		} else {
			unbound = true;
			answer = new RemoteParcel();
		}
		send("SYSTEM", SystemTransaction.call(service, what, answer, true));
	}

	/** Sends projos to the phone's module of that name. */
	public synchronized void send(String module, Projo... projos) throws IOException {
		mOut.writeObject(new DefaultSyncManager.Packet(new Config(module),
				new ArrayList<Projo>(Arrays.asList(projos))));
		mOut.reset();
		mOut.flush();
	}

	/** The projo lists that arrived for a module, in order. */
	public List<ArrayList<Projo>> projos(String module) {
		ArrayList<ArrayList<Projo>> out = new ArrayList<ArrayList<Projo>>();
		synchronized (received) {
			for (Received r : received) {
				if (r.module.equals(module) && r.channel == null) {
					out.add(r.projos);
				}
			}
		}
		return out;
	}

	/** Drops the link from the watch's side. */
	public void close() throws IOException {
		mOut.close();
	}
}
