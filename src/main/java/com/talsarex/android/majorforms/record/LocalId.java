package com.talsarex.android.majorforms.record;

/** Client-side id of a collection, sample or field value; it stays the same across syncs. */
public final class LocalId {
	public final Long id;

	public LocalId(Long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		// Compares by value; two ids that are both null are equal.
		return o instanceof LocalId && (id == null ? ((LocalId) o).id == null : id.equals(((LocalId) o).id));
	}

	@Override
	public int hashCode() {
		// Null hashes to 0, consistent with equals.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		// A null id prints as "null".
		return String.valueOf(id);
	}
}
