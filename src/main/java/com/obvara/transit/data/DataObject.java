/*
 * Base for serializable data records identified by a string id; equality and the string form both
 * go through getId, so subclasses that reuse them are compared by id alone.
 */
package com.obvara.transit.data;

import android.text.TextUtils;

import java.io.Serializable;

public class DataObject implements Serializable {
	private static final long	serialVersionUID	= -369844618701331472L;

	protected String		id;

	@Override
	public String toString() {
		return getClass().getSimpleName() + " with id: " + getId();
	}

	@Override
	public boolean equals(Object other) {
		// TextUtils.equals counts two null ids as equal; an object that is not a DataObject falls
		// back to the identity comparison of Object.equals.
		if (other instanceof DataObject)
			return TextUtils.equals(((DataObject) other).getId(), getId());
		else
			return super.equals(other);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
