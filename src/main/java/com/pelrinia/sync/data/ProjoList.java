package com.pelrinia.sync.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The projos that arrived together on a channel.
 */
public class ProjoList implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ArrayList<Projo> mList;

	public ProjoList(ArrayList<Projo> list) {
		mList = list;
	}
}
