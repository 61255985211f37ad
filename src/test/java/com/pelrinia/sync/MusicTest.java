/*
 * Tests the music link in both directions. The player's state broadcasts become musicsync requests
 * to the watch. The watch's commands become key down and up media-button broadcasts aimed at the
 * chosen player, or volume steps on the music stream.
 */
package com.pelrinia.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;
import com.pelrinia.sync.musicsync.MusicColumn;

import org.junit.Test;

import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class MusicTest extends SyncTestCase {
	/**
	 * The chosen player's package, which the command test saves in prefs and gives a launcher
	 * activity.
	 */
	private static final String PLAYER = "com.example.player";

	@Test
	public void thePlayersStateReachesTheWatch() {
		WatchStandIn watch = link();
		// A play-state broadcast with playing true reaches the watch as cmd -1 with the track and
		// artist; a metachanged broadcast with isplaying false follows as cmd -2.
		app.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("artist", "Artist")
				.putExtra("album", "Album").putExtra("track", "Track").putExtra("playing", true));
		waitFor("the state", () -> !watch.projos("musicsync").isEmpty());
		Projo state = watch.projos("musicsync").get(0).get(0);
		assertEquals(-1, state.get(MusicColumn.cmd));
		assertEquals("Track", state.get(MusicColumn.trackTitle));
		assertEquals("Artist", state.get(MusicColumn.artist));
		app.sendBroadcast(new Intent("com.htc.music.metachanged").putExtra("isplaying", false));
		waitFor("the pause", () -> watch.projos("musicsync").size() == 2);
		assertEquals(-2, watch.projos("musicsync").get(1).get(0).get(MusicColumn.cmd));
	}

	/**
	 * Counts media-button broadcasts before sending, waits for exactly two more, the key down and
	 * up, and returns those two.
	 */
	private List<Intent> command(WatchStandIn watch, int cmd) throws Exception {
		Projo projo = new DefaultProjo(EnumSet.allOf(MusicColumn.class), ProjoType.DATA);
		projo.put(MusicColumn.cmd, cmd);
		int before = broadcasts(Intent.ACTION_MEDIA_BUTTON).size();
		watch.send("musicsync", projo);
		waitFor("command " + cmd, () -> broadcasts(Intent.ACTION_MEDIA_BUTTON).size() == before + 2);
		return broadcasts(Intent.ACTION_MEDIA_BUTTON).subList(before, before + 2);
	}

	/** Down then up; play and pause send one Intent twice, which the host records as one object. */
	private static void assertKeys(List<Intent> keys, int code) {
		KeyEvent down = keys.get(0).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		KeyEvent up = keys.get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		assertEquals(PLAYER, keys.get(0).getPackage());
		// When both entries are the same object, its key extra holds the up event, so the first
		// entry also reads ACTION_UP.
		assertEquals(keys.get(0) == keys.get(1) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, down.getAction());
		assertEquals(KeyEvent.ACTION_UP, up.getAction());
		assertEquals(code, down.getKeyCode());
		assertEquals(code, up.getKeyCode());
	}

	@Test
	public void theWatchsCommandsReachTheChosenPlayer() throws Exception {
		// The player is chosen through the remote_music_propties prefs, and the launcher entry
		// lets the play command start it.
		app.getSharedPreferences("remote_music_propties", Context.MODE_PRIVATE).edit()
				.putString("packagename", PLAYER).commit();
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = PLAYER;
		launcher.activityInfo.name = PLAYER + ".Main";
		org.robolectric.Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PLAYER), launcher);
		WatchStandIn watch = link();

		// Commands -1 to -4 map to play, pause, next and previous; play also launches the player's
		// main activity.
		assertKeys(command(watch, -1), KeyEvent.KEYCODE_MEDIA_PLAY);
		Intent launched = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(PLAYER, launched.getComponent().getPackageName());
		assertKeys(command(watch, -2), KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertKeys(command(watch, -3), KeyEvent.KEYCODE_MEDIA_NEXT);
		assertKeys(command(watch, -4), KeyEvent.KEYCODE_MEDIA_PREVIOUS);

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// From 5, cmd -13 raises the music stream one step to 6, and -14 lowers it back to 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		Projo up = new DefaultProjo(EnumSet.allOf(MusicColumn.class), ProjoType.DATA);
		up.put(MusicColumn.cmd, -13);
		watch.send("musicsync", up);
		waitFor("louder", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
		Projo down = new DefaultProjo(EnumSet.allOf(MusicColumn.class), ProjoType.DATA);
		down.put(MusicColumn.cmd, -14);
		watch.send("musicsync", down);
		waitFor("quieter", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
	}
}
