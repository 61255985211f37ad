/*
 * Carries out music commands that arrive as musicsync records. onStart drops batches that are
 * empty or whose first record has no cmd; DealWithMusicCommand then reads that first record's cmd
 * and acts on the player package stored in preferences. If that package has a launch intent and no
 * music is active, it is launched first. Negative codes map to previous, next, pause, play and
 * volume up or down; any other value only triggers the launch.
 */
package com.pelrinia.sync.musicsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.pelrinia.sync.Config;
import com.pelrinia.sync.Transaction;
import com.pelrinia.sync.data.Projo;

import java.util.ArrayList;

public class MusicTransaction extends Transaction {

	private static String TAG = "MusicTransaction";

	private Context mContext;

	private AudioManager mAudioManager;

	/**
	 * Context and AudioManager must be set here before onStart, because DealWithMusicCommand uses
	 * both.
	 */
	public void onCreate(Config config, Context ctx) {
		mContext = ctx;
		mAudioManager=(AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		super.onCreate(config,ctx);
	};
	
	public void setHandler(Handler hander) {
		super.setHandler(hander);
	}
	
	public void onStart(ArrayList<Projo> datas) {
		// Only the first record is checked and acted on here, though the whole list is passed to
		// super.onStart.
		if (datas == null || datas.size() <=0 ||
				datas.get(0) == null ||
				datas.get(0).get(MusicColumn.cmd.key())==null) {
			return;
		}

		DealWithMusicCommand(datas);


		Log.e("musicdbg","datas:" + datas.get(0).get(MusicColumn.cmd.key()));
		super.onStart(datas);
	}
		
	private void DealWithMusicCommand(ArrayList<Projo> datas)
	{
		SharedPreferences prefs = mContext.getSharedPreferences("remote_music_propties", Context.MODE_PRIVATE);
		// The target player comes from the "remote_music_propties" preferences, with a fixed
		// default package when none is stored.
		String appName = prefs.getString("packagename", "com.google.android.music");

		// Unboxing cast: a cmd stored as any type other than Integer throws a ClassCastException.
		int cmd = (Integer) datas.get(0).get(MusicColumn.cmd.key());
		Log.d(TAG, "44444retrive data cmd:" + cmd);
		Intent intent1 = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(appName);
		// The launch runs before any key event is sent, and is skipped while audio is already
		// active.
		if (intent != null && !mAudioManager.isMusicActive()) {
			mContext.startActivity(intent);
		}
		
		// Codes: -4 previous, -3 next, -2 pause, -1 play, -13 volume up, -14 volume down; any
		// other value falls through with no action.
		switch (cmd) {
		
		case -4:
			broadcastMediaKeyIntents(mContext, KeyEvent.KEYCODE_MEDIA_PREVIOUS, appName);

			break;

		case -3:
			broadcastMediaKeyIntents(mContext, KeyEvent.KEYCODE_MEDIA_NEXT, appName);

			break;

		case -2:
			// Pause and play reuse one intent and replace its key event extra between the down and
			// up sends; unlike broadcastMediaKeyIntents, these events carry no event times.
			KeyEvent keyEventDOWN = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE); 
			intent1.putExtra(Intent.EXTRA_KEY_EVENT, keyEventDOWN); 
			intent1.setPackage(appName); 
			mContext.sendBroadcast(intent1, null);

			KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE); 
			intent1.putExtra(Intent.EXTRA_KEY_EVENT, keyEventUp); 
			intent1.setPackage(appName); 
			mContext.sendBroadcast(intent1, null);
			break;
		case -1:
			keyEventDOWN = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY); 
			intent1.putExtra(Intent.EXTRA_KEY_EVENT, keyEventDOWN); 
			intent1.setPackage(appName); 
			mContext.sendBroadcast(intent1, null);

			keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY); 
			intent1.putExtra(Intent.EXTRA_KEY_EVENT, keyEventUp); 
			intent1.setPackage(appName); 
			mContext.sendBroadcast(intent1, null);
			break;
		case -13 :
			// The flags show the system volume UI without the feedback sound or vibration.
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			break;
		case -14:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			break;
		}

	}
	
	/**
	 * Sends a down event and then an up event for keyCode to appName, each in its own intent, both
	 * stamped with the same uptime and a repeat count of 0.
	 */
	public static void broadcastMediaKeyIntents(Context context, int keyCode, String appName) {
		final long eventtime = SystemClock.uptimeMillis();
		Intent media = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		final KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
				KeyEvent.ACTION_DOWN, keyCode, 0);
		media.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
		media.setPackage(appName);
		context.sendBroadcast(media, null);

		media = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		final KeyEvent upEvent = new KeyEvent(eventtime, eventtime,
				KeyEvent.ACTION_UP, keyCode, 0);
		media.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		media.setPackage(appName);
		context.sendBroadcast(media, null);
	}
}
