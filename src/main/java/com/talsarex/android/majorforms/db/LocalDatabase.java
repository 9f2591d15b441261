/*
 * Keeps one SQLite database per profile that holds form definitions (apps, fields, enums,
 * measurements), the collection and sample records entered against them, their field values, and
 * config pairs. Records move between the database and memory through save, the getCached methods
 * and RecordStruct.loadRecordFromDb, with freshly loaded records kept in two RecordCache maps.
 * Each row has a database id and a separate local_id handed out by getNewLocalId, and callers
 * address records by local_id. Lookups of structs, measurements and sample lists are memoised in
 * instance fields, so structChanged must be called after the definition tables change.
 */
package com.talsarex.android.majorforms.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ArrayAdapter;

import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.EnumValue;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.Measurement;
import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.TheodoliteData;
import com.talsarex.android.majorforms.tracklog.RecordCache;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs on DbHelper, whose getQueryValueLong/getQueryValueString helpers return the first column of
 * the first row, which this class treats as null when no row matches.
 */
public class LocalDatabase extends DbHelper {
	public static final String DATABASE_NAME_PREFIX = "majorforms_";

	private static final int DATABASE_VERSION = 23;
	/**
	 * Static, so the last local id handed out per field kind is shared by every instance in the
	 * process, keyed only by kind 2, 3 or 100.
	 */
	private static Map<Integer, LocalId> localIds = new HashMap<Integer, LocalId>();
	private static ReentrantLock localIdLock = new ReentrantLock();
	
	/**
	 * The file name is the prefix plus the profile id, so profile 7 opens "majorforms_7" and
	 * profiles never share rows.
	 */
	public LocalDatabase(Context context, Long profileId, boolean handleTransactions) {
		super(context, DATABASE_NAME_PREFIX+profileId, null, DATABASE_VERSION, handleTransactions);
	}
	
