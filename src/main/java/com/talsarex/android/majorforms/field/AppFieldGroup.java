package com.talsarex.android.majorforms.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One app_field_group: a tab of a record's fields, in their sort order. */
public class AppFieldGroup {
	public final String name;
	public final List<AppField> fields = new ArrayList<AppField>();
	/**
	 * Holds the same fields as the list, looked up by app field id.
	 */
	public final Map<Integer, AppField> fieldById = new HashMap<Integer, AppField>();

	public AppFieldGroup(String name) {
		this.name = name;
	}
}
