package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.chat.ChatChannel;
import com.talsarex.android.majorforms.chat.ChatMessage;
import com.talsarex.android.majorforms.chat.ChatServer;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms_1014.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class ChatActivity extends Activity implements ImageManager.ImageCallback,ChatServer.ChatEventListener
{
    private ArrayAdapter<String> channelsAdapter;
    private Spinner spnStatus;
    private ListView lstGroups;
    private Bitmap chatBmp;
    private Handler handler;
    private Button btnShareMyLocation;
    private Button btnHelp;
    private Button btnSearch;
    private Button btnCreate;
    private Button btnManage;

    private static List<ChatChannel> myChannels; 

    @Override
    public void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        MainActivity.initGlobals(this);

        // Register for listening to chat events 
        ChatServer.registerChatEventListener(this); 
        ChatServer.initialize(this);

        handler = new Handler();
        
        // Chat icon
        InputStream in_s = getResources().openRawResource(R.drawable.chat_message_96);
        chatBmp = BitmapFactory.decodeStream(in_s); 
        
        setContentView(R.layout.activity_chat);
        spnStatus = (Spinner)findViewById(R.id.spnStatus);
        lstGroups = (ListView)findViewById(R.id.lstGroups);
        
        // Status spinner with exactly two fixed rows: position 0 is online and position 1 is
        // offline. Every other check of getSelectedItemPosition() relies on this order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
        {
            @Override
            public int getCount() 
            { return 2; }
        
            // The closed spinner draws the same icon and label view as its drop-down rows.
            public View getView(int position, View convertView, ViewGroup parent) 
            { return this.getDropDownView(position, convertView, parent); } 
        
            public View getDropDownView(int position, View convertView, ViewGroup parent) 
            {
                ImageView iv = new ImageView(ChatActivity.this);
                TextView tv = new TextView(ChatActivity.this);
                tv.setTextAppearance(ChatActivity.this, android.R.style.TextAppearance_Widget_DropDownItem);
                tv.setTextSize(30);
                if (position==0)
                {   
                    iv.setImageResource(android.R.drawable.presence_online);
                    tv.setText(R.string.online); 
                }
                else
                {   
                    iv.setImageResource(android.R.drawable.presence_offline);
                    tv.setText(R.string.offline); 
                }
                LinearLayout ll = new LinearLayout(ChatActivity.this);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(iv);
                ll.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                return ll;
            }
        }; 
        spnStatus.setAdapter(adapter);

        // Choosing a row switches the server state. The location button is refreshed afterwards
        // because it is only shown while online.
        spnStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
            {
                if (position==0)
                {
                    ChatServer.goOnline();
                    Toast.makeText(ChatActivity.this, getString(R.string.touch_an_item_to_chat_with_others), Toast.LENGTH_LONG).show();
                }
                else
                {
                    ChatServer.goOffline();
                }
                ChatActivity.this.updateShareLocationEnabled();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Brings the spinner in line with the server's current state. This fires the listener
        // above, so goOnline() or goOffline() is called again with the same state.
        if (ChatServer.isOnline())
        {
            spnStatus.setSelection(0);
        }
        else
        {
            spnStatus.setSelection(1);
        }
        
        // Cleared on every create so the list shows the loading row until onChatChannelsReloaded
        // delivers a list. The field is static, so a value from an earlier instance would
        // otherwise be shown.
        myChannels = null;
        // The channel list has three modes. Offline shows one "go online" row. Online with no list
        // yet shows one loading row. Otherwise it shows one row per channel, and an empty list
        // shows no rows.
        channelsAdapter = new ArrayAdapter<String>(this, 0)
        {
            @Override
            public int getCount() 
            {
                if ((ChatActivity.this.spnStatus.getSelectedItemPosition()!=1) && (myChannels!=null))
                    return (myChannels.size());                 
                else
                    return 1;
            }
            
            @Override
            public String getItem(int position) 
            {
                // The checks run in the same order as in getCount(), so the offline text wins even
                // when a channel list is present.
                if (ChatActivity.this.spnStatus.getSelectedItemPosition()==1)
                    return ChatActivity.this.getResources().getString(R.string.go_online_to_refresh);
                else if (myChannels==null)
                    return ChatActivity.this.getResources().getString(R.string.loading);
                else
                    return myChannels.get(position % myChannels.size()).name;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) 
            {
                if (ChatActivity.this.spnStatus.getSelectedItemPosition()==1)
                {
                    TextView tv = new TextView(ChatActivity.this);
                    tv.setTextSize(20);
                    tv.setText(getItem(0));
                    return tv;
                }
                else if (myChannels==null)
                {
                    Context ctx = ChatActivity.this;
                    TextView tv = new TextView(ctx);
                    ProgressBar pb = new ProgressBar(ctx);
                    tv.setTextSize(30);
                    tv.setText(getItem(0));
                    LinearLayout ll = new LinearLayout(ctx);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.addView(pb, new LinearLayout.LayoutParams(96, 96));
                    ll.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    return ll;
                }
                else
                {
                    ChatChannel item = myChannels.get(position % myChannels.size());
                    Context ctx = ChatActivity.this;
                    ImageView ivLogo = new ImageView(ctx);
                    ImageView ivChat = new ImageView(ctx);
                    TextView tv = new TextView(ctx);
                    tv.setTextSize(20);
                    // Group logo
                    if (item.bitmap==null)
                    {
                        ivLogo.setImageResource(R.drawable.group_96);
                        if (item.logo!=null && item.logo.length()>0)
                        {
                            Log.e("", item.logo);
                            // The channel and its ImageView travel as the tag, so the callback
                            // knows which channel to cache the bitmap on and which view to update.
                            MainActivity.imageManager.loadImage(
                                item.logo, 
                                new Pair<ChatChannel, ImageView>(item,ivLogo),
                                new Point(96,96),
                                true,
                                ChatActivity.this);
                        }
                    }
                    else
                        ivLogo.setImageBitmap(item.bitmap);

                    // Chat icon, with the unread count drawn on it
                    if (item.unread.size()>0)
                    {
                        // Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is drawn on.
                        // This leaves the shared chatBmp without a badge for channels that have no
                        // unread messages.
                        Bitmap bmp = Bitmap.createBitmap(chatBmp).copy(Config.ARGB_8888, true);
                        Canvas can = new Canvas(bmp); 
                        Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG);
                        pa.setColor(Color.RED);
                        // Red badge 50 by 35 pixels at (20,20)-(70,55) with 5-pixel corner radius.
                        // The count is right-aligned at x=65, 5 pixels inside the badge's right
                        // edge, with its baseline at y=50.
                        can.drawRoundRect(new RectF(20, 20, 70, 55), 5, 5, pa);
                        pa.setTextSize(34);
                        pa.setColor(Color.WHITE);
                        pa.setTextAlign(Align.RIGHT);
                        can.drawText(""+item.unread.size(), 65, 50, pa);
                        ivChat.setImageBitmap(bmp);
                    }
                    else
                        ivChat.setImageBitmap(chatBmp);
                    // Label
                    tv.setText(item.name);
                    // Row order is the chat icon, then the group logo, then the vertically centred
                    // name with a 10-pixel gap.
                    LinearLayout ll = new LinearLayout(ctx);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.addView(ivChat);
                    ll.addView(ivLogo);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = 10;
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    ll.addView(tv, lp);
                    return ll;
                }
            }
        };        
        lstGroups.setAdapter(channelsAdapter); 
        
        lstGroups.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
                
                // A tap does something only while the status is online. The offline row only
                // produces a "not online" toast.
                if (spnStatus.getSelectedItemPosition()==0)
                {
                    // The single "loading" row has no channel behind it
                    if (myChannels!=null)
                    {
                        ChatChannel channel = myChannels.get(position % myChannels.size());
                        Intent i = new Intent(ChatActivity.this, SharePositionMapActivity.class);
                        i.putExtra("channel", channel);
                        startActivityForResult(i, 0);
                    }
                }
                else
                    Toast.makeText(ChatActivity.this, getResources().getString(R.string.not_online), Toast.LENGTH_LONG).show();
            }
            
        });
        
        lstGroups.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View clickedView, final int position, long rowId) {
                
                // A long press on the loading or "go online" row, which stand for no channel, is
                // consumed without showing a menu.
                if (spnStatus.getSelectedItemPosition()!=1 && myChannels!=null)
                {
                    final ChatChannel channel = myChannels.get(position);
                    AlertDialog.Builder b = new AlertDialog.Builder(ChatActivity.this);
                    String[] items;
                    // The fourth entry, edit/manage, exists only for owners, so which==3 can only
                    // arrive for a channel the user owns.
                    if (channel.is_owner)
                        items = new String[]{getString(R.string.chat), getString(R.string.map), getString(R.string.leave), getString(R.string.edit_manage)};
                    else  
                        items = new String[]{getString(R.string.chat), getString(R.string.map), getString(R.string.leave)};
                    b.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which==0)
                            {
                                ChatChannel channel = myChannels.get(position % myChannels.size());
                                Intent i = new Intent(ChatActivity.this, ChatMessagesActivity.class);
                                i.putExtra("channel", channel);
                                startActivityForResult(i, 0);
                            }
                            else if (which==1)
                            {
                                ChatChannel channel = myChannels.get(position % myChannels.size());
                                Intent i = new Intent(ChatActivity.this, SharePositionMapActivity.class);
                                i.putExtra("channel", channel);
                                startActivityForResult(i, 0);
                            }
                            else if (which==2)
                            {
                                Intent chatIntent = new Intent(ChatActivity.this, ChatChannelJoinActivity.class);
                                chatIntent.putExtra("channel", channel);
                                startActivity(chatIntent);
                            }
                            else if (which==3)
                            {
                                Intent chatIntent = new Intent(ChatActivity.this, ChatChannelManageActivity.class);
                                chatIntent.putExtra("id", channel.id);
                                startActivity(chatIntent);
                            }
                        }
                    });
                    b.setNegativeButton(R.string.cancel, null);
                    b.create().show();
                }
                return true;
            }
            
        });
        
        btnShareMyLocation = (Button)findViewById(R.id.btnShareMyLocation);
        btnShareMyLocation.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) 
            {
                if (ChatServer.isLocationShareEnabled())
                    ChatServer.disableLocationSharing();
                else
                    ChatServer.enableLocationSharing();
                ChatActivity.this.updateShareLocationEnabled();
            }
        });

        btnSearch = (Button)findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) 
            {
                Intent chatIntent = new Intent(ChatActivity.this, ChatChannelSearchActivity.class);
                startActivity(chatIntent);
            }
        });
        
        btnCreate = (Button)findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) 
            {
                Intent chatIntent = new Intent(ChatActivity.this, ChatChannelManageActivity.class);
                // An id of -1 opens the manage screen in create mode. Editing passes an existing
                // channel.id instead.
                chatIntent.putExtra("id", -1);
                startActivity(chatIntent);
            }
        });
        
        btnManage = (Button)findViewById(R.id.btnManage);
        btnManage.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) 
            {
                Intent chatIntent = new Intent(ChatActivity.this, ChatChannelsManageActivity.class);
                startActivity(chatIntent);
            }
        });

        btnHelp = (Button)findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) 
            {
                AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).create();
                dialog.setTitle(getString(R.string.confirm));
                dialog.setMessage(getString(R.string.share_group_help));
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    } 
                });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            }
        });
        
        updateShareLocationEnabled();
        
    }

    @Override
    public void onDestroy()
    {
        // Unregister chat events
        ChatServer.unRegisterChatEventListener(this); 
        super.onDestroy();
    }
    
    /**
     * The icon reflects whether location sharing is on. The button is hidden entirely while
     * offline.
     */
    private void updateShareLocationEnabled()
    {
        Drawable top;
        if (ChatServer.isLocationShareEnabled())
            top = getResources().getDrawable(R.drawable.location_32);
        else 
            top = getResources().getDrawable(R.drawable.location_disabled_32);
        btnShareMyLocation.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
        if (ChatServer.isOnline())
            btnShareMyLocation.setVisibility(View.VISIBLE);
        else
            btnShareMyLocation.setVisibility(View.GONE);
    }
    
    /**
     * Offered when an online reload returns no channels. "Yes" opens the manage screen in create
     * mode with id -1.
     */
    public void offerCreateNewChannel()
    {
        AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).create();
        dialog.setTitle(getString(R.string.confirm));
        dialog.setMessage(getString(R.string.do_you_want_to_create_your_own_group));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent chatIntent = new Intent(ChatActivity.this, ChatChannelManageActivity.class);
                chatIntent.putExtra("id", -1);
                startActivity(chatIntent);
            } 
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            } 
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }
    
    /**
     * Runs for loads started in the channel adapter, whose tag is always a Pair of channel and
     * ImageView. The bitmap is cached on the channel so later getView calls skip the load.
     */
    public void imageLoaded(Bitmap bitmap,  
            String localPath, Object tag, Throwable error)
    {
        @SuppressWarnings("unchecked")
        Pair<ChatChannel,ImageView> pair = (Pair<ChatChannel,ImageView>)tag;
        pair.first.bitmap = bitmap;
        pair.second.setImageBitmap(bitmap);
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        // The status may have changed while another screen was in front, so the spinner is
        // re-synced before the server is resumed.
        if (ChatServer.isOnline())
        {
            spnStatus.setSelection(0);
        }
        else
        {
            spnStatus.setSelection(1);
        }

        ChatServer.resume(this, new Handler(), -1);
        // Requests a fresh channel list, which arrives through onChatChannelsReloaded.
        ChatServer.sendChannelsReloaded(this);
        ChatServer.setSeen();
        updateShareLocationEnabled();

        // The help dialog appears only while offline and until "don't show again" stores the
        // chat_group_help_read flag. "OK" closes it without storing anything, so it appears again
        // on the next resume.
        if (!MainActivity.getDb().hasConfig("chat_group_help_read") && !ChatServer.isOnline())
        {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.confirm));
            dialog.setMessage(getString(R.string.share_group_help));
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                } 
            });
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, 
                    getString(R.string.dont_show_again), 
                    new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    MainActivity.getDb().setIntConfig("chat_group_help_read",1);
                    dialog.dismiss();
                } 
            });
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.show();
        }
    }

    @Override
    public void onPause() 
    {
        // Pauses the server before the activity itself pauses, mirroring resume() in onResume.
        ChatServer.pause();
        super.onPause();
    }
    
    public void onChatMessagesArrived(List<ChatMessage> newMessages, HashMap<Integer,ChatChannel> channelById)
    {
        // Listener callbacks can arrive off the UI thread, so adapter changes are posted to the
        // handler created in onCreate on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() { 
                    @Override
                    public void run() { 
                        channelsAdapter.notifyDataSetChanged(); 
                    }
                });
            } 
        });
        
    }

    @Override
    public void onChatChannelsReloaded(final List<ChatChannel> channels, HashMap<Integer,ChatChannel> channelById)
    {
        // The new list is stored and the adapter told together on the UI thread, so the list view
        // never sees a count that changed without a notification. The null check is needed
        // because the adapter itself treats a null list as still loading.
        handler.post(new Runnable() {
            @Override
            public void run() {
                myChannels = channels;
                channelsAdapter.notifyDataSetChanged();
                // An empty list while online means the user is in no group, so creating one is
                // offered.
                if (channels!=null && channels.size()==0  && ChatServer.isOnline())
                    offerCreateNewChannel();
            }
        });
    }

    public void onChatMessagesDrained(ChatChannel cc)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                channelsAdapter.notifyDataSetChanged();
            }
        });
    }

    public void onChatMessagesCleared(ChatChannel cc)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                channelsAdapter.notifyDataSetChanged();
            }
        });
    }

}
