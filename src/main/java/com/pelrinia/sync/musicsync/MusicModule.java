/*
 * Registers the musicsync module. It supplies MusicTransaction for transactions and, on creation,
 * a MusicBroadCast receiver for stock and vendor play-state and metadata actions. Its other
 * lifecycle callbacks only pass through to Module.
 */
package com.pelrinia.sync.musicsync;

import android.content.Context;
import android.content.IntentFilter;

import com.pelrinia.sync.Module;
import com.pelrinia.sync.Transaction;

public class MusicModule extends Module {
	public MusicModule() {
		super("musicsync");
	}

	protected void onFeatureStateChange(String feature, boolean enabled){
		super.onFeatureStateChange(feature, enabled);
	}
	
	protected void onInit() {
		super.onInit();
		init();
	}
	
	protected void onClear(String address) {
		super.onClear(address);
	}
	
	protected void onConnectivityStateChange(boolean connected) {
		super.onConnectivityStateChange(connected);
	}
	
	protected Transaction createTransaction() {
		return  new MusicTransaction();
	}
	protected void onCreate(Context ctx) {
		super.onCreate(ctx);
		IntentFilter filter = new IntentFilter("com.android.music.playstatechanged");
		filter.addAction("com.android.music.metachanged");
		filter.addAction("com.htc.music.playstatechanged");
		filter.addAction("com.htc.music.metachanged");
		// A new receiver is registered on every onCreate call, and no reference to it is kept.
		ctx.registerReceiver(new MusicBroadCast(), filter);
	}
	
	private void init(){
	}
}
