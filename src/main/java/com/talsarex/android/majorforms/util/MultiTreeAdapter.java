/*
 * Flattens a tree of TreeItem nodes into a list for an Android list view, listing only the
 * children of open items and drawing each row as a checkbox indented by depth. reset() rebuilds
 * the flat list from the root and records each node's depth in level, so it must be called again
 * after any open flag changes; getView only reads the stored list. Group rows (non-checkbox items)
 * show an expander icon and a checkbox that sets or clears their whole subtree, while checkbox
 * items toggle only themselves.
 */
package com.talsarex.android.majorforms.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;

public class MultiTreeAdapter extends BaseAdapter {
 
	private final Context context;
	private final TreeItem root;
	private List<TreeItem> items;

	public MultiTreeAdapter(Context context, TreeItem root) {
		this.context = context;
		this.root    = root;
		reset();
	}
	
	public void reset(){
		items = new ArrayList<TreeItem>();
		// The root itself is never listed; its direct children start at level 0.
		add(root, 0);
		notifyDataSetChanged();
	}
	
	private void add(TreeItem parent, int level){
		for(TreeItem item : parent.subItems){
			item.level = level;
			items.add(item);
			// A closed item adds only itself, so all of its descendants are skipped.
			if(item.open){
				add(item, level+1);
			}
		}
	}
 
	public int getCount() {
		return items.size();
	}
 
	public TreeItem getItem(int position) {
		return items.get(position);
	}
 
	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}
 
	public static class TreeItem{
		public final List<TreeItem> subItems = new ArrayList<TreeItem>();
		public String text;
		public int id;
		public boolean isCheckbox;
		public boolean checked;
		public boolean open;
		
		/**
		 * Written by add, so it is only meaningful after reset has listed this item.
		 */
		int level;
		
		public TreeItem(boolean isCheckbox, String txt){
			this.isCheckbox = isCheckbox;
			this.text       = txt;
		}
		
		/**
		 * Sets c on every descendant at any depth, then on this node itself.
		 */
		public void setAllSubs(boolean c){
			for(TreeItem ti : subItems){
				ti.checked=c;
				ti.setAllSubs(c);
			}
			checked=c;
		}
		
		/**
		 * Looks only at descendants at any depth; this node's own checked flag is ignored.
		 */
		public boolean subsChecked(){
			for(TreeItem ti : subItems){
				if(ti.checked || ti.subsChecked())return true;
			}
			return false;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final TreeItem treeItem = getItem(position);
		View result;
 
		if(!treeItem.isCheckbox){
			LinearLayout l = new LinearLayout(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			// A level 2 group row gets 2*30+5 = 65 px of left padding.
			l.setPadding(treeItem.level * 30 + 5, 0, 0, 0);
			l.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView iv = new ImageView(context);
			iv.setPadding(5, 5, 5, 5);
			if(treeItem.open)
				iv.setImageResource(R.drawable.expander_ic_maximized);
			else
				iv.setImageResource(R.drawable.expander_ic_minimized);
			l.addView(iv, lp);
			
			CheckBox c = new CheckBox(context);
			// Counts direct children that are checked or have a checked descendant; for example, 2
			// of 5 would show as "text (2/5)".
			int cnt = 0;
			for(TreeItem subitem : treeItem.subItems){
				if(subitem.checked || subitem.subsChecked())cnt++;
			}
			c.setText(treeItem.text + " (" + cnt + "/" + treeItem.subItems.size() + ")");
			c.setFocusable(false);
			// The state is set before the listener is attached, so restoring it does not trigger
			// setAllSubs.
			c.setChecked(treeItem.subsChecked());
			c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					treeItem.setAllSubs(isChecked);
					notifyDataSetChanged();
				}
			});
			l.addView(c, lp);
			result = l;
		}else{
			LinearLayout l = new LinearLayout(context);

			CheckBox c = new CheckBox(context);
			c.setFocusable(false);
			c.setText(treeItem.text);
			c.setChecked(treeItem.checked);
			c.setId(1);
			c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					treeItem.checked = isChecked;
					notifyDataSetChanged();
				}
			});
			// A level 1 checkbox row gets 1*40+15 = 55 px of left padding.
			l.setPadding(treeItem.level * 40 + 15, 0, 0, 0);
			l.addView(c);
			result = l;
		}
 
		return result;
	}
}
