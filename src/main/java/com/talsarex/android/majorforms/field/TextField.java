/*
 * Edits and displays one record value as text, storing it as a long, a double or a string
 * according to the field type id. The writable view binds an EditText whose watcher writes back to
 * the record after every change. The read-only view shows the same formatted value in a TextView.
 * The last writable view built is kept in instance fields, which the watcher installation reads.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

public class TextField extends AppField {
	
	/**
	 * Overwritten by each createWritableView call, so setTextWatcherThatSavesToRecord attaches to
	 * whichever EditText was built last.
	 */
	EditText editText;
	LinearLayout ll;

	public TextField(AppFieldGroup parent,
			int id,
			Integer app_enum_id,
			String name,
			String help,
			int fieldTypeId,
			int reqlevel,
			boolean autofill,
			Integer subform_id,
			Integer contact_field_id) {
		super(parent,id,app_enum_id,name,help,fieldTypeId,reqlevel,autofill,null,
				subform_id,
				contact_field_id);
	}
	
	 /**
	  * Only afterTextChanged acts, so the record is updated with the full current text after each
	  * edit.
	  */
	 private class TextWatcher implements android.text.TextWatcher {
		 private final Record record;

		 public TextWatcher(Record record) {
			 this.record = record;
		 }

		 public void afterTextChanged(Editable s) {
			 setRecordFromText(record, s);
		 }

		 public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

		 public void onTextChanged(CharSequence s, int start, int before, int count) {}
	 }

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_text, null);
		setTitle(ll);
		editText = (EditText)ll.findViewById(R.id.editText);
		editText.setTypeface(MainActivity.font);
		// Requirement level 3 gets a hint made from the optional string resource in parentheses.
		if (reqlevel == 3) {
			editText.setHint("("+activity.getString(R.string.optional)+")");
		}
		// Types 11, 57 and 13 become five-line multi-line inputs that keep their existing input
		// flags and let the height wrap the content.
		if (fieldTypeId == 11 || fieldTypeId == 57 || fieldTypeId == 13)
		{
			editText.setLines(5);
			editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			ViewGroup.LayoutParams lp = editText.getLayoutParams();
	        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	        editText.setLayoutParams(lp);
		}
		if (fieldTypeId == 1)
		{
			// Type 1 replaces the input type with signed whole numbers and type 5 with signed
			// decimals, matching the long and double handling in setRecordFromText.
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		if (fieldTypeId == 5)
		{
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL); 
		}
		// The stored text is set before the watcher is added, so filling in the value does not
		// write it back to the record.
		setTextViewFromRecord(editText, record);
		setTextWatcherThatSavesToRecord(record);		
		return ll;
	}

	void setTextWatcherThatSavesToRecord(Record record) {
		editText.addTextChangedListener(new TextWatcher(record));
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);
		setTitle(ll);
		TextView textView = (TextView)ll.findViewById(R.id.text);
		textView.setTypeface(MainActivity.font);
		setTextViewFromRecord(textView, record);
		return ll;
	}

	void setTextViewFromRecord(TextView tv, Record record) {
		// Starts from the string form and, for types 1 and 5, replaces it with the typed value, so
		// an integer shows as 42 rather than with a decimal part. A null typed value keeps the
		// string form.
		String str = record.getString(this, null);
		//to display an integer without the decimal .0000
		if(this.fieldTypeId == 1){
			Long longVar = record.getLong(this, null);
			if(longVar != null){
				str = ""+longVar;}
		}
		if(this.fieldTypeId == 5){
			Double doubleVar = record.getDouble(this, null);
			if(doubleVar != null){
				str = ""+doubleVar;
			}
		}
		tv.setText(str);
	}
	
	void setRecordFromText(Record record, Spanned s) {
		// Text that does not parse as a number, such as a lone "-" while a negative is being
		// typed, throws NumberFormatException. That exception is caught, so the record keeps its
		// previous value.
		try {
			String sr = s.toString();
			// An empty box clears the value: null is stored rather than an empty string or zero.
			if ("".equals(sr)) sr = null;
			if(this.fieldTypeId == 1){
				if (sr!=null){
					record.setLong(this, Long.parseLong(sr));
				}
				else{
					record.setLong(this, null);
				}
			}
			else if(this.fieldTypeId == 5){
				if (sr!=null){
					record.setDouble(this, Double.parseDouble(sr));
				}
				else{
					record.setDouble(this, null);
				}
			}
			else{
				record.setString(this, sr);
			}
		}
		catch (NumberFormatException e) {}
	}

}
