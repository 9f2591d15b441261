/*
 * Builds the rows of a field preference screen, where each row pairs a storage key with a view and
 * a two-way conversion to a database string. A caller loads a stored value into a row with
 * fromDBString, shows getView, and later writes toDBString back under key. Each subclass is also a
 * click listener: ListPref opens a choice dialog, CheckboxPref toggles its box, and TwoRadioPref
 * ignores clicks because its radio buttons handle touches themselves. No row registers itself as a
 * listener here, so onClick runs only when a caller forwards the click.
 */
package com.talsarex.android.majorforms.field;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsarex.android.majorforms_1014.R;

public abstract class AppFieldPref implements View.OnClickListener {
	public final String key;
	public abstract void fromDBString(String s);
	public abstract String toDBString();
	public abstract View getView();

	public AppFieldPref(String key) {
		this.key = key;
	}

	//Opens a dialog with radio buttons, 1 radio button for each value of texts.
	public static class ListPref extends AppFieldPref {
		private LinearLayout ll;
		private TextView summaryText;
		private final String title;
		private final String summary;
		/**
		 * texts and dbStrings are parallel arrays: index i shows texts[i] to the user and stores
		 * dbStrings[i], so both must cover every position that can be selected.
		 */
		private final String[] texts;
		private final String[] dbStrings;
		private int selectedPosition = 0; //0 is the default value just in case this is never initialized.

		public ListPref(Context context, String title, String summary, String key, String[] texts, String[] dbStrings) {
			super(key);
			this.title = title;
			this.summary = summary;
			this.texts = texts;
			this.dbStrings = dbStrings;

			//normal vertical / weight 1 - horiz / weight 0
			//--------------------------------------
			//| text1             |arrow             |
			//| small summary     |                  |
			//--------------------------------------
			ll = new LinearLayout(context);
			LinearLayout ll2 = new LinearLayout(context);
			ll2.setOrientation(LinearLayout.VERTICAL);
			// FILL_PARENT with weight 1 lets the text column take all the space the arrow does not
			// use.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			params.weight = 1;
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setText(title);
			ll2.addView(tv, params);
			summaryText = new TextView(context);
			summaryText.setGravity(Gravity.CENTER_VERTICAL);
			summaryText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			// Converts 10 density-independent pixels to screen pixels, for example 20 px at
			// density 2.0, to indent the summary under the title.
			int pl = (int) (10 * context.getResources().getDisplayMetrics().density);
			summaryText.setPadding(pl, 0, 0, 0);
			ll2.addView(summaryText, params);
			ll.addView(ll2, params);

			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.button_arrow_48_48);
			ll.addView(arrow);
			int pad = (int) (5 * context.getResources().getDisplayMetrics().density);
			ll.setPadding(pad, pad, pad, pad);
		}
		
		/**
		 * The summary row stays empty after construction until fromDBString or a dialog choice
		 * calls this.
		 */
		private void setSummaryText() {
			summaryText.setText(summary+ " " + texts[selectedPosition]);
		}

