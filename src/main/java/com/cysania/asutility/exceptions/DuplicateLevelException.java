/*
 * Checked exception with no state of its own; each constructor forwards to the matching Exception
 * constructor.
 */
package com.cysania.asutility.exceptions;

public class DuplicateLevelException extends Exception {

	public DuplicateLevelException() {
		super();
	}

	public DuplicateLevelException(Throwable cause) {
		super(cause);
	}

	public DuplicateLevelException(String message) {
		super(message);
	}

}
