/*
 * Turns one stored sample into an editable article and uploads it to the server. onCreate builds
 * the article from the sample's fields, location, and image media. If there is no location it
 * shows an alert and closes. Otherwise it builds one block of editors per section and fetches the
 * category list in the background. onSave copies the edited text and the chosen category back into
 * the article on the UI thread. A background task then uploads local image files, fills in their
 * relpath values, and sends the article JSON. The categories array and the two spinners must stay
 * index-aligned, because both are read by spinner position.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms_1014.R;
import com.talsarex.android.majorforms.CollectionCache;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.field.MediaField;
import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncSession;
import com.talsarex.android.majorforms.util.ProgressAsyncTask;
import com.talsarex.android.majorforms.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleEditActivity extends Activity {
	private LocalId collectionId;
	private LocalId parentLocalId;
	private CollectionCache collectionCache;
	private TextView titleEditText;
	private TextView locationTextView;
	private LinearLayout linearLayout;
	private Spinner categorySpinner;
	private Spinner subcategorySpinner;
	private Record sample;
	private JSONObject jsonObject;
	/**
	 * Built once by articleFromSample. uiToArticle overwrites its text and category ids, and the
	 * save task writes relpath into its images.
	 */
	private Article article;
	/**
	 * Stays null until the category request succeeds. Entry i is matched to spinner position i in
	 * initSubcategories and uiToArticle.
	 */
	private JSONArray categories;
	private Handler handler;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler=new Handler();
		setContentView(R.layout.activity_article_edit);
		collectionId = Util.getLocalIdExtra(getIntent(), "collection_local_id");
		parentLocalId = Util.getLocalIdExtra(getIntent(), "parent_local_id");
		// Samples are looked up within this collection and parent, so the sample id must belong to
		// that pair.
		collectionCache = MainActivity.getDb().getSamplesForCollection(collectionId, parentLocalId);
		LocalId sampleId = Util.getLocalIdExtra(getIntent(), "sample_local_id");
		sample = collectionCache.get(sampleId);
		// Must run before the location check, because article.location is only set here.
		articleFromSample();
		// Without a location no views are bound and no categories are loaded; dismissing the alert
		// closes the activity.
		if (article.location == null) {
			Util.showAlert(this, "Please select a sample with a location.").setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		} else {
			// findViews must come first, because initViews and the spinner listener write into the
			// views it binds.
			findViews();
			initViews();
			loadCategories();
		}
	}

	private void findViews() {
		titleEditText = (TextView) findViewById(R.id.titleEditText);
		locationTextView = (TextView) findViewById(R.id.locationTextView);
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		categorySpinner = (Spinner) findViewById(R.id.spinner1);
		subcategorySpinner = (Spinner) findViewById(R.id.spinner2);
		// Every category change rebuilds the subcategory spinner from scratch, so a previous
		// subcategory choice is discarded.
		categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				initSubcategories();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	private void initCategories() {
		// Adds one spinner entry per category, in array order, so spinner positions index back
		// into categories.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
		for (int i = 0; i < categories.length(); i++) {
			try {
				adapter.add(categories.getJSONObject(i).getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        
	}

	private void initSubcategories() {
		try {
			// optJSONArray gives null when the category has no "subcategories" key, and that case
			// is handled the same as an empty list.
			JSONArray subs=categories.getJSONObject(categorySpinner.getSelectedItemPosition()).optJSONArray("subcategories");
			if (subs==null || subs.length()==0) {
				// A hidden subcategory spinner matches uiToArticle, which sets subcategoryId to
				// null for such categories.
				subcategorySpinner.setVisibility(View.GONE);
			} else {
				subcategorySpinner.setVisibility(View.VISIBLE);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        subcategorySpinner.setAdapter(adapter);
				for (int i = 0; i < subs.length(); i++) {
					adapter.add(subs.getJSONObject(i).getString("name"));
				}				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadCategories() {
		new ProgressAsyncTask<Void, Void, JSONObject>(this) {
			@Override
			protected void onPreExecute() {
				title = "Loading categories";
				super.onPreExecute();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject object;
				// Any failure, including building the request, yields null, which onPostExecute
				// reports as a missing connection.
				try {
					JSONObject request = new JSONObject();
					request.put("action", "get_article_categories");
					object = Server.sendRequestSlow(request);
				} catch (Exception e) {
					e.printStackTrace();
					object = null;
				}
				return object;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				if (result == null) {
					Util.showAlert(ArticleEditActivity.this, "This feature needs internet connection").setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
				} else
					try {
						// If the response lacks a "categories" array, the activity closes with no
						// message.
						categories = result.getJSONArray("categories");
						initCategories();
					} catch (JSONException e) {
						finish();
					}

			}

			@Override
			protected void onCancelled(JSONObject result) {
				super.onCancelled(result);
				// Cancelling the category load closes the activity, because saving needs the
				// categories.
				finish();
			}

		}.execute();
	}

	/**
	 * relpath stays null until the save task sets it. Every image serializes with the fixed title
	 * "Image".
	 */
	public static class SectionImage {
		public MediaFieldData mediaFieldData;
		protected String relpath;
		public Object toJson() throws JSONException {
			JSONObject ret = new JSONObject();
			ret.put("title", "Image");
			ret.put("relpath", relpath);
			return ret;
		}
	}

	/**
	 * Holds both the data and the editors for one section. addSection sets the editors and
	 * uiToArticle reads them back.
	 */
	public static class Section {
		public String title;
		public String html;
		public List<SectionImage> images = new ArrayList<SectionImage>();
		public EditText titleEditText;
		public EditText htmlEditText;
		public Object toJson() {
			JSONObject ret = new JSONObject();
			try {
				ret.put("title", title);
				ret.put("html", html);
				JSONArray imgs = new JSONArray();
				for (SectionImage s : images)
					imgs.put(s.toJson());
				ret.put("images", imgs);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return ret;
		}
	}

	public static class Article {
		public String title;
		public Location location;
		public List<Section> sections = new ArrayList<Section>();
		public Integer categoryId;
		public Integer subcategoryId;

		/**
		 * A null or 0 category or subcategory id leaves its key out; for example, categoryId 0
		 * emits only title, location and sections.
		 */
		public JSONObject toJson() {
			JSONObject ret = new JSONObject();
			try {
				ret.put("title", title);
				if (categoryId!=null && categoryId!=0)
					ret.put("category_id", categoryId);
				if (subcategoryId!=null && subcategoryId!=0)
					ret.put("subcategory_id", subcategoryId);
				// location is non-null here, because onCreate refuses samples without one.
				ret.put("location", GpsField.locationToDbStringJSON(location));
				JSONArray secs = new JSONArray();
				for (Section s : sections)
					secs.put(s.toJson());
				ret.put("sections", secs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	/**
	 * The title comes from the field getFirstField(10) returns, and the description from
	 * getFirstField(11, 13). Images come from the first photo field. Missing values stay null.
	 */
	public void articleFromSample() {
		article = new Article();
		Location loc = sample.getFirstLocation();
		if (loc != null) {
			article.location = loc;
		}
		AppField small = sample.recordStruct.getFirstField(10);
		article.title = sample.getString(small, null);
		// Always exactly one section, titled "Description", which takes the sample's text and
		// images.
		Section section = new Section();
		article.sections.add(section);
		section.title = "Description";
		AppField large = sample.recordStruct.getFirstField(11, 13);
		section.html = sample.getString(large, null);
		List<MediaFieldData> mediaFields;
		AppField firstPhotoField = sample.recordStruct.getFirstPhotoField();
		mediaFields = sample.getMediaFields(firstPhotoField);
		// Media that Util.isImage rejects by path is dropped, so only images reach the gallery and
		// the upload.
		for (MediaFieldData mediaFieldData : mediaFields) {
			if (Util.isImage(mediaFieldData.path)) {
				SectionImage si = new SectionImage();
				si.mediaFieldData = mediaFieldData;
				section.images.add(si);
			}
		}
	}

	/**
	 * Needs findViews and a successful category load. A JSONException stops the copy partway, and
	 * the save still proceeds with whatever was already set.
	 */
	public void uiToArticle() {
		try {
			article.title = titleEditText.getText().toString();
			for (Section s : article.sections) {
				if (s.titleEditText != null)
					s.title = s.titleEditText.getText().toString();
				if (s.htmlEditText != null)
					s.html = s.htmlEditText.getText().toString();
			}
			// The category is picked by spinner position, relying on the order initCategories
			// kept.
			JSONObject categ=categories.getJSONObject(categorySpinner.getSelectedItemPosition());
			article.categoryId=categ.getInt("id");
			JSONArray subs = categ.optJSONArray("subcategories");
			if (subs!=null && subs.length()>0) {
				JSONObject sub=subs.getJSONObject(subcategorySpinner.getSelectedItemPosition());
				article.subcategoryId=sub.getInt("id");
			} else
				article.subcategoryId=null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		// Trimmed only when non-null, because locationToShortUserString may return null.
		String locStr = GpsField.locationToShortUserString(this, article.location);
		if (locStr != null)
			locStr = locStr.trim();
		locationTextView.setText(locStr);
		titleEditText.setText(article.title);
		// Headings are numbered from 1 in list order.
		int counter = 1;
		for (Section section : article.sections) {
			addSection(section, counter);
			counter++;
		}
	}

	/**
	 * Appends a heading, a title editor, an HTML editor, and an image gallery to linearLayout, and
	 * keeps the editors on the section for uiToArticle.
	 */
	private void addSection(Section section, int num) {
		TextView textView1 = new TextView(this);
		textView1.setText("Section " + num);
		textView1.setGravity(Gravity.CENTER);
		linearLayout.addView(textView1);
		section.titleEditText = new EditText(this);
		section.titleEditText.setText(section.title);
		linearLayout.addView(section.titleEditText);
		section.htmlEditText = new EditText(this);
		if (section.html != null)
			section.htmlEditText.setText(Html.fromHtml(section.html));
		linearLayout.addView(section.htmlEditText);
		Gallery g = new Gallery(this);
		List<MediaFieldData> mediaFields = new ArrayList<MediaFieldData>();
		for (SectionImage si : section.images)
			mediaFields.add(si.mediaFieldData);
		MediaField.SampleImagesAdapter sampleImagesAdapter = new MediaField.SampleImagesAdapter(ArticleEditActivity.this,
				mediaFields, false);
		g.setAdapter(sampleImagesAdapter);
		linearLayout.addView(g);
	}

	public void onSave(View view) {
		// Runs on the UI thread before the task starts, because it reads views the background
		// thread must not touch.
		uiToArticle();
		new ProgressAsyncTask<Void, Void, JSONObject>(ArticleEditActivity.this) {
			private Exception e;

			@Override
			protected void onPreExecute() {
				title = "Uploading article";
				super.onPreExecute();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject object;
				try {
					JSONObject request = new JSONObject();
					request.put("action", "save_article");
					
					SyncSession session = Server.CreateNewSession(MainActivity.pdb.load(),context,null,false);
					// Uploading images
					for (Section s : article.sections) {
						for (SectionImage si : s.images) {
							// A path starting with "/" is treated as a local file and uploaded,
							// and the server's "relpath" replaces it. Any other path is reused as
							// the relpath directly. For example, "/sdcard/a.jpg" is uploaded,
							// while "img/a.jpg" is sent as-is.
							if (si.mediaFieldData.path.startsWith("/")) { 
								JSONObject fileUploadRequest = new JSONObject();
								fileUploadRequest.put("action", "upload_article_file");
								// Every request is passed through session.CreateRequest before it
								// is sent, for the uploads and the final save alike.
								session.CreateRequest(fileUploadRequest);
								JSONObject response = Server.sendRequestSlowFiles(fileUploadRequest,false,new Pair<String, File>("file",new File(si.mediaFieldData.path)));
								si.relpath = response.getString("relpath");
								Log.e("",""+response);
							}
							else {
								si.relpath = si.mediaFieldData.path;
							}
						} 
					}
					
					// Serialized only after the upload loop, so every SectionImage already carries
					// its relpath.
					JSONObject articleJson = article.toJson();
					request.put("article", articleJson);
					Log.e("",""+articleJson);
					// Cancellation is checked only here, so uploads already finished are not
					// undone.
					if (isCancelled())
						throw new Exception("Canceled");
					session.CreateRequest(request);
					object = Server.sendRequestSlow(request);
				} catch (Exception e) {
					// Kept for onPostExecute, which shows it when the result is null.
					this.e = e;
					object = null;
				}
				return object;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				// On success the activity closes once the alert is dismissed. On failure it stays
				// open so the user can retry.
				if (result != null) {
					Util.showAlert(context, "Article has been added to the database").setOnDismissListener(
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							});
				} else
					Util.showAlert(context, e);

			}

		}.execute();
	}
}
