/*
 * Converts pixel sizes to points at a given dpi and writes them as a VML width and height style.
 */
package com.seltario.ole.preview;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats a size in pixels as the VML style of a shape, in points.
 */
public class SizeFormatter {

	public static String format(int width, int height, double dpi) {
		return "width:" + points(width, dpi) + "pt;height:" + points(height, dpi) + "pt";
	}

	private static String points(int pixels, double dpi) {
		// Rounds half up to two decimals, then drops trailing zeros. At 96 dpi, 126 px gives
		// 94.50, printed "94.5", and 44 px gives 33.00, printed "33". toPlainString avoids
		// exponent forms such as 1E+2.
		return BigDecimal.valueOf(pixels * 72d / dpi).setScale(2, RoundingMode.HALF_UP)
				.stripTrailingZeros().toPlainString();
	}
}
