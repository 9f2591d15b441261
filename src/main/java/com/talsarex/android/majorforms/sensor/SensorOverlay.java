/*
 * Draws a theodolite-style heads-up display onto a Canvas from a shared TheodoliteData. It has a
 * crosshair, a GPS bar with an optional address strip above it, scrolling horizon and elevation
 * scales at the sides, and an azimuth tape at the bottom. It can also draw a multi-line message,
 * and Save A / Save B buttons while a third-point calculation is still open. Each draw call first
 * rebuilds every paint and size from the given width, so the layout scales with width (density is
 * w/600). Each panel is a rounded box drawn by draw(RectF) and then labelled through the two
 * drawCentered overloads. The Save A/B rectangles are left in public fields for touch hit-testing,
 * and they are only set on frames that draw the buttons.
 */
package com.talsarex.android.majorforms.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Address;

import com.talsarex.android.majorforms.field.Measurement;
import com.talsarex.android.majorforms_1014.R;

public class SensorOverlay {
		
	private Context context;
		
	private Paint paint;
	private Paint textPaint;
	private Paint redTextPaint;
	private Paint greenTextPaint;
	private Paint strokePaint;
	private Paint borderPaint;	
	private Paint messagePaint;
	private Paint messageTextPaint;
	private Paint crossPaint;
	private Paint crossTickPaint;
	private Paint saveABPaint;
	private Paint saveABDisabledPaint;
	
	private float strokeWidth; 
	private float textSize;
	private float padding;
	private float density;
	private int w;
	private int h;
	
	/**
	 * Sets the panel fill, whose four ARGB channels are all 255 - alpha, and the grey channels of
	 * the scale lines. With 128, panels are filled at 127 in every channel and lines are grey 128
	 * at opacity 192.
	 */
	public int alpha = 128;
	
	public TheodoliteData data;
	public int userUnit;
	/**
	 * When true and a location is known, the azimuth tape and readout switch from magnetic to true
	 * north.
	 */
	public boolean useTrueAzimuth;
	/**
	 * When non-null, drawGps adds a strip above the GPS bar with all the address lines joined.
	 */
	public Address address;
	
	/**
	 * Bounds of the Save A/B buttons from the last frame that drew them, kept for callers to
	 * hit-test against.
	 */
	public RectF savePointARect;
	public RectF savePointBRect;
		
	public SensorOverlay(TheodoliteData data) {
		this.data = data;
	}
	
	/**
	 * init must run first because every paint, w, h and density come from it. The context is
	 * stored because drawAngle and drawAzimuth read string resources through the field. Later
	 * items paint over earlier ones, so the crosshair lies beneath the panels.
	 */
	public void draw(Canvas canvas, Context context, int w, int h, boolean drawMessage) {		
		this.context = context;
		init(canvas, w, h);
		
		drawCrosshair(canvas);
		drawGps(canvas);
		if (data.orientation != null) {
			drawAngle(canvas, data.orientation.horizonAngle, true);
			drawAngle(canvas, data.orientation.elevationAngle, false);
			drawAzimuth(canvas);
		}
		if (drawMessage) 
			drawMessage(canvas, context);		
		// The Save buttons appear only in third-point mode and only until the data reports it is
		// calculated.
		if (TheodoliteData.CalculationType.CALCULATE_THIRD_POINT.equals(this.data.type) && !this.data.calculated()) {
			drawAB(canvas, context);			
		}
	}	
	
	private void drawAB(Canvas canvas, Context context) {
		
		// Both buttons share the 60-unit band just above the bottom margin and sit 20 units
		// outside the 240-unit azimuth panel. For example, at w=600 (density 1) A spans x 20 to
		// 160 and B spans 440 to 580, over y h-80 to h-20.
		savePointARect = new RectF(20 * density, h - 20 * density - (60 * density), (w / 2) - (240 * density) / 2f - (20 * density), h - (20 * density));
		draw(canvas, savePointARect);
		// The label is green when the point can be saved and light grey otherwise.
		drawCentered(canvas, "Save A", savePointARect, 0.5, 0.5, data.pointAClickable() ? saveABPaint : saveABDisabledPaint);
		
		savePointBRect = new RectF((w / 2) + (240 * density) / 2f + (20 * density), h - 20 * density - (60 * density), w - (20 * density), h - (20 * density));
		draw(canvas, savePointBRect);
		drawCentered(canvas, "Save B", savePointBRect, 0.5, 0.5, data.pointBClickable() ? saveABPaint : saveABDisabledPaint);
	}
		
