/*
 * Holds one form record's field values in memory, keyed by app field id, and renders them as
 * Android views. A record is built in one of three ways: fresh from a RecordStruct with default
 * values, as a deep copy of another record, or loaded from the local database by local id through
 * a join of app_field and field_value. Typed getters and setters treat the first value in a
 * field's list as the value of a single-valued field. Multi-valued fields instead append values or
 * mark them deleted, and readers skip deleted values. The view code builds one scrolling column
 * per field group, using tabs when there are several, and adds buttons that force a sync before
 * asking the server for a PDF or an email. Subclasses supply getFieldKindId and doDelete.
 */
package com.talsarex.android.majorforms.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.EnumValue;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.db.DbHelper;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.AppFieldGroup;
import com.talsarex.android.majorforms.field.CustomField;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncDatabase;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms.util.ContactInfo;
import com.talsarex.android.majorforms.util.ProgressAsyncTask;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses pick the record kind through getFieldKindId. Every constructor except the copy
 * constructor checks that kind against the struct's fieldKindId.
 */
public abstract class Record {
	/**
	 * Lazy caches: samplePostfixLoaded guards samplePostfix, and prefixFieldSearched tells "not
	 * yet searched" apart from "searched and found nothing", since both leave prefixField null.
	 */
	private boolean samplePostfixLoaded;
	private AppField prefixField;
	private boolean prefixFieldSearched;
	
	private String samplePostfix; //only loaded for samples.
	
	public class RecordAlreadyDeletedError extends Error {};

	public Long id; //local or global sample/collection id. Optional, if this record does not point to something in the database.
	public Long parentFieldValueId; //Must be non-null for Samples with parents, otherwise somethings wrong.
		
	public final RecordStruct recordStruct; //always not null (hopefully we don't have to make mistakes here);
	/**
	 * After construction each field of every group has a list here, possibly empty. Lookups for
	 * fields of this struct therefore find a list, and deleted values stay in it with their
	 * deleted flag set.
	 */
	public final HashMap<Integer,List<FieldValue>> valuesByAppFieldId;
	public LocalId localId;
	protected LocalDatabase db;
	
	protected abstract void doDelete();

	/**
	 * Fresh record: id stays null and the value lists are prefilled with defaults by
	 * initValuesByAppFieldId(true).
	 */
	public Record(RecordStruct recordStruct, LocalDatabase db) {
		checkStructKind(recordStruct);
		this.db = db;
		this.recordStruct = recordStruct;
		this.id = null;
		this.samplePostfixLoaded = false;
		valuesByAppFieldId = new HashMap<Integer,List<FieldValue> >();
		initValuesByAppFieldId(true);
	}

	/**
	 * Deep-copies every FieldValue into new lists. id, localId and parentFieldValueId are not
	 * copied, and checkStructKind is not called here.
	 */
	public Record(Record sample) {
		this.recordStruct = sample.recordStruct;
		this.db = sample.db;
		valuesByAppFieldId = new HashMap<Integer,List<FieldValue> >();
		for (Map.Entry<Integer, List<FieldValue>> val: sample.valuesByAppFieldId.entrySet()) {
			ArrayList<FieldValue> list = new ArrayList<FieldValue>();
			for ( FieldValue v : val.getValue() ) {
				list.add(new FieldValue(v));	
			}
			valuesByAppFieldId.put(val.getKey(), list);
		}
	}
	
	/**
	 * With true, for example a group holding a plain text field, a type-12 field and an autofill
	 * field ends with an empty list, one value holding long 0, and one clear value. With false
	 * every list starts empty and the loading constructor fills it.
	 */
	private void initValuesByAppFieldId(boolean forceCreateFieldValueList) {
		//init value lists for all fields and groups
		for ( AppFieldGroup afg : this.recordStruct.groups ) {
			for (AppField af : afg.fields)  {
				//always create all value lists (so that insertion is easier and not to care
				//if the value list is null.) 
				ArrayList<FieldValue> afs = new ArrayList<FieldValue>();
				valuesByAppFieldId.put(af.appFieldId, afs);
				//when loading from the db, the lists are only filled with the stored values.
				if ( !forceCreateFieldValueList )
					continue;
				// Fields that are neither autofill nor sub-records start with no value, except
				// type 12, which gets a single value whose long is set to 0.
				if ( !af.autofill && af.subAppStructId == null ) {
					if ( af.fieldTypeId == 12 ) {
						//we are using long_value for this, even though it is not TRULY a long value.
						FieldValue fv = new FieldValue(this, af);
						afs.add(fv);
						fv.setLong(0L);
					}
					continue;
				}
				//autofill fields and sub-records always get a clear field value
				afs.add(new FieldValue(this, af));
			}
		}
	}

