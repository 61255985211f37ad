/*
 * Describes a serializable column by its string key and Java type.
 */
package com.pelrinia.sync;

import java.io.Serializable;

public interface Column extends Serializable {
	String key();
	Class type();
}
