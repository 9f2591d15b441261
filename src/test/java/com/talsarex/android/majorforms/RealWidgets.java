package com.talsarex.android.majorforms;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.Window;
import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the framework's own widgets run where Robolectric's shadows act otherwise than a device:
 * TabHost and TabSpec (the shadows add no tab views) and AbsSpinner (the shadow reports a
 * selection even when it did not change). The activities of an activity group's tabs are started
 * as Robolectric starts activities.
 */
public class RealWidgets {

	/**
	 * With no methods of its own, this lets TabHost's own code run in place of the shadow's.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** The host's geocoder: every instance answers with the addresses a test set. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Returned as is for every call, whatever the coordinates. maxResults does not cut the
		 * list.
		 */
		public static List<Address> addresses = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	/**
	 * AbsSpinner's own code runs, so selecting the current position again reports no change.
	 */
	@Implements(AbsSpinner.class)
	public static class RealAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * Tab activities by tab id. Each is built once and then kept.
		 */
		private final Map<String, Activity> activities = new HashMap<>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			current = activities.get(id);
			// The intent must name its component, whose class is loaded by name and must be an
			// Activity.
			if (current == null) {
				// The activity is taken to resumed, as a shown tab would be.
				current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.create().start().resume().get();
				activities.put(id, current);
			}
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// The activity last started or shown again; null before any.
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			// Null for a tab id that was never started.
			return activities.get(id);
		}
	}
}