	/**
	 * All sizes are proportional to width. At w=1200, strokeWidth and density are 2, textSize is
	 * 30 and padding is 40. The paints are recreated on every frame.
	 */
	private void init(Canvas canvas, int w, int h) {
		this.w = w;
		this.h = h;
		
		strokeWidth = w / 600f;
		textSize = w / 40f;
		padding = w / 30f;
		density = w / 600f;
		
		paint = new Paint();                
		paint.setARGB(255 - alpha, 255 - alpha, 255 - alpha, 255 - alpha);
		paint.setAntiAlias(true);		
				
		borderPaint = new Paint();
		borderPaint.setTextSize(textSize); 
		borderPaint.setColor(0xC0000000);
		borderPaint.setStrokeWidth(strokeWidth * 2);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		
		strokePaint = new Paint();
		strokePaint.setTextSize(textSize);
		strokePaint.setARGB(192, alpha, alpha, alpha);
		strokePaint.setStrokeWidth(strokeWidth * 2);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		
		textPaint = new Paint();
		textPaint.setTextSize(textSize); 
		textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD));
		textPaint.setColor(0xFF5F5F5F);
		textPaint.setAntiAlias(true);
		
		redTextPaint = new Paint();
		redTextPaint.setTextSize(textSize);
		redTextPaint.setTypeface(Typeface.create(redTextPaint.getTypeface(), Typeface.BOLD));
		redTextPaint.setColor(Color.RED);
		redTextPaint.setAntiAlias(true);
		
		messagePaint = new Paint();
		messagePaint.setTextSize(textSize); 
		messagePaint.setColor(Color.LTGRAY);
		messagePaint.setAntiAlias(true);
		messagePaint.setShadowLayer(2, 2, 2, 0xE0AAAAAA);
		
		saveABPaint = new Paint();
		saveABPaint.setTextSize(textSize * 2); 
		saveABPaint.setColor(0xFF129D00);
		saveABPaint.setTypeface(Typeface.create(saveABPaint.getTypeface(), Typeface.BOLD));
		saveABPaint.setAntiAlias(true);
		saveABPaint.setShadowLayer(2, 2, 2, 0xE0AAAAAA);
		
		// A copy of saveABPaint, so it keeps the doubled bold text size and changes only the
		// colour and the shadow.
		saveABDisabledPaint = new Paint(saveABPaint);
		saveABDisabledPaint.setColor(0xFFCCCCCC);
		saveABDisabledPaint.clearShadowLayer();
		
		greenTextPaint = new Paint();
		greenTextPaint.setTextSize(textSize);
		greenTextPaint.setStrokeWidth(3.0f);
		greenTextPaint.setTypeface(Typeface.create(greenTextPaint.getTypeface(), Typeface.BOLD));
		greenTextPaint.setColor(0xFF129D00);
		greenTextPaint.setAntiAlias(true);
		
		crossPaint = new Paint();
		crossPaint.setTextSize(textSize);
		crossPaint.setColor(Color.WHITE);
		crossPaint.setStrokeWidth(strokeWidth * 3);
		crossPaint.setAntiAlias(true);
		
		crossTickPaint = new Paint();
		crossTickPaint.setTextSize(textSize);
		crossTickPaint.setColor(Color.BLACK);
		crossTickPaint.setStrokeWidth(strokeWidth * 2);
		crossTickPaint.setAntiAlias(true);
		
		messageTextPaint = new Paint();
		messageTextPaint.setTextSize(textSize * 1.2f); 
		messageTextPaint.setColor(Color.WHITE);
		messageTextPaint.setAntiAlias(true);
		messageTextPaint.setTypeface(Typeface.create(messageTextPaint.getTypeface(), Typeface.BOLD));
		messageTextPaint.setShadowLayer(2, 2, 2, 0xE0AAAAAA);
	}
	
	/**
	 * Nothing is drawn when getMessage returns null. Rows start one padding below the GPS bar,
	 * whose bottom is padding + 1.5 textSize. Each row is top-aligned (yd 0) and moved 1.5
	 * textSize further down.
	 */
	private void drawMessage(Canvas canvas, Context context) {		
		String message = data.getMessage(context, true);
		if (message != null) {
			String[] rows = message.split("\n");
			RectF r = new RectF(0, padding + padding + textSize * 1.5f, w, h);
			for (String row : rows) {
				drawCentered(canvas, row, r, 0.5, 0.0, messageTextPaint);
				r.top += textSize * 1.5f; r.bottom += textSize * 1.5f;		
			}
					
		}
	}
	
	/**
	 * Nine ticks per axis (i from -4 to 4) are spaced 20 units apart, each 20 units long across
	 * its axis. The two white lines span the middle half of the width and the height.
	 */
	private void drawCrosshair(Canvas canvas) {
		float dx = 20 * density;
		float dy = 10 * density;
		
		for (int i = -4; i <= 4; i++) {
			canvas.drawLine(i * dx + w / 2, h / 2 - dy, i * dx + w / 2, h / 2 + dy, crossTickPaint);
			canvas.drawLine(w / 2 - dy, i * dx + h / 2, w / 2 + dy, i * dx + h / 2, crossTickPaint);
		}		
		
		canvas.drawLine(w / 2, h / 4, w / 2, h * 3 / 4, crossPaint);		
		canvas.drawLine(w / 4, h / 2, w * 3 / 4, h / 2, crossPaint);
	}
	
	/**
	 * The scale box is 40 by 160 units, centred vertically, 20 units in from the left or right
	 * edge. Two caption lines sit above it, and a value box beside it is joined to the scale by a
	 * green line at mid-height.
	 */
	private void drawAngle(Canvas canvas, double value, boolean onLeft) {
		RectF r;
		if (onLeft) {
			r = new RectF(20 * density, (h / 2) - (160 * density) / 2f, 60 * density, (h / 2) + (160 * density) / 2f);	
			
			RectF r2 = new RectF(r.left, r.top - textSize * 2.5f, r.right, r.top - textSize * 1.5f);
			drawCentered(canvas, context.getString(R.string.horizon), r2, 0.5, 1.0, messagePaint);
			r2 = new RectF(r.left, r.top - textSize * 1.25f, r.right, r.top - textSize * 0.25f);
			drawCentered(canvas, context.getString(R.string.angle), r2, 0.5, 1.0, messagePaint);
			
		} else {
			r = new RectF(w - 60 * density, (h / 2) - (160 * density) / 2f, w - 20 * density, (h / 2) + (160 * density) / 2f);
			RectF r2 = new RectF(r.left, r.top - textSize * 2.5f, r.right, r.top - textSize * 1.5f);
			drawCentered(canvas, context.getString(R.string.elevation), r2, 0.5, 1.0, messagePaint);
			r2 = new RectF(r.left, r.top - textSize * 1.25f, r.right, r.top - textSize * 0.25f);
			drawCentered(canvas, context.getString(R.string.angle), r2, 0.5, 1.0, messagePaint);
		}
		
		draw(canvas, r);
		
		if (onLeft) {
			canvas.drawLine(r.left, h / 2, r.right + 5 * density, h / 2, greenTextPaint);
			RectF r2 = new RectF(r.right + 5 * density, h / 2 - 10 * density, r.right + 50 * density, h / 2 + 10 * density);
			draw(canvas, r2);
			drawCentered(canvas, String.format("%.1f\u00B0", value), r2, 0.5, 0.5, greenTextPaint);
		} else {
			canvas.drawLine(r.left - 5 * density, h / 2, r.right, h / 2, greenTextPaint);
			RectF r2 = new RectF(r.left - 50 * density, h / 2 - 10 * density, r.left - 5 * density, h / 2 + 10 * density);
			draw(canvas, r2);
			drawCentered(canvas, String.format("%.1f\u00B0", value), r2, 0.5, 0.5, greenTextPaint);
		}
		
		// Clipping keeps tick lines and labels that run past the scale box from being drawn
		// outside it.
		canvas.save();
		canvas.clipRect(r);
		double distBetweenLines = 20 * density;
		// The offset is floor(value) - value, in (-1, 0]. It shifts the ticks so that the exact
		// value falls on the box's centre line.
		double firstLineNegativeOffset = Math.floor(value) - value; 
		double y = r.top;
		y += firstLineNegativeOffset * distBetweenLines;
		y += distBetweenLines;
		// max is always 4 here because both height and spacing scale with density, giving ticks
		// for i = -3 to 4. For example, with value 12.3 the ticks are 9 to 16 degrees, and 12 sits
		// 6 units above centre and 13 sits 14 below. Degrees grow downward.
		double max = r.height() / 2f / distBetweenLines;
		for (double i = -max + 1; i <= max; i++) {
			int rd = (int) Math.floor(value + firstLineNegativeOffset + i);
			// Every fifth degree gets a left-aligned label and a shorter line, and zero is red.
			// Java's % gives 0 for negative multiples such as -10, so those are labelled too.
			if (rd % 5 == 0) {
				Paint p = textPaint;
				if (rd == 0)
					p = redTextPaint;
				RectF rText = new RectF(r.left + 5 * density, (float) y, r.right, (float) y);
				drawCentered(canvas, rd + "\u00B0", rText, 0, 0.5, p);
				canvas.drawLine(r.left + 30 * density, (float) y, r.right - 5 * density, (float) y, strokePaint);			
			} else {
				canvas.drawLine(r.left + 5 * density, (float) y, r.right - 5 * density, (float) y, strokePaint);
			}
			y += distBetweenLines;
		}		
		canvas.restore();
	}
	
	private void drawAzimuth(Canvas canvas) {
		// r is the 30-unit tick tape and r2 is the 25-unit readout panel above it, both 240 units
		// wide and centred.
		RectF r = new RectF(w / 2 - (240 * density) / 2f, h - 20 * density - (30 * density), w / 2 + (240 * density) / 2f, h - (20 * density));
		draw(canvas, r);
		RectF r2 = new RectF(w / 2 - (240 * density) / 2f, h - 20 * density - (60 * density), w / 2 + (240 * density) / 2f, h - 20 * density - (35 * density));
		draw(canvas, r2);
		canvas.save();		
		canvas.clipRect(r);
		
		String azimuthType = context.getString(R.string.magnetic);
		double azimuth = data.orientation.magneticAzimuth;
		if (data.location != null && useTrueAzimuth) { 
			azimuth =  GPSManager.getTrueAzimuth(data.location, azimuth);	
			azimuthType = context.getString(R.string.true_north);
		}
		// Folds azimuths from -360 upward into [0, 360), so -15 becomes 345.
		azimuth = (360 + azimuth) % 360;
		
		double distBetweenLines = 20 * density;
		// Works like the angle scales but with one tick per 10 degrees. The azimuth/10 point lands
		// on the vertical centre, and with max = 6 this gives i = -5 to 6.
		double firstLineNegativeOffset = Math.floor(azimuth / 10f) - (azimuth / 10f);
		double x = r.left;
		x += firstLineNegativeOffset * distBetweenLines;
		x += distBetweenLines;
		double max = r.width() / 2f / distBetweenLines;
		for (double i = -max + 1; i <= max; i++) {
			int rd = (int) (Math.floor(azimuth / 10f + firstLineNegativeOffset + i)  * 10);
			// Maps ticks below 0 and from 360 on into [0, 360), so that -30 is labelled 330 and
			// north is labelled on wraparound. Every 30 degrees gets a label; the cardinal points
			// are shown as red letters.
			rd = (rd + 360) % 360;
			if (rd % 30 == 0) {
				RectF rText = new RectF((float) x, r.top + 5 * density, (float) x, r.bottom);
				String text = rd + "\u00B0";
				Paint p = textPaint;
				if (rd == 0) { p = redTextPaint; text = "N"; }
				else if (rd == 90) { p = redTextPaint; text = "E"; }
				else if (rd == 180) { p = redTextPaint; text = "S"; }
				else if (rd == 270) { p = redTextPaint; text = "W"; }
				drawCentered(canvas, text, rText, 0.5, 0, p);
				canvas.drawLine((float) x, r.top + 20 * density, (float) x, r.bottom - 5 * density, strokePaint);
			} else {
				canvas.drawLine((float) x, r.top + 5 * density, (float) x, r.bottom - 5 * density, strokePaint);
			}
			x += distBetweenLines;
		}		
		canvas.restore();		
		
		// A fixed index line at the horizontal centre marks the current azimuth and extends 5
		// units above the tape.
		canvas.drawLine(w / 2, r.top - 5 * density, w / 2, r.bottom, textPaint);
		
		// %03.0f rounds to whole degrees and zero-pads to three digits, so 7.4 becomes "007°".
		String azimuthText = String.format("%03.0f\u00B0", azimuth);
		String quadrant = OrientationManager.azimuthToQuadrant(azimuth);
        drawCentered(canvas,
        			new String[] { context.getString(R.string.azimuth) + ":", azimuthText, quadrant, azimuthType },
        			r2, 0.5, 0.5,
        			new Paint[] { textPaint, greenTextPaint, greenTextPaint, textPaint });
	}
	
	private void drawGps(Canvas canvas) {
		// The GPS bar runs from padding to padding + 1.5 textSize, full width minus padding on
		// each side.
		RectF r2 = new RectF(padding, padding, w - padding, padding + textSize * 1.5f);
		draw(canvas, r2);
		if (data.location != null) {
			String latText = Measurement.angleUnit.format(data.location.getLatitude());
			String longText = Measurement.angleUnit.format(data.location.getLongitude());
			// Altitude is rounded to whole metres, and the accuracy below is truncated to an int.
			String altText = String.format("%.0f", data.location.getAltitude()) + "m";
			drawCentered(canvas, 
					new String[]{"Lat:", latText, "Long:", longText, "Alt:", altText, "(\u00B1", "" + (int) data.location.getAccuracy(), " m)"},
					r2, 0.5, 0.5,
					new Paint[] { textPaint, greenTextPaint, textPaint, greenTextPaint, textPaint, greenTextPaint, textPaint, greenTextPaint, textPaint });
		} else {			
			drawCentered(canvas, context.getString(R.string.no_gps_signal), r2, 0.5, 0.5, greenTextPaint);
		}
		
		if (address != null) {
			// The address strip reuses r2, moved to cover the top margin from y 0 down to the GPS
			// bar.
			r2.bottom = r2.top;
			r2.top = 0;
			String addressString = "";
			// getMaxAddressLineIndex() is the index of the last line, not the count
			for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
				addressString += address.getAddressLine(i) + " ";
			}
			draw(canvas, r2);
			drawCentered(canvas, addressString, r2, 0.5, 0.5, greenTextPaint);
		}
	}	
	
	/**
	 * Lays several pieces on one line, each in its own paint, so paints needs at least as many
	 * entries as texts. Width sums each piece plus a gap of 4 strokeWidth after every piece, and
	 * height is that of the tallest piece. xd and yd give the fraction of spare space placed
	 * before the text (0.5 centres it). The baseline comes from the first piece's bounds, and an
	 * empty texts array fails at bounds[0].
	 */
	protected void drawCentered(Canvas canvas, String[] texts, RectF r, double xd, double yd, Paint[] paints) {
		int totalW = 0;
		int totalH = 0;
		Rect[] bounds = new Rect[texts.length];
		int i = 0;
		for (String text : texts) {
			bounds[i] = new Rect();
			paints[i].getTextBounds(text, 0, text.length(), bounds[i]);
			totalW += bounds[i].width();
			totalH = Math.max(totalH, bounds[i].height());
			totalW += (int)(4f * strokeWidth);
			i++;
		}
		double dstx = r.left + (r.width() - totalW) * xd;
		double dsty = r.top + (r.height() - totalH) * yd - bounds[0].top;
		
		i = 0;
		for(String text : texts) {			
			canvas.drawText(text, (float) dstx - bounds[i].left, (float) dsty, paints[i]);
			dstx += bounds[i].width();
			dstx += 4f * strokeWidth;
			i++;
		}
	}
	
	/**
	 * getTextBounds returns the glyph box relative to the draw origin, with a negative top above
	 * the baseline, so subtracting left and top places the box itself. For example, a 20-high rect
	 * with 10-high text and yd 0.5 puts the glyph top 5 below r.top. With a zero-size rect, as the
	 * scale labels use, 0.5 centres the text on that point.
	 */
	protected void drawCentered(Canvas canvas, String text, RectF r, double xd, double yd, Paint paint) {
		Rect bound = new Rect();
		paint.getTextBounds(text, 0, text.length(), bound);
		double dstx = r.left + (r.width() - bound.width()) * xd - bound.left;
		double dsty = r.top + (r.height() - bound.height()) * yd - bound.top;
		canvas.drawText(text, (float) dstx, (float) dsty, paint);
	}
	
	/**
	 * The dark border stroke is drawn first and the fill on top, so the fill covers the inner half
	 * of the stroke. The corner radius of 8 pixels does not scale with density.
	 */
	private void draw(Canvas canvas, RectF r) {
		canvas.drawRoundRect(r, 8, 8, borderPaint);
		canvas.drawRoundRect(r, 8, 8, paint);
	}
}
