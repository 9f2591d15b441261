package com.talsarex.android.majorforms;

/** One enum_value or share_group row shown in an adapter; id 0 is the "please select" entry. */
public class EnumValue {
	public final Long id;
	public final String value;
	public final boolean deleted;

	public EnumValue(Long id, String value, boolean deleted) {
		this.id = id;
		this.value = value;
		this.deleted = deleted;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Equality and hash use only the id, so entries with the same id but different text are equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof EnumValue && id != null && id.equals(((EnumValue) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
