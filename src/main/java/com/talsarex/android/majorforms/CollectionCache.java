/*
 * Resolves the samples of one collection on demand: recordIds holds only local ids in display
 * order, and get or getAt fetches each record through LocalDatabase.getCachedSample with the
 * struct's appStructId, so no records are held here. getAt throws IndexOutOfBoundsException for an
 * index outside recordIds.
 */
package com.talsarex.android.majorforms;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;

import java.util.List;

/** Local ids of the samples of one collection under one parent field value, oldest first. */
public class CollectionCache {
	public final LocalId id;
	public final Long parentFieldValueId;
	public final Integer sortByAppFieldId;
	public final List<LocalId> recordIds;
	private final RecordStruct recordStruct;
	private final LocalDatabase db;

	public CollectionCache(LocalId id, Long parentFieldValueId, Integer sortByAppFieldId,
			RecordStruct recordStruct, List<LocalId> recordIds, LocalDatabase db) {
		this.id = id;
		this.parentFieldValueId = parentFieldValueId;
		this.sortByAppFieldId = sortByAppFieldId;
		this.recordStruct = recordStruct;
		this.recordIds = recordIds;
		this.db = db;
	}

	public Record get(LocalId sampleId) {
		return db.getCachedSample(sampleId, recordStruct.appStructId);
	}

	public Record getAt(int index) {
		return get(recordIds.get(index));
	}
}
