package com.pelrinia.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher does: SyncApp, then LogIn, following the
 * screens it opens, with the watch stand-in at the far end of the link; prints the screen on top.
 * -Dlocked=ADDRESS starts with that watch address locked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWatchDevice.class, ShadowWatchDevice.Adapter.class, ShadowTetheringPhone.class, ShadowTetheringPhone.Pan.class})
public class StartApp {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(StartApp.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws ClassNotFoundException {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		String locked = System.getProperty("locked");
		if (locked != null) {
			DefaultSyncManager.getDefault().setLockedAddress(locked, false);
		}
		Activity top = Robolectric.buildActivity(LogIn.class).setup().get();
		Intent next;
		while ((next = shadowOf(top).getNextStartedActivity()) != null) {
			Class<? extends Activity> screen =
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			top = Robolectric.buildActivity(screen, next).setup().get();
		}
		System.out.println("Screen: " + top.getClass().getName());
		print(top.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
