package com.ixvetro.utils;

/**
Base of typesafe integer constants: each constant is a single instance,
so instances are compared with <tt>==</tt>.
*/
public abstract class IntConstant {

	/**
	 * equals is not overridden, so equals and == both compare identity.
	 */
	private final int value;

	/**
	@param value the integer this constant stands for
	*/
	protected IntConstant(int value) {
		this.value = value;
	}

	/**
	@return the integer this constant stands for
	*/
	public int getValue() {
		return value;
	}
}
