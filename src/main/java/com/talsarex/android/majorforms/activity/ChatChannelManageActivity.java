/*
 * Builds a tabbed screen for creating or managing one chat channel, embedding child activities in
 * a TabHost. The intent's "id" extra picks the channel. reloadAllTabs always adds an edit tab, and
 * adds members and requests tabs only for a positive id. It clears and rebuilds every tab on each
 * call, so it can be called again for another channel.
 */
package com.talsarex.android.majorforms.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talsarex.android.majorforms_1014.R;

public class ChatChannelManageActivity extends ActivityGroup{
    private TabHost tabHost;
    private TabWidget widget;
    private int channelId;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // initialize globals
        MainActivity.initGlobals(ChatChannelManageActivity.this);
        setContentView(R.layout.activity_collection_tabs);
        // Init tabhost
        initTabHost();
        // Get tab pages
        int id=getIntent().getExtras().getInt("id",-1);
        // A missing extra gives -1, which produces the "create new channel" title and only the
        // edit tab.
        reloadAllTabs(id);
    }

    private void initTabHost(){
        // Load tabHost from XML
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        widget = (TabWidget)findViewById(android.R.id.tabs);
        // Intent-based tab content needs the local activity manager supplied here before any
        // addTab call.
        tabHost.setup(getLocalActivityManager());
    }
		
    // reload all tab views for the given channel
    public void reloadAllTabs(int id){
		this.channelId = id;
		// Clearing first keeps repeated calls from stacking duplicate tabs.
		tabHost.clearAllTabs();
		String title; 
		// Create tab
    Intent iEdit = new Intent(this, ChatChannelEditActivity.class);
    iEdit.putExtra("id",id);
		iEdit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// An id of 0 gets the edit title but, failing the id>0 test below, no members or requests
		// tab.
		if (id<0)
			title = getString(R.string.chat_create_new_channel);
		else 
			title = getString(R.string.chat_edit_channel);
		// Each child activity gets the channel id as its own "id" extra.
		addTab("edit", title, iEdit);
		// Show the other tabs only if the group has been created yet
		if (id>0){
			// Create members tab
     	Intent iMembers = new Intent(this, ChatChannelMembersActivity.class);
     	iMembers.putExtra("id",id);
     	iMembers.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     	addTab("members", getString(R.string.chat_members), iMembers);
     	
     	// Create requests tab
     	Intent iRequests = new Intent(this, ChatChannelRequestsActivity.class);
     	iRequests.putExtra("id",id);
     	iRequests.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     	addTab("requests", getString(R.string.chat_requests), iRequests);
		}
	}
	
  private void addTab(String tabname, String label, Intent intent){
    	TabHost.TabSpec spec = tabHost.newTabSpec(tabname);
    	// Inflating with widget as parent but not attached gives the view layout params suited to
    	// the tab bar, which setTabSize then modifies.
    	View v = LayoutInflater.from(this).inflate(R.layout.tab_indicator, widget, false);
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(label);
        spec.setIndicator(v);
        spec.setContent(intent);
        tabHost.addTab(spec);
        // Runs after each addTab, so it resizes the indicator just added, the last child of
        // widget.
        setTabSize();
    }

    private void setTabSize(){
    	View v = widget.getChildAt(widget.getChildCount()-1);
    	ViewGroup.LayoutParams lp = v.getLayoutParams();
    	// Converts 45 dp to pixels; for example, density 2.0 gives 90 px, and density 1.5 gives
    	// 67.5, which the int cast truncates to 67.
    	int standardHeight = (int)(45 * getResources().getDisplayMetrics().density);
    	lp.height = standardHeight;
    }
}
