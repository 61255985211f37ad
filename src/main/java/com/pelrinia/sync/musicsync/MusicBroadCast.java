/*
 * Turns music player state broadcasts into a musicsync data record and submits it through the
 * default sync manager. The record's cmd is -1 when playing and -2 otherwise, and album, artist
 * and track are copied from the intent extras. The playing flag comes from a "playing" extra,
 * overridden by "playstate" for the stock play-state action and by "isplaying" for the two vendor
 * actions.
 */
package com.pelrinia.sync.musicsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrinia.sync.Config;
import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;

import java.util.EnumSet;

public class MusicBroadCast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The record is built over every MusicColumn key as DATA.
		Projo projo = new DefaultProjo(EnumSet.allOf(MusicColumn.class), ProjoType.DATA);
		boolean isPlaying = intent.getBooleanExtra("playing", false);
		projo.put(MusicColumn.cmd,isPlaying?-1:-2);

		String action = intent.getAction();
		Log.i("MusicBroadCast","Intent: "+intent.toString() 
				+ " Extra: " + intent.getExtras().toString());

		if(action.equals("com.android.music.playstatechanged")){
			isPlaying = intent.getBooleanExtra("playstate", isPlaying);
			projo.put(MusicColumn.cmd,isPlaying?-1:-2);
		}

		// Unlike the stock case, a missing "isplaying" extra means not playing and does not keep
		// the earlier value.
		if(action.equals("com.htc.music.playstatechanged") ||
				action.equals("com.htc.music.metachanged")){
			boolean isPlay = intent.getBooleanExtra("isplaying", false);
			projo.put(MusicColumn.cmd, isPlay?-1:-2);
		}
		// A missing extra puts null into the record for that column.
		projo.put(MusicColumn.albumTitle, intent.getStringExtra("album"));
		projo.put(MusicColumn.artist, intent.getStringExtra("artist"));
		projo.put(MusicColumn.trackTitle, intent.getStringExtra("track"));

		DefaultSyncManager.getDefault().request(new Config("musicsync"), projo);
	}

}
