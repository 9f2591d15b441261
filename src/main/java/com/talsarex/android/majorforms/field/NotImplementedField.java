package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

/** Placeholder for a field type this client does not know: only its title shows. */
public class NotImplementedField extends AppField {

	public NotImplementedField(AppFieldGroup parent, int appFieldId, Integer appEnumId, String label, String help, int fieldTypeId, int reqlevel, boolean autofill, Integer attachedAppStructId,
			Integer contactAppFieldId) {
		super(parent, appFieldId, appEnumId, label, help, fieldTypeId, reqlevel, autofill, null, attachedAppStructId, contactAppFieldId);
	}

	@Override
	public View createWritableView(Activity activity, Record record) {
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);
		setTitle(ll);
		return ll;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return createWritableView(activity, record);
	}
}
