package com.talsarex.android.majorforms.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.db.DbHelper;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.field.TracklogField;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDatabase
	{
	public static final boolean DEBUG_SYNC=true;
	private static SyncService.SyncNotification syncNotification;
	private static LocalDatabase db=null; // Pointer is needed to run sync against the local database. Not thread safe.
	
	// Extract field values from JSON object and return as ContentValues.
	private static ContentValues extractFieldValues(String tablename,JSONObject fieldvalues,String... ignores)
		{
		ContentValues values=new ContentValues();
		Cursor cursor;
		
		cursor=db.getReadableDatabase().rawQuery("PRAGMA table_info("+tablename+")",null);
		try {
			if (cursor.moveToFirst())
				columns: do
					{
					String fieldname=DbHelper.getString(cursor, 1);
					String fieldtype=DbHelper.getString(cursor, 2);
					// A name listed in ignores goes on to the next column and is not copied.
					for (int i=0;i<ignores.length;i++)
						{
						if (fieldname.equals(ignores[i]))
							continue columns;
						}
					// A key present with JSON null is written as SQL NULL. A key that is absent
					// leaves the column out of the ContentValues, so an update keeps the stored
					// value.
					if (fieldvalues.has(fieldname))
						{
						if (fieldvalues.isNull(fieldname))
							values.putNull(fieldname);
						else
							{
							// The declared column type picks the getter. "INTEGER" reads as long
							// and "REAL" as double; any other type, such as TEXT or a type with a
							// length like VARCHAR(10), is stored as a string.
							if (fieldtype.equals("INTEGER"))
								values.put(fieldname,fieldvalues.optLong(fieldname));
							else if (fieldtype.equals("REAL"))
								values.put(fieldname,fieldvalues.optDouble(fieldname));
							else
								values.put(fieldname,fieldvalues.optString(fieldname));
							}
						}
					}
				while (cursor.moveToNext());
			} finally
				{
				cursor.close();
				}
		return values;
		}

	// Update or insert a row in local database.
	private static void rowUpdateOrInsert(String tablename,JSONObject fieldvalues) throws JSONException, SyncDatabaseError
		{
		// getInt throws JSONException when "id" is missing or not numeric, so the null test below
		// never sees a missing id.
		Integer dest_id = fieldvalues.getInt("id");
		if (dest_id == null)
			throw new SyncDatabaseError(-1, "Error in response: no 'id' field present. This should never happen."); 
		// Looking the id up locally decides between insert and update. The server id is used as
		// the local primary key.
		Long src_id=db.getQueryValueLong("select id from "+tablename+" where id="+dest_id,null);
		if (src_id==null)
			{
			// Insert new row
			ContentValues values=extractFieldValues(tablename, fieldvalues);
			// insertOrThrow raises SQLException on a constraint violation, and that aborts the
			// caller's transaction.
			db.getWritableDatabase().insertOrThrow(tablename,null,values);
			}
		else
			{
			// Update existing row
			ContentValues values=extractFieldValues(tablename, fieldvalues,"id");
			// On update the row already has this id, so it is matched by id.
			db.getWritableDatabase().update(tablename, values, "id="+src_id, null);
			}
		}

	// Completely overwrite table with data.
	private static void overwriteTable(String tablename, JSONArray rows) throws JSONException, SyncDatabaseError 
		{
		// Every row is removed before the server rows are inserted. An empty array leaves the
		// table empty, so callers run this inside a transaction to allow a rollback.
		db.execSQL("delete from "+tablename, null);
 		for (int i=0;i<rows.length();i++)
			{
			ContentValues values=SyncDatabase.extractFieldValues(tablename,rows.getJSONObject(i));
			// Unlike insertOrThrow, insert returns -1 on failure and does not throw, so a rejected
			// row is skipped without notice.
			db.getWritableDatabase().insert(tablename, null, values);
			}
		}
	
	private static void CheckJSONError(JSONObject response) throws SyncDatabaseError 
		{
		Server.CheckJSONError(response);
		}

	/**
	 * With create_db the method opens and closes its own LocalDatabase. Without it, the static db
	 * must already be set by the caller, as SyncAll does.
	 */
	public static void SyncStruct(Long profile_id,Context context,ProgressPublisher pp,boolean hasConnection,boolean allowOffline,boolean create_db,SyncService.SyncNotification sn) throws Exception 
		{
		JSONObject request;
		JSONObject response;
		Integer min_client_version;
		int versionCode;
        long new_profile_id;
		
		long syncStarted=System.currentTimeMillis();
		Log.d("SyncDatabase","#2 SyncStruct/Start");
		pp.showProgress(context.getString(R.string.updating_structures), context.getString(R.string.checking_network_connection), 0, true);

		pp.showProgress(context.getString(R.string.updating_structures), context.getString(R.string.initializing), 5, false);

		// PHASE 1: Download app & field definitions
		
		if (profile_id==null && !hasConnection && allowOffline)
			{
			// Looks like this is the first time we open the application and we don't have internet connection.
			// No profile exists, lets create struct from the bundled struct.
			pp.showProgress(null,context.getString(R.string.warning_using_offline_struct), 5, true);
			InputStream raw = context.getResources().openRawResource(R.raw.app_struct);
			BufferedReader br = new BufferedReader(new InputStreamReader(raw, "UTF8"));
			// The bundled struct is read as a single JSON line, so the resource must not contain
			// line breaks.
			response=new JSONObject(new String(br.readLine()));
			// Offline structure is stored under profile id 0. A later online sync gives it a real
			// id through renameDefaultProfile.
			new_profile_id=0;
			Log.w("SyncDatabase", "SyncStruct: No internet connection, will use bundled struct.");
			}
		else
			{	
			// This will happen when
			// * profile_id==null and we have an internet connection
			// * profile_id!=null and we have an internet connection or not
			// * profile_id==null and we DO NOT have an internet connection (allowOffline=false)
			//
			// On the first application start, we don't have a profile yet, so we can't open an existing
			// database, and we cannot display existing samples, but get structure from server should work.
			
			if (!hasConnection)
				throw new UnknownHostException(context.getString(R.string.network_connection_error));
			
			request=new JSONObject();
		    request.put("action", "get_struct");
			request.put("app_id", context.getResources().getInteger(R.integer.app_id));
			request.put("langcode", Locale.getDefault().toString());
		    request.put("save_request", "get_struct");
			if (profile_id!=null)
				{
			    request.put("profile_id", profile_id);
			    if (create_db)
				    db=new LocalDatabase(context,profile_id,true);
			    try {
					// When struct_last_sync is sent, the server can reply with only the tables
					// that changed. Each table below is therefore written only if its key is
					// present.
					request.put("struct_last_sync", db.getConfig("struct_last_sync"));
			    	} finally
			    	{
			    	if (create_db)
					    db.close();
			    	}
			    }
			else
				request.put("profile_id",0);

			pp.showProgress(null,context.getString(R.string.connecting_to_server), 10, false); 
			try {
				response=Server.sendRequestSlow(request);
				// optLong returns 0 when the server sends no profile_id.
				new_profile_id=response.optLong("profile_id");
				} catch (UnknownHostException e)
					{
					throw new UnknownHostException(context.getString(R.string.network_connection_error));
					} 
	        }

		// Check error in response.
		CheckJSONError(response);

		// Check minimum required version for this app.
		min_client_version=response.getJSONObject("app").getInt("min_client_version");
		versionCode = 0;
		try {
		    // If the package info lookup fails, versionCode stays 0, so any positive
		    // min_client_version blocks the sync.
		    versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		    } catch (PackageManager.NameNotFoundException e) {
			    }
		// getInt above throws when the value is missing, so this null check cannot trigger.
		if (min_client_version==null || min_client_version>versionCode)
			throw new SyncDatabaseError(-1,context.getString(R.string.app_update_needed));
		
		// Create profile record.
		if (profile_id==null)
			{
			// No profile before. Create it.
			pp.showProgress(null,context.getString(R.string.creating_new_profile), 60, true);
			MainActivity.pdb.createDefaultProfile(new_profile_id);
            }
        else if (profile_id.longValue()==0 && (new_profile_id!=profile_id.longValue()))
			{
			// Profile_id was 0 before, but now we have a new profile_id.
            MainActivity.pdb.renameDefaultProfile(context,profile_id,new_profile_id);
			}

		// Open database now.
		if (create_db)
			db=new LocalDatabase(context,new_profile_id,true);
		try
			{
			// Write data (try/finally)
			db.beginTransaction();
			try
				{
				// Write everything.
				pp.showProgress(null,context.getString(R.string.updating_field_definitions), 70, false);
				if (response.has("app"))
					{
					if (sn!=null)
						sn.numStructAppChanged++;
					rowUpdateOrInsert("app",response.getJSONObject("app"));
					}
				pp.showProgress(null,context.getString(R.string.updating_field_definitions), 75, false);
				if (response.has("app_field_kind"))
					{
					if (sn!=null)
						sn.numStructAppChanged++;
					overwriteTable("app_field_kind",response.getJSONArray("app_field_kind"));
					}
				pp.showProgress(null,context.getString(R.string.updating_field_definitions), 80, false);
				if (response.has("enum"))
					{
					if (sn!=null)
					sn.numStructEnumChanged++;
					overwriteTable("enum",response.getJSONArray("enum"));
					}
				pp.showProgress(null,context.getString(R.string.updating_field_definitions), 85, false);
				if (response.has("enum_value"))
					{
					if (sn!=null)
						sn.numStructEnumChanged++;
					overwriteTable("enum_value",response.getJSONArray("enum_value"));
					}
				pp.showProgress(null,context.getString(R.string.updating_field_definitions), 90, false);
				if (response.has("app_field_group"))
					{
					if (sn!=null)
						sn.numStructAppFieldGroupChanged++;
					overwriteTable("app_field_group",response.getJSONArray("app_field_group"));
					}
				pp.showProgress(null,context.getString(R.string.updating_field_definitions), 92, false);
				if (response.has("app_struct"))
					{
					if (sn!=null)
					sn.numStructAppStructChanged++;
					overwriteTable("app_struct",response.getJSONArray("app_struct"));
					}
				pp.showProgress(null,context.getString(R.string.updating_field_definitions), 94, false);
				if (response.has("app_field"))
					{
					if (sn!=null)
						sn.numStructAppFieldChanged++;
					overwriteTable("app_field",response.getJSONArray("app_field"));
					}
				pp.showProgress(null,context.getString(R.string.updating_field_definitions), 95, false);
				if (response.has("share_group"))
				{
					if (sn!=null)
						sn.numShareGroupChanged++;
					overwriteTable("share_group",response.getJSONArray("share_group"));
				}
				pp.showProgress(null,context.getString(R.string.updating_field_definitions), 96, false);
				if (response.has("measurement"))
					{
					if (sn!=null)
						sn.numStructMeasurementChanged++;
					overwriteTable("measurement",response.getJSONArray("measurement"));
					}
				pp.showProgress(null,context.getString(R.string.updating_field_definitions), 98, false);

				if (response.has("measurement_unit"))
					{
					if (sn!=null)
						sn.numStructMeasurementChanged++;
					overwriteTable("measurement_unit",response.getJSONArray("measurement_unit"));
					}
				pp.showProgress(null,context.getString(R.string.deleting_values_of_deleted_fields), 99, false);
				// This runs after app_field has been replaced. It removes values whose field no
				// longer exists. It must stay inside the transaction so a rollback restores them.
				db.execSQL("delete from field_value where app_field_id not in( select id from app_field )",null);
				pp.showProgress(null,context.getString(R.string.structure_updated), 100, false);
				// Everything is OK. Update sync timestamp here.
				db.setConfig("struct_last_sync", response.getString("now"));
				// Save everyting at once, finally.
				db.commitTransaction();
			} catch (Exception e)
				{
				db.rollbackTransaction();
				throw e;
				}
			} finally
				{
				// The db is closed and cleared only when this method opened it itself. A db passed
				// in by SyncAll belongs to SyncAll.
				if (create_db)
					{
					db.close();
					db=null;
					}
				}
				
		Log.d("SyncDatabase","SyncStruct/Finish - completed in "+String.format("%.2fs", (System.currentTimeMillis()-syncStarted)/1000.0));
		}

	// ----- SyncAll ---------------------------------------------
	
	// Pack collections (id>0 or marked as deleted) into an array named "collections" of the request.
	private static void PackCollections(Context context,ProgressPublisher pp,JSONObject request) throws IOException, JSONException, SyncDatabaseError
		{
		JSONArray collections=new JSONArray();
		// Positive ids are known to the server. Rows with a negative id that were never sent are
		// included only when marked deleted.
		Cursor cursor=db.getReadableDatabase().rawQuery("select id,deleted from collection where id>0 or deleted is not null",null);
		try {
			if (cursor.moveToFirst())
				do
					{
					JSONObject collection=new JSONObject();
					collection.put("id", DbHelper.getLong(cursor, 0));
					collection.put("deleted", DbHelper.getString(cursor, 1));
					collections.put(collection);
					} while (cursor.moveToNext());
			} finally
				{
				cursor.close();
				}
		request.put("collections", collections);
		}
	
	// Pack samples (id>0 or marked as deleted) into an array named "samples" of the request.
	private static void PackSamples(Context context,ProgressPublisher pp,JSONObject request) throws IOException, JSONException, SyncDatabaseError
		{
		JSONArray samples=new JSONArray();
		Cursor cursor=db.getReadableDatabase().rawQuery("select id,collection_id,deleted,parent_id from sample where id>0 or deleted is not null ",null);
		try {
			if (cursor.moveToFirst())
				do
					{
					JSONObject sample=new JSONObject();
					sample.put("id", DbHelper.getLong(cursor, 0));
					// cursor.getLong returns 0 for a NULL collection_id, whereas the DbHelper
					// getters are used for the other nullable columns.
					sample.put("collection_id", cursor.getLong(1));
					sample.put("deleted", DbHelper.getString(cursor, 2));
					if (!cursor.isNull(3))
						sample.put("parent_id", cursor.getLong(3));
					samples.put(sample);
					} while (cursor.moveToNext());
			} finally
				{
				cursor.close();
				}
		request.put("samples", samples);
		}

	// Pack field values (that have id>0 or had modification after last successful sync)
	// Request will have an array named "fieldvalues" that contains them.
	private static void PackFieldValues(Context context,ProgressPublisher pp,JSONObject request,SyncSession session) throws IOException, JSONException, SyncDatabaseError
		{
		Cursor cursor;
		JSONArray fieldValues=new JSONArray();
		String sql="select id,app_field_id,modified,sample_id,collection_id,"
		    + "   text_value,long_value,double_value, measurement_unit_id  "
		    + " from field_value where id>0 ";
		// Rows with a positive id are always sent. When a previous sync finished, local rows
		// modified after that time are added through the OR.
		if (session.sync_finished==null)
			{
			// first sync, send everything
			cursor=db.getReadableDatabase().rawQuery(sql, null);
			}
		else
			{
			// Send new items only
			cursor=db.getReadableDatabase().rawQuery(sql+" or modified>?",new String[] {Util.calendarToString(session.sync_finished)});
			}
		try {
			if (cursor.moveToFirst())
				do {
					JSONObject fv=new JSONObject();
					fv.put("id", DbHelper.getLong(cursor, 0));
					fv.put("app_field_id", DbHelper.getLong(cursor, 1));
					fv.put("modified", DbHelper.getString(cursor, 2));
					fv.put("sample_id", DbHelper.getLong(cursor, 3));
					fv.put("collection_id", DbHelper.getLong(cursor, 4));
					fv.put("text_value", cursor.getString(5));
					fv.put("long_value", DbHelper.getLong(cursor, 6));
					fv.put("double_value", DbHelper.getDouble(cursor, 7));
					fv.put("measurement_unit_id", DbHelper.getLong(cursor, 8));
					fieldValues.put(fv);
					} while (cursor.moveToNext());
			} finally
				{
				cursor.close();
				}
		request.put("fieldvalues", fieldValues);
		}
	
	private static void updateProgress(int minpercent,int maxpercent,long minval,long maxval,long value,ProgressPublisher pp)
		{
		int percent;
		
		if (value<=minval)
			percent=minpercent;
		else
			percent=(int) (minpercent+(maxpercent-minpercent)*(minval+value)/(maxval-minval));
		pp.showProgress(null,null, percent, true);
		}
	
	private static void DeleteCollections(Context context,ProgressPublisher pp,JSONObject response) throws JSONException
		{
		pp.showProgress(null,context.getString(R.string.deleting_collections), 10, true);
		// getJSONArray throws if "cdel" is absent, so the server must always send the key, even as
		// an empty array.
		JSONArray coll_ids=response.getJSONArray("cdel");
		for (int i=0;i<coll_ids.length();i++)
			{
			updateProgress(10, 15, 0, coll_ids.length(), i, pp);
			long cid=coll_ids.getLong(i);
			syncNotification.numCollectionDeleted++;
			// Field values are deleted before samples and the collection, because field_value
			// refers to both.
			db.execSQL("delete from field_value where collection_id="+cid, null);
			// NOTE: We have to delete the field values by collection_id because there may be values assigned to the collection itself, and not only for samples!
			db.execSQL("delete from field_value where sample_id in (  select id from sample where collection_id = "+cid+")", null);
			db.execSQL("delete from sample where collection_id="+cid, null);
			db.execSQL("delete from collection where id="+cid, null);
			}
		}
	
	private static void DeleteSamples(Context context,ProgressPublisher pp,JSONObject response) throws JSONException
		{
		pp.showProgress(null,context.getString(R.string.deleting_samples), 15, true);
		JSONArray samp_ids=response.getJSONArray("sdel");
		for (int i=0;i<samp_ids.length();i++)
			{
			updateProgress(15, 20, 0, samp_ids.length(), i, pp);
			long sid=samp_ids.getLong(i);
			syncNotification.numSampleDeleted++;
			// NOTE: First remove all field values associated with this sample. (required by constraints)
			db.execSQL("delete from field_value where sample_id="+sid, null);
			db.execSQL("delete from sample where id="+sid, null);
			}
		}

	// Update local database with global_id sent in response.
	private static void UpdateCollectionIds(Context context,ProgressPublisher pp,JSONObject response) throws JSONException
		{
		pp.showProgress(null,context.getString(R.string.updating_collection_references), 20, true);
		JSONArray coll_ids=response.getJSONArray("coll_ids");
		for (int i=0;i<coll_ids.length();i++)
			{
			updateProgress(20, 25, 0, coll_ids.length(), i, pp);
			JSONArray map=coll_ids.getJSONArray(i);
			syncNotification.numIdUpdated++;
			// Ids are rewritten from the temporary local id (index 0) to the server id (index 1).
			// Referencing tables are updated first, then the primary row.
			db.execSQL("update sample set collection_id="+map.getLong(1)+" where collection_id="+map.getLong(0),null);
			db.execSQL("update field_value set collection_id="+map.getLong(1)+" where collection_id="+map.getLong(0),null);
			db.execSQL("update collection set id="+map.getLong(1)+" where id="+map.getLong(0),null);
			}
		}

	// Update local database with global_id sent in response.
	private static void UpdateSampleIds(Context context,ProgressPublisher pp,JSONObject response) throws JSONException
		{
		pp.showProgress(null,context.getString(R.string.updating_sample_references), 25, true);
		JSONArray samp_ids=response.getJSONArray("samp_ids");
		for (int i=0;i<samp_ids.length();i++)
			{
			updateProgress(25, 30, 0, samp_ids.length(), i, pp);
			JSONArray map=samp_ids.getJSONArray(i);
			syncNotification.numIdUpdated++;
			db.execSQL("update field_value set sample_id="+map.getLong(1)+" where sample_id="+map.getLong(0),null);
			String postfixSql = "";

			// import possibly updated sample postfix value (quotes escaped for the SQL literal)
			if (!map.isNull(2)){
				// A single quote is doubled so the postfix stays a valid SQL literal. For example,
				// O'B becomes 'O''B'.
				postfixSql = " ,postfix = '"+ map.getString(2).replace("'", "''") + "'";
			}
			// also update the postfix
			db.execSQL("update sample set id="+map.getLong(1) + postfixSql +" where id="+map.getLong(0),null);
			}
		}

	// Update local database with global_id sent in response.
	private static void UpdateFieldValueIds(Context context,ProgressPublisher pp,JSONObject response) throws JSONException
		{
		pp.showProgress(null,context.getString(R.string.updating_field_value_references), 30, true);
		JSONArray fv_ids=response.getJSONArray("fv_ids");
		for (int i=0;i<fv_ids.length();i++)
			{
			updateProgress(30, 35, 0, fv_ids.length(), i, pp);
			JSONArray map=fv_ids.getJSONArray(i);
			syncNotification.numIdUpdated++;
			db.execSQL("update field_value set id="+map.getLong(1)+" where id="+map.getLong(0),null);
			// parent_id of a sample refers to a field_value id, so it must follow that value's id
			// change.
			db.execSQL("update sample set parent_id="+map.getLong(1)+" where parent_id="+map.getLong(0),null);
			}
		}

	// Create new collections with the ids sent by the server.
	private static void CreateNewCollections(Context context,ProgressPublisher pp,JSONObject response) throws JSONException
		{
		pp.showProgress(null,context.getString(R.string.creating_new_collections), 35, true);
		JSONArray csend=response.getJSONArray("csend");
		for (int i=0;i<csend.length();i++)
			{
			updateProgress(35, 40, 0, csend.length(), i, pp);
			syncNotification.numCollectionCreated++;
			// local id type 2: collection
			db.execSQL("insert into collection(id, local_id) values ("+csend.getLong(i)+", "+db.getNewLocalId(2).id+")", null);
			}
		}

	private static void CreateNewSamples(Context context,ProgressPublisher pp,JSONObject response) throws JSONException
		{
		pp.showProgress(null,context.getString(R.string.creating_new_samples), 40, true);
		JSONArray ssend=response.getJSONArray("ssend");
		for (int i=0;i<ssend.length();i++)
			{
			updateProgress(40, 50, 0, ssend.length(), i, pp);
			JSONArray map=ssend.getJSONArray(i);
			ContentValues values=new ContentValues();
			// Each ssend entry is an array: [server id, collection id, postfix or null, parent_id
			// or null].
			values.put("id", map.getLong(0)); // id = global_id (new_id)
			values.put("local_id", db.getNewLocalId(3).id); // local id type 3: sample
			values.put("collection_id",map.getLong(1)); // global_id
			if (!map.isNull(2))
				values.put("postfix", map.getString(2));
			if (!map.isNull(3))
				values.put("parent_id", map.getLong(3));
			syncNotification.numSampleCreated++;
			db.getWritableDatabase().insertOrThrow("sample", null, values);
			}
		}

	/**
	 * Field type 31 marks multi-select fields. Only the keys of this map are used; the value is
	 * always 1.
	 */
	private static HashMap<Long,Integer> getMultiSelectAppFieldIds()
		{
		HashMap<Long,Integer> multiSelectFields = new HashMap<Long,Integer>();
		Cursor cursor=db.getReadableDatabase().rawQuery("select id from app_field where field_type_id=31", null);
		try {
			if (cursor.moveToFirst())
				do
					{
					Long app_field_id = DbHelper.getLong(cursor, 0);
					multiSelectFields.put(app_field_id, 1); // mark all as a multi-select field
					} while (cursor.moveToNext());
			}
		finally {
			cursor.close();
			}
		return multiSelectFields;
		}
	
	// Create or update field values.
	private static void CreateUpdateFieldValues(Context context,ProgressPublisher pp,JSONObject response) throws Exception
		{
		Long id;

		pp.showProgress(null,context.getString(R.string.updating_field_values), 50, true);
		JSONArray fvsend=response.getJSONArray("fvsend");

	// Store all multi-select (multiple) field IDs. For such items, first we
	// have to delete all values from the same field and linked with the same
	// sample or collection, and then insert/update the new one.
	HashMap<Long,Integer> multiSelectFields=getMultiSelectAppFieldIds();

	int i;
	// The first pass runs before any insert or update. It removes the sibling values of a
	// multi-select field, so that the second pass writes only the server's set.
	for (i=0;i<fvsend.length();i++)
		{
		updateProgress(50, 60, 0, fvsend.length(), i, pp);
		JSONObject fieldvalues=fvsend.getJSONObject(i);
		id = fieldvalues.getLong("id");
		Long app_field_id = fieldvalues.getLong("app_field_id");
		// Only entries with a null long_value trigger the cleanup, and only if that value id
		// already exists locally. Otherwise the siblings are kept.
		if (multiSelectFields.containsKey(app_field_id) && fieldvalues.isNull("long_value"))
			{
			// Only when a field value with this id already exists locally.
			if (db.getQueryValueLong("select id from field_value where id="+id, null)!=null)
				{
				// Delete all other field values from the same field,
				// linked to the same sample or collection.
				if (fieldvalues.isNull("sample_id"))
					db.execSQL("delete from field_value where app_field_id="+app_field_id+" and collection_id="+fieldvalues.getLong("collection_id")+" and id<>"+id,null);
				else
					db.execSQL("delete from field_value where app_field_id="+app_field_id+" and sample_id="+fieldvalues.getLong("sample_id")+" and id<>"+id,null);
				}
			}
		}
	// Continue processing
	for (i=0;i<fvsend.length();i++)
		{
		updateProgress(60, 90, 0, fvsend.length(), i, pp);
		JSONObject fieldvalues=fvsend.getJSONObject(i);
		id = fieldvalues.getLong("id");
		// An unknown id is inserted with the server id plus a new local id of type 100. A known id
		// is updated in place.
		if (db.getQueryValueLong("select id from field_value where id="+id,null)==null)
			{
            // Insert new field value
            ContentValues values=SyncDatabase.extractFieldValues("field_value",fieldvalues);
            values.put("local_id", db.getNewLocalId(100).id); // local id type 100: field value
            syncNotification.numFieldValueCreated++;
            db.getWritableDatabase().insertOrThrow("field_value", null, values);
		    }
		else
			{
			// Update existing field value
			ContentValues values=SyncDatabase.extractFieldValues("field_value",fieldvalues,"id");
			syncNotification.numFieldValueUpdated++;
			db.getWritableDatabase().update("field_value", values, "id="+fieldvalues.getLong("id"), null);
			}
		}
	}

	// Update field modification date.
	private static void UpdateFieldValueModifications(Context context,ProgressPublisher pp,JSONObject response) throws Exception
		{
		pp.showProgress(null,context.getString(R.string.updating_field_value_timestamps), 90, true);

		// fvmod contains ID's of field values to be updated with new
		// modification timestamp. Its value is the time when server
		// started the sync.
		JSONArray fvmod=response.getJSONArray("fvmod");
		ContentValues values=new ContentValues();
		// Every id in fvmod gets the same timestamp, the server's sync start. These rows are then
		// not re-sent by the "modified>sync_finished" check next time.
		values.put("modified", response.getString("sync_started"));
		for (int i=0;i<fvmod.length();i++)
			{
			updateProgress(90, 100, 0, fvmod.length(), i, pp);
			syncNotification.numFieldValueUpdated++;
			Long id = fvmod.getLong(i);
			db.getWritableDatabase().update("field_value", values, "id="+id, null);
			}
		}
	
	/**
	 * percent is null for no value, or 0-100.
	 */
	public interface ProgressPublisher
		{
		// percent=null or 0-100
		public void showProgress(String title,String message,Integer percent,boolean showInNotificationArea);
		public boolean isCancelled(); // if the job has been canceled, this function returns true
		}

	// returns the number of incomplete media messages
	public static int SyncIncompleteMedia(LocalDatabase db,Context context, ProgressPublisher pp,SyncSession session) throws Exception
		{
		Log.d("SyncDatabase","#100");
		JSONObject request=session.CreateRequest("sync_media");
		JSONObject response;
		Log.d("SyncDatabase","#101 on the server");
		try {
			response=Server.sendRequestSlow(request);
			} catch (UnknownHostException e)
				{
				throw new UnknownHostException(context.getString(R.string.network_connection_error));
				}
		CheckJSONError(response);
		if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));
		
		// For each field value id in the response, upload the file of that field value
		JSONArray im=response.getJSONArray("im");
		
		Log.d("SyncDatabase","#102");
		pp.showProgress(context.getString(R.string.uploading_media),"",0,false);
		for (int i=0;i<im.length();i++)
			{
			if (pp.isCancelled()) break;
			pp.showProgress(context.getString(R.string.uploading_media)+" "+im.length()+"/"+(i+1),"",0,true);
			
			Long field_value_id=im.getLong(i);

			// Check field type
			Long field_type_id=db.getQueryValueLong("select af.field_type_id "
				+" from field_value fv "
				+" inner join app_field af on af.id=fv.app_field_id "
				+" where fv.id="+field_value_id,null);

			// Media field data has been stored as JSON string. PATH is always in "path" part of it.
			String fpath=db.getQueryValueString("select text_value from field_value where id="+field_value_id);
			// type 54 is excluded here because its text_value is a plain JSON object parsed below,
			// not MediaFieldData. A null field_type_id (no joined app_field) falls into this
			// branch.
			if (fpath!=null && field_type_id!=54)
				// Single image file
				fpath=new MediaFieldData(fpath).path;
			String pointAPath=null;
			// Field type 54 stores a JSON object with the image path and an optional point A image path
			if (field_type_id!=null && field_type_id==54) {
				// If fpath is null here, new JSONObject(null) throws, so a type 54 value must
				// carry text.
				JSONObject props = new JSONObject(fpath);
				fpath=props.getString("image_path");
				pointAPath=props.optString("image_path_point_a", null);
			}

			String mimetype=null; File mediaFile=null;
			if (fpath!=null)
				{
				int idx=fpath.lastIndexOf('.');
				// If there is no dot, lastIndexOf returns -1 and the whole path is used as the
				// extension.
				String extension=fpath.substring(idx+1);
				mimetype=MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
				mediaFile=new File(fpath);
				}
			
			HttpClient httpClient= new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost     = new HttpPost(Local.getApiUrl());
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
				@Override
				public void transferred(long num,long total) throws IOException {
					// Throwing IOException from the listener stops the transfer. The loop's own
					// cancel check only runs between files.
					if (pp.isCancelled())
						throw new IOException(context.getString(R.string.transfer_aborted_by_user));
					// num/total is computed in float. For example, 512 of 2048 bytes gives 25.
					// With total 0 the float result is infinite or NaN, and the cast gives
					// Integer.MAX_VALUE or 0.
					int percent=(int)(1.0f*num/total*100);
					pp.showProgress(null,
							String.format("%s / %s", Util.sizeToString(num),Util.sizeToString(total)),
							percent, true);
				}
			});
			session.CreateRequest("upload_media", multipartContent);			
			// Send field value id
			multipartContent.addPart("field_value_id",new StringBody(field_value_id.toString()));
			multipartContent.addPart("save_request",new StringBody("upload_media"));
			// "empty" means no file is assigned. "file_not_found" means the path points at a
			// missing file. Either way the server gets an answer for this field value.
			if (fpath==null)
				// If there is no file currently assigned to the field, set "empty" to 3
				multipartContent.addPart("empty",new StringBody("3"));
			else if (!mediaFile.exists())
				// If there is a file assigned but it does not exist on the disk, set "file_not_found" to 1
				multipartContent.addPart("file_not_found",new StringBody("1"));
			else
				// Everything OK.
				multipartContent.addPart("uploaded_file",new FileBody(mediaFile,fpath,mimetype!=null ? mimetype : "application/octet-stream",null));
			if (pointAPath!=null) {
				File pointAImg = new File(pointAPath);
				if (pointAImg.exists()) {
					multipartContent.addPart("uploaded_file_2",new FileBody(pointAImg));
				}
			}
			httpPost.setEntity(multipartContent);
			InputStream sis=httpClient.execute(httpPost,localContext).getEntity().getContent();
			String responseStr=Util.inputStreamToString(sis,"UTF-8");
			// Assume JSON response.
			try {
				JSONObject jresponse=new JSONObject(responseStr);
				CheckJSONError(jresponse);
			} catch (JSONException e)
				{
				// A body that is not JSON, such as an HTML error page, is reported with its raw
				// text.
				throw new SyncDatabaseError(-1,"Invalid message from server:\n"+responseStr);
				}
			}

		// This returns the number of ids the server listed, not the number uploaded. A cancel
		// stops the loop early but keeps the same count.
		return im.length();
		}
	
	// Complete sync process.
	// Returns SyncResult object, or null if was not able to start sync session.
	public static SyncResult SyncAll(Profile profile,LocalDatabase adb,Context context,ProgressPublisher pp,boolean forceMediaSync,SyncService.SyncNotification sn) throws Exception
		{
		SyncSession session;
		syncNotification = sn;

		if (profile.id==null)
			Log.d("SyncDatabase","#1 SyncAll, profile_id=null");
		else
			Log.d("SyncDatabase","#1 SyncAll, profile_id="+profile.id);

		// Save tracklog if exists.
		TracklogField.saveTracklogIfExists(context, adb);
		
		// ----------------------- requisites ------------------------
		
		// Database must be already opened (along with all generated classes) to sync it.
		db=adb;
		try {
			int syncmode=db.getSyncMode();
	
			// 1. App sync mode is 0: means there was no sync before
			// 2. App sync mode is 3: means struct sync completed successfully, but data sync did not start yet
			// ==> OK, lets try to run struct sync again to make sure everything is updated, and then start data sync.
			if (syncmode==0 || syncmode==3)
				{
				// This will fail if another sync operation is running
				if (SyncService.tryStartSync(db,3))
					syncmode=3;
				else
					return null;
				try {
					// create_db is false, so SyncStruct writes through the db already opened by
					// this method.
					SyncStruct(profile.id,context,pp,true,false,false,sn);
				} catch (Exception e)
					{
					// Run failed. 
					db.setSyncMode(0);
					throw e;
					}
				}
	
			// ** Now, everything is ready for the core sync. Check sync mode **
	
			Log.d("SyncDatabase","#3 SyncAll/CreateNewSession");
			session=Server.CreateNewSession(profile,context,pp,true);

			// Save adremoval_paid information in the database
			db.setIntConfig("adremoval_paid", session.adRemovalPaid ? 1 : 0);
			db.setConfig("message_text", session.messageText);
			db.setConfig("message_url", session.messageUrl);

			Log.d("SyncDatabase","#4 SyncAll/Server");
	
			// ONLY 3 WAYS TO CONTINUE FROM HERE:
			// a) Fresh start (last sync was finished successfully) - fire start_sync with locally unique sync_session_id
			// b) Continue from start_sync. Try to send some more records to the server that were not sent previously.
			// c) Process server response post processing work to finish sync process locally.
			Log.d("SyncDatabase","#5 SyncAll/Server");

			SyncResult result;
			if (syncmode==3)
				result=SyncDatabase.Sync_Start(context,pp,db,profile,session);
			else if (syncmode==1)
				result=SyncDatabase.Sync_Continue(context,pp,db,profile,session);
			else if (syncmode==2)
				result=SyncDatabase.Sync_Finish_Pending(context,pp,db,profile,session,db.getConfig("syncsession"));
			else
				{
				Log.d("SyncDatabase","SyncAll: syncmode: "+syncmode);
				throw new SyncDatabaseError(100, "Internal error: invalid sync mode.");
				}

			Intent i = new Intent(context, SyncService.class);
			if (forceMediaSync) {
				i.putExtra("action", SyncService.SYNC_ACTION_MEDIA_FORCED);
			}else {
				i.putExtra("action", SyncService.SYNC_ACTION_MEDIA);
			}
			context.startService(i);

			return result;
			}
		finally
			{
			// The static db is cleared on every exit, so the static helpers cannot be used outside
			// a SyncAll call.
			db=null;
			}
		}
	
	private static SyncResult Sync_Start(Context context,ProgressPublisher pp,LocalDatabase db,Profile profile,SyncSession session) throws Exception
		{
		Log.d("SyncDatabase","#6 Sync_Start/tryStartSync");

		// Save new sync_session_id. If any of the next used requests fail, sync should continue.
		String sync_session_id=session.sessionid;
		// The session id and mode 1 are saved before sending. A lost response then resumes through
		// continue_sync with the same id, instead of sending everything again.
		db.setConfig("syncsession",sync_session_id);
		db.setSyncMode(1);
		
		Log.i("SyncDatabase","#7 Sync_Start/SendChanges");
		JSONObject request=session.CreateRequest("start_sync");
        request.put("apk_version_code", ""+context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode);
		request.put("android_os_build_model",Build.MODEL);
		request.put("android_os_build_product",Build.PRODUCT);
		request.put("android_os_build_manufacturer",Build.MANUFACTURER);
		// sync_finished is the server sync start of the last success, stored by
		// Sync_Process_Response.
		request.put("sync_finished",db.getConfig("sync_finished"));

		// Pack collections and samples first.
		PackCollections(context,pp,request);
		PackSamples(context,pp,request);
		PackFieldValues(context,pp,request,session);
		pp.showProgress(context.getString(R.string.sending_changes),null, null, true);
		
		request.put("save_request", "start_sync");
		
		JSONObject response;
		Log.d("SyncDatabase","#8, and #9,#10,#11 SyncStart/Server");
		try {
			response=Server.sendRequestSlow(request);
			} catch (UnknownHostException e)
				{
				throw new UnknownHostException(context.getString(R.string.network_connection_error));
				}
		CheckJSONError(response);
		if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));
		
        return Sync_Process_Response(context,pp,db,profile,session,response,sync_session_id);
		}

	private static SyncResult Sync_Continue(Context context,ProgressPublisher pp,LocalDatabase db,Profile profile,SyncSession session) throws Exception
		{
		Log.d("SyncDatabase","#19 Sync_Continue/Request");

		String sync_session_id=db.getConfig("syncsession");
		JSONObject request=session.CreateRequest("continue_sync");
		request.put("sync_session_id", sync_session_id);
		
		request.put("save_request", "continue_sync");

		pp.showProgress(context.getString(R.string.sending_changes),null, null, true);
		JSONObject response;
		Log.d("SyncDatabase","#20 #21 #22 Sync_Continue/Server");
		try {
			response=Server.sendRequestSlow(request);
			} catch (UnknownHostException e)
				{
				throw new UnknownHostException(context.getString(R.string.network_connection_error));
				}

		CheckJSONError(response);
		if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));

		// The "continue_with" field of the response
		// contains what the client has to do next (either "start_sync" or
		// "process_response").
		String continue_with=response.getString("continue_with");
		Log.d("SyncDatabase","Sync_Continue: continue_with: "+continue_with);
		SyncResult result;
		if (continue_with.equals("start_sync"))
			result=Sync_Start(context, pp, db, profile, session);
		else if (continue_with.equals("process_response"))
			result=Sync_Process_Response(context, pp, db, profile, session, response, sync_session_id);
		else
			throw new Exception("Internal sync error: invalid value for continue_with: "+continue_with);
		
		return result;
		}

	private static SyncResult Sync_Process_Response(Context context,ProgressPublisher pp,LocalDatabase db,Profile profile,SyncSession session,JSONObject response,String sync_session_id) throws Exception
		{
		// The whole response is applied in one transaction. Cancellation or failure rolls back
		// every step, and mode stays 1, so the next run resumes with continue_sync.
		db.beginTransaction();
		try {

			Log.d("SyncDatabase","#12 Sync_Process_Response/Start");
			// ONLY UPDATE LAST SYNC TIME WHEN EVERYTHING COMPLETED SUCCESSFULLY!!!
			pp.showProgress(context.getString(R.string.updating_local_database),null, null, true);
			
			// Order matters. Deletes run first, then ids are rewritten from local to server ids,
			// and only then are rows created or updated by server id. Doing it the other way would
			// make new rows clash with rows still holding temporary ids.
			DeleteCollections(context,pp,response);
			if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));
			DeleteSamples(context,pp,response);
			if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));
	
			UpdateCollectionIds(context,pp,response);
			if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));
			UpdateSampleIds(context,pp,response);
			if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));
			UpdateFieldValueIds(context,pp,response);
			if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));
	
			CreateNewCollections(context,pp,response);
			if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));
			CreateNewSamples(context,pp,response);
			if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));
			CreateUpdateFieldValues(context,pp,response);
			if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));

			UpdateFieldValueModifications(context,pp,response);
			if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));

			if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));

			Log.d("SyncDatabase","#13 Sync_Process_Response/Finished");

			// Success: change syncmode to 2 (finish pending) and finish process when possible.
			db.setCalendarConfig("sync_finished",Util.stringToCalendar(response.getString("sync_started")));
			db.setSyncMode(2);
			
			db.commitTransaction();
		} catch (Exception e)
			{
			db.rollbackTransaction();
			throw e;
			}
		// This runs after the commit. If finish_sync fails, mode 2 is kept, and the next SyncAll
		// calls only Sync_Finish_Pending.
		return Sync_Finish_Pending(context, pp, db, profile, session, sync_session_id);
		}
	
	private static SyncResult Sync_Finish_Pending(Context context,ProgressPublisher pp,LocalDatabase db,Profile profile,SyncSession session,String sync_session_id) throws Exception
		{
		Log.d("SyncDatabase","#14 Sync_Finish_Pending/Request");
		JSONObject request=session.CreateRequest("finish_sync");
		request.put("sync_session_id", sync_session_id);
		request.put("save_request","finish_sync");

		pp.showProgress(context.getString(R.string.sending_changes),null, null, true);
		JSONObject response;
		Log.d("SyncDatabase","#15 Sync_Finish_Pending/Server");
		try {
			response=Server.sendRequestSlow(request);
			} catch (UnknownHostException e)
				{
				throw new UnknownHostException(context.getString(R.string.network_connection_error));
				}
		CheckJSONError(response);
		if (pp.isCancelled()) throw new Exception(context.getString(R.string.sync_terminated));

		Log.d("SyncDatabase","#16 Sync_Finish_Pending/Finished");
		// Success!
		db.setSyncMode(0);
		pp.showProgress(context.getString(R.string.synchronization_successful),"",100, true);
		SyncResult result=new SyncResult();
		result.diskQuota=response.getLong("disk_quota");
		result.diskUsage=response.getLong("disk_usage");
		return result;
		}

	public interface SyncFinishedListener
		{
		// Called when sync has been finished.
		public void syncFinished(boolean wasSyncError,boolean isMediaSync);
		}	
	
	}
