/*
 * Feeds an expandable list whose groups hold named checkboxes, keeping one Boolean per checkbox in
 * a nested list parallel to the children array. Each group row shows its name with a count of
 * checked entries. Under it, row zero is a pair of select-all and select-none buttons, and the
 * remaining rows are the checkboxes, shifted down by one. Every change from a checkbox or button
 * writes into the status list, raises a flag that callers read through checkboxStatusChanged, and
 * calls notifyDataSetChanged so rows and counts are redrawn.
 */
package com.talsarex.android.majorforms.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;

public class CheckboxExpandableListAdapter extends BaseExpandableListAdapter {

    private String[] groups = new String[] { "People Names", "Dog Names", "Cat Names", "Fish Names" };
    private String[][] children = new String[][] {
        { "Arnold", "Barry", "Chuck", "David" },
        { "Ace", "Bandit", "Cha-Cha", "Deuce" },
        { "Fluffy", "Snuggles" },
        { "Goldy", "Bubbles" }
    };
    /**
     * Indexed as [group][child] with the same shape as children; the constructor either adopts the
     * caller's list or fills this one with false.
     */
    private ArrayList<ArrayList<Boolean>> checkboxStatus = new ArrayList<ArrayList<Boolean>>();
    private final Activity activity;
    private boolean checkboxStatusChanged;

    private CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The tag was set as "group,child" with the child index already shifted, so a tag of
			// "1,2" marks children[1][2].
			String positions = buttonView.getTag().toString();
			int groupPosition = Integer.valueOf(positions.split(",")[0]);
			int childPosition = Integer.valueOf(positions.split(",")[1]);
			checkboxStatusChanged = true;
			checkboxStatus.get(groupPosition).set(childPosition, isChecked);
			notifyDataSetChanged();
		}
	};
    
    /**
     * The arguments replace the field defaults; a non-null status list is used as given, shared
     * with the caller, and must match the shape of children since no check is made.
     */
    public CheckboxExpandableListAdapter(Activity activity, String[] groups, String[][] children, ArrayList<ArrayList<Boolean>> checkboxStatus) {
    	this.activity = activity;
    	this.groups = groups;
    	this.children = children;
    	if (checkboxStatus != null)
    	{
    		this.checkboxStatus = checkboxStatus;
    		return;
    	}
    	// Create an empty checkbox list
    	int groupCount = groups.length;
    	for (int groupPosition = 0; groupPosition < groupCount; ++groupPosition)
    	{
    		int childCount = children[groupPosition].length;
    		ArrayList<Boolean> ach = new ArrayList<Boolean>();
	    	for (int childPosition = 0; childPosition < childCount; ++childPosition)
	    	{
	    		ach.add(false);
	    	}
	    	this.checkboxStatus.add(ach);
    	}
    }
    
    public boolean checkboxStatusChanged()
    {
    	return checkboxStatusChanged;
    }
    
    public Object getChild(int groupPosition, int childPosition) {
        return children[groupPosition][childPosition];
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	// One extra row for the select-all and select-none buttons at position zero; a group of
    	// four names gives five rows.
    	return children[groupPosition].length + 1;
    }
    
    public int getChildType(int groupPosition, int childPosition) {
    	// Row zero is type 0, the button row; every other row is type 1, a checkbox.
    	if (childPosition == 0)
    		return 0;
    	else
    		return 1; 
    }

    public int getChildTypeCount() {
    	return 2;
    }
    
    public TextView getGenericView() {
        // Layout parameters for the ExpandableListView
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 64);

        TextView textView = new TextView(activity);
        textView.setLayoutParams(lp);
        // Center the text vertically
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Set the text starting position
        textView.setPadding((int)(36.0F * activity.getResources().getDisplayMetrics().density) ,0,0,0);
        return textView;
    }

    public View getChildView(final int groupPosition, final int childPosition1, boolean isLastChild,
            View convertView, ViewGroup parent) {
    	
    	// A fresh view is built for every row on each call, and convertView is overwritten rather
    	// than reused.
    	switch (getChildType(groupPosition, childPosition1))
    	{
    		case 1:
    		{
    	    	// List row 3 maps to child index 2, since row 0 holds the buttons.
    	    	final int childPosition = childPosition1 - 1;
	    		CheckBox checkbox = new CheckBox(activity);
	    		checkbox.setTag(groupPosition + "," + childPosition);
	    		checkbox.setText(children[groupPosition][childPosition]);
	    		checkbox.setChecked(checkboxStatus.get(groupPosition).get(childPosition));
	    		// Listener is attached after the initial state so that rendering doesn't count as a change
	    		checkbox.setOnCheckedChangeListener(checkboxListener);
	            convertView = checkbox;
	            break;
    		}
    		default:
    		{
    			LinearLayout ll = new LinearLayout(activity);
    			ll.setOrientation(LinearLayout.HORIZONTAL);
    	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	        lp.weight = 1;
    	        Button btnCheckAll = new Button(activity);
    	        btnCheckAll.setText(R.string.selectall);
    	        ll.addView(btnCheckAll, lp);
    	        Button btnUncheckAll = new Button(activity);
    	        btnUncheckAll.setText(R.string.selectnone);
    	        ll.addView(btnUncheckAll, lp);
    	        // Add event handlers
    	        btnCheckAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Every entry in this group is set, then the list is refreshed once; the
						// flag is raised even when no entry actually changes.
						for (int i = 0; i < children[groupPosition].length; ++i)
						{
							checkboxStatusChanged = true;
							checkboxStatus.get(groupPosition).set(i, true);
						}
						notifyDataSetChanged();
					}
				});
    	        btnUncheckAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int i = 0; i < children[groupPosition].length; ++i)
						{
							checkboxStatusChanged = true;
							checkboxStatus.get(groupPosition).set(i, false);
						}
						notifyDataSetChanged();
					}
				});
    	        convertView = ll;
    		}
    	}
    	return convertView;
    }

    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    public int getGroupCount() {
        return groups.length;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        TextView textView = getGenericView();
        String caption = groups[groupPosition];
        ArrayList<Boolean> checkboxList = checkboxStatus.get(groupPosition);
        int checked = 0;
        // Counts true entries, so a status of [true, false, true] gives a caption ending in "(2
        // selected)".
        for (int i = 0; i < checkboxList.size(); ++i)
        	if (checkboxList.get(i))
        		++checked;
        caption = caption + " (" + checked + " selected)";
        textView.setText(caption);
        return textView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean hasStableIds() {
        return true;
    }

}
