/*
 * Lists the four fields of a music sync record, each with its value type, and uses the constant's
 * name as its key.
 */
package com.pelrinia.sync.musicsync;

import com.pelrinia.sync.Column;

public enum MusicColumn implements Column{

	artist(String.class),
	trackTitle(String.class),
	albumTitle(String.class),
	cmd(Integer.class);
	private final Class<?> mClass;
	MusicColumn(Class<?> c) {
		mClass = c;
	}
	public Class type(){
		return mClass;
	}
	public String key() {
		return name();
	}
}
