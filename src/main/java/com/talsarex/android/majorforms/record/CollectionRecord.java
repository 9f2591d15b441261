/*
 * Binds collections to the base Record: field kind id 2 identifies them, and deleting one passes
 * this record to the database's delete method for collections.
 */
package com.talsarex.android.majorforms.record;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;

/** A collection (field kind 2). */
public class CollectionRecord extends Record {

	public CollectionRecord(RecordStruct recordStruct, LocalDatabase db) {
		super(recordStruct, db);
	}

	public CollectionRecord(RecordStruct recordStruct, LocalId localId, LocalDatabase db) {
		super(recordStruct, localId, db);
	}

	@Override
	protected int getFieldKindId() {
		return 2;
	}

	@Override
	protected void doDelete() {
		db.delete(this);
	}
}
