/*
 * Captures a handwritten signature and hands it back to the calling activity as a JPEG file.
 * onCreate adds a SignatureView that fills the layout's free space and locks the screen to
 * landscape. The view keeps every stroke in an off-screen bitmap: it sizes the bitmap, paints into
 * it on touch and copies it to the screen on each draw. onSave writes that bitmap to a new file
 * from the shared image manager and returns the file's Uri as the result. onClear resets the
 * drawing, and onCancel leaves without a result.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms_1014.R;

import java.io.File;
import java.io.FileOutputStream;

public class SignatureActivity extends Activity
{       
    private SignatureView sv;

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_signature);

        MainActivity.initGlobals(this);
        
	    LinearLayout l = (LinearLayout)findViewById(R.id.layout);
	    
	    sv = new SignatureView(this);
	    
	    LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lp.weight = 1;
	    // Index 0 places the view ahead of the layout's existing children, and weight 1 lets it
	    // take the space they leave.
	    l.addView(sv, 0, lp);
	    
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

    public void onSave(View v)
    {
    	File newPhotoFile = MainActivity.imageManager.newPhotoFile(this);
    	
	    try
	    {
	    	FileOutputStream fos = new FileOutputStream(newPhotoFile);
	    	
	    	// Quality 100 is the highest JPEG setting. The missing alpha channel costs nothing
	    	// because clear fills the bitmap with opaque white.
	    	sv.bitmap.compress(CompressFormat.JPEG, 100, fos);
	    	
	    	fos.close();
	
	    	Intent i = new Intent();
	    	i.setData(Uri.fromFile(newPhotoFile));
	    	setResult(RESULT_OK, i);
	    	
	    	// The bitmap is freed only after a successful write, and draw checks isRecycled so the
	    	// view does not paint it while the activity closes.
	    	sv.bitmap.recycle();
	    	
			finish();
		}
		catch (Exception e)
		{
	        // On any failure the activity stays open with the drawing intact, so the user can try
	        // saving again.
	        Server.sendCrashreport(e);		
	        Toast.makeText(this, getString(R.string.error_writing_photo_to_file)+e.getMessage(), Toast.LENGTH_SHORT).show();
		}
    }
    
    public void onCancel(View v)
    {
    	// No result is set, so the caller receives Android's default RESULT_CANCELED.
    	finish();
    }
    
    public void onClear(View v)
    {
    	sv.clear();
    }
   
    class SignatureView extends View
    {
    	private float lastX, lastY;
    	/**
    	 * Holds all strokes at the view's size. onSizeChanged replaces it, and it is
    	 * package-visible so onSave can compress it.
    	 */
    	Bitmap bitmap;
    	
    	public SignatureView(Context context)
    	{
    	    super(context);
    	}
    	
    	public void clear()
    	{
	        Canvas c = new Canvas(bitmap);
	        c.drawARGB(255, 255, 255, 255);
	        
	        invalidate();
    	}
    	
    	@Override
    	protected void onSizeChanged(int w, int h, int oldw, int oldh)
    	{
    		super.onSizeChanged(w, h, oldw, oldh);
    		
    		// A size change discards earlier strokes: the old bitmap is freed and the new one
    		// starts white.
    		if (bitmap != null) bitmap.recycle();
    		
    		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    		clear();
    	}
    	
    	@Override
    	public void draw(Canvas canvas) 
    	{
    	    super.draw(canvas);
    	    
    	    if (!bitmap.isRecycled())
    	    	canvas.drawBitmap(bitmap, 0, 0, null);
    	}

    	@Override            
    	public boolean onTouchEvent(MotionEvent event)
    	{
    	    // Only moves draw; a down event just records the start point further below.
    	    if (event.getAction() == MotionEvent.ACTION_MOVE)
    	    {
    	        Canvas c = new Canvas(bitmap);
    	
    	        Paint black = new Paint();
    	        black.setColor(Color.BLACK);
    	        // The width is 3 dp; on a screen with density 2.0 that is 6 px.
    	        black.setStrokeWidth(3*getResources().getDisplayMetrics().density);
    	        black.setAntiAlias(true);
    	
    	        // A move event can batch several earlier points, and joining them in order keeps
    	        // fast strokes smooth.
    	        for (int pos = 0; pos < event.getHistorySize(); pos++)
    	        {
    	            c.drawLine(lastX, lastY, event.getHistoricalX(pos), event.getHistoricalY(pos), black);
    	            lastX = event.getHistoricalX(pos);
    	            lastY = event.getHistoricalY(pos);
    	        }
    	
    	        c.drawLine(lastX, lastY, event.getX(), event.getY(), black);
    	        
    	        invalidate();
    	    }
    	
    	    // This runs for every action, so the next move continues from the last known point,
    	    // including the touch-down point.
    	    lastX = event.getX();
    	    lastY = event.getY();
    	
    	    // Returning true consumes the down event, which the view needs in order to receive the
    	    // following moves.
    	    return true;
    	}
    }
}
