/*
 * Runs an AsyncTask behind a ProgressDialog that opens in onPreExecute and closes in
 * onPostExecute, titled with the localized loading string. Dismissing the dialog cancels the task
 * with interruption. Progress published as Long values moves the bar.
 */
package com.talsarex.android.majorforms.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.talsarex.android.majorforms_1014.R;

public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected String          title    = "Loading";
	protected final Context   context;
	
	private boolean horizontal;
	private ProgressDialog progressDialog;
	
	public ProgressAsyncTask(Context ctx){
		this.context  = ctx;
		title         = context.getString(R.string.loading);
	}
	
	/**
	 * Must be called before execute, because onPreExecute reads it only once, when it builds the
	 * dialog.
	 */
	public void setHorizontal(boolean is){
		horizontal = is;
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		if(horizontal)
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dismiss in onPostExecute also fires this listener, which then calls cancel on a task
		// that has already finished.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// dismissing the dialog cancels the task
				ProgressAsyncTask.this.cancel(true);
			}
		});
		progressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Result result){
		try{
			progressDialog.dismiss();
		}catch(Exception e){
			// the progress dialog may already be gone
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Progress... values) {
		// Only Long progress is used: the first value, cut to int, sets the bar.
		if(values instanceof Long[] && values.length>0){
			Long[] lvalues = (Long[])values;
			progressDialog.setProgress(lvalues[0].intValue());
		}
	}
}
