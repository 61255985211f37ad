/*
 * A singleton that holds two maps from package name to app data, filled from the watch's reports
 * by the app manager module's transaction. A full list replaces a map, and a single report adds or
 * removes one entry. Each change sends the app-list update broadcast once mContext has been set.
 */
package com.pelrinia.sync.appmanager;

import android.content.Context;
import android.content.Intent;

import com.pelrinia.sync.services.SyncData;

import java.util.HashMap;

/**
 * The watch's apps as it reports them, keyed by package name: all of its apps, and those
 * installed on it. Each change is broadcast as "cn.ingenic.appmanager.update.apklist".
 */
public class AppCache implements Cache {
	public static final String PACKAGE_NAME = "packageName";
	private static AppCache sInstance;
	private final HashMap<String, SyncData> mAll = new HashMap<String, SyncData>();
	private final HashMap<String, SyncData> mInstalled = new HashMap<String, SyncData>();
	/**
	 * Set by AppManagerModule.onCreate; while it is null, changes are stored but not broadcast.
	 */
	Context mContext;

	public static synchronized AppCache getInstance() {
		if (sInstance == null) {
			sInstance = new AppCache();
		}
		return sInstance;
	}

	/**
	 * True when either map holds the package.
	 */
	public synchronized boolean pkgIsInstalled(String packageName) {
		return mAll.containsKey(packageName) || mInstalled.containsKey(packageName);
	}

	/**
	 * The map is cleared first, so apps missing from the new list drop out; if a package name
	 * appears twice, the later entry wins.
	 */
	private synchronized void replace(HashMap<String, SyncData> map, SyncData[] apps) {
		map.clear();
		for (SyncData app : apps) {
			map.put(app.getString(PACKAGE_NAME), app);
		}
		changed();
	}

	/**
	 * Adding replaces any entry with the same package name. Removing a name that is not there
	 * changes nothing but still broadcasts.
	 */
	private synchronized void put(HashMap<String, SyncData> map, SyncData app, boolean add) {
		if (add) {
			map.put(app.getString(PACKAGE_NAME), app);
		} else {
			map.remove(app.getString(PACKAGE_NAME));
		}
		changed();
	}

	private void changed() {
		if (mContext != null) {
			mContext.sendBroadcast(new Intent("cn.ingenic.appmanager.update.apklist"));
		}
	}

	public void onGetAllAppInfos(SyncData[] appInfos) {
		replace(mAll, appInfos);
	}

	public void onGetInstallAppInfos(SyncData[] appInfos) {
		replace(mInstalled, appInfos);
	}

	public void onChangeAllApp(SyncData appInfo) {
		put(mAll, appInfo, true);
	}

	public void onChangeInstallApp(SyncData appInfo) {
		put(mInstalled, appInfo, true);
	}

	/**
	 * Installs and changes on the installed list are stored the same way.
	 */
	public void onInstallApp(SyncData appInfo) {
		put(mInstalled, appInfo, true);
	}

	public void onUnInstallApp(SyncData appInfo) {
		put(mInstalled, appInfo, false);
	}

	public void onInstallOneAllApp(SyncData appInfo) {
		put(mAll, appInfo, true);
	}

	public void onUnInstallOneAllApp(SyncData appInfo) {
		put(mAll, appInfo, false);
	}
}
