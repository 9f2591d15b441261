package com.talsarex.android.majorforms.maps;

import android.location.Location;

import com.talsarex.android.majorforms.activity.TrackDeviceMapActivity;
import com.talsarex.android.majorforms.record.Record;

import java.util.ArrayList;

/** A record's tracklog drawn as a line; its points are replaced as the tracklog grows. */
public class LinesOverlay extends TrackDeviceMapActivity.TracklogOverlay {
	public final Record record;

	/**
	 * Starts with an empty list of locations; record names the record whose tracklog this is.
	 */
	public LinesOverlay(Record record, int color) {
		super(new ArrayList<Location>(), color);
		this.record = record;
	}
}
