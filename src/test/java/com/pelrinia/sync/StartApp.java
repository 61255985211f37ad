package com.pelrinia.sync;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher does: SyncApp, then LogIn, following the
 * screens it opens, with the watch stand-in at the far end of the link; prints the screen on top.
 * -Dlocked=ADDRESS starts with that watch address locked, and prints the link it brings up.
 */
public class StartApp extends SyncTestCase {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(System.getProperty("locked") == null ? StartApp.class : Locked.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Config(application = LockedApp.class)
	public static class Locked extends StartApp {
	}

	@Test
	public void launch() throws ClassNotFoundException {
		Activity top = Robolectric.buildActivity(LogIn.class).setup().get();
		Intent next;
		while ((next = shadowOf(top).getNextStartedActivity()) != null) {
			Class<? extends Activity> screen =
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			top = Robolectric.buildActivity(screen, next).setup().get();
		}
		System.out.println("Screen: " + top.getClass().getName());
		print(top.getWindow().getDecorView());
		if (DefaultSyncManager.getDefault().hasLockedAddress()) {
			waitFor("the link", DefaultSyncManager::isConnect);
			System.out.println("Linked to " + DefaultSyncManager.getDefault().getLockedAddress());
		}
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
