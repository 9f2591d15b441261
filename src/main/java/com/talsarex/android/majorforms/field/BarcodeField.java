/*
 * A text field whose value can also be filled by scanning a barcode through the ZXing
 * IntentIntegrator. createWritableView sets up the editor and the scan button, and the scan result
 * comes back through onActivityResult, which writes the scanned text into both the editor and the
 * record. This depends on createWritableView having run first, because the editor it updates is
 * the one that call created.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

public class BarcodeField extends TextField {

	public BarcodeField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help, int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, Record record) {
		ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_barcode, null);
		setTitle(ll);

		editText = (EditText) ll.findViewById(R.id.editText);
		editText.setTypeface(MainActivity.font);
		if (reqlevel == 3) { // optional
			editText.setHint("("+activity.getString(R.string.optional)+")");
		}
		setTextViewFromRecord(editText, record);
		setTextWatcherThatSavesToRecord(record);

		Button scanButton = (Button) ll.findViewById(R.id.scan);
	    scanButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
	    		IntentIntegrator ii = new IntentIntegrator(activity);
	    		ii.initiateScan(appFieldId); //Scan a barcode and store it to appFieldId
		    }
		});
		
		return ll;
	}
	
	@Override
	public void onActivityResult(Activity activity, Record record, Intent data) {
		// The result code is fixed to RESULT_OK, so parsing depends only on data. A null result or
		// null contents leaves both the editor and the record unchanged.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(Activity.RESULT_OK, data);
        if (scanResult != null) {
            String contents = scanResult.getContents();
            if (contents != null) {
            	editText.setText(contents);
                record.setString(this, contents);
            }
        }
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		// The read-only view uses a local layout and leaves the inherited ll and editText as they
		// are.
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);
		setTitle(ll);
		TextView tv = (TextView) ll.findViewById(R.id.text);
		tv.setTypeface(MainActivity.font);
		setTextViewFromRecord(tv, record);
		return ll;
	}
}
