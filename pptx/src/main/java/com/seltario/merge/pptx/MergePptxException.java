/*
 * Checked exception that carries only a message, with a fixed serial version.
 */
package com.seltario.merge.pptx;

/**
 * Thrown when presentations can't be merged.
 */
public class MergePptxException extends Exception {

	private static final long serialVersionUID = 1L;

	public MergePptxException(String message) {
		super(message);
	}
}
