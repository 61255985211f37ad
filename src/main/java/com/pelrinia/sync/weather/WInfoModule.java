/*
 * Registers a sync module under the id "WEATHER". Its lifecycle hooks all pass straight to the
 * base Module, and it hands the base class a new WeatherTransaction on each createTransaction
 * call.
 */
package com.pelrinia.sync.weather;

import android.content.Context;

import com.pelrinia.sync.Transaction;

public class WInfoModule extends com.pelrinia.sync.Module {
	public WInfoModule() {
		super("WEATHER");
	}

	@Override
	protected void onFeatureStateChange(String featureId, boolean enable) {
		super.onFeatureStateChange(featureId, enable);
	}

	@Override
	protected void onClear(String address) {
		super.onClear(address);
	}

	@Override
	protected void onConnectivityStateChange(boolean connectState) {
		super.onConnectivityStateChange(connectState);
	}

	@Override
	protected void onCreate(Context ct) {
		super.onCreate(ct);
	}

	@Override
	protected void onInit() {
		super.onInit();
	}

	@Override
	protected Transaction createTransaction() {
		return new WeatherTransaction();
	}
}
