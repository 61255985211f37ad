/*
 * A singleton module named "app_manager" that registers itself with the sync manager the first
 * time getInstance is called. Every projo from the watch carries one of the command numbers, and
 * the module's transaction routes it. AVAIL_SIZE stores the free space in PhoneCommon, the two
 * list commands replace AppCache's maps, and the other commands add or remove one app there.
 */
package com.pelrinia.sync.appmanager;

import android.content.Context;

import com.pelrinia.sync.Column;
import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.Module;
import com.pelrinia.sync.Transaction;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.services.SyncData;

import java.util.ArrayList;

/**
 * The "app_manager" module: APK files go to the watch under its name, and the watch's answers
 * reach AppCache and PhoneCommon.
 */
public class AppManagerModule extends Module {
	/**
	 * Command numbers in the cmd column. GET_AVAIL_SIZE is the query sent to the watch; the others
	 * are handled by the transaction below.
	 */
	public static final int GET_AVAIL_SIZE = 0;
	public static final int AVAIL_SIZE = 1;
	public static final int ALL_APPS = 2;
	public static final int INSTALLED_APPS = 3;
	public static final int CHANGE_ALL_APP = 4;
	public static final int CHANGE_INSTALLED_APP = 5;
	public static final int INSTALL_APP = 6;
	public static final int UNINSTALL_APP = 7;
	public static final int INSTALL_ONE_ALL_APP = 8;
	public static final int UNINSTALL_ONE_ALL_APP = 9;

	/**
	 * cmd is in every projo; size comes with AVAIL_SIZE, apps with the two list commands, and app
	 * with the single-app commands.
	 */
	public enum AppColumn implements Column {
		cmd(Integer.class), size(Long.class), apps(SyncData[].class), app(SyncData.class);

		private final Class<?> mClass;

		AppColumn(Class<?> c) {
			mClass = c;
		}

		public String key() {
			return name();
		}

		public Class type() {
			return mClass;
		}
	}

	private static AppManagerModule sInstance;

	private AppManagerModule() {
		super("app_manager");
	}

	/**
	 * The context is not used. Registration needs DefaultSyncManager.init to have run already,
	 * because getDefault is called here.
	 */
	public static synchronized AppManagerModule getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppManagerModule();
			DefaultSyncManager.getDefault().registModule(sInstance);
		}
		return sInstance;
	}

	@Override
	protected void onCreate(Context context) {
		// Gives the cache the context it needs for its broadcasts.
		AppCache.getInstance().mContext = context;
	}

	@Override
	protected Transaction createTransaction() {
		return new Transaction() {
			@Override
			public void onStart(ArrayList<Projo> datas) {
				super.onStart(datas);
				AppCache cache = AppCache.getInstance();
				for (Projo p : datas) {
					// Both values are read for every projo, and the one the command does not use
					// is left unused.
					SyncData app = (SyncData) p.get(AppColumn.app);
					SyncData[] apps = (SyncData[]) p.get(AppColumn.apps);
					// Numbers with no case, GET_AVAIL_SIZE among them, are ignored.
					switch ((Integer) p.get(AppColumn.cmd)) {
					case AVAIL_SIZE:
						PhoneCommon.available_space = (Long) p.get(AppColumn.size);
						break;
					case ALL_APPS:
						cache.onGetAllAppInfos(apps);
						break;
					case INSTALLED_APPS:
						cache.onGetInstallAppInfos(apps);
						break;
					case CHANGE_ALL_APP:
						cache.onChangeAllApp(app);
						break;
					case CHANGE_INSTALLED_APP:
						cache.onChangeInstallApp(app);
						break;
					case INSTALL_APP:
						cache.onInstallApp(app);
						break;
					case UNINSTALL_APP:
						cache.onUnInstallApp(app);
						break;
					case INSTALL_ONE_ALL_APP:
						cache.onInstallOneAllApp(app);
						break;
					case UNINSTALL_ONE_ALL_APP:
						cache.onUnInstallOneAllApp(app);
						break;
					default:
						break;
					}
				}
			}
		};
	}
}
