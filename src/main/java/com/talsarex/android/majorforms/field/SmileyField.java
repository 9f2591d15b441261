/*
 * Lets the user rate with one of nine smiley images or an empty choice. The record stores the
 * chosen drawable name, "smiley1" to "smiley9", or null for the empty choice. The editor builds
 * image buttons in horizontal rows, and each click writes its value and then reruns setGray so
 * only the matching button keeps full color. The read-only view looks up the stored name as a
 * drawable and shows it.
 */
package com.talsarex.android.majorforms.field;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;

public class SmileyField extends AppField
{
	public SmileyField(AppFieldGroup parent, int id, Integer appEnumId,String name, String help, int fieldTypeId, int reqlevel,
			boolean autofill, Integer subAppStructId, Integer contactFieldId)
	{
		super(parent, id, appEnumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}
	@SuppressLint("InflateParams")
	@Override
	public View createWritableView(final Activity activity, final Record record)
	{
		LayoutInflater inflator = activity.getLayoutInflater();	
		LinearLayout ll = (LinearLayout) inflator.inflate(R.layout.field_imagebutton,null);
		setTitle(ll);
		// Create buttons
		final ArrayList<ImageButton> buttons = new ArrayList<ImageButton>();
		
		LinearLayout lv = (LinearLayout)ll.findViewById(R.id.linearLayout);
		LinearLayout lh = new LinearLayout(activity);
		lh.setOrientation(LinearLayout.HORIZONTAL);
		
		// 8 dp converted to pixels and truncated: density 1.5 gives 12, density 2 gives 16.
		final int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
		
		// Create empty button
		final ImageButton imageButtonEmpty = new ImageButton(activity);
		// The empty button gets no tag; setGray relies on that null tag to match a null stored
		// value.
		buttons.add(imageButtonEmpty);
		imageButtonEmpty.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				record.setString(SmileyField.this, null);
				setGray(buttons, record);
			}
		});							
		imageButtonEmpty.setImageResource(R.drawable.smiley_empty);
		imageButtonEmpty.setPadding(padding,padding,padding,padding);
		lh.addView(imageButtonEmpty);

		int counter = 1;
		for (int i=1;i<=9;i++)
		{
			// The name is both the value stored in the record and the drawable name resolved by
			// getIdentifier.
			final String name = "smiley"+i;
			final ImageButton imageButton = new ImageButton(activity);
			buttons.add(imageButton);
			imageButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					record.setString(SmileyField.this, name);
					setGray(buttons, record);
				}
			});							
			imageButton.setTag(name);
			final int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
			imageButton.setImageResource(id);
			imageButton.setPadding(padding,padding,padding,padding);						
			lh.addView(imageButton);
			// Start a new row after every five buttons
			if (counter % 5 == 4) {
				lv.addView(lh);
				lh = new LinearLayout(activity);
				lh.setOrientation(LinearLayout.HORIZONTAL);
			}
			counter++;
		}
		lv.addView(lh);
		// Applies the starting highlight from the stored value before the view is returned.
		setGray(buttons, record);
		return ll;	
	}
	private void setGray(ArrayList<ImageButton> buttons,Record record)
	{
		// Example: if "smiley3" is stored, only the button tagged "smiley3" stays uncolored; if
		// null is stored, only the untagged empty button does. Every other button is dimmed with a
		// gray lighting filter.
		String string = record.getString(this, null);
		for (ImageButton imageButton : buttons)
		{
			Object tag = imageButton.getTag();
			boolean gray = true;
			if (tag==null && string==null) {
				gray = false;
			}
			if (tag != null && tag.equals(string)) {
				gray = false;
			}
			if (gray) {
				imageButton.setColorFilter(new LightingColorFilter(Color.GRAY, 150));
			}
			else {
				imageButton.setColorFilter(null);
			}
		}
	}
	
	private void setImage(Context context,ImageView image, Record record)
	{
		String string = record.getString(this, null);
		if (string!=null) {
			// getIdentifier returns 0 when no drawable has that name.
			final int id = context.getResources().getIdentifier(string, "drawable", context.getPackageName());
			image.setImageResource(id);
		}
		else {
			// Resource id 0 sets no image; this covers the case where nothing is stored.
			image.setImageResource(0);
		}
	}
	
	@Override
	public View createReadonlyView(Activity activity, Record record)
	{
		LayoutInflater inflator = activity.getLayoutInflater();
		LinearLayout ll = (LinearLayout) inflator.inflate(R.layout.field_read_only_image,null);
		setTitle(ll);
		ImageView image = (ImageView) ll.findViewById(R.id.imageView);
		setImage(activity, image,record);
		return ll;
	}
}
