package org.zenrovel.debug;

/**
 * A mutable int counter whose text is its number.
 */
class Int {
	/**
	 * Package-visible and unsynchronised, so threads sharing one need their own locking.
	 */
	int value;

	Int(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
