/*
 * Lets the user tick installed applications and saves the ticked package names as one
 * comma-separated string under "pref_package_list" in shared preferences. onResume checks whether
 * this app's accessibility service is on. If it is off, the list is disabled and a polling thread
 * reopens this screen once the service turns on. If it is on, a background thread builds the app
 * list and hands a new ApplicationAdapter to mHandler, which attaches it on the main thread.
 * mPackageList keeps the last loaded or saved string, and leaving through finish or the settings
 * menu compares it with the adapter's selection to offer saving.
 */
package com.pelrinia.sync.notifier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinia.sync.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("NewApi")
public class NotificationActivity extends Activity {

	private ListView mPackageListView;
	private TextView mTaskerNoticeText;
	private Button mAccessibilityErrorText;

	private SharedPreferences sharedPreferences;
	/**
	 * Null until LoadApps or save runs; while it is null, the unsaved-change checks report no
	 * change.
	 */
	private String mPackageList = null;

	private final String TAG = "NotificationActivity";

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mPackageListView.setAdapter((ApplicationAdapter) msg.obj);
				findViewById(android.R.id.empty).setVisibility(View.GONE);
				Log.d("NotificationActivity", "load apps finish.");
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		};
	};

	/**
	 * Started from onResume and from the settings "don't save" path, where reloading replaces the
	 * adapter with one built from saved preferences and so drops unsaved ticks.
	 */
	Runnable mThread = new Runnable() {
		@Override
		public void run() {
			Log.d("NotificationActivity", "load apps start.");
			LoadApps();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package_picker);

		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_package_picker, menu);
		return true;
	}

	/**
	 * Sends every menu selection through onOptionsItemSelected.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return onOptionsItemSelected(item);
	}

	/**
	 * Joins the adapter's non-empty selections with commas in list order, keeping duplicates;
	 * ["a","b"] gives "a,b", and with no adapter or no selection it returns "".
	 */
	private String getSelectedPackags() {
		ApplicationAdapter mApplicationAdapter = (ApplicationAdapter) mPackageListView.getAdapter();
		String selectedPackages = "";
		if (mApplicationAdapter != null) {
			for (String strPackage : mApplicationAdapter.mSeletedList) {
				if (!strPackage.isEmpty()) {
					selectedPackages += strPackage + ",";
				}
			}
		}

		if (!selectedPackages.isEmpty()) {
			selectedPackages = selectedPackages.substring(0, selectedPackages.length() - 1);
		}

		return selectedPackages;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rValue = true;
		Log.i("com.pelrinia.sync", "Selected menu item id: " + String.valueOf(item.getItemId()));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Intent settings = new Intent(this, SettingsActivity.class);

		switch (item.getItemId()) {
			case R.id.action_clear:
				builder.setTitle(R.string.dialog_clear_title);
				builder.setMessage(getString(R.string.dialog_go_back_clear));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonId) {
						ApplicationAdapter mApplicationAdapter = (ApplicationAdapter) mPackageListView.getAdapter();
						if (mPackageListView != null && mApplicationAdapter != null &&
								mApplicationAdapter.mSeletedList != null) {
							// Empties the shared selection and redraws the rows so every checkbox
							// shows unchecked; preferences stay unchanged until save runs.
							mApplicationAdapter.mSeletedList.clear();
							mPackageListView.invalidateViews();
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonId) {
					}
				});
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.show();

				break;

			case R.id.action_settings:
				// Case is ignored but order counts, so a saved "a,b" against a current "b,a"
				// counts as a change.
				boolean changed = mPackageList != null && !mPackageList.equalsIgnoreCase(getSelectedPackags());
				if (changed) {
					builder.setTitle(R.string.dialog_go_back_title);
					builder.setMessage(R.string.dialog_go_back_message);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.dialog_go_back_option_save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int buttonId) {
									save();
									startActivity(settings);
								}
							});
					builder.setNegativeButton(R.string.dialog_go_back_option_nosave,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Choosing not to save reloads the list from preferences in
									// the background before settings opens.
									new Thread(mThread).start();
									startActivity(settings);
								}
							});
					builder.setIcon(android.R.drawable.ic_dialog_alert);

					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					startActivity(settings);
				}
				break;

			case R.id.action_go_back:
				// save updates mPackageList first, so the change check in finish compares against
				// the list just written.
				save();
				finish();
				break;

			default:
				rValue = super.onOptionsItemSelected(item);
				break;
		}
		return rValue;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetched again on each resume; save and LoadApps use this field, so they rely on onResume
		// having run first.
		sharedPreferences = getSharedPreferences("com.pelrinia.sync_preferences", MODE_MULTI_PROCESS);
		// The notice is made visible only here, and save removes this flag from preferences.
		if (sharedPreferences.getBoolean("pref_tasker_set", false)) {
			mTaskerNoticeText.setVisibility(View.VISIBLE);
		}

		checkAccessibilityService();
		// checkAccessibilityService has just set the list's enabled state, so apps load only when
		// the service is on.
		if (findViewById(R.id.the_app_list).isEnabled()) {
			new Thread(mThread).start();
		}
	}

	@Override
	public void finish() {
		// A disabled list means the service was off and nothing was loaded, so the activity closes
		// without asking.
		if (!mPackageListView.isEnabled()) {
			super.finish();
		} else {
			boolean changed = mPackageList != null && !mPackageList.equalsIgnoreCase(getSelectedPackags());

			if (changed) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_go_back_title);
				builder.setMessage(R.string.dialog_go_back_message);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.dialog_go_back_option_save,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {
								save();
								// Calling Activity.finish directly skips this override; calling
								// finish() would run the change check and show the dialog again.
								NotificationActivity.super.finish();
							}
						});
				builder.setNegativeButton(R.string.dialog_go_back_option_nosave,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								NotificationActivity.super.finish();
							}
						});
				builder.setIcon(android.R.drawable.ic_dialog_alert);

				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				super.finish();
			}
		}
	}

	private void initViews() {
		mPackageListView = (ListView) findViewById(R.id.the_app_list);
		mTaskerNoticeText = (TextView) findViewById(R.id.tasker_setup_notice);
		mAccessibilityErrorText = (Button) findViewById(R.id.accessibility_off_notify_text);

		mAccessibilityErrorText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system accessibility settings so the user can turn the service on.
				Intent mAccessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				startActivity(mAccessibilityIntent);
			}
		});
	}

	/** The one thread that waits for the accessibility service; onDestroy ends it. */
	private Thread observerThread;

	/**
	 * Polls every 333 ms until the service reads as enabled, then starts this screen again through
	 * an implicit intent action and stops; the early return keeps at most one poller alive.
	 */
	private void observerAccessibilityService() {
		if (observerThread != null && observerThread.isAlive()) {
			return;
		}
		observerThread = new Thread() {
			@Override
			public void run() {
				super.run();
				while (true) {
					try {
						// An interrupt from onDestroy during this sleep lands in the catch and
						// ends the loop.
						sleep(333);
						if (isAccessibilityServiceEnabled()) {
							Intent intent = new Intent("com.pelrinia.sync.action.NotificationActivity");
							startActivity(intent);
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		};
		observerThread.start();
	}

	@Override
	protected void onDestroy() {
		if (observerThread != null) {
			observerThread.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * Returns true when the global accessibility switch reads 1 and the colon-separated list of
	 * enabled services holds this app's NotificationService, compared without case. For example,
	 * "x/y.A:com.pelrinia.sync/com.pelrinia.sync.notifier.NotificationService" matches on its
	 * second entry. A missing switch setting leaves the value at 0.
	 */
	private boolean isAccessibilityServiceEnabled() {
		int accessibilityEnabled = 0;
		boolean accessibilityFound = false;
		try {
			accessibilityEnabled = Settings.Secure.getInt(getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
		}
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				splitter.setString(settingValue);
				while (splitter.hasNext()) {
					String accessibilityService = splitter.next();

					if (accessibilityService.equalsIgnoreCase(
							"com.pelrinia.sync/com.pelrinia.sync.notifier.NotificationService")) {
						return true;

					}
				}
			}
		}
		return accessibilityFound;
	}

	/**
	 * Sets the list's enabled state, which onResume and finish read later. When the service is off
	 * it also shows the warning button, hides the control list and empty view, and starts the
	 * poller.
	 */
	public void checkAccessibilityService() {

		boolean status = isAccessibilityServiceEnabled();

		if (!status) {
			if (!isAccessibilityServiceEnabled()) {
				observerAccessibilityService();
			}
			if(mAccessibilityErrorText != null){
				mAccessibilityErrorText.setVisibility(View.VISIBLE);
			}
			if (mPackageListView != null) {
				mPackageListView.setEnabled(false);
			}
			Log.i("com.pelrinia.sync", "The accessibility service is NOT on!");
			findViewById(R.id.the_control_list).setVisibility(View.GONE);
			findViewById(android.R.id.empty).setVisibility(View.GONE);
		} else {
			if(mAccessibilityErrorText != null){
				mAccessibilityErrorText.setVisibility(View.GONE);
			}
			if (mPackageListView != null) {
				mPackageListView.setEnabled(true);
			}
			Log.i("com.pelrinia.sync", "The accessibility service is on!");
			findViewById(R.id.the_control_list).setVisibility(View.VISIBLE);
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves the selection whenever the system saves instance state, before the activity may be
	 * stopped.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		save();
		super.onSaveInstanceState(outState);
	}

	/**
	 * Writes the selection in list order with case-sensitive duplicates removed, so ["a","b","a"]
	 * is stored as "a,b". It also sets mPackageList to match and removes "pref_tasker_set" and
	 * "excludeMode". It does nothing when no adapter is attached.
	 */
	public void save() {

		String selectedPackages = "";
		ArrayList<String> tmpArray = new ArrayList<String>();
		ApplicationAdapter mApplicationAdapter = (ApplicationAdapter) mPackageListView.getAdapter();
		if (mPackageListView != null && mApplicationAdapter != null) {
			for (String strPackage : mApplicationAdapter.mSeletedList) {
				if (!strPackage.isEmpty() && !tmpArray.contains(strPackage)) {
					tmpArray.add(strPackage);
					selectedPackages += strPackage + ",";
				}
			}
			tmpArray.clear();

			if (!selectedPackages.isEmpty()) {
				selectedPackages = selectedPackages.substring(0, selectedPackages.length() - 1);
			}
			Log.i("com.pelrinia.sync", "Package list is: "
					+ selectedPackages);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			mPackageList = selectedPackages;
			editor.putString("pref_package_list", selectedPackages);
			editor.remove("pref_tasker_set");
			editor.remove("excludeMode");
			// commit writes synchronously, so the preferences are on disk before the marker file
			// is touched.
			editor.commit();

			File watchFile = new File(getFilesDir() + "PrefsChanged.none");
			if (!watchFile.exists()) {
				try {
					watchFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The marker's modification time changes on every save, so it can signal that
			// preferences changed; it is created first if missing.
			watchFile.setLastModified(System.currentTimeMillis());

		}

	}

	/**
	 * Builds the app list on a background thread. If getInstalledPackages throws a
	 * RuntimeException, it falls back to getInstalledApplications and skips the filtering and the
	 * "pref_all_package_list" write. Either way, it sorts by label, keeps saved selections that
	 * match a listed package, and posts a new adapter to mHandler.
	 */
	private void LoadApps() {
		List<PackageInfo> pkgAppsList = null;
		List<ApplicationInfo> appsList = null;
		PackageManager pm = getPackageManager();

		try {
			pkgAppsList = pm.getInstalledPackages(0);
		} catch (RuntimeException e) {
			pm = getPackageManager();
			appsList = pm.getInstalledApplications(0);
		}

		if (pkgAppsList != null || appsList != null) {
			if (appsList == null) {
				appsList = new ArrayList<ApplicationInfo>();
				for (PackageInfo pkg : pkgAppsList) {
					// A system package stays only if its name contains one of these fragments; for
					// example, a system package containing "contacts" is kept, and any other
					// system package is skipped.
					if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
						Log.i("com.pelrinia.sync", "Package is system: "
								+ pkg.applicationInfo.packageName);
						boolean shouldNot = false;
						if (pkg.packageName.contains("mms")
							|| pkg.packageName.contains("com.tencent")
							|| pkg.packageName.contains("email")
							|| pkg.packageName.contains("contacts")
							|| pkg.packageName.contains("com.google.android.talk")
							|| pkg.packageName.contains("com.google.android.gm")) {
							shouldNot = false;
						} else {
							shouldNot = true;
						}

						if (shouldNot) {
							continue;
						}
					}

					// Any package whose name contains "sync", system or not, is left out, and this
					// app's own package is among them.
					if (!pkg.packageName.contains("sync")) {
						appsList.add(pkg.applicationInfo);
					}
				}

				// The filtered names are stored comma-joined under "pref_all_package_list".
				String mAllPackages = "";
				SharedPreferences.Editor editor = sharedPreferences.edit();
				for (ApplicationInfo AppInfo : appsList) {
					Log.i("com.pelrinia.sync", "Application list: "
							+ AppInfo.packageName);
					mAllPackages += AppInfo.packageName + ",";
				}
				if (!mAllPackages.isEmpty()) {
					mAllPackages = mAllPackages.substring(0, mAllPackages.length() - 1);
				}
				editor.putString("pref_all_package_list", mAllPackages);
				editor.commit();
			}

			AppComparator comparer = new AppComparator(this);
			Collections.sort(appsList, comparer);

			ArrayList<String> selected = new ArrayList<String>();
			// An empty saved list splits to [""], which matches no package, so nothing is
			// preselected.
			mPackageList = sharedPreferences.getString("pref_package_list", "");
			// Only saved names that match a listed package survive, so packages no longer listed
			// drop out of the selection.
			for (String strPackage : mPackageList.split(",")) {
				for (ApplicationInfo info : appsList) {
					if (info.packageName.equalsIgnoreCase(strPackage)) {
						selected.add(strPackage);
					}
				}
			}

			ApplicationAdapter mApplicationAdapter = new ApplicationAdapter(
					this, appsList
							.toArray(new ApplicationInfo[appsList.size()])
					, selected);

			mHandler.obtainMessage(0, mApplicationAdapter).sendToTarget();
		}
	}

	/**
	 * Orders apps by display label ignoring case, so "camera" sorts before "Maps"; every
	 * comparison loads both labels.
	 */
	public class AppComparator implements Comparator<ApplicationInfo> {
		final PackageManager pm;

		public AppComparator(Context context) {
			pm = context.getPackageManager();
		}

		@Override
		public int compare(ApplicationInfo leftPackage,
				ApplicationInfo rightPackage) {
			String leftName = leftPackage.loadLabel(pm).toString();
			String rightName = rightPackage.loadLabel(pm).toString();

			return leftName.compareToIgnoreCase(rightName);
		}
	}

}
