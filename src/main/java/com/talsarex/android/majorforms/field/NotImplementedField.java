package com.talsarex.android.majorforms.field;

/** Placeholder for a field type this client does not know: like a label, only its title shows. */
public class NotImplementedField extends LabelField {

	/**
	 * Takes the same arguments as LabelField and passes them through unchanged.
	 */
	public NotImplementedField(AppFieldGroup parent, int appFieldId, Integer appEnumId, String label, String help, int fieldTypeId, int reqlevel, boolean autofill, Integer attachedAppStructId,
			Integer contactAppFieldId) {
		super(parent, appFieldId, appEnumId, label, help, fieldTypeId, reqlevel, autofill, attachedAppStructId, contactAppFieldId);
	}
}