	/**
	 * Loads an existing record. id must be resolved first, because the parent lookup and the where
	 * clause below are both built from it.
	 */
	public Record(RecordStruct recordStruct, LocalId localId, LocalDatabase db) {
		checkStructKind(recordStruct);
		this.db = db;
		this.recordStruct = recordStruct;
		this.localId = localId;
		this.samplePostfixLoaded = false;

		//needs to load from db;
		valuesByAppFieldId = new HashMap<Integer,List<FieldValue> >();
		if ( getFieldKindId() == 2 ) {
			//collection
			id = db.getQueryValueLong("SELECT id FROM collection WHERE local_id="+localId.id, null);
		}else{
			//sample/todo
			id = db.getQueryValueLong("SELECT id FROM sample WHERE local_id="+localId.id, null);
		}
		// Uses the id resolved just above, so the lookup depends on the kind branch picking the
		// right table.
		parentFieldValueId = db.getQueryValueLong("SELECT parent_id FROM sample WHERE id="+id, null);
		
		//if we are constructing from the db, we create only as many FieldValues as we have in the db.
		//init all the fields, just to have an empty structure
		initValuesByAppFieldId(false);
		
		//now insert all existing db values into the structure.
		String whereClause;
		// Kind 1 takes values tied to neither a sample nor a collection, kind 2 takes values of
		// this collection id, and every other kind takes values of this sample id.
		switch(recordStruct.fieldKindId) {
		case 1:
			//project
			whereClause = " fv.id is not null and fv.sample_id is null and fv.collection_id is null ";
			break;
		case 2:
			//collection
			whereClause = " fv.collection_id = "+id;
			break;
		default:
			//sample or subrecord
			whereClause = " fv.sample_id = "+id;
		}
		// Each where clause needs a field_value column to match, so the outer join still yields
		// only rows that have a stored value. Ordering by long_value makes multi-valued lists come
		// out sorted by their long value. Column indexes: 0 group id, 1 value id, 2 field id, 3
		// modified, 6 text, 7 long, 8 double, 9 unit, 10 local id.
		Cursor ti = db.getReadableDatabase().rawQuery("select af.app_field_group_id, fv.id,af.id,fv.modified,fv.sample_id,fv.collection_id,fv.text_value,fv.long_value,fv.double_value,measurement_unit_id ,fv.local_id from app_field af left outer join field_value fv on fv.app_field_id=af.id where  "+
				whereClause + " order by af.app_field_group_id, af.sort, fv.long_value", null);		
		try {
			if ( ti.moveToFirst() ) {
				do {
					Integer fieldGroupId = DbHelper.getInt(ti, 0);
					Integer appFieldId = ti.getInt(2);
					// Precondition: every stored row's group and field must exist in recordStruct,
					// otherwise fg or af is null and the next lookup or the list add throws.
					AppFieldGroup fg = recordStruct.groupById.get(fieldGroupId);
					AppField af = fg.fieldById.get(appFieldId);
					FieldValue fv = new FieldValue(this, af, ti.getInt(1), 
							new LocalId(DbHelper.getLong(ti,10)), 
							DbHelper.getString(ti, 6), DbHelper.getLong(ti, 7),DbHelper.getDouble(ti, 8), 
							DbHelper.getInt(ti, 9), ti.getString(3));						
					valuesByAppFieldId.get(appFieldId).add( fv );
				}while( ti.moveToNext() );
			}
		}finally{
			// Closing in finally frees the cursor even when a row lookup throws.
			ti.close();	
		}
	}

