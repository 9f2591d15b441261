/*
 * A Drawable that draws the wrapped pin and writes the label centred on it in white bold text.
 * Size, bounds, alpha and colour filter are all passed on to the pin, so the marker can be placed
 * exactly like the pin.
 */
package com.talsarex.android.majorforms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A pin with a short label (the sample's postfix) written on it. */
public class RecordMarker extends Drawable {
	private final String label;
	private final Drawable pin;
	private final Paint paint = new Paint();

	public RecordMarker(String label, Drawable pin) {
		this.label = label;
		this.pin = pin;
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// Keeps the pin's bounds the same as the marker's, so the pin draws where the marker is
		// placed.
		pin.setBounds(bounds);
	}

	@Override
	public int getIntrinsicWidth() {
		return pin.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return pin.getIntrinsicHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		pin.draw(canvas);
		Rect b = getBounds();
		// The text size is half the bounds' width, so a pin 40 px wide gets 20 px text.
		paint.setTextSize(b.width() / 2f);
		// drawText uses y as the baseline, so the text sits just above the exact centre.
		canvas.drawText(label, b.exactCenterX(), b.exactCenterY(), paint);
	}

	@Override
	public void setAlpha(int alpha) {
		pin.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		pin.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Always TRANSLUCENT, whatever the pin reports.
		return PixelFormat.TRANSLUCENT;
	}
}
