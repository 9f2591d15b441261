/*
 * Lists the chat channels returned for an owner_id of -1 and opens the management screen for the
 * one tapped. Each onResume reruns doSearch, so the list loads on first start and again whenever
 * the management screen closes; onResume also resumes ChatServer, which onPause pauses. The
 * activity registers as a ChatServer event listener in onCreate and unregisters in onDestroy, but
 * its four event handlers leave the list as it is. The adapter reads the channels and loading
 * fields directly and draws either a single message row or one row per channel, and logos arrive
 * through imageLoaded.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.chat.ChatChannel;
import com.talsarex.android.majorforms.chat.ChatMessage;
import com.talsarex.android.majorforms.chat.ChatServer;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatChannelsManageActivity
        extends Activity
        implements ImageManager.ImageCallback, ChatServer.ChatEventListener
{
    private ListView lstChannels;
    /**
     * Null before the first answer and after any failure, which shows the no-owned-groups text; an
     * empty list shows not_available.
     */
    private List<ChatChannel> channels;
    private ArrayAdapter<String> channelsAdapter;
    /**
     * Set for the span of one doSearch request; rows and taps follow it.
     */
    private boolean loading;
    /**
     * Created in onCreate, which always runs before the onResume that passes it to doSearch and
     * ChatServer.resume.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MainActivity.initGlobals(this);

        // Paired with the unregister in onDestroy, so the listener stays registered for the whole
        // activity instance, including while paused.
        ChatServer.registerChatEventListener(this);
        ChatServer.initialize(this);
        handler = new Handler();

        setContentView(R.layout.activity_chatmanagechannels);
        lstChannels=(ListView)findViewById(R.id.lstChannels);
        // Starts null; the first onResume at once replaces that with the loading row.
        channels = null;
        // Holds no items of its own; the three overrides read channels and loading, so
        // notifyDataSetChanged is the only refresh needed.
        channelsAdapter=new ArrayAdapter<String>(this, 0)
        {
            @Override
            public int getCount()
            {
                // Always at least one row, so the loading, none-owned or empty message has a slot
                // to render; while loading only the one loading row.
                return (loading || channels==null || channels.size()==0) ? 1 : channels.size();
            }
            @Override
            public String getItem(int position)
            {
                // Null and empty give different texts: a failed request or parse leaves channels
                // null and reads you_dont_own_any_groups, while an empty hits array reads
                // not_available.
                if (loading)
                    return getResources().getString(R.string.loading);
                else if (channels==null)
                    return getResources().getString(R.string.you_dont_own_any_groups);
                else if (channels.size()==0)
                    return getResources().getString(R.string.not_available);
                else
                    return channels.get(position).name;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Every call builds a new view tree; convertView is not reused.
                if (loading)
                {
                    TextView tv=new TextView(ChatChannelsManageActivity.this);
                    ProgressBar pb=new ProgressBar(ChatChannelsManageActivity.this);
                    tv.setTextSize(20);
                    tv.setText(getItem(0));

                    LinearLayout layout=new LinearLayout(ChatChannelsManageActivity.this);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.addView(pb, new LinearLayout.LayoutParams(64, 64));
                    layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    return layout;
                }
                else
                {
                    if (channels==null || channels.size()==0)
                    {
                        TextView tv=new TextView(ChatChannelsManageActivity.this);
                        tv.setTextSize(20);
                        tv.setText(getItem(0));
                        return tv;
                    }
                    else
                    {
                        // Item
                        final ChatChannel item=channels.get(position);
                        // Channel
                        ImageView ivChannel=new ImageView(ChatChannelsManageActivity.this);
                        TextView tvChannel=new TextView(ChatChannelsManageActivity.this);
                        tvChannel.setTextSize(20);
                        // The bitmap stored by imageLoaded is reused on later renders; until then
                        // each render shows the default and requests the logo again.
                        if (item.bitmap==null)
                        {
                            // Default group image until the logo is loaded
                            ivChannel.setImageResource(R.drawable.group_96);
                            // Load the channel logo asynchronously
                            if (item.logo!=null && item.logo.length()>0)
                                MainActivity.imageManager.loadImage(item.logo, new Pair<ChatChannel, ImageView>(item, ivChannel), new Point(96, 96), true, ChatChannelsManageActivity.this);
                        }
                        else
                            ivChannel.setImageBitmap(item.bitmap);
                        // Set text
                        tvChannel.setText(item.name);

                        // The row holds the logo, the name with a 10 px left margin, and an unread
                        // badge when there are unread entries; unlike the search screen it has no
                        // status column.
                        LinearLayout layout=new LinearLayout(ChatChannelsManageActivity.this);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.addView(ivChannel);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.leftMargin=10;
                        lp.gravity=Gravity.LEFT|Gravity.CENTER_VERTICAL;
                        layout.addView(tvChannel, lp);
                        // The badge text is the unread count, so two unread entries show 2.
                        if (item.unread.size()>0)
                        {
                            TextView tvUnread = new TextView(ChatChannelsManageActivity.this);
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
        lstChannels.setAdapter(channelsAdapter);
        lstChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the message row are ignored; only real channel rows index into channels.
                if (loading || channels==null || channels.size()==0)
                    return;
                ChatChannel channel=channels.get(position);
                Intent i = new Intent(ChatChannelsManageActivity.this, ChatChannelManageActivity.class);
                // Only the channel id goes into the intent. The result is not handled, but coming
                // back triggers onResume and therefore a reload.
                i.putExtra("id", channel.id);
                startActivityForResult(i, 0);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate.
        ChatServer.unRegisterChatEventListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current after the management screen closes.
        doSearch();
        ChatServer.resume(this, handler, 0);
    }

    @Override
    public void onPause() {
        // Pauses ChatServer before the superclass call; onResume resumes it.
        ChatServer.pause();
        super.onPause();
    }

    /**
     * Called when a logo load from getView completes; the bitmap is cached on the channel and set
     * on the view built for that render.
     */
    @Override
    public void imageLoaded(Bitmap bitmap, String localPath, Object tag, Throwable error)
    {
        // The tag is always the Pair built in getView. A failed load keeps the default image.
        if (bitmap==null)
            return;
        Pair<ChatChannel, ImageView> pair = (Pair<ChatChannel, ImageView>) tag;
        pair.first.bitmap=bitmap;
        pair.second.setImageBitmap(bitmap);
    }

    /**
     * Needs no input: the request sends owner_id -1 instead of a name, so each call reloads the
     * list and the loading row stands in until the answer comes.
     */
    public void doSearch()
    {
        loading = true;
        channelsAdapter.notifyDataSetChanged();
        JSONObject request = new JSONObject();
        try
        {
            request.put("action", "chat_search_channels");
            request.put("owner_id", -1);
        } catch (JSONException e)
        {
            // Clears the busy state set above and reports the error.
            loading = false;
            channelsAdapter.notifyDataSetChanged();
            Toast.makeText(ChatChannelsManageActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        Log.e("request", request.toString());
        // Both callbacks below clear loading and redraw, so the loading row never outlives the
        // request.
        Server.sendAuthorizedRequestAsync(this, request, new Server.AsyncResponseHandler() {
            @Override
            public void onResponse(JSONObject response)
            {
                loading = false;
                // Each answer replaces the list with a new one, so repeated resumes never
                // duplicate channels.
                channels = new ArrayList<ChatChannel>();
                try
                {
                    JSONArray jHits = response.getJSONArray("hits");
                    for (int i = 0; i < jHits.length(); i++) {
                        JSONObject channel = jHits.getJSONObject(i);
                        ChatChannel cc = new ChatChannel();
                        cc.loadFromJSON(channel);
                        channels.add(cc);
                    }
                } catch (JSONException e) {
                    // One malformed entry discards the whole list, which then reads as the
                    // no-owned-groups text.
                    channels = null;
                    e.printStackTrace();
                    Toast.makeText(ChatChannelsManageActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                }
                channelsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onException(Exception exception)
            {
                // A failed request also drops the current list.
                channels = null;
                loading = false;
                exception.printStackTrace();
                Toast.makeText(ChatChannelsManageActivity.this, exception.toString(), Toast.LENGTH_LONG).show();
                channelsAdapter.notifyDataSetChanged();
            }
        }, null, handler);
    }

    /**
     * Chat events are received while registered but leave the list as it is; it changes only
     * through doSearch.
     */
    @Override
    public void onChatChannelsReloaded(List<ChatChannel> channels, HashMap<Integer, ChatChannel> channelById) {

    }

    @Override
    public void onChatMessagesArrived(List<ChatMessage> messages, HashMap<Integer, ChatChannel> channelById) {

    }

    @Override
    public void onChatMessagesDrained(ChatChannel cc) {

    }

    @Override
    public void onChatMessagesCleared(ChatChannel cc) {

    }
}
