/*
 * Adds a Recognize button under the text field so the text in an image attached to the record can
 * be fetched from the server and put into this field. A click takes the first media item of the
 * record's first photo field and hands it to recognize(). That method runs a background task. It
 * first asks the server to run OCR on a copy it already holds, found by field value id. If that
 * reply has no true "success" flag, it uploads the image itself as a JPEG in a multipart POST. The
 * reply's "ocr" string reaches the callback on the UI thread, and the click handler saves it to
 * the record and shows it in the edit box.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.CustomMultiPartEntity;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.ProgressAsyncTask;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class OCRField extends TextField {

	
	public OCRField(AppFieldGroup parentFieldGroup, int appFieldId, Integer appEnumId, String displayName,
			String helpText, int fieldTypeId, int reqLevelId,
			boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parentFieldGroup, appFieldId, appEnumId, displayName, helpText,
				fieldTypeId, reqLevelId, autofill, subAppStructId, contactFieldId);
	}

	/**
	 * The view from the superclass is wrapped in a vertical layout, with the button added below
	 * it.
	 */
	public View createWritableView(Activity activity, final Record record) {
		final Activity activity1 = activity;
		View view = super.createWritableView(activity, record);
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(view);
		
		Button recButton = new Button(activity);
		recButton.setText(activity.getString(R.string.recognize));
		ll.addView(recButton);
		
		recButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// List of media fields
		    	AppField photoField = record.recordStruct.getFirstPhotoField(); 
		    	List<MediaFieldData> mediaFields = record.getMediaFields(photoField);
		    	// With no image the click stops after an alert. With several images it only warns
		    	// and goes on with the first one.
		    	if(mediaFields.size()<1) {
		    		Util.showAlert(activity1,activity1.getString(R.string.please_create_an_image_first));
		    		return;
		    	}
		    	else if(mediaFields.size()>1) {
		    		Toast.makeText(activity1, activity1.getString(R.string.only_the_first_image_will_be_recognized), 
		    				Toast.LENGTH_SHORT).show();
		    	}
		    	
		    	// There is at least 1 image. Take the first and do the recognition.
		    	MediaFieldData fd = mediaFields.get(0);
		    	recognize(activity1, record, fd, new RecognizeCallback() {
					// Runs on the UI thread. The text is written into the record and also into the
					// visible edit box. A null text means recognition failed, so the error is
					// shown instead.
					public void recognized(String text, Exception error) {
						if(text!=null) {
							record.setString(OCRField.this, text);
							editText.setText(text);
						}
						else {
							Util.showAlert(activity1, error);
						}
					}});
			}});
		
		return ll;
	}

	/**
	 * Each call from recognize() passes either a non-null text with a null error, or a null text
	 * with an error.
	 */
	public interface RecognizeCallback {
		void recognized(String text,Exception error); 
	}

	public static void recognize(final Activity activity, final Record record, 
			final MediaFieldData fd, final RecognizeCallback callback) {
		new ProgressAsyncTask<Void,Long,JSONObject>(activity) {
			protected void onPreExecute() {
				setHorizontal(true);
				super.onPreExecute();
			}

			protected JSONObject doInBackground(Void... args) {
				// Try with the field value already stored on the server
				try {
					JSONObject ret = ocrWithFileOnServer();
					// A null reply or a missing "success" key counts as failure, so the upload
					// path below is tried.
					boolean success = ret!=null ? ret.optBoolean("success", false) : false;
					// If fails, try with sending file.
					if(!success) {
						// Progress 10 marks the switch to the upload attempt. Later values run
						// from 33 to 66.
						publishProgress(10L);
						ret = ocrWithFileSending();
					}
					return ret;
				} catch(Exception e) {
					// Any failure in either attempt becomes null, which onPostExecute reports as
					// "Text not recognized".
					Log.e("","Error ",e);
					return null;
				}
			}				

			private JSONObject ocrWithFileOnServer() throws Exception {
				// A value that has not yet been given a server id cannot be looked up there, so
				// null sends the task on to the upload path.
				if(fd.fieldValue.fieldValueId==null)
					return null;
				JSONObject req = new JSONObject();
				req.put("action","ocr");
				req.put("field_value_id",fd.fieldValue.fieldValueId);
				return Server.sendRequestSlow(req);
			}


			private JSONObject ocrWithFileSending() throws Exception {
				File file = new File(fd.path);
				// If the local image is gone, null is returned and no request is sent.
				if(!file.exists())
					return null;
				HttpClient httpclient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				// Set up HTTP post
				HttpPost httpPost = new HttpPost(Local.getApiUrl());
				// Add custom multipart entity
				CustomMultiPartEntity mpEntity = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num,long total) throws IOException {
								// Maps transfer bytes onto the range 33 to 66 using integer
								// division. For example, num=500 and total=1000 give
								// 33+50000/1000/3 = 33+16 = 49, and num=total gives 66.
								long percent = 33+100*num/total/3;
								publishProgress(percent);
							}});
				mpEntity.addPart("action", new StringBody("ocr"));
		    	// Load image and apply its EXIF rotation
		    	Bitmap bmpOriginal = ImageManager.bitmapFromLocalFile(file);
				Bitmap bmpRotated = ImageManager.applyExif(file,bmpOriginal);
		    	// Compress image to a ByteArrayOutputStream
		    	ByteArrayOutputStream bosResized = new ByteArrayOutputStream();
		    	// The rotated bitmap is re-encoded as JPEG at quality 85 before upload. Both
		    	// bitmaps are recycled only after compress has finished with them.
		    	bmpRotated.compress(Bitmap.CompressFormat.JPEG, 85, bosResized);
		    	bmpOriginal.recycle();
		    	bmpRotated.recycle();
		    	// Add image to multipart entity
		    	mpEntity.addPart("file", new ByteArrayBody(bosResized.toByteArray(), "file"));
				httpPost.setEntity(mpEntity);
				// Progress 33 marks that the request body is built and the transfer is about to
				// start.
				publishProgress(33L);		    	
		    	// Send content
		    	HttpResponse response = httpclient.execute(httpPost, localContext);
		    	String result = Util.inputStreamToString(response.getEntity().getContent(),"UTF-8");
		    	return new JSONObject(result);
			}				
			
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				if(result!=null) {
					try {
						// If the reply has no "ocr" key, getString throws. The callback then gets
						// that exception in place of text.
						String text = result.getString("ocr");
						callback.recognized(text, null);
					} catch(Exception e) {
						callback.recognized(null,e);
						e.printStackTrace();
					}
				}
				else {
					callback.recognized(null,new Exception("Text not recognized"));
				}
			}
		}.execute();
	}

}