	/**
	 * Builds the full schema at DATABASE_VERSION, so it must stay equal to what onUpgrade produces
	 * from any older version when every step runs.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE config (key TEXT PRIMARY KEY,value TEXT not null )");
		
		db.execSQL("CREATE TABLE app ("+
				"id INTEGER PRIMARY KEY,"+
				"collection_label TEXT,"+
				"sample_label TEXT,"+
				"name TEXT not null )");
		
		db.execSQL("CREATE TABLE enum ("+
				"id INTEGER PRIMARY KEY ,"+
				"name TEXT NOT NULL  ,"+
				"def_collection_id INTEGER )");
		
		db.execSQL( "CREATE TABLE enum_value ( " +
				"id INTEGER PRIMARY KEY ," +
				"enum_id INTEGER NOT NULL ," +
				"value TEXT NOT NULL," +
				"deleted integer not null default 0 ," +
				"sort INTEGER ," +
				"parent_id INTEGER )" );
		
		db.execSQL( "CREATE TABLE app_field ( "+
				"id INTEGER PRIMARY KEY ,"+
				"field_type_id INTEGER NOT NULL ,"+
				"enum_id INTEGER ,"+
				"name TEXT NOT NULL ,"+
				"sort INTEGER NOT NULL ,"+
				"reqlevel INTEGER NOT NULL ," +
				"autofill INTEGER NOT NULL ,"+
				"field_kind_id INTEGER NOT NULL ,"+
				"app_field_group_id INTEGER, "+
				"measurement_id INTEGER ,"+
				"app_struct_id INTEGER, "+
				"sub_app_struct_id INTEGER ,"+
				"help TEXT ," +
				"defdisplay INTEGER," +
				"contact_field_id INTEGER"+
				")");
		
		db.execSQL( "CREATE TABLE app_field_group ("+
				"id INTEGER PRIMARY KEY ,"+
				"name TEXT NOT NULL ,"+
				"member_id INTEGER)" );
		
		db.execSQL( "CREATE TABLE app_field_kind ("+
				"id INTEGER PRIMARY KEY ,"+
				"name TEXT NOT NULL)" );
		
		// id is the row id, which can be negative; local_id is what the app uses to refer to a
		// record.
		db.execSQL( "CREATE TABLE collection (" +
				"id INTEGER PRIMARY KEY," + // record id
				"local_id NOT NULL," + 		// unique record id on client
				"deleted datetime)" ); 		// deleted
		
		db.execSQL( "CREATE TABLE sample (" +
				"id INTEGER PRIMARY KEY," +
				"collection_id INTEGER NOT NULL," +
				"deleted datetime," +
				"postfix TEXT," +
				"local_id NOT NULL," + // unique record id on client
				"parent_id INTEGER)" ); // For a sub-sample record, the id of the parent field value
		
		db.execSQL( "CREATE TABLE field_value ( " +
				"id INTEGER PRIMARY KEY ," +
				"app_field_id INTEGER NOT NULL, " +
				"modified DATETIME NOT NULL ," +
				"sample_id INTEGER, " +
				"collection_id  INTEGER ,"+
				"text_value TEXT ,"+
				"long_value INTEGER ,"+
				"double_value REAL," +
				"local_id NOT NULL ," +
				"measurement_unit_id INTEGER, " +
				"file_size INTEGER )" ); // Field file size (for attachments) 
		
		db.execSQL( "CREATE TABLE measurement ( " +
				"id INTEGER PRIMARY KEY ,"+
				"name TEXT NOT NULL, " +
				"default_measurement_unit_id INTEGER)" );
		
		db.execSQL( "CREATE TABLE measurement_unit ( " +
				"id INTEGER PRIMARY KEY ," +
				"name TEXT NOT NULL ," +
				"measurement_id INTEGER NOT NULL," +
				"ratio1 REAL NOT NULL," +
				"ratio2 REAL ,"+
				"ratio3 REAL ,"+
				"offset1 REAL NOT NULL,"+
				"offset2 REAL ,"+
				"offset3 REAL ,"+
				"fmt TEXT NOT NULL)" );
		
		db.execSQL( "CREATE TABLE app_struct(" +
				"id INTEGER PRIMARY KEY," +
				"name TEXT NOT NULL )" );

		db.execSQL("CREATE INDEX idx_field_value_sample_id ON field_value (sample_id)");
		db.execSQL("CREATE INDEX idx_field_value_collection_id ON field_value (collection_id)");
		db.execSQL("CREATE INDEX idx_field_value_local_id ON field_value (local_id)");

		db.execSQL("CREATE TABLE map_layer ( " +
				"id TEXT PRIMARY KEY ," +
				"sort INTEGER ," +
				"name TEXT NOT NULL ," +
				"checked INTEGER)");
		
		db.execSQL( "CREATE TABLE share_group("
			    +" id TEXT PRIMARY KEY"
			    +" ,name TEXT NOT NULL"
			    +" ,created datetime"
			    +" ,description text"
			    +" ,logo text"
			    +" ,owner_id integer"
			    +" ,is_public integer"
			    +")");

		// Seeds three checked map layers only when MainActivity.app_id equals 1040; upgraded
		// databases do not get these rows.
		if (MainActivity.app_id == 1040) {
			db.execSQL("INSERT INTO map_layer (id, name, checked) VALUES ('Google places / Fire station', 'Google places / Fire station', 1)");
			db.execSQL("INSERT INTO map_layer (id, name, checked) VALUES ('Google places / Hospital', 'Google places / Hospital', 1)");
			db.execSQL("INSERT INTO map_layer (id, name, checked) VALUES ('Google places / Police', 'Google places / Police', 1)");
		}
	}
	/**
	 * Each drop uses "if exists", so tables that are absent, such as app_enum, are skipped without
	 * error.
	 */
	public void wipe(SQLiteDatabase db) {
		db.execSQL("drop table if exists config");
		db.execSQL("drop table if exists app");
		db.execSQL("drop table if exists app_enum");
		db.execSQL("drop table if exists enum");
		db.execSQL("drop table if exists enum_value");
		db.execSQL("drop table if exists app_field");
		db.execSQL("drop table if exists app_field_group");
		db.execSQL("drop table if exists app_field_kind");
		db.execSQL("drop table if exists collection");
		db.execSQL("drop table if exists sample");
		db.execSQL("drop table if exists field_value");
		db.execSQL("drop table if exists app_struct");
		db.execSQL("drop table if exists share_group");
	}
	
