package com.pelrinia.sync.data;

import com.pelrinia.sync.Column;

import java.util.EnumSet;

/**
 * A Projo of the given columns and type.
 */
public class DefaultProjo extends Projo {
	private static final long serialVersionUID = 1L;
	private final ProjoType mType;

	public DefaultProjo(EnumSet<? extends Column> columns, ProjoType type) {
		mType = type;
	}
}
