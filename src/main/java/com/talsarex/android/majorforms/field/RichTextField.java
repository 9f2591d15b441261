/*
 * A text field whose value is HTML built from Android style spans, so bold, italic, underline and
 * colour survive in the record. The writable view comes from TextField. Here its style toggles and
 * colour button are wired up, and a RichTextWatcher replaces the plain saving watcher. Styling
 * happens in two ways. While typing, the watcher applies the checked toggles and the current
 * colour to each newly typed character. With a selection, a style button toggles that style, or
 * for colour replaces it, over the selected range. Both ways end by converting the text with
 * Html.toHtml and writing it to the record. The listeners share state: the color field,
 * editedRecord, and the superclass's ll and editText, so createWritableView must run before any of
 * them.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.ColorPickerDialog;
import com.talsarex.android.majorforms_1014.R;

/**
 * 
 * Class for rich text input field. The user can change style (bold, italic, underline), and color of the 
 * text. The value is stored as Html converted from Android spans. 
 *
 */
public class RichTextField extends TextField {
	private ToggleButton boldButton;
	private ToggleButton italicButton;
	private ToggleButton underlineButton;
	private Button fontButton;
	private Button colorButton;
	/**
	 * Opaque black is the starting colour. The typing watcher treats it as the default and adds no
	 * colour span for it.
	 */
	int color = 0xFF000000;
	int bgColor = 0x00000000;
	/** The record of the writable view, which the style buttons save to. */
	private Record editedRecord;
	
	public RichTextField(AppFieldGroup parentFieldGroup, int appFieldId,
			Integer appEnumId, String displayName, String helpText,
			int fieldTypeId, int reqLevelId, boolean autofill,
			Integer subAppStructId, Integer contactFieldId) {
		super(parentFieldGroup, appFieldId, appEnumId, displayName, helpText,
				fieldTypeId, reqLevelId, autofill, subAppStructId,
				contactFieldId);
	}

	/**
	 * Strips the stored HTML down to plain trimmed text. Returns null when the field has no value.
	 */
	@Override
	public String toString(Context context, Record record) {
		String htmlStr = record.getString(this, null);
		if(htmlStr!=null) {
			Spanned spanned = Html.fromHtml(htmlStr);
			return spanned.toString().trim();
		}
		else
			return null;
	}

	@Override
	/** Return a View for a non-readonly form */
	public View createWritableView(Activity activity, Record record) {
		View ret = super.createWritableView(activity, record);
		// ll is the layout built by the superclass call just above, so these lookups only work
		// after it.
		boldButton = (ToggleButton)ll.findViewById(R.id.boldToggleButton);
		boldButton.setOnClickListener(new BoldListener());
		italicButton = (ToggleButton)ll.findViewById(R.id.italicToggleButton);
		italicButton.setOnClickListener(new ItalicListener());
		underlineButton = (ToggleButton)ll.findViewById(R.id.underlineToggleButton);
		underlineButton.setOnClickListener(new UnderlineListener());
		colorButton = (Button)ll.findViewById(R.id.colorButton);
		colorButton.setOnClickListener(new ColorListener(activity));
		setColorButton();
		return ret;
	}

	void setColorButton() {
		// Shows the current colour as a 50 by 30 swatch under the button text. It is redrawn after
		// each colour pick.
		ColorPickerDialog.RectDrawable cd = new ColorPickerDialog.RectDrawable(color,0,0,50,30);
		colorButton.setCompoundDrawablesWithIntrinsicBounds(null,null,null,cd);
		colorButton.setCompoundDrawablePadding(5);
	}

	@Override
	void setTextWatcherThatSavesToRecord(Record record) {
		editedRecord = record;
		editText.addTextChangedListener(new RichTextWatcher(record, editText));
	}

	@Override
	void setTextViewFromRecord(TextView tv, Record record) {
		String text = record.getString(this, null);
		if(text!=null) {
			tv.setText(Html.fromHtml(text));
		}
		else {
			tv.setText(null);
		}
	}

	@Override
	void setRecordFromText(Record record, Spanned string) {
		// The spans become HTML, and the surrounding whitespace added by the conversion is trimmed
		// before storing.
		record.setString(this, Html.toHtml(string).trim());
	}

	/** Implement styling */
	private class RichTextWatcher implements TextWatcher {
		int lastLength = 0;
		private final Record record;
		