	/**
	 * Every step is guarded only by oldVersion, so steps run in sequence and accumulate; a
	 * database at version 16 runs the steps for 17 through 23 in that order.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 15) {
			db.execSQL("ALTER TABLE app ADD COLUMN collection_label TEXT");
			db.execSQL("ALTER TABLE app ADD COLUMN sample_label TEXT");
			db.execSQL("ALTER TABLE app_field ADD COLUMN help TEXT");
		}

		if (oldVersion < 16)
			db.execSQL("ALTER TABLE field_value ADD COLUMN file_size INTEGER");

		// Existing rows get local_id equal to their current id, so local ids already match ids on
		// rows that existed before this step.
		if (oldVersion < 17) {
			db.execSQL("ALTER TABLE collection ADD COLUMN local_id INTEGER");
			db.execSQL("ALTER TABLE sample ADD COLUMN local_id INTEGER");
			db.execSQL("ALTER TABLE field_value ADD COLUMN local_id INTEGER");
			db.execSQL("UPDATE collection SET local_id=id");
			db.execSQL("UPDATE sample SET local_id=id");
			db.execSQL("UPDATE field_value SET local_id=id");
		}
		
		if (oldVersion < 18) {
			db.execSQL("CREATE INDEX idx_field_value_sample_id ON field_value (sample_id)");
			db.execSQL("CREATE INDEX idx_field_value_collection_id ON field_value (collection_id)");
		}

		if (oldVersion < 19)
			db.execSQL("ALTER TABLE app_field ADD COLUMN defdisplay INTEGER");

		if (oldVersion < 20)
			db.execSQL("CREATE INDEX idx_field_value_local_id ON field_value (local_id)");

		if (oldVersion < 21)
			db.execSQL("CREATE TABLE map_layer ( " +
					"id TEXT PRIMARY KEY ," +
					"sort INTEGER ," +
					"name TEXT NOT NULL ," +
					"checked INTEGER)");

		if (oldVersion < 22)
		    db.execSQL( "CREATE TABLE share_group("
		    +" id TEXT PRIMARY KEY"
		    +" ,name TEXT NOT NULL"
		    +" ,created datetime"
		    +" ,description text"
		    +" ,logo text"
		    +" ,owner_id integer"
		    +" ,is_public integer"
		    +")");

		if (oldVersion < 23) {
		    db.execSQL("ALTER TABLE app_field ADD COLUMN contact_field_id INTEGER");
		}
	}
	
	// Non-positive ids of freshly inserted rows are moved to 1000
	private long makePositiveId(SQLiteDatabase db, String tablename, Long oldId) {
		if (oldId>0)
			return oldId;
		db.execSQL("update "+tablename+" set id=1000 where id="+oldId);
		return 1000;
	}

	/**
	 * Under the static lock, the first call for a kind reads max(local_id) from the matching
	 * table, and later calls add one to the cached value without querying. Example: the sample
	 * table has max local_id 41, so the first call returns 42 and the next returns 43; an empty
	 * table gives null, which is raised to 1, so the first id is 2.
	 */
	public LocalId getNewLocalId(int field_kind_id) {
		localIdLock .lock();
		try {
			LocalId ret;
			LocalId lid = localIds.get(field_kind_id);
			if (lid==null) {
				String tablename;
				// Kind 2 maps to collection, 3 to sample and 100 to field_value; any other value
				// throws an Error instead of an Exception.
				if (field_kind_id==2)
					tablename = "collection";
				else if (field_kind_id==3)
					tablename = "sample";
				else if (field_kind_id==100)
					tablename = "field_value";
				else
					throw new Error("Unknown field_kind_id in getNewLocalId: "+field_kind_id);
				Long maxid = getQueryValueLong("SELECT max(local_id) FROM "+tablename,null);
				if (maxid==null || maxid<=0)
					maxid = 1L;
				ret = new LocalId(maxid+1);
			} else
				ret = new LocalId(lid.id+1);
			localIds.put(field_kind_id, ret);
			return ret;
		} finally {
			localIdLock.unlock();
		}
	}

	public String getAppName() {
		return getQueryValueString("select name from app");
	}
	
	/**
	 * An empty or missing label falls back to def, so the caller always gets its default when the
	 * app row has no label set.
	 */
	public String getCollectionLabel(String def) {
		String ret = getQueryValueString("select collection_label from app");
		if (ret==null || "".equals(ret))
			ret=def;
		return ret;
	}

	public String getSampleLabel(String def) {
		String ret = getQueryValueString("select sample_label from app");
		if (ret==null || "".equals(ret))
			ret=def;
		return ret;
	}