	/**
	 * Counts a value only when it belongs to this exact AppField instance and reports itself set.
	 * Deleted values are not filtered here, so that is left to FieldValue.isSet.
	 */
	public boolean isSet(AppField appField) {
		for (FieldValue fv : valuesByAppFieldId.get(appField.appFieldId)) {
			//todo: fancy checking for data if the field_value is not defined, but child data exists into subtables.
			if ( fv.appField == appField && fv.isSet() ) return true;
		}
		return false;
	}
	/** Returns the first unset required field, or null. **/
    public AppField getUnsetRequiredField() {
		// Walks groups and fields in struct order and returns the first field with reqlevel 1 that
		// isSet rejects.
		for (AppFieldGroup group : recordStruct.groups) {
			for (AppField field : group.fields) {
				//reqlevel 1: required
				if (field.reqlevel == 1 && !isSet(field)) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Runs inside the constructors before subclass fields are initialized, so a subclass's
	 * getFieldKindId must return a value that does not depend on its own instance fields.
	 */
	private final void checkStructKind(RecordStruct rs) throws Error
	{
		if ( rs.fieldKindId != getFieldKindId() )
			throw new Error("Attempt to use invalid kind of record struct.");
	}

	/** Do not call this if this field is multivalued! **/
	public FieldValue getFieldValue(AppField appField) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		// Returns null both for a field unknown to this record and for one with no values.
		if(fvs == null || fvs.size()==0) return null;
		return fvs.get(0);
	}
	
	/**
	 * Clears each non-deleted value in place and removes nothing from the list. The field must
	 * belong to this struct, or list is null and the loop throws.
	 */
	public void clearField(AppField appField) {
		List<FieldValue> list = valuesByAppFieldId.get(appField.appFieldId);
		for ( FieldValue fieldValue : list ) {
			if ( !fieldValue.deleted ) 
				fieldValue.clear();
		}
	}
	
	/**
	 * An empty list gets a new value flagged force-modified, so that it counts as changed even
	 * without content. Otherwise the existing first value is returned unchanged.
	 */
	public FieldValue setStructField(AppField appField) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		FieldValue value;
		if (fvs.isEmpty()) {
			value = new FieldValue(this, appField);
			value.setForceModified(true);
			fvs.add(value);
		} else {
			value = getFieldValue(appField);
		}		
		return value;
	}
	
	/** Do not call this if this field is multivalued! **/
	public void setString(AppField appField, String val) {
		// Single-valued setter pattern, shared by setCalendar, setLocation, setLong, setDouble and
		// setMeasurementUnitId: create the first value if the list is empty, then write into index
		// 0.
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		if(fvs.isEmpty()) {
			fvs.add(new FieldValue(this, appField));
		}
		fvs.get(0).setString(val);
	}
	
	/** Add a string that can be 'removeString'ed or returned by 'getStrings'. Never 'setString!'*/
    public void addString(AppField appField, String val) {
		// Always appends a new value, even when an equal string already exists. Type 55 is
		// rejected.
		if ( appField.fieldTypeId == 55) {
			throw new Error("Cannnot use addString for a non-multivalued field.");
		}
	    FieldValue fv = new FieldValue(this, appField);
	    valuesByAppFieldId.get(appField.appFieldId).add(fv);
	    fv.setString(val);
    }
	
	/** Remove string from removeString-able field. **/
    public void removeString(AppField appField, String val) {
		if ( appField.fieldTypeId == 55) {
			throw new Error("Cannnot use addString for a non-multivalued field.");
		}
	    // Clears every value whose string equals val, duplicates included, and leaves them in the
	    // list. val must not be null, because equals is called on it.
	    List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		for (Iterator<FieldValue> i = fvs.iterator(); i.hasNext(); ) {
		    FieldValue fv = i.next();
		    if(val.equals(fv.getString())) {
		    	fv.clear();
		    }
	    }
    }
	
	/** Do not call this if this field is multivalued! **/
	public String getString(AppField appField, String def) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		// The default is used only when there is no value at all. An existing first value whose
		// string is null returns null, not def.
		if(fvs == null || fvs.isEmpty()) {
			return def;
		}
		return fvs.get(0).getString();
	}
	
