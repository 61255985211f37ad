/*
 * Tests the notification feature: the app picker saving and clearing chosen packages, the
 * quiet-hours setting in TimePreference, the picker while the accessibility service is off, and
 * NotificationService forwarding notifications to the watch by mode and quiet hours. Settings pass
 * through the shared preferences file that prefs() opens. TimePreference also keeps the quiet
 * hours in static fields, which restoreQuietHours puts back after each test.
 */
package com.pelrinia.sync;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pelrinia.sync.notifier.ApplicationAdapter;
import com.pelrinia.sync.notifier.NotificationActivity;
import com.pelrinia.sync.notifier.NotificationColumn;
import com.pelrinia.sync.notifier.NotificationConstants;
import com.pelrinia.sync.notifier.NotificationService;
import com.pelrinia.sync.notifier.SettingsActivity;
import com.pelrinia.sync.notifier.TimePreference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends SyncTestCase {

	private SharedPreferences prefs() {
		// The package's default preferences file, where the picker, the settings screen and the
		// service tests' values are checked or set.
		return app.getSharedPreferences("com.pelrinia.sync_preferences", Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Registers a minimal package whose application name is the package name, so that the picker
	 * can list it.
	 */
	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Turns accessibility on with NotificationService listed; without this the picker shows the
	 * accessibility notice instead.
	 */
	private void enableService() {
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.pelrinia.sync/com.pelrinia.sync.notifier.NotificationService");
	}

	/**
	 * The static quiet hours outlive a test, so this restores 22:00 to 07:00 with the start time
	 * selected.
	 */
	@After
	public void restoreQuietHours() {
		TimePreference.start_time_hour = 22;
		TimePreference.start_time_min = 0;
		TimePreference.end_time_hour = 7;
		TimePreference.end_time_min = 0;
		TimePreference.select_start_time_set = true;
	}

	@Test
	public void chosenAppsAreSavedClearedAndTheSettingsKeepTheQuietHours() {
		install("com.example.mail");
		install("com.example.chat");
		enableService();
		NotificationActivity picker = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		ListView list = picker.findViewById(R.id.the_app_list);
		waitFor("the apps", () -> list.getAdapter() != null);
		ApplicationAdapter adapter = (ApplicationAdapter) list.getAdapter();
		// Only the installed example apps get checked; any other app in the list stays unchosen.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).packageName.startsWith("com.example.")) {
				((CheckBox) adapter.getView(i, null, list).findViewById(R.id.item_checkbox)).performClick();
			}
		}
		shadowOf(picker).clickMenuItem(R.id.action_go_back);
		// Going back saves the chosen packages comma-joined, with chat ahead of mail even though
		// mail was installed first.
		assertEquals("com.example.chat,com.example.mail", prefs().getString("pref_package_list", null));

		// Clear asks for confirmation; after the positive button and an idle looper, the adapter's
		// selection is empty.
		shadowOf(picker).clickMenuItem(R.id.action_clear);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(adapter.mSeletedList.isEmpty());

		picker = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		shadowOf(picker).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TimePreference quiet = (TimePreference) settings.findPreference("pref_quiet_time");
		assertEquals("Quiet from 22:00 to 07:00", quiet.getSummary().toString());
		// The dialog opens on the start time; confirming 21:30 updates both the summary and the
		// static start hour.
		quiet.performClick(settings.getPreferenceScreen());
		android.widget.TimePicker time = ShadowDialog.getLatestDialog().findViewById(R.id.timePicker1);
		time.setHour(21);
		time.setMinute(30);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Quiet from 21:30 to 07:00", quiet.getSummary().toString());
		assertEquals(21, TimePreference.start_time_hour);

		// After the statics are reset to 22:00, a new screen still shows 21:30, so the summary
		// comes from the stored preference.
		restoreQuietHours();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		quiet = (TimePreference) settings.findPreference("pref_quiet_time");
		assertEquals("Quiet from 21:30 to 07:00", quiet.getSummary().toString());
		quiet.performClick(settings.getPreferenceScreen());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// Row 1 selects the end time, as the summary's change from 07:00 to 05:00 shows.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		time = ShadowDialog.getLatestDialog().findViewById(R.id.timePicker1);
		time.setHour(5);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Quiet from 21:30 to 05:00", quiet.getSummary().toString());
	}

	@Test
	public void withTheServiceOffTheActivityShowsTheAccessibilityButton() {
		// With the service off, exactly one picker thread waits for it however often the activity
		// pauses and resumes, and that thread ends after destroy.
		long waiting = observers();
		ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
		NotificationActivity picker = controller.get();
		assertEquals(View.VISIBLE, picker.findViewById(R.id.accessibility_off_notify_text).getVisibility());
		assertFalse(picker.findViewById(R.id.the_app_list).isEnabled());
		controller.pause().resume().pause().resume();
		assertEquals("one thread waits for the service", waiting + 1, observers());
		controller.pause().stop().destroy();
		waitFor("the waiting thread's end", () -> observers() == waiting);
	}

	/** The live threads of NotificationActivity's own. */
	private static long observers() {
		// A thread counts when its class name starts with NotificationActivity's name and a dollar
		// sign, that is, when it is one of that class's nested classes.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(NotificationActivity.class.getName() + "$")).count();
	}

	private void post(NotificationService service, String pkg, String text) {
		// Builds the event NotificationService handles: a notification state change for pkg, with
		// an empty Notification and the given text.
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(pkg);
		event.setParcelableData(new Notification());
		event.getText().add(text);
		service.onAccessibilityEvent(event);
	}

	private int sent(WatchStandIn watch) {
		// NotificationModule's own list on link-up is the first NOTIFIER request
		return watch.projos("NOTIFIER").size() - 1;
	}

	@Test
	public void aChosenAppsNotificationReachesTheWatchAsTheModeAndQuietHoursSay() throws Exception {
		WatchStandIn watch = link();
		waitFor("the module's list", () -> sent(watch) == 0);
		// Only mail is chosen, so chat's post is dropped; the next count reaching 2 with "Hi"
		// confirms this.
		prefs().edit().putString("pref_package_list", "com.example.mail").commit();
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

		post(service, "com.example.mail", "New mail");
		waitFor("the notification", () -> sent(watch) == 1);
		assertEquals("com.example.mail", watch.projos("NOTIFIER").get(1).get(0).get(NotificationColumn.package_name));
		assertEquals("New mail", watch.projos("NOTIFIER").get(1).get(0).get(NotificationColumn.notification_data));
		post(service, "com.example.chat", "not chosen");

		// Exclude mode inverts the list: mail is dropped and chat is sent.
		prefs().edit().putInt("pref_mode", NotificationConstants.Mode.EXCLUDE.ordinal()).commit();
		post(service, "com.example.mail", "excluded");
		post(service, "com.example.chat", "Hi");
		waitFor("the other app's notification", () -> sent(watch) == 2);
		assertEquals("Hi", watch.projos("NOTIFIER").get(2).get(0).get(NotificationColumn.notification_data));

		// The first quiet window covers the current hour, and the modulo wraps it, so at 23 it is
		// 23:00-00:00; the second window starts an hour later, at 00:00-01:00, so only the second
		// post gets through.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		prefs().edit().putString("pref_quiet_time", String.format("%02d:00-%02d:00", hour, (hour + 1) % 24))
				.putBoolean("pref_quiet_enabled", true).commit();
		post(service, "com.example.chat", "quiet");
		prefs().edit().putString("pref_quiet_time", String.format("%02d:00-%02d:00", (hour + 1) % 24, (hour + 2) % 24)).commit();
		post(service, "com.example.chat", "not quiet");
		waitFor("the notification outside the quiet hours", () -> sent(watch) == 3);
		assertEquals("not quiet", watch.projos("NOTIFIER").get(3).get(0).get(NotificationColumn.notification_data));
		// Off mode with quiet hours disabled sends nothing; the sleep and a wait that is met at
		// once let any late send show before the count is checked at 3.
		prefs().edit().putInt("pref_mode", NotificationConstants.Mode.OFF.ordinal())
				.putBoolean("pref_quiet_enabled", false).commit();
		post(service, "com.example.chat", "off");
		Thread.sleep(300);
		waitFor("nothing more", () -> true);
		assertEquals(3, sent(watch));
	}
}
