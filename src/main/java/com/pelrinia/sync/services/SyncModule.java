package com.pelrinia.sync.services;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelrinia.sync.Column;
import com.pelrinia.sync.Config;
import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.Module;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A module that mirrors a content provider's table to the watch: once observed, each row that is
 * new or changed is sent as a projo of this module.
 */
public abstract class SyncModule extends Module {

	public enum MidColumn implements Column {
		row;

		public String key() {
			return name();
		}

		public Class type() {
			return SyncData.class;
		}
	}

	private final MidTableManager mMidTableManager;

	protected SyncModule(String name, Context context, Uri uri, String[] columns) {
		super(name);
		mMidTableManager = new MidTableManager(context, uri, columns);
	}

	public MidTableManager getMidTableManager() {
		return mMidTableManager;
	}

	/** Keeps the rows last read from the provider, keyed by their first column. */
	public class MidTableManager extends ContentObserver {
		private final Context mContext;
		private final Uri mUri;
		private final String[] mColumns;
		private HashMap<String, SyncData> mRows = new HashMap<String, SyncData>();

		MidTableManager(Context context, Uri uri, String[] columns) {
			super(new Handler(Looper.getMainLooper()));
			mContext = context;
			mUri = uri;
			mColumns = columns;
		}

		public void startObserve() {
			mRows = read();
			mContext.getContentResolver().registerContentObserver(mUri, true, this);
		}

		@Override
		public void onChange(boolean selfChange) {
			HashMap<String, SyncData> now = read();
			ArrayList<Projo> changed = new ArrayList<Projo>();
			for (Map.Entry<String, SyncData> e : now.entrySet()) {
				if (!e.getValue().equals(mRows.get(e.getKey()))) {
					Projo projo = new DefaultProjo(EnumSet.allOf(MidColumn.class), ProjoType.DATA);
					projo.put(MidColumn.row, e.getValue());
					changed.add(projo);
				}
			}
			mRows = now;
			if (!changed.isEmpty()) {
				DefaultSyncManager.getDefault().request(new Config(getName()), changed);
			}
		}

		private HashMap<String, SyncData> read() {
			HashMap<String, SyncData> rows = new HashMap<String, SyncData>();
			Cursor c = mContext.getContentResolver().query(mUri, mColumns, null, null, null);
			if (c == null) {
				return rows;
			}
			while (c.moveToNext()) {
				SyncData data = new SyncData();
				for (int i = 0; i < mColumns.length; i++) {
					data.putString(mColumns[i], c.getString(i));
				}
				rows.put(c.getString(0), data);
			}
			c.close();
			return rows;
		}
	}
}
