/*
 * Lets the user search chat channels by name and pick one to join or leave. doSearch sends an
 * authorized chat_search_channels request with the trimmed text. Its response handler fills hits
 * and refreshes an adapter that draws either one message row or one row per channel. Two fields
 * steer the adapter: loading, set from the start of a search until its answer or failure, and
 * hits, null before any result or after a failure and otherwise the parsed channels. Tapping a
 * channel opens the join screen, and when that screen returns the search runs again so join states
 * are current. Channel logos load asynchronously and are cached on the channel object in
 * imageLoaded.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.chat.ChatChannel;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatChannelSearchActivity
        extends Activity
        implements ImageManager.ImageCallback
{
    private EditText edtSearch;
    private ImageButton btnSearch;
    private ListView lstHits;
    /**
     * Null before the first answer and after a failed one; an empty list means the server found
     * nothing. getItem picks its message from this difference.
     */
    private List<ChatChannel> hits;
    private ArrayAdapter<String> hitsAdapter;
    /**
     * True from the start of doSearch until onResponse or onException clears it; while true,
     * getView draws only loading rows and taps are ignored.
     */
    private boolean loading;
    /**
     * Created in onCreate and handed to every search request.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        MainActivity.initGlobals(this);

        setContentView(R.layout.activity_chatsearch);

        edtSearch=(EditText)findViewById(R.id.edtSearch);
        btnSearch=(ImageButton)findViewById(R.id.btnSearch);
        lstHits=(ListView)findViewById(R.id.lstHits);
        // Starts null, so the first render shows the hint to type at least four characters.
        hits = null;
        // The adapter keeps no array of its own: getCount, getItem and getView read hits and
        // loading directly, so notifyDataSetChanged after changing either is enough to redraw.
        hitsAdapter=new ArrayAdapter<String>(this, 0)
        {
            @Override
            public int getCount()
            {
                // Keeps one row when there are no hits, so the message has a slot. It does not
                // check loading, so during a repeat search the previous hit count stays and each
                // of those rows draws the loading view.
                return (hits==null || hits.size()==0) ? 1 : hits.size();
            }
            @Override
            public String getItem(int position)
            {
                // Order matters: loading wins over everything, then null versus empty picks the
                // text. For example, a search answered with an empty hits array leaves an empty
                // list and the row reads not_available, while a parse error leaves hits null and
                // the type-in hint shows again.
                if (loading)
                    return getResources().getString(R.string.loading);
                else if (hits==null)
                    return getResources().getString(R.string.type_in_at_least_4_chars);
                else if (hits.size()==0)
                    return getResources().getString(R.string.not_available);
                else
                    return hits.get(position).name;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // convertView is never reused; every call builds a new view tree.
                if (loading)
                {
                    TextView tv=new TextView(ChatChannelSearchActivity.this);
                    ProgressBar pb=new ProgressBar(ChatChannelSearchActivity.this);
                    tv.setTextSize(20);
                    // getItem(0) returns the loading text here whatever the position.
                    tv.setText(getItem(0));

                    LinearLayout layout=new LinearLayout(ChatChannelSearchActivity.this);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.addView(pb, new LinearLayout.LayoutParams(64, 64));
                    layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    return layout;
                }
                else
                {
                    if (hits==null || hits.size()==0)
                    {
                        TextView tv=new TextView(ChatChannelSearchActivity.this);
                        tv.setTextSize(20);
                        tv.setText(getItem(0));
                        return tv;
                    }
                    else
                    {
                        // Item
                        final ChatChannel item=hits.get(position);
                        // Status
                        ImageView ivStatus=new ImageView(ChatChannelSearchActivity.this);
                        TextView tvStatus=new TextView(ChatChannelSearchActivity.this);
                        tvStatus.setTextSize(10);
                        // Channel
                        ImageView ivChannel=new ImageView(ChatChannelSearchActivity.this);
                        TextView tvChannel=new TextView(ChatChannelSearchActivity.this);
                        tvChannel.setTextSize(20);
                        // Until imageLoaded stores a bitmap on the channel, each render shows the
                        // default and asks for the logo again; after that the cached bitmap is
                        // shown directly.
                        if (item.bitmap==null)
                        {
                            // Default group image until the logo is loaded
                            ivChannel.setImageResource(R.drawable.group_96);
                            // Load the channel logo asynchronously
                            if (item.logo!=null && item.logo.length()>0)
                                MainActivity.imageManager.loadImage(item.logo, new Pair<ChatChannel, ImageView>(item, ivChannel), new Point(96, 96), true, ChatChannelSearchActivity.this);
                        }
                        else
                            ivChannel.setImageBitmap(item.bitmap);
                        // Set status
                        if (item.is_joined)
                        {
                            // is_joined is checked before is_join_requested, so a channel flagged
                            // as both shows the leave state.
                            ivStatus.setImageResource(R.drawable.chat_leave_channel_48);
                            tvStatus.setText(getString(R.string.tap_to_leave));
                        }
                        else if (item.is_join_requested)
                        {
                            ivStatus.setImageResource(R.drawable.chat_join_pending_48);
                            tvStatus.setText(getString(R.string.tap_to_cancel));
                        }
                        else
                        {
                            ivStatus.setImageResource(R.drawable.chat_join_channel_48);
                            tvStatus.setText(getString(R.string.tap_to_join));
                        }
                        // Set text
                        tvChannel.setText(item.name);

                        // Layout for status
                        LinearLayout.LayoutParams ivsl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        // The icon sits at the top and the caption at the bottom of a vertical
                        // column at least 100 px wide.
                        ivsl.gravity=Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                        LinearLayout.LayoutParams tvsl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        tvsl.gravity=Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                        LinearLayout llStatus = new LinearLayout(ChatChannelSearchActivity.this);
                        llStatus.setOrientation(LinearLayout.VERTICAL);
                        llStatus.setMinimumWidth(100);
                        llStatus.addView(ivStatus, ivsl);
                        tvStatus.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
                        llStatus.addView(tvStatus, tvsl);

                        // Left to right the row holds the logo, the status column, the name with a
                        // 10 px left margin, and then an unread badge if there is one.
                        LinearLayout layout=new LinearLayout(ChatChannelSearchActivity.this);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.addView(ivChannel);
                        layout.addView(llStatus);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.leftMargin=10;
                        lp.gravity=Gravity.LEFT|Gravity.CENTER_VERTICAL;
                        layout.addView(tvChannel, lp);
                        // The badge shows the unread count in white on red, so three unread
                        // entries show 3; with none, no badge is added.
                        if (item.unread.size()>0)
                        {
                            TextView tvUnread = new TextView(ChatChannelSearchActivity.this);
                            tvUnread.setTextSize(20);
                            tvUnread.setBackgroundColor(0xffff0000);
                            tvUnread.setTextColor(0xffffffff);
                            tvUnread.setText(""+item.unread.size());
                            layout.addView(tvUnread, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                        return layout;
                    }
                }
            }
        };
        lstHits.setAdapter(hitsAdapter);
        lstHits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the single message row are ignored; position indexes hits only when real
                // channel rows are shown.
                if (loading || hits==null || hits.size()==0)
                    return;
                ChatChannel channel=hits.get(position);
                Intent i = new Intent(ChatChannelSearchActivity.this, ChatChannelJoinActivity.class);
                // Passes the whole channel object as the extra; request code 0 is not checked when
                // the result comes back.
                i.putExtra("channel", channel);
                startActivityForResult(i, 0);
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                doSearch();
            }
        });
    }

    /**
     * Runs when a logo load started in getView finishes. Storing the bitmap on the channel lets
     * later renders skip the load, and setting it on the ImageView updates the view built for that
     * render.
     */
    @Override
    public void imageLoaded(Bitmap bitmap, String localPath, Object tag, Throwable error)
    {
        // The tag is always the Pair built in getView, so this cast holds for every load this
        // activity starts. A failed load keeps the default image.
        if (bitmap==null)
            return;
        Pair<ChatChannel, ImageView> pair = (Pair<ChatChannel, ImageView>) tag;
        pair.first.bitmap=bitmap;
        pair.second.setImageBitmap(bitmap);
    }

    /**
     * Called from the search button and after the join screen returns. The input is trimmed before
     * the length check, so "  abc " counts as three characters and only shows the toast, while
     * "chess" starts a request.
     */
    public void doSearch()
    {
        String searchText=edtSearch.getText().toString().trim();
        if (searchText.length()<4)
        {
            Toast.makeText(ChatChannelSearchActivity.this, getResources().getString(R.string.type_in_some_chars_to_search), Toast.LENGTH_LONG).show();
        }
        else
        {
            // The busy state is set before sending: the adapter redraws as loading and the button
            // is disabled, so it cannot start a second search until this one ends.
            loading = true;
            btnSearch.setEnabled(false);
            hitsAdapter.notifyDataSetChanged();
            JSONObject request = new JSONObject();
            try
            {
                request.put("action", "chat_search_channels");
                request.put("name", searchText);
            } catch (JSONException e)
            {
                // Undoes the busy state set above and reports the error.
                loading = false;
                btnSearch.setEnabled(true);
                hitsAdapter.notifyDataSetChanged();
                Toast.makeText(ChatChannelSearchActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            Log.e("request", request.toString());
            // The handler from onCreate goes with the request; both callbacks clear loading,
            // redraw and re-enable the button.
            Server.sendAuthorizedRequestAsync(this, request, new Server.AsyncResponseHandler() {
                @Override
                public void onResponse(JSONObject response)
                {
                    loading = false;
                    // A fresh list replaces the previous hits, so results never pile up across
                    // searches.
                    hits = new ArrayList<ChatChannel>();
                    try
                    {
                        JSONArray jHits = response.getJSONArray("hits");
                        for (int i = 0; i < jHits.length(); i++) {
                            JSONObject channel = jHits.getJSONObject(i);
                            ChatChannel cc = new ChatChannel();
                            cc.loadFromJSON(channel);
                            hits.add(cc);
                        }
                    } catch (JSONException e) {
                        // A missing or malformed hits array discards any channels parsed so far;
                        // with hits null the list falls back to the type-in hint.
                        hits = null;
                        e.printStackTrace();
                        Toast.makeText(ChatChannelSearchActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                    hitsAdapter.notifyDataSetChanged();
                    btnSearch.setEnabled(true);
                }

                @Override
                public void onException(Exception exception)
                {
                    // A failed request clears hits as well, so old results disappear instead of
                    // staying next to the error toast.
                    hits = null;
                    loading = false;
                    exception.printStackTrace();
                    Toast.makeText(ChatChannelSearchActivity.this, exception.toString(), Toast.LENGTH_LONG).show();
                    hitsAdapter.notifyDataSetChanged();
                    btnSearch.setEnabled(true);
                }
            }, null, handler);
        }
    }

    /**
     * Runs when ChatChannelJoinActivity returns, whatever the result code. The search reruns with
     * the text still in the box, or only shows the toast if that text is now under four
     * characters.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Refresh the search result
        doSearch();
        super.onActivityResult(requestCode, resultCode, data);
    }
}