		public RichTextWatcher(Record record, EditText editText) {
			this.record = record;
			// Starting from the existing length means text already loaded is not restyled; only
			// later growth counts as typing.
			lastLength = editText.getText().length(); 
			View vv = ll.findViewById(R.id.styleLinearLayout);
			// The style toolbar is made visible only when this rich text watcher is installed.
			vv.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		public void afterTextChanged(Editable s_) {

			// Set style
			ToggleButton boldButton = (ToggleButton)ll.findViewById(R.id.boldToggleButton);
			ToggleButton italicButton = (ToggleButton)ll.findViewById(R.id.italicToggleButton);
			ToggleButton underlineButton = (ToggleButton)ll.findViewById(R.id.underlineToggleButton);

			// The caret after the edit marks the end of the new character, so only the one
			// character before it is styled. For example, typing "c" after "ab" puts the caret at
			// 3 and styles 2..3.
			int end = Selection.getSelectionStart(s_);
			if(end<0) end = 0;
			int start = end - 1;
			
			// Styling happens only when the text got longer, so deletions add no spans. If several
			// characters are pasted at once, only the last one is styled.
			if(end>0 && lastLength < s_.length()) {
				if(boldButton.isChecked())
					s_.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if(italicButton.isChecked())
					s_.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if(underlineButton.isChecked())
					s_.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if(color!=0xff000000)
					s_.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			lastLength = s_.length();
			
			// Save record
			SpannableStringBuilder s = new SpannableStringBuilder(s_);
			removeComposingSpans(s);
			setRecordFromText(record, s);
		}
	};
	
	/** Composing spans should not be stored in the database. */
	public static void removeComposingSpans(Spannable s)
	{
		Object[] spans = s.getSpans(0, s.length(), Object.class);
		for (Object o : spans)
		{
			int flags = s.getSpanFlags(o);
			// Only spans flagged as composing are dropped. All other spans go into the HTML.
			if ( (flags & Spanned.SPAN_COMPOSING) > 0)
				s.removeSpan(o);
		}
	}

	abstract class StyleButtonListener implements View.OnClickListener {
		int selectionStart;
		int selectionEnd;
		Editable str;
		/**
		 * The selection ends are put in order, since a backwards selection reports start after
		 * end. With an empty selection nothing is styled or saved.
		 */
		public void onClick(View v) {
			removeComposingSpans(editText.getText());
			selectionStart = editText.getSelectionStart();
			selectionEnd = editText.getSelectionEnd();
			if(selectionStart>selectionEnd) {
				int tmp = selectionEnd;
				selectionEnd = selectionStart;
				selectionStart = tmp;
			}
			if(selectionEnd>selectionStart) {
	            str = editText.getText();
	            doStyle();
	            // A span change fires no text watcher, so the styled text is saved here.
	            setRecordFromText(editedRecord, str);
	    	}
		}
		public abstract void doStyle();
	}
	
	class BoldListener extends StyleButtonListener {
		public void doStyle() {
            // Works as a toggle. Any bold span that touches the selection is removed whole, even
            // beyond the selection. For example, bold over 0..10 with 3..5 selected leaves all ten
            // characters plain. If no bold span was found, bold is added over the selection.
            StyleSpan[] ss = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);

            boolean exists = false;
            for (int i = 0; i < ss.length; i++) {
                if (ss[i].getStyle() == Typeface.BOLD) {
                    str.removeSpan(ss[i]);
                    exists = true;
                }
            }

            if (!exists) {
                str.setSpan(new StyleSpan(Typeface.BOLD), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // After styling a selection, the toggle is unchecked so the watcher does not keep
            // bolding newly typed characters. Without a selection it stays checked, and that is
            // how typed text gets bold.
            boldButton.setChecked(false);
		}
	}
	
	class ItalicListener extends StyleButtonListener {
		public void doStyle() {
            StyleSpan[] ss = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);

            boolean exists = false;
            for (int i = 0; i < ss.length; i++) {
                if (ss[i].getStyle() == Typeface.ITALIC) {
                    str.removeSpan(ss[i]);
                    exists = true;
                }
            }

            if (!exists) {
                str.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            italicButton.setChecked(false);
		}
	}
	
	class UnderlineListener extends StyleButtonListener {
		public void doStyle() {
            // Any underline span touching the selection counts, so the removal here needs no style
            // check like bold and italic do.
            UnderlineSpan[] ss = str.getSpans(selectionStart, selectionEnd, UnderlineSpan.class);
            boolean exists = false;
            for (int i = 0; i < ss.length; i++) {
                str.removeSpan(ss[i]);
                exists = true;
            }
            if (!exists) {
                str.setSpan(new UnderlineSpan(), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            underlineButton.setChecked(false);
		}
	}
	
	class ColorListener extends StyleButtonListener {
		private final Activity activity;
		public ColorListener(Activity activity) {
			this.activity = activity;
		}
		@Override
		public void onClick(final View v) {
			ColorPickerDialog dialog = new ColorPickerDialog(activity, new ColorPickerDialog.OnColorChangedListener() {
				@Override
				public void colorChanged(int color_) {
					color = color_;
					setColorButton();
					ColorListener.super.onClick(v);
				}},false);
			dialog.show();
       }

		@Override
		public void doStyle() {
            // Colour replaces rather than toggles. Earlier colour spans touching the selection are
            // removed whole, then the chosen colour, even black, is applied across the selection.
            ForegroundColorSpan[] ss = str.getSpans(selectionStart, selectionEnd, ForegroundColorSpan.class);
            for (int i = 0; i < ss.length; i++) {
                str.removeSpan(ss[i]);
            }
            str.setSpan(new ForegroundColorSpan(color), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
