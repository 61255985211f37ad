/*
 * Base transaction that keeps the config and context from onCreate, an optional handler, and the
 * Projo list passed to onStart; subclasses reach the context through mContext.
 */
package com.pelrinia.sync;

import android.content.Context;
import android.os.Handler;

import com.pelrinia.sync.data.Projo;

import java.util.ArrayList;

public class Transaction {
	private Config mConfig;
	private ArrayList<Projo> mDatas;
	private Handler mHandler;
	protected Context mContext;
	
	public void onCreate(Config config, Context context) {
		LogTag.Tran.d("Transaction onCreated.");
		mConfig = config;
		mContext = context;
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void onStart(ArrayList<Projo> datas) {
		LogTag.Tran.d("Transaction onStarted.");
		mDatas = datas;
	}
}