		@Override
		public void onClick(View view) {
			AlertDialog.Builder ab = new AlertDialog.Builder(view.getContext());
			ab.setTitle(title);
			// The current position is pre-checked. Tapping an item stores it, refreshes the
			// summary and closes the dialog at once, so there is no confirm button.
			ab.setSingleChoiceItems(texts, selectedPosition, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedPosition = which;
					setSummaryText();
					dialog.dismiss();
				}
			});
			ab.show();
		}

		@Override
		public View getView() {
			return ll;
		}

		@Override
		public void fromDBString(String s) {
			// Picks the first entry of dbStrings equal to s; for example, s "b" in {"a","b","c"}
			// selects position 1. A value with no match, including null, keeps the previous
			// selection, which is then still shown in the summary.
			int i = 0;
			for (String t : dbStrings) {
				if (t != null && t.equals(s)) {
					selectedPosition = i;
					break;
				}
				i++;
			}
			setSummaryText();
		}

		@Override
		public String toDBString() {
			return selectedPosition == -1 ? null : dbStrings[selectedPosition];
		}
	}
	
	//Displays text (important) and summary (less important) BELOW the text
	public static class CheckboxPref extends AppFieldPref {
		private LinearLayout ll;
		private CheckBox checkBox;

		public CheckboxPref(Context context, String title, String summary, String key, boolean defaultChecked) {
			super(key);
			//normal vertical / weight 1 - horiz / weight 0
			//--------------------------------------
			//| text1             |checkbox          |
			//| small summary     |                  |
			//--------------------------------------
			ll = new LinearLayout(context);
			LinearLayout ll2 = new LinearLayout(context);
			ll2.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			params.weight = 1;
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setText(title);
			ll2.addView(tv, params);
			TextView tv2 = new TextView(context);
			tv2.setGravity(Gravity.CENTER_VERTICAL);
			tv2.setText(summary);
			tv2.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			int pl = (int) (10 * context.getResources().getDisplayMetrics().density);
			tv2.setPadding(pl, 0, 0, 0);
			ll2.addView(tv2, params);
			ll.addView(ll2, params);

			checkBox = new CheckBox(context);
			checkBox.setChecked(defaultChecked);
			ll.addView(checkBox);
			int pad = (int) (5 * context.getResources().getDisplayMetrics().density);
			ll.setPadding(pad, pad, pad, pad);
		}

		@Override
		public View getView() {
			return ll;
		}

		public void setChecked(boolean checked) {
			this.checkBox.setChecked(checked);
		}

		@Override
		public void fromDBString(String s) {
			// Only the exact strings true and false change the box; null or any other value keeps
			// the current state, which after construction is defaultChecked.
			if ("true".equals(s)) {
				checkBox.setChecked(true);
			} else if ("false".equals(s)) {
				checkBox.setChecked(false);
			}
		}

		@Override
		public String toDBString() {
			return checkBox.isChecked() ? "true" : "false";
		}

		@Override
		public void onClick(View view) {
			// Toggling here lets a forwarded row click flip the box, not only a tap on the
			// checkbox itself.
			checkBox.setChecked(!checkBox.isChecked());
		}
	}

	public static class TwoRadioPref extends AppFieldPref {
		private LinearLayout ll;
		private RadioButton rb1, rb2;

		// Displays text above 2 radio buttons
		public TwoRadioPref(Context context, String title, String text1, String text2, String key, boolean defaultChecked) {
			super(key);
			//vertical layout
			//text
			//[   ( ) 0   ( ) 1]
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);

			RadioGroup rg = new RadioGroup(context);
			rg.setOrientation(LinearLayout.HORIZONTAL);

			// Weight 1 on both buttons splits the row evenly between them.
			final RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1;

			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setText(title);
			ll.addView(tv);

			rb1 = new RadioButton(context);
			rb1.setText(text1);

			rb2 = new RadioButton(context);
			rb2.setText(text2);

			rg.addView(rb1, params);
			rg.addView(rb2, params);

			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			ll.addView(rg, params2);

			int pad = (int) (5 * context.getResources().getDisplayMetrics().density);
			ll.setPadding(pad, pad, pad, pad);

			set(defaultChecked);
		}

		/**
		 * rb1 stands for false and rb2 for true; both are set explicitly so that exactly one is
		 * checked.
		 */
		private void set(boolean checked) {
			rb1.setChecked(!checked);
			rb2.setChecked(checked);
		}

		@Override
		public void onClick(View view) {
			// does nothing
		}

		@Override
		public View getView() {
			return ll;
		}

		@Override
		public void fromDBString(String s) {
			if ("true".equals(s)) {
				set(true);
			} else if ("false".equals(s)) {
				set(false);
			}
		}

		@Override
		public String toDBString() {
			// Reads only rb2, so false is stored whenever the second button is unchecked.
			return rb2.isChecked() ? "true" : "false";
		}
	}
}
