package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.talsarex.android.majorforms.chat.ChatMember;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists a channel's members; tapping a member asks for confirmation and then sends a kick-off
 * request.
 */
public class ChatChannelMembersActivity extends Activity implements ImageManager.ImageCallback{

	private LinearLayout 				ll;
	private ArrayAdapter<String>  membersAdapter;
	private ListView 						lstMembers;
	private boolean 						loading;
	private Handler 						handler;
	private int									channelId;
	private List<ChatMember> 		members;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // initialize globals
        MainActivity.initGlobals(ChatChannelMembersActivity.this);
     // create handler
		handler = new Handler();

			// get channel id
			channelId = getIntent().getIntExtra("id", -1);

			// Create the items and the rest of the user interface
      createViews();

			// Update items in list
			reloadItems();
	}

  /**
   * A protected hook, so subclasses can change the message shown when no member list is available.
   */
  protected int getNoHitsMessage(){
  	return R.string.this_group_has_no_members;
  }

  // Ask for confirmation, then kick off the member
  protected void onMemberItemClicked(final ChatMember member){
  	// Ask for confirmation
    new AlertDialog.Builder(ChatChannelMembersActivity.this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.confirm)
        .setMessage(R.string.really_kickoff)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	processMemberRequest(member,"chat_kick_off_member");
            }
        })
        .setNegativeButton(R.string.no, null)
        .show();
  }
	
	/** create the members list view */
	public void createViews(){
		// Top level linear layout 
		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(ll);
		// Create list view
		lstMembers = new ListView(this);
		ll.addView(lstMembers,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		
		// Create adapter: 1 items only - while list is empty
		members = null;
		// The adapter ignores its own backing array; the count and the views come from members and
		// loading.
		membersAdapter = new ArrayAdapter<String>(this, 0){
			
			protected int getMemberOpImage(){
				return R.drawable.chat_leave_channel_48; // Kick off icon
			}

			protected int getMemberOpText(){
				return R.string.tap_to_leave;
			}
			
			@Override
			public int getCount(){
				// A null or empty list still reports one row, so the status message has a row to
				// appear in.
				if ((members==null) || members.size()==0)
					return 1;
				return members.size();
			}

			@Override
			public String getItem(int position){
				if (loading)
					return getResources().getString(R.string.loading);
				// A null list means loading or parsing failed; an empty list means the server
				// returned no members.
				if (members==null)
					return getResources().getString(getNoHitsMessage());
				if (members.size()==0)
					return getResources().getString(R.string.not_available);
				return members.get(position).name;
			}
			
      /** Get view widget for one item. Loading image and error message included. */
			@Override
      public View getView(final int position,View convertView,ViewGroup parent) {
        // While loading is set, every row shows the spinner, and the count can still be greater
        // than one.
        if (loading){
          // Create item view for loading
          Context ctx=ChatChannelMembersActivity.this;
          TextView tv=new TextView(ctx);
          ProgressBar pb=new ProgressBar(ctx);
          tv.setTextSize(20);
          tv.setText(getItem(0));
          LinearLayout ll=new LinearLayout(ctx);
          ll.setOrientation(LinearLayout.HORIZONTAL);
          ll.addView(pb,new LinearLayout.LayoutParams(64,64));
          ll.addView(tv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
          return ll;
        }
        else{
        	// Return if empty list
        	if ((members==null) || members.size()==0){
	        	TextView tv=new TextView(ChatChannelMembersActivity.this);
	        	tv.setTextSize(20);
	        	tv.setText(getItem(0));
	        	return tv;
        	}
          // Get item w this index
         	final ChatMember item = members.get(position);
          // Create item view
         	Context ctx=ChatChannelMembersActivity.this;
          ImageView ivStatus = new ImageView(ctx);
          TextView tvStatus = new TextView(ctx);
          tvStatus.setTextSize(10);
         	ivStatus.setImageResource(getMemberOpImage());
         	tvStatus.setText(getString(getMemberOpText()));
          ImageView ivTeam = new ImageView(ctx);
          TextView tvTeam = new TextView(ctx);
          tvTeam.setTextSize(20);
         	// A cached bitmap is reused; otherwise a placeholder is shown and the image loads
         	// asynchronously.
         	if (item.bitmap==null){
         		ivTeam.setImageResource(R.drawable.member_96);
         		if (item.profile_image!=null && item.profile_image.length()>0){
         			// The tag carries both the member and the view, so imageLoaded can cache the
         			// bitmap on the member.
         			MainActivity.imageManager.loadImage(item.profile_image, 
         																					new Pair(item,ivTeam),
         																					new Point(96,96), 
         																					true,
         																					ChatChannelMembersActivity.this);
         		}
         	}
         	else{
         		ivTeam.setImageBitmap(item.bitmap);
         	}
         	tvTeam.setText(item.name);
         	// Join status
        	LinearLayout.LayoutParams tvsl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        	tvsl.gravity=Gravity.BOTTOM | Gravity.CENTER;
        	LinearLayout.LayoutParams ivsl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        	ivsl.gravity=Gravity.TOP | Gravity.CENTER;
        	LinearLayout llStatus = new LinearLayout(ctx);
        	llStatus.setOrientation(LinearLayout.VERTICAL);
           llStatus.setMinimumWidth(100);
        	llStatus.addView(ivStatus,ivsl);
        	tvStatus.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        	llStatus.addView(tvStatus,tvsl);
        	// Indicator and team title in the same row
         	LinearLayout ll=new LinearLayout(ctx);
          ll.setOrientation(LinearLayout.HORIZONTAL);
          ll.addView(ivTeam);
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        	lp.leftMargin=10;
        	lp.gravity=Gravity.LEFT|Gravity.CENTER_VERTICAL;
          ll.addView(tvTeam,lp);
          // return newly created layout
          return ll;
        }
      }

		};
		lstMembers.setAdapter(membersAdapter);
		// Create listener
		lstMembers.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view,int position, long id){
              // Taps are ignored while loading and on the single status row.
              if (loading) return;
              if (members==null) return;
              if (position<0 || position>=members.size()) return;
              // Handle the selected member
              ChatMember cm = members.get(position);
              onMemberItemClicked(cm);
            }
		});
	}

  // Send a member related request to the server
  protected void processMemberRequest(ChatMember member,String action){
    // Show loading status
    loading = true;
    // Loading is set before the request is built; the JSONException path clears it, but the
    // request is still sent afterwards.
    membersAdapter.notifyDataSetChanged();
  	// Prepare request
		JSONObject request = new JSONObject();
  	try
  	{
  		request.put("action", action);
  		request.put("share_group_id", channelId);
  		request.put("member_id", member.id);
	  } catch (JSONException e) {
			// Clear loading status
			loading = false;
			membersAdapter.notifyDataSetChanged();
    	Toast.makeText(ChatChannelMembersActivity.this, e.toString(), Toast.LENGTH_LONG).show();
    	e.printStackTrace();
  	}
  	Log.e("request",request.toString());
  	// Send request to server
  	Server.sendAuthorizedRequestAsync(
  																	ChatChannelMembersActivity.this, 
  																	request, 
  																	new Server.AsyncResponseHandler(){
								
										// Called when response delivered to us
					          public void onResponse(JSONObject response){
					            // Clear loading status
					            loading = false;
					            try
					            {
					              // A successful kick-off triggers reloadItems, which sets loading
					              // again; the notify that follows then redraws the loading state.
					              Server.CheckJSONError(response);
					              // Everything OK, reload the items
		                    reloadItems();
					            }
					            catch(Exception e)
					            {
					              // OK, show error message
					              e.printStackTrace();
					              Toast.makeText(ChatChannelMembersActivity.this, e.toString(), Toast.LENGTH_LONG).show();
					            }
					            membersAdapter.notifyDataSetChanged();
					        	}
			
				 	 			  // Called when exception occured during request 
					          public void onException(Exception e){
					            // Clear loading status
					            members = null;
					            loading = false;
					            // Show error message
					            e.printStackTrace();
					            Toast.makeText(ChatChannelMembersActivity.this, e.toString(), Toast.LENGTH_LONG).show();
					            membersAdapter.notifyDataSetChanged();
					          }
					 	 		},
  																	null, // No progress dialog wanted
  		 													handler);
  }
		
  public void imageLoaded(Bitmap img,String localPath,Object tag,Throwable error){
    // Unchecked cast: the tag must be the Pair built in getView. A failed load keeps the
    // placeholder icon.
    if (img==null)
      return;
    Pair<ChatMember,ImageView> pair = (Pair<ChatMember,ImageView>)tag;
    pair.first.bitmap = img;
    pair.second.setImageBitmap(img);
  }

  /** return name of server query action to reload the group members 
   *  @return 
   */
  protected String getReloadRequestAction(){
  	return "chat_channel_get_members";
  }

  // Update group members
  public void reloadItems(){
    // Show loading status
    loading = true;
    membersAdapter.notifyDataSetChanged();
  	// Prepare request
		JSONObject request = new JSONObject();
  	try
  	{
  		request.put("action", getReloadRequestAction());
  		request.put("share_group_id", channelId);
	  } catch (JSONException e) {
			// Clear loading status
			loading = false;
			membersAdapter.notifyDataSetChanged();
    	Toast.makeText(ChatChannelMembersActivity.this, e.toString(), Toast.LENGTH_LONG).show();
    	e.printStackTrace();
  	}
  	Log.e("request",request.toString());
  	// Send request to server
  	Server.sendAuthorizedRequestAsync(
  																	ChatChannelMembersActivity.this, 
  																	request, 
  																	new Server.AsyncResponseHandler(){
								
										// Called when response delivered to us
					          public void onResponse(JSONObject response){
					            // Clear loading status
					            loading = false;
					            // A new list replaces the old one, so a partial parse never mixes
					            // old and new members; on an error the list is set to null.
					            members = new ArrayList<ChatMember>();
					            try{
							            JSONArray jHits = response.getJSONArray("members");
							            for (int i = 0; i < jHits.length(); ++i) {
												ChatMember cm = new ChatMember();
												cm.loadFromJSON(jHits.getJSONObject(i));
						            members.add(cm);
						          }
					            }
					            catch(JSONException e){
					            	members = null;
					            	e.printStackTrace();
					              Toast.makeText(ChatChannelMembersActivity.this, e.toString(), Toast.LENGTH_LONG).show();
					            }
					            membersAdapter.notifyDataSetChanged();
					        	}
			
				 	 			  // Called when exception occured during request 
					          public void onException(Exception e){
					            // Clear loading status
					            members = null;
					            loading = false;
					            // Show error message
					            e.printStackTrace();
					            Toast.makeText(ChatChannelMembersActivity.this, e.toString(), Toast.LENGTH_LONG).show();
					            membersAdapter.notifyDataSetChanged();
					          }
					 	 		},
  																	null, // No progress dialog wanted
  		 													handler);
  }

}
