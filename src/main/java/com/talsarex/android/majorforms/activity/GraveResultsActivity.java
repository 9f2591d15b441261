/*
 * Searches a remote grave database using criteria passed as intent extras and lists the matches,
 * with a load-more row for further pages. Each LoadAsyncTask builds the query URL from the fields
 * and the current offset, downloads the results page, and parses it by regex into GraveItem rows.
 * These rows are appended to items, the list behind the adapter. Offset advances by 40 only after
 * a successful page that shows a next-page arrow. On failure an alert is shown, and the screen
 * closes if nothing has been loaded yet. Tapping a row opens GraveActivity with that row's id.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.util.ProgressAsyncTask;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraveResultsActivity extends Activity {
	private TextView loadMoreText;
	private String firstName;
	private String middleName;
	private String lastName;
	private String birthYear;
	private String deathYear;
	private String sortBy;
	private boolean includeMaiden;
	private boolean partialSearch;
	/**
	 * A 1-based start index sent as GSsr. It grows by 40 after each page that has a next arrow,
	 * giving 1, 41, 81 and so on.
	 */
	private int offset = 1;
	private ArrayAdapter<GraveItem> adapter;
	/**
	 * Backs the adapter, whose getCount and getView read from this list rather than from the
	 * adapter's own storage.
	 */
	private ArrayList<GraveItem> items = new ArrayList<GraveItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_grave_results);
		
		Bundle extras = getIntent().getExtras();
		
		// Each string extra is passed to URLEncoder.encode, which throws on null, so all six must
		// be present for the search to run.
		firstName = extras.getString("first_name");
		middleName = extras.getString("middle_name");
		lastName = extras.getString("last_name");
		birthYear = extras.getString("birth_year");
		deathYear = extras.getString("death_year");
		sortBy = extras.getString("sort_by");
		includeMaiden = extras.getBoolean("include_maiden");
		partialSearch = extras.getBoolean("partial_search");
		
		ListView listView = (ListView) findViewById(R.id.list_view);
		
		loadMoreText = (TextView) findViewById(R.id.load_more);
		loadMoreText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new task that uses the current offset.
				new LoadAsyncTask(GraveResultsActivity.this).execute();
			}
		});
		
		// Resource id 0 is passed because getView inflates grave_item itself.
		adapter = new ArrayAdapter<GraveResultsActivity.GraveItem>(this, 0) {
			@Override
			public int getCount() {
				return items == null ? 0 : items.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = getLayoutInflater().inflate(R.layout.grave_item, null);
				
				GraveItem item = items.get(position);
				
				TextView name = (TextView) view.findViewById(R.id.name);
				TextView date = (TextView) view.findViewById(R.id.date);
				TextView gravesite = (TextView) view.findViewById(R.id.gravesite);
				TextView address = (TextView) view.findViewById(R.id.address);
				
				name.setText(item.name);
				date.setText(item.date);
				gravesite.setText(item.gravesite);
				address.setText(item.address);
				
				return view;
			}
		};
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(GraveResultsActivity.this, GraveActivity.class);
				
				// arg2 is the tapped position and indexes items directly.
				intent.putExtra("id", items.get(arg2).id);
				
				startActivity(intent);
			}
		});
		
		new LoadAsyncTask(this).execute();
	}
	
	private class GraveItem {
		public String id;
		public String name;
		public String date;
		public String gravesite;
		public String address;
	}
	
	class LoadAsyncTask extends ProgressAsyncTask<Void, Void, ArrayList<GraveItem>> {
		public Throwable error;
		/**
		 * Set only when a page with results shows the next-page arrow; it stays false otherwise.
		 */
		boolean canLoadMore;
		
		public LoadAsyncTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<GraveItem> doInBackground(Void... params) {
			try {
				String urlString = "http://www.findagrave.com/cgi-bin/fg.cgi?page=gsr&";
				urlString += "GSfn=" + URLEncoder.encode(firstName, "UTF-8") + "&";
				urlString += "GSmn=" + URLEncoder.encode(middleName, "UTF-8") + "&";
				urlString += "GSln=" + URLEncoder.encode(lastName, "UTF-8") + "&";
				urlString += "GSbyrel=in&";
				urlString += "GSby=" + URLEncoder.encode(birthYear, "UTF-8") + "&";
				urlString += "GSdyrel=in&";
				urlString += "GSdy=" + URLEncoder.encode(deathYear, "UTF-8") + "&";
				
				urlString += "GSbyrel=all&GSdyrel=all&&df=all&";
				
				urlString += "GSob=" + URLEncoder.encode(sortBy, "UTF-8") + "&";
				
				// The offset tells the server which slice of results to return.
				urlString += "GSsr=" + offset + "&";
				
				// The optional flags are added only when true.
				if(includeMaiden) {
					urlString += "GSiman=1&";
				}
				
				if(partialSearch) {
					urlString += "GSpartial=1&";
				}
				
				URL url = new URL(urlString);
				
				InputStream is = url.openStream();
				String string = Util.inputStreamToString(is, "UTF-8");
				
				ArrayList<GraveItem> out = webpageToItems(string);
				
				is.close();
				
				return out;
			} catch (Throwable e) {
				// Any failure ends up here, including the exceptions thrown by webpageToItems;
				// their messages become the alert text.
				error = e;
				Log.e("", ""+e, e);
				return null;
			}
		}
		
		private ArrayList<GraveItem> webpageToItems(String page) throws Exception {
			// The server's too-many-records page becomes a localized error message.
			if(page.contains("Too Many Records")) {
				throw new Exception(getString(R.string.too_many_records_please_refine_your_search));
			} else {
				ArrayList<GraveItem> ret = new ArrayList<GraveItem>();
				
				// The greedy .* captures everything between the first and the last "Search for",
				// which encloses the result rows.
				Pattern pattern = Pattern.compile("Search for(.*)Search for", Pattern.DOTALL);
				Matcher matcher = pattern.matcher(page);
				
				if(!matcher.find()) {
					throw new Exception(getString(R.string.no_result_found));
				} else {
					String group = matcher.group(1);
					// The groups are: 1 the numeric record id, 2 the name, 3 the date text, 4 the
					// gravesite link text, and 5 the address HTML up to </FONT>.
					pattern = Pattern.compile("GRid=(\\d+)&df=all&\">(.*?)<.*?minus1\">(.*?)</FONT.*?<A HREF.*?>(.*?)</A>(.*?)</FONT>", Pattern.DOTALL);
					matcher = pattern.matcher(group);
					
					while(matcher.find()) {
						GraveItem item = new GraveItem();
						item.id = matcher.group(1).trim();
						item.name = matcher.group(2).trim();
						item.date = matcher.group(3).trim();
						item.gravesite = matcher.group(4).trim();
						item.address = matcher.group(5);
						
						// The address keeps its markup until this point; stripping it and folding
						// line breaks gives a single line.
						item.address = Html.fromHtml(item.address).toString();
						item.address = item.address.replace("\n", " ").trim();
						
						ret.add(item);
					}
					
					// A found block with no rows is reported as no results, the same as when no
					// block is found.
					if(ret.size() == 0) {
						throw new Exception(getString(R.string.no_result_found));
					} else {
						if(page.contains("/icons2/rightArrowTall.gif")) {
							canLoadMore = true;
						}
					}
				}
				
				return ret;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<GraveItem> result) {
			if(error != null) {
				AlertDialog alert = Util.showAlert(GraveResultsActivity.this, error.getMessage());
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Closes only if no earlier page loaded, so a failed load-more keeps the
						// existing list.
						if(items.size() == 0) {
							finish();
						}
					}
				});
			} else {
				if(canLoadMore) {
					// Offset grows only on success with a next page, so after a failure another
					// tap requests the same page again.
					offset += 40;
					loadMoreText.setVisibility(View.VISIBLE);
				} else {
					loadMoreText.setVisibility(View.GONE);
				}
				
				// Results are appended, so each page extends the list instead of replacing it.
				items.addAll(result);
				adapter.notifyDataSetChanged();
				
				super.onPostExecute(result);
			}
		}
	}
}
