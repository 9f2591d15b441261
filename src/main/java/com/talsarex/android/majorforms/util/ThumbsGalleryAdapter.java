/*
 * Feeds a gallery with thumbnail views, one per item, each made of an image and a title. setItems
 * starts an asynchronous thumbnail load for each item with an image or video remote path, and
 * keeps a bitmaps list aligned with the items by index. Slots hold null until imageLoaded finds
 * the item's index, fills its slot and notifies the gallery. getView shows the default bitmap for
 * null slots. A click on an item view goes through doOnItemClick to the optional listener,
 * together with whatever bitmap that slot holds.
 */
package com.talsarex.android.majorforms.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;

public class ThumbsGalleryAdapter extends ArrayAdapter<ThumbsGalleryItem> implements ImageManager.ImageCallback
{
	
	private Activity activity;
	/**
	 * getView puts this in place of null slots, so a default set after setItems still appears for
	 * items that are loading or not loadable.
	 */
	private Bitmap defaultBitmap;
	private List<? extends ThumbsGalleryItem> items;
	private ArrayList<Bitmap> bitmaps;
	/**
	 * Size in dp. It is converted to pixels only when a load is requested.
	 */
	private Point thumbnailDimensionsPx;
    private OnThumbsGalleryItemClickListener itemClickListener = null;


	public ThumbsGalleryAdapter(Activity aActivity, List<? extends ThumbsGalleryItem> aItems)
	{
		// Resource id 0: each view is built in code by getView, not inflated.
		super(aActivity,0);
		this.activity = aActivity;
		bitmaps = new ArrayList<Bitmap>();
		this.thumbnailDimensionsPx = new Point(96,96);
		setItems(aItems);
	}	
	
	public void setDefaultBitmap(Bitmap aDefaultBitmap)
	{
		defaultBitmap = aDefaultBitmap;
	}
	
	public void setItems(List<? extends ThumbsGalleryItem> aItems)
	{
		items = aItems;
		// bitmaps must stay index-aligned with items; the item is the tag used to place each
		// loaded thumbnail.
		bitmaps.clear();
	    for (ThumbsGalleryItem item : items) {
			// Load remote pictures
			// Keep the bitmap array in sync with the items array!
	    	String remotePath = item.getRemotePath();
			// Only non-empty paths that Util.isImageOrVideo accepts are requested. Every other
			// item keeps whatever defaultBitmap is at this moment, possibly null.
			if ((remotePath != null) && (remotePath.length() > 0) && Util.isImageOrVideo(remotePath)) {
				bitmaps.add(null);
				// The item itself is the tag, so imageLoaded can find its index again.
				MainActivity.imageManager.loadImage(
						remotePath,
						item,
						getThumbnailDimensions(),
						true,
						this);
			} else {
		    	bitmaps.add(defaultBitmap);
			}
	    }
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ThumbsGalleryItem getItem(int position) {
		return items.get(position);
	}

	public Point getThumbnailDimensionsPx() {
		return this.thumbnailDimensionsPx;
	}

	public void setThumbnailDimensionsPx(Point newSizePx ) {
		this.thumbnailDimensionsPx = newSizePx;
	}

	public Point getThumbnailDimensions()
	{
		Point dpx = getThumbnailDimensionsPx();
		// Scales dp to pixels by the screen density, truncating. 96 dp at density 2.0 gives 192
		// px, and at 1.5 gives 144 px.
		int width = (int)(dpx.x * activity.getResources().getDisplayMetrics().density);
		int height = (int)(dpx.y * activity.getResources().getDisplayMetrics().density);
		return new Point(width, height);
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bmp = bitmaps.get(position);
	    	if (bmp == null)
	    		bmp = defaultBitmap;

			View view;	    	
	    	// A recycled view is refilled through setItem, which also updates its stored position.
	    	if (convertView == null)
	    		view = new ThumbsGalleryItemView(activity,position,getItem(position),bmp);
	    	else {
	    		view = convertView;
	    		((ThumbsGalleryItemView)view).setItem(position,getItem(position),bmp);
	    	}
	    	
	    	return view;
	}

	@Override
	public void imageLoaded(Bitmap bitmap, String localFileName, Object tag, Throwable error) {
		// Failed loads are ignored, so the slot stays null and keeps showing the default bitmap.
		if (error == null){
			// A late callback for an item of a list that setItems has since replaced finds no
			// index.
			final int idx = items.indexOf(tag);
			// The size check guards the set call against an index outside the bitmaps list.
			if ((idx >= 0) && (bitmaps.size() > idx)) {
				bitmaps.set(idx, bitmap);
				notifyDataSetChanged();
			}
		}		
	}

	private void doOnItemClick(int position) 
	{
        if(itemClickListener!=null) {
            // Get the clicked item
            ThumbsGalleryItem clicked = items.get(position);
            // The bitmap is null while a thumbnail is still loading.
            itemClickListener.OnItemClicked(position, clicked, bitmaps.get(position));
        }
	}
	
	public interface OnThumbsGalleryItemClickListener {
    	void OnItemClicked(int position, ThumbsGalleryItem item, Bitmap bitmap);
    }

    public void setOnItemClickListener(OnThumbsGalleryItemClickListener listener) {
            this.itemClickListener = listener;
    }

	public class ThumbsGalleryItemView extends LinearLayout
	{

		private ImageView imageView;
		private TextView textView;
		/**
		 * Updated on every setItem, so the click listener reports the position this view shows
		 * now, even after recycling.
		 */
		private int position;

		public ThumbsGalleryItemView(Context context, int aPosition, ThumbsGalleryItem item, Bitmap bitmap)
		{
			super(context);
			setOrientation(LinearLayout.VERTICAL);

			// ImageView
			imageView = new ImageView(ThumbsGalleryAdapter.this.activity);
			imageView.setBackgroundColor(Color.TRANSPARENT);
			imageView.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setPadding(2,2,2,2);
			addView(imageView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			// TextView
			textView = new TextView(ThumbsGalleryAdapter.this.activity);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.WHITE);
			addView(textView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

	        // OnClickListener
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThumbsGalleryAdapter.this.doOnItemClick(position);
				}
			});
			
			// Set data
			setItem(aPosition, item, bitmap);
		}	
		
		public void setItem(int aPosition, ThumbsGalleryItem aItem, Bitmap aBitmap)
		{
			position = aPosition;
			// With no loaded bitmap and no default, a placeholder drawable is shown.
			if (aBitmap == null) {
				imageView.setImageResource(R.drawable.loop_16x16);				
			}
			else {
				imageView.setImageBitmap(aBitmap);
				imageView.setBackgroundColor(Color.BLACK);
			}
			textView.setText(aItem.getTitle());
		}
		
	}
}
