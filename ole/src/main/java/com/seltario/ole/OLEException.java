/*
 * Checked exception for OLE read and write failures, carrying either a message or the underlying
 * cause.
 */
package com.seltario.ole;

/**
 * Thrown when an OLE embedding can't be read or written.
 */
public class OLEException extends Exception {

	private static final long serialVersionUID = 1L;

	public OLEException(String message) {
		super(message);
	}

	public OLEException(Throwable cause) {
		super(cause);
	}
}
