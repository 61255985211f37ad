package com.pelrinia.sync;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinia.sync.appmanager.AppManagerActivity;
import com.pelrinia.sync.appmanager.AppManagerModule;
import com.pelrinia.sync.appmanager.PhoneCommon;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;
import com.pelrinia.sync.services.SyncData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = AppManagerTest.Storage.class)
public class AppManagerTest extends SyncTestCase {

	/** The phone's shared storage: the host gives no legacy path, so it is the external one. */
	@Implements(Environment.class)
	public static class Storage extends ShadowEnvironment {
		@Implementation
		protected static File getLegacyExternalStorageDirectory() {
			return Environment.getExternalStorageDirectory();
		}
	}

	private File apk(String name, String pkg, String label, int size) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 7);
		}
		Files.write(file.toPath(), data);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.2";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), info);
		return file;
	}

	/** Opens the app manager and returns its list once both APKs show. */
	private ListView open() {
		AppManagerActivity screen = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.list_appInfo);
		waitFor("the APKs", () -> list.getAdapter().getCount() == 2);
		return list;
	}

	private Button button(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (label.equals(((TextView) row.findViewById(R.id.app_title)).getText().toString())) {
				return row.findViewById(R.id.app_installinfo);
			}
		}
		throw new AssertionError(label);
	}

	private void install(ListView list, String label) {
		button(list, label).performClick();
		waitFor("the free space", () -> PhoneCommon.available_space != -1 || !DefaultSyncManager.isConnect());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void anApkTheWatchLacksIsSentWithProgress() throws Exception {
		File chat = apk("chat.apk", "com.example.chat", "Chat", 30000);
		apk("mail.apk", "com.example.mail", "Mail", 2048);
		WatchStandIn watch = link();
		SyncData mail = new SyncData();
		mail.putString("packageName", "com.example.mail");
		Projo installed = new DefaultProjo(EnumSet.allOf(AppManagerModule.AppColumn.class), ProjoType.DATA);
		installed.put(AppManagerModule.AppColumn.cmd, AppManagerModule.INSTALLED_APPS);
		installed.put(AppManagerModule.AppColumn.apps, new SyncData[] {mail});
		watch.send("app_manager", installed);
		ListView list = open();
		waitFor("mail marked installed", () -> !button(list, "Mail").isEnabled());
		assertEquals(app.getString(R.string.installed), button(list, "Mail").getText().toString());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.app_version)).getText().toString().endsWith("1.2"));
		assertEquals("2.00K", ((TextView) button(list, "Mail").getRootView().findViewById(R.id.app_size)).getText());

		install(list, "Chat");
		File got = new File(watch.filesDir, "chat.apk");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the whole APK", () -> got.length() == chat.length() && shadowOf(nm).getNotification(997) != null
				&& "send finished".equals(String.valueOf(shadowOf(nm).getNotification(997).extras
						.getCharSequence(Notification.EXTRA_TEXT))));
		assertArrayEquals(Files.readAllBytes(chat.toPath()), Files.readAllBytes(got.toPath()));
	}

	@Test
	public void tooLittleSpaceOrNoLinkSendsNothing() throws Exception {
		apk("chat.apk", "com.example.chat", "Chat", 30000);
		apk("mail.apk", "com.example.mail", "Mail", 2048);
		ListView list = open();
		install(list, "Chat");
		assertEquals(app.getString(R.string.watch_not_connect), ShadowToast.getTextOfLatestToast());

		WatchStandIn watch = link();
		watch.freeSpace = 50000;
		install(list, "Chat");
		assertEquals(app.getString(R.string.watch_no_mem), ShadowToast.getTextOfLatestToast());
		Thread.sleep(200);
		assertFalse(new File(watch.filesDir, "chat.apk").exists());
	}
}
