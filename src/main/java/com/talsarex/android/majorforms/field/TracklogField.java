/*
 * Backs a form field that stores a recorded GPS tracklog: the record keeps the path of a file with
 * one trackpoint per line, the trackpoint count, and a cached length in kilometres. The writable
 * view's button opens TracklogActivity with the record, parent and collection ids, and the
 * read-only view's button opens a map. saveTracklogIfExists reads those ids back from shared
 * preferences, creates or loads the record, copies the temporary tracklog into it through
 * saveTracklog and saves it. For a new record it stores the id in the static moveToRecordId, which
 * onActivityResult uses to navigate a SampleActivity and startTracklogSettingsActivity clears.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.activity.GoogleMapsActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.activity.SampleActivity;
import com.talsarex.android.majorforms.activity.TracklogActivity;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.tracklog.TracklogInfo;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TracklogField extends AppField {
  /**
   * Assigned to the text view in both views so the two-argument setTextField can find it again
   * through activity.findViewById.
   */
  public static final int VIEW_ID_TRACKLOG = 15;
  /**
   * Static state shared across instances: set by saveTracklogIfExists after creating a record,
   * read by onActivityResult, cleared by startTracklogSettingsActivity.
   */
  public static LocalId moveToRecordId = null;

  public TracklogField(
      AppFieldGroup fieldGroup,
      int appFieldId,
      Integer appEnumId,
      String title,
      String helpText,
      int fieldTypeId,
      int requirementId,
      boolean autofill,
      Integer subAppStructId,
      Integer contactFieldId) {
    // Forwards every argument unchanged, passing null for the slot between autofill and
    // subAppStructId.
    super(
        fieldGroup,
        appFieldId,
        appEnumId,
        title,
        helpText,
        fieldTypeId,
        requirementId,
        autofill,
        null,
        subAppStructId,
        contactFieldId);
  }

  @Override
  public View createWritableView(
      final Activity activity,
      final Record record) {
    // Create layout.
    LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_gps, null);
    setTitle(ll);
    // Display text in the text box.
    TextView textView = (TextView)ll.findViewById(R.id.textview);
    textView.setTypeface(MainActivity.font);
    // Without this id the later lookup in setTextField(activity, record) would find nothing and
    // the label would not refresh.
    textView.setId(VIEW_ID_TRACKLOG);
    setTextField(activity, record, textView);
    // Click on the button
    ImageButton addButton = (ImageButton)ll.findViewById(R.id.gps_button);
    addButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The tracklog screen opens only when this call returns false; the collection id is known
        // only when hosted by a SampleActivity and stays null otherwise.
        if ( !Util.tryStartEditOrShowError(activity) ) {
          LocalId parentId = null;
          if ( activity instanceof SampleActivity ) {
            SampleActivity sampleActivity = (SampleActivity)activity;
            parentId = sampleActivity.getCollectionId();
          }
          startTracklogSettingsActivity(
            activity,
            record.localId,
            MainActivity.getDb().getFieldValueLocalId(record.parentFieldValueId),
            parentId,
            true);
        }
      }
    });
    return ll;
  }

  public void startTracklogSettingsActivity(
      Activity activity,
      LocalId id,
      LocalId parentFieldValueId,
      LocalId parentRecordId,
      boolean jumpToSampleOnBackButton) {
    Intent intent = new Intent(activity, TracklogActivity.class);
    Util.putLocalIdExtra(intent, "extra_record_id", id);
    Util.putLocalIdExtra(intent, "extra_parent_id", parentFieldValueId);
    Util.putLocalIdExtra(intent, "extra_collection_id", parentRecordId);
    intent.putExtra("extra_app_field_id", appFieldId);
    // The field id doubles as the request code, so the result can be matched to this field;
    // without the flag no result is delivered.
    if ( jumpToSampleOnBackButton ) {
      activity.startActivityForResult(intent, appFieldId);
    } else {
      activity.startActivity(intent);
    }
    // Clear moveToRecordId
    moveToRecordId = null;
  }

  @Override
  public View createReadonlyView(
      final Activity activity,
      final Record record) {
    // Create layout.
    LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_gps, null);
    setTitle(ll);
    // Display text in the text box.
    TextView textView = (TextView)ll.findViewById(R.id.textview);
    textView.setTypeface(MainActivity.font);
    textView.setId(VIEW_ID_TRACKLOG);
    setTextField(activity, record, textView);
    // Click on the button
    ImageButton imageButton = (ImageButton)ll.findViewById(R.id.gps_button);
    // Same layout as the writable view, but the button shows a map icon and opens the map with the
    // record's collection and sample ids.
    imageButton.setImageResource(R.drawable.ic_menu_map);
    imageButton.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
        Intent intent = new Intent(activity, GoogleMapsActivity.class);
        Util.putLocalIdExtra(intent, "collection_local_id", MainActivity.getDb().getCollectionId(record.localId));
        Util.putLocalIdExtra(intent, "sample_local_id", record.localId);
        activity.startActivity(intent);
      }
    });
    return ll;
  }

  @Override
  public void onActivityResult(
      Activity activity,
      Record record,
      Intent data) {
    super.onActivityResult(activity, record, data);
    // Navigates only when a previous save created a new record and the host is a SampleActivity;
    // other activities ignore it.
    if ( moveToRecordId != null ) {
      if ( activity instanceof SampleActivity ) {
        SampleActivity sa = (SampleActivity)activity;
        sa.moveToRecord(moveToRecordId);
      }
    }
  }

  public void setTextField(
      Activity activity,
      Record record) {
    // Silently does nothing when no view with VIEW_ID_TRACKLOG is currently in the activity.
    TextView textView = (TextView)activity.findViewById(VIEW_ID_TRACKLOG);
    if ( textView != null ) {
      setTextField(activity,record,textView);
    }
  }

  public void setTextField(
      Activity activity,
      Record record,
      TextView textView) {
    textView.setText(toString(activity, record));
  }

  /**
   * Sums Location.distanceTo metres between consecutive points and converts to km; e.g. points 300
   * m then 400 m apart give 700 / 1000 = 0.7. An empty list or a single point yields 0.
   */
  public static double getLengthKm(List<String> dbStrings) {
    if ( dbStrings.size() < 1 ) {
      return 0.0;
    }
    double ret = 0.0;
    List<Location> locations = dbStringsToLocations(dbStrings);
    Location prev = locations.get(0);
    for ( int i=1; i<locations.size(); i++ ) {
      Location curr = locations.get(i);
      ret += curr.distanceTo(prev);
      prev = curr;
    }
    return ret / 1000.0;
  }

  /**
   * Uses the trackpoint count and the stored length first, and reads the tracklog file only when
   * the stored length is 0.0, saving the result back on the record. A track whose true length is
   * zero is therefore recomputed on each call.
   */
  public double getLengthKm(final Record record) {
    // Get number of trackpoints.
    Long trackpointCount = record.getLong(this, 0L);
    if ( trackpointCount < 1L ) {
      return 0.0;
    }
    // Try to load the length from cache.
    Double ret = record.getDouble(this, 0.0);
    if ( ret == null ) {
      ret = 0.0;
    }
    // Any non-zero stored value is taken as the cached length.
    if ( ret != 0.0 ) {
      return ret;
    }
    // Length was not calculated yet.
    // Download file and calculate the length.
    // If file could be downloaded successfully, calculate the length and save it.
    String imagePath = record.getString(this, null);
    if ( imagePath == null ) {
      return 0.0;
    }
    File localFile = MainActivity.imageManager.getLocalPath(imagePath, null);
    // When the file is local the length is computed and stored synchronously; otherwise a download
    // starts and this call returns 0.0, leaving the callback to store the length for later calls.
    if ( localFile.exists() ) {
      List<String> dbStrings = loadTracklog(localFile.getPath());
      ret = getLengthKm(dbStrings);
      record.setDouble(this, ret);
    } else {
      MainActivity.imageManager.loadImage(
        imagePath,
        null,
        null,
        false,
        new ImageManager.ImageCallback() {
        public void imageLoaded(
            Bitmap bitmap,
            String localPath,
            Object tag,
            Throwable exc) {
          // A failed download stores nothing, so the next call tries again.
          if ( exc == null ) {
            List<String> dbStrings = loadTracklog(localPath);
            double len = getLengthKm(dbStrings);
            record.setDouble(TracklogField.this, len);
          }
        }
      });
    }
    return ret;
  }

  /**
   * Returns each line of the file in order; on an IOException it logs and returns whatever lines
   * were read before the failure, possibly none.
   */
  public static List<String> loadTracklog(
      String filename) {
    ArrayList<String> ret = new ArrayList<String>();
    BufferedReader reader;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
      while ( true ) {
        String line = reader.readLine();
        if ( line == null ) {
          break;
        } else {
          ret.add(line);
        }
      }
      reader.close();
      return ret;
    } catch (IOException e) {
      Log.e("", "Error loading file", e);
    }
    return ret;
  }

  /**
   * Reuses the record's existing file when it still exists on disk, else allocates a new "track"
   * file. The line count of the temp file becomes the trackpoint count. An IOException shows an
   * alert, and the record's path and count are set only if the copy succeeded.
   */
  public void saveTracklog(
      Record record,
      Context context) {
    // Save tracklog and trackpoints
    File tempFile = TracklogInfo.getTempFile(context);
    // See if we need to create a new file resource, or to reuse the old one.
    String fileName = record.getString(this, null);
    if ( fileName == null || !new File(fileName).exists() ) {
      fileName = new ImageManager(context, false).newFile(context, "track").getPath();
    }
    try {
      // Count number of lines in the temp file.
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile)));
      long numOfLines = 0;
      while ( true ) {
        String line = reader.readLine();
        if ( line == null ) {
          break;
        } else {
          numOfLines++;
        }
      }
      reader.close();
      // Copy temp file to its final location
      Util.CopyFile(tempFile.getPath(), fileName);
      // Save file name and num of lines.
      record.setString(this, fileName);
      // This count is what toString and getLengthKm read as the number of trackpoints.
      record.setLong(this, numOfLines);
      // We need to force modified state (because record may be a newly created object NOW)
      record.getFieldValue(this).setForceModified(true);
    } catch (IOException e) {
      Util.showAlert(context, e);
    }
  }

  /**
   * Synchronized on the class so concurrent callers cannot both create a record from the same
   * preferences. Returns at once without a database or when the stored tracklog is not marked
   * updated.
   */
  public synchronized static void saveTracklogIfExists(
      Context context,
      LocalDatabase db) {
    if ( ( db == null ) || !TracklogInfo.tracklogUpdated(context, false) ) {
      return;
    }
    // Check if there is an unsaved sample / collection. Add new record if needed.
    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    // Field the tracklog belongs to.
    int appFieldId = prefs.getInt("pref_app_field_id", 0);
    // Database record ID. If NULL, we need to create a new SAMPLE or COLLECTION.
    LocalId recordId = Util.getLocalIdPref(prefs, "pref_record_id");
    // Database collection ID
    LocalId collectionId = Util.getLocalIdPref(prefs, "pref_collection_id");
    // 0 means the new record has no parent field value to attach to.
    long parentFieldValueId = prefs.getLong("pref_parent_id", 0L);
    // Create new record, and save to database.
    RecordStruct recordStruct = db.getRecordStructForAppFieldId(appFieldId);
    Record record = null;
    // A null stored record id means a new record must be created; if creation throws, the tracklog
    // is left unsaved.
    if ( recordId == null ) {
      try {
        record = recordStruct.newRecord();
      } catch (Exception e) {
        return;
      }
      if ( parentFieldValueId != 0L ) {
        // Attach the new record to its parent field value.
        record.parentFieldValueId = parentFieldValueId;
      }
    }
    if ( record == null ) {
      // Field kind 3 is a sample.
      if ( recordStruct.fieldKindId == 3 ) {
        // Samples are looked up together with their struct id, collections by id alone.
        record = db.getCachedSample(recordId, recordStruct.appStructId);
      } else {
        record = db.getCachedCollection(recordId);
      }
    }
    if ( record != null ) {
      // Save field value
      TracklogField appField = (TracklogField)record.recordStruct.getField(appFieldId);
      if ( appField != null ) {
        // Save tracklog and trackpoints
        appField.saveTracklog(record, context);
        // Finally save the record.
        LocalId id = db.save(collectionId, record);
        // Remember the new record so onActivityResult() can navigate to it.
        if ( recordId == null ) {
          // The new id is added only when the cached list belongs to the same collection, so that
          // list stays current without a reload.
          CollectionCache collectionCache = db.getCollectionCache();
          // The new id is appended when the cache holds this collection's list.
          if ( collectionCache != null && collectionId != null && collectionId.equals(collectionCache.id) ) {
            // Got a fresh record.
            collectionCache.recordIds.add(record.localId);
          }
          SharedPreferences.Editor edit = prefs.edit();
          // Writing the new id back makes a later call update this record instead of creating
          // another one.
          edit.putLong("pref_record_id", id.id);
          moveToRecordId = id;
          edit.commit();
        }
      }
    }
  }

  /**
   * Parses each line with GpsField.dbStringToLocation, keeping the file order that getLengthKm
   * relies on.
   */
  public static List<Location> dbStringsToLocations(List<String> dbStrings) {
    List<Location> ret = new ArrayList<Location>();
    for ( String s : dbStrings ) {
      ret.add(GpsField.dbStringToLocation(s));
    }
    return ret;
  }
  
  @Override
  public String toString(
      Context context,
      Record record) {
    Long trackpointCount = record.getLong(this, 0L);
    String ret;
    // A null count gives a fixed message and skips the length entirely.
    if ( trackpointCount == null ) {
      ret = "Tracklog contains unknown GPS trackpoints";
    } else {
      ret = String.format(context.getString(R.string.tracklog_with_trackpoints), trackpointCount);
      double length = getLengthKm(record);
      // Length is shown only when positive; e.g. 2.5 km appends ", 2.50 km, 1.55 mi" since 0.62137
      // * 2.5 = 1.553.
      if ( length > 0.0 ) {
        ret += ", ";
        ret += String.format("%.2f", length) + " km";
        ret += ", ";
        ret += String.format("%.2f", 0.62137 * length) + " mi";
      }
    }
    return ret;
  }
}
