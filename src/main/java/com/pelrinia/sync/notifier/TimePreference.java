/*
 * Dialog preference that edits a start and end time with a TimePicker and a two-row list that
 * chooses which of the two times the picker changes. Opening the dialog copies the shared
 * confirmed times into per-instance tmp fields, and picker changes go only there. Confirming
 * copies them back, refreshes the summary and persists them as one string. setTimes, called on
 * initial value, parses that string back into the shared fields.
 */
package com.pelrinia.sync.notifier;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TimePicker;
import android.widget.TwoLineListItem;

import com.pelrinia.sync.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits a start and end time. The confirmed times are static, so all instances share them, and
 * are stored as "HH:mm-HH:mm"; edits stay in the tmp fields until the dialog is confirmed.
 */
public class TimePreference extends DialogPreference {

	/**
	 * The defaults give a window from 22:00 to 07:00 until a stored value replaces them.
	 */
	public static int start_time_hour = 22;
	public static int start_time_min = 0;
	public static int end_time_hour = 7;
	public static int end_time_min = 0;

	public int tmp_start_time_hour = 22;
	public int tmp_start_time_min = 0;
	public int tmp_end_time_hour = 7;
	public int tmp_end_time_min = 0;

	/**
	 * True while the start row is chosen and false for the end row; the time listener reads it to
	 * decide which tmp pair to update.
	 */
	public static boolean select_start_time_set = true;

	private Context ct;
	private TimePicker picker = null;
	private ListView lv = null;
	/**
	 * The row last clicked; it stays null until a row is clicked, so picker changes only update
	 * its second line after a selection.
	 */
	TwoLineListItem listItem;

	/**
	 * Pads each part to two digits, for example 7 and 5 give "07:05"; values of 10 or more are
	 * used as they are.
	 */
	public static String getStringTime(int h, int m) {
		String h_str = h + "";
		String m_str = m + "";
		if (h < 10) {
			h_str = "0" + h;
		}
		if (m < 10) {
			m_str = "0" + m;
		}
		return (h_str + ":" + m_str);
	}

	public TimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);

		String s = ctxt.getResources().getString(R.string.time_button_text);
		this.setPositiveButtonText(s);
		ct = ctxt;

		// The summary is built from the static times as they stand when the preference is
		// constructed.
		setOwnSummary();
	}

	@Override
	protected View onCreateDialogView() {
		Context ct = this.getContext();
		LayoutInflater inflater = (LayoutInflater) ct
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.time_layout, null);
		// Editing starts from the confirmed times, and a cancelled dialog simply discards the tmp
		// values.
		tmp_start_time_hour = start_time_hour;
		tmp_start_time_min = start_time_min;
		tmp_end_time_hour = end_time_hour;
		tmp_end_time_min = end_time_min;
		picker = (TimePicker) v.findViewById(R.id.timePicker1);
		lv = (ListView) v.findViewById(R.id.listView1);

		picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (select_start_time_set) {
					tmp_start_time_hour = hourOfDay;
					tmp_start_time_min = minute;
				} else {
					tmp_end_time_hour = hourOfDay;
					tmp_end_time_min = minute;
				}

				if (listItem != null) {
					String strTime = getStringTime(hourOfDay, minute);
					listItem.getText2().setText(strTime);
				}
			}
		});

		String start_time = ct.getResources().getString(R.string.time_start);
		String end_time = ct.getResources().getString(R.string.time_end);

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map1 = new HashMap<String, String>();
		Map<String, String> map2 = new HashMap<String, String>();
		map1.put("title", start_time);
		map1.put("time", getStringTime(start_time_hour, start_time_min));
		list.add(map1);
		map2.put("title", end_time);
		map2.put("time", getStringTime(end_time_hour, end_time_min));
		list.add(map2);

		// Row 0 is the start time and row 1 the end time, and the click switch below relies on
		// this order; title fills text1 and time fills text2.
		SimpleAdapter adapter = new SimpleAdapter(ct, list,
				android.R.layout.simple_list_item_activated_2, new String[] {
						"title", "time" }, new int[] { android.R.id.text1,
						android.R.id.text2 });
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int count = parent.getCount();
				View v;

				for (int i = 0; i < count; i++) {
					v = parent.getChildAt(i);

					if (i == position) {
						listItem = (TwoLineListItem) v;
						v.setActivated(true);
					} else {
						v.setActivated(false);
					}
				}

				// The picker is loaded with the confirmed times, not the tmp ones.
				switch (position) {
				case 0:
					select_start_time_set = true;
					picker.setCurrentHour(start_time_hour);
					picker.setCurrentMinute(start_time_min);
					break;

				case 1:
					select_start_time_set = false;
					picker.setCurrentHour(end_time_hour);
					picker.setCurrentMinute(end_time_min);
					break;

				default:
					break;
				}

			}

		});

		return v;
	}

	private void setOwnSummary() {
		String summary = ct.getResources().getString(R.string.time_summary);
		String str;
		str = String.format(summary, getStringTime(start_time_hour,
						start_time_min), getStringTime(end_time_hour,
						end_time_min));
		this.setSummary(str);
	}

	/** Sets the confirmed times from a stored "HH:mm-HH:mm"; any other value leaves them. */
	public static void setTimes(String stored) {
		// Splitting on either '-' or ':' gives four parts for a well-formed value, for example
		// "22:00-07:00" gives 22, 00, 07, 00.
		String[] t = stored == null ? new String[0] : stored.split("[-:]");
		if (t.length == 4) {
			start_time_hour = Integer.parseInt(t[0]);
			start_time_min = Integer.parseInt(t[1]);
			end_time_hour = Integer.parseInt(t[2]);
			end_time_min = Integer.parseInt(t[3]);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Both arguments are ignored; with nothing persisted the string is null and setTimes keeps
		// the current times.
		setTimes(getPersistedString(null));
		setOwnSummary();
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// picker was assigned in onCreateDialogView, which the dialog runs before this bind step.
		picker.setIs24HourView(true);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// A cancelled dialog leaves the confirmed times and the stored value unchanged.
		if (positiveResult) {
			start_time_hour = tmp_start_time_hour;
			start_time_min = tmp_start_time_min;
			end_time_hour = tmp_end_time_hour;
			end_time_min = tmp_end_time_min;

			setOwnSummary();

			String persistance_string = getStringTime(start_time_hour,
					start_time_min) + "-"
					+ getStringTime(end_time_hour, end_time_min);

			// The value is stored only if the change listener accepts it, but the static times and
			// summary are already updated either way.
			if (callChangeListener(persistance_string)) {
				persistString(persistance_string);
			}
		}
	}

}
