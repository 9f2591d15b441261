/*
 * Shows a form field that holds zero or more values picked from the enum values loaded for it. The
 * writable view is a button whose text lists the record's current choices; pressing it opens a
 * dialog with a checkable list, pre-checked from the record. On OK the checked ids are written to
 * the record and the button text is refreshed. The read-only view shows the same choices as plain
 * text.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.Dialog;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.EnumValue;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1014.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectionField extends AppField
{	// Create from an existing record
	public MultiSelectionField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help, int fieldTypeId, int reqlevel, boolean autofill,
						  Integer subAppStructId, Integer contactFieldId)
	{
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record)
	{
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_multiselect, null);

		// Field title
		setTitle(ll);

		final Button btn = (Button)ll.findViewById(R.id.button);
		updateButtonText(activity, record, btn);

		btn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				final Dialog dlg = new Dialog(activity);
				dlg.setContentView(R.layout.dialog_multiselectioneditor);

				final ListView lv = (ListView)dlg.findViewById(R.id.multiselectioneditordialog_lv);
				// Take all enum values
				final ArrayAdapter<EnumValue> adapter = new ArrayAdapter<EnumValue>(activity, android.R.layout.simple_list_item_multiple_choice);
				// The adapter is rebuilt on each button press, so the list reflects the database
				// each time the dialog opens.
				MainActivity.getDb().fillEnumAdapter(activity, adapter, MultiSelectionField.this, null, false);
				// Fast scrolling is turned on only for long lists, more than 50 entries.
				if (adapter.getCount()>50)
				{
					lv.setFastScrollEnabled(true);
				}
				lv.setAdapter(adapter);
				// Select current values
				List<EnumValue> values = record.getEnums(MultiSelectionField.this, false);
				// Each stored value is matched to its row by looking it up among the adapter's
				// items.
				for (EnumValue e: values)
				{	lv.setItemChecked(adapter.getPosition(e), true);
				}

				dlg.setTitle(activity.getString(R.string.please_select_zero_or_more_items));

				Button btnOK = ((Button)dlg.findViewById(R.id.btnok));
				btnOK.setOnClickListener(new View.OnClickListener()
                {
					@Override
					public void onClick(View view)
					{	SparseBooleanArray checked = lv.getCheckedItemPositions();
						List<Long> values = new ArrayList<Long>();
						// Ids are gathered in list order, not in the order they were checked: with
						// rows A, B, C and C then A checked, the stored list is A, C.
						for (int i=0;i< adapter.getCount();i++)
						{	if (checked.get(i))
							{	values.add(adapter.getItem(i).id);
							}
						}
						// When nothing is checked, an empty list is written.
						record.setLongs(MultiSelectionField.this, values);
						// The button is refreshed after writing so its text shows the values just
						// stored.
						updateButtonText(activity, record, btn);
						dlg.dismiss();
					}
                });

				// Cancel closes without writing, so any checks changed in the dialog are dropped.
				Button btnCancel = ((Button)dlg.findViewById(R.id.btncancel));
				btnCancel.setOnClickListener(new View.OnClickListener()
                {
					@Override
					public void onClick(View view)
					{	dlg.dismiss();
					}
                });

				Button btnSelectAll = ((Button)dlg.findViewById(R.id.btnselectall));
				// Select all and select none only change the checks in the dialog; nothing reaches
				// the record until OK.
				btnSelectAll.setOnClickListener(new View.OnClickListener()
                {
					@Override
					public void onClick(View view)
					{	for (int i=0;i< adapter.getCount();i++)
						{	lv.setItemChecked(i, true);
						}
					}
                });

				Button btnSelectNone = ((Button)dlg.findViewById(R.id.btnselectnone));
				btnSelectNone.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{	for (int i=0;i< adapter.getCount();i++)
						{	lv.setItemChecked(i, false);
						}
					}
				});

				dlg.show();
			}
        });

		return ll;
	}

	private void updateButtonText(Activity activity, Record record, Button btn)
	{	String text = record.getEnumsAsString(this);
		// An empty string means no values are stored, so the prompt text is shown instead.
		if (text.equals(""))
		{	btn.setText(activity.getString(R.string.please_select));
		}
		else
		{
			btn.setText(text);
		}
	}

	@Override
	public View createReadonlyView(Activity activity, Record record)
	{
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);

		// Field title
		setTitle(ll);

		TextView textView = (TextView)ll.findViewById(R.id.text);
		textView.setTypeface(MainActivity.font);
		// With no values stored, this shows the same text the button would, which may be empty.
		textView.setText(record.getEnumsAsString(this));

		return ll;
	}

}
