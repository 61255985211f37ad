package com.pelrinia.sync.calendar;

import com.pelrinia.sync.Module;

/**
 * The "CALENDAR" module: registered under its name, with no work of its own on the phone yet.
 */
public class CalendarModule extends Module {
	public CalendarModule() {
		super("CALENDAR");
	}
}
