/*
 * Chosen per builder through setThemeTreatment; the tests run both values.
 */
package com.seltario.merge.pptx;

/**
 * How the themes of the presentations being merged are treated:
 * ignored when layouts are matched, or renamed per presentation
 * and used to match layouts.
 */
public enum ThemeTreatment {
	IGNORE, RENAME
}
