package com.pelrinia.sync.data;

import com.pelrinia.sync.Column;

import java.util.EnumSet;

/**
 * A Projo of the given columns and type; any column's value may be put.
 */
public class DefaultProjo extends Projo {
	private static final long serialVersionUID = 1L;
	public DefaultProjo(EnumSet<? extends Column> columns, ProjoType type) {
	}
}