	/**
	 * Runs inside one transaction; records without a localId are inserted first and get a new
	 * local id and row id, then every record, new or old, has all its field values written through
	 * updateFields. Returns the local id of the last newly inserted record, or null when every
	 * record already had one.
	 */
	public LocalId save(LocalId collectionId, Record... records) {
		LocalId lastId = null;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for(Record record: records) {
				if (record.localId==null) { // create
					ContentValues cv = new ContentValues();
					if (record.recordStruct.fieldKindId ==2) {
						record.localId = getNewLocalId(2);
						cv.put("id", (Long)null);
						cv.put("local_id", record.localId.id);
						record.id = makePositiveId(db, "collection", db.insert("collection", null, cv));
						collectionRecordCache.put(record.localId,record);
						lastId = record.localId;
					} else {
						record.localId = getNewLocalId(3);
						cv.put("id", (Long)null);
						cv.put("local_id", record.localId.id);
						// A new sample needs the database id of its collection, so collectionId
						// must resolve through the cache or the database to an existing
						// collection.
						cv.put("collection_id", getCachedCollection(collectionId).id);
						cv.put("parent_id", record.parentFieldValueId);
						record.id = makePositiveId(db, "sample", db.insert("sample", null, cv));
						sampleCache.put(record.localId,record);
						lastId = record.localId;
					}
				}
				// Field rows refer to record.id, so this must come after the insert above has
				// assigned it.
				updateFields(record);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return lastId;
	}
	
	/**
	 * The CASE key sorts every negative id before every positive one, and negatives by absolute
	 * value: ids 3, -1, -4, 7 give keys 3, MIN+1, MIN+4, 7 and come back as -1, -4, 3, 7.
	 */
	public List<LocalId> getCollectionIds() {
		List<LocalId> records = new ArrayList<LocalId>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("collection", new String[]{"local_id"}, "deleted IS NULL",null,null,null, 
			"CASE WHEN id<0 THEN -9223372036854775808-id ELSE id END");
		try {
			if (c.moveToFirst()) {
				do {
					records.add(new LocalId( getLong(c,0) ));
				}	while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		return records;
	}
	
	/**
	 * Checks the already built app struct, then the collection struct, for the field; otherwise
	 * reads the field's app_struct_id and returns the sample struct for it, using the null key
	 * when the field row is missing.
	 */
	public RecordStruct getRecordStructForAppFieldId(int _appFieldId) {
		RecordStruct rs;
		if (appRecordStruct!=null && appRecordStruct.getField(_appFieldId)!=null)
			rs = appRecordStruct;
		else
		if (collectionRecordStruct!=null && collectionRecordStruct.getField(_appFieldId)!=null)
			rs = collectionRecordStruct;
		else {
			String sql = "SELECT app_struct_id FROM app_field WHERE id="+_appFieldId;
			Long app_struct_id = getQueryValueLong(sql,null);
			rs = getSampleRecordStruct( app_struct_id==null ? null : app_struct_id.intValue() );
		}
		return rs;
	}
	
	/**
	 * Maps a field value to the app_struct used by sample records hanging under it, through its
	 * app field's sub_app_struct_id; returns null for a null id or no matching row.
	 */
	public Integer appStructIdFromFieldValueId(LocalId _fieldValueId) {
		Integer ret = null;
		if (_fieldValueId!=null) {
			String sql = "SELECT sub_app_struct_id FROM app_field JOIN field_value ON app_field.id=app_field_id WHERE field_value.local_id="+_fieldValueId.id;
			Long tmp = getQueryValueLong(sql,null);
			if (tmp!=null)
				ret=tmp.intValue();
		}
		return ret;
	}

	public Integer appStructIdFromFieldValueId(Long _fieldValueId) {
		Integer ret = null;
		if (_fieldValueId!=null) {
			String sql = "SELECT sub_app_struct_id FROM app_field JOIN field_value ON app_field.id=app_field_id WHERE field_value.id="+_fieldValueId;
			Long tmp = getQueryValueLong(sql,null);
			if (tmp!=null)
				ret=tmp.intValue();
		}
		return ret;
	}

	/**
	 * A top-level sample has a null parent_id, so this yields null, which getSampleRecordStruct
	 * treats as the plain sample struct.
	 */
	public Integer appStructIdFromSampleId(LocalId sampleId) {
		Integer ret = null;
		if (sampleId!=null) {
			String sql = "SELECT parent_id FROM sample WHERE local_id="+sampleId.id;
			Long parentFieldValueId = getQueryValueLong(sql,null);
			ret = appStructIdFromFieldValueId(parentFieldValueId);
		}
		return ret;
	}
	
	private CollectionCache collectionCache;
	/**
	 * Records loaded or created here are kept in these caches keyed by local id, so a Record
	 * returned twice is the same object until it is evicted or structChanged runs.
	 */
	private RecordCache<LocalId,Record> collectionRecordCache = new RecordCache<LocalId,Record>(5,0.75f,50);
	private RecordCache<LocalId,Record> sampleCache = new RecordCache<LocalId,Record>(20,0.75f,500);	
	private RecordStruct collectionRecordStruct;
	private RecordStruct appRecordStruct;	
	private Map<Integer,Measurement> measurements = new HashMap<Integer,Measurement>();
	/**
	 * Guards collectionCache rebuilding and sample cache removal; the other cache methods do not
	 * take it.
	 */
	private ReentrantLock cacheLock = new ReentrantLock();
	private Map<Integer,RecordStruct> sampleRecordStructs = new HashMap<Integer,RecordStruct>();
	
	public CollectionCache getCollectionCache() {
		return collectionCache;
	}

	public void clearCollectionCache() {
		this.collectionCache = null;
	}

	/**
	 * On a miss the record is loaded through the collection struct and cached, so later calls and
	 * save share that instance.
	 */
	public Record getCachedCollection(LocalId collectionId) {
		Record ret = collectionRecordCache.get(collectionId);
		if (ret==null) {
			RecordStruct rs = getCollectionRecordStruct();
			ret = rs.loadRecordFromDb(collectionId);
			collectionRecordCache.put(collectionId, ret);
		}
		return ret;
	}

	/**
	 * appStructId only matters on a miss; it picks the struct used to load the row.
	 */
	public Record getCachedSample(LocalId sampleId, Integer appStructId) {
		Record ret = sampleCache.get(sampleId);
		if (ret==null) {
			RecordStruct rs = getSampleRecordStruct(appStructId);
			ret =  rs.loadRecordFromDb(sampleId);
			sampleCache.put(sampleId, ret);
		}
		return ret;
	}

	public void removeSampleFromCache(LocalId sampleId) {
		cacheLock.lock();
		sampleCache.remove(sampleId);
		cacheLock.unlock();
	}
	
	public Long getFieldValueId(LocalId localId) {
		return localId!=null ? this.getQueryValueLong("SELECT id FROM field_value WHERE local_id="+localId.id,null) : null;
	}

	/**
	 * Wraps whatever the query returns, so a fieldValueId with no row still yields a LocalId,
	 * holding null.
	 */
	public LocalId getFieldValueLocalId(Long fieldValueId) {
		return fieldValueId!=null ? new LocalId(this.getQueryValueLong("SELECT local_id FROM field_value WHERE id="+fieldValueId,null)) : null;
	}
	
	public CollectionCache getSamplesForCollection(LocalId id, LocalId parentFieldValueLocalId) {
		return getSamplesForCollection(id, parentFieldValueLocalId, null);
	}

	/**
	 * Converts the parent field value's local id to its row id, because sample.parent_id stores
	 * row ids.
	 */
	public CollectionCache getSamplesForCollection(LocalId id, LocalId parentFieldValueLocalId, Integer sortByAppFieldId) {
		if (parentFieldValueLocalId!=null) {
			Long parentId = this.getQueryValueLong("SELECT id FROM field_value WHERE local_id="+parentFieldValueLocalId.id,null);
			return getSamplesForCollection(id, parentId, sortByAppFieldId);
		} else
			return getSamplesForCollection(id, (Long)null, sortByAppFieldId);
	}

	public CollectionCache getSamplesForCollection( LocalId id, Long parentFieldValueId) {
		return getSamplesForCollection(id, parentFieldValueId, null);
	}

	/**
	 * Rebuilds collectionCache only when the collection, parent or sort field differs from the
	 * last request; otherwise the same object is returned. The sample list holds local ids of
	 * non-deleted samples; a null or 0 parent selects top-level samples, any other value the
	 * sub-samples under that field value.
	 */
	private CollectionCache getSamplesForCollection( LocalId id, Long parentFieldValueId, Integer sortByAppFieldId) {
		cacheLock.lock();
		try {
			if (this.collectionCache==null || this.collectionCache.id!=id || this.collectionCache.parentFieldValueId!=parentFieldValueId
				|| this.collectionCache.sortByAppFieldId!=sortByAppFieldId) {
				List<LocalId> sampleIds = new ArrayList<LocalId>();
				SQLiteDatabase db = this.getReadableDatabase();
				String sqlWhere = "deleted IS NULL";
				
				if (id!=null)
					sqlWhere += " AND collection_id = (SELECT id FROM collection WHERE local_id="+id.id+")";
				
				if (parentFieldValueId==null || parentFieldValueId==0) 
					sqlWhere += " AND parent_id IS NULL ";
				else 
					sqlWhere += " AND parent_id="+parentFieldValueId;

				// Sub-samples use the struct named by the parent field's sub_app_struct_id;
				// top-level samples get the struct for the null key.
				RecordStruct recordStruct = getSampleRecordStruct(appStructIdFromFieldValueId(parentFieldValueId));
				
				Cursor c;
				if (sortByAppFieldId!=null) {
					// Sorting by a field orders samples by the text value of their first matching
					// field_value row, descending; other samples keep the same id ordering as
					// getCollectionIds.
					c = db.query("sample", new String[]{"local_id"}, sqlWhere, null,null,null, "(SELECT text_value FROM field_value WHERE app_field_id="+sortByAppFieldId+" AND sample_id=sample.id LIMIT 1) DESC");
				} else
					c = db.query("sample", new String[]{"local_id"}, sqlWhere, null,null,null, "CASE WHEN id<0 THEN -9223372036854775808-id ELSE id END");
				
				try {
					if (c.moveToFirst()) {
						do {
							sampleIds.add(new LocalId( getLong(c,0) ));
						}	while (c.moveToNext());
					}
					collectionCache = new CollectionCache(id, parentFieldValueId, sortByAppFieldId, recordStruct, sampleIds,this);
				} finally {
					c.close();
				}
			}
			return collectionCache;
		} finally {
			cacheLock.unlock();
		}
	}
	
	/**
	 * Uses the same filter as getSamplesForCollection, but collectionLocalId must not be null
	 * because its id is read unconditionally.
	 */
	public long getSampleCount(LocalId collectionLocalId, Long parentFieldValueId) {
		String sqlWhere = "SELECT count(*) FROM sample WHERE deleted IS NULL";
		sqlWhere += " AND collection_id = (SELECT id FROM collection WHERE local_id="+collectionLocalId.id+")";		
		if (parentFieldValueId==null || parentFieldValueId==0) 
			sqlWhere += " AND parent_id IS NULL ";
		else 
			sqlWhere += " AND parent_id="+parentFieldValueId;
			
		return getQueryValueLong(sqlWhere,null);
	}
	
	public LocalId getCollectionId(LocalId sampleId) {
		return new LocalId(getQueryValueLong("SELECT collection.local_id FROM collection JOIN sample ON collection.id=sample.collection_id WHERE sample.local_id = "+sampleId.id,null));
	}

	public boolean collectionExists(LocalId localCollectionId) {
		boolean ret = false;
		if (localCollectionId!=null) // it could be null, this is not considered to be an error
		{
			Long tmp = getQueryValueLong("SELECT id FROM collection WHERE local_id="+localCollectionId.id,null);
			if (tmp!=null)
				ret = true;
		}
		return ret;
	}

	public boolean sampleExists(LocalId localSampleId) {
		Long tmp = getQueryValueLong("SELECT id FROM sample WHERE local_id="+localSampleId.id,null);
		return tmp!=null;
	}
	
	/**
	 * Wraps the recursive delete in one transaction, so a failure part way leaves no sample or
	 * field rows removed, then drops the record from the cache of its kind.
	 */
	public void delete(Record record) {
		getWritableDatabase().beginTransaction();
		try {
			delete( record.id, record.recordStruct.fieldKindId );
			if (record.recordStruct.fieldKindId==2)
				collectionRecordCache.remove(record.localId);
			if (record.recordStruct.fieldKindId==3)
				sampleCache.remove(record.localId);
			getWritableDatabase().setTransactionSuccessful();	
		} finally {
			getWritableDatabase().endTransaction();
		}
	}
	
	/**
	 * For a collection, first deletes sub-samples found through the collection id, then each of
	 * its samples through delete(id, 3), which recurses into nested sub-samples, and finally its
	 * field values. For a sample, sub-samples go first and then its field values.
	 */
	private void delete(long id, int field_kind_id) {
		SQLiteDatabase db = getWritableDatabase();
		String table_name = "";

		switch (field_kind_id) {
		case 2:
			table_name = "collection";
			deleteSubSamples(id,3);
			deleteCollectionsamples(id);
			db.delete("field_value", "collection_id="+id, null);
			break;
		case 3:
			deleteSubSamples(id,field_kind_id);
			table_name = "sample";
			db.delete("field_value", "sample_id="+id, null);
			break;
		}

		// Records with a negative id are only marked as deleted, the others are removed
		if (id<0) {
			ContentValues cv = new ContentValues();
			cv.put("deleted", Util.calendarToString(Calendar.getInstance()));
			db.update(table_name, cv, "id="+id, null);
		} else
			db.delete(table_name, "id="+id, null);
	}
	
	private void deleteCollectionsamples(long collection_id) {
		SQLiteDatabase db = getWritableDatabase();
		String sql="SELECT id FROM sample WHERE collection_id="+collection_id;
		Cursor c = db.rawQuery( sql, null);
		try {
			if (c.moveToFirst()) {
				do {
					delete(c.getLong(0),3);
				}	while (c.moveToNext());
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Finds samples whose parent_id is a field value, belonging to the given id, of an app field
	 * with field_type_id 61, and deletes each as a sample; that call repeats this lookup for the
	 * child, so any depth of nesting is removed.
	 */
	private void deleteSubSamples(long id, int field_kind_id) {
		SQLiteDatabase db = getWritableDatabase();
		String sql, sql_app_field_part, sql_field_value_part;
		sql_app_field_part = "SELECT id FROM app_field WHERE field_type_id=61"; 
			
		sql_field_value_part = "SELECT id FROM field_value WHERE sample_id="+
			id+" AND app_field_id IN ("+sql_app_field_part+")";
		
		sql = "SELECT id FROM sample WHERE parent_id IN (" + sql_field_value_part + ")";
		Cursor c = db.rawQuery( sql, null);
		try {
			if (c.moveToFirst()) {
				do {
					delete(c.getLong(0),3);
				}	while (c.moveToNext());
			}
		} finally {
			c.close();
		}
	}
	
	public boolean hasConfig(String key) {
		Cursor c = getReadableDatabase().rawQuery("SELECT value FROM config WHERE key=?",new String[]{key});
		try {
			if (c.moveToFirst())
				return true;
			else
				return false;
		}
		finally {
			c.close();
		}
	}
	
	/**
	 * Binds key as a query argument, unlike most queries in this class, which build SQL by
	 * concatenation.
	 */
	public String getConfig(String key) {
		return getQueryValueString("SELECT value FROM config WHERE key=?",key);
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for bad text, so a missing
	 * key, an empty value or "abc" all return def.
	 */
	public Integer getIntConfig(String key, Integer def) {
		try {
			def = Integer.parseInt(getConfig(key));
		} catch(NumberFormatException e) {
		}
		return def;
	}
	
	public void delConfig(String key) {
		getWritableDatabase().delete("config", "key=?", new String[]{key}); 	
	}
	
	/**
	 * A null value removes the key; otherwise the delete and insert run in one transaction so a
	 * reader never sees the key missing between them.
	 */
	public void setConfig(String key, String value) {
		if (value==null) 
			delConfig(key);
		else {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try { // we have to put 2 updates in a transaction
				db.delete("config", "key=?", new String[]{key});
				ContentValues cv = new ContentValues();
				cv.put("key", key);
				cv.put("value", value);
				db.insert("config", null, cv);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * A null value is stored as "", which getIntConfig then reads back as its default.
	 */
	public void setIntConfig(String key, Integer value) {
		if (value==null)
			setConfig(key, "");
		else
			setConfig(key, value.toString());
	}
	
	public void setCalendarConfig(String key, Calendar value) {
		setConfig(key, Util.calendarToString(value));
	}
	
	/**
	 * Returns 0 when no sync mode has been stored.
	 */
	public int getSyncMode() {
		return getIntConfig("syncmode", 0);
	}
	
	public void setSyncMode( int syncmode) {
		setIntConfig("syncmode", syncmode);
	}
	
	private void updateFields(Record record) {
		// Iterate on all appFields
		for(List<FieldValue> lfv: record.valuesByAppFieldId.values())
			for(FieldValue fv:lfv)
				saveFieldValue(record, fv);
	}

	/**
	 * Chooses per field: deleted values are removed by local id, values without a row id are
	 * inserted under the record, and the rest are rewritten only if modified. The force-modified
	 * flag is cleared after every path, so a forced value is written once.
	 */
	public void saveFieldValue(Record record, FieldValue field) {
		if (field.isDeleted()) 
			this.deleteFieldValue(field);
		else if (field.fieldValueId==null)
			insertFieldValue( record.recordStruct.fieldKindId, record.id, field);
		else
			updateFieldValue(field);
		field.setForceModified(false);
	}

	private void deleteFieldValue(FieldValue field) {
		if (field.localId!=null)
			getWritableDatabase().delete("field_value", "local_id="+field.localId.id, null);
	}

	/**
	 * Only value columns and the modified time are rewritten; the owner, app field and local id
	 * stay as first inserted.
	 */
	private void updateFieldValue(FieldValue field) {
		if (field.isModified()) {
			ContentValues cv = new ContentValues();
	
			cv.put("text_value", field.getString());
			cv.put("long_value", field.getLong());
			cv.put("double_value", field.getDouble());
			cv.put("measurement_unit_id", field.getMeasurementUnitId());
			cv.put("modified", field.getModified());
			getWritableDatabase().update("field_value", cv, "local_id="+field.localId.id, null);
		}
	}
	
	/**
	 * field_kind_id chooses which owner column gets owner_id; for any other kind neither is set.
	 * The field always gets a new local id, and its row id goes through makePositiveId like record
	 * rows.
	 */
	private void insertFieldValue(int field_kind_id, long owner_id, FieldValue field) {
		ContentValues cv = new ContentValues();
		switch(field_kind_id) {
		case 2:
			cv.put("collection_id", owner_id);
			break;
		case 3:
			cv.put("sample_id", owner_id);
			break;
		}
		field.localId = getNewLocalId(100);
		cv.put("local_id", field.localId.id); // always generate a new id		
		cv.put("app_field_id", field.appField.appFieldId);
		cv.put("text_value", field.getString());
		cv.put("long_value", field.getLong());
		cv.put("double_value", field.getDouble());
		cv.put("measurement_unit_id", field.getMeasurementUnitId());
		cv.put("modified", field.getModified());
		field.fieldValueId = makePositiveId(getWritableDatabase(),"field_value", getWritableDatabase().insert("field_value", null, cv));
	}
	
	/**
	 * Built on first use and kept until structChanged; kind 1 is the app-level struct, 2 the
	 * collection struct.
	 */
	public RecordStruct getAppRecordStruct() {
		if (appRecordStruct==null)
			appRecordStruct = new RecordStruct(1, null, this);
		return appRecordStruct;
	}
	
	public RecordStruct getCollectionRecordStruct() {
		if (collectionRecordStruct==null)
			collectionRecordStruct = new RecordStruct(2, null, this);
		return collectionRecordStruct;
	}
	
	/**
	 * Uses containsKey so the null key, the struct of top-level samples, is cached like any other
	 * id.
	 */
	public RecordStruct getSampleRecordStruct(Integer appStructId) {
		RecordStruct ret;
		if (sampleRecordStructs.containsKey(appStructId))
			ret = sampleRecordStructs.get(appStructId);
		else {
			ret = new RecordStruct(3, appStructId, this);
			sampleRecordStructs.put(appStructId, ret);
		}
		return ret;
	}

	public Measurement getMeasurement(int measurement_id) {
		Measurement ret = measurements.get(measurement_id);
		if (ret==null) {
			ret = new Measurement(measurement_id, this);
			measurements.put(measurement_id, ret);
		}
		return ret;
	}
	
	/**
	 * Gathers every file path referenced by attachment fields and by fields with field_type_id 54,
	 * the latter read as TheodoliteData, which can hold two image paths. The TreeSet drops
	 * duplicates and returns the paths sorted.
	 */
	public Set<String> getAttachmentPaths() {
		Set<String> ret = new TreeSet<String>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor q = db.rawQuery("SELECT text_value FROM field_value WHERE app_field_id IN (SELECT id FROM app_field WHERE field_type_id IN ("+Util.join(",",RecordStruct.ATTACHMENT_FIELD_IDS)+"))",null);
		try {
			if (q.moveToFirst()) {
				do {
					String str = q.getString(0);
					if (str!=null) {
						MediaFieldData mfd = new MediaFieldData(str);
						if (mfd.path!=null)
							ret.add(mfd.path); 
					}
				} while(q.moveToNext());
			}
		} finally {
			q.close(); 
		}
		q = db.rawQuery("SELECT text_value FROM field_value WHERE app_field_id IN (SELECT id FROM app_field WHERE field_type_id IN (54))",null);
		try {
			if (q.moveToFirst()) {
				do {
					String str = q.getString(0);
					if (str!=null) {
						TheodoliteData td = new TheodoliteData(str);
						if (td.imagePath!=null)
							ret.add(td.imagePath);
						if (td.imagePathPointA!=null)
							ret.add(td.imagePathPointA);
					}
				} while(q.moveToNext());
			}
		} finally {
			q.close();
		}
			
		return ret;
	}

	/**
	 * Drops every memoised struct, measurement and cached record, so the next access rebuilds them
	 * from the current definition tables; the static local id counters are kept.
	 */
	public void structChanged() {
		appRecordStruct=null;
		collectionRecordStruct=null;
		sampleRecordStructs.clear();
		collectionCache=null;
		sampleCache.clear();
		collectionRecordCache.clear();
		measurements.clear();
	}

	public CharSequence getShareGroupName(Long share_group_id) {
		return share_group_id==null ? null : getQueryValueString("SELECT name FROM share_group WHERE id="+share_group_id);
	}

	/**
	 * Adds a "please select" entry with id 0 at position 0, then one entry per share group, and
	 * returns the position of the group whose id equals enum_value_id, or 0 when none matches.
	 * Example: groups 5 and 9 with enum_value_id 9 give positions 1 and 2 and return 2.
	 */
	public int fillShareGroupAdapter(Context context, ArrayAdapter<EnumValue> its, Long enum_value_id) {
		int res = 0;
		int idx = 0;
		its.add(new EnumValue(0L, context.getString(R.string.please_select), false));
		Cursor ti = getReadableDatabase().rawQuery(
                      "SELECT id, name FROM share_group", null);
		try {
			if (ti.moveToFirst()) {
				do {
					Long id = getLong(ti,0);
					String value = getString(ti,1);
					Boolean deleted = false;
					its.add(new EnumValue(id, value, deleted));
					idx ++;
					if (id.equals(enum_value_id))
						res=idx;
				}	while (ti.moveToNext());
			}
		}  finally {
			ti.close();
		}
		return res;
	}

	/**
	 * Without the "please select" entry idx starts at -1, so the first enum value lands at
	 * position 0. The query keeps deleted values only when they are the selected one, and its
	 * first sort key puts the selected value ahead of all others, so a found selection returns 1
	 * with the extra entry and 0 without it.
	 */
	public int fillEnumAdapter(Context context, ArrayAdapter<EnumValue> its, AppField af, Long enum_value_id, boolean add_please_select) {
		int res = 0;
		int idx = 0;
		if (add_please_select) {
			its.add(new EnumValue(0L, context.getString(R.string.please_select), false));
		}
		else
			idx = -1;
		// A null selection queries with id 0, so no row gets the selected key and res stays 0.
		Long query_enum_value_id = enum_value_id==null ? 0L : enum_value_id;
		SQLiteDatabase db = getReadableDatabase();
		Cursor ti = db.rawQuery(
                      "select id,value,deleted, case when id="+query_enum_value_id+" then 0  else 1 end as sel  from enum_value where enum_id="+af.enumId + " and ( deleted=0  or id= "+query_enum_value_id+") order by 4, sort, value collate localized ",null);
		try {
			if (ti.moveToFirst()) {
				do {
					Long id = getLong(ti,0);
					String value = getString(ti,1);
					Boolean deleted = (ti.getLong(2)==0)?false:true;
					its.add(new EnumValue(id, value, deleted));
					idx ++;
					if (id.equals(enum_value_id))
						res=idx;
				}	while (ti.moveToNext());
			}
		}  finally {
			ti.close();
		}
		return res;
	}
	
}
