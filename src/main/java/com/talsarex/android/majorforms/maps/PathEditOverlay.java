/*
 * Lets the user draw a path on the map by tapping. Each tap appends a GeoPoint to the public
 * points list, the list is drawn as a connected blue line, and the last point carries a pin that
 * can be dragged to move it. The constructor adds Save path, Remove last point and Cancel path
 * buttons, stacked at the bottom left of rootLayout. Remove last point drops the last point, and
 * Cancel path takes this overlay and all three buttons away. Drag state lives in the dragging
 * flag, which is set on a down event over the last pin and cleared on up.
 */
package com.talsarex.android.majorforms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;

public class PathEditOverlay extends Overlay {
	public final List<GeoPoint> points = new ArrayList<GeoPoint>();
	
	private final MapView map;
	private Bitmap icon;
	private boolean dragging;

	public PathEditOverlay(final MapView map, final RelativeLayout rootLayout) {
		this.map = map;
		
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		final Button button = new Button(map.getContext());
		button.setText("Save path");
		// Ids 1 and 2 let the later buttons be placed above them, stacking Cancel over Remove over
		// Save.
		button.setId(1);
		rootLayout.addView(button, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ABOVE, 1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		final Button button2 = new Button(map.getContext());
		button2.setText("Remove last point");
		button2.setId(2);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// The guard keeps an empty list from calling remove(-1).
				if (points.size() > 0)
					points.remove(points.size()-1);
			}
		});
		rootLayout.addView(button2, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ABOVE, 2);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		final Button button3 = new Button(map.getContext());
		button3.setText("Cancel path");
		button3.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Remove this overlay from the list
				map.getOverlays().remove(PathEditOverlay.this);
				
				// Remove those buttons
				rootLayout.removeView(button);
				rootLayout.removeView(button2);
				rootLayout.removeView(button3);
			}
		});
		rootLayout.addView(button3, lp);
		
		this.icon = BitmapFactory.decodeResource(map.getResources(), R.drawable.pin_purple);
	}
	
	public boolean onTouchEvent(MotionEvent me, MapView mapView) {
		Projection projection = mapView.getProjection();
		boolean result;
		
		// A drag starts only if the last point's pixel lies in a box as wide as the pin, centred
		// on the touch and reaching one pin height below it; since the pin is drawn above its
		// point, that is a touch on the pin. E.g. pin 40x60 and touch (100,300) match a point in x
		// 80..120, y 300..360.
		if (me.getAction() == MotionEvent.ACTION_DOWN && points.size() > 0) {
			Point point = new Point();
			projection.toPixels(points.get(points.size()-1), point);
			RectF r = new RectF(me.getX()-icon.getWidth()/2, me.getY(), me.getX()+icon.getWidth()/2, me.getY()+icon.getHeight());
			if (r.contains(point.x, point.y)) {
				dragging = true;
				return true;
			}
		}
		
		if (dragging && me.getAction() == MotionEvent.ACTION_MOVE) {
			// The moved point is placed one pin height above the finger, so the pin is drawn above
			// the finger instead of under it.
			points.set(points.size() - 1, projection.fromPixels((int)me.getX(), (int)me.getY() - icon.getHeight()));
			mapView.postInvalidate();
			result = true;
		} else if (dragging && me.getAction() == MotionEvent.ACTION_UP) {
			dragging = false;
			result = true;
		} else {
			// Events outside a drag are left to the base class.
			result = super.onTouchEvent(me, mapView);
		}
		
		return result;
	}
	
	@Override public boolean onTap(GeoPoint point, MapView map) {
		points.add(point);
		map.postInvalidate();
		return true;
	}
	
	@Override public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		
		if (!shadow) {
			Point point1 = new Point();
			Point point2 = new Point();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0xff0000ff);
			paint.setStrokeWidth(5);
			// point2 holds the previous point's pixels, so each point after the first draws a
			// segment back to its predecessor.
			boolean first = true;
			for(GeoPoint geoPoint : points) {
				projection.toPixels(geoPoint, point1);
				if (!first) {
					canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
				}
				point2.x = point1.x;
				point2.y = point1.y;
				first = false;
			}
		}
		
		// This block is outside the shadow check, so the last point's pin is drawn on both passes,
		// anchored at bottom centre to match the hit box in onTouchEvent.
		if (points.size() > 0) {
			Point point = new Point();
			projection.toPixels(points.get(points.size()-1), point);
			final Paint paint = new Paint();
			canvas.drawBitmap(icon, point.x-icon.getWidth()/2, point.y-icon.getHeight(), paint);
		}
		
		super.draw(canvas, mapView, shadow);
	}
}
