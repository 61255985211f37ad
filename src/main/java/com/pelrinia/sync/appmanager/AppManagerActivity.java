/*
 * Shows ApkManageFragment as the activity's whole content.
 */
package com.pelrinia.sync.appmanager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows ApkManageFragment, opened from the Settings entry watch_app_manage.
 */
public class AppManagerActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on first creation: after a recreation the fragment manager restores the
		// fragment itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new ApkManageFragment()).commit();
		}
	}
}
