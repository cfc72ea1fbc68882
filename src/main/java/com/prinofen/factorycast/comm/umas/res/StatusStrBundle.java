/*
 * Supplies a ListResourceBundle with no key/value pairs, and getContents returns the same empty
 * array on each call.
 */
package com.prinofen.factorycast.comm.umas.res;

import java.util.ListResourceBundle;

public class StatusStrBundle extends ListResourceBundle {
	private static final Object[][] strings = {
	};

	public Object[][] getContents() {
		return strings;
	}
}
