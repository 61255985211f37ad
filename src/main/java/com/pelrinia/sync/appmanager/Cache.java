/*
 * Callbacks that receive SyncData for the full and installed app lists, and for single app
 * changes, installs and uninstalls.
 */
package com.pelrinia.sync.appmanager;

import com.pelrinia.sync.services.SyncData;

public interface Cache {
	public void onGetAllAppInfos(SyncData[] appInfos);

	public void onGetInstallAppInfos(SyncData[] appInfos);

	public void onChangeAllApp(SyncData appInfo);

	public void onChangeInstallApp(SyncData appInfo);

	public void onInstallApp(SyncData appInfo);

	public void onUnInstallApp(SyncData appInfo);

	public void onInstallOneAllApp(SyncData appInfo);

	public void onUnInstallOneAllApp(SyncData appInfo);
}
