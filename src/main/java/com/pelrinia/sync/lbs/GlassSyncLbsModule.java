package com.pelrinia.sync.lbs;

import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.pelrinia.sync.Column;
import com.pelrinia.sync.Config;
import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.Module;
import com.pelrinia.sync.Transaction;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The "LBS" module: sends the phone's fixes to the watch, and turns the watch's location on/off
 * request into the "com.pelrinia.sync.lbs.MOCK_CMD" broadcast that BaiduLbsManager acts on.
 */
public class GlassSyncLbsModule extends Module {

	public enum LbsColumn implements Column {
		cmd(Integer.class), latitude(Double.class), longitude(Double.class), address(String.class),
		time(String.class);

		private final Class<?> mClass;

		LbsColumn(Class<?> c) {
			mClass = c;
		}

		public String key() {
			return name();
		}

		public Class type() {
			return mClass;
		}
	}

	private static GlassSyncLbsModule sInstance;

	private GlassSyncLbsModule() {
		super("LBS");
	}

	public static synchronized GlassSyncLbsModule getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GlassSyncLbsModule();
			DefaultSyncManager.getDefault().registModule(sInstance);
		}
		return sInstance;
	}

	public void send_lbs(BDLocation location) {
		Projo projo = new DefaultProjo(EnumSet.allOf(LbsColumn.class), ProjoType.DATA);
		projo.put(LbsColumn.latitude, location.getLatitude());
		projo.put(LbsColumn.longitude, location.getLongitude());
		projo.put(LbsColumn.address, location.getAddrStr());
		projo.put(LbsColumn.time, location.getTime());
		DefaultSyncManager.getDefault().request(new Config("LBS"), projo);
	}

	@Override
	protected Transaction createTransaction() {
		return new Transaction() {
			@Override
			public void onStart(ArrayList<Projo> datas) {
				super.onStart(datas);
				for (Projo p : datas) {
					Object cmd = p.get(LbsColumn.cmd);
					if (cmd != null) {
						Intent intent = new Intent("com.pelrinia.sync.lbs.MOCK_CMD");
						intent.putExtra("cmd", (Integer) cmd);
						mContext.sendBroadcast(intent);
					}
				}
			}
		};
	}
}
