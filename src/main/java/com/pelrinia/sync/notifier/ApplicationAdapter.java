/*
 * Shows one list row per installed application, with its label, its icon and a checkbox, and keeps
 * a shared list of checked package names in step with the checkboxes. getView reuses rows through
 * a ListViewHolder stored as the row's tag. It stamps each row's checkbox with the package name
 * and checks it when the selected list holds that name. Tapping a row clicks its checkbox, and
 * onCheckedChanged then adds or removes that package, so the list the caller passed in is changed
 * in place.
 */
package com.pelrinia.sync.notifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrinia.sync.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo>
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private final Context mContext;
	private final PackageManager mPackageManager;
	private final ApplicationInfo[] mApplicationInfos;
	/**
	 * Public so the owning activity can read and clear the selection; it holds the same list
	 * object that was passed to the constructor.
	 */
	public ArrayList<String> mSeletedList;

	public ApplicationAdapter(Context context,
			ApplicationInfo[] appInfos,
			ArrayList<String> selectedList) {
		super(context, R.layout.pref_item, appInfos);
		mContext = context;
		mPackageManager = context.getPackageManager();
		mApplicationInfos = appInfos;
		mSeletedList = selectedList;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ListViewHolder viewHolder;

		// Only a newly inflated row gets a holder and listeners; a reused row takes the holder
		// from its tag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.pref_item, null, false);
			viewHolder = new ListViewHolder();
			viewHolder.textView = (TextView) rowView.findViewById(R.id.item_name);
			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.item_icon);
			viewHolder.chkEnabled = (CheckBox) rowView.findViewById(R.id.item_checkbox);
			viewHolder.chkEnabled.setOnCheckedChangeListener(this);
			rowView.setOnClickListener(this);
			rowView.setOnCreateContextMenuListener(null);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ListViewHolder) rowView.getTag();
		}

		ApplicationInfo mApplicationInfo = mApplicationInfos[position];
		String appName = mPackageManager.getApplicationLabel(mApplicationInfo).toString();
		if (appName != null) {
			viewHolder.textView.setText(appName);
		} else {
			viewHolder.textView.setText("");
		}

		Drawable icon = null;
		try {
			icon = mApplicationInfo.loadIcon(mPackageManager);
		} catch (NullPointerException e) {
		}
		if (icon != null) {
			viewHolder.imageView.setImageDrawable(icon);
		}

		// The package tag must be set before setChecked, because setChecked can fire
		// onCheckedChanged, which reads this tag to know which package changed.
		viewHolder.chkEnabled.setTag(mApplicationInfo.packageName);
		boolean bSelected = false;
		// Case is ignored here, so a saved "Com.Example" checks the row for "com.example".
		for (String strPackage : mSeletedList) {
			if (mApplicationInfo.packageName.equalsIgnoreCase(strPackage)) {
				bSelected = true;
				break;
			}
		}
		viewHolder.chkEnabled.setChecked(bSelected);

		return rowView;
	}

	/**
	 * Forwards a row tap to its checkbox's performClick, which toggles the box and so reaches
	 * onCheckedChanged.
	 */
	@Override
	public void onClick(View rowView) {
		((CheckBox) rowView.findViewById(R.id.item_checkbox)).performClick();
	}

	@Override
	public void onCheckedChanged(CompoundButton chkEnabled, boolean newState) {
		String strPackage = (String) chkEnabled.getTag();
		// A checkbox with an empty tag changes nothing in the list.
		if (!strPackage.isEmpty()) {
			if (newState) {
				// Adding only when absent keeps each package in the list at most once.
				if (!mSeletedList.contains(strPackage)) {
					mSeletedList.add(strPackage);
				}
			} else {
				// remove(Object) drops only the first match, so looping clears every copy of the
				// package.
				while (mSeletedList.contains(strPackage)) {
					mSeletedList.remove(strPackage);
				}
			}
		}
	}

	public static class ListViewHolder {
		public ImageView imageView;
		public TextView textView;
		public CheckBox chkEnabled;
	}
}