	public List<String> getStrings(AppField appField) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		List<String> ret = new ArrayList<String>();
		for( FieldValue fv : fvs ) {
			// Skips values that are deleted or have no string, and keeps list order.
			if (fv.getString() != null && !fv.deleted) {
				ret.add( fv.getString() );
			}
		}
		return ret;
	}
	
	public List<MediaFieldData> getMediaFields(AppField appField) {
		ArrayList<MediaFieldData> ret = new ArrayList<MediaFieldData>();
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		for( FieldValue fv : fvs ) {
			// Same filter as getStrings; each remaining string becomes the media path paired with
			// its FieldValue.
			if (fv.getString() != null && !fv.deleted) {
				ret.add(new MediaFieldData(fv.getString(), fv));
			}
		}
		return ret;
	}
	
	public List<TheodoliteData> getTheodolites(AppField appField) {
		ArrayList<TheodoliteData> ret = new ArrayList<TheodoliteData>();
		List<String> dbstrings = getStrings(appField);
		// Each non-deleted string is parsed into its own TheodoliteData, in list order.
		for(String dbstring : dbstrings) {
			ret.add(new TheodoliteData(dbstring));
		}
		return ret;
	}
	
	public List<Long> getLongs(AppField appField) {
		// Only type 31 is accepted here.
		if(appField.fieldTypeId != 31)
		{
			throw new Error("Must not use getLongs for a non-multivalued field.");
		}
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		List<Long> ret = new ArrayList<Long>();
		for( FieldValue fv : fvs ) {
			if(!fv.deleted && fv.getLong() != null) {
				ret.add(fv.getLong());
			}
		}
		return ret;
	}
	
	//Only for enums! Don't call without checking that this is an enum!
	public List<EnumValue> getEnums(AppField appField, boolean showDeleted) {	
		// Accepts types 30 and 31 only.
		if(appField.fieldTypeId != 31 && appField.fieldTypeId != 30)
		{
			throw new Error("Must not use getLongs for a non-enum field.");
		}
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		// Seeding the list with "0" keeps the IN clause valid when nothing is set. For example,
		// values 5 and 9 give "0,5,9".
		String ids = "0";
		for( FieldValue fv : fvs ) {
			if(fv.deleted || fv.getLong()==null) continue;
			ids += "," + fv.getLong().toString();
		}
		ArrayList<EnumValue> ret = new ArrayList<EnumValue>();
		String deletedSql = "deleted=0 and";
		if ( showDeleted ) {
			//select everything
			deletedSql = "";
		}
		// The result follows the enum table's sort column, not value order, and ids missing from
		// enum_value are dropped.
		String sql = "select id,value from enum_value where "+deletedSql+" id in ("+ids+")order by sort";
		Cursor ti = db.getReadableDatabase().rawQuery(sql, null);
		try {
			//TODO: this should be factored out into a lambda function that does the copying
			// that is passed in to the various queries!
			if ( ti.moveToFirst() ) {
				do {
					ret.add( new EnumValue(DbHelper.getLong(ti,0),DbHelper.getString(ti,1), false) );
				}while( ti.moveToNext());
			}
		}finally{
			ti.close();	
		}
		return ret;
	}
	
	//Short text of the enum values, cut after 30 characters.
	public String getEnumsAsString(AppField field) {
		String text = "";
		List<EnumValue> enums = getEnums(field, true);
		for (EnumValue e : enums) {
			// Length is checked before appending, so the text can run past 30 characters. For
			// example, with three 20-character values, the first gives 21 characters, the second
			// is still appended (42), and the third pass adds "..." and stops.
			if (text.length() > 30) {
				text += "...";
				break;
			}
			text += e.value + " ";
		}
		return text;
	}
	
	/** Set all long values for a multi-valued field. Use carefully! **/
	public void setLongs(AppField appField, List<Long> values) {
		if ( appField.fieldTypeId != 31) {
			throw new Error("Must not use setLongs for a non-multivalued field.");
		}
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		FieldValue holder = null;
		for(FieldValue fv : fvs) {
			if(fv.getLong() == null) {
				//an empty FieldValue is kept just for retaining the Field.modified date,
				//which is necessary for the "dirty" flag to be set
				holder = fv;
			} else {
				fv.delete();
			}
		}
		for(Long value : values) {
			FieldValue fv = new FieldValue(this, appField);
			fv.setLong(value);
			fvs.add(fv);
		}
		// Without an existing empty value, a new holder is added so that the forced-modified
		// marker always exists.
		if(holder == null) {
			holder = new FieldValue(this, appField);
			fvs.add(holder);
		}
		holder.setForceModified(true);
	}
	/** Do not call this if this field is multivalued! **/
	public void setCalendar(AppField appField, Calendar val) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		if(fvs.isEmpty()) {
			fvs.add(new FieldValue(this, appField));
		}
		fvs.get(0).setCalendar(val);
	}

	/** Do not call this if this field is multivalued! **/
    public Calendar getCalendar(AppField appField, Calendar def) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		if(fvs == null || fvs.isEmpty()) {
			return def;
		}
		return fvs.get(0).getCalendar();
	}
	
	/** Do not call this if this field is multivalued! **/
	public void setLocation(AppField appField, Location location)
	{
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		if(fvs.isEmpty()) {
			fvs.add(new FieldValue(this, appField));
		}
		fvs.get(0).setLocation(location);
	}
	/** Do not call this if this field is multivalued! **/
	public void setLong(AppField appField, Long val) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		if(fvs.isEmpty()) {
			fvs.add(new FieldValue(this, appField));
		}
		fvs.get(0).setLong(val);
	}
	/** Do not call this if this field is multivalued! **/
	public Long getLong(AppField appField, Long def) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		// Unlike getString and getCalendar, this does not check for a null list, so the field must
		// belong to this struct. The same holds for getDouble and getMeasurementUnitId.
		if(fvs.isEmpty()) {
			return def;
		}
		return fvs.get(0).getLong();
	}


	/** Do not call this if this field is multivalued! **/
	public void setDouble(AppField appField, Double val) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		if(fvs.isEmpty()) {
			fvs.add(new FieldValue(this, appField));
		}
		fvs.get(0).setDouble(val);
	}

	/** Do not call this if this field is multivalued! **/
	public Double getDouble(AppField appField, Double def) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		if(fvs.isEmpty()) {
			return def;
		}
		return fvs.get(0).getDouble();
	}


	/** Do not call this if this field is multivalued! **/
	public void setMeasurementUnitId(AppField appField, Integer val) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		if(fvs.isEmpty()) {
			fvs.add(new FieldValue(this, appField));
		}
		fvs.get(0).setMeasurementUnitId(val);
	}

	/** Do not call this if this field is multivalued! **/
	public Integer getMeasurementUnitId(AppField appField, Integer def) {
		List<FieldValue> fvs = valuesByAppFieldId.get(appField.appFieldId);
		if(fvs.isEmpty()) {
			return def;
		}
		return fvs.get(0).getMeasurementUnitId();
	}


	
	/**
	 * Case-insensitive substring search over the text-type fields' display strings. Only a field
	 * with a non-empty display string can match, so an empty query matches any record that has at
	 * least one such field set.
	 */
	public boolean filter(Context context, String query) {
        query = query.toLowerCase();
        List<AppField> fields = recordStruct.getFields(RecordStruct.TEXT_FIELD_IDS);
        for (AppField f: fields) {
            String v = f.toString(context, this);
            if(v != null && v.length() > 0 && v.toLowerCase().contains(query)) {
                return true;
            }
        }
		return false;
	}


	public Location getFirstLocation()
	{
		// Takes the string of the first type-50 field and lets GpsField parse it. null is returned
		// when the struct has no such field.
		AppField af = recordStruct.getFirstField(50);
		if(af != null)
		{
			String dbstr = getString(af, null);
			return GpsField.dbStringToLocation(dbstr);
		}
		return null;
	}


	public String getFirstTheodolitePath()
	{
		// Reads only the first value of the first type-54 field and returns its image path, or
		// null if nothing is stored.
		AppField theoField = recordStruct.getFirstField(54);
		if(theoField != null)
		{
			String  dbstr = getString(theoField, null);
			if(dbstr==null) return null;
			
			TheodoliteData data = new TheodoliteData(dbstr);
			return data.imagePath;
		}
		return null;
	}
	
	/**
	 * Returns the first media path that Util treats as image or video. It falls back to the first
	 * theodolite image both when no such path exists and when the struct has no photo field.
	 */
	public String getFirstPhotoPath()
	{
		AppField photoField = recordStruct.getFirstPhotoField();
		String path = null;
		if(photoField != null)
		{
			List<MediaFieldData> media = getMediaFields(photoField);
			for(MediaFieldData mediaData : media) {
				if(Util.isImageOrVideo(mediaData.path)) {
					path = mediaData.path;
					break;
				}
			}
			if(path == null) {
				//no photo or video;
				path = getFirstTheodolitePath();
			}
			return path;
		}
		//no photo field:
		path = getFirstTheodolitePath();
		return path;
	}

	/**
	 * True if any media path of the first photo field is not an image or video. It is false when
	 * the struct has no photo field.
	 */
	public boolean hasNonImageAttachment() {
		AppField photoField = recordStruct.getFirstPhotoField();
		if(photoField == null) {
			return false;
		}
		boolean found = false;
		List<MediaFieldData> media = getMediaFields(photoField);
		for(MediaFieldData mediaData : media) {
			if(!Util.isImageOrVideo(mediaData.path)) {
				found = true;
			}
		}
		return found;
	}

	public String toString() {
		return super.toString();
	}
	
	public boolean isEmpty() {
		for ( AppFieldGroup g : recordStruct.groups ) {
			for ( AppField af : g.fields ) {
				// Autofill fields are skipped, so a record holding only autofill values still
				// counts as empty.
				if ( !af.autofill && isSet(af) ) {
					return false;
				}
			}
		}
		return true;
	}
	
	
	public AppField getDefField(int defdisplayNumber) {
		for (AppFieldGroup ag : recordStruct.groups)
		{
			for (AppField af : ag.fields) {
				// defdisplay is a nullable Integer. The null check comes before the comparison,
				// which unboxes it.
				if(af.defdisplay != null && af.defdisplay == defdisplayNumber) {
					return af;
				}
			}
		}
		return null;
	}
	
	/** Returns a string that is suitable to dispay to the user. (a summary).
	 *  The following strategy is applied:
	 *     1. If there is a field with "defdisplay=1", then use that field
	 *     2. If there is a text field, return that text field, if it is set.
	 *     3. If there is a multivalued enum field, return that field, if it is set.
	 *     4. Return empty string
	 */
	public String toString(Context context) {
		//todo 1+: try to use summary fields
		String ret = "";
		AppField defField = getDefField(1);
		if(defField==null) {
			// getFirstField may return null for either slot. Null entries are skipped, and the
			// first non-empty display string wins.
			List<AppField> fields = new ArrayList<AppField>();
			fields.add(recordStruct.getFirstField(RecordStruct.TEXT_FIELD_IDS));
			fields.add(recordStruct.getFirstField(Integer.valueOf(55)));
			for (AppField appField : fields) {
				if(appField!=null) {
					ret = appField.toString(context, this);
					if(ret!=null && !ret.equals("")) {
						return ret;
					}
				}
			}
			return "";
		}
		ret = getUserString(context,defField, "");
		return ret;
		}
	/** Might return "" or null, careful next time. **/
	public String getUserString(Context context, AppField appField, String def) {
		// Date-type fields are formatted from their Calendar: type 21 as a time string, other date
		// types as a local date string. A null calendar falls through to def.
		if (Arrays.asList(RecordStruct.DATE_FIELD_IDS).contains(appField.fieldTypeId))
		{
			Calendar c = getCalendar(appField, null);
			if(c!=null){
				if (appField.fieldTypeId == 21) {
					return Util.calendarToTimeString(c);
				}else{
					return Util.calendarToLocalString(c);				
				}
			}
		}else{
			// Called with a null context. A null result gives def, while an empty string is
			// returned as is.
			String v = appField.toString(null, this);
			//for types that return null, default. otherwise keep ""
			if(v!=null)
				return v;
		}
		return def;
	}

	/**
	 * Both entry points differ only in the readOnlyViews flag passed to createViews.
	 */
	public void createReadWriteViews(ViewGroup viewGroup, Activity activity) {
		boolean readOnlyViews = false;
		createViews(viewGroup, activity, readOnlyViews);
	}
	public void createReadonlyViews(ViewGroup viewGroup, Activity activity) {
		boolean readOnlyViews = true;
		createViews(viewGroup, activity, readOnlyViews);
	}
	/**
	 * Builds one ScrollView plus vertical LinearLayout per group, in group order. Every ScrollView
	 * gets the same id.
	 */
	private void createViews(ViewGroup viewGroup, final Activity activity,
			boolean readOnlyViews) {

		String show;
		View[] groups = new View[recordStruct.groups.size()];
		int counter = 0;
		for ( final AppFieldGroup group : recordStruct.groups ) {
			ScrollView sv = new ScrollView(activity);
			sv.setId(SampleActivity.CURRENT_SCROLLVIEW_ID);
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);
			if(!readOnlyViews) {
				addFillFromContactButton(activity, ll, group);
			}
			for ( final AppField ft : group.fields ) {
			     // Visibility is read from MainActivity.getDb() rather than this.db. Only the
			     // exact string "false" hides the field.
			     show = MainActivity.getDb().getConfig("show_field_" + ft.appFieldId);
			     if("false".equals(show)){
			    	  continue;
			     }

				View view;
				if (readOnlyViews) {
					view = ft.createReadonlyView(activity, this);
				}else{
					view = ft.createWritableView(activity, this);
					// The help icon is shown only on writable views of fields with help text,
					// unless the show_help_icon config equals "false".
					if(view!=null
							&&ft.help!=null
							&&!"false".equals(db.getConfig("show_help_icon"))) {
						View help = view.findViewById(R.id.helpImageView);
						if(help!=null) {
							help.setVisibility(View.VISIBLE);
							help.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Util.showAlert(activity, ft.help);
								}
							});
						}
					}
				}
				if(view != null) {
					ll.addView(view);
				}
			}

			//app 1029: contract email button on top-level samples
			if (MainActivity.app_id == 1029 &&
				this.parentFieldValueId==null &&
				readOnlyViews &&
				recordStruct.fieldKindId == 3)
			{
				// Added only to read-only views of top-level records (no parent value) of kind 3
				// when app_id is 1029.
				addSendSignatureEmailButton(activity, ll);
			}
			// Collections in apps 1034, 1035 and 1036 get the PDF button in both read-only and
			// writable views.
			if (this.recordStruct.fieldKindId == 2 &&
					(MainActivity.app_id == 1034 ||
					MainActivity.app_id == 1035 ||
					MainActivity.app_id == 1036) ){
				addCollectionPdfButton(activity, ll);
			}

			// Every group ends with a CustomField view, whatever its fields are.
			CustomField customFields = new CustomField();
			ll.addView(customFields.getCustomFieldView(activity, this));

			sv.addView(ll);
			groups[counter++] = sv;
		}
		// More than one group gets tabs, a single group is added directly, and zero groups add
		// nothing.
		if (groups.length > 1) {
			createTabbedView(viewGroup, groups, activity);
		}else if(groups.length == 1) {
			viewGroup.addView(groups[0]);
		}
	}

	/**
	 * On click, editing is stopped and the record saved before the forced sync, so the sync
	 * carries the values just edited. The callback runs only after a successful media sync; it
	 * requests the PDF and resumes editing.
	 */
	private void addCollectionPdfButton(final Context context, LinearLayout ll) {
		final Button but = new Button(context);
		but.setText("Create PDF");

		final Runnable callback = new Runnable() {
			@Override
			public void run() {
				startPdfDialog(context);
				SyncService.tryStartEdit();
			}
		};
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SyncService.stopEdit(true);
				db.save(null, Record.this);
				startSyncDialog(context, callback, "This will create a PDF");
			}
		});

		ll.addView(but);
	}

	/**
	 * Sends a share_collection request with this record's id. A response carrying errormessage is
	 * turned into an exception, and on success the returned pdf_url is opened with ACTION_VIEW.
	 */
	private void startPdfDialog(final Context activity) {
		new ProgressAsyncTask<Void,Void,Exception>(activity) {
			private String pdfUrl;
			private SyncSession session;

			@Override
			protected Exception doInBackground(Void... arg0) {
				Exception exc = null;
				try {
					session = Server.CreateNewSession(MainActivity.pdb.load(),
							activity, null, false);

					JSONObject request = session.CreateRequest("share_collection");
					request.put("collection_id", Record.this.id);
					JSONObject response = Server.sendRequestSlow(request);
					
					if(!response.has("errormessage")) {
						pdfUrl = response.getString("pdf_url");
					} else {
						exc = new Exception(response.getString("errormessage"));
					}
				} catch (UnknownHostException e) {
					exc = new UnknownHostException(activity.getString(R.string.network_connection_error));
				} catch(Exception ex) {
					exc = ex;
				}
				return exc;
			}
			
			@Override
			protected void onPostExecute(Exception exc) {
				super.onPostExecute(exc);
				if(exc == null) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl)));
				} else {
					Util.showAlert(activity, exc);
				}
			}
		}.execute();
	}

	/**
	 * True as soon as one field of the group has a contactFieldId.
	 */
	private boolean hasNonNullContactField(final AppFieldGroup group) {
		for ( final AppField f : group.fields ) {
			if ( f.contactFieldId != null ) {
				return true;
			}
		}
		return false;
	}
	private void addFillFromContactButton(final Activity activity,
			LinearLayout ll, final AppFieldGroup group) {

		// Groups without any contact-linked field get no import button.
		if ( !hasNonNullContactField(group)) {
			return;
		}

		final Button button = new Button(activity);
		button.setText(R.string.import_from_contacts);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// The group is kept in a static field so the contact result handler knows which
				// group to fill; the request code identifies this pick.
				ContactInfo.lastRequestGroup = group;
				activity.startActivityForResult(contactPickerIntent, SampleActivity.REQUEST_ID_CONTACT_INFO);
			}
		});
		ll.addView(button);
	}

	/**
	 * Unlike the PDF button, this does not stop editing or save before syncing.
	 */
	private void addSendSignatureEmailButton(final Context context, LinearLayout ll) {
		final Button but = new Button(context);
		but.setText("Send contract email");

		final Runnable callback = new Runnable() {
			@Override
			public void run() {
				startEmailSendingProgressDialog(context);
			}
		};
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSyncDialog(context, callback, "This will send the contract in an email to all the parties involved.");
			}
		});

		ll.addView(but);
	}

	private void startEmailSendingProgressDialog(Context context) {
		new ProgressAsyncTask<Void,Void,Exception>(context) {
			@Override
			protected Exception doInBackground(Void... params) {
				Exception exc = null;
				JSONObject request = new JSONObject();
				try {
					// Reloads the record through the database cache by localId and sends its id,
					// which is read after the sync has run.
					Record r = db.getCachedSample(localId, null);
					request.put("action", "signature_email_send");
					request.put("id", r.id);
					// The response is not inspected: only a thrown exception counts as failure,
					// and every failure maps to the same internet-connection message.
					Server.sendRequestSlow(request);
				}catch(Exception e) {
					Log.e("","",e);
					exc = new Exception("There was an error while sending email. Please make sure you have internet connection.");
				}
				return exc;
			}

			@Override
			protected void onPostExecute(Exception result) {
				super.onPostExecute(result);
				if(result==null) {
					Toast.makeText(this.context, "Email sent", Toast.LENGTH_SHORT).show();
				} else {
					Util.showAlert(this.context, result);
				}
			}
		}.execute();
	}

	/**
	 * Asks for confirmation first. OK shows a progress dialog, registers a sync listener and
	 * starts SyncService with a forced data sync. Cancel does nothing.
	 */
	private void startSyncDialog(final Context context, final Runnable callback, String message) {
		final Handler handler = new Handler();
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("Needs internet connection!");
		b.setMessage(message);
		b.setPositiveButton( R.string.ok,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog pd = new ProgressDialog(context);

				// A one-element array lets the anonymous listener see a flag that the dismiss
				// listener sets.
				final boolean dismissed[] = new boolean[] {false};

				final SyncDatabase.SyncFinishedListener syncFinishedListener = new SyncDatabase.SyncFinishedListener() {
					@Override
					public void syncFinished(boolean wasSyncError, boolean isMediaSync) {
						// An error posts an alert and dismisses. A finished media sync posts the
						// callback and dismisses. A non-error data-only finish is ignored, so the
						// dialog keeps waiting for the media sync.
						if (!dismissed[0]) {
							if (wasSyncError) {
								// The Handler was created on the thread that built the dialog, so
								// the alert and callback run there.
								handler.post(new Runnable() {
									@Override
									public void run() {
										Util.showAlert(context, "Could not synchronize with the server");
									}
								});
								pd.dismiss();
							} else if(isMediaSync) {
								handler.post(callback);
								pd.dismiss();
							}
						}
					}
				};

				pd.setTitle("Synchronizing");
				pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismissing for any reason marks the flag and unregisters the listener,
						// so a later sync finish cannot fire the callback again.
						dismissed[0] = true;
						SyncService.removeSyncFinishedListener(syncFinishedListener);
					}
				});
				// The listener is registered before the service starts, so a quick sync finish is
				// not missed.
				SyncService.addSyncFinishedListener(syncFinishedListener);
				pd.show();

				Intent i = new Intent(context, SyncService.class);
				i.putExtra("action", SyncService.SYNC_ACTION_DATA_FORCED);
				context.startService(i);
			}

		});
		b.setNegativeButton(R.string.cancel, null);
		b.show();
	}
	
	/**
	 * The TabHost is assembled by hand using the ids tabhost, tabs and tabcontent, which setup()
	 * looks up; setup() must run before any addTab.
	 */
	private void createTabbedView(ViewGroup viewGroup, final View[] groups, Context activity) {
		final TabHost th = new TabHost(activity,null);
		th.setId(android.R.id.tabhost);
		TabWidget widget = new TabWidget(activity);
		widget.setId(android.R.id.tabs);
		FrameLayout fl = new FrameLayout(activity);
		fl.setId(android.R.id.tabcontent);
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(widget);
		ll.addView(fl);
		th.addView(ll);
		th.setup();
		for(int i = 0; i < groups.length; ++i) {
			// Each tab's tag is its index as a string, which the content factory parses back to
			// pick the matching group view.
			TabHost.TabSpec tab = th.newTabSpec(""+i);
			String name = recordStruct.groups.get(i).name;
			// A group with an empty name is labelled with the database's collection label for kind
			// 2, or its sample label otherwise.
			if(name.equals("")) {
				if(recordStruct.fieldKindId == 2) {
					name = db.getCollectionLabel(activity.getString(R.string.default_collection_label));
				} else {
					name = db.getSampleLabel(activity.getString(R.string.default_sample_label));
				}
			}
			View tabIndicator = LayoutInflater.from(activity).inflate(R.layout.tab_indicator, widget, false);
			TextView title = (TextView) tabIndicator.findViewById(R.id.title);
			title.setText(name);
			tab.setIndicator(tabIndicator);
			tab.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String arg0) {
					return groups[Integer.parseInt(arg0)];
				}
			});
			th.addTab(tab);
			// Sets the tab height to 35 dp in pixels. For example, a density of 2.0 gives 70 px.
			widget.getChildAt(i).getLayoutParams().height = (int)(activity.getResources().getDisplayMetrics().density*35);
		}
		th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				lastSelectedTab = th.getCurrentTab();
			}
		});
		// Reopens the tab last chosen on this Record instance, so rebuilt views keep their tab.
		th.setCurrentTab(lastSelectedTab);
		viewGroup.addView(th);
	}
	
	/**
	 * Starts at 0, the first tab, and is updated by the tab change listener.
	 */
	private int lastSelectedTab;
	


	/**
	 * Persistence is handed to the database with this record as owner.
	 */
	public void saveFieldValue(FieldValue fieldValue) {
		db.saveFieldValue(this, fieldValue);
	}

	protected abstract int getFieldKindId();

	/**
	 * Only kind-3 records with a localId have a postfix. The query returns '' for a null column,
	 * and the result is cached after the first read.
	 */
	public String getSamplePostfix() {
		if(recordStruct.fieldKindId != 3 || this.localId == null) {
			return null;
		}
		if (!samplePostfixLoaded) {
			samplePostfix = db.getQueryValueString("select case when postfix is null then '' else postfix end  from sample where local_id = "+this.localId.id);
			samplePostfixLoaded = true;
		}

		return samplePostfix;
	}

	public String getCollectionPrefix() {
		// The name search runs once per record. Its outcome, including finding nothing, is cached
		// through prefixFieldSearched.
		if (!prefixFieldSearched) {
			for (AppFieldGroup fg : recordStruct.groups) {
				for (AppField af : fg.fields) {
					if (af.name.toLowerCase().contains("prefix")) {
						prefixField = af;
						break;
					}
				}
			}
			prefixFieldSearched = true;
		}

		if (prefixField != null) {
			// A null stored string becomes "", and a record without a prefix field also yields "".
			return Util.nullToEmpty(getString(prefixField,""));
		}
		return "";
	}

}
