/*
 * Checks where LogIn sends the user: it finishes at once, then starts ConnectActivity when no
 * watch address is locked, or Settings when one is.
 */
package com.pelrinia.sync;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends SyncTestCase {

	/**
	 * Runs LogIn through its full setup and returns the Intent it started.
	 */
	private Intent launch() {
		Activity login = Robolectric.buildActivity(LogIn.class).setup().get();
		assertTrue(login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void withoutLockedAddressLogInOpensConnectActivity() {
		assertEquals(ConnectActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void withLockedAddressLogInOpensSettings() {
		DefaultSyncManager.getDefault().setLockedAddress(WATCH, false);
		assertEquals(Settings.class.getName(), launch().getComponent().getClassName());
	}
}
