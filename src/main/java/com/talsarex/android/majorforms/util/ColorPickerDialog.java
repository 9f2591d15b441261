/*
 * Builds a dialog of colour swatch buttons from the static colors table, laid out five per row,
 * plus an optional Transparent button and a Cancel button. Choosing a swatch or Transparent passes
 * the colour to the listener given to the constructor and then dismisses the dialog; Cancel
 * dismisses without calling it.
 */
package com.talsarex.android.majorforms.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms_1014.R;

public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}
	
	public static int[] colors = new int[]
	{
		Color.WHITE , Color.YELLOW , Color.MAGENTA , Color.RED    , 0xFFC0C0C0,
		0xFF808080  , 0xFF808000   , 0xFF800080    , 0xFF800000   , Color.GREEN,
		0xFF008080  , 0xFF008000   , Color.BLUE    , 0xFF000080   , 0xFF000000,
	};
	
	/**
	 * Fills its bounds with one solid colour; the intrinsic size is the bounds size, so a swatch
	 * set to 50 by 40 makes the image button size itself to that.
	 */
	static public class RectDrawable extends Drawable
	{
	    private final int color;

	    public RectDrawable(int color, int left, int top, int right, int bottom)
	    {
	        this.color = color;
	        setBounds(left, top, right, bottom);
	    }

	    public void draw(Canvas canvas)
	    {
	        Paint paint = new Paint();
	        paint.setColor(color);
	        canvas.drawRect(getBounds(), paint);
	    }

	    public void setAlpha(int alpha)
	    {}

	    public void setColorFilter(ColorFilter cf)
	    {}

	    public int getOpacity()
	    {
	        return 0;
	    }

	    public int getIntrinsicWidth()
	    {
	        return getBounds().width();
	    }

	    public int getIntrinsicHeight()
	    {
	        return getBounds().height();
	    }
	}
	
	private OnColorChangedListener mListener;
	private final boolean enableTransparentButton;
	
	public ColorPickerDialog(Context context,
			OnColorChangedListener listener,
			boolean enableTransparentButton) {
		super(context);
		mListener = listener;
		this.enableTransparentButton = enableTransparentButton;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a Color");
		LinearLayout lv = new LinearLayout(getContext());
		lv.setOrientation(LinearLayout.VERTICAL);
		LinearLayout lh = new LinearLayout(getContext());
		lh.setOrientation(LinearLayout.HORIZONTAL);
		{
			int counter = 0;
			// Each click handler captures its own final color, so the swatch reports the value it
			// was drawn with.
			for (final int color : colors)
			{
				ImageButton btn = new ImageButton(getContext());
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mListener.colorChanged(color);
						ColorPickerDialog.this.dismiss();
					}
				});
				btn.setImageDrawable(new RectDrawable(color,0,0,50,40));
				lh.addView(btn);
				// The row is closed after every fifth button: counters 4, 9 and 14 each add the
				// filled row and start a new one.
				if (counter % 5 == 4)
				{
					lv.addView(lh);
					lh = new LinearLayout(getContext());
					lh.setOrientation(LinearLayout.HORIZONTAL);
				}
				++counter;
			}
		}
		// Adds the last row, which holds any leftover buttons; with fifteen colours it is empty.
		lv.addView(lh);
		if (enableTransparentButton)
		{
			Button btnTransparent = new Button(getContext());
			btnTransparent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.colorChanged(Color.TRANSPARENT);
					ColorPickerDialog.this.dismiss();
				}
			});
			btnTransparent.setText("Transparent");
			lv.addView(btnTransparent);
		}
		// Cancel only dismisses, so the listener hears nothing when no colour is chosen.
		Button btnCancel = new Button(getContext());
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ColorPickerDialog.this.dismiss();
			}
		});
		btnCancel.setText(R.string.cancel);
		lv.addView(btnCancel);
		setContentView(lv);
	}
}
