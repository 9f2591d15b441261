/*
 * Binds samples to the base Record: field kind id 3 identifies them, the copy constructor hands an
 * existing sample to the base, and deleting one passes it to the database's delete method for
 * samples.
 */
package com.talsarex.android.majorforms.record;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;

/** A sample (field kind 3), top-level or a sub-record of a struct field. */
public class SampleRecord extends Record {

	public SampleRecord(RecordStruct recordStruct, LocalDatabase db) {
		super(recordStruct, db);
	}

	public SampleRecord(RecordStruct recordStruct, LocalId localId, LocalDatabase db) {
		super(recordStruct, localId, db);
	}

	public SampleRecord(SampleRecord sample) {
		super(sample);
	}

	@Override
	protected int getFieldKindId() {
		return 3;
	}

	@Override
	protected void doDelete() {
		db.delete(this);
	}
}
